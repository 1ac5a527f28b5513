/*
 * Checks the settings page's update check, the feedback page and the about page against
 * IpmService, which each test starts before and stops after. The update check is run three ways, a
 * newer version, the same version and a stopped service, and its size text is checked for two
 * sizes. Feedback is refused for a bad address or blank text, sent when valid, and kept open with
 * a toast when the service is down. The service answers on other threads, so waitFor turns the
 * main looper and polls until a condition holds or twenty seconds pass, and the test asserts
 * afterwards. findText and collect walk the view tree to reach controls by their text.
 */
package com.arcsoft.arcnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.arcsoft.ipmcore.utils.JUtils;

import ipmservice.IpmService;

import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Update check, feedback and about, against the local IPM service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IpmTest {
	@Before
	public void startService() throws Exception {
		// Mounted storage, which the pages may check before they reach the service.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// another build on this machine may hold the service's port for a moment
		for (long end = System.currentTimeMillis() + 60000;; Thread.sleep(200)) {
			// Retries start every 200 ms for up to 60 s while the port is busy, then rethrows the
			// BindException.
			try {
				IpmService.start();
				return;
			} catch (BindException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
			}
		}
	}

	@After
	public void stopService() {
		IpmService.stop();
	}

	@Test
	public void checkNewVersionOffersNewerSaysUpToDateOrFails() throws Exception {
		SettingPage page = Robolectric.buildActivity(SettingPage.class).setup().get();
		// The click goes to the row, the parent of the text view carrying the update string.
		View row = (View) findText(page.getWindow().getDecorView(), page.getString(R.string.update_new_version)).getParent();
		String current = JUtils.getVersion(page);

		// Size is in bytes and the notes are split at ';' into a numbered list.
		IpmService.publish("9.1.0.2", "http://127.0.0.1/arcnote.apk", 1500000, "Faster scan;New icons");
		row.performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(offer).getMessage().toString();
		// 1500000 bytes / 1048576 = 1.4305, shown as "1.43MB"; the second note appears as "2. New
		// icons".
		assertTrue(message, message.contains("9.1.0.2") && message.contains("1.43MB") && message.contains("2. New icons"));
		// Dismissed so later checks can tell a new dialog from this one.
		offer.dismiss();

		// Publishing the installed version gives the up-to-date toast and no dialog.
		IpmService.publish(current, "http://127.0.0.1/arcnote.apk", 1500000, null);
		row.performClick();
		String upToDate = page.getString(R.string.update_no_version);
		waitFor(() -> upToDate.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(upToDate, ShadowToast.getTextOfLatestToast());

		IpmService.stop();
		row.performClick();
		// With the service stopped, a dialog other than the offer appears and carries the failure
		// message.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != offer);
		assertEquals(page.getString(R.string.update_check_failed),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// a 30 MB download is told as such
		IpmService.start();
		// 30000000 bytes / 1048576 = 28.6102, shown as "28.61MB".
		IpmService.publish("9.1.0.2", "http://127.0.0.1/arcnote.apk", 30000000, null);
		SettingPage again = Robolectric.buildActivity(SettingPage.class).setup().get();
		((View) findText(again.getWindow().getDecorView(), page.getString(R.string.update_new_version)).getParent()).performClick();
		// The latest dialog may still be the failure dialog, which has no "MB", so this waits for
		// the new offer.
		waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("MB"));
		message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(message, message.contains("28.61MB"));
	}

	@Test
	public void feedbackRefusesBadInputAndSendsGoodOne() {
		FeedbackPage page = Robolectric.buildActivity(FeedbackPage.class).setup().get();
		// Fields are gathered in tree order: index 0 is the address, index 1 the text.
		List<EditText> fields = new ArrayList<EditText>();
		collect(page.getWindow().getDecorView(), EditText.class, fields);
		View send = ((ViewGroup) page.findViewById(1)).getChildAt(1);

		// the address is judged as it is sent, trailing space and all
		fields.get(0).setText("reader@example.com ");
		fields.get(1).setText("Crops are great");
		send.performClick();
		// The trailing space makes the address invalid and nothing is sent.
		assertEquals(page.getString(R.string.invalid_email_address), ShadowToast.getTextOfLatestToast());

		fields.get(0).setText("reader@example.com");
		// Text of spaces only counts as empty.
		fields.get(1).setText("   ");
		send.performClick();
		assertEquals(page.getString(R.string.feedback_empty_content), ShadowToast.getTextOfLatestToast());
		assertTrue(IpmService.feedbacks().isEmpty());

		fields.get(1).setText("Crops are great");
		send.performClick();
		// A valid send finishes the page; the service records the address, the text, and a subject
		// naming the installed version.
		waitFor(page::isFinishing);
		assertTrue(page.isFinishing());
		Map<String, String> sent = IpmService.feedbacks().get(0);
		assertEquals("reader@example.com", sent.get("email"));
		assertEquals("Crops are great", sent.get("contents"));
		assertTrue(sent.get("subject").contains(" at version " + JUtils.getVersion(page)));

		FeedbackPage again = Robolectric.buildActivity(FeedbackPage.class).setup().get();
		// The list is not cleared, so the second page's fields are appended at indexes 2 and 3.
		collect(again.getWindow().getDecorView(), EditText.class, fields);
		// With the service down the send fails with a toast and the page stays open.
		IpmService.stop();
		fields.get(2).setText("reader@example.com");
		fields.get(3).setText("Crops are great");
		((ViewGroup) again.findViewById(1)).getChildAt(1).performClick();
		String failed = again.getString(R.string.feedback_failed);
		waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(failed, ShadowToast.getTextOfLatestToast());
		assertFalse(again.isFinishing());
	}

	@Test
	public void aboutShowsNameVersionAndCopyright() {
		AboutPage page = Robolectric.buildActivity(AboutPage.class).setup().get();
		View root = page.getWindow().getDecorView();
		// Each text must match a whole text view exactly.
		assertNotNull(findText(root, page.getString(R.string.app_name)));
		assertNotNull(findText(root, "V " + JUtils.getVersion(page)));
		assertNotNull(findText(root, page.getString(R.string.copyright)));
	}

	/** Runs the main looper until done holds; the service answers on other threads. */
	private static void waitFor(BooleanSupplier done) {
		// On timeout this returns silently, so callers follow it with their own assert.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Exact match on the whole text; the first view in depth-first order wins, and null means
	 * none.
	 */
	private static TextView findText(View root, String text) {
		List<TextView> views = new ArrayList<TextView>();
		collect(root, TextView.class, views);
		for (TextView v : views) {
			if (text.equals(v.getText().toString())) {
				return v;
			}
		}
		return null;
	}

	/**
	 * Pre-order, the root included; isInstance also takes subclasses, so TextView matches EditText
	 * too.
	 */
	private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
		if (type.isInstance(v)) {
			out.add(type.cast(v));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), type, out);
			}
		}
	}
}
