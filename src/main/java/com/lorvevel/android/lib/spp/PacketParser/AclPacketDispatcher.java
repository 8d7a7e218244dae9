/*
 * Logs a received frame as hex and routes it to an ACL listener callback by matching fixed opcode
 * bytes. Each predicate is tested in turn without else, so a frame matching several patterns fires
 * several callbacks in this order, and a frame matching none is only logged. Most predicates read
 * bytes 7 and 8, the read check reads bytes 5 and 6 and the air-dump check reads the first five,
 * so a frame shorter than 9 bytes throws ArrayIndexOutOfBoundsException.
 */
package com.lorvevel.android.lib.spp.PacketParser;

import android.util.Log;

import com.lorvevel.android.lib.ota.OnLorvevelAclEventListener;
import com.lorvevel.android.lib.util.Converter;

public class AclPacketDispatcher {

	private static final String TAG = "AclPacketDispatcher";
	public static void parseSend(byte[] rawData, OnLorvevelAclEventListener aclListener)
	{
		// With no listener the frame is neither logged nor decoded.
		if( aclListener == null)
		{
			Log.d(TAG, "no acl event listener, exit parser");
			return;
		}

		String respMsg = Converter.byte2HexStr(rawData, rawData.length);

		respMsg = new StringBuilder()
				.append(respMsg)
				.append(" ").toString();

		Log.d(TAG, respMsg);
		
		if( isReadCmd(rawData) )
		{
			Log.d(TAG, "isReadCmd resp.");

			aclListener.OnAclReadResp(rawData);
		} 
		
		if( isInquiryCmd(rawData) )
		{
			Log.d(TAG, "isFlashInquiryCmd resp.");

			aclListener.OnAclInquiryResp(rawData);
		} 	
		
		if( isInternalInitCmd(rawData) )
		{
			Log.d(TAG, "isInternalInitCmd resp.");

			aclListener.OnAclInternalInitResp(rawData);
		} 	

		
		if( isExternalInitCmd(rawData) )
		{
			Log.d(TAG, "isExternalInitCmd resp.");

			aclListener.OnAclExInitResp(rawData);
		} 	

		if( isConfigRegCmd(rawData) )
		{
			Log.d(TAG, "isConfigRegCmd resp.");

			aclListener.OnAclRegResp(rawData);
		} 	
		
		// Lock, VC address, byte program and air-dump matches are only logged; no listener method
		// is called for them.
		if( isLockCmd(rawData) )
		{
			Log.d(TAG, "isLockCmd resp.");
		} 
		
		if( isUnlockCmd(rawData) )
		{
			Log.d(TAG, "isUnlockCmd resp.");

			aclListener.OnAclUnlockResp(rawData);
		} 
		
		if( isInternalEraseCmd(rawData) )
		{
			Log.d(TAG, "isInternalEraseCmd resp.");

			aclListener.OnAclInternalEraseResp(rawData);
		} 
		
		if( isExternalEraseCmd(rawData) )
		{
			Log.d(TAG, "isExternalEraseCmd resp.");

			aclListener.OnAclExternalEraseResp(rawData);
		} 		
		
		if( isPollingCmd(rawData) )
		{
			Log.d(TAG, "isPollingCmd resp.");

			aclListener.OnAclErasePollingResp(rawData);
		} 		

		if( isInternalProgramCmd(rawData) )
		{
			Log.d(TAG, "isInternalProgramCmd resp.");

			aclListener.OnAclInternalProgramResp(rawData);
		} 	

		if( isExternalProgramCmd(rawData) )
		{
			Log.d(TAG, "isExternalProgramCmd resp.");

			aclListener.OnAclExternalProgramResp(rawData);
		} 
		
		if( isReadVcAddrCmd(rawData) )
		{
			Log.d(TAG, "isReadVcAddrCmd resp.");

		} 
		
		if( isByteProgramCmd(rawData) )
		{
			Log.d(TAG, "isByteProgramCmd resp.");

		} 
		
		if( isAirDumpCmd(rawData) )
		{
			Log.d(TAG, "isAirDumpCmd resp.");

		} 
	}
	
