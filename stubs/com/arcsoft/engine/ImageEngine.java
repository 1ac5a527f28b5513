/*
 * Stand-in for the vendor image engine behind jni/Native (libnative forwards each native method to
 * the static method of the same name here). Page engines and bitmap managers are int handles from
 * a table; each object is locked while it works, as one handle is used from several threads.
 */
package com.arcsoft.engine;

import android.graphics.Bitmap;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class ImageEngine {
	private static final Map<Integer, Object> handles = new HashMap<>();
	private static int next = 1;

	/** A page being edited: the working copy, kept un-enhanced, with the mode baked into its output. */
	private static final class Page {
		Img base;
		Img org;
		Img beforeRectify;
		Img frame;
		int orgW, orgH;
		int degree;
		int mode;
		int baked;

		Img current() {
			return base.enhance(baked);
		}
	}

	/** Page-list thumbnails go to files of thumb size; edit caches and edit thumbnails are kept per page. */
	private static final class Manager {
		int thumbW, thumbH;
		final Map<Integer, String> editCaches = new HashMap<>();
		final Map<Integer, Img> editThumbs = new HashMap<>();
	}

	private ImageEngine() {
	}

	private static synchronized int put(Object o) {
		int h = next++;
		handles.put(h, o);
		return h;
	}

	private static synchronized Object get(int h) {
		return handles.get(h);
	}

	private static synchronized void remove(int h) {
		handles.remove(h);
	}

	private static Page page(int h) {
		Object o = get(h);
		return o instanceof Page ? (Page) o : null;
	}

	private static Manager manager(int h) {
		Object o = get(h);
		return o instanceof Manager ? (Manager) o : null;
	}

	private static boolean exists(String path) {
		return path != null && new File(path).exists();
	}

	/**
	 * Decodes the picture (or the edit cache when there is one), turns it by rotateDegree and keeps
	 * it fitted into cacheW x cacheH. A cache path that does not exist yet gets the fitted,
	 * unturned copy. Returns 0 when nothing can be decoded.
	 */
	public static int createVPEngine(String picPath, String cachePath, int cacheW, int cacheH, boolean newPic,
			int mgr, int itemID, int rotateDegree) {
		int[] size = Img.size(picPath);
		if (size == null) {
			return 0;
		}
		String src = picPath;
		if (exists(cachePath)) {
			src = cachePath;
		} else {
			Manager m = manager(mgr);
			if (m != null) {
				synchronized (m) {
					if (exists(m.editCaches.get(itemID))) {
						src = m.editCaches.get(itemID);
					}
				}
			}
		}
		Img img = Img.decode(src);
		if (img == null) {
			return 0;
		}
		img = img.fit(cacheW, cacheH);
		if (cachePath != null && !exists(cachePath)) {
			img.saveJpeg(cachePath);
		}
		Page p = new Page();
		p.degree = rotateDegree;
		p.base = img.rotate(rotateDegree);
		boolean turned = rotateDegree % 180 != 0;
		p.orgW = turned ? size[1] : size[0];
		p.orgH = turned ? size[0] : size[1];
		return put(p);
	}

	public static void destroyVPEngine(int e) {
		remove(e);
	}

	public static int getLoadBitmapW(int e) {
		Page p = page(e);
		if (p == null) {
			return 0;
		}
		synchronized (p) {
			return p.base.w;
		}
	}

	public static int getLoadBitmapH(int e) {
		Page p = page(e);
		if (p == null) {
			return 0;
		}
		synchronized (p) {
			return p.base.h;
		}
	}

	public static int getLoadOrgBitmapW(int e) {
		Page p = page(e);
		if (p == null) {
			return 0;
		}
		synchronized (p) {
			return p.orgW;
		}
	}

	public static int getLoadOrgBitmapH(int e) {
		Page p = page(e);
		if (p == null) {
			return 0;
		}
		synchronized (p) {
			return p.orgH;
		}
	}

	/**
	 * The document's corners in original coordinates, as int[]{x, y} in the order top-left,
	 * bottom-left, bottom-right, top-right; null when nothing stands out from the ground.
	 */
	public static Object[] findCardVertex(int e) {
		Page p = page(e);
		if (p == null) {
			return null;
		}
		double[] q;
		double sx, sy;
		synchronized (p) {
			q = Corners.find(p.base);
			sx = (double) p.orgW / p.base.w;
			sy = (double) p.orgH / p.base.h;
		}
		if (q == null) {
			return null;
		}
		Object[] r = new Object[4];
		for (int i = 0; i < 4; i++) {
			r[i] = new int[] { (int) Math.round(q[2 * i] * sx), (int) Math.round(q[2 * i + 1] * sy) };
		}
		return r;
	}

	/** Size of the flattened quad: the longer of each pair of opposite sides. */
	public static int[] prepareToRectify(int e, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		int w = (int) Math.max(Math.hypot(x4 - x1, y4 - y1), Math.hypot(x3 - x2, y3 - y2));
		int h = (int) Math.max(Math.hypot(x2 - x1, y2 - y1), Math.hypot(x3 - x4, y3 - y4));
		return new int[] { w, h };
	}

	/** Flattens the quad into a w x h working copy. */
	public static int[] rectifyArea(int e, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int w,
			int h) {
		Page p = page(e);
		if (p == null || w <= 0 || h <= 0) {
			return null;
		}
		synchronized (p) {
			p.beforeRectify = p.base;
			p.base = p.base.warp(new double[] { x1, y1, x2, y2, x3, y3, x4, y4 }, w, h);
		}
		return new int[] { w, h };
	}

	/**
	 * One frame of the flattening animation: the quad, held inside the picture, warped into w x h
	 * from the working copy as it was before the last rectify.
	 */
	public static void rectifyOneFrameOfAnimation(int e, int x1, int y1, int x2, int y2, int x3, int y3, int x4,
			int y4, int w, int h) {
		Page p = page(e);
		if (p == null || w <= 0 || h <= 0) {
			return;
		}
		synchronized (p) {
			Img src = p.beforeRectify != null ? p.beforeRectify : p.base;
			double[] q = { x1, y1, x2, y2, x3, y3, x4, y4 };
			for (int i = 0; i < 8; i += 2) {
				q[i] = Math.max(0, Math.min(src.w, q[i]));
				q[i + 1] = Math.max(0, Math.min(src.h, q[i + 1]));
			}
			p.frame = src.warp(q, w, h).enhance(p.baked);
		}
	}

	public static Bitmap getOneFrameBitmap(int e, int w, int h) {
		Page p = page(e);
		if (p == null || w <= 0 || h <= 0) {
			return null;
		}
		synchronized (p) {
			return p.frame == null ? null : p.frame.scale(w, h).toBitmap(Bitmap.Config.RGB_565);
		}
	}

	/** Turns the working copy and the loaded original clockwise. */
	public static void rotate(int e, int degree, int w, int h) {
		Page p = page(e);
		if (p == null) {
			return;
		}
		synchronized (p) {
			p.base = p.base.rotate(degree);
			if (p.org != null) {
				p.org = p.org.rotate(degree);
			}
			p.beforeRectify = null;
			p.degree += degree;
			if (degree % 180 != 0) {
				int t = p.orgW;
				p.orgW = p.orgH;
				p.orgH = t;
			}
		}
	}

	/** Selects the mode that the clipped preview shows; applyEnhance bakes it into the output. */
	public static void enhance(int mode, int e) {
		Page p = page(e);
		if (p == null) {
			return;
		}
		synchronized (p) {
			p.mode = mode;
		}
	}

	public static void applyEnhance(int e) {
		Page p = page(e);
		if (p == null) {
			return;
		}
		synchronized (p) {
			p.baked = p.mode;
		}
	}

	public static Bitmap getClippdEnhancedBitmap(int e, int l, int t, int r, int b) {
		Page p = page(e);
		if (p == null) {
			return null;
		}
		synchronized (p) {
			l = Math.max(0, l);
			t = Math.max(0, t);
			r = Math.min(p.base.w, r);
			b = Math.min(p.base.h, b);
			if (r <= l || b <= t) {
				return null;
			}
			return p.base.crop(l, t, r, b).enhance(p.mode).toBitmap(Bitmap.Config.RGB_565);
		}
	}

	public static Bitmap fillBitmapRGB565(int e, int w, int h) {
		Page p = page(e);
		if (p == null || w <= 0 || h <= 0) {
			return null;
		}
		synchronized (p) {
			return p.base.scale(w, h).enhance(p.baked).toBitmap(Bitmap.Config.RGB_565);
		}
	}

	public static void saveBitmap(int e, String path) {
		Page p = page(e);
		if (p == null || path == null) {
			return;
		}
		synchronized (p) {
			p.current().saveJpeg(path);
		}
	}

	/** Decodes the full original, turned as the working copy is, and keeps it beside it. */
	public static boolean loadOriginalFile(int e, String path) {
		Page p = page(e);
		if (p == null) {
			return false;
		}
		Img org = Img.decode(path);
		if (org == null) {
			return false;
		}
		synchronized (p) {
			p.org = org.rotate(p.degree);
			p.orgW = p.org.w;
			p.orgH = p.org.h;
		}
		return true;
	}

	public static boolean replaceBitmapWithOrg(int e) {
		Page p = page(e);
		if (p == null) {
			return false;
		}
		synchronized (p) {
			if (p.org == null) {
				return false;
			}
			p.base = p.org;
			p.org = null;
			p.beforeRectify = null;
			return true;
		}
	}

	public static int createBitmapManager(int thumbW, int thumbH, int pageCount) {
		Manager m = new Manager();
		m.thumbW = thumbW;
		m.thumbH = thumbH;
		return put(m);
	}

	public static void destroyBitmapManager(int mgr) {
		remove(mgr);
	}

	/**
	 * Writes the page-list thumbnail at cachePath from the page file, or the original while there
	 * is none. Without force an existing thumbnail stays. True when the thumbnail exists.
	 */
	public static boolean upLoadCacheBitmap(int mgr, int id, String orgPath, String pagePath, String cachePath,
			boolean force) {
		Manager m = manager(mgr);
		if (m == null || cachePath == null) {
			return false;
		}
		if (force || !exists(cachePath)) {
			Img img = Img.decode(exists(pagePath) ? pagePath : orgPath);
			if (img != null) {
				img.fit(m.thumbW, m.thumbH).saveJpeg(cachePath);
			}
		}
		return exists(cachePath);
	}

	/** Writes the picture fitted into w x h at cachePath, the copy createVPEngine starts from. */
	public static boolean uploadEditCacheBitmap(int mgr, int id, String src, String cachePath, int w, int h) {
		Manager m = manager(mgr);
		Img img = Img.decode(src);
		if (m == null || cachePath == null || img == null || !img.fit(w, h).saveJpeg(cachePath)) {
			return false;
		}
		synchronized (m) {
			m.editCaches.put(id, cachePath);
		}
		return true;
	}

	public static boolean uploadEditThumbCacheBitmap(int mgr, int id, String src, int w, int h) {
		Manager m = manager(mgr);
		Img img = Img.decode(src);
		if (m == null || img == null) {
			return false;
		}
		synchronized (m) {
			m.editThumbs.put(id, img.fit(w, h));
		}
		return true;
	}

	public static Bitmap getEditThumbBitmapByID(int mgr, int id) {
		Manager m = manager(mgr);
		if (m == null) {
			return null;
		}
		synchronized (m) {
			Img img = m.editThumbs.get(id);
			return img == null ? null : img.toBitmap(Bitmap.Config.RGB_565);
		}
	}

	public static void clearBitmapByID(int mgr, int id) {
		Manager m = manager(mgr);
		if (m == null) {
			return;
		}
		synchronized (m) {
			m.editCaches.remove(id);
			m.editThumbs.remove(id);
		}
	}
}
