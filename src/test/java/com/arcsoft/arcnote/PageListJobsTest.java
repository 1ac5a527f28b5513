/*
 * Drives the note list and page list activities under Robolectric against a three-page note that
 * makeNote writes before each test. Each page is a solid-colour JPEG, so a thumbnail can be
 * identified by its centre pixel. Tests open the page list the way a tap on the note row does,
 * then check page order, drag reordering kept in the workspace database, deletion, sharing, saving
 * to Pictures, recreation while a new note is being made, and PDF sharing from the note list. The
 * controllers live in fields so close() can destroy whatever a test started before the note and
 * catalog managers are destroyed.
 */
package com.arcsoft.arcnote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.arcsoft.arcnote.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * A note of three pages in the note list: the page list's jobs, the list opened from the note as
 * the app does, and sharing the note as PDF from the note list's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class PageListJobsTest {
	/**
	 * Catalog that the test note is filed under; makeNote adds it before adding the note.
	 */
	private static final UUID OTHERS = UUID.fromString(PictureNoteGlobalDef.DEFAULT_CATEGORY_UUID_OTHERS);
	private Context ctx;
	private NoteListItem note;
	private String ws;
	/** Original photo of each page: red, green and blue. */
	private final List<String> photos = new ArrayList<String>();
	/**
	 * Built lazily by noteList(); stays null in tests that never touch the note list.
	 */
	private ActivityController<NoteListGP> notes;
	/**
	 * Set by open() or by a test directly; close() destroys it only if the test has not already
	 * done so.
	 */
	private ActivityController<PageList> pages;

	@Before
	public void makeNote() throws Exception {
		// Mounts storage first so the original image paths generated below can be written.
		UtilsTest.mountStorage();
		ctx = RuntimeEnvironment.getApplication();
		CatalogManager catalogs = CatalogManager.getInstance(ctx);
		catalogs.initialize();
		catalogs.addNewCatalog("Others", OTHERS, null);
		note = new NoteListItem();
		note.setNoteName("Trip");
		note.setCatalogUUID(OTHERS);
		NoteListManager.getInstance(ctx).addNoteItem(note);
		ws = UTILS.getStringFromUUID(note.getUUID());
		PageListManager mgr = PageListManager.instance(ws, ctx);
		// The shift gives 0xff0000 for i = 0, 0x00ff00 for i = 1 and 0x0000ff for i = 2, so pages
		// 1 to 3 are red, green and blue, sorted 1, 2, 3.
		for (int i = 0; i < 3; i++) {
			String path = UTILS.generateOriginalImagePath(ws);
			BufferedImage photo = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < 30; y++)
				for (int x = 0; x < 40; x++)
					photo.setRGB(x, y, 0xff0000 >> (8 * i));
			ImageIO.write(photo, "jpg", new File(path));
			mgr.add(new PageListItem(path, i + 1, ws));
			photos.add(path);
		}
		mgr.destroy();
		// open() polls until this many thumbnailed rows show, so the count must match the three
		// pages added.
		note.setPageNum(3);
		NoteListManager.getInstance(ctx).updateNoteItem(note);
	}

	@After
	public void close() {
		// The page list goes first, then the note list. A controller that was never built, or that
		// the test already destroyed as the drag test does, is skipped.
		for (ActivityController<?> c : new ActivityController<?>[] { pages, notes })
			if (c != null && !c.get().isDestroyed())
				c.pause().stop().destroy();
		NoteListManager.destroyAll();
		CatalogManager.destroyAll();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds the note list once per test and idles the main looper so its posted loading work runs
	 * before rows are searched.
	 */
	private NoteList noteList() {
		if (notes == null) {
			notes = Robolectric.buildActivity(NoteListGP.class).setup();
			idle();
		}
		return notes.get();
	}

	/**
	 * withText can return a view nested inside the row, so the loop climbs parents until it
	 * reaches the list's direct child, the view that the item click, the position lookup and the
	 * long press work on.
	 */
	static View noteRow(NoteList a) {
		NoteListView list = ViewerPages.find(a.getWindow().getDecorView(), NoteListView.class);
		View row = ViewerPages.withText(list, "Trip");
		while (row.getParent() != list)
			row = (View) row.getParent();
		return row;
	}

	/** Taps the note in the note list and starts the page list it asks for. */
	private PageList open() throws Exception {
		NoteList a = noteList();
		View row = noteRow(a);
		NoteListView list = (NoteListView) row.getParent();
		list.performItemClick(row, list.getPositionForView(row), 0);
		idle();
		// The tap must have started PageList for a result with the open-page-list request code.
		// That intent is replayed into a new controller, just as the app would receive it.
		ShadowActivity.IntentForResult start = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(PictureNoteGlobalDef.REQUEST_CODE_OPEN_PAGELIST, start.requestCode);
		pages = Robolectric.buildActivity(PageList.class, start.intent).setup();
		// Thumbnails appear asynchronously, so this sleeps 10 ms and idles the looper up to 500
		// times (about 5 s) until one thumbnailed row per page is shown.
		for (int i = 0; i < 500 && shown(pages.get()).size() < note.getPageNum(); i++) {
			Thread.sleep(10);
			idle();
		}
		return pages.get();
	}

	private static DragListView rows(PageList p) {
		return ViewerPages.find(p.getWindow().getDecorView(), DragListView.class);
	}

	/** Each row's page number and the main colour of its thumbnail, e.g. "01:R", for the rows with one. */
	private static List<String> shown(PageList p) {
		List<String> found = new ArrayList<String>();
		DragListView list = rows(p);
		// Rows without a thumbnail drawable are skipped, so the list can be shorter than the child
		// count. In the tests below, child positions run one ahead of page indices: child 2 is the
		// second page.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			ImageView thumb = (ImageView) ViewerPages.withDescription(row, p.getString(R.string.desc_page_list_thumbnail));
			if (thumb == null || thumb.getDrawable() == null)
				continue;
			Bitmap b = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
			// The centre pixel decides the letter: R only if red beats both green and blue,
			// otherwise G if green beats blue, else B. A red page's centre near (255, 0, 0) gives
			// R.
			int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
			int r = Color.red(c), g = Color.green(c), bl = Color.blue(c);
			String main = r > g && r > bl ? "R" : g > bl ? "G" : "B";
			// The page label is read from the row's view with id 2, for example 01.
			found.add(((TextView) row.findViewById(2)).getText() + ":" + main);
		}
		return found;
	}

	@Test
	public void openingANoteShowsItsPagesInOrder() throws Exception {
		PageList p = open();
		assertEquals(List.of("01:R", "02:G", "03:B"), shown(p));
	}

	@Test
	public void draggingAPageMovesItAndTheOrderIsKept() throws Exception {
		PageList p = open();
		DragListView list = rows(p);
		// Child 3 is the third, blue page, and the drag starts on its move handle.
		View third = list.getChildAt(3);
		View handle = ViewerPages.withDescription(third, p.getString(R.string.desc_move_page));
		int x = handle.getLeft() + handle.getWidth() / 2;
		// Event times are taken relative to now and increase, so each down, move and up sequence
		// forms one gesture.
		long t = SystemClock.uptimeMillis();
		// a drag the list's parent takes over leaves every page shown where it was
		touch(list, t - 100, MotionEvent.ACTION_DOWN, x, middle(list, 3));
		touch(list, t - 50, MotionEvent.ACTION_CANCEL, x, middle(list, 3));
		idle();
		assertTrue(list.getChildAt(3).isShown());
		// the third page's handle, drawn up over the second page to the first
		touch(list, t, MotionEvent.ACTION_DOWN, x, middle(list, 3));
		touch(list, t + 100, MotionEvent.ACTION_MOVE, x, middle(list, 2));
		touch(list, t + 200, MotionEvent.ACTION_MOVE, x, middle(list, 1));
		touch(list, t + 300, MotionEvent.ACTION_UP, x, middle(list, 1));
		idle();
		// Blue moved to the top pushes red and green down one place, and the labels are renumbered
		// 01 to 03 by position.
		assertEquals(List.of("01:B", "02:R", "03:G"), shown(p));

		Thread.sleep(600);
		p.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		assertTrue(p.isFinishing());
		pages.pause().stop().destroy();
		// The database is read only after the full destroy, and the reopened list must show the
		// same order: third, first, then second original file.
		assertEquals(List.of(name(2), name(0), name(1)), stored());
		assertEquals(List.of("01:B", "02:R", "03:G"), shown(open()));
	}

	/** A new note's page list recreated while its note is still being made comes back and makes it. */
	@Test
	public void aNewNoteRecreatedWhileBeingMadeComesBack() throws Exception {
		// AsyncTask work is captured instead of run, so the note-making task is still pending when
		// the activity is recreated.
		List<Runnable> making = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(making::add);
		Intent create = new Intent(ctx, PageList.class).putExtra("INTENT_bHasWorkSpace", false)
				.putExtra("catalog_id", PictureNoteGlobalDef.DEFAULT_CATEGORY_UUID_OTHERS);
		pages = Robolectric.buildActivity(PageList.class, create).setup().recreate();
		// Only the most recently queued task is run. Afterwards two notes exist: the one from
		// makeNote and the newly made one.
		making.get(making.size() - 1).run();
		idle();
		assertEquals(2, NoteListManager.getInstance(ctx).getCountOfNoteItemAll());
		assertFalse(pages.get().isFinishing());
	}

	@Test
	public void deletingAPageRemovesItsRowAndFiles() throws Exception {
		PageList p = open();
		// Child 2 is the second, green page, whose original is photos.get(1).
		menu(p, rows(p).getChildAt(2), R.string.menu_delete);
		assertEquals(p.getString(R.string.pic_delete_sure),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(new File(photos.get(1)).exists());
		assertEquals(List.of(name(0), name(2)), stored());
		// The remaining pages are relabelled by position, so blue becomes 02.
		assertEquals(List.of("01:R", "02:B"), shown(p));
		assertEquals(2, NoteListManager.getInstance(ctx).getNoteItemByID((int) note.getNoteID()).getPageNum());
	}

	@Test
	public void sharingAPageOffersItsImage() throws Exception {
		PageList p = open();
		menu(p, rows(p).getChildAt(2), R.string.menu_share);
		Intent chooser = shadowOf(p).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser title is the share_page string with the page number appended, here 2.
		assertEquals(p.getString(R.string.share_page) + 2, chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		assertEquals(photos.get(1), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
	}

	@Test
	public void savingAPageCopiesItToPicturesAndScansIt() throws Exception {
		PageList p = open();
		// The saved path is derived from the current time, so it is accepted for either timestamp
		// taken around the save in case a time unit rolls over between them.
		long before = System.currentTimeMillis();
		menu(p, rows(p).getChildAt(3), R.string.menu_save);
		long after = System.currentTimeMillis();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast sent is the media scan request, and its data path is the copied file.
		Intent scan = sent.get(sent.size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		String saved = scan.getData().getPath();
		assertTrue(saved, saved.equals(UTILS.getSavePicPathByDateFormat(before))
				|| saved.equals(UTILS.getSavePicPathByDateFormat(after)));
		// The copy must be byte-equal to the third page's original photo.
		assertArrayEquals(Files.readAllBytes(Paths.get(photos.get(2))), Files.readAllBytes(Paths.get(saved)));
		assertEquals(p.getString(R.string.save_pic_at, saved), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharingANoteAsPdfFromTheNoteListMenu() throws Exception {
		NoteList a = noteList();
		File pdf = new File(UTILS.getPDFFilePath("Trip", ws));
		menu(a, noteRow(a), R.string.pdf_share);
		// each message of the save, one at a time, as the dialog shows it
		List<String> seen = new ArrayList<String>();
		SavingProgress dialog = null;
		// Runs main-looper tasks one at a time for up to 3000 rounds, sleeping 5 ms when the
		// looper is idle so the background save can post more. Each time the start layout shows,
		// the percent text is recorded. The loop stops once the end layout is shown.
		for (int i = 0; i < 3000 && (dialog == null || !dialog.findViewById(R.id.endsave_layout).isShown()); i++) {
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(5);
				continue;
			}
			shadowOf(Looper.getMainLooper()).runOneTask();
			if (ShadowDialog.getLatestDialog() instanceof SavingProgress) {
				dialog = (SavingProgress) ShadowDialog.getLatestDialog();
				if (dialog.findViewById(R.id.startsave_layout).isShown())
					seen.add(text(dialog, R.id.progress_percent));
			}
		}
		// The first progress seen is 0%, at least one value from 1% to 99% follows, and at the end
		// the same field shows the file size instead.
		assertEquals("0%", seen.get(0));
		assertTrue(seen.toString(), seen.stream().anyMatch(p -> p.matches("[1-9]\\d?%")));
		assertEquals(pdf.getName(), text(dialog, android.R.id.message));
		assertEquals(FileUtils.formetFileSize((int) pdf.length()), text(dialog, R.id.progress_percent));
		dialog.findViewById(R.id.view_button).performClick();
		Intent view = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(pdf.getPath(), view.getData().getPath());

		// shared again, the unchanged note's file is offered as it is
		long written = pdf.lastModified() - 60000;
		pdf.setLastModified(written);
		menu(a, noteRow(a), R.string.pdf_share);
		// A single idle is enough here because the dialog opens directly in its finished state.
		idle();
		dialog = (SavingProgress) ShadowDialog.getLatestDialog();
		assertTrue(dialog.findViewById(R.id.endsave_layout).isShown());
		assertEquals(written, pdf.lastModified());
		dialog.findViewById(R.id.share_button).performClick();
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(pdf.getPath(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/**
	 * Turns an adapter position into a visible child index by subtracting the first visible
	 * position, then returns the row's vertical centre.
	 */
	private static int middle(DragListView list, int position) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		return (row.getTop() + row.getBottom()) / 2;
	}

	private static void touch(View v, long t, int action, int x, int y) {
		// Down time and event time are both t, with meta state 0. The event is recycled after
		// dispatch because obtain takes it from a pool.
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Long-presses row and picks the context menu's item with this title. */
	static void menu(Activity a, View row, int title) {
		// The long press must be handled. The context menu then shows as an alert dialog whose
		// list items are MenuItems, and every item with a matching title is clicked.
		assertTrue(row.performLongClick());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (a.getString(title).equals(((MenuItem) items.getItem(i)).getTitle().toString()))
				shadowOf(menu).clickOnItem(i);
	}

	/**
	 * File name only, without the directory, because that is how the stored Orgpath values
	 * compare.
	 */
	private String name(int page) {
		return new File(photos.get(page)).getName();
	}

	/** The note's page rows in their stored order. */
	private List<String> stored() {
		List<String> names = new ArrayList<String>();
		// Opens listfiles.db read-only from the workspace's database directory and orders Orgpath
		// by the sort column. try-with-resources closes both the cursor and the database.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(UTILS.getWorkSpaceDBDir(ws) + "listfiles.db", null,
				SQLiteDatabase.OPEN_READONLY);
				Cursor c = db.rawQuery("SELECT Orgpath FROM listfiles ORDER BY sort", null)) {
			while (c.moveToNext())
				names.add(c.getString(0));
		}
		return names;
	}
}
