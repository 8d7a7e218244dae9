package com.lorvevel.android.lib.nls;

/**
 *
 * Parse message from various SNS package name.
 * Add your support package name first then parse message from specific SNS.
 *
 */
public class SNSMsgParser {
	public static final String PKG_NAME_FB = "com.facebook.orca";
	public static final String PKG_NAME_LINE = "jp.naver.line.android";
	public static final String PKG_NAME_WECHAT = "com.tencent.mm";

	private static final String FB_COLON = "："; //Chinese for FB message
	private static final String WECHAT_COLON = ":";
	private static final String PRE_TEXT = "訊息來自";
	private static final String SPK_TEXT = "說";

	public static final String getMsg(String pkg, String title, String text){
		String msg;
		if(pkg.equals(PKG_NAME_FB)){
			try{
				// Only the piece after the first full-width colon is used. Text without one gives
				// a single element, so splits[1] throws and the raw text is kept.
				String[] splits = text.split(FB_COLON);
				String newsub = splits[1];
				msg = title+SPK_TEXT+newsub;
			}catch(Exception e){
                msg = text;
			}

		}else if(pkg.equals(PKG_NAME_WECHAT)){
			String newsub;
			if(text.contains(title)){
				// With no ASCII colon, indexOf returns -1, so substring(0) keeps the whole text.
				int colonIdx = text.indexOf(WECHAT_COLON);
				newsub = text.substring(colonIdx+1);
				msg = title+SPK_TEXT+newsub;
			}else{
				newsub = text;
				msg = title+SPK_TEXT+newsub;
			}


		}else{
			// Other packages, LINE included, get only the title and the speaker word, and their
			// text is dropped.
			msg = title+SPK_TEXT;
		}


		return msg;
	}

}
