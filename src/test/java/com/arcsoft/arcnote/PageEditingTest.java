package com.arcsoft.arcnote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Environment;
import android.os.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import com.arcsoft.arcnote.utils.ScaleUtils;

import java.io.File;
import java.time.Duration;

/**
 * Page editing on made photos, through EditView, EditEngine, Crop_EnHanceThread and
 * LoadGalleryImageThread as EditPage, PageList and CameraApp drive them (those activities do not
 * compile yet).
 */
@RunWith(RobolectricTestRunner.class)
public class PageEditingTest {
	private static int notes;
	private final String WS = "edit-test-" + ++notes;
	private PageListManager mgr;
	private PageListItem page;

	@Before
	public void addPhotoPage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		mgr = PageListManager.instance(WS, RuntimeEnvironment.getApplication());
		page = newPage(TestPhotos.SHEET);
	}

	/** A page as CameraApp adds it: original on disk, edit cache and list thumbnail uploaded. */
	private PageListItem newPage(int[] sheet) throws Exception {
		PageListItem item = new PageListItem(TestPhotos.write(UTILS.generateOriginalImagePath(WS), sheet),
				mgr.getPageNum() + 1, WS);
		mgr.add(item);
		item.UpLoadEditCacheBitmap();
		item.UpLoadCacheBitmap(false);
		return item;
	}

	private EditEngine openInEditor(PageListItem item) {
		return new EditEngine(item.getOrgialFilePath(), UTILS.generateFilePath(WS), item.getEditCachePath(), 512, 512,
				true, true, true, PictureNoteGlobalDef.SaveWIDTH, PictureNoteGlobalDef.SaveHIDTH, WS,
				mgr.getPageList().indexOf(item), item.getRotateDegree());
	}

	private static void assertNear(int[] expected, Point[] pts, double scale, int tolerance) {
		for (int i = 0; i < 4; i++) {
			assertEquals(expected[2 * i] / scale, pts[i].x, tolerance);
			assertEquals(expected[2 * i + 1] / scale, pts[i].y, tolerance);
		}
	}

	@Test
	public void editViewPutsTheHandlesOnTheSheet() throws Exception {
		EditView view = new EditView(RuntimeEnvironment.getApplication(), null, 1280, 50, 60, 60, 620, 620, 0, 128, 30);
		view.layout(0, 0, 620, 620);
		assertTrue(view.initBitmap(page, UTILS.generateFilePath(WS), 0, WS, 0, false));
		assertTrue(view.prepareToCrop());
		assertTrue(view.startCrop());
		assertNear(TestPhotos.SHEET, page.getCropPoints(), 1, 4);

		assertTrue(view.maxCropArea());
		assertNear(new int[] { 0, 0, 0, 480, 640, 480, 640, 0 }, page.getCropPoints(), 1, 4);
		view.recoverCropArea();
		assertNear(TestPhotos.SHEET, page.getCropPoints(), 1, 4);

		view.rotate(270);
		assertEquals(270, page.getRotateDegree());
		assertTrue(view.getBitmap().getHeight() > view.getBitmap().getWidth());

		PageListItem blank = newPage(null);
		assertTrue(view.initBitmap(blank, UTILS.generateFilePath(WS), 0, WS, 1, false));
		assertTrue(view.prepareToCrop());
		assertTrue(view.startCrop());
		assertNear(new int[] { 0, 0, 0, 480, 640, 480, 640, 0 }, blank.getCropPoints(), 1, 4);
	}

	@Test
	public void rotateAndEnhanceModes() throws Exception {
		EditEngine engine = openInEditor(page);
		Bitmap plain = engine.getCurrentBitmap2();
		assertEquals(Bitmap.Config.RGB_565, plain.getConfig());
		assertEquals(512, plain.getWidth());
		engine.setEnhanceMode(1);
		Bitmap preview = engine.getClippedEnhancedBitmap(new Point[] { new Point(200, 100), new Point(300, 200) });
		assertTrue(TestPhotos.luma(preview, 10, 10) > 245);
		String saved = UTILS.generateFilePath(WS);
		engine.save(saved);
		assertTrue("the preview's mode is not baked in", TestPhotos.luma(BitmapFactory.decodeFile(saved), 260, 135) < 235);

		Bitmap high = engine.enhance(1);
		Bitmap again = engine.enhance(1);
		int[] a = new int[high.getWidth() * high.getHeight()], b = new int[a.length], o = new int[a.length];
		high.getPixels(a, 0, high.getWidth(), 0, 0, high.getWidth(), high.getHeight());
		again.getPixels(b, 0, high.getWidth(), 0, 0, high.getWidth(), high.getHeight());
		assertArrayEquals("applying a mode twice does not stack", a, b);
		assertTrue(TestPhotos.luma(high, 256, 150) > TestPhotos.luma(plain, 256, 150));
		engine.enhance(0).getPixels(b, 0, high.getWidth(), 0, 0, high.getWidth(), high.getHeight());
		plain.getPixels(o, 0, high.getWidth(), 0, 0, high.getWidth(), high.getHeight());
		assertArrayEquals("Normal gives the photo back", o, b);
		int gray = engine.enhance(2).getPixel(5, 5), blue = plain.getPixel(5, 5);
		assertTrue((blue & 255) > ((blue >> 16) & 255));
		assertEquals(gray & 255, (gray >> 16) & 255);
		engine.enhance(0);

		Bitmap left = engine.rotate(270);
		assertEquals(384, left.getWidth());
		assertEquals(512, left.getHeight());
		int diff = 0;
		for (int x = 0; x < 512; x += 8) {
			for (int y = 0; y < 384; y += 8) {
				diff += Math.abs(TestPhotos.luma(plain, x, y) - TestPhotos.luma(left, y, 511 - x));
			}
		}
		assertTrue("a left turn", diff / (64 * 48) < 4);
		assertEquals(new Point(480, 640), engine.getBmpSize());
	}

	@Test
	public void doneSavesFlattenedEnhancedPageAndThumbnail() throws Exception {
		EditEngine engine = openInEditor(page);
		engine.getCardVertexOnFitInBmp();
		assertTrue(engine.loadOriginalImage(page.getOrgialFilePath()));
		assertTrue(engine.replaceBitmapWithOrg());
		Point size = engine.prepareToRectify(null);
		engine.autoEdit_Crop(page.getCropPoints(), size.x, size.y);
		engine.autoEdit_Enhance(1);
		String saved = UTILS.generateFilePath(WS);
		engine.save(saved);
		engine.destroy();

		Bitmap flat = BitmapFactory.decodeFile(saved);
		assertEquals(402, flat.getWidth(), 4);
		assertEquals(360, flat.getHeight(), 4);
		assertTrue(TestPhotos.luma(flat, 5, 5) > 245);
		assertTrue(TestPhotos.luma(flat, flat.getWidth() - 5, flat.getHeight() - 5) > 245);

		String thumb = page.getCachePath();
		long before = new File(thumb).lastModified();
		page.setFilePath(saved);
		assertTrue(page.UpLoadCacheBitmap(false));
		assertEquals("without force the thumbnail stays", before, new File(thumb).lastModified());
		new File(thumb).delete();
		assertTrue(page.UpLoadCacheBitmap(true));
		Bitmap listThumb = BitmapFactory.decodeFile(thumb);
		assertEquals(flat.getWidth() * listThumb.getHeight() / flat.getHeight(), listThumb.getWidth(), 2);

		assertTrue(page.uploadEditThumbCacheBitmap());
		assertNotNull(page.getEditThumbBitmap());
		mgr.delete(0);
		assertNull(page.getEditThumbBitmap());
	}

	@Test
	public void newPagesAreCroppedAndEnhancedInTheBackground() throws Exception {
		PageListItem blank = newPage(null);
		Message[] result = new Message[1];
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				result[0] = Message.obtain(msg);
			}
		};
		int fit = ScaleUtils.scale(PictureNoteGlobalDef.EDTORVIEWHEIGH);
		for (PageListItem item : new PageListItem[] { page, blank }) {
			Crop_EnHanceThread thread = new Crop_EnHanceThread();
			thread.init(item, null, mgr.getPageList().indexOf(item), WS, handler, fit, fit);
			thread.start();
			thread.join();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			assertEquals(1048597, result[0].what);
			assertEquals(1, result[0].arg1);
			Crop_EnHanceMsgData data = (Crop_EnHanceMsgData) result[0].obj;
			assertEquals(item.getID(), data.croppingId.intValue());
			Bitmap saved = BitmapFactory.decodeFile(data.filepath);
			if (item == page) {
				assertNear(TestPhotos.SHEET, data.cropPoints, 1, 3);
				assertEquals(402, saved.getWidth(), 4);
				assertTrue(TestPhotos.luma(saved, saved.getWidth() / 2, 5) > 245);
			} else {
				assertNull(data.cropPoints);
				assertEquals(TestPhotos.W, saved.getWidth());
				assertFalse(TestPhotos.luma(saved, 5, 5) > 245);
			}
		}
	}

	@Test
	public void largeGalleryImageIsReducedOnImport() throws Exception {
		PageListItem item = new PageListItem(WS, true, 2);
		mgr.add(item);
		item.setDesheltedCachePath(TestPhotos.write(UTILS.generateOriginalImagePath(WS), 4800, 600, null));
		Message[] result = new Message[1];
		LoadGalleryImageThread thread = new LoadGalleryImageThread();
		thread.init(item, WS, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				result[0] = Message.obtain(msg);
			}
		});
		thread.start();
		thread.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, result[0].arg1);
		LoadGalleryMsgData data = (LoadGalleryMsgData) result[0].obj;
		Bitmap org = BitmapFactory.decodeFile(data.mOrgPath);
		assertEquals(4096, org.getWidth());
		assertEquals(512, org.getHeight());
		assertEquals(1024, BitmapFactory.decodeFile(data.mEditCachePath).getWidth());
		assertTrue(new File(data.mCachePath).exists());
	}
}
