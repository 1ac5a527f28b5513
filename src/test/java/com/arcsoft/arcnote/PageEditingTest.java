/*
 * Exercises page editing on synthetic photos written by TestPhotos: EditPage is built with the
 * extras PageList sends, EditEngine is driven directly, and LoadGalleryImageThread runs on its own
 * thread with a main-looper handler catching its result. Before each test, storage is mounted with
 * space registered and one photo page is added with its edit cache and list thumbnail made. The
 * screen tests wait with until, which advances the main looper's clock and sleeps, because
 * loading, rotating and saving finish later. Results are then read back from PageListItem or from
 * the decoded files.
 */
package com.arcsoft.arcnote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Environment;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * Page editing on made photos: EditPage opened as PageList opens it, and the gallery import's
 * LoadGalleryImageThread run as PageList runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class PageEditingTest {
	private static int notes;
	/**
	 * JUnit makes a new instance for each test, so the counter gives each one its own workspace,
	 * "edit-test-1", "edit-test-2" and so on.
	 */
	private final String WS = "edit-test-" + ++notes;
	private PageListManager mgr;
	private PageListItem page;

	@Before
	public void addPhotoPage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers block counts for the external storage folder so checks for free space find
		// room.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		mgr = PageListManager.instance(WS, RuntimeEnvironment.getApplication());
		page = newPage(TestPhotos.SHEET);
	}

	/** A page as CameraApp adds it: original on disk, edit cache and list thumbnail uploaded. */
	private PageListItem newPage(int[] sheet) throws Exception {
		// The page number is the current page count plus one; a page made from null gets the whole
		// frame as its crop, as the full-frame test expects.
		PageListItem item = new PageListItem(TestPhotos.write(UTILS.generateOriginalImagePath(WS), sheet),
				mgr.getPageNum() + 1, WS);
		mgr.add(item);
		// Edit cache first, then the list thumbnail.
		item.UpLoadEditCacheBitmap();
		item.UpLoadCacheBitmap(false);
		return item;
	}

	private EditEngine openInEditor(PageListItem item) {
		// Editor over the original, writing to a new generated path, with a 512 by 512 view, the
		// save size, the page's index in the list and its current rotation.
		return new EditEngine(item.getOrgialFilePath(), UTILS.generateFilePath(WS), item.getEditCachePath(), 512, 512,
				true, true, true, PictureNoteGlobalDef.SaveWIDTH, PictureNoteGlobalDef.SaveHIDTH, WS,
				mgr.getPageList().indexOf(item), item.getRotateDegree());
	}

	/**
	 * Compares four corners given as flat x, y pairs, each expected value divided by scale, within
	 * tolerance pixels; for example expected[2] and expected[3] are corner 1's x and y.
	 */
	private static void assertNear(int[] expected, Point[] pts, double scale, int tolerance) {
		for (int i = 0; i < 4; i++) {
			assertEquals(expected[2 * i] / scale, pts[i].x, tolerance);
			assertEquals(expected[2 * i + 1] / scale, pts[i].y, tolerance);
		}
	}

	/** EditPage opened from the page list on pages index to end, once it has loaded the first (the progress dialog is gone). */
	private EditPage openEditPage(int index, int end) throws Exception {
		// Page range extras are passed as strings, as the page list sends them.
		Intent intent = new Intent("com.arcsoft.arcnote.PageList").setClass(RuntimeEnvironment.getApplication(), EditPage.class)
				.putExtra("workspacename", WS).putExtra("workspaceid", "1").putExtra("NoteTitle", "Note")
				.putExtra("start_page_index", "" + index).putExtra("end_page_index", "" + end)
				.putExtra("page_list_exist", true);
		EditPage editor = Robolectric.buildActivity(EditPage.class, intent).setup().get();
		EditView view = find(editor.getWindow().getDecorView());
		// Loaded means the view is cropping and the latest dialog, the progress dialog, is no
		// longer showing.
		until(() -> view.isCropping() && !ShadowDialog.getLatestDialog().isShowing());
		return editor;
	}

	private static void until(BooleanSupplier done) throws InterruptedException {
		// Up to 300 rounds, each moving the main looper's clock 50 ms and sleeping 10 ms; the
		// final assert fails the test if the condition never held.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	private static View byDescription(EditPage editor, int desc) {
		// Finds views whose content description equals the string resource.
		return byText(editor, desc, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
	}

	private static View byText(EditPage editor, int text, int flags) {
		ArrayList<View> found = new ArrayList<>();
		editor.getWindow().getDecorView().findViewsWithText(found, editor.getString(text), flags);
		// The first match; get(0) throws when nothing matched.
		return found.get(0);
	}

	/**
	 * Depth-first search for the first EditView, null when there is none.
	 */
	private static EditView find(View v) {
		if (v instanceof EditView) {
			return (EditView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditView e = find(((ViewGroup) v).getChildAt(i));
				if (e != null) {
					return e;
				}
			}
		}
		return null;
	}

	@Test
	public void editPageOpensRotatesTurnsGrayAppliesToAllAndSavesOnDone() throws Exception {
		// A second page for the apply-to-all step.
		PageListItem other = newPage(null);
		EditPage editor = openEditPage(0, 0);
		// The detected corners match the sheet drawn into the photo within 4 pixels.
		assertNear(TestPhotos.SHEET, page.getCropPoints(), 1, 4);

		ViewGroup rotate = (ViewGroup) byDescription(editor, R.string.desc_rotate);
		rotate.performClick();
		// Waits until the page is at 270 degrees and the rotate button's first child is enabled
		// again.
		until(() -> page.getRotateDegree() == 270 && rotate.getChildAt(0).isEnabled());
		((ViewGroup) editor.findViewById(1)).getChildAt(2).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the confirmation, the other page has the same rotation and enhance mode.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("applied to all pages", 270, other.getRotateDegree());
		assertEquals(page.getEnhanceMode(), other.getEnhanceMode());
		byDescription(editor, R.string.desc_enhance).performClick();
		byDescription(editor, R.string.desc_gray_enhance).performClick();
		View done = byDescription(editor, R.string.desc_edit_view_done_icon);
		// Presses done on every round until the editor is finishing.
		until(() -> {
			done.performClick();
			return editor.isFinishing();
		});

		// Gray is enhance mode 2.
		assertEquals(2, page.getEnhanceMode());
		Bitmap saved = BitmapFactory.decodeFile(page.getFilePath());
		// The saved crop is about 360 by 402, within 4 pixels.
		assertEquals(360, saved.getWidth(), 4);
		assertEquals(402, saved.getHeight(), 4);
		int paper = saved.getPixel(20, 20);
		// Equal red and blue channels show the paper was turned gray.
		assertEquals("gray", paper & 255, (paper >> 16) & 255);
		assertTrue("not whitened by High", TestPhotos.luma(saved, 20, 20) < 240);
		Bitmap thumb = BitmapFactory.decodeFile(page.getCachePath());
		// The list thumbnail is taller than wide after the turn.
		assertTrue(thumb.getHeight() > thumb.getWidth());
	}

	@Test
	public void backWithoutSavingKeepsThePage() throws Exception {
		EditPage editor = openEditPage(0, 0);
		// Copies the detected corners before editing so they can be compared after the back.
		Point[] detected = new Point[4];
		for (int i = 0; i < 4; i++) {
			detected[i] = new Point(page.getCropPoints()[i]);
		}
		ViewGroup rotate = (ViewGroup) byDescription(editor, R.string.desc_rotate);
		rotate.performClick();
		until(() -> page.getRotateDegree() == 270 && rotate.getChildAt(0).isEnabled());

		((ViewGroup) editor.findViewById(1)).getChildAt(0).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The negative button leaves without saving.
		until(editor::isFinishing);
		PageListItem kept = mgr.getPageItemByID(page.getID());
		// The stored page keeps rotation 0, no saved file and exactly the corners detected on
		// opening.
		assertEquals(0, kept.getRotateDegree());
		assertNull(kept.getFilePath());
		assertNear(new int[] { detected[0].x, detected[0].y, detected[1].x, detected[1].y, detected[2].x, detected[2].y,
				detected[3].x, detected[3].y }, kept.getCropPoints(), 1, 0);
	}

	@Test
	public void backAfterPickingAnotherPageKeepsTheFirst() throws Exception {
		newPage(null);
		// Opens the range of pages 0 to 1, then clicks the view with id 21 and waits for its
		// dialog to close.
		EditPage editor = openEditPage(0, 1);
		editor.findViewById(21).performClick();
		until(() -> !ShadowDialog.getLatestDialog().isShowing());
		((ViewGroup) editor.findViewById(1)).getChildAt(0).performClick();
		until(editor::isFinishing);
		// Leaving with back keeps the first page's detected corners.
		assertNear(TestPhotos.SHEET, mgr.getPageItemByID(page.getID()).getCropPoints(), 1, 4);
	}

	@Test
	public void fullFrameAndBackAndNothingToFind() throws Exception {
		EditPage editor = openEditPage(0, 0);
		View enlarge = (View) byText(editor, R.string.menu_full, View.FIND_VIEWS_WITH_TEXT).getParent();
		enlarge.performClick();
		// The full-frame toggle sets the whole 640 by 480 frame: (0,0), (0,480), (640,480),
		// (640,0); a second click restores the detected corners.
		assertNear(new int[] { 0, 0, 0, 480, 640, 480, 640, 0 }, page.getCropPoints(), 1, 4);
		enlarge.performClick();
		assertNear(TestPhotos.SHEET, page.getCropPoints(), 1, 4);

		PageListItem blank = newPage(null);
		openEditPage(1, 1);
		// A blank page opens with the whole frame as its crop.
		assertNear(new int[] { 0, 0, 0, 480, 640, 480, 640, 0 }, blank.getCropPoints(), 1, 4);
	}

	@Test
	public void rotateAndEnhanceModes() throws Exception {
		EditEngine engine = openInEditor(page);
		Bitmap plain = engine.getCurrentBitmap2();
		// The plain preview is RGB_565 and 512 wide.
		assertEquals(Bitmap.Config.RGB_565, plain.getConfig());
		assertEquals(512, plain.getWidth());
		engine.setEnhanceMode(1);
		// In mode 1 the clipped preview is nearly white at (10,10).
		Bitmap preview = engine.getClippedEnhancedBitmap(new Point[] { new Point(200, 100), new Point(300, 200) });
		assertTrue(TestPhotos.luma(preview, 10, 10) > 245);
		String saved = UTILS.generateFilePath(WS);
		engine.save(saved);
		// The saved file stays darker than 235 at (260,135), so the preview's mode is not written
		// into it.
		assertTrue("the preview's mode is not baked in", TestPhotos.luma(BitmapFactory.decodeFile(saved), 260, 135) < 235);

		Bitmap high = engine.enhance(1);
		Bitmap again = engine.enhance(1);
		int[] a = new int[high.getWidth() * high.getHeight()], b = new int[a.length], o = new int[a.length];
		high.getPixels(a, 0, high.getWidth(), 0, 0, high.getWidth(), high.getHeight());
		again.getPixels(b, 0, high.getWidth(), 0, 0, high.getWidth(), high.getHeight());
		// Mode 1 applied twice gives identical pixels, each time starting from the same photo.
		assertArrayEquals("applying a mode twice does not stack", a, b);
		assertTrue(TestPhotos.luma(high, 256, 150) > TestPhotos.luma(plain, 256, 150));
		// Mode 0 gives back exactly the plain pixels.
		engine.enhance(0).getPixels(b, 0, high.getWidth(), 0, 0, high.getWidth(), high.getHeight());
		plain.getPixels(o, 0, high.getWidth(), 0, 0, high.getWidth(), high.getHeight());
		assertArrayEquals("Normal gives the photo back", o, b);
		// At (5,5) the plain photo has more blue than red; in gray mode the two channels are
		// equal.
		int gray = engine.enhance(2).getPixel(5, 5), blue = plain.getPixel(5, 5);
		assertTrue((blue & 255) > ((blue >> 16) & 255));
		assertEquals(gray & 255, (gray >> 16) & 255);
		engine.enhance(0);

		Bitmap left = engine.rotate(270);
		// Turning the 512 by 384 preview by 270 degrees gives 384 by 512.
		assertEquals(384, left.getWidth());
		assertEquals(512, left.getHeight());
		int diff = 0;
		for (int x = 0; x < 512; x += 8) {
			for (int y = 0; y < 384; y += 8) {
				// Plain pixel (x, y) lands at (y, 511 - x) after a left turn; sampling every 8
				// pixels gives 64 by 48 points, whose average luma difference must be below 4.
				diff += Math.abs(TestPhotos.luma(plain, x, y) - TestPhotos.luma(left, y, 511 - x));
			}
		}
		assertTrue("a left turn", diff / (64 * 48) < 4);
		// The bitmap size reports the turned 640 by 480 photo as 480 by 640.
		assertEquals(new Point(480, 640), engine.getBmpSize());
	}

	@Test
	public void largeGalleryImageIsReducedOnImport() throws Exception {
		PageListItem item = new PageListItem(WS, true, 2);
		mgr.add(item);
		// A 4800 by 600 source image.
		item.setDesheltedCachePath(TestPhotos.write(UTILS.generateOriginalImagePath(WS), 4800, 600, null));
		Message[] result = new Message[1];
		LoadGalleryImageThread thread = new LoadGalleryImageThread();
		thread.init(item, WS, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Copies the message because the looper recycles it once handleMessage returns.
				result[0] = Message.obtain(msg);
			}
		});
		thread.start();
		// Joining first and then idling delivers the thread's message before the checks.
		thread.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, result[0].arg1);
		LoadGalleryMsgData data = (LoadGalleryMsgData) result[0].obj;
		Bitmap org = BitmapFactory.decodeFile(data.mOrgPath);
		// The original is reduced to 4096 by 512, keeping the 8 to 1 shape, and the edit cache is
		// 1024 wide.
		assertEquals(4096, org.getWidth());
		assertEquals(512, org.getHeight());
		assertEquals(1024, BitmapFactory.decodeFile(data.mEditCachePath).getWidth());
		assertTrue(new File(data.mCachePath).exists());
	}
}
