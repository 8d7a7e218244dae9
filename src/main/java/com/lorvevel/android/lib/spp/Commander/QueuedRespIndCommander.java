/*
 * Accumulates incoming bytes, one at a time or in runs, into one shared list and classifies the
 * buffered frame by its leading bytes as an SPP event, caller report, ACL packet or air dump.
 * Callers append bytes, poll one of the collected checks, take the frame with getPacket, and then
 * call resetPacket, because no check clears the buffer.
 */
package com.lorvevel.android.lib.spp.Commander;

import android.util.Log;

import com.lorvevel.android.lib.util.Converter;

import java.util.ArrayList;
import java.util.List;

public class QueuedRespIndCommander
{
	static final byte SPP_EVENT_START  = 0x04;
	static final byte ACL_OTA_EVENT_START  = 0x02;
	static final byte CALLER_EVENT_START  = 0x02;
	static final int  MIN_SIZE    = 0x06;
	static final int  HEADER_SIZE = 0x03;

	/**
	 * This is the only buffer: every check reads it and only resetPacket empties it.
	 */
	List<Byte> packetList  = new ArrayList<Byte>();
	
	public QueuedRespIndCommander() 
	{
	
	}
	
	public void addToPacket( byte b )
	{
		packetList.add(b);
	}
	
	public void addArrayToPacket(byte[] data, int length)
	{
		// Copies only the first length bytes, so a length above data.length throws
		// ArrayIndexOutOfBoundsException.
		for(int i=0; i<length; i++)
		{
			packetList.add(data[i]);
		}
	}
	
	public boolean isSppEventPacket()
	{
		if ( packetList.size() == 0 )
			return false;

		return ( packetList.get(0) == SPP_EVENT_START );
	}
	
	public boolean isCallerEventPacket()
	{
		if ( packetList.size() < 7 )
			return false;

		return (( packetList.get(0) == CALLER_EVENT_START )
				&&(packetList.get(6) == 0x07 )); 
	}
	
	
	public boolean isSppPacketCollected()
	{
		boolean result;

		result = isSppEventPacket();

		if ( !result )
			return false;

		//	No Enough Packet
		if ( packetList.size() <  MIN_SIZE )
		{
			result = false;
			return result;
		}
		
		// Byte 2 is read as an unsigned body length, so 0x05 completes the frame at exactly 8
		// bytes; any extra byte keeps this false until reset.
		int iPacketLen = packetList.get(2) & 0xFF;
		
		if ( packetList.size() == ( HEADER_SIZE + iPacketLen) )
		{
			Log.d("PacketCmr", "got full packet:" +  Converter.byte2HexStr(this.getPacket()) );
			result = true;
		}else{
			result = false;
		}

		return result;
	}
	
	public boolean isCallerReportPacketCollected() {
		return isCallerEventPacket();		
	}
	
	public boolean isAclPacketCollectedG2() 
	{
		// CALLER_EVENT_START has the same value, so a caller packet also passes this test.
		return (!packetList.isEmpty() && packetList.get(0) == ACL_OTA_EVENT_START ); 
	}
	
	public boolean isAirDumpCollected()
	{
		if ( packetList.size() >= 5 && packetList.get(0) == SPP_EVENT_START )
		{
			if ( (packetList.get(2)==0x18) &&
					(packetList.get(3)==(byte)0xe8) &&
					(packetList.get(4)==0x4a)
					)
			{
				return true;
			}
		}
		
		return false;
	}
	

	public void resetPacket()
	{
		packetList.clear();
	}
	
	public byte[] getPacket()
	{
		byte[] packet = new byte[packetList.size()];

		for(int i=0; i < packetList.size(); i++)
			packet[i] = packetList.get(i);

		return packet;
	}
}
