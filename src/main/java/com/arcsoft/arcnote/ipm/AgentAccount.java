/*
 * Holds in static fields the device and account values the requests need. Resolution is worked out
 * once in init, and the device model and OS come from build info when the class loads. App key,
 * secret, OEM id and GMID are read from string resources on first use and then kept. Service URLs
 * and namespaces are chosen by country, with CN selecting the China resources, and are also kept
 * after the first lookup. The country comes from setCountry or else from the locale.
 */
package com.arcsoft.arcnote.ipm;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import com.arcsoft.ipmcore.utils.JUtils;
import com.arcsoft.ipmcore.utils.LogUtils;

import java.util.Locale;

public final class AgentAccount {
	/**
	 * Each of these is loaded on the first call with a non-null context. Once set, it never
	 * changes, so a later country change does not switch an already resolved URL.
	 */
	private static String mAppKey = null, mAppSecret = null, mOemid = null, mGmid = null;
	private static String mWebServiceUrl = null, mWebServiceNameSpace = null;
	private static String mAndroidServiceUrl = null, mAndroidServiceNameSpace = null;
	
	private static String mCountry = null;
	private static String mResolution = null;
	/**
	 * Set once, when the class loads, from the build model and SDK level.
	 */
	private static String mDevice = new String(android.os.Build.MODEL);// "device"
	private static String mOS = new String("AndroidAPI:"
			+ android.os.Build.VERSION.SDK_INT);// "os_name"
    
	private AgentAccount() {}

	public static synchronized void init(Context context) {

		// The context is cast to Activity, so it must be one. The resolution is written as shorter
		// side x longer side, whatever the orientation. Example: a 1920-wide, 1080-high screen
		// gives "1080x1920".
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		int nWidth = 0;
		if (dm.widthPixels < dm.heightPixels) {
			nWidth = dm.widthPixels;
		} else {
			nWidth = dm.heightPixels;
		}
		int nHeight = 0;
		if (dm.widthPixels >= dm.heightPixels) {
			nHeight = dm.widthPixels;
		} else {
			nHeight = dm.heightPixels;
		}
		mResolution = new String(nWidth + "x" + nHeight);
	}

	public static synchronized String getResolution(Context context) {
		return mResolution;
	}
    
	public static synchronized String getOS(Context context) {
    	return mOS;
    }
    
	public synchronized static void setCountry(String country){
		// A null or empty code clears the country, so getCountry falls back to the locale.
		mCountry = (country != null && country.length() != 0) ? new String(country) : null;
		LogUtils.LOG(1, "AgentAccount setCountry " + mCountry);
	}

	public synchronized static String getCountry(Context context){
		// Without a set country, this returns the country of the context's current locale.
		return (mCountry != null) ? mCountry : context.getResources().getConfiguration().locale.getCountry();
	}

	public static String getDevice(Context context){
		return mDevice;
	}
	public static String getAppKey(Context context){
		// A null context before the first load returns null and leaves the field unloaded for a
		// later call.
		if(mAppKey == null && context != null){
			mAppKey = JUtils.getString(context, AgentDefine.Resource.STRING_IPM_APPKEY);
		}
		return mAppKey;
	}

	public static String getAppSecret(Context context){
		if(mAppSecret == null && context != null){
			mAppSecret = JUtils.getString(context, AgentDefine.Resource.STRING_IPM_APPSECRET);
		}
		return mAppSecret;
	}

	public static String getOEMID(Context context){
		if(mOemid == null && context != null){
			mOemid = JUtils.getString(context, AgentDefine.Resource.STRING_IPM_OEMID);
		}
		// An empty resource string is reported as null.
		return (mOemid != null && mOemid.length() != 0) ? mOemid : null;
	}
	
	public static String getGMID(Context context){
		if (mGmid == null && context != null) {
			// Joins the product id, customized code and release time with dashes, for example
			// "A-B-C".
			mGmid = new String(JUtils.getString(context,
					AgentDefine.Resource.STRING_IPM_GMIDPID)
					+ "-"
					+ JUtils.getString(context,
							AgentDefine.Resource.STRING_IPM_GMIDCUS) + "-"
					+ JUtils.getString(context,
							AgentDefine.Resource.STRING_IPM_GMIDTIME));
		}
		return mGmid;
	}
	
