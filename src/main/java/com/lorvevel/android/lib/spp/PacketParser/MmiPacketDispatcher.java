/*
 * Routes raw MMI packets received over SPP, keeping no state of its own. Packets whose OCF byte is
 * 0x10 or 0x11 are rebroadcast as Android intents. Any other packet, when a listener is given, is
 * sorted by its OGF byte into unsolicited reports, solicited indications or command responses.
 * Each group then matches the OCF byte against fixed opcodes and calls one callback on
 * OnLorvevelMmiEventListener. Payload fields are read at fixed offsets from the packet, either
 * through SppPacketIndex or from byte 5 onward.
 */
package com.lorvevel.android.lib.spp.PacketParser;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lorvevel.android.lib.ota.OnOtaGetFwVersionListener;
import com.lorvevel.android.lib.spp.mmi.BatteryChargeStatus;
import com.lorvevel.android.lib.spp.mmi.DeviceInfo;
import com.lorvevel.android.lib.spp.mmi.KeyCounters;
import com.lorvevel.android.lib.spp.mmi.OGF;
import com.lorvevel.android.lib.spp.mmi.OnLorvevelMmiEventListener;
import com.lorvevel.android.lib.spp.mmi.SppPacketIndex;
import com.lorvevel.android.lib.util.Converter;

public class MmiPacketDispatcher {
	private static final String TAG = "MmiPacketDispatcher";	
	
	private static final String TAG_RESP = "Lorvevel Resp";
	private static final String TAG_IND = "Lorvevel IND";
	private static final String TAG_REPORT = "Lorvevel Report";
	
	/**
	 * The suspend and resume checks run before the listener null test, so those broadcasts go out
	 * even with no listener. They run outside any try block, so _src must reach index
	 * SppPacketIndex.OCF. Receivers must read the suspend packet under the extra
	 * "DSP_SUSPEND_RESP" and the resume packet under "ACTION_MMI_PACKET".
	 */
	public static void parseSend(Context _ctx, byte[] _src, OnLorvevelMmiEventListener _listener, OnOtaGetFwVersionListener ota){
		
		if(MmiPacketDispatcher.isSuspendCmd(_src)){
			Intent data = new Intent("DSP_SUSPEND_PACKET");
			data.putExtra("DSP_SUSPEND_RESP", _src);
			_ctx.sendBroadcast(data);
			Log.d("BTSCOM ota packet", "isResumeCmd resp.");
		}else if(MmiPacketDispatcher.isResumeCmd(_src)){
			Intent data = new Intent("DSP_RESUME_PACKET");
			data.putExtra("ACTION_MMI_PACKET", _src);
			_ctx.sendBroadcast(data);
			Log.d("BTSCOM ota packet", "isResumeCmd resp.");
		} else if( _listener != null ){
			optionAction(_src, _listener, ota);
		}
	}
	
	/**
	 * A report OGF excludes the other two groups. The solicited and response tests are separate
	 * ifs, so an OGF that passes both would fire both handlers. Each handler sits in its own try,
	 * so a packet too short for its opcode, or an exception thrown by a callback, is logged here
	 * and does not reach the caller.
	 */
	private static void optionAction(byte[] response, OnLorvevelMmiEventListener _listener, OnOtaGetFwVersionListener _listerMmi){
		
		byte reqOpt = response[SppPacketIndex.OCF];
		byte reqOgf = response[SppPacketIndex.OGF];
		byte respStatus = response[SppPacketIndex.RESP];
		Log.d(TAG, "ocf:" + reqOpt + ";ogf:"+reqOgf+"; resp:" + respStatus);
		if(OGF.isIndUnsolictited(reqOgf)){// REPORT
			try{
				afterReportAtions(response, reqOpt, _listener);
			}catch(Exception exp){
				Log.d("Report :", exp.getMessage());
			}
		}else{
			
			if(OGF.isIndSolictited(reqOgf)){// After active cmd
				try{
					afterIndSoliActions(response, reqOpt, _listener, _listerMmi);
				}catch(Exception exp){
					Log.d("Report after active", exp.getMessage());
				}
			}
			
			if(OGF.isResp(reqOgf)){// After active cmd
				try{
					afterActiveCmdActions(reqOpt, respStatus, _listener);
				}catch(Exception exp){
					Log.d("Resp of active:", exp.getMessage());
				}
			}
		}
	}
	
