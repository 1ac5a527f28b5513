/*
 * Sends update, advertisement, push-product and feedback requests through AgentMethod and handles
 * every reply in one shared Response listener. Successful replies are saved in AgentPreferences
 * with a check time and passed to whichever AgentCallback is registered. onCreate must run first:
 * it sets the context, the update folder and the preferences. onResume registers the callback and
 * replays a stored update result, and onPause removes the callback. An update result that arrives
 * while no callback is registered is held until the next onResume. Advertisement, push and
 * feedback results that arrive then are dropped.
 */
package com.arcsoft.arcnote.ipm;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.os.Environment;

import com.arcsoft.ipmcore.connection.Response;
import com.arcsoft.ipmcore.utils.JUtils;
import com.arcsoft.ipmcore.utils.LogUtils;

import java.util.Map;

public class Agent {
	private static final String TAG = "Agent ";
	/**
	 * Default period restored by setCheckVersionCircle: 24*60*60*1000 = 86,400,000 ms.
	 */
	private static final long DEFAULT_CHECKVERSION_CIRCLE = (24 * 60 * 60 * 1000);//one day

	/////////////////////////////////////////////////
	// public interface, the callback when get agent response.
	public interface AgentCallback{
		/**
		 * Receives the raw update map, or a null map with false when the request failed or no map
		 * came back.
		 */
		public boolean onUpdateVersion(Map<String, Object> resultsMap, boolean bSuccessful, boolean bIgnoredByUser);
		/**
		 * Gets the URL just saved to preferences on success, or null with false on failure.
		 */
		public boolean onGetAdvertisementURL(String strUrl, boolean bSuccessful, boolean bIgnoredByUser);
		public boolean onGetPushProductsURL(String strUrl, boolean bSuccessful, boolean bIgnoredByUser);
		public boolean onFeedback(boolean bSuccessful, boolean bIgnoredByUser);
	};
	
	/////////////////////////////////////////////////
	// singleton for agent

	private static long gCheckVersionCircle = DEFAULT_CHECKVERSION_CIRCLE;
	/**
	 * Created on the first Instance() call and returned on every later call.
	 */
	private static Agent gInstance = null;
	/**
	 * Stays null until onCreate runs. Once set, it marks onCreate as done, so repeat calls return
	 * at once.
	 */
	private Context mApplicationContext = null;
	private AgentPreferences mPreference = null;
	/**
	 * These fields, with mUpdateVersionInfo, hold an update result that arrived while no callback
	 * was registered. onResume replays it, and every delivery resets them.
	 */
	private boolean mUpdateVersionSuccessful = false, mUpdateVersionManually = false;
	private Map<String, Object> mUpdateVersionInfo = null;
	private AgentCallback mCallback = null;
	private String mUpdateFloder = null;
	private String mUpdateApkPath = null;
	/**
	 * Read and written only through isUpdatingApk and setUpdatingApk, both synchronized on the
	 * agent.
	 */
	private boolean mbUpdatingApk = false;

	private Agent(){
		mPreference = new AgentPreferences();
	}

	public static Agent Instance(){
		if(gInstance == null){
			gInstance = new Agent();
		}
		return gInstance;
	}

	/////////////////////////////////////////////////
	// public interface, callback for response.
	
