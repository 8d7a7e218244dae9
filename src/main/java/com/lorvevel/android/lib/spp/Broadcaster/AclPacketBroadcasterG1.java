/*
 * Logs every packet as hex. When bytes 7 and 8 are 0x22 and 0x04, it sends one in-app broadcast
 * under the same action and extra-key strings as AclPacketBroadcaster's read-VC-address pair.
 */
package com.lorvevel.android.lib.spp.Broadcaster;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lorvevel.android.lib.util.Converter;

public class AclPacketBroadcasterG1 {
	public static final String ACL_FLASH_READ_VC_ADDR = "Acl_Flash_Read_VC_Addr";
	public static final String ACL_FLASH_READ_VC_ADDR_RESP = "Acl_Flash_Read_VC_Addr_Response";
	
	public static void parseSend(Context context, byte[] packet) {
		String packetString = Converter.byte2HexStr(packet, packet.length).concat(" ");
		Log.d("BTSCOM ota packet: ", packetString);
		
		
		if (isReadVcAddrCmd(packet)) {
			Intent i = new Intent(ACL_FLASH_READ_VC_ADDR);
			i.putExtra(ACL_FLASH_READ_VC_ADDR_RESP, packet);
			i.setPackage(context.getPackageName());
			context.sendBroadcast(i);
			Log.d("BTSCOM ota packet", "isReadVcAddrCmd resp.");
		}
	}
	
	/**
	 * Reads bytes 7 and 8, so a packet shorter than nine bytes throws
	 * ArrayIndexOutOfBoundsException here.
	 */
	private static boolean isReadVcAddrCmd(byte[] packet) {
		if (packet[7] == 0x22 && packet[8] == 0x04) {
			return true;
		}
		return false;
	}
}
