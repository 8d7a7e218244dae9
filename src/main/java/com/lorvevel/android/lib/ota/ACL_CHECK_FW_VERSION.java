/*
 * Reads the first 8 KiB of a device's flash over the link in 256-byte chunks, appends each chunk's
 * payload to device.bootcode in the app's files directory, and then compares that file with the
 * local update boot code file. SendCmd starts the loop. Each response, whether it arrives through
 * handleResp or through the Ota_Flash_Read broadcast registered in the constructor, is parsed and
 * saved, and then the next request is sent. Results reach the handler as messages: one per saved
 * chunk, then equal or different at the end. Both response paths advance the same startAddr,
 * retryCnt and isCmdPass state.
 */
package com.lorvevel.android.lib.ota;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.lorvevel.android.lib.spp.LorvevelLink;
import com.lorvevel.android.lib.util.Converter;
import com.lorvevel.android.lib.util.FileUtils;
import com.lorvevel.android.lib.util.ota.LorvevelOtaLog;
import com.lorvevel.android.lib.util.ota.IACL_CMD;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ACL_CHECK_FW_VERSION implements IACL_CMD, IAclHandleResp {

	private final String tag = "Read receive";
	private Context mCtx;
	private Handler _handler;
	private LorvevelLink mLorvevelLink;
	/**
	 * Counts failed responses over the whole read and is never reset, so five failures in total
	 * end the read, not five in a row.
	 */
	private int retryCnt = 0;

	private int percent = 0;
	private int cmdCount = 0;
	private int startAddr = 0;
	/**
	 * The read finishes once startAddr reaches 8192, which takes 32 successful chunks: after the
	 * 31st, startAddr is 7936 and still below 8191; after the 32nd, it is 8192.
	 */
	private int endAddr = 8192 - 1;
	/**
	 * Set only by ParsePacket, and cleared before each new request so the next response decides
	 * it.
	 */
	public boolean isCmdPass = false;
	
	/**
	 * The receiver is registered here, so broadcast responses are handled as soon as the object
	 * exists, but nothing is sent until SendCmd is called.
	 */
	public ACL_CHECK_FW_VERSION(Context ctx, Handler h, LorvevelLink link) {
		mCtx = ctx;
		_handler = h;
		mLorvevelLink = link;
		registerIntentFilters();
	}
	
	@Override
	public byte[] getCommand() {
		
		// Only indices 2, 1 and 0 of the converted address go into the command, in that reversed
		// order, so the address must fit in three bytes.
		byte[] input = Converter.intToByteArray(startAddr);
		byte[] byteLen = Converter.ShortToBytes((short)256);
		
		// read 256 bytes of flash starting at startAddr
		byte[] data = { (byte) 0x02, 0x00,
				0x0F, 0x07,
				0x00,
				0x09,
				0x04, input[2], input[1], input[0],byteLen[1],byteLen[0] };
		
		String strCmd = Converter.byte2HexStr(data, data.length).concat(" ");
		LorvevelOtaLog.LogToFile("READ SEND: " + strCmd + "\n");
		return data;
	}

	@Override
	public void SendCmd() {	
		byte[] data = getCommand();
		mLorvevelLink.sendCommand(data);
	}

	@Override
	public void ParsePacket(byte[] packet) {
		
		// The status byte sits at index 7, so the packet needs at least eight bytes or this
		// indexing throws.
		byte flag = packet[7];
		Log.d(tag + " status:", flag + "");
		if(flag==0x00){
			isCmdPass = true;
		}else{
			isCmdPass = false;
		}
		
		Log.d("cmd pass: ", isCmdPass + "");
        LorvevelOtaLog.LogToFile("READ RESULT: " + isCmdPass + "\n");
	}

	@Override
	public void handleResp(byte[] packet) {
		
		ParsePacket(packet);	
		
		String strCmd = Converter.byte2HexStr(packet, packet.length).concat(" ");
		LorvevelOtaLog.LogToFile("READ RECEIVE: " + strCmd + "\n");
		if (isCmdPass) {
			
			// The address advances only on success, so a failed chunk is requested again at the
			// same address.
			startAddr += 256;
			FileOutputStream fout = null;
			try {
				// Opening in append mode lets chunks build up in address order across responses,
				// because each response opens and closes the file again.
				fout = new FileOutputStream(mCtx.getFilesDir()+"/device.bootcode",true);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			// flash data follows the 11-byte response header
			for (int readBytes = 11; readBytes < packet.length; readBytes++){
				try {
					byte b = packet[readBytes];
					fout.write(b);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fout != null) {
				try {
					fout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			// Neither counter changes anywhere else, so MSG_CHUNK_READ is sent after every successful
			// chunk.
			if(cmdCount == percent){
				cmdCount=0;
				_handler.obtainMessage(LorvevelOtaFlowMgr.MSG_CHUNK_READ).sendToTarget();
			}
			
			// Here startAddr already points at the next chunk, so this check decides between
			// another request and the final comparison.
			if(startAddr<endAddr){
				isCmdPass = false; 
				SendCmd();
			}else{
				try {
					File device_flash = new File(mCtx.getFilesDir()+"/device.bootcode");
					File host_flash = new File(mCtx.getFilesDir()+"/"+LorvevelOtaFlowMgr.UPDATE_BOOT_CODE_NAME);					
					// MSG_BOOT_CODE_EQUAL means the device's boot code matches the local update
					// file, and MSG_BOOT_CODE_DIFFERENT means it does not. If an IOException
					// occurs, neither message is sent.
					if(FileUtils.contentEquals(device_flash, host_flash))
						_handler.obtainMessage(LorvevelOtaFlowMgr.MSG_BOOT_CODE_EQUAL).sendToTarget();
					else
						_handler.obtainMessage(LorvevelOtaFlowMgr.MSG_BOOT_CODE_DIFFERENT).sendToTarget();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The temporary copy is deleted and the receiver unregistered whatever the
				// comparison returned, so a later read starts with an empty file.
				File file = new File(mCtx.getFilesDir()+"/device.bootcode");
				file.delete();
				mCtx.unregisterReceiver(mOtaReceiver);
			}						
		}else{
			retryCnt++;
			Log.d("retryCnt: ", retryCnt + "");
			LorvevelOtaLog.LogToFile("READ RETRY CNT: " + retryCnt + "\n");
			// Once retries run out, the result is reported as different, the same as a mismatch,
			// and the partial file is discarded.
			if(retryCnt >= 5){
				_handler.obtainMessage(LorvevelOtaFlowMgr.MSG_BOOT_CODE_DIFFERENT).sendToTarget();				
				mCtx.unregisterReceiver(mOtaReceiver);
				File file = new File(mCtx.getFilesDir()+"/device.bootcode");
				file.delete();
			}else{
				if(startAddr<endAddr){
					isCmdPass = false; 
					SendCmd();
				}
			}						
		}
	}
	
	/**
	 * Repeats handleResp step for step for responses delivered as broadcasts; the
	 * Ota_Flash_Read_Response extra must carry the packet, since ParsePacket indexes it directly.
	 */
	private final BroadcastReceiver mOtaReceiver = new BroadcastReceiver() {
		
           @Override
           public void onReceive(Context context, Intent intent) {  
               final String action = intent.getAction();   
               Log.d(tag,action);
               
               if (action.equals("Ota_Flash_Read")) {
            	   
            	   byte[] packet = intent.getByteArrayExtra("Ota_Flash_Read_Response");
            	   ParsePacket(packet);
            	   
            	   String strCmd = Converter.byte2HexStr(packet, packet.length).concat(" ");
            	   LorvevelOtaLog.LogToFile("READ RECEIVE: " + strCmd + "\n");
            	   if (isCmdPass) {
            		   
            		   startAddr += 256;
        			   FileOutputStream fout = null;
        			   try {
        				   fout = new FileOutputStream(mCtx.getFilesDir()+"/device.bootcode",true);
        			   } catch (FileNotFoundException e) {
        				   e.printStackTrace();
        			   }
        			   for (int readBytes = 11; readBytes < packet.length; readBytes++){
        				   try {
        					   byte b = packet[readBytes];
        					   fout.write(b);
        				   } catch (IOException e) {
        					   e.printStackTrace();
        				   }
        			   }
        			   if (fout != null) {
        				   try {
        					   fout.close();
        				   } catch (IOException e) {
        					   e.printStackTrace();
        				   }
        			   }
        			
        			   if(cmdCount == percent){
        				   cmdCount=0;
        				   _handler.obtainMessage(LorvevelOtaFlowMgr.MSG_CHUNK_READ).sendToTarget();
        			   }
        			
        			   if(startAddr<endAddr){
        				   isCmdPass = false; 
        				   SendCmd();
        			   }else{
        				   try {
        					   File device_flash = new File(mCtx.getFilesDir()+"/device.bootcode");
        					   File host_flash = new File(mCtx.getFilesDir()+"/"+LorvevelOtaFlowMgr.UPDATE_BOOT_CODE_NAME);					
        					   if(FileUtils.contentEquals(device_flash, host_flash))
        						   _handler.obtainMessage(LorvevelOtaFlowMgr.MSG_BOOT_CODE_EQUAL).sendToTarget();
        					   else
        						   _handler.obtainMessage(LorvevelOtaFlowMgr.MSG_BOOT_CODE_DIFFERENT).sendToTarget();
        				   } catch (IOException e) {
        					   e.printStackTrace();
        				   }
        				   File file = new File(mCtx.getFilesDir()+"/device.bootcode");
        				   file.delete();
        				   mCtx.unregisterReceiver(mOtaReceiver);
        			   }                 		      		    
            	   }else{
            		   retryCnt++;
            	       Log.d("retryCnt: ", retryCnt + "");
            	       LorvevelOtaLog.LogToFile("READ RETRY CNT: " + retryCnt + "\n");
            	       if(retryCnt >= 5){
				   _handler.obtainMessage(LorvevelOtaFlowMgr.MSG_BOOT_CODE_DIFFERENT).sendToTarget();				
            	    	   mCtx.unregisterReceiver(mOtaReceiver);
            	    	   File file = new File(mCtx.getFilesDir()+"/device.bootcode");
            	    	   file.delete();
            	       }else{
            	    	   if(startAddr<endAddr){
            	    		   isCmdPass = false; 
            	    		   SendCmd();
            	    	   }
            	       }
            	   }
               }
           }   
       };
       
       
       private void registerIntentFilters(){
    	   IntentFilter intentFilter = new IntentFilter();
           intentFilter.addAction("Ota_Flash_Read");
           // On API 33 and later the receiver is registered as not exported, so broadcasts from
           // other apps cannot reach it.
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
               mCtx.registerReceiver(mOtaReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
           } else {
               mCtx.registerReceiver(mOtaReceiver, intentFilter);
           }
       }
       
    /**
     * Catching the exception lets callers invoke this even after the read has already unregistered
     * the receiver on completion or after running out of retries, since unregistering twice
     * throws.
     */
    public void unregisterReceiver(){
    	try {
    		mCtx.unregisterReceiver(mOtaReceiver);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }	
               
}
