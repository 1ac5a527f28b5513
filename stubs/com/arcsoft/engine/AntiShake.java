/*
 * Stand-in for the vendor anti-shake engine behind jni/JNI_AntiShaking (libantishaking forwards each
 * native method here): it keeps the four frames of a burst and gives back the sharpest one, the
 * frame with the most gradient energy, as its JPEG bytes.
 */
package com.arcsoft.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.Map;

public final class AntiShake {
	private static final Map<Integer, byte[][]> engines = new HashMap<>();
	private static int next = 1;

	private AntiShake() {
	}

	public static synchronized int init() {
		engines.put(next, new byte[4][]);
		return next++;
	}

	public static synchronized void unInit(int h) {
		engines.remove(h);
	}

	private static synchronized byte[][] frames(int h) {
		return engines.get(h);
	}

	public static void setImageSize(int h, int w, int ht) {
	}

	public static int setImageData(int h, int index, byte[] data, int degree) {
		byte[][] f = frames(h);
		if (f == null || index < 0 || index >= f.length) {
			return -1;
		}
		synchronized (f) {
			f[index] = data;
		}
		return 0;
	}

	public static byte[] getImageResult(int h) {
		byte[][] f = frames(h);
		byte[] best = new byte[0];
		if (f == null) {
			return best;
		}
		synchronized (f) {
			double bestScore = -1;
			for (byte[] data : f) {
				double score = data == null ? -1 : sharpness(data);
				if (score > bestScore) {
					bestScore = score;
					best = data;
				}
			}
		}
		return best;
	}

	/** Mean squared luminance gradient of the frame on a copy of at most 512 pixels a side. */
	private static double sharpness(byte[] jpeg) {
		Bitmap b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		if (b == null) {
			return 0;
		}
		Img img = Img.of(b).fit(512, 512);
		b.recycle();
		double sum = 0;
		for (int y = 0; y + 1 < img.h; y++) {
			for (int x = 0; x + 1 < img.w; x++) {
				int l = Img.luma(img.p[y * img.w + x]);
				int dx = Img.luma(img.p[y * img.w + x + 1]) - l, dy = Img.luma(img.p[(y + 1) * img.w + x]) - l;
				sum += dx * dx + dy * dy;
			}
		}
		return sum / Math.max(1, (img.w - 1) * (img.h - 1));
	}
}
