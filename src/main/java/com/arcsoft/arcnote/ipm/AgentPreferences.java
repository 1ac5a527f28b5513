/*
 * Keeps a synchronized in-memory map of string settings for the update, advertising and
 * product-push checks, mirrored to the app's default SharedPreferences. LoadPreference copies each
 * listed key from storage into the map. getValue reads only the map, and setValue or
 * SavePreference write the map back. A value therefore stays null until it has been loaded or set.
 */
package com.arcsoft.arcnote.ipm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.arcsoft.ipmcore.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

public final class AgentPreferences {
	private final static String TAG = "AgentPreferences ";
	public final static String PREF_UPDATE_CHECKDATE = "ipm_update_checkdate";
	public final static String PREF_UPDATE_URL = "ipm_update_url";
	public final static String PREF_UPDATE_NETVERSION = "ipm_update_netversion";
	public final static String PREF_UPDATE_IGNOREVERSION = "ipm_update_ignoreversion";
	public final static String PREF_UPDATE_HASNEWVERSION = "ipm_update_hasnewversion";
	public final static String PREF_ADVERTISE_CHCEKDATE = "ipm_advertise_checkdate";
	public final static String PREF_ADVERTISE_URL = "ipm_advertise_url";
	public final static String PREF_PUSHPRODUCTS_CHECKDATE = "ipm_pushproducts_checkdate";
	public final static String PREF_PUSHPRODUCTS_URL = "ipm_pushproducts_url"; 
	
	/**
	 * Only these keys are read by LoadPreference and written by SavePreference(Context); a key set
	 * through setValue that is not listed here is kept in memory but never reloaded from storage.
	 */
	private static final String[] RPEF_KEY_ARRAY = {
		PREF_UPDATE_CHECKDATE,
		PREF_UPDATE_URL,
		PREF_UPDATE_NETVERSION,
		PREF_UPDATE_IGNOREVERSION,
		PREF_UPDATE_HASNEWVERSION,
		PREF_ADVERTISE_CHCEKDATE,
		PREF_ADVERTISE_URL,
		PREF_PUSHPRODUCTS_CHECKDATE,
		PREF_PUSHPRODUCTS_URL,
		};
	
	/**
	 * Cached on first use by getPreference, so a different Context passed later does not change
	 * which preferences file is used.
	 */
	private SharedPreferences mPreferences = null;
	private boolean mLoaded = false;
	private Map<String,String> mMap = new HashMap<String, String>();
	protected AgentPreferences(){
	}
	
	public synchronized String getValue(String key){
		String ret = null;
		if(null != key){
			ret = mMap.get(key);
		}
		return ret;
	}
	
	public synchronized void setValue(String key, String value, Context ctx, boolean bSync){
		// The map keeps its own String copy; with bSync and a non-null Context only this key is
		// written at once, otherwise the value stays in memory until SavePreference(Context).
		mMap.put(key,  strdup(value));
		if(bSync && null != ctx){
			SavePreference(ctx, key);
		}
	}

	private String strdup(String src){
		String ret = null;
		if(null != src){
			ret = new String(src);
		}
		return ret;
	}
	
	public synchronized void LoadPreference(Context ctx, boolean bForced) {
		// Without bForced, loading happens once: after a successful load,
		// later calls do nothing.
		if((null != ctx) && (bForced || !mLoaded)){
				SharedPreferences preferences = this.getPreference(ctx);
				if(null == preferences){
					LogUtils.LOG(1, TAG + "LoadPreference getPreference failed.");
				} else{				
					for(int i = 0; i < RPEF_KEY_ARRAY.length; i++){
						final String key = RPEF_KEY_ARRAY[i];
						// Keys absent from storage are put as null, overwriting any value set in
						// memory before a forced reload.
						String value = preferences.getString(key, null);
						mMap.put(key,  value);
					}
					mLoaded = true;
				}
		}
	}
			
	public synchronized void SavePreference(Context ctx) {
		if(null != ctx){
				SharedPreferences preferences = this.getPreference(ctx);
				if(null == preferences){
					LogUtils.LOG(1, TAG + "LoadPreference getPreference failed.");
				} 
			    // use edit interface to write information
			    SharedPreferences.Editor editor = mPreferences.edit();			    
				for(int i = 0; i < RPEF_KEY_ARRAY.length; i++){
					final String key = RPEF_KEY_ARRAY[i];
					String value = mMap.get(key);
					// A null map value makes putString remove the key from storage, so unset
					// entries are cleared rather than saved.
					editor.putString(key, value);
				}
				// commit whole information
				editor.commit();
			}			
	}
	
	public synchronized void SavePreference(Context ctx, String key) {
		if((null != ctx)){
			SharedPreferences preferences = this.getPreference(ctx);
			if(null == preferences){
				LogUtils.LOG(1, TAG + "LoadPreference getPreference failed.");
			} 
		    // use edit interface to write information
		    SharedPreferences.Editor editor = mPreferences.edit();			    
			String value = mMap.get(key);
			editor.putString(key, value);
			// commit the information
			editor.commit();
		}			
	}
		
	private SharedPreferences getPreference(Context ctx){
		if(null == mPreferences){
			mPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		}
		return mPreferences;
	}
}
