/*
 * Drives the note list screen under Robolectric against real managers and files on the mounted
 * storage. Each test seeds catalogs and notes through CatalogManager and NoteListManager, starts
 * NoteListGP through a controller, then acts on views found by walking the decor view and checks
 * both the screen and the stored state. Dialogs are reached as the latest one shown, so the
 * helpers always act on whichever dialog opened last. After each test the activity is torn down
 * and both managers are reset with destroyAll, so state loaded in one test is not reused by the
 * next.
 */
package com.arcsoft.arcnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.arcsoft.arcnote.utils.ScaleUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The note list (started as NoteListGP): notes by month, list and grid, catalogs and notes. */
@RunWith(RobolectricTestRunner.class)
public class NoteListTest {
	/**
	 * Fixed UUID of the default "Others" catalog; the installed sample notes and the new-note
	 * intent both carry it, as the tests check.
	 */
	private static final UUID OTHERS = UUID.fromString(PictureNoteGlobalDef.DEFAULT_CATEGORY_UUID_OTHERS);
	/**
	 * Milliseconds in a day, used with getUnixTimeGMT; 40 * DAY is longer than any month, so a
	 * note dated that far back always lands in a different month group.
	 */
	private static final long DAY = 24L * 3600 * 1000;
	private Context ctx;
	/**
	 * Set by start(); a test that restarts the screen replaces it, so close() only ever tears down
	 * the latest activity.
	 */
	private ActivityController<NoteListGP> controller;

	@Before
	public void mount() {
		UtilsTest.mountStorage();
		ctx = RuntimeEnvironment.getApplication();
	}

	@After
	public void close() {
		// Skips the lifecycle calls when the latest activity is already destroyed.
		if (controller != null && !controller.get().isDestroyed())
			controller.pause().stop().destroy();
		// Resetting both managers here means the next test reloads its notes and catalogs from
		// what it writes itself.
		NoteListManager.destroyAll();
		CatalogManager.destroyAll();
	}

