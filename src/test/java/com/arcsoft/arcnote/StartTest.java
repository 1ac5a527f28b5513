/*
 * Robolectric tests of what the launch screen does. On a first run with storage mounted, the
 * launcher intent leads to the guide, the loading image is unpacked and an install time is
 * recorded. Leaving the guide opens the note list with seeded samples, and later launches go
 * straight to that list. An older stored version name makes the next launch restore the loading
 * image. Removed storage, or a card with almost no free space, shows a toast and finishes the
 * screen. LaunchApp.start turns an intent into a running activity, and LaunchApp.nextStarted gives
 * the intent that activity started, so the two are chained to follow the screens.
 */
package com.arcsoft.arcnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * The same main-action intent a home launcher sends, aimed explicitly at StartPage.
	 */
	private static Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), StartPage.class);
	}

	@Test
	public void firstRunUnpacksShowsTheGuideThenGoesStraightToNotes() throws Exception {
		UtilsTest.mountStorage();
		NoteListManager.destroyAll();
		// StartPage only forwards, so the intent it starts is launched in turn; on this first run
		// that second screen is the guide.
		Activity guide = LaunchApp.start(LaunchApp.nextStarted(LaunchApp.start(launcher())));
		assertTrue(guide instanceof GuidePageGP);
		assertTrue(new File(UTILS.getLargeViewLoadingIconPath()).isFile());
		ExitApplication app = (ExitApplication) RuntimeEnvironment.getApplication();
		assertTrue(app.getInstallTime() > 0);

		guide.findViewById(R.id.guidebtns).performClick();
		Activity notes = LaunchApp.start(LaunchApp.nextStarted(guide));
		assertTrue(notes instanceof NoteListGP);
		// the three sample notes were seeded, dated at the install time (a ms apart, newest first)
		assertFalse(app.isFirstInstall());
		// First month group, third row: with the samples newest first, this is the one whose
		// creation time equals the install time exactly.
		NoteListItem sample = NoteListManager.getInstance(notes).getNoteItemsAll().get(0).get(2);
		assertEquals(app.getInstallTime(), sample.getCreatTime());

		// Only the next intent's class is checked; the note list is not launched from it.
		Intent next = LaunchApp.nextStarted(LaunchApp.start(launcher()));
		assertEquals(NoteListGP.class.getName(), next.getComponent().getClassName());

		// an install older than 1.5.0.35, such as 1.5.0.4, gets its loading image back
		new File(UTILS.getLargeViewLoadingIconPath()).delete();
		app.getSharedPreferences("GuidePage", 0).edit().putString("version_name", "1.5.0.4").commit();
		LaunchApp.nextStarted(LaunchApp.start(launcher()));
		assertTrue(new File(UTILS.getLargeViewLoadingIconPath()).isFile());
	}

	@Test
	public void missingStorageIsToldAndEnds() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertTrue(LaunchApp.start(launcher()).isFinishing());
		assertTrue(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.sdcard_unmount)));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// One free block of 4096 bytes, far below what the start screen accepts, so it should
		// refuse with the no-space toast.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 1, 1);
		assertTrue(LaunchApp.start(launcher()).isFinishing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_no_space_left), ShadowToast.getTextOfLatestToast());
	}
}