	public static String getLanguage(Context context) {
		
		String strLanguage = null;
		if (context != null) {
			strLanguage = context.getResources().getConfiguration().locale.getLanguage();
		}
		// With no context, or no language from it, this falls back to the default locale's
		// language.
		if (strLanguage == null) {
			strLanguage = Locale.getDefault().getLanguage();
		}
		return strLanguage;
	}

	public static boolean isChinese(Context context) {
		
		String strCountry = getCountry(context);
		// Compares ignoring case, so "cn" also counts as Chinese.
		return (strCountry != null && strCountry.equalsIgnoreCase("CN"));
	}

	///////////////////////////////////////////////////////////
	// service url and namespace, chosen by country
		
	public static String getWebServiceNameSpace(Context context){
		// Whether the China resource is used depends on the country at the first call only.
		if(mWebServiceNameSpace == null && context != null){
			mWebServiceNameSpace = JUtils.getString(context, 
					isChinese(context) ? AgentDefine.Resource.STRING_IPM_WSNS_CHINA : 
						AgentDefine.Resource.STRING_IPM_WSNS);	
		}
		return mWebServiceNameSpace;
	}

	public static String getWebServiceUrl(Context context){
		if(mWebServiceUrl == null && context != null){
			mWebServiceUrl = JUtils.getString(context, 
					isChinese(context) ? AgentDefine.Resource.STRING_IPM_WSURL_CHINA : 
						AgentDefine.Resource.STRING_IPM_WSURL);	
		}
		return mWebServiceUrl;
	}
	
	public static String getAndroidServiceNameSpace(Context context){
		if(mAndroidServiceNameSpace == null && context != null){
			mAndroidServiceNameSpace = JUtils.getString(context, 
					isChinese(context) ? AgentDefine.Resource.STRING_IPM_ASNS_CHINA : 
						AgentDefine.Resource.STRING_IPM_ASNS);	
		}
		return mAndroidServiceNameSpace;
	}

	public static String getAndroidServiceUrl(Context context){
		if(mAndroidServiceUrl == null && context != null){
			mAndroidServiceUrl = JUtils.getString(context, 
					isChinese(context) ? AgentDefine.Resource.STRING_IPM_ASURL_CHINA : 
						AgentDefine.Resource.STRING_IPM_ASURL);	
		}
		return mAndroidServiceUrl;
	}
	
	public static String getUrlByMethodID(Context context, int methodID){
		String strUrl = null;

		// Both ranges are inclusive. Example: AS_UPDATE, 0x1001, gets the Android service URL, and
		// WS_FEEDBACK, 0x2001, gets the web service URL. Any id outside both ranges returns null.
		if(methodID >= AgentDefine.MethodID.ANDROIDSERVICE_START_METHODID &&
				methodID <= AgentDefine.MethodID.ANDROIDSERVICE_END_METHODID){
			strUrl = getAndroidServiceUrl(context);
		}
		else if (methodID >= AgentDefine.MethodID.WEBSERVICE_START_METHODID &&
				methodID <= AgentDefine.MethodID.WEBSERVICE_END_METHODID ){
			strUrl = getWebServiceUrl(context);
		}

		return strUrl;
	}
	
	public static String getNameSpaceByMethodID(Context context, int methodID){
		String strNameSpace = null;

		if(methodID >= AgentDefine.MethodID.ANDROIDSERVICE_START_METHODID &&
				methodID <= AgentDefine.MethodID.ANDROIDSERVICE_END_METHODID){
			strNameSpace = getAndroidServiceNameSpace(context);
		}
		else if (methodID >= AgentDefine.MethodID.WEBSERVICE_START_METHODID &&
				methodID <= AgentDefine.MethodID.WEBSERVICE_END_METHODID ){
			strNameSpace = getWebServiceNameSpace(context);
		}
		return strNameSpace;
	}
}
