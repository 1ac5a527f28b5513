/*
 * Builds image lists through ImageManager over MediaStoreFixture rows and asks ImageLoader for
 * each image's bitmap. The loader reports results through callbacks posted to the main looper, so
 * each test idles that looper until the results arrive. The album is selected by the same bucket
 * id the fixture computes when it inserts a row.
 */
package com.arcsoft.arcnote.photopicker.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;

import com.arcsoft.arcnote.photopicker.MediaStoreFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The thumbnail loader: a big photo decoded at half size, none for a missing file, and served again after stop(); an album over both tables in date order. */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

	@Test
	public void loaderServesAgainAfterStop() throws Exception {
		MediaStoreFixture media = new MediaStoreFixture();
		File dir = media.folder("Pictures/Loader");
		media.add(dir, "a.jpg", 1600, 1200, 1, false);
		// b.jpg is newer than a.jpg, so it sits at index 0 and has no file.
		media.add(dir, "b.jpg", 64, 48, 2, true);
		IImageList list = ImageManager.makeImageList(RuntimeEnvironment.getApplication().getContentResolver(),
				ImageManager.DataLocation.EXTERNAL, 1, 2, String.valueOf(dir.getPath().toLowerCase().hashCode()));
		// Callbacks are posted to the main looper and arrive only when the test idles it.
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
			// Polls up to 500 times at 10 ms, about five seconds.
			for (int t = 0; t < 500 && got.size() < 2; t++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(2, got.size());
			assertNull(got.get(0));
			// The 1600 wide photo comes back 800 wide.
			assertEquals(800, got.get(1).getWidth());
			// The second round checks that the loader still delivers both results after stop().
			loader.stop();
		}
		list.close();
	}

	// An album over both tables is merged by the date taken, newest first.
	@Test
	public void listOfBothTablesIsOrderedByDateTaken() throws Exception {
		MediaStoreFixture media = new MediaStoreFixture();
		File dir = media.folder("Pictures/Both");
		// External rows with dates 300, 100 and 50 go in, then one internal row dated 200, written
		// without a file, in the same folder and so the same bucket.
		media.add(dir, "e3.jpg", 8, 8, 300, false);
		media.add(dir, "e1.jpg", 8, 8, 100, false);
		media.add(dir, "e0.jpg", 8, 8, 50, false);
		ContentValues v = new ContentValues();
		v.put(ImageColumns.DATA, new File(dir, "i2.jpg").getPath());
		v.put(ImageColumns.DATE_TAKEN, 200);
		v.put(ImageColumns.MIME_TYPE, "image/jpeg");
		RuntimeEnvironment.getApplication().getContentResolver().insert(Images.Media.INTERNAL_CONTENT_URI, v);
		IImageList list = ImageManager.makeImageList(RuntimeEnvironment.getApplication().getContentResolver(),
				ImageManager.DataLocation.ALL, 1, 2, String.valueOf(dir.getPath().toLowerCase().hashCode()));
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			titles.add(list.getImageAt(i).getTitle());
		}
		// Sorted by date taken, newest first: 300, 200, 100, 50.
		assertEquals(List.of("e3", "i2", "e1", "e0"), titles);
		// An index past the last row gives null.
		assertNull(list.getImageAt(4));
		list.close();
	}
}
