/*
 * Builds and sends four kinds of requests to a remote service: an update check, user feedback, a
 * product push list and advertising. Each public static method follows the same path. It rejects a
 * null Context, then looks up the URL and namespace for its method ID through AgentAccount. It
 * fills a Parameter with the app secret, an ordered map of request fields, the caller's userObj
 * and the Response delegate, then hands it to a new ConnectionWrapper and calls start(). The class
 * keeps no state of its own; all account and device values are read from AgentAccount on each
 * call.
 */
package com.arcsoft.arcnote.ipm;

import android.content.Context;

import com.arcsoft.ipmcore.connection.ConnectionWrapper;
import com.arcsoft.ipmcore.connection.Parameter;
import com.arcsoft.ipmcore.connection.Response;
import com.arcsoft.ipmcore.utils.JUtils;
import com.arcsoft.ipmcore.utils.LogUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public final class AgentMethod {
	/**
	 * Private so the class is used only through its static members.
	 */
	private AgentMethod(){		
	}
	private final static String TAG = "AgentMethodDelegate ";
	/**
	 * Only the exact code 200 counts as success; any other value, including another 2xx code such
	 * as 201, returns false.
	 */
	public static boolean isOperationSuccessful(int errCode){
		if(200 == errCode){
			return true;
		}else{
			return false;
		}
	}
	//////////////////////// Update ////////////////////////////////
	public final static String METHOD_UPDATE = "Update";
	/**
	 * Returns false only when context is null, and then nothing is sent; true means the request
	 * was handed to ConnectionWrapper.start(), not that the server accepted it.
	 */
	public static boolean Update(Context context, Response response, Object userObj){		
		boolean result = true;
		if( null == context){
			result = false;
		} else{
			LogUtils.LOG(4,TAG + "Update <----");
			final int id = AgentDefine.MethodID.AS_UPDATE;
			Parameter parameter = new Parameter();
			// URL and namespace are both looked up with the same method ID, so each request method
			// reaches its own endpoint.
			parameter.url = AgentAccount.getUrlByMethodID(context, id);
			parameter.method = METHOD_UPDATE;
			parameter.nameSpace = AgentAccount.getNameSpaceByMethodID(context, id);
			parameter.appSecret = AgentAccount.getAppSecret(context);
			parameter.data = null;
			// LinkedHashMap keeps insertion order, so the fields go out in the order they are put
			// below.
			Map<String,Object> params = new LinkedHashMap<String, Object>();			
			//version
			params.put("version", JUtils.getVersion(context));
			//GMID
			params.put("gmid", AgentAccount.getGMID(context));
			//OEM(optional)
			String oem = AgentAccount.getOEMID(context);
			// Only null is filtered here, so an empty OEM string is still sent, unlike area,
			// device and resolution, which are also dropped when empty.
			if(null != oem){
				params.put("oem", oem);			
			}
			//area(optional)
			String area = AgentAccount.getCountry(context);
			if(null != area && 0 != area.length()){
				params.put("area", area);
			}
			//device(optional)
			String devcie = AgentAccount.getDevice(context);
			if(null != devcie && 0 != devcie.length()){
				params.put("device", devcie);				
			}
			//resolution
			String resolution = AgentAccount.getResolution(context);
			if(null != resolution && 0 != resolution.length()){
				params.put("resolution", resolution);				
			}			
			//Language
			final String newLang = "en";
			params.put("lan", newLang);
			final String appKey = AgentAccount.getAppKey(context);
			params.put("appkey", appKey);
			
			parameter.params = params;						
			// Both are set on the Parameter before the ConnectionWrapper is built from it on the
			// next lines.
			parameter.userObj = userObj;
			parameter.setDelegate(response);
			ConnectionWrapper connectWrapper = new ConnectionWrapper(parameter, true);
			connectWrapper.start();
			LogUtils.LOG(4, TAG + "Update ---->");
		}							
		return result;
	}
	//////////////////////// Feedback ////////////////////////////////
	public final static String METHOD_FEEDBACK = "FeedBack";
	/**
	 * Sends nothing and returns false when context or email is null; an empty email string passes
	 * this check and is sent as is, while subject and contents may be null.
	 */
	public static boolean FeedBack(Context context, String email, String subject, String contents, Response response, Object userObj){		
		boolean result = true;
		if( (null == context) || (null == email) ){
			result = false;
		} else{
			LogUtils.LOG(4,TAG + "FeedBack <----");
			final int id = AgentDefine.MethodID.WS_FEEDBACK;
			Parameter parameter = new Parameter();
			parameter.url = AgentAccount.getUrlByMethodID(context, id);
			parameter.method = METHOD_FEEDBACK;
			parameter.nameSpace = AgentAccount.getNameSpaceByMethodID(context, id);
			parameter.appSecret = AgentAccount.getAppSecret(context);
			parameter.data = null;
			Map<String,Object> params = new LinkedHashMap<String, Object>();			
			//must
			params.put("email", email);
			//must
			params.put("version", JUtils.getVersion(context));
			//optional
			if(null == subject || 0 == subject.length()){
			} else{
				// Subject is added only when non-null and non-empty; otherwise the key is left out
				// of the request entirely.
				params.put("subject", subject);
			}
			//must
			final String FEEDBACK_CONTENTS_DEFAULT = "This product is very good.";
			// Contents is always sent: a null or empty value is replaced by the fixed default
			// text, so the "contents" key is never missing.
			if(null == contents || 0 == contents.length()){
				params.put("contents", FEEDBACK_CONTENTS_DEFAULT);
			} else{
				params.put("contents", contents);
			}
			//must
			final String newLang = AgentAccount.getLanguage(context);
			params.put("lan", newLang);			
			final String appKey = AgentAccount.getAppKey(context);
			params.put("appkey", appKey);

			parameter.params = params;						
			parameter.userObj = userObj;
			parameter.setDelegate(response);
			ConnectionWrapper connectWrapper = new ConnectionWrapper(parameter, true);
			connectWrapper.start();
			LogUtils.LOG(4,TAG + "FeedBack ---->");
		}							
		return result;		
	}
	//////////////////////// PushProducts ////////////////////////////////	
	public final static String METHOD_PUSHPRODUCTS = "PushProducts";
	/**
	 * Same flow as Update, except that the language comes from AgentAccount.getLanguage, an "os"
	 * field is added when non-null and non-empty, and no OEM field is sent.
	 */
	public static boolean PushProducts(Context context, Response response, Object userObj){		
		boolean result = true;
		if( (null == context) ){
			result = false;
		} else{
			LogUtils.LOG(4,TAG + "PushProducts <----");
			final int id = AgentDefine.MethodID.AS_PUSH_PRODUCTS;
			Parameter parameter = new Parameter();
			parameter.url = AgentAccount.getUrlByMethodID(context, id);
			parameter.method = METHOD_PUSHPRODUCTS;
			parameter.nameSpace = AgentAccount.getNameSpaceByMethodID(context, id);
			parameter.appSecret = AgentAccount.getAppSecret(context);
			parameter.data = null;
			Map<String,Object> params = new LinkedHashMap<String, Object>();			
			//must
			params.put("version", JUtils.getVersion(context));
			//GMID
			params.put("gmid", AgentAccount.getGMID(context));
			//language
			params.put("lan", AgentAccount.getLanguage(context));
			//OS(optional)
			String os = AgentAccount.getOS(context);
			if(null != os && 0 != os.length()){
				params.put("os", os);				
			}
			//area(optional)
			String area = AgentAccount.getCountry(context);
			if(null != area && 0 != area.length()){
				params.put("area", area);
			}
			//device(optional)
			String devcie = AgentAccount.getDevice(context);
			if(null != devcie && 0 != devcie.length()){
				params.put("device", devcie);				
			}
			//resolution
			String resolution = AgentAccount.getResolution(context);
			if(null != resolution && 0 != resolution.length()){
				params.put("resolution", resolution);				
			}			
			final String appKey = AgentAccount.getAppKey(context);
			params.put("appkey", appKey);

			parameter.params = params;						
			parameter.userObj = userObj;
			parameter.setDelegate(response);
			ConnectionWrapper connectWrapper = new ConnectionWrapper(parameter, true);
			connectWrapper.start();
			LogUtils.LOG(4, TAG + "PushProducts ---->");
		}							
		return result;			
	}
	//////////////////////// Advertise ////////////////////////////////
	public final static String METHOD_ADVERTISEMENT = "Advertising";
	/**
	 * Sends the same fields as PushProducts except "os": version, gmid, lan and appkey always, and
	 * area, device and resolution only when non-null and non-empty.
	 */
	public static boolean Advertising(Context context, Response response, Object userObj){		
		boolean result = true;
		if( (null == context)){
			result = false;
		} else{
			LogUtils.LOG(4, TAG + "Advertising <----");
			final int id = AgentDefine.MethodID.AS_ADVERTISEMENT;
			Parameter parameter = new Parameter();
			parameter.url = AgentAccount.getUrlByMethodID(context, id);
			parameter.method = METHOD_ADVERTISEMENT;
			parameter.nameSpace = AgentAccount.getNameSpaceByMethodID(context, id);
			parameter.appSecret = AgentAccount.getAppSecret(context);
			parameter.data = null;
			Map<String,Object> params = new LinkedHashMap<String, Object>();			
			//must
			params.put("version", JUtils.getVersion(context));
			//must
			params.put("gmid", AgentAccount.getGMID(context));
			//must
			params.put("lan", AgentAccount.getLanguage(context));
			//optional
			String area = AgentAccount.getCountry(context);
			if(null != area && 0 != area.length()){
				params.put("area", area);
			}
			//device(optional)
			String devcie = AgentAccount.getDevice(context);
			if(null != devcie && 0 != devcie.length()){
				params.put("device", devcie);				
			}
			//resolution
			String resolution = AgentAccount.getResolution(context);
			if(null != resolution && 0 != resolution.length()){
				params.put("resolution", resolution);				
			}			
			final String appKey = AgentAccount.getAppKey(context);
			params.put("appkey", appKey);			

			parameter.params = params;						
			parameter.userObj = userObj;
			parameter.setDelegate(response);
			ConnectionWrapper connectWrapper = new ConnectionWrapper(parameter, true);
			connectWrapper.start();
			LogUtils.LOG(4, TAG + "Advertising ---->");			
		}							
		// The value reflects only the null check above, never the outcome of the request.
		return result;
	}	
}
