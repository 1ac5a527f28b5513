package com.arcsoft.arcnote.photopicker.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.arcsoft.arcnote.photopicker.MediaStoreFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageManagerTest {

	@Test
	public void listsFollowTheMediaStore() throws Exception {
		MediaStoreFixture media = new MediaStoreFixture();
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		File camera = media.folder("DCIM/Camera");
		File trip = media.folder("Pictures/Trip");
		media.add(camera, "c1.jpg", 40, 30, 1000, false);
		media.add(trip, "t1.jpg", 1600, 1200, 1000, false);
		Uri t2 = media.add(trip, "t2.jpg", 40, 30, 3000, false);
		media.add(trip, "gone.jpg", 40, 30, 2000, true);

		IImageList all = ImageManager.makeImageList(cr, ImageManager.DataLocation.ALL, 1, 2, null);
		HashMap<String, String> buckets = all.getBucketIds();
		all.close();
		assertEquals(2, buckets.size());
		assertEquals("Camera", buckets.get(ImageManager.CAMERA_IMAGE_BUCKET_ID));
		String tripId = String.valueOf(trip.getPath().toLowerCase().hashCode());
		assertEquals("Trip", buckets.get(tripId));

		// Not opened: newest first, then the missing file, which cannot be imported.
		IImageList list = ImageManager.makeImageList(cr, ImageManager.getImageListParam(
				ImageManager.DataLocation.EXTERNAL, 1, 2, tripId));
		assertEquals(3, list.getCount());
		assertEquals(t2, list.getImageAt(0).fullSizeImageUri());
		assertFalse(list.getImageAt(1).isValid());
		assertNull(list.getImageAt(1).miniThumbBitmap());
		IImage big = list.getImageAt(2);
		assertTrue(big.isValid());
		assertEquals("t1", big.getTitle());
		assertNull(list.getImageAt(3));
		Bitmap thumb = big.miniThumbBitmap();
		assertEquals(800, thumb.getWidth());
		list.close();

		// Ascending order, and a new row shows after closeCursor.
		IImageList asc = ImageManager.makeImageList(cr, ImageManager.DataLocation.EXTERNAL, 1, 1, tripId);
		asc.openCursor();
		assertEquals(big.fullSizeImageUri(), asc.getImageAt(0).fullSizeImageUri());
		media.add(trip, "t3.jpg", 40, 30, 500, false);
		assertEquals(3, asc.getCount());
		asc.closeCursor();
		assertEquals(4, asc.getCount());
		asc.close();

		assertEquals(0, ImageManager.makeImageList(cr, ImageManager.getEmptyImageListParam()).getCount());
		assertTrue(ImageManager.makeEmptyImageList().getBucketIds().isEmpty());
		assertFalse(ImageManager.isMediaScannerScanning(cr));
		assertTrue(ImageManager.hasStorage());
	}

	@Test
	public void loaderServesAgainAfterStop() throws Exception {
		MediaStoreFixture media = new MediaStoreFixture();
		File dir = media.folder("Pictures/Loader");
		media.add(dir, "a.jpg", 64, 48, 1, false);
		media.add(dir, "b.jpg", 64, 48, 2, true);
		IImageList list = ImageManager.makeImageList(RuntimeEnvironment.getApplication().getContentResolver(),
				ImageManager.DataLocation.EXTERNAL, 1, 2, String.valueOf(dir.getPath().toLowerCase().hashCode()));
		ImageLoader loader = new ImageLoader(null, new Handler(Looper.getMainLooper()));
		for (int round = 0; round < 2; round++) {
			final List<Bitmap> got = new ArrayList<Bitmap>();
			for (int i = 0; i < list.getCount(); i++) {
				loader.getBitmap(list.getImageAt(i), new ImageLoader.LoadedCallback() {
					public void run(Bitmap bitmap) {
						got.add(bitmap);
					}
				}, i);
			}
			for (int t = 0; t < 500 && got.size() < 2; t++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(2, got.size());
			assertNull(got.get(0));
			assertNotNull(got.get(1));
			loader.stop();
		}
		list.close();
	}
}
