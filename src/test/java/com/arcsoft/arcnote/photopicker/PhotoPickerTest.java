/*
 * Runs the PhotoPicker activity under Robolectric against the MediaStoreFixture store. The tests
 * cover the album grid, picking by tap, keys and select-all, the import limit, scanner broadcasts
 * and handing a pick back to a note's PageList. Helpers read private fields of GridViewSpecial by
 * reflection to find cells and detect loading, so these tests depend on those field names.
 * Selection lives in the PhotoSelectorManager singleton, which each test clears first. The static
 * import limit is restored after every test.
 */
package com.arcsoft.arcnote.photopicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.arcsoft.arcnote.NoteListItem;
import com.arcsoft.arcnote.NoteListManager;
import com.arcsoft.arcnote.PageList;
import com.arcsoft.arcnote.PageListItem;
import com.arcsoft.arcnote.PageListManager;
import com.arcsoft.arcnote.PhotoSelectorManager;
import com.arcsoft.arcnote.PictureNoteGlobalDef;
import com.arcsoft.arcnote.R;
import com.arcsoft.arcnote.UTILS;
import com.arcsoft.arcnote.photopicker.base.Util.MediaImageInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PhotoPickerTest {
	/**
	 * Set by openPicker; every helper looks up views in this activity.
	 */
	private PhotoPicker mPicker;
	/**
	 * JUnit builds a new instance per test, so this captures the limit before the test changes it.
	 */
	private final int mMaxImport = PictureNoteGlobalDef.MAX_GALLERY_IMPORT_COUNT;

	@After
	public void restoreLimit() {
		// The limit is static and would otherwise leak into later tests.
		PictureNoteGlobalDef.MAX_GALLERY_IMPORT_COUNT = mMaxImport;
	}

	/**
	 * Polls for up to 20 seconds. Each pass moves the main looper's clock 10 ms so posted and
	 * delayed work runs, checks the condition, then sleeps 5 ms so background threads can post
	 * results. Throws AssertionError on timeout.
	 */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (done.call()) {
				return;
			}
			Thread.sleep(5);
		}
		throw new AssertionError("timed out");
	}

	// As PageList's gallery button does: no extras.
	private void openPicker() throws Exception {
		openPicker(new Intent(RuntimeEnvironment.getApplication(), PhotoPicker.class));
	}

	private void openPicker(Intent intent) throws Exception {
		mPicker = Robolectric.buildActivity(PhotoPicker.class, intent).setup().get();
	}

	private List<String> albumTitles() throws Exception {
		// Cells are placed by their layout index, not child order, so titles come out in grid
		// order. The wait ends only when every index up to the highest is filled and none shows
		// the loading text. For example, children of index 2 and 0 give [t0, null, t2], which
		// keeps waiting.
		final ViewGroup grid = (ViewGroup) mPicker.findViewById(R.id.gridlist);
		final String loading = mPicker.getString(R.string.loading);
		final List<String> titles = new ArrayList<String>();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				titles.clear();
				for (int i = 0; i < grid.getChildCount(); i++) {
					View cell = grid.getChildAt(i);
					int index = ((HorGridList.LayoutParams) cell.getLayoutParams()).index;
					while (titles.size() <= index) {
						titles.add(null);
					}
					titles.set(index, ((TextView) cell.findViewById(R.id.title)).getText().toString());
				}
				return titles.size() > 0 && !titles.contains(null) && !titles.contains(loading);
			}
		});
		return titles;
	}

	/**
	 * Returns null when no laid-out child has that index.
	 */
	private View albumCell(int index) {
		ViewGroup grid = (ViewGroup) mPicker.findViewById(R.id.gridlist);
		for (int i = 0; i < grid.getChildCount(); i++) {
			View cell = grid.getChildAt(i);
			if (((HorGridList.LayoutParams) cell.getLayoutParams()).index == index) {
				return cell;
			}
		}
		return null;
	}

	/**
	 * The match is by prefix, so "Trip" opens "Trip (4)". Every matching cell is clicked, not just
	 * the first.
	 */
	private void openAlbum(String title) throws Exception {
		ViewGroup grid = (ViewGroup) mPicker.findViewById(R.id.gridlist);
		for (int i = 0; i < grid.getChildCount(); i++) {
			View cell = grid.getChildAt(i);
			if (((TextView) cell.findViewById(R.id.title)).getText().toString().startsWith(title)) {
				cell.findViewById(R.id.relative_item).performClick();
			}
		}
		// Task by task, so that the album's selected count, counted next, is not in yet.
		GridViewSpecial gvs = (GridViewSpecial) mPicker.findViewById(R.id.grid);
		long end = System.currentTimeMillis() + 20000;
		// Only one main-looper task runs per pass. When the looper is idle, the test sleeps so
		// background work can post. The whole wait asserts within 20 seconds.
		while (!field(gvs, "mRunning").equals(Boolean.TRUE)) {
			assertTrue(System.currentTimeMillis() < end);
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(5);
			} else {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
	}

	/**
	 * Only fields declared on the object's own class are found, not inherited ones.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	// A finger tap on the middle of the cell of index.
	private void tap(int index) throws Exception {
		GridViewSpecial gvs = (GridViewSpecial) mPicker.findViewById(R.id.grid);
		int perLine = (Integer) field(gvs, "mPerLine");
		int cell = (Integer) field(gvs, "mCellSize");
		int spacing = (Integer) field(gvs, "mSpacing");
		// Example: perLine 3 and index 4 give column 1 and row 1. With cell 100, spacing 10 and
		// start padding 5, x = 5 + 110 + 50 = 165 and y = 10 + 110 + 50 - scrollY = 170 - scrollY.
		float x = (Integer) field(gvs, "mStartPadding") + (index % perLine) * (cell + spacing) + cell / 2f;
		float y = spacing + (index / perLine) * (cell + spacing) + cell / 2f - gvs.getScrollY();
		long now = SystemClock.uptimeMillis();
		gvs.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up event shares the down's start time and point, 50 ms later, with no move between.
		// Idling afterwards runs what the grid posted.
		gvs.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * File names are listed in the order the manager's map yields them; the expected lists below
	 * follow the order of picking.
	 */
	private static List<String> selectedPaths() {
		List<String> paths = new ArrayList<String>();
		for (MediaImageInfo info : PhotoSelectorManager.getInstance().getSelectedPhotos().values()) {
			paths.add(new File(info.dataPath).getName());
		}
		return paths;
	}

	@Test
	public void pickPhotosFromAlbums() throws Exception {
		MediaStoreFixture media = new MediaStoreFixture();
		// Gives the storage root 100000 blocks with 50000 free and available, so space checks find
		// room.
		ShadowStatFs.registerStats(media.folder(""), 100000, 50000, 50000);
		File camera = media.folder("DCIM/Camera");
		File trip = media.folder("Pictures/Trip");
		// Trip's dates make newest first t2 (3000), gone (2000), t1 (1000), t3 (500); gone.jpg has
		// a row but no file.
		media.add(camera, "c1.jpg", 64, 48, 100, false);
		media.add(camera, "c2.jpg", 64, 48, 200, false);
		media.add(trip, "t1.jpg", 640, 480, 1000, false);
		media.add(trip, "t2.jpg", 64, 48, 3000, false);
		media.add(trip, "gone.jpg", 64, 48, 2000, true);
		media.add(trip, "t3.jpg", 48, 64, 500, false);
		media.add(media.folder("Download"), "d1.png", 32, 32, 50, false);
		PhotoSelectorManager.getInstance().clearSelectedPhotos();
		// A limit of 3 makes the camera album's tap below fail once three photos are picked.
		PictureNoteGlobalDef.MAX_GALLERY_IMPORT_COUNT = 3;

		openPicker();
		List<String> albums = albumTitles();
		// Camera is first and uses the camera_images string. Trip counts 4 because the missing
		// file's row is included.
		assertEquals(3, albums.size());
		assertEquals(mPicker.getString(R.string.camera_images) + " (2)", albums.get(0));
		assertTrue(albums.contains("Trip (4)"));
		assertTrue(albums.contains("Download (1)"));

		assertTrue(((PhotoPickerItem) albumCell(0).findViewById(R.id.thumbnail)).getDrawable()
				instanceof BitmapDrawable);

		// Trip, newest first: t2, gone, t1, t3. The missing file cannot be picked.
		openAlbum("Trip");
		final GridViewSpecial gvs = (GridViewSpecial) mPicker.findViewById(R.id.grid);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Waits until all four Trip cells, the missing one included, have an entry in the
				// thumbnail map.
				return ((Map<?, ?>) field(gvs, "mThumbs")).size() == 4;
			}
		});
		tap(0);
		tap(1);
		// Index 1 is gone.jpg and stays unpicked.
		assertEquals(List.of("t2.jpg"), selectedPaths());
		// A second tap on the same cell unpicks it.
		tap(0);
		assertTrue(selectedPaths().isEmpty());
		View selectAll = mPicker.findViewById(R.id.title_bar_select_all);
		selectAll.performClick();
		// Select-all walks newest first and skips the missing file.
		assertEquals(List.of("t2.jpg", "t1.jpg"), selectedPaths());
		// Draws the grid with two marked cells, which runs its drawing code over the selection.
		gvs.draw(new Canvas(Bitmap.createBitmap(gvs.getWidth(), gvs.getHeight(), Bitmap.Config.ARGB_8888)));
		selectAll.performClick();
		assertTrue(selectedPaths().isEmpty());

		// Keys: the first arrow marks t2, enter clicks it.
		tap(2);
		// Per the comment above, the arrow moves the mark to the first cell, t2, and enter picks
		// it after t1.
		gvs.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
		gvs.onKeyDown(KeyEvent.KEYCODE_ENTER, null);
		tap(3);
		assertEquals(List.of("t1.jpg", "t2.jpg", "t3.jpg"), selectedPaths());

		// Back to the albums: Trip shows its badge; the limit holds in the camera album.
		mPicker.findViewById(R.id.title_bar_back).performClick();
		List<String> titles = albumTitles();
		TextView badge = (TextView) albumCell(titles.indexOf("Trip (4)")).findViewById(R.id.select_num);
		// The badge reads selected over total: three of Trip's four rows.
		assertEquals("3/4", badge.getText().toString());
		// Select-all at once on reopening, while the album's selected count may still be unknown:
		// nothing new can be added (the missing file is skipped) and the walk ends with the list.
		PictureNoteGlobalDef.MAX_GALLERY_IMPORT_COUNT = 10;
		openAlbum("Trip");
		selectAll.performClick();
		assertEquals(List.of("t1.jpg", "t2.jpg", "t3.jpg"), selectedPaths());
		// Back to 3 for the camera album, where three photos are already picked.
		PictureNoteGlobalDef.MAX_GALLERY_IMPORT_COUNT = 3;
		mPicker.findViewById(R.id.title_bar_back).performClick();
		albumTitles();
		openAlbum(mPicker.getString(R.string.camera_images));
		tap(0);
		// The refused tap shows a toast built from PHOTO_MAX_NUM, not from the import limit, and
		// leaves the three picks.
		assertEquals(mPicker.getString(R.string.err_too_many_photos, PictureNoteGlobalDef.PHOTO_MAX_NUM),
				ShadowToast.getTextOfLatestToast());
		assertEquals(3, selectedPaths().size());

		// Done ends the picker with RESULT_OK but leaves the selection in the manager.
		mPicker.findViewById(R.id.title_bar_done).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(mPicker).getResultCode());
		assertTrue(mPicker.isFinishing());
		assertEquals(List.of("t1.jpg", "t2.jpg", "t3.jpg"), selectedPaths());
	}

	@Test
	public void scanningHidesAlbumsAndDropsGoneSelections() throws Exception {
		MediaStoreFixture media = new MediaStoreFixture();
		File trip = media.folder("Pictures/Trip");
		media.add(trip, "t1.jpg", 64, 48, 1000, false);
		media.add(trip, "t2.jpg", 64, 48, 2000, false);
		PhotoSelectorManager.getInstance().clearSelectedPhotos();
		openPicker();
		assertEquals(List.of("Trip (2)"), albumTitles());
		openAlbum("Trip");
		tap(0);
		tap(1);
		mPicker.findViewById(R.id.title_bar_back).performClick();
		albumTitles();

		new File(trip, "t2.jpg").delete();
		// The broadcasts carry the storage root as their data URI.
		Uri storage = Uri.fromFile(media.folder(""));
		mPicker.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_STARTED, storage));
		final View noImages = mPicker.findViewById(R.id.no_images);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return noImages.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(List.of("t1.jpg"), selectedPaths());
		// The provider row for t2 remains, so Trip still counts two after the scan.
		mPicker.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, storage));
		assertEquals(List.of("Trip (2)"), albumTitles());
	}

	/**
	 * Searches depth first and returns the first view with that content description, or null.
	 */
	private static View findByDescription(View v, CharSequence desc) {
		if (desc.equals(v.getContentDescription())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findByDescription(((ViewGroup) v).getChildAt(i), desc);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	// The gallery button of the note's page list starts the picker for result 8193; the list
	// stops behind it.
	private ShadowActivity.IntentForResult pickFrom(ActivityController<PageList> list) throws Exception {
		findByDescription(list.get().getWindow().getDecorView(),
				list.get().getString(R.string.desc_add_from_gallery)).performClick();
		// The list must have asked for a result with the gallery request code.
		ShadowActivity.IntentForResult pick = shadowOf(list.get()).getNextStartedActivityForResult();
		assertEquals(PictureNoteGlobalDef.REQUEST_CODE_OPEN_GALLARY, pick.requestCode);
		// Stops the list as the launch of another activity would, before the picker is built from
		// the same intent.
		list.pause().stop();
		openPicker(pick.intent);
		albumTitles();
		openAlbum("Trip");
		return pick;
	}

	// The picker's result reaches the list as it comes back to the front.
	private void returnTo(ActivityController<PageList> list, ShadowActivity.IntentForResult pick) {
		// Follows the platform order: restart, then the result, then resume. The result intent is
		// null, so only the result code travels.
		list.restart();
		shadowOf(list.get()).receiveResult(pick.intent, shadowOf(mPicker).getResultCode(), null);
		list.resume();
	}

	@Test
	public void notePagesFromPickedPhotos() throws Exception {
		MediaStoreFixture media = new MediaStoreFixture();
		ShadowStatFs.registerStats(media.folder(""), 100000, 50000, 50000);
		File trip = media.folder("Pictures/Trip");
		media.add(trip, "t1.jpg", 640, 480, 1000, false);
		media.add(trip, "t2.jpg", 320, 240, 3000, false);
		NoteListItem note = new NoteListItem();
		note.setNoteName("Trip");
		note.setPDFSize("pdf_size_b5_lanscape");
		NoteListManager.getInstance(RuntimeEnvironment.getApplication()).addNoteItem(note);
		String ws = UTILS.getStringFromUUID(note.getUUID());
		PageListManager pages = PageListManager.instance(ws, RuntimeEnvironment.getApplication());
		pages.initPageItemsFromDB();
		// The first page gets a real 300x400 JPEG on disk, saved through the manager before the
		// activity opens.
		PageListItem first = new PageListItem(UTILS.generateOriginalImagePath(ws), 1, ws);
		String path = UTILS.generateFilePath(ws);
		ImageIO.write(new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB), "jpg", new File(path));
		first.setFilePath(path);
		pages.add(first);
		pages.destroy();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PageList.class)
				.putExtra("INTENT_bHasWorkSpace", true).putExtra("NoteTitle", "Trip")
				.putExtra("workspacename", ws).putExtra("workspaceid", String.valueOf(note.getNoteID()));
		ActivityController<PageList> list = Robolectric.buildActivity(PageList.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// Keeps the list's page manager to count pages after each pick.
		pages = PageListManager.instanceNotCount(ws, list.get());

		// A pick left with Back brings nothing and clears the selection.
		ShadowActivity.IntentForResult pick = pickFrom(list);
		tap(0);
		mPicker.findViewById(R.id.title_bar_back).performClick();
		// Back on the grid returns to the albums, and the key up leaves the picker with
		// RESULT_CANCELED.
		mPicker.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(mPicker).getResultCode());
		returnTo(list, pick);
		assertTrue(selectedPaths().isEmpty());
		assertEquals(1, pages.getPageNum());

		// t2 is the newest, so it comes first: pick t1, then t2; Done adds them in that order.
		pick = pickFrom(list);
		tap(1);
		tap(0);
		mPicker.findViewById(R.id.title_bar_done).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(mPicker).getResultCode());
		returnTo(list, pick);
		final PageListManager added = pages;
		// Waits until both new pages exist and have finished loading.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return added.getPageNum() == 3 && !added.getPageItemByIndex(1).isImportedWaitLoading()
						&& !added.getPageItemByIndex(2).isImportedWaitLoading();
			}
		});
		assertTrue(selectedPaths().isEmpty());
		String[] picked = { "t1.jpg", "t2.jpg" };
		for (int i = 1; i < 3; i++) {
			PageListItem page = pages.getPageItemByIndex(i);
			// Page 1 holds t1 and page 2 holds t2, each a byte-for-byte copy of the picked file,
			// along with a cache file.
			assertArrayEquals(Files.readAllBytes(new File(trip, picked[i - 1]).toPath()),
					Files.readAllBytes(new File(page.getOrgialFilePath()).toPath()));
			assertTrue(new File(page.getCachePath()).isFile());
		}
		// Then each page is cropped and enhanced in the background.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !added.getPageItemByIndex(1).isNeedAutoCrop() && !added.getPageItemByIndex(2).isNeedAutoCrop();
			}
		});
		// Once cropping ends, the processed file of the last page exists.
		assertTrue(new File(pages.getPageItemByIndex(2).getFilePath()).isFile());
	}
}