	/** the IPM response for different method, distribute result to method in service, then call method notifyxxxx*/
	private Response mResponse = new Response() {		
		@Override
		public synchronized void response(String method, Map<String, Object> resultsMap, int responseCode, Object userObj) {
			LogUtils.LOG(4, TAG + "response " +  method + " errCode: " + responseCode);
			// userObj is read as a Boolean flag, and a null userObj counts as false.
			boolean bIgnoredByManually = (userObj != null) ? ((Boolean)userObj).booleanValue() : false;
			if(method == null){
				return;
			}
			if(method.equals("Update")){
				// A reply counts as success only when AgentMethod accepts the code and a map is
				// present. Otherwise the callback gets null and false.
				if(AgentMethod.isOperationSuccessful(responseCode) && resultsMap != null){
					// The check time is saved as a millisecond string, which getCheckedDate can
					// parse back.
					String strCheckDate = String.valueOf(System.currentTimeMillis());
					mPreference.setValue("ipm_update_checkdate", strCheckDate, mApplicationContext, true);
					String hasNew = (String)resultsMap.get("isnew");
					String nextVersion = (String)resultsMap.get("version");
					String updateURL = (String) resultsMap.get("updateurl");

					// The URL, flag and version are saved only when all three keys are present.
					if (nextVersion != null && hasNew != null && updateURL != null) {						
						mPreference.setValue("ipm_update_url", updateURL, mApplicationContext, true);
						mPreference.setValue("ipm_update_hasnewversion", hasNew, mApplicationContext, true);
						mPreference.setValue("ipm_update_netversion", nextVersion, mApplicationContext, true);

						String strIgnoreVersion = mPreference.getValue("ipm_update_ignoreversion");
						// Automatic checks report only a "yes" whose version differs from the
						// ignored one, while manual checks always report. Example: isnew "yes",
						// version "2.0", ignore version "2.0": an automatic check stays silent,
						// and a manual one is delivered.
						if (bIgnoredByManually
								|| (hasNew.equalsIgnoreCase("yes") && (strIgnoreVersion == null || !strIgnoreVersion
										.equals(nextVersion)))) {
							notifyUpdateVersion(resultsMap, true, bIgnoredByManually);
						}
					} else {
						// When any of the three keys is missing, nothing is saved, but the map is
						// still delivered with success set to true.
						LogUtils.LOG(1, TAG + "Response METHOD_UPDATE failed.");
						notifyUpdateVersion(resultsMap, true, bIgnoredByManually);
					}
				} else{
					notifyUpdateVersion(null, false, bIgnoredByManually);
				}
			} else if(method.equals("Advertising")){
				if (AgentMethod.isOperationSuccessful(responseCode) && resultsMap != null) {
						String url = (String) resultsMap.get("url");
						String strCheckDate = String.valueOf(System.currentTimeMillis());
						mPreference.setValue("ipm_advertise_url", url, mApplicationContext, true);
						mPreference.setValue("ipm_advertise_checkdate", strCheckDate, mApplicationContext, true);
						notifyGetAdvertisementURL(url, true, bIgnoredByManually);
				} else{
					notifyGetAdvertisementURL(null, false, bIgnoredByManually);
				}
			} else if(method.equals("PushProducts")){
				if (AgentMethod.isOperationSuccessful(responseCode) && resultsMap != null) {
					String url = (String) resultsMap.get("url");
					String strCheckDate = String.valueOf(System.currentTimeMillis());
					mPreference.setValue("ipm_pushproducts_url", url, mApplicationContext, true);
					mPreference.setValue("ipm_pushproducts_checkdate", strCheckDate, mApplicationContext, true);
					notifyGetPushProductsURL(url, true, bIgnoredByManually);
				} else{
					notifyGetPushProductsURL(null, false, bIgnoredByManually);
				}				
			} else if(method.equals("FeedBack")){
				// Feedback has no result map; only whether the code was accepted is passed on.
				notifyFeedback(AgentMethod.isOperationSuccessful(responseCode), bIgnoredByManually);
			}
		}
	};
	
	/////////////////////////////////////////////////
	// public interface for use

