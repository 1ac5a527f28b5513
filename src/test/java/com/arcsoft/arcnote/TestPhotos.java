package com.arcsoft.arcnote;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

/** Photos made for the tests: a printed, slightly yellow sheet on a darker blue-gray ground, or the ground alone. */
final class TestPhotos {
	static final int W = 640, H = 480;
	/** Sheet corners: top-left, bottom-left, bottom-right, top-right. */
	static final int[] SHEET = { 150, 80, 120, 400, 520, 420, 500, 60 };

	private TestPhotos() {
	}

	/** Writes the W x H photo as JPEG; sheet null gives a ground with nothing on it. */
	static String write(String path, int[] sheet) throws IOException {
		return write(path, W, H, sheet);
	}

	static String write(String path, int w, int h, int[] sheet) throws IOException {
		int[] px = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int v, blue;
				if (sheet != null && inside(sheet, x + 0.5, y + 0.5)) {
					v = (y / 12) % 4 == 0 && x % 50 < 40 ? 0x40 : 0xe0;
					blue = -0x18;
				} else {
					v = 0x50 + (x * 7 + y * 13) % 16;
					blue = 0x30;
				}
				px[y * w + x] = 0xff000000 | (v << 16) | (v << 8) | (v + blue);
			}
		}
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.setPixels(px, 0, w, 0, 0, w, h);
		try (FileOutputStream out = new FileOutputStream(path)) {
			b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return path;
	}

	private static boolean inside(int[] q, double x, double y) {
		boolean in = false;
		for (int i = 0, j = 3; i < 4; j = i++) {
			double xi = q[2 * i], yi = q[2 * i + 1], xj = q[2 * j], yj = q[2 * j + 1];
			if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
				in = !in;
			}
		}
		return in;
	}

	static int luma(Bitmap b, int x, int y) {
		int c = b.getPixel(x, y);
		return (((c >> 16) & 255) * 299 + ((c >> 8) & 255) * 587 + (c & 255) * 114) / 1000;
	}
}