	private static boolean isReadCmd(byte[] rawData)
	{		
		// Unlike the other opcode checks, this one reads bytes 5 and 6, so a frame with 0x09 at
		// byte 5 and 0x04 at byte 6 counts as a read reply whatever bytes 7 and 8 hold.
		if ( (rawData[5]==0x09)&&(rawData[6]==0x04) )
			return true;
		else
			return false;		
	}
	private static boolean isInquiryCmd(byte[] rawData)
	{		
		// In every check from here down, byte 8 must be 0x04 and byte 7 selects the command.
		if ( (rawData[7]==0x17)&&(rawData[8]==0x04) )
			return true;
		else
			return false;		
	}
	private static boolean isInternalInitCmd(byte[] rawData)
	{		
		if ( (rawData[7]==0x01)&&(rawData[8]==0x04) )
			return true;
		else
			return false;		
	}
	
	private static boolean isExternalInitCmd(byte[] rawData)
	{		
		if ( (rawData[7]==0x19)&&(rawData[8]==0x04) )
			return true;
		else
			return false;		
	}
	
	private static boolean isConfigRegCmd(byte[] rawData)
	{		
		if ( (rawData[7]==0x02)&&(rawData[8]==0x04) )
			return true;
		else
			return false;		
	}
	
	private static boolean isUnlockCmd(byte[] rawData)
	{		
		// Two opcodes, 0x12 and 0x1e, each with 0x04 at byte 8, both route to OnAclUnlockResp.
		if ( ((rawData[7]==0x12)&&(rawData[8]==0x04))
			|| ((rawData[7]==0x1e)&&(rawData[8]==0x04)) )
			return true;
		else
			return false;		
	}
	
	private static boolean isLockCmd(byte[] rawData)
	{		
		if ( (rawData[7]==0x11)&&(rawData[8]==0x04) )
			return true;
		else
			return false;		
	}
	
	private static boolean isInternalEraseCmd(byte[] rawData)
	{		
		if ( (rawData[7]==0x05)&&(rawData[8]==0x04) )
			return true;
		else
			return false;		
	}
	
	private static boolean isExternalEraseCmd(byte[] rawData)
	{		
		if ( (rawData[7]==0x1a)&&(rawData[8]==0x04) )
			return true;
		else
			return false;		
	}
	
	private static boolean isInternalProgramCmd(byte[] rawData)
	{		
		if ( (rawData[7]==0x08)&&(rawData[8]==0x04) )
			return true;
		else
			return false;		
	}
	
	private static boolean isExternalProgramCmd(byte[] rawData)
	{		
		if ( (rawData[7]==0x1b)&&(rawData[8]==0x04) )
			return true;
		else
			return false;		
	}
	
	/**
	 * A match on 0x20 then 0x04 is delivered through OnAclErasePollingResp.
	 */
	private static boolean isPollingCmd(byte[] rawData)
	{		
		if ( (rawData[7]==0x20)&&(rawData[8]==0x04) )
			return true;
		else
			return false;
	}
	
	private static boolean isReadVcAddrCmd(byte[] rawData)
	{		
		if ( (rawData[7]==0x22)&&(rawData[8]==0x04) )
			return true;
		else
			return false;		
	}
	private static boolean isByteProgramCmd(byte[] rawData)
	{		
		if ( (rawData[7]==0x0a)&&(rawData[8]==0x04) )
			return true;
		else
			return false;		
	}
	
	private static boolean isAirDumpCmd(byte[] rawData)
	{		
		// Matches the five-byte prefix 04 ff 18 e8 4a; QueuedRespIndCommander.isAirDumpCollected
		// tests the same bytes except that it ignores byte 1.
		if ( (rawData[0]==0x04)&&
				(rawData[1]==(byte)0xff)&&
				(rawData[2]==0x18)&&
				(rawData[3]==(byte)0xe8)&&
				(rawData[4]==0x4a)
				)
			return true;
		else
			return false;		
	}
}