	public synchronized void onCreate(Context applicationContext){
		
		if(mApplicationContext != null){
			return;
		}
		
		LogUtils.LOG(1, TAG + "onCreate <-----");
				
		String strSDCardDirPath = Environment.getExternalStorageDirectory().toString();
		// The folder is the external storage root plus a folder name from string resources. The
		// APK path is always update.apk inside that folder.
		String strUpdateFile = JUtils.getString(applicationContext, AgentDefine.Resource.STRING_UPDATE_FLODER);
		mUpdateFloder = new String(strSDCardDirPath + "/" + strUpdateFile);
		JUtils.addDirectory(mUpdateFloder);					// make sure the update folder is created

		mUpdateApkPath = new String(mUpdateFloder + "/update.apk");
		LogUtils.LOG(4, TAG + "mUpdateApkPath " + mUpdateApkPath);

		// response
		mApplicationContext = applicationContext.getApplicationContext();
		// AgentAccount.init below casts the passed context to Activity, so callers must pass an
		// Activity despite the parameter name.
		mPreference.LoadPreference(mApplicationContext, false);		
		String hasNew = mPreference.getValue("ipm_update_hasnewversion");
		// Clears a stale "yes" once the installed version matches the stored network version.
		// Example: stored "2.0" and installed "2.0" sets the flag to "no". The comparison ignores
		// case.
		if(hasNew != null && hasNew.equalsIgnoreCase("yes")){
			String curVersion = JUtils.getVersion(applicationContext);
			String netVersion = mPreference.getValue("ipm_update_netversion");
			if(curVersion != null && netVersion != null && curVersion.equalsIgnoreCase(netVersion)){
				mPreference.setValue("ipm_update_hasnewversion", 
						"no", mApplicationContext, true);
			}
		}
		
		// account
		AgentAccount.init(applicationContext);

		LogUtils.LOG(1, TAG + "onCreate ----->");
	}

	public synchronized void onResume(Context activityContext, AgentCallback callback){
		LogUtils.LOG(4, TAG + "onResume");
		// The callback is set before the replay so that a held update result reaches it.
		mCallback = callback;
		notifyUpdateVersion();
		updateURLs(activityContext);
	}
	
	public synchronized void onPause(Context applicationContext){
		LogUtils.LOG(4, TAG + "onPause");
		// While the callback is null, later update results are held, and other results are
		// dropped.
		mCallback = null;
	}
	
	public synchronized void onDestroy(Context applicationContext){
		LogUtils.LOG(4, TAG + "onDestroy");
	}
		
	/////////////////////////////////////////////////////
	//interface to update location and address
	public void updateLocationAndAddress(Location location, Address address){
		// Only the address's country code is used. The location is not read, and a null address
		// leaves the country unchanged.
		if(address != null){
			AgentAccount.setCountry(address.getCountryCode());
		}		
	}
	
	/////////////////////////////////////////////////////////////////////
	// public interface

	/** public interface, get preferences */
	public AgentPreferences getPreferences(){
		return mPreference;
	}
	
	//interface for update
	public String getUpdateFloder(){
		return mUpdateFloder;
	}

	public String getUpdateApkPath(){
		return mUpdateApkPath;
	}

	public synchronized boolean isUpdatingApk(){
		return mbUpdatingApk;
	}

	public synchronized void setUpdatingApk(boolean bUpdatingApk){
		mbUpdatingApk = bUpdatingApk;
	}

	/** public interface, fetch version and url asynchronously */
	public synchronized void fetchUpdateVersionURL(Context applicationContext, Boolean IgnoreByManually){
		LogUtils.LOG(4, TAG + "fetchUpdateVersionURL bManual " + IgnoreByManually);
		AgentMethod.Update(applicationContext, mResponse, IgnoreByManually);
	}
	
	/** public interface, fetch advertisement url asynchronously */
	public synchronized void fetchAdvertisementURL(Context applicationContext, Boolean IgnoreByManually){
		LogUtils.LOG(4, TAG + "fetchAdvertisementURL bManual " + IgnoreByManually);
		AgentMethod.Advertising(applicationContext, mResponse, IgnoreByManually);
	}

	/** public interface, fetch push products url asynchronously */
	public synchronized void fetchPushProductsURL(Context applicationContext, Boolean IgnoreByManually){
		LogUtils.LOG(4, TAG + "fetchPushProductsURL bManual " + IgnoreByManually);
		AgentMethod.PushProducts(applicationContext, mResponse, IgnoreByManually);
	}