	/** What StartPage does on a first install: default.zip unpacked into the data root. */
	private long install() throws Exception {
		// Reads default.zip from the test classpath and writes each entry under the data root by
		// its entry name.
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("default.zip");
				ZipInputStream zip = new ZipInputStream(in)) {
			ZipEntry e;
			byte[] buf = new byte[4096];
			while ((e = zip.getNextEntry()) != null) {
				File out = new File(UTILS.getRootDir() + e.getName());
				// Entries can sit in sub-folders, so the parent folders are made before the file
				// is opened.
				out.getParentFile().mkdirs();
				try (FileOutputStream os = new FileOutputStream(out)) {
					// Copies in 4 KB chunks; read returns -1 at the end of the entry, which ends
					// the loop.
					for (int n; (n = zip.read(buf)) > 0;)
						os.write(buf, 0, n);
				}
			}
		}
		// The install time stored in the application is what the sample notes' dates are derived
		// from, as the first test checks.
		long time = UTILS.getUnixTimeGMT();
		ExitApplication app = (ExitApplication) ctx;
		app.setFirstInstall(true);
		app.setInstallTime(time);
		return time;
	}

	/**
	 * Adds a note through NoteListManager with create and last-edit time both set to createTime;
	 * addNoteItem returning false fails the test.
	 */
	private NoteListItem note(String name, UUID catalog, long createTime) {
		NoteListManager mgr = NoteListManager.getInstance(ctx);
		NoteListItem item = new NoteListItem();
		item.setNoteName(name);
		item.setCatalogUUID(catalog);
		item.setCreatTime(createTime);
		item.setLastEditTime(createTime);
		assertTrue(mgr.addNoteItem(item));
		// Makes the note's workspace folder with a cache sub-folder, so the delete tests can check
		// that the folder is removed.
		new File(UTILS.getWorkSpaceDir(UTILS.getStringFromUUID(item.getUUID())) + "cache").mkdirs();
		return item;
	}

	private CatalogItem catalog(String name, UUID parent) {
		CatalogManager mgr = CatalogManager.getInstance(ctx);
		// initialize runs before addNewCatalog so the manager has loaded its list first.
		mgr.initialize();
		return mgr.addNewCatalog(name, UUID.randomUUID(), parent);
	}

	private NoteListGP start() {
		// setup takes the activity through create, start and resume; the idle then runs posted
		// work so the list is filled before any assertion.
		controller = Robolectric.buildActivity(NoteListGP.class).setup();
		idle();
		return controller.get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first, each parent tested before its children, so find returns the first match in that
	 * order and null when nothing matches.
	 */
	private static List<View> all(View root, Predicate<View> p) {
		List<View> found = new ArrayList<View>();
		if (p.test(root))
			found.add(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				found.addAll(all(((ViewGroup) root).getChildAt(i), p));
		return found;
	}

	private static View find(View root, Predicate<View> p) {
		List<View> found = all(root, p);
		return found.isEmpty() ? null : found.get(0);
	}

	private static Predicate<View> text(String s) {
		// Whole-text match: "Others" does not match a view showing "Others(3)".
		return v -> v instanceof TextView && s.equals(((TextView) v).getText().toString());
	}

	private static View root(NoteList a) {
		return a.getWindow().getDecorView();
	}

	/** A catalog row's control of the given kind ("shelf_delete", "shelf_edit", ...). */
	private static View shelf(NoteList a, String kind, UUID uuid) {
		// Both tags must match: the control kind and the catalog UUID, so each row's name, edit
		// and delete controls are told apart.
		return find(root(a), v -> kind.equals(v.getTag(R.id.tag_category_view_type))
				&& uuid.equals(v.getTag(R.id.tag_category_uuid)));
	}

	/**
	 * Names in tree order of the list view; it works only while the list, not the grid, is on
	 * screen.
	 */
	private static List<String> listedNames(NoteList a) {
		List<String> names = new ArrayList<String>();
		NoteListView list = (NoteListView) find(root(a), v -> v instanceof NoteListView);
		for (View v : all(list, v -> v.getId() == R.id.note_list_name))
			names.add(((TextView) v).getText().toString());
		return names;
	}

	private static NameInputDialog nameDialog() {
		// Casts the latest dialog, so it must be called right after a name dialog opened.
		return (NameInputDialog) ShadowDialog.getLatestDialog();
	}

	private static void enterName(String name) {
		NameInputDialog dlg = nameDialog();
		// Sets the text, presses the register button and idles so the outcome, a dismissed dialog
		// or a toast, is visible to the caller.
		dlg.mEditText.setText(name);
		dlg.findViewById(R.id.register).performClick();
		idle();
	}

	private static void confirm() {
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		// Presses the positive button of the latest AlertDialog and runs what it posts.
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void firstInstallShowsTheSampleNotesDatedAtInstall() throws Exception {
		long time = install();
		NoteList a = start();
		// getNoteItemsAll returns one list per month; the three samples share one month.
		List<ArrayList<NoteListItem>> months = NoteListManager.getInstance(ctx).getNoteItemsAll();
		assertEquals(1, months.size());
		ArrayList<NoteListItem> notes = months.get(0);
		assertEquals(3, notes.size());
		for (NoteListItem n : notes) {
			// Each sample note's create time is the install time plus its note ID minus one: note
			// 1 gets exactly the install time, note 3 gets it plus 2.
			assertEquals(time + n.getNoteID() - 1, n.getCreatTime());
			assertEquals(OTHERS, n.getCatalogUUID());
			assertTrue(new File(n.getCacheFullPath(UTILS.getCurrentUserPath())).exists());
		}
		// The all-notes label carries the note count in parentheses, here "(3)".
		assertNotNull(find(root(a), text(ctx.getString(R.string.all_notes) + "(3)")));
		assertNotNull(find(root(a), text("Others")));
		// the covers are decoded in the background to the loader's size and shown
		int coverWidth = ScaleUtils.scale(PictureNoteGlobalDef.GRID_IMAGE_WIDTH_Vaule);
		Predicate<View> cover = v -> v.getId() == R.id.note_list_image
				&& ((ImageView) v).getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap().getWidth() == coverWidth;
		// Polls up to 500 times with a 10 ms sleep and a looper idle, about five seconds, until
		// all three covers are shown.
		for (int i = 0; i < 500 && all(root(a), cover).size() < 3; i++) {
			Thread.sleep(10);
			idle();
		}
		assertEquals(3, all(root(a), cover).size());
		// Opens one sample workspace's listfiles.db directly; all 8 rows must carry the install
		// time as their create time.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				UTILS.getWorkSpaceDBDir("e2f6e829-80b6-4150-810f-e0148f489511") + "listfiles.db", null, 0);
		Cursor c = db.rawQuery("SELECT create_time FROM listfiles", null);
		assertEquals(8, c.getCount());
		while (c.moveToNext())
			assertEquals(time, c.getLong(0));
		c.close();
		db.close();
	}

	@Test
	public void browsesByMonthAsListOrGridAndRemembersTheChoice() {
		catalogs();
		long now = UTILS.getUnixTimeGMT();
		NoteListItem older = note("Older", OTHERS, now - 40 * DAY);
		note("Newer", OTHERS, now);
		NoteList a = start();
		List<ArrayList<NoteListItem>> months = NoteListManager.getInstance(ctx).getNoteItemsAll();
		assertEquals(2, months.size());
		for (ArrayList<NoteListItem> month : months)
			assertNotNull(find(root(a), text(month.get(0).getCreateMonthDate())));
		// The newest note is listed first.
		assertEquals(List.of("Newer", "Older"), listedNames(a));

		// Clicking the second child of the view with id 2 switches the screen from list to grid.
		View toggle = ((ViewGroup) a.findViewById(2)).getChildAt(1);
		toggle.performClick();
		idle();
		assertNull(find(root(a), v -> v instanceof NoteListView));
		NoteGridView grid = (NoteGridView) find(root(a), v -> v instanceof NoteGridView);
		assertEquals(2, all(grid, v -> v.getId() == R.id.note_grid_name).size());
		// a row reused for the other month's note shows that note's date
		View row = find(grid, text("Newer"));
		while (row.getParent() != grid)
			row = (View) row.getParent();
		// Asks the adapter for the item two positions further on, passing this row as the recycled
		// view, so the row is rebound to the other month's note and its date text must change.
		grid.getAdapter().getView(grid.getPositionForView(row) + 2, row, grid);
		assertNotNull(find(row, text(UTILS.getDateFormat(older.getCreatTime(), ctx))));
		// The grid choice is saved under isGridView in the SettingFile preferences.
		assertTrue(ctx.getSharedPreferences("SettingFile", 0).getBoolean("isGridView", false));

		// Destroying and starting a new activity shows the saved choice is read back: the grid
		// appears again.
		controller.pause().stop().destroy();
		a = start();
		assertNotNull(find(root(a), v -> v instanceof NoteGridView));
	}

	/**
	 * Adds "Others" under its fixed UUID and a "Work" catalog under a random one, and returns
	 * "Work".
	 */
	private CatalogItem catalogs() {
		CatalogManager mgr = CatalogManager.getInstance(ctx);
		mgr.initialize();
		mgr.addNewCatalog("Others", OTHERS, null);
		return mgr.addNewCatalog("Work", UUID.randomUUID(), null);
	}

	private static File folder(NoteListItem n) {
		return new File(UTILS.getWorkSpaceDir(UTILS.getStringFromUUID(n.getUUID())));
	}

	@Test
	public void catalogsAreFilteredCreatedRenamedAndDeletedWithTheirNotes() {
		CatalogItem work = catalogs();
		CatalogItem sub = catalog("Sub", work.getUUID());
		NoteListItem other = note("Other", OTHERS, UTILS.getUnixTimeGMT());
		NoteListItem w = note("W", work.getUUID(), UTILS.getUnixTimeGMT());
		NoteListItem s = note("S", sub.getUUID(), UTILS.getUnixTimeGMT());
		NoteList a = start();
		CatalogManager mgr = CatalogManager.getInstance(ctx);

		// filter from the drawer
		((View) shelf(a, "shelf_name", work.getUUID()).getParent()).performClick();
		idle();
		assertEquals(List.of("W", "S"), listedNames(a));
		((View) a.findViewById(102).getParent()).performClick();
		idle();
		assertEquals(3, listedNames(a).size());

		// create; a duplicate name is refused, also after a first catalog was made
		View create = (View) find(root(a), text(ctx.getString(R.string.create))).getParent();
		create.performClick();
		enterName("Trips");
		assertFalse(nameDialog().isShowing());
		assertNotNull(shelf(a, "shelf_name", findCatalog(mgr, "Trips")));
		create.performClick();
		enterName("Trips");
		// A second catalog with the same name is refused: the dialog stays open and the same-name
		// toast shows.
		assertTrue(nameDialog().isShowing());
		assertEquals(ctx.getString(R.string.same_name_shelf), ShadowToast.getTextOfLatestToast());
		nameDialog().dismiss();

		// rename in edit mode
		((View) find(root(a), text(ctx.getString(R.string.title_edit))).getParent()).performClick();
		// The edit control is used after the title-edit item turned on edit mode; the dialog
		// starts with the catalog's current name.
		shelf(a, "shelf_edit", work.getUUID()).performClick();
		assertEquals("Work", nameDialog().mEditText.getText().toString());
		// "Trips" already exists, so the rename keeps the dialog open; "Job" is then accepted.
		enterName("Trips");
		assertTrue(nameDialog().isShowing());
		enterName("Job");
		assertFalse(nameDialog().isShowing());
		assertEquals("Job", mgr.getCatalogItemByUUID(UTILS.getStringFromUUID(work.getUUID())).getName());

		// delete: the catalog, its sub-catalog, their notes and folders go
		shelf(a, "shelf_delete", work.getUUID()).performClick();
		confirm();
		assertNull(mgr.getCatalogItemByUUID(UTILS.getStringFromUUID(work.getUUID())));
		assertNull(mgr.getCatalogItemByUUID(UTILS.getStringFromUUID(sub.getUUID())));
		NoteListManager notes = NoteListManager.getInstance(ctx);
		assertEquals(1, notes.getCountOfNoteItemAll());
		assertNotNull(notes.getNoteItemByID((int) other.getNoteID()));
		assertFalse(folder(w).exists());
		assertFalse(folder(s).exists());
		assertTrue(folder(other).exists());
		assertEquals(List.of("Other"), listedNames(a));

		// leaving the screen ends edit mode, and the menu shows it on return
		controller.pause().resume();
		assertNotNull(find(root(a), text(ctx.getString(R.string.title_edit))));
	}

	/**
	 * Returns the UUID of the first catalog with that name, or null when there is none.
	 */
	private static UUID findCatalog(CatalogManager mgr, String name) {
		for (CatalogItem c : mgr.getNoteshelfList())
			if (name.equals(c.getName()))
				return c.getUUID();
		return null;
	}

	private static View listRow(NoteList a, String name) {
		NoteListView list = (NoteListView) find(root(a), v -> v instanceof NoteListView);
		View row = find(list, text(name));
		// Climbs from the name text to the row that is a direct child of the list, the view the
		// list's click methods expect.
		while (row.getParent() != list)
			row = (View) row.getParent();
		return row;
	}

	@Test
	public void notesAreCreatedOpenedRenamedMovedAndDeleted() throws Exception {
		CatalogItem work = catalogs();
		NoteListItem n = note("Trip", OTHERS, UTILS.getUnixTimeGMT());
		NoteList a = start();
		NoteListManager notes = NoteListManager.getInstance(ctx);

		// new: the page list opens for a new workspace in "Others" and makes the note
		((View) a.findViewById(52).getParent()).performClick();
		Intent create = shadowOf(a).getNextStartedActivity();
		assertEquals(PageList.class.getName(), create.getComponent().getClassName());
		assertFalse(create.getBooleanExtra("INTENT_bHasWorkSpace", true));
		assertEquals(PictureNoteGlobalDef.DEFAULT_CATEGORY_UUID_OTHERS, create.getStringExtra("catalog_id"));
		// Building PageList with that intent makes the note; the poll waits up to about five
		// seconds for the count to reach 2.
		Robolectric.buildActivity(PageList.class, create).setup();
		for (int i = 0; i < 500 && notes.getCountOfNoteItemAll() < 2; i++) {
			Thread.sleep(10);
			idle();
		}
		assertEquals(2, notes.getCountOfNoteItemAll());
		// Pause and resume make the list reload and show the new note.
		controller.pause().resume();
		idle();
		assertEquals(2, listedNames(a).size());

		// open
		View row = listRow(a, "Trip");
		NoteListView list = (NoteListView) row.getParent();
		// An item click opens PageList with the note's UUID string as workspacename and its note
		// ID, as a string, as workspaceid.
		list.performItemClick(row, list.getPositionForView(row), 0);
		idle();
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(PageList.class.getName(), open.getComponent().getClassName());
		assertEquals(UTILS.getStringFromUUID(n.getUUID()), open.getStringExtra("workspacename"));
		assertEquals(String.valueOf(n.getNoteID()), open.getStringExtra("workspaceid"));

		// rename from the note's menu; an empty name is refused
		assertTrue(listRow(a, "Trip").performLongClick());
		a.onContextItemSelected(new RoboMenuItem(R.id.menu_note_rename));
		// A name of only a space is refused with the empty-name toast.
		enterName(" ");
		assertEquals(ctx.getString(R.string.null_note), ShadowToast.getTextOfLatestToast());
		enterName("Journey");
		assertFalse(nameDialog().isShowing());
		assertTrue(listedNames(a).contains("Journey"));

		// move to another catalog
		assertTrue(listRow(a, "Journey").performLongClick());
		a.onContextItemSelected(new RoboMenuItem(R.id.menu_note_moveto));
		// Clicking "Work" in the move dialog moves the note; the stored row keeps the new title
		// and gets Work's UUID.
		find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), text("Work")).performClick();
		idle();
		assertEquals(work.getUUID(), notes.getNoteItemByID((int) n.getNoteID()).getCatalogUUID());
		Cursor saved = stored(n);
		assertEquals("Journey", saved.getString(0));
		assertEquals(UTILS.getStringFromUUID(work.getUUID()), saved.getString(1));

		// delete: its row and folder go
		assertTrue(listRow(a, "Journey").performLongClick());
		a.onContextItemSelected(new RoboMenuItem(R.id.menu_note_delete));
		confirm();
		assertNull(notes.getNoteItemByID((int) n.getNoteID()));
		// Polls up to about five seconds because the folder may be removed after confirm returns.
		for (int i = 0; i < 500 && folder(n).exists(); i++)
			Thread.sleep(10);
		assertFalse(folder(n).exists());
		assertFalse(listedNames(a).contains("Journey"));

		// The note's row in pdffiles.db is gone: the query finds nothing.
		assertEquals(0, stored(n).getCount());
	}

	private static Cursor stored(NoteListItem n) {
		// Reads the note's title and catalog UUID from the root pdffiles.db, with the cursor moved
		// to its first row.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(UTILS.getCurrentRootDBDir() + "pdffiles.db", null, 0);
		Cursor c = db.rawQuery("SELECT title, catalog_uuid FROM pdffiles WHERE _id = ?", new String[] { "" + n.getNoteID() });
		c.moveToFirst();
		return c;
	}

	@Test
	public void openingAMissingNoteStartsNothing() {
		catalogs();
		NoteList a = start();
		// No note has ID 99, so asking to open it starts no activity.
		a.intentToPageList(99);
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	/** ExitApplication.finishAll ends the process; a SecurityManager turns that into an exception here. */
	private static boolean exits(Runnable r) {
		SecurityManager old = System.getSecurityManager();
		// The installed manager throws on any exit and allows every other permission check, so
		// only the exit is stopped.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(java.security.Permission perm) {
			}
		});
		// True when the runnable tried to exit, false when it returned normally; the old manager
		// is put back in every case.
		try {
			r.run();
			return false;
		} catch (SecurityException e) {
			return true;
		} finally {
			System.setSecurityManager(old);
		}
	}

	@Test
	public void backOrRemovedStorageEndsTheApp() {
		catalogs();
		NoteList a = start();
		// The back key's up event ends the app: it tries to exit and the activity is finishing.
		assertTrue(exits(() -> a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))));
		assertTrue(a.isFinishing());

		// The first activity is destroyed before a second one is started.
		controller.destroy();
		NoteList b = start();
		// The unmount broadcast is delivered on the next idle, so the exit happens inside idle;
		// the screen finishes and the unmount toast shows.
		ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, android.net.Uri.parse("file:///sdcard")));
		assertTrue(exits(NoteListTest::idle));
		assertTrue(b.isFinishing());
		assertEquals(ctx.getString(R.string.sdcard_unmount), ShadowToast.getTextOfLatestToast());
	}
}
