/*
 * Routes one received byte packet to in-app broadcasts. parseSend logs the packet as hex, then
 * runs each predicate below in turn. For every predicate that matches, it sends an Intent whose
 * action names the command and whose extra carries the whole packet. The predicates compare fixed
 * bytes at fixed positions: most use bytes 7 and 8, the read check uses bytes 5 and 6, and the
 * air-dump check uses the first five bytes. The checks are independent, so one packet can raise
 * several broadcasts, in the order the checks appear, and the class keeps no state between calls.
 */
package com.lorvevel.android.lib.spp.Broadcaster;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lorvevel.android.lib.util.Converter;

public class AclPacketBroadcaster {
	private static final String TAG = "AclPacketBroadcaster";
	/**
	 * Constants come in pairs: the plain string is an Intent action and its _RESP partner is the
	 * extra key that holds the raw packet for that action. The OTA pairs are the same strings
	 * OtaPacketBroadcaster declares, so a receiver registered for one of these actions hears
	 * broadcasts from either class.
	 */
	public static final String OTA_READ = "Ota_Flash_Read";
	public static final String OTA_READ_RESP = "Ota_Flash_Read_Response";
	public static final String OTA_INQUIRY = "Ota_Flash_Inquiry";
	public static final String OTA_INQUIRY_RESP = "Ota_Flash_Inquiry_Response";
	public static final String OTA_IN_INIT = "Ota_Flash_Init";
	public static final String OTA_IN_INIT_RESP = "Ota_Flash_Init_Response";
	public static final String OTA_EX_INIT = "Ota_ExFlash_Init";
	public static final String OTA_EX_INIT_RESP = "Ota_ExFlash_Init_Response";
	public static final String OTA_REG = "Ota_Flash_Reg";
	public static final String OTA_REG_RESP = "Ota_Flash_Reg_Response";
	public static final String OTA_UNLOCK = "Ota_Flash_Unlock";
	public static final String OTA_UNLOCK_RESP = "Ota_Flash_Unlock_Response";
	public static final String OTA_LOCK = "Ota_Flash_Lock";
	public static final String OTA_LOCK_RESP = "Ota_Flash_Lock_Response";
	public static final String OTA_IN_ERASE = "Ota_Flash_Erase";
	public static final String OTA_IN_ERASE_RESP = "Ota_Flash_Erase_Response";
	public static final String OTA_EX_ERASE = "Ota_ExFlash_Erase";
	public static final String OTA_EX_ERASE_RESP = "Ota_ExFlash_Erase_Response";
	public static final String OTA_ERASE_POLLING = "Ota_Flash_Erase_Polling";
	public static final String OTA_ERASE_POLLING_RESP = "Ota_Flash_Erase_Polling_Response";
	public static final String OTA_IN_PROGRAM = "Ota_Flash_Program";
	public static final String OTA_IN_PROGRAM_RESP = "Ota_Flash_Program_Response";
	public static final String OTA_EX_PROGRAM = "Ota_ExFlash_Program";
	public static final String OTA_EX_PROGRAM_RESP = "Ota_ExFlash_Program_Response";
	
	/**
	 * These two strings are also declared, with the same values, in AclPacketBroadcasterG1.
	 */
	public static final String ACL_FLASH_READ_VC_ADDR = "Acl_Flash_Read_VC_Addr";
	public static final String ACL_FLASH_READ_VC_ADDR_RESP = "Acl_Flash_Read_VC_Addr_Response";
	public static final String ACL_BYTE_PROGRAM = "Byte_Program";
	public static final String ACL_BYTE_PROGRAM_RESP = "Byte_Program_Response";
	
	public static final String SPP_AIR_DUMP = "Spp_Air_Dump";
	public static final String SPP_AIR_DUMP_RESP = "Spp_Air_Dump_Response";
	
