/*
 * Filters and routes log messages to the Android log. LOG prints a message only when its level is
 * at or below the current threshold, picking the Log method that matches the level and using the
 * shared TAG. setLogLevel changes both tag and threshold for every caller in the process.
 */
package com.arcsoft.ipmcore.utils;

import android.util.Log;

public class LogUtils {

    // log level
    public static final int LOG_LEVEL_NONE    = 0;
    public static final int LOG_LEVEL_ERR     = 1;
    public static final int LOG_LEVEL_WARN    = 2;
    public static final int LOG_LEVEL_INFO    = 3;
    public static final int LOG_LEVEL_DBG     = 4;
    public static final int LOG_LEVEL_VERBOSE = 5;

    // tag
    public static String TAG = "IPM";
    // default level
    private static int mlogLevel = LOG_LEVEL_VERBOSE;

    /**
     * <p>
     * 描述: 设置log的输出级别
     * </p>
     * 
     * @param Tag
     * @param level
     */
    public static void setLogLevel(String Tag, int level) {
        TAG = Tag;
        mlogLevel = level;
    }

    /**
     * <p>
     * 描述: 输出log
     * </p>
     * 
     * @param level
     * @param msg
     */
    public static void LOG(int level, String msg) {

        // With the threshold at LOG_LEVEL_WARN (2), DBG (4) is dropped and ERR (1) prints. A
        // threshold of 0 silences all output, because only NONE passes and it prints nothing.
        if (level <= mlogLevel) {
            switch (level) {
                case LOG_LEVEL_NONE:
                    break;
                case LOG_LEVEL_ERR:
                    Log.e(TAG, msg);
                    break;
                case LOG_LEVEL_WARN:
                    Log.w(TAG, msg);
                    break;
                case LOG_LEVEL_INFO:
                    Log.i(TAG, msg);
                    break;
                case LOG_LEVEL_DBG:
                    Log.d(TAG, msg);
                    break;
                case LOG_LEVEL_VERBOSE:
                    Log.v(TAG, msg);
                    break;
            }
        }
    }

}
