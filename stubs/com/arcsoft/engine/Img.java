/*
 * Part of the stand-in image engine behind jni/Native: an ARGB pixel buffer and the pixel work on it
 * (decode with EXIF orientation, fit, rotate, perspective warp, enhance, JPEG out).
 */
package com.arcsoft.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import java.io.FileOutputStream;
import java.io.IOException;

final class Img {
	final int w, h;
	final int[] p;

	Img(int w, int h) {
		this(w, h, new int[w * h]);
	}

	Img(int w, int h, int[] p) {
		this.w = w;
		this.h = h;
		this.p = p;
	}

	static Img of(Bitmap b) {
		Img m = new Img(b.getWidth(), b.getHeight());
		b.getPixels(m.p, 0, m.w, 0, 0, m.w, m.h);
		return m;
	}

	/** Decodes a picture file upright, as its EXIF orientation tells; null if it can't be read. */
	static Img decode(String path) {
		if (path == null) {
			return null;
		}
		Bitmap b = BitmapFactory.decodeFile(path);
		if (b == null) {
			return null;
		}
		Img m = of(b);
		b.recycle();
		return m.rotate(exifDegree(path));
	}

	/** Size of a picture file as decode would give it, without decoding the pixels; null if unreadable. */
	static int[] size(String path) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		if (o.outWidth <= 0 || o.outHeight <= 0) {
			return null;
		}
		return exifDegree(path) % 180 == 0 ? new int[] { o.outWidth, o.outHeight } : new int[] { o.outHeight, o.outWidth };
	}

	static int exifDegree(String path) {
		try {
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)) {
			case 6:
				return 90;
			case 3:
				return 180;
			case 8:
				return 270;
			default:
				return 0;
			}
		} catch (IOException | RuntimeException e) {
			return 0;
		}
	}

	Bitmap toBitmap(Bitmap.Config config) {
		Bitmap b = Bitmap.createBitmap(w, h, config);
		b.setPixels(p, 0, w, 0, 0, w, h);
		return b;
	}

	boolean saveJpeg(String path) {
		Bitmap b = toBitmap(Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(path)) {
			return b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			return false;
		} finally {
			b.recycle();
		}
	}

	/** Clockwise turn by a multiple of 90 degrees. */
	Img rotate(int degree) {
		int d = ((degree % 360) + 360) % 360;
		if (d == 0) {
			return this;
		}
		Img r = d == 180 ? new Img(w, h) : new Img(h, w);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int v = p[y * w + x];
				if (d == 90) {
					r.p[x * r.w + (h - 1 - y)] = v;
				} else if (d == 180) {
					r.p[(h - 1 - y) * w + (w - 1 - x)] = v;
				} else {
					r.p[(w - 1 - x) * r.w + y] = v;
				}
			}
		}
		return r;
	}

	/** Scaled to fit inside maxW x maxH, or itself when it already fits. */
	Img fit(int maxW, int maxH) {
		if (w <= maxW && h <= maxH) {
			return this;
		}
		double s = Math.min((double) maxW / w, (double) maxH / h);
		return scale(Math.max(1, (int) (w * s)), Math.max(1, (int) (h * s)));
	}

	/** Scaled to nw x nh, each target pixel the mean of the source area it covers. */
	Img scale(int nw, int nh) {
		if (nw == w && nh == h) {
			return this;
		}
		Img r = new Img(nw, nh);
		for (int y = 0; y < nh; y++) {
			int y0 = y * h / nh, y1 = Math.max(y0 + 1, (y + 1) * h / nh);
			for (int x = 0; x < nw; x++) {
				int x0 = x * w / nw, x1 = Math.max(x0 + 1, (x + 1) * w / nw);
				int rs = 0, gs = 0, bs = 0, n = (y1 - y0) * (x1 - x0);
				for (int yy = y0; yy < y1; yy++) {
					for (int xx = x0; xx < x1; xx++) {
						int v = p[yy * w + xx];
						rs += (v >> 16) & 255;
						gs += (v >> 8) & 255;
						bs += v & 255;
					}
				}
				r.p[y * nw + x] = rgb(rs / n, gs / n, bs / n);
			}
		}
		return r;
	}

	Img crop(int l, int t, int r, int b) {
		Img c = new Img(r - l, b - t);
		for (int y = t; y < b; y++) {
			System.arraycopy(p, y * w + l, c.p, (y - t) * c.w, c.w);
		}
		return c;
	}

	/**
	 * Perspective warp of the quad q (x,y of points 1..4) into an ow x oh image: point 1 goes to the
	 * top-left, 2 to the bottom-left, 3 to the bottom-right, 4 to the top-right. The square-to-quad
	 * projection is solved in closed form; pixels are sampled bilinearly.
	 */
	Img warp(double[] q, int ow, int oh) {
		double x0 = q[0], y0 = q[1], x1 = q[6], y1 = q[7], x2 = q[4], y2 = q[5], x3 = q[2], y3 = q[3];
		double sx = x0 - x1 + x2 - x3, sy = y0 - y1 + y2 - y3, g = 0, k = 0;
		if (sx != 0 || sy != 0) {
			double dx1 = x1 - x2, dx2 = x3 - x2, dy1 = y1 - y2, dy2 = y3 - y2, det = dx1 * dy2 - dx2 * dy1;
			if (det != 0) {
				g = (sx * dy2 - dx2 * sy) / det;
				k = (dx1 * sy - sx * dy1) / det;
			}
		}
		double a = x1 - x0 + g * x1, b = x3 - x0 + k * x3, d = y1 - y0 + g * y1, e = y3 - y0 + k * y3;
		Img r = new Img(ow, oh);
		for (int j = 0; j < oh; j++) {
			double v = (j + 0.5) / oh;
			for (int i = 0; i < ow; i++) {
				double u = (i + 0.5) / ow, z = g * u + k * v + 1;
				r.p[j * ow + i] = sample((a * u + b * v + x0) / z - 0.5, (d * u + e * v + y0) / z - 0.5);
			}
		}
		return r;
	}

	private int sample(double fx, double fy) {
		fx = Math.max(0, Math.min(w - 1, fx));
		fy = Math.max(0, Math.min(h - 1, fy));
		int x = (int) fx, y = (int) fy, x1 = Math.min(x + 1, w - 1), y1 = Math.min(y + 1, h - 1);
		double ax = fx - x, ay = fy - y;
		double w00 = (1 - ax) * (1 - ay), w10 = ax * (1 - ay), w01 = (1 - ax) * ay, w11 = ax * ay;
		int c00 = p[y * w + x], c10 = p[y * w + x1], c01 = p[y1 * w + x], c11 = p[y1 * w + x1];
		int v = 0xff000000;
		for (int sh = 0; sh <= 16; sh += 8) {
			double c = ((c00 >> sh) & 255) * w00 + ((c10 >> sh) & 255) * w10 + ((c01 >> sh) & 255) * w01
					+ ((c11 >> sh) & 255) * w11;
			v |= ((int) (c + 0.5)) << sh;
		}
		return v;
	}

	/**
	 * A copy in enhance mode 1 (high contrast: levels stretched from the dark end to the paper's
	 * white, which becomes pure white) or 2 (gray); mode 0 and others leave the pixels as they are.
	 */
	Img enhance(int mode) {
		if (mode != 1 && mode != 2) {
			return this;
		}
		Img r = new Img(w, h);
		if (mode == 2) {
			for (int i = 0; i < p.length; i++) {
				int l = luma(p[i]);
				r.p[i] = rgb(l, l, l);
			}
			return r;
		}
		int[] hist = new int[256];
		for (int v : p) {
			hist[luma(v)]++;
		}
		int lo = level(hist, p.length / 50), hi = level(hist, p.length * 4 / 5);
		if (hi <= lo) {
			hi = lo + 1;
		}
		int[] lut = new int[256];
		for (int i = 0; i < 256; i++) {
			lut[i] = Math.max(0, Math.min(255, (i - lo) * 255 / (hi - lo)));
		}
		for (int i = 0; i < p.length; i++) {
			int v = p[i];
			r.p[i] = rgb(lut[(v >> 16) & 255], lut[(v >> 8) & 255], lut[v & 255]);
		}
		return r;
	}

	private static int level(int[] hist, int count) {
		int sum = 0;
		for (int i = 0; i < 256; i++) {
			sum += hist[i];
			if (sum > count) {
				return i;
			}
		}
		return 255;
	}

	static int luma(int v) {
		return (((v >> 16) & 255) * 299 + ((v >> 8) & 255) * 587 + (v & 255) * 114) / 1000;
	}

	static int rgb(int r, int g, int b) {
		return 0xff000000 | (r << 16) | (g << 8) | b;
	}
}
