package com.lorvevel.android.lib.nls;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Notify incoming social media message (such as Facebook, WeChat and Line)
 * Add supporting package name in popList() if there is a new social media
 * that you might like to support
 *
 */
public class SNSNotificationService extends NotificationListenerService{
	static final String TAG = "SNSNotificationService";
	public static final String ACTION_SNS_INCOMING = "SNSNotificationService.ACTION_SNS_INCOMING";
	public static final String EXTRA_SNS_PKG_NAME = "SNSNotificationService.EXTRA_SNS_PKG_NAME";
	public static final String EXTRA_SNS_TITLE = "SNSNotificationService.EXTRA_SNS_TITLE";
	public static final String EXTRA_SNS_TEXT = "SNSNotificationService.EXTRA_SNS_TEXT";
	
	/**
	 * Built once at class load. Add packages in popList to have their notifications forwarded.
	 */
	static final List<String> sPkgList = popList();
	
	Context mContext;
	
	private static List<String> popList(){
		List<String> list = new ArrayList<String>();
		list.add(SNSMsgParser.PKG_NAME_FB);
		list.add(SNSMsgParser.PKG_NAME_LINE);
		list.add(SNSMsgParser.PKG_NAME_WECHAT);

		return list;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The application context is kept so that the LocalBroadcastManager instance comes from a
		// long-lived context.
		mContext = getApplicationContext();
	}
	 
	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		String pack = sbn.getPackageName();

		// Notifications from packages not in sPkgList are ignored.
		if(sPkgList.contains(pack)){
			
			Bundle extras = sbn.getNotification().extras;
			// Read as CharSequence, so styled text is kept; a missing extra reads as "".
			CharSequence titleSeq = extras.getCharSequence(Notification.EXTRA_TITLE);
			CharSequence textSeq = extras.getCharSequence(Notification.EXTRA_TEXT);
			String title = titleSeq == null ? "" : titleSeq.toString();
			String text = textSeq == null ? "" : textSeq.toString();
			
			Log.i("Package",pack);
			Log.i("Title",title);
			Log.i("Text",text);
			
			// Parse message for variant SNS (such as Facebook, WeChat and Line)
			text = SNSMsgParser.getMsg(pack, title, text);		
			
			Intent nlsIntent = new Intent(ACTION_SNS_INCOMING);
			nlsIntent.putExtra(EXTRA_SNS_PKG_NAME, pack);
			nlsIntent.putExtra(EXTRA_SNS_TITLE, title);
			// The text extra carries the parser's output, while the title extra keeps the raw
			// notification title.
			nlsIntent.putExtra(EXTRA_SNS_TEXT, text);			
			// This is a local broadcast, so only receivers registered in this app for
			// ACTION_SNS_INCOMING get it.
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(nlsIntent);
			
		}
	}
	
	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
	    Log.i(TAG,"Notification Removed");
	}
}
