/*
 * Routes messages by level under one static tag and threshold. LOG prints only when the level is
 * at or below the threshold, choosing Log.d, i, w, e or v.
 */
package com.arcsoft.arcnote.systemmgr;

import com.arcsoft.arcnote.Log;

public class LogUtils {
	
	public final static int LOG_LEVEL_NONE = 0;
	public final static int LOG_LEVEL_ERR  = 1;
	public final static int LOG_LEVEL_WARN = 2;
	public final static int LOG_LEVEL_INFO = 3;
	public final static int LOG_LEVEL_DBG  = 4;
	public final static int LOG_LEVEL_VERBOSE = 5;
	
	public static String TAG = "ArcSoftCamera";
	private static int mlogLevel = LOG_LEVEL_VERBOSE;
	
	public static void setLogLevel(String Tag, int level)
	{
		TAG = Tag;
		mlogLevel = level;
	}
	
	public static void LOG(int level, String msg)
	{
		if (level <= mlogLevel)
		{
			
			// Level 0 passes any threshold but has no case here, so it never prints.
			switch (level)
			{
			case LOG_LEVEL_DBG:
				Log.d(TAG, msg);
				break;
			case LOG_LEVEL_INFO:
				Log.i(TAG, msg);
				break;
			case LOG_LEVEL_WARN:
				Log.w(TAG, msg);
				break;
			case LOG_LEVEL_ERR:
				Log.e(TAG, msg);
				break;
			case LOG_LEVEL_VERBOSE:
				Log.v(TAG, msg);
			default:
				break;
			}
		}
	}
}
