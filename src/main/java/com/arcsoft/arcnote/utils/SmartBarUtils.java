package com.arcsoft.arcnote.utils;

import android.app.ActionBar;
import android.os.Build;

import java.lang.reflect.Method;

/**
 * The smart bar is a bar of menu items that some vendors' devices show below the screen. Its
 * system calls exist only on those devices, so both are looked up on the device at run time.
 */
public class SmartBarUtils {
	public static boolean hasSmartBar() {
		try {
			Method method = Build.class.getMethod("hasSmartBar");
			return ((Boolean) method.invoke(null)).booleanValue();
		} catch (Exception e) {
			return false;
		}
	}

	public static void setActionBarViewCollapsable(ActionBar actionbar, boolean collapsable) {
		try {
			Method method = ActionBar.class.getMethod("setActionBarViewCollapsable", boolean.class);
			method.invoke(actionbar, collapsable);
		} catch (Exception e) {
			// not a smart-bar device
		}
	}
}
