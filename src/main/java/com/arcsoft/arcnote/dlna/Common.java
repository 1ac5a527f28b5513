package com.arcsoft.arcnote.dlna;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class Common {
	/**
	 * The dotted IPv4 address of the Wi-Fi connection, or null without one. WifiInfo keeps the
	 * address as an int with the first octet in the low byte.
	 */
	public static String GetLocalIpViaWiFi(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = (wifi != null && wifi.isWifiEnabled()) ? wifi.getConnectionInfo() : null;
		int ip = (info != null) ? info.getIpAddress() : 0;
		if (ip == 0) {
			return null;
		}
		return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >>> 24) & 0xff);
	}
}