	/**
	 * The packet must be non-null and at least nine bytes long. A null packet fails on
	 * packet.length with NullPointerException. A shorter one throws ArrayIndexOutOfBoundsException
	 * at the first check that reads past its end: isReadCmd needs seven bytes and the checks after
	 * it need nine.
	 */
	public static void parseSend(Context context, byte[] packet) {
		String packetString = Converter.byte2HexStr(packet, packet.length).concat(" ");
		Log.d("BTSCOM ota packet: ", packetString);
		
		// Each check is a separate if, not else-if. A packet with bytes 5-6 equal to 09 04 and
		// bytes 7-8 equal to 17 04 sends both the read and the inquiry broadcast, read first.
		if (isReadCmd(packet)) {
			Intent i = new Intent(OTA_READ);
			i.putExtra(OTA_READ_RESP, packet);
			// Limiting the Intent to this app's own package means only receivers inside the same
			// application get the packet.
			i.setPackage(context.getPackageName());
			context.sendBroadcast(i);
			Log.d(TAG, "isReadCmd resp.");
		}
		if (isInquiryCmd(packet)) {
			Intent i = new Intent(OTA_INQUIRY);
			i.putExtra(OTA_INQUIRY_RESP, packet);
			i.setPackage(context.getPackageName());
			context.sendBroadcast(i);
			Log.d(TAG, "isFlashInquiryCmd resp.");
		}
		if (isInternalInitCmd(packet)) {
			Intent i = new Intent(OTA_IN_INIT);
			i.putExtra(OTA_IN_INIT_RESP, packet);
			i.setPackage(context.getPackageName());
			context.sendBroadcast(i);
			Log.d(TAG, "isInitCmd resp.");
		}
		if (isExternalInitCmd(packet)) {
			Intent i = new Intent(OTA_EX_INIT);
			i.putExtra(OTA_EX_INIT_RESP, packet);
			i.setPackage(context.getPackageName());
			context.sendBroadcast(i);
			Log.d(TAG, "isInitCmd resp.");
		}
		if (isConfigRegCmd(packet)) {
			Intent i = new Intent(OTA_REG);
			i.putExtra(OTA_REG_RESP, packet);
			i.setPackage(context.getPackageName());
			context.sendBroadcast(i);
			Log.d(TAG, "isConfigRegCmd resp.");
		}
		// Lock is tested before unlock here. Their byte-7 values differ (0x11 against 0x12 or
		// 0x1E), so at most one of the two fires for a packet.
		if (isLockCmd(packet)) {
			Intent i = new Intent(OTA_LOCK);
			i.putExtra(OTA_LOCK_RESP, packet);
			i.setPackage(context.getPackageName());
			context.sendBroadcast(i);
			Log.d(TAG, "isUnlockCmd resp.");
		}
		if (isUnlockCmd(packet)) {
			Intent i = new Intent(OTA_UNLOCK);
			i.putExtra(OTA_UNLOCK_RESP, packet);
			i.setPackage(context.getPackageName());
			context.sendBroadcast(i);
			Log.d(TAG, "isUnlockCmd resp.");
		}
		if (isInternalEraseCmd(packet)) {
			Intent i = new Intent(OTA_IN_ERASE);
			i.putExtra(OTA_IN_ERASE_RESP, packet);
			i.setPackage(context.getPackageName());
			context.sendBroadcast(i);
			Log.d(TAG, "isEraseCmd resp.");
		}
		if (isExternalEraseCmd(packet)) {
			Intent i = new Intent(OTA_EX_ERASE);
			i.putExtra(OTA_EX_ERASE_RESP, packet);
			i.setPackage(context.getPackageName());
			context.sendBroadcast(i);
			Log.d(TAG, "isEraseCmd resp.");
		}
		if (isPollingCmd(packet)) {
			Intent i = new Intent(OTA_ERASE_POLLING);
			i.putExtra(OTA_ERASE_POLLING_RESP, packet);
			i.setPackage(context.getPackageName());
			context.sendBroadcast(i);
			Log.d(TAG, "isPollingCmd resp.");
		}
		if (isInternalProgramCmd(packet)) {
			Intent i = new Intent(OTA_IN_PROGRAM);
			i.putExtra(OTA_IN_PROGRAM_RESP, packet);
			i.setPackage(context.getPackageName());
			context.sendBroadcast(i);
			Log.d(TAG, "isProgramCmd resp.");
		}
		if (isExternalProgramCmd(packet)) {
			Intent i = new Intent(OTA_EX_PROGRAM);
			i.putExtra(OTA_EX_PROGRAM_RESP, packet);
			i.setPackage(context.getPackageName());
			context.sendBroadcast(i);
			Log.d(TAG, "isProgramCmd resp.");
		}
		if (isReadVcAddrCmd(packet)) {
			Intent i = new Intent(ACL_FLASH_READ_VC_ADDR);
			i.putExtra(ACL_FLASH_READ_VC_ADDR_RESP, packet);
			i.setPackage(context.getPackageName());
			context.sendBroadcast(i);
			Log.d(TAG, "isReadVcAddrCmd resp.");
		}
		if (isByteProgramCmd(packet)) {
			Intent i = new Intent(ACL_BYTE_PROGRAM);
			i.putExtra(ACL_BYTE_PROGRAM_RESP, packet);
			i.setPackage(context.getPackageName());
			context.sendBroadcast(i);
			Log.d(TAG, "isByteProgramCmd resp.");
		}
		// The air-dump check looks only at the first five bytes. An air-dump packet whose bytes
		// 7-8 also match an opcode above has already sent that broadcast before this one.
		if (isAirDumpCmd(packet)) {
			Intent i = new Intent(SPP_AIR_DUMP);
			i.putExtra(SPP_AIR_DUMP_RESP, packet);
			i.setPackage(context.getPackageName());
			context.sendBroadcast(i);
			Log.d(TAG, "isAirDumpCmd resp.");
		}
	}
	