	/**
	 * Applies the same OGF test as the response branch of optionAction, so callers can tell
	 * whether a packet answers a command without dispatching it.
	 */
	public static boolean isActiveResp(byte[] response){
		byte reqOgf = response[SppPacketIndex.OGF];
		return OGF.isResp(reqOgf);
	} 
	
	/**
	 * Handles indications that carry payload data. OCF values of 0x80 and above read as negative
	 * because Java bytes are signed; for example, -16 is 0xF0 and -72 is 0xB8. The trailing -59,
	 * -58 and -57 tests are separate ifs, but they match values not in the chain above, so at most
	 * one callback fires per packet.
	 */
	private static void afterIndSoliActions(byte[] response, byte reqOpt, OnLorvevelMmiEventListener _listener, OnOtaGetFwVersionListener _listerMmi){
		if(-16 == reqOpt){
			Log.d(TAG_IND, "GET_SYNC_DATA_1520");
			// Masking with 0xFF reads the byte as unsigned: 0x81 is -127 as a byte and becomes
			// 129, so the version string never shows negative parts.
			int Major = response[5] &0x00FF;
			int Minor = response[6] &0x00FF;
			int Patch = Converter.BytesToU16(response[7], response[8]);
			int Build = Converter.BytesToU16(response[9], response[10]);
			String fw = String.format("%d.%d.%d.%d", Major, Minor, Patch, Build);
			
			_listener.OnGetFwVersionInd(fw);
			// The OTA listener is called after the MMI listener. If it is null, that call throws,
			// and optionAction logs the exception after the MMI listener has already received the
			// version.
			_listerMmi.OnGetFwVersion(fw);
		}else if(-6 == reqOpt){
			Log.d(TAG_IND, "GET_PEQ");
			byte PEQInA2DP = response[SppPacketIndex.PEQ_A2DP];
			byte PEQInAUX = response[SppPacketIndex.PEQ_AUX];
			byte PEQNumInA2DP = response[SppPacketIndex.PEQ_A2DP_Num];
			byte PEQNumInAUX = response[SppPacketIndex.PEQ_AUX_Num];
			byte defaultPEQ = response[SppPacketIndex.IS_USE_DEFAULT_PEQ];
			_listener.OnCheckEqInd(PEQInA2DP, PEQInAUX, PEQNumInA2DP, PEQNumInAUX, defaultPEQ);
		}else if(-7 == reqOpt){
			Log.d(TAG_IND, "GET_BATTERY");
			byte batStatus = response[SppPacketIndex.BAT_STATUS];
			Log.d(TAG_IND, "GET_BATTERY" + batStatus);
			_listener.OnGetBatteryInd(batStatus);
		}else if(-72 == reqOpt){
			Log.d(TAG_IND, "GET_RIGHT_BATTERY");
			byte rightBat = response[5];
			Log.d(TAG_IND, "GET_RIGHT_BATTERY" + rightBat);
			_listener.OnGetTwsSlaveBatteryInd(rightBat);
		}else if(-4 == reqOpt){
			byte vol = response[SppPacketIndex.VOL];
			Log.d(TAG_IND, "GET_VOLUME =" +vol);
			_listener.OnGetVolumeInd(vol);
		}else if(-71 == reqOpt){
			byte vol = response[5];
			Log.d(TAG_IND, "GET_CHG_BAT_STATUS = " +vol);
			_listener.OnGetBatteryChargeStatusInd(BatteryChargeStatus.fromByte(vol));
		}else if(-70 == reqOpt){
			byte vol = response[5];
			Log.d(TAG_IND, "GET_CHG_BAT_STATUS_FOLLOWER = " +vol);
			_listener.OnGetChargeBatteryStatusFollowerInd(vol);
		}else if(-11 == reqOpt){
			Log.d(TAG_IND, "GET_DEVICE_NAME");
			_listener.OnGetDeviceNameInd(parseDeviceName(response));
		}else if(-5 == reqOpt){
			Log.d(TAG_IND, "GET_VOICE_PROMPT");

			byte isVPEnabled = response[5];
			byte VPLangIndex = response[6];
			// The count is a signed byte. A count of 0x80 or more is negative, so the allocation
			// below throws, and optionAction catches and logs it.
			byte VPLangTotal = response[7];
			byte VPEnums[] = new byte[VPLangTotal];
			// Language codes are one byte each, starting at byte 8. With a total of 3, bytes 8, 9
			// and 10 are copied.
			for (int idx = 0; idx < VPLangTotal; idx++) {
				VPEnums[idx] = response[8+idx];
			}
			_listener.OnCheckVoicePromptInd(isVPEnabled, VPLangIndex, VPLangTotal, VPEnums);
		}else if(-43 == reqOpt){
			byte vol = response[SppPacketIndex.VOICE_CMD_STATUS];
			Log.d(TAG_IND, "GET_VOICE_CMD_STATUS = " +vol);
			_listener.OnGetVoiceCommandStatusInd(vol);
		}else if(-46 == reqOpt){
			byte vol = response[SppPacketIndex.CALLER_NAME_STATUS];
			Log.d(TAG_IND, "GET_CALLER_NAME_STATUS = " +vol);
			_listener.OnGetCallerNameStatusInd(vol);
		}else if(-64 == reqOpt){
			// A fixed 28 bytes are copied from offset 5, so the packet must hold at least 33
			// bytes. The hex string is used only for the log; the listener gets the raw bytes.
			byte[] assertInfo = new byte[28];
			System.arraycopy(response, 5, assertInfo, 0, assertInfo.length);
			String assertInfoStr = Converter.byte2HexStr(assertInfo, assertInfo.length);
			Log.d(TAG_IND, "GET_ASSERT_MSG = " +assertInfoStr);
			_listener.OnReadDebugLogDataInd(assertInfo);
		}else if(-62 == reqOpt){
			// DeviceInfo is built from the 16 bytes at offsets 5 to 20.
			byte[] devInfo = new byte[16];
			System.arraycopy(response, 5, devInfo, 0, devInfo.length);
			DeviceInfo deviceInfo = new DeviceInfo(devInfo);
			_listener.OnReadDeviceInfoInd(deviceInfo);
		}else if(-61 == reqOpt){
			// KeyCounters is built from 33 bytes at offsets 5 to 37, so the packet needs at least
			// 38 bytes.
			byte[] devInfo = new byte[33];
			System.arraycopy(response, 5, devInfo, 0, devInfo.length);
			KeyCounters counters = new KeyCounters(devInfo);
			_listener.OnReadKeyCountersInd(counters);
		}else if(-60 == reqOpt){
			// The six address bytes are passed on in the order they arrive, without reordering or
			// formatting.
			byte[] rawMac = new byte[6];
			System.arraycopy(response, 5, rawMac, 0, rawMac.length);
			_listener.OnGetCBTMacAddressInd(rawMac);
		}
		
		if(-59 == reqOpt) {
			byte count = response[5];
			_listener.OnGetCurrentLinkCountInd(count);
		}

		if(-58 == reqOpt) {
			byte status = response[5];
			Log.d(TAG_IND, "GET_CAMERA_STATUS = " +status);
			// Only a status of exactly 1 maps to true; any other byte, including 0 or 2, reports
			// false.
			if(status == 1) { //Success
				_listener.OnGetCameraStatusInd(true);
			} else {
				_listener.OnGetCameraStatusInd(false);
			}
		}
		if(-57 == reqOpt) {
			byte status = response[5];
			Log.d(TAG_IND, "SET_CAMERA_FUNCTION = " +status);
			if(status == 1) { //Success
				_listener.OnSetCameraFunctionInd(true);
			} else {
				_listener.OnSetCameraFunctionInd(false);
			}
		}
	}
	
