package com.arcsoft.gallery.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.arcsoft.gallery.ctrl.PhotoDataAdapter;
import com.arcsoft.gallery.data.LocalFileItem;
import com.arcsoft.gallery.data.LocalFolderItem;
import com.arcsoft.gallery.opengl.GLRootView;
import com.arcsoft.gallery.util.GalleryUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The viewer as CameraReview and LargeView set it up, in an activity of its own while theirs
 * cannot start yet.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoStateTest {
	public static class Viewer extends AbstractActivity {
		final List<String> calls = new ArrayList<>();
		GLRootView root;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			GalleryUtils.initialize(this);
			root = new GLRootView(this);
			setContentView(root);
			setRootView(root);
			LocalFolderItem folder = new LocalFolderItem();
			folder.mFileList = new ArrayList<>();
			for (int i = 0; i < 3; i++) {
				File file = new File(getFilesDir(), "p" + i + ".jpg");
				try {
					ImageIO.write(new BufferedImage(40 + 10 * i, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				LocalFileItem item = new LocalFileItem(this);
				item.mLocalPath = file.getPath();
				item.mIdentity = "ws/" + i;
				item.mOrientation = i == 2 ? 90 : 0;
				folder.mFileList.add(item);
			}
			mPhotoState = new PhotoState();
			mPhotoState.initialize(this);
			mPhotoState.setData(folder, 1);
			mPhotoState.onCreate(new PhotoDataAdapter.DataListener() {
				public void onLoadingStarted() {
				}

				public void onLoadingFinished() {
				}

				public void onPhotoChanged(int index, String identity, int changeType) {
					calls.add(index + " " + identity);
				}
			});
		}
	}

	private static String shown(Viewer viewer) throws InterruptedException {
		ImageView image = (ImageView) ((ViewGroup) viewer.root.getChildAt(0)).getChildAt(0);
		for (int i = 0; i < 500 && image.getDrawable() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Bitmap b = ((BitmapDrawable) image.getDrawable()).getBitmap();
		return b.getWidth() + "x" + b.getHeight();
	}

	private static void swipe(Viewer viewer, float from, float to) {
		long t = SystemClock.uptimeMillis();
		viewer.root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 100, 0));
		viewer.root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, to, 100, 0));
		viewer.root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, to, 100, 0));
	}

	@Test
	public void showsFilesUprightSwipesAndShowsTheNeighbourOfARemovedOne() throws Exception {
		Viewer viewer = Robolectric.buildActivity(Viewer.class).setup().get();
		assertEquals("50x30", shown(viewer));
		swipe(viewer, 300, 20);
		assertEquals("30x60", shown(viewer));
		swipe(viewer, 300, 20);
		swipe(viewer, 20, 300);
		swipe(viewer, 20, 300);
		assertEquals("40x30", shown(viewer));
		assertEquals(List.of("2 ws/2", "1 ws/1", "0 ws/0"), viewer.calls);

		// CameraReview deletes the file before it removes the item.
		new File(viewer.getFilesDir(), "p0.jpg").delete();
		viewer.mPhotoState.removeFileByIndex(0);
		assertEquals("50x30", shown(viewer));
		swipe(viewer, 300, 20);
		viewer.mPhotoState.removeFileByIndex(1);
		assertEquals("50x30", shown(viewer));
		assertEquals(List.of("2 ws/2", "1 ws/1", "0 ws/0", "1 ws/2"), viewer.calls);
	}
}
