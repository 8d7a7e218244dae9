/*
 * Contract for an ACL command object: build its bytes, send them, and parse a received packet.
 */
package com.lorvevel.android.lib.util.ota;

public interface IACL_CMD {
	public byte[] getCommand();
	
	public void SendCmd();
	
	public void ParsePacket(byte[] data);
}
