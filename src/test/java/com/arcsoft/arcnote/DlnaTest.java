package com.arcsoft.arcnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ListView;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

/** The push-to-TV controller on the stand-in UPnP stack: started only with Wi-Fi, dropped by RemoveRenderSelector and Destroy. */
@RunWith(RobolectricTestRunner.class)
public class DlnaTest {
	@Test
	public void pushControllerNeedsWifiAndStopsOnDestroy() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DLNAManager dlna = DLNAManager.getInstance();
		ArrayList<String> pages = new ArrayList<String>(Arrays.asList("/sdcard/page.jpg"));

		dlna.initPushToTV(activity);
		dlna.StartPushToCtrl(activity, 400, pages, 0);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		info.setInetAddress(InetAddress.getByName("192.168.1.23"));
		shadowOf(wifi).setConnectionInfo(info);
		wifi.setWifiEnabled(true);
		dlna.initPushToTV(activity);
		dlna.StartPushToCtrl(activity, 400, pages, 0);
		AlertDialog selector = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(selector.isShowing());
		assertEquals(activity.getString(R.string.select_device), shadowOf(selector).getTitle().toString());
		assertEquals(0, ((ListView) shadowOf(selector).getView()).getCount());

		dlna.RemoveRenderSelector(activity);
		dlna.StartPushToCtrl(activity, 400, pages, 0);
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(selector, second);

		dlna.Destroy();
		dlna.StartPushToCtrl(activity, 400, pages, 0);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == second);
	}
}
