/*
 * Drives CameraReview on ViewerPages notes, opened with the extras a camera session passes after
 * shooting a new note. counter reads the position and total by reflection, because the view draws
 * them into a bitmap. One test checks that the review closes when storage is unmounted while
 * paused; the other pages back, deletes a page with the dialog, and returns to the camera for more
 * pages.
 */
package com.arcsoft.arcnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class CameraReviewTest {
	/**
	 * The counter is drawn into a bitmap; this reads the n/total it is drawn from.
	 */
	private static String counter(CameraReview review) throws Exception {
		// Both fields are private, so reflection reads them; the text is position plus one:
		// currentPos 2 of 3 gives "3/3".
		Field pos = CameraReview.class.getDeclaredField("currentPos");
		Field total = CameraReview.class.getDeclaredField("mTotalNum");
		pos.setAccessible(true);
		total.setAccessible(true);
		return (pos.getInt(review) + 1) + "/" + total.getInt(review);
	}

	/** The extras CameraApp.intentToCameraview(true) gives after pictures in a new note. */
	private static Intent taken(ViewerPages note) {
		// page_list_exist false with bNewWorkSpace true describes a note whose page list is not
		// open under the review.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraReview.class);
		intent.putExtra("workspacename", note.ws);
		intent.putExtra("workspaceid", Long.toString(note.note.getNoteID()));
		intent.putExtra("start_page_index", "0");
		intent.putExtra("NoteTitle", "Receipts");
		intent.putExtra("page_list_exist", false);
		intent.putExtra("bNewWorkSpace", true);
		intent.putExtra("mbFlash", false);
		intent.putExtra("manual_to_camera_preview", true);
		return intent;
	}

	@Test
	public void closesWhenStorageIsGoneOnResume() throws Exception {
		ActivityController<CameraReview> review = Robolectric.buildActivity(CameraReview.class, taken(new ViewerPages(1)));
		// Paused first so the unmount is seen by onResume.
		review.setup().pause();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertTrue(review.resume().get().isFinishing());
	}

	@Test
	public void showsTakenPagesWithCounterDeleteShowsTheNeighbourAndCameraGoesBackForMore() throws Exception {
		ViewerPages note = new ViewerPages(3);
		CameraReview review = Robolectric.buildActivity(CameraReview.class, taken(note)).setup().get();
		View root = review.getWindow().getDecorView();

		// The review opens on the last page, 3/3, showing the 30 by 60 page; a swipe with false
		// goes back one.
		assertEquals("3/3", counter(review));
		assertEquals("30x60", ViewerPages.shown(root));
		ViewerPages.swipe(root, false);
		assertEquals("2/3", counter(review));
		assertEquals("50x30", ViewerPages.shown(root));

		// Delete is ignored for a second after resume (wall clock).
		Thread.sleep(1100);
		ViewerPages.withDescription(root, review.getString(R.string.desc_delete_in_camera_preview)).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Deleting the middle page leaves two; the review moves to the page after it, so the 30 by
		// 60 page shows as 2/2 and the review stays open.
		assertEquals(2, note.pages.getPageNum());
		assertEquals("2/2", counter(review));
		assertEquals("30x60", ViewerPages.shown(root));
		assertFalse(review.isFinishing());

		// Back to the camera for more pages of the same session.
		ViewerPages.withText(root, review.getString(R.string.menu_camera)).performClick();
		// The camera is started for a result with the CameraReview action and start index 0, the
		// review finishes, and the new camera stays open.
		Intent camera = shadowOf(review).getNextStartedActivityForResult().intent;
		assertEquals(CameraApp.class.getName(), camera.getComponent().getClassName());
		assertEquals("com.arcsoft.arcnote.CameraReview", camera.getAction());
		assertEquals("0", camera.getStringExtra("start_page_index"));
		assertTrue(review.isFinishing());
		assertFalse(Robolectric.buildActivity(CameraApp.class, camera).setup().get().isFinishing());
	}
}