	/**
	 * Receives only the opcode and the RESP status byte, so no response callback sees any payload.
	 * Every matched opcode passes the raw status unchanged. An OCF of -94 matches the chain but
	 * triggers no callback.
	 */
	private static void afterActiveCmdActions(byte reqOpt, byte resp, OnLorvevelMmiEventListener _listener){
		if(-7 == reqOpt){
			Log.d(TAG_RESP, "GET_BATTERY:" + resp);
			_listener.OnGetBatteryResp(resp);
		}else if(-72 == reqOpt){
			Log.d(TAG_RESP, "GET_RIGHT_BATTERY:" + resp);
			_listener.OnGetTwsSlaveBatteryResp(resp);
		}else if(-4 == reqOpt){
			Log.d(TAG_RESP, "GET_VOLUME:" + resp);
			_listener.OnGetVolumeResp(resp);
		}else if(-5 == reqOpt){
			Log.d(TAG_RESP, "GET_VOICE_PROMPT:" + resp);
			_listener.OnCheckVoicePromptResp(resp);
		}else if(-6 == reqOpt){
			Log.d(TAG_RESP, "GET_PEQ:" + resp);
			_listener.OnCheckEqResp(resp);
		}else if(-85 == reqOpt){
			Log.d(TAG_RESP, "SET_VOL:" + resp);
			_listener.OnSetVolumeResp(resp);
		}else if(33 == reqOpt){
			Log.d(TAG_RESP, "VOICE_PROMPT_ENABLE:" + resp);
			_listener.OnEnableVoicePromptResp(resp);
		}else if(34 == reqOpt){
			Log.d(TAG_RESP, "VOICE_PROMPT_DISABLE:" + resp);
			_listener.OnDisableVoicePromptResp(resp);
		}else if(-45 == reqOpt){
			Log.d(TAG_RESP, "VOICE_COMMAND_ENABLE:" + resp);
			_listener.OnEnableVoiceCommandResp(resp);
		}else if(-44 == reqOpt){
			Log.d(TAG_RESP, "VOICE_COMMAND_DISABLE:" + resp);
			_listener.OnDisableVoiceCommandResp(resp);
		}else if(35 == reqOpt){
			Log.d(TAG_RESP, "VOICE_PROMPT_LANG_CHANGE_NEXT:"+ resp);
			_listener.OnNextVoicePromptLangResp(resp);
		}else if(-73 == reqOpt){
			Log.d(TAG_RESP, "FIND_MY_ACCESSORY_1520:"+resp);
			_listener.OnPlayFindToneResp(resp);
		}else if(-94 == reqOpt){
		}else if(98 == reqOpt){
			Log.d(TAG_RESP, "KEY_PEQ_MODE_CHANGE:"+resp);
			_listener.OnChangeEqModeResp(resp);
		}else if(-2 == reqOpt){
			Log.d(TAG_RESP, "SET_CALLER_NAME:"+resp);
			_listener.OnSetCallerNameResp(resp);
		}else if(-10 == reqOpt){
			Log.d(TAG_RESP, "SET_VP_LANG:"+resp);
			_listener.OnSetVoicePromptLangResp(resp);
		}else if(-9 == reqOpt){
			Log.d(TAG_RESP, "SET_PEQ_A2DP:"+resp);
			_listener.OnSetA2dpEqResp(resp);
		}else if(-8 == reqOpt){
			Log.d(TAG_RESP, "SET_PEQ_AUX:"+resp);
			_listener.OnSetAuxEqResp(resp);
		}else if(-71 == reqOpt){
			Log.d(TAG_RESP, "GET_CHG_BAT_STATUS:"+resp);
			_listener.OnGetBatteryChargeStatusResp(resp);
		}else if(-70 == reqOpt){
			Log.d(TAG_RESP, "GET_CHG_BAT_STATUS_FOLLOWER:"+resp);
			_listener.OnGetBatteryChargeStatusFollowerResp(resp);
		}else if(-64 == reqOpt){
			Log.d(TAG_RESP, "GET_ASSERT_MSG:"+resp);
			_listener.OnReadDebugLogDataResp(resp);
		}else if(-62 == reqOpt){
			Log.d(TAG_RESP, "GET_DEVICE_INFO:"+resp);
			_listener.OnReadDeviceInfoResp(resp);
		}else if(-61 == reqOpt){
			Log.d(TAG_RESP, "GET_KEY_COUNTER:"+resp);
			_listener.OnReadKeyCountersResp(resp);
		}else if(-60 == reqOpt){
			Log.d(TAG_RESP, "GET_LOCAL_BD_ADDR:"+resp);
			_listener.OnGetCBTMacAddressResp(resp);
		}
		
		// These three tests sit outside the else-if chain, but their values appear nowhere in it,
		// so they never fire together with a branch above.
		if(-59 == reqOpt){
			Log.d(TAG_RESP, "GET_CURRENT_LINK_COUNT:"+resp);
			_listener.OnGetCurrentLinkCountResp(resp);
		}
		if(-58 == reqOpt){
			Log.d(TAG_RESP, "GET_CAMERA_STATUS:"+resp);
			_listener.OnGetCameraStatusResp(resp);
		}
		if(-57 == reqOpt){
			Log.d(TAG_RESP, "SET_CAMERA_FUNCTION:"+resp);
			_listener.OnSetCameraFunctionResp(resp);
		}
		
	}
	
