package com.arcsoft.arcnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CameraChainTest {
	@Test
	public void pagesTakenAndReviewedShowInThePageListAfterDone() throws Exception {
		ViewerPages note = new ViewerPages(1);
		Intent open = new Intent(RuntimeEnvironment.getApplication(), PageList.class)
				.putExtra("INTENT_bHasWorkSpace", true).putExtra("NoteTitle", "Receipts")
				.putExtra("workspacename", note.ws)
				.putExtra("workspaceid", String.valueOf(note.note.getNoteID()));
		ActivityController<PageList> list = Robolectric.buildActivity(PageList.class, open).setup();
		list.get().intentToCamera();
		ShadowActivity.IntentForResult toCamera = shadowOf(list.get()).getNextStartedActivityForResult();
		list.pause().stop();

		CameraApp camera = Robolectric.buildActivity(CameraApp.class, toCamera.intent).setup().get();
		// A picture taken: its page is added as the capture path adds it.
		String path = UTILS.generateOriginalImagePath(note.ws);
		ImageIO.write(new BufferedImage(70, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(path));
		note.pages.add(new PageListItem(path, 2, note.ws));
		View root = camera.getWindow().getDecorView();
		ViewerPages.withDescription(root, camera.getString(R.string.desc_enter_camera_preview)).performClick();
		ShadowActivity.IntentForResult toReview = shadowOf(camera).getNextStartedActivityForResult();
		assertEquals(CameraReview.class.getName(), toReview.intent.getComponent().getClassName());
		assertTrue(camera.isFinishing());

		CameraReview review = Robolectric.buildActivity(CameraReview.class, toReview.intent).setup().get();
		assertEquals("70x30", ViewerPages.shown(review.getWindow().getDecorView()));
		ViewerPages.withText(review.getWindow().getDecorView(), review.getString(R.string.done)).performClick();
		assertTrue(review.isFinishing());

		note.note.setChanged(false);
		list.restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, note.pages.getPageNum());
		assertTrue(note.note.isChanged());
	}
}
