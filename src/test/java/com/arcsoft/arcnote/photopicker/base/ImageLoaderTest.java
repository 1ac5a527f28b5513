package com.arcsoft.arcnote.photopicker.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.arcsoft.arcnote.photopicker.MediaStoreFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The thumbnail loader: a big photo decoded at half size, none for a missing file, and served again after stop(). */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

	@Test
	public void loaderServesAgainAfterStop() throws Exception {
		MediaStoreFixture media = new MediaStoreFixture();
		File dir = media.folder("Pictures/Loader");
		media.add(dir, "a.jpg", 1600, 1200, 1, false);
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
			assertEquals(800, got.get(1).getWidth());
			loader.stop();
		}
		list.close();
	}
}