	/**
	 * Handles unsolicited reports. Battery and volume reports reuse OnGetBatteryInd and
	 * OnGetVolumeInd, the same callbacks as the solicited indications, so the listener cannot tell
	 * the two sources apart. A link-count report goes to OnReportCurrentLinkCountChanged, not to
	 * the indication callback.
	 */
	private static void afterReportAtions(byte[] response, byte ocf, OnLorvevelMmiEventListener _listener){
		if(-32 == ocf){
			Log.d(TAG_REPORT, "REPORT_BAT_STATUS");
			byte batStatus = response[SppPacketIndex.BAT_STATUS];
			_listener.OnGetBatteryInd(batStatus);
		}else if(-31 == ocf){
			Log.d(TAG_REPORT, "REPORT_VP_STATUS");
			byte vpStatus = response[SppPacketIndex.VP_STATUS];
			_listener.OnReportVoicePromptStatus(vpStatus);
		}else if(-30 == ocf){
			Log.d(TAG_REPORT, "REPORT_VP_LANG");
			byte vpLang = response[SppPacketIndex.VP_LANG];
			_listener.OnReportVoicePromptLangChanged(vpLang);
		}else if(-29 == ocf){
			Log.d(TAG_REPORT, "REPORT_PEQ_A2DP_CHANGE");
			byte a2dpEqIdx = response[SppPacketIndex.PEQ_A2DP];
			_listener.OnReportA2dpEqChanged(a2dpEqIdx);
		}else if(-28 == ocf){
			Log.d(TAG_REPORT, "REPORT_PEQ_AUX_CHANGE");
			byte auxEqIdx = response[SppPacketIndex.PEQ_AUX];
			_listener.OnReportAuxEqChanged(auxEqIdx);
		}else if(-27 == ocf){
			Log.d(TAG_REPORT, "REPORT_VOL_CHANGE");
			byte vol = response[SppPacketIndex.VOL];
			_listener.OnGetVolumeInd(vol);
		}else if(-63 == ocf){
			Log.d(TAG_REPORT, "REPORT_LAUNCH_CAMERA");
			_listener.OnLaunchCameraInd();
		}else if(-59 == ocf) {
			Log.d(TAG_REPORT, "GET_CURRENT_LINK_COUNT");
			byte count = response[5];
			_listener.OnReportCurrentLinkCountChanged(count);
		}
	}
	
    /**
     * Only the OCF byte is compared; the OGF is ignored. So a packet of any group with OCF 0x10 is
     * broadcast as a suspend packet and never reaches the listener.
     */
    private static boolean isSuspendCmd(byte[] data){
    	return ( data[SppPacketIndex.OCF] == 0x10);
    }
    
    /**
     * Like the suspend check, this tests the OCF alone, so any packet with OCF 0x11 is diverted to
     * the resume broadcast.
     */
    private static boolean isResumeCmd(byte[] data){
    	return ( data[SppPacketIndex.OCF] == 0x11);
    }
    
    private static String parseDeviceName(byte[] input){
    	// The length byte is signed, so a value of 0x80 or more makes the allocation throw. A
    	// length of 0 yields an empty name.
    	int bytelen = input[SppPacketIndex.DEVICE_NAME_LEN];
		byte[] namedata = new byte[bytelen];
		System.arraycopy(input, SppPacketIndex.DEVICE_NAME_START, namedata, 0, namedata.length);
		// Decodes with the platform default charset, which on Android is UTF-8.
		return new String(namedata);
    }

}
