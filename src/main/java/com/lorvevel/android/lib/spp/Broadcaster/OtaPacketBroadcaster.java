/*
 * Turns a received byte packet into in-app broadcasts for flash-update commands. parseSend logs
 * the packet as hex, tests it against each opcode predicate, and for every match broadcasts an
 * Intent, limited to this app's package, with the full packet as an extra. The action and extra
 * strings, and the byte patterns each predicate checks, are identical to those in
 * AclPacketBroadcaster, so a receiver cannot tell which class sent a broadcast.
 * AclPacketBroadcaster also covers lock, read-VC-address, byte-program and air-dump packets, which
 * this class ignores.
 */
package com.lorvevel.android.lib.spp.Broadcaster;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lorvevel.android.lib.util.Converter;

public class OtaPacketBroadcaster {
	/**
	 * Each plain string is an Intent action, and its _RESP partner is the extra key under which
	 * that action's broadcast carries the raw packet.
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
	 * The packet must be non-null and at least nine bytes long. Null fails on packet.length, and a
	 * shorter packet throws ArrayIndexOutOfBoundsException at the first check that indexes past
	 * its end.
	 */
	public static void parseSend(Context context, byte[] packet) {
		String packetString = Converter.byte2HexStr(packet, packet.length).concat(" ");
		Log.d("BTSCOM ota packet: ", packetString);
		
		// The checks are independent ifs. A packet with bytes 5-6 of 09 04 and bytes 7-8 of 01 04
		// sends the read broadcast and then the internal-init broadcast.
		if (isReadCmd(packet)) {
			Intent i = new Intent(OTA_READ);
			i.putExtra(OTA_READ_RESP, packet);
			// Setting the package keeps the broadcast inside this application, so only its own
			// receivers get the packet.
			i.setPackage(context.getPackageName());
			context.sendBroadcast(i);
			Log.d("BTSCOM ota packet", "isReadCmd resp.");
		}
		if (isInquiryCmd(packet)) {
			Intent i = new Intent(OTA_INQUIRY);
			i.putExtra(OTA_INQUIRY_RESP, packet);
			i.setPackage(context.getPackageName());
			context.sendBroadcast(i);
			Log.d("BTSCOM ota packet", "isFlashInquiryCmd resp.");
		}
		if (isInternalInitCmd(packet)) {
			Intent i = new Intent(OTA_IN_INIT);
			i.putExtra(OTA_IN_INIT_RESP, packet);
			i.setPackage(context.getPackageName());
			context.sendBroadcast(i);
			Log.d("BTSCOM ota packet", "isInitCmd resp.");
		}
		if (isExternalInitCmd(packet)) {
			Intent i = new Intent(OTA_EX_INIT);
			i.putExtra(OTA_EX_INIT_RESP, packet);
			i.setPackage(context.getPackageName());
			context.sendBroadcast(i);
			Log.d("BTSCOM ota packet", "isInitCmd resp.");
		}
		if (isConfigRegCmd(packet)) {
			Intent i = new Intent(OTA_REG);
			i.putExtra(OTA_REG_RESP, packet);
			i.setPackage(context.getPackageName());
			context.sendBroadcast(i);
			Log.d("BTSCOM ota packet", "isConfigRegCmd resp.");
		}
		if (isUnlockCmd(packet)) {
			Intent i = new Intent(OTA_UNLOCK);
			i.putExtra(OTA_UNLOCK_RESP, packet);
			i.setPackage(context.getPackageName());
			context.sendBroadcast(i);
			Log.d("BTSCOM ota packet", "isUnlockCmd resp.");
		}
		if (isInternalEraseCmd(packet)) {
			Intent i = new Intent(OTA_IN_ERASE);
			i.putExtra(OTA_IN_ERASE_RESP, packet);
			i.setPackage(context.getPackageName());
			context.sendBroadcast(i);
			Log.d("BTSCOM ota packet", "isEraseCmd resp.");
		}
		if (isExternalEraseCmd(packet)) {
			Intent i = new Intent(OTA_EX_ERASE);
			i.putExtra(OTA_EX_ERASE_RESP, packet);
			i.setPackage(context.getPackageName());
			context.sendBroadcast(i);
			Log.d("BTSCOM ota packet", "isEraseCmd resp.");
		}
		if (isPollingCmd(packet)) {
			Intent i = new Intent(OTA_ERASE_POLLING);
			i.putExtra(OTA_ERASE_POLLING_RESP, packet);
			i.setPackage(context.getPackageName());
			context.sendBroadcast(i);
			Log.d("BTSCOM ota packet", "isPollingCmd resp.");
		}
		if (isInternalProgramCmd(packet)) {
			Intent i = new Intent(OTA_IN_PROGRAM);
			i.putExtra(OTA_IN_PROGRAM_RESP, packet);
			i.setPackage(context.getPackageName());
			context.sendBroadcast(i);
			Log.d("BTSCOM ota packet", "isProgramCmd resp.");
		}
		if (isExternalProgramCmd(packet)) {
			Intent i = new Intent(OTA_EX_PROGRAM);
			i.putExtra(OTA_EX_PROGRAM_RESP, packet);
			i.setPackage(context.getPackageName());
			context.sendBroadcast(i);
			Log.d("BTSCOM ota packet", "isProgramCmd resp.");
		}
	}
	
	/**
	 * This is the only check that reads bytes 5 and 6; every other check here reads bytes 7 and 8.
	 */
	private static boolean isReadCmd(byte[] packet) {
		if (packet[5] == 0x09 && packet[6] == 0x04) {
			return true;
		}
		return false;
	}
	
	/**
	 * In this and each later check, byte 8 must be 0x04, and byte 7 selects which broadcast fires.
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
	 * Two values of byte 7, 0x12 and 0x1E, both map to the single unlock broadcast.
	 */
	private static boolean isUnlockCmd(byte[] packet) {
		if ((packet[7] == 0x12 && packet[8] == 0x04) || 
			(packet[7] == 0x1E && packet[8] == 0x04)) {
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
}
