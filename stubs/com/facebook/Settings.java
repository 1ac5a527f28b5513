/*
 * Stand-in for the Facebook SDK's install tracking: the app only reports its install, and this
 * stand-in sends nothing.
 */
package com.facebook;

import android.content.Context;

public class Settings {
	public static void publishInstallAsync(Context context, String applicationId) {
	}
}
