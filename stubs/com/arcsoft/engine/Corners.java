/*
 * Part of the stand-in image engine behind jni/Native: finds a light document on a darker ground.
 * On a copy of at most 300 pixels a side, gray levels are split by Otsu's threshold; the largest
 * connected light region is the sheet, and its extreme points along the diagonals are the corners.
 */
package com.arcsoft.engine;

final class Corners {
	private static final int SIDE = 300;

	private Corners() {
	}

	/** x,y of top-left, bottom-left, bottom-right, top-right in img's pixels, or null. */
	static double[] find(Img img) {
		double s = Math.min(1.0, (double) SIDE / Math.max(img.w, img.h));
		Img small = img.scale(Math.max(1, (int) (img.w * s)), Math.max(1, (int) (img.h * s)));
		int w = small.w, h = small.h, n = w * h;
		int[] gray = new int[n];
		int[] hist = new int[256];
		for (int i = 0; i < n; i++) {
			gray[i] = Img.luma(small.p[i]);
			hist[gray[i]]++;
		}
		int t = otsu(hist, n);
		long c0 = 0, s0 = 0, c1 = 0, s1 = 0;
		for (int i = 0; i < 256; i++) {
			if (i <= t) {
				c0 += hist[i];
				s0 += (long) hist[i] * i;
			} else {
				c1 += hist[i];
				s1 += (long) hist[i] * i;
			}
		}
		// The sheet must stand out: two well separated gray classes.
		if (c0 == 0 || c1 == 0 || s1 / c1 - s0 / c0 < 40) {
			return null;
		}
		int[] region = largestRegion(gray, w, h, t);
		int area = filledArea(region, w, h);
		if (area == 0 || area < n / 10 || area > n * 9 / 10) {
			return null;
		}
		int tl = region[0], bl = tl, br = tl, tr = tl;
		for (int i : region) {
			int x = i % w, y = i / w;
			if (x + y < tl % w + tl / w) tl = i;
			if (x + y > br % w + br / w) br = i;
			if (x - y < bl % w - bl / w) bl = i;
			if (x - y > tr % w - tr / w) tr = i;
		}
		double[] q = { tl % w, tl / w, bl % w, bl / w + 1, br % w + 1, br / w + 1, tr % w + 1, tr / w };
		// A sheet (with its print) fills the quad of its corners; a ragged region does not.
		double quad = 0;
		for (int i = 0; i < 8; i += 2) {
			quad += q[i] * q[(i + 3) % 8] - q[(i + 2) % 8] * q[i + 1];
		}
		if (Math.abs(quad) / 2 * 0.85 > area) {
			return null;
		}
		double fx = (double) img.w / w, fy = (double) img.h / h;
		for (int i = 0; i < 8; i += 2) {
			q[i] *= fx;
			q[i + 1] *= fy;
		}
		return q;
	}

	private static int otsu(int[] hist, int n) {
		long sum = 0;
		for (int i = 0; i < 256; i++) {
			sum += (long) i * hist[i];
		}
		long sumB = 0, wB = 0;
		double best = -1;
		int t = 0;
		for (int i = 0; i < 256; i++) {
			wB += hist[i];
			if (wB == 0) {
				continue;
			}
			long wF = n - wB;
			if (wF == 0) {
				break;
			}
			sumB += (long) i * hist[i];
			double mB = (double) sumB / wB, mF = (double) (sum - sumB) / wF;
			double between = (double) wB * wF * (mB - mF) * (mB - mF);
			if (between > best) {
				best = between;
				t = i;
			}
		}
		return t;
	}

	/** Area of the region with its holes (the print on the sheet) filled. */
	private static int filledArea(int[] region, int w, int h) {
		int n = w * h;
		boolean[] seen = new boolean[n];
		for (int i : region) {
			seen[i] = true;
		}
		int[] stack = new int[n];
		int top = 0, outside = 0;
		for (int i = 0; i < n; i++) {
			int x = i % w, y = i / w;
			if ((x == 0 || y == 0 || x == w - 1 || y == h - 1) && !seen[i]) {
				seen[i] = true;
				stack[top++] = i;
			}
		}
		while (top > 0) {
			int i = stack[--top];
			outside++;
			int x = i % w;
			int[] nb = { x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1, i - w, i + w };
			for (int j : nb) {
				if (j >= 0 && j < n && !seen[j]) {
					seen[j] = true;
					stack[top++] = j;
				}
			}
		}
		return n - outside;
	}

	/** Pixel indexes of the largest 4-connected region lighter than t. */
	private static int[] largestRegion(int[] gray, int w, int h, int t) {
		int n = w * h;
		int[] label = new int[n];
		int[] stack = new int[n];
		int bestLabel = 0, bestSize = 0, next = 0;
		for (int start = 0; start < n; start++) {
			if (gray[start] <= t || label[start] != 0) {
				continue;
			}
			next++;
			int size = 0, top = 0;
			stack[top++] = start;
			label[start] = next;
			while (top > 0) {
				int i = stack[--top];
				size++;
				int x = i % w;
				int[] nb = { x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1, i - w, i + w };
				for (int j : nb) {
					if (j >= 0 && j < n && label[j] == 0 && gray[j] > t) {
						label[j] = next;
						stack[top++] = j;
					}
				}
			}
			if (size > bestSize) {
				bestSize = size;
				bestLabel = next;
			}
		}
		int[] r = new int[bestSize];
		for (int i = 0, k = 0; i < n; i++) {
			if (label[i] == bestLabel && bestLabel != 0) {
				r[k++] = i;
			}
		}
		return r;
	}
}