	/**
	 * Unlike the other opcode checks, this one reads bytes 5 and 6 rather than 7 and 8.
	 */
	private static boolean isReadCmd(byte[] packet) {
		if (packet[5] == 0x09 && packet[6] == 0x04) {
			return true;
		}
		return false;
	}
	
	/**
	 * From here through isByteProgramCmd, byte 8 must be 0x04 and byte 7 alone picks the command.
	 */
	private static boolean isInquiryCmd(byte[] packet) {
		if (packet[7] == 0x17 && packet[8] == 0x04) {
			return true;
		}
		return false;
	}
	
	private static boolean isInternalInitCmd(byte[] packet) {
		if (packet[7] == 0x01 && packet[8] == 0x04) {
			return true;
		}
		return false;
	}
	
	private static boolean isExternalInitCmd(byte[] packet) {
		if (packet[7] == 0x19 && packet[8] == 0x04) {
			return true;
		}
		return false;
	}
	
	private static boolean isConfigRegCmd(byte[] packet) {
		if (packet[7] == 0x02 && packet[8] == 0x04) {
			return true;
		}
		return false;
	}
	
	/**
	 * Two values of byte 7, 0x12 and 0x1E, both count as unlock and produce the same broadcast.
	 */
	private static boolean isUnlockCmd(byte[] packet) {
		if ((packet[7] == 0x12 && packet[8] == 0x04) || 
			(packet[7] == 0x1E && packet[8] == 0x04)) {
			return true;
		}
		return false;
	}
	
	private static boolean isLockCmd(byte[] packet) {
		if (packet[7] == 0x11 && packet[8] == 0x04) {
			return true;
		}
		return false;
	}
	
	private static boolean isInternalEraseCmd(byte[] packet) {
		if (packet[7] == 0x05 && packet[8] == 0x04) {
			return true;
		}
		return false;
	}
	
	private static boolean isExternalEraseCmd(byte[] packet) {
		if (packet[7] == 0x1A && packet[8] == 0x04) {
			return true;
		}
		return false;
	}
	
	private static boolean isInternalProgramCmd(byte[] packet) {
		if (packet[7] == 0x08 && packet[8] == 0x04) {
			return true;
		}
		return false;
	}
	
	private static boolean isExternalProgramCmd(byte[] packet) {
		if (packet[7] == 0x1B && packet[8] == 0x04) {
			return true;
		}
		return false;
	}
	
	private static boolean isPollingCmd(byte[] packet) {
		if (packet[7] == 0x20 && packet[8] == 0x04) {
			return true;
		}
		return false;
	}
	
	private static boolean isReadVcAddrCmd(byte[] packet) {
		if (packet[7] == 0x22 && packet[8] == 0x04) {
			return true;
		}
		return false;
	}
	
	private static boolean isByteProgramCmd(byte[] packet) {
		if (packet[7] == 0x0A && packet[8] == 0x04) {
			return true;
		}
		return false;
	}
	
	/**
	 * The (byte) casts matter because Java bytes are signed. A packet byte holding 0xFF reads as
	 * -1, and comparing it with the int 0xFF (255) would always be false, while (byte) 0xFF is -1
	 * and matches. 0x18 and 0x4A need no cast because they are below 0x80.
	 */
	private static boolean isAirDumpCmd(byte[] packet) {
		if (packet[0] == 0x04 && 
			packet[1] == (byte) 0xFF &&
			packet[2] == 0x18 &&
			packet[3] == (byte) 0xE8 &&
			packet[4] == 0x4A) {
			return true;
		}
		return false;
	}
}
