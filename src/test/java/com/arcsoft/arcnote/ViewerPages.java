package com.arcsoft.arcnote;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.arcsoft.gallery.opengl.GLRootView;

import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * A note whose pages are photos of sizes that tell them apart, and the page viewer's picture.
 */
final class ViewerPages {
	final NoteListItem note = new NoteListItem();
	final String ws;
	final PageListManager pages;

	/**
	 * Page i is (40 + 10 i) x 30; the last one has EXIF orientation 6, so it shows 30 high and
	 * turned upright.
	 */
	ViewerPages(int count) throws Exception {
		UtilsTest.mountStorage();
		NoteListManager.getInstance(RuntimeEnvironment.getApplication()).addNoteItem(note);
		ws = UTILS.getStringFromUUID(note.getUUID());
		pages = PageListManager.instance(ws, RuntimeEnvironment.getApplication());
		for (int i = 0; i < count; i++) {
			String path = UTILS.generateOriginalImagePath(ws);
			new File(path).getParentFile().mkdirs();
			ImageIO.write(new BufferedImage(40 + 10 * i, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(path));
			if (i == count - 1) {
				ExifInterface exif = new ExifInterface(path);
				exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
				exif.saveAttributes();
			}
			pages.add(new PageListItem(path, i + 1, ws));
		}
	}

	/**
	 * Size of the picture the viewer shows once it has decoded it, e.g. "50x30".
	 */
	static String shown(View root) throws InterruptedException {
		ImageView image = (ImageView) ((ViewGroup) find(root, GLRootView.class).getChildAt(0)).getChildAt(0);
		for (int i = 0; i < 500 && image.getDrawable() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Bitmap b = ((BitmapDrawable) image.getDrawable()).getBitmap();
		return b.getWidth() + "x" + b.getHeight();
	}

	/**
	 * A finger drawn across the viewer, right to left for the next page when next is true.
	 */
	static void swipe(View root, boolean next) {
		View viewer = find(root, GLRootView.class);
		float from = next ? 300 : 20, to = next ? 20 : 300;
		long t = SystemClock.uptimeMillis();
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 200, 0));
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to, 200, 0));
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, 200, 0));
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return (T) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * The view holding a TextView with this text, as the tool bars lay them out.
	 */
	static View withText(View v, CharSequence text) {
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View child = ((ViewGroup) v).getChildAt(i);
				if (child instanceof TextView && text.equals(((TextView) child).getText().toString())) {
					return v;
				}
				View found = withText(child, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static View withDescription(View v, CharSequence description) {
		if (description.equals(v.getContentDescription())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withDescription(((ViewGroup) v).getChildAt(i), description);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