	public synchronized void feedback(Context applicationContext, String email, String subject, String message) {
		// Feedback always sends Boolean.TRUE as the flag, unlike the fetch methods, which take it
		// from the caller.
		AgentMethod.FeedBack(applicationContext, email, subject, message, mResponse, Boolean.TRUE);
	}
	
	public static void setCheckVersionCircle(long millSecond){
		// Periods of one minute or less fall back to the default. For example, 30,000 becomes
		// 86,400,000, and 120,000 is kept.
		gCheckVersionCircle = (millSecond > 60 * 1000) ? millSecond : DEFAULT_CHECKVERSION_CIRCLE;  
	}

	/////////////////////////////////////////////////////////////////////
	// get and check interface
	private void updateURLs(Context applicationContext){
		if(!JUtils.isNetValid(applicationContext)){
			return;
		}		
	}

	///////////////////////////////////////////////
	/** Get the time stamp since last check for update, if not checked, return 0.  */
	private long getCheckedDate(Context applicationContext, String preferenceName){
		
		// Returns 0 when the key was never written. Otherwise it parses the millisecond string
		// saved by the response handler, and a non-numeric value throws NumberFormatException.
		String strLastCheckDate = mPreference.getValue(preferenceName);
		if(strLastCheckDate != null){
			return Long.parseLong(strLastCheckDate);
		}
		return 0;
	}
		
	///////////////////////////////////////////////
	// notify version and url to caller 
	
	private synchronized void notifyUpdateVersion(){
		// Replays a manual result of any outcome, or an automatic result that succeeded and has a
		// map. An automatic failure is not replayed.
		if(mUpdateVersionManually || (mUpdateVersionInfo != null && mUpdateVersionSuccessful) ){
			LogUtils.LOG(1, TAG + "notifyUpdateVersion ");
			notifyUpdateVersion(mUpdateVersionInfo, mUpdateVersionSuccessful, mUpdateVersionManually);
		}		
	}

	private synchronized void notifyUpdateVersion(Map<String, Object> resultsMap, boolean bSuccessful, boolean bIgnoredByManually){
		// The result is stored first and cleared only after delivery, so without a callback it
		// waits for notifyUpdateVersion().
		mUpdateVersionInfo = resultsMap;
		mUpdateVersionManually = bIgnoredByManually;
		mUpdateVersionSuccessful = bSuccessful;
		
		if(mCallback != null){
			mCallback.onUpdateVersion(mUpdateVersionInfo, bSuccessful, bIgnoredByManually);
			// Clearing after delivery keeps a later onResume from reporting the same result twice.
			mUpdateVersionInfo = null;
			mUpdateVersionManually = false;
			mUpdateVersionSuccessful = false;
		}		
	}

	/** User ignore the version from update prompt dialog, this version will not prompt again */
	public synchronized void notifyIgnoreVersion(Map<String, Object> resultsMap){
		if(resultsMap == null){
			return;
		}

		// Saves the version that the update response compares against, so automatic checks stop
		// reporting this version. Manual checks still report it.
		String strNewVersion = (String) resultsMap.get("version");
		LogUtils.LOG(1, TAG + "notifyUpdateVersion set ignore version: " + strNewVersion);
		mPreference.setValue("ipm_update_ignoreversion",
				strNewVersion, mApplicationContext, true);
	}
	
	private synchronized void notifyGetAdvertisementURL(String url, boolean bSuccessful, boolean bIgnoredByManually){
		// With no callback registered, this result is dropped and not held like update results.
		if(mCallback != null){
			mCallback.onGetAdvertisementURL(url, bSuccessful, bIgnoredByManually);
		}
	}

	private synchronized void notifyGetPushProductsURL(String url, boolean bSuccessful, boolean bIgnoredByManually){
		if(mCallback != null){
			mCallback.onGetPushProductsURL(url, bSuccessful, bIgnoredByManually);
		}
	}
	
	private synchronized void notifyFeedback(boolean bSuccessful, boolean bIgnoredByManually){
		if(mCallback != null){
			mCallback.onFeedback(bSuccessful, bIgnoredByManually);
		}
	}
}
