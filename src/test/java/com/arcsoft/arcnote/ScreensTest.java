/*
 * Exercises the catalog list, tag list, category info, note attribute and settings screens through
 * Robolectric-built activities. Each test checks both what a screen shows and what the managers
 * and shared preferences hold afterwards. seed() first clears singletons and global defaults
 * through reset(), then adds a Meeting and an Others catalog and a note Trip filed in Others;
 * reset() runs again after each test. Helpers find views by their exact visible text, enter names
 * in the name dialog and pick Delete from a row's context menu.
 */
package com.arcsoft.arcnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

/** Catalog, tag and category screens, note attributes and the settings, through the real screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Default Others catalog; seed() adds it and files the note under it.
	 */
	private static final UUID OTHERS = UUID.fromString(PictureNoteGlobalDef.DEFAULT_CATEGORY_UUID_OTHERS);
	private Context ctx;
	private CatalogManager catalogs;
	private CatalogItem meeting;
	private NoteListManager notes;
	private NoteListItem note;

	/** The managers as NoteList leaves them, with a note in "Others". */
	@Before
	public void seed() {
		UtilsTest.mountStorage();
		ctx = RuntimeEnvironment.getApplication();
		// Clears managers and globals left by an earlier test before new managers are built.
		reset();
		catalogs = CatalogManager.getInstance(ctx);
		catalogs.initialize();
		meeting = catalogs.addNewCatalog("Meeting", UUID.randomUUID(), null);
		catalogs.addNewCatalog("Others", OTHERS, null);
		notes = NoteListManager.getInstance(ctx);
		notes.initialize();
		note = new NoteListItem();
		note.setNoteName("Trip");
		note.setCatalogUUID(OTHERS);
		// Adding must succeed so the note has an id that the screens can look the note up by.
		assertTrue(notes.addNoteItem(note));
	}

	@After
	public void reset() {
		NoteListManager.destroyAll();
		CatalogManager.destroyAll();
		// getInstance(null) is only used to reach an existing TagManager; the null check covers
		// the case where none was made.
		TagManager tags = TagManager.getInstance(null);
		if (tags != null)
			tags.destroy();
		// Restores globals that the settings test changes, so every test starts from the same
		// defaults.
		PictureNoteGlobalDef.DEFAULT_ENHANCE_MODE = PictureNoteGlobalDef.DEFAULT_ENHANCE_MODE_APPLY;
		PictureNoteGlobalDef.DEFAULT_PDF_SIZE = PictureNoteGlobalDef.DEFAULT_PDF_SIZE_APPLY;
		PictureNoteGlobalDef.CAMERA_ANTI_SHAKING_OPEN = false;
		PictureNoteGlobalDef.CAMERA_SOUND_OPEN = false;
	}

	@Test
	public void catalogListPicksCreatesAndDeletesCatalogs() {
		Intent intent = new Intent(ctx, CatalogList.class).putExtra("workspacename", note.getUUID().toString())
				.putExtra("workspaceid", (int) note.getNoteID());
		CatalogList page = Robolectric.buildActivity(CatalogList.class, intent).setup().get();
		// The note's current catalog, Others, shows checked.
		assertTrue(((CompoundButton) findText(page, "Others")).isChecked());

		// The screen refiles the note object that the manager holds, so the new catalog is visible
		// on note without a reload.
		findText(page, "Meeting").performClick();
		assertEquals(meeting.getUUID(), note.getCatalogUUID());

		// an empty name and a used one are refused with their messages
		enterName(page, R.string.new_category, " ");
		assertEquals(page.getString(R.string.null_shelf), ShadowToast.getTextOfLatestToast());
		enterName(page, R.string.new_category, "Meeting");
		assertEquals(page.getString(R.string.same_name_shelf), ShadowToast.getTextOfLatestToast());
		// Both refusals leave the count at 2, Meeting and Others.
		assertEquals(2, catalogs.getTotalCatalogCount());

		// A newly created catalog is checked, and the note moves into it at once.
		enterName(page, R.string.new_category, "Travel");
		CompoundButton travel = (CompoundButton) findText(page, "Travel");
		assertTrue(travel.isChecked());
		assertEquals("Travel", catalogs.getCatalogItemByUUID(note.getCatalogUUID().toString()).getName());

		// A second note in Travel shows the other way a deleted catalog's notes are moved, as the
		// checks below confirm.
		NoteListItem other = new NoteListItem();
		other.setCatalogUUID(note.getCatalogUUID());
		notes.addNoteItem(other);

		// deleting the checked catalog moves the note to the first one, its other notes to "Others"
		delete(page, travel);
		assertNull(findText(page, "Travel"));
		assertEquals(2, catalogs.getTotalCatalogCount());
		assertEquals(meeting.getUUID(), note.getCatalogUUID());

		// Reloading the manager from storage shows the moves were saved and not only made in
		// memory.
		NoteListManager.destroyAll();
		NoteListManager reloaded = NoteListManager.getInstance(ctx);
		reloaded.initialize();
		assertEquals(meeting.getUUID(), reloaded.getNoteItemByID((int) note.getNoteID()).getCatalogUUID());
		assertEquals(OTHERS, reloaded.getNoteItemByID((int) other.getNoteID()).getCatalogUUID());

		// after a catalog above the checked one goes, picking another unchecks it
		enterName(page, R.string.new_category, "Home");
		enterName(page, R.string.new_category, "Work");
		delete(page, findText(page, "Home"));
		findText(page, "Meeting").performClick();
		// Work was checked when it was created. After Home is removed, picking Meeting must clear
		// Work's box rather than a stale one.
		assertFalse(((CompoundButton) findText(page, "Work")).isChecked());
	}

	@Test
	public void tagListAddsPicksAndDeletesTags() {
		// a tag saved earlier and no TagManager in memory: the screen makes one and loads it
		TagManager saved = TagManager.getInstance(ctx);
		// The tag is stored and the manager destroyed, so TagList has to create and load its own.
		int work = (int) saved.addNewTag("Work").getTagID();
		saved.destroy();
		Intent intent = new Intent(ctx, TagList.class).putExtra("workspacename", note.getUUID().toString())
				.putExtra("workspaceid", String.valueOf(note.getNoteID()));
		TagList page = Robolectric.buildActivity(TagList.class, intent).setup().get();
		// Reads back the instance that the screen created.
		TagManager tags = TagManager.getInstance(null);

		View workBox = findText(page, "Work");
		// Each click toggles the tag on the note object.
		workBox.performClick();
		assertTrue(note.hasTag(work));
		workBox.performClick();
		assertFalse(note.hasTag(work));

		enterName(page, R.string.new_tag, "Home");
		int home = (int) tags.getTagItemByTag("Home").getTagID();
		assertTrue(((CompoundButton) findText(page, "Home")).isChecked());
		assertTrue(note.hasTag(home));

		// after the first tag goes, the next one's box still maps to its own tag
		workBox.performClick();
		delete(page, workBox);
		assertNull(findText(page, "Work"));
		assertNull(tags.getTagItemByTag("Work"));
		assertFalse(note.hasTag(work));
		findText(page, "Home").performClick();
		assertFalse(note.hasTag(home));
		// Only Home is left.
		assertEquals(1, tags.getTotalTagCount());
	}

	@Test
	public void categoryInfoOpens() {
		Activity page = Robolectric.buildActivity(CategoryInfo.class).setup().get();
		assertNotNull(findText(page, page.getString(R.string.category_information)));
		assertNotNull(findText(page, "1 notebook, 4 notes"));
		// the title bar's back icon
		((ViewGroup) page.findViewById(1)).getChildAt(0).performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void noteAttributeKeepsPaperOrientationAndTag() {
		ActivityController<NoteAttribute> first = openAttributes();
		NoteAttribute page = first.get();
		assertNotNull(findText(page, "Others"));

		((View) findText(page, page.getString(R.string.pdf_setting)).getParent()).performClick();
		// After the two clicks in the paper dialog, the summary row reads letter followed by
		// portrait.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(22).performClick();
		dialog.findViewById(16).performClick();
		dialog.dismiss();
		String letterPortrait = page.getString(R.string.pdf_letter) + page.getString(R.string.pdf_portrait);
		assertNotNull(findText(page, letterPortrait));

		enterName(page, R.string.tag, "Receipts");
		// Back finishes the screen with RESULT_OK. The second open, after the note manager is
		// destroyed, shows that paper, orientation and tag were stored.
		page.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(page.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		first.pause().stop().destroy();

		NoteListManager.destroyAll();
		NoteAttribute again = openAttributes().get();
		// Portrait letter is kept as the key without an orientation suffix.
		assertEquals("pdf_size_letter", NoteListManager.getInstance(ctx).getNoteItemByID((int) note.getNoteID()).getPDFSize());
		assertNotNull(findText(again, letterPortrait));
		assertNotNull(findText(again, "Receipts"));
	}

	@Test
	public void settingPageStoresEachSettingAndTheNoteListFollows() {
		NoteListGP list = Robolectric.buildActivity(NoteListGP.class).setup().get();
		((View) list.findViewById(53).getParent()).performClick();
		// The note list opens settings for a result, which the end of the test delivers to make it
		// re-read the settings.
		ShadowActivity.IntentForResult toSettings = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(PictureNoteGlobalDef.REQUEST_CODE_OPEN_SETTINGPAGE, toSettings.requestCode);
		ActivityController<SettingPage> settings = Robolectric.buildActivity(SettingPage.class, toSettings.intent).setup();
		SettingPage page = settings.get();
		// SettingFile is read directly to check that each choice is written as soon as it is made,
		// before the screen closes.
		SharedPreferences prefs = ctx.getSharedPreferences("SettingFile", 0);

		((View) findText(page, page.getString(R.string.turning_title)).getParent().getParent()).performClick();
		// Picking the third enhance item stores 2, and the row's summary switches to the grey
		// label.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(2, prefs.getInt("default_enhance_mode", -1));
		assertNotNull(findText(page, page.getString(R.string.turning_gray)));

		((View) findText(page, page.getString(R.string.pdf_size)).getParent().getParent()).performClick();
		AlertDialog pdf = ShadowAlertDialog.getLatestAlertDialog();
		pdf.findViewById(22).performClick();
		assertEquals("pdf_size_a4", prefs.getString("default_pdf_size", null));
		// A second pick replaces the first at once: a4 becomes a5, and the summary shows a5
		// portrait.
		pdf.findViewById(13).performClick();
		assertEquals("pdf_size_a5", prefs.getString("default_pdf_size", null));
		assertNotNull(findText(page, page.getString(R.string.pdf_a5) + page.getString(R.string.pdf_portrait)));

		switchOf(page, R.string.camera_anti_shaking_switch).performClick();
		assertTrue(prefs.getBoolean("default_camera_anti_shake_mode", false));
		CompoundButton sound = switchOf(page, R.string.camera_sound_switch);
		sound.performClick();
		assertTrue(prefs.getBoolean("default_camera_sound_mode", false));
		// Turning the sound back off stores false and shows camera_sound_toast.
		sound.performClick();
		assertFalse(prefs.getBoolean("default_camera_sound_mode", true));
		assertEquals(page.getString(R.string.camera_sound_toast), ShadowToast.getTextOfLatestToast());

		settings.pause().stop().destroy();

		// back on the note list the stored values are read again; new notes and pages take them
		reset();
		// Even a cancelled result makes the note list read the stored settings again.
		shadowOf(list).receiveResult(toSettings.intent, Activity.RESULT_CANCELED, null);
		assertTrue(PictureNoteGlobalDef.CAMERA_ANTI_SHAKING_OPEN);
		// New items take their defaults from the reloaded globals: a5 paper and enhance mode 2.
		assertEquals("pdf_size_a5", new NoteListItem().getPDFSize());
		assertEquals(2, new PageListItem().getEnhanceMode());
	}

	/** From the note's menu in the note list. */
	private ActivityController<NoteAttribute> openAttributes() {
		NoteListGP list = Robolectric.buildActivity(NoteListGP.class).setup().get();
		// Idling lets the list load its notes before the row is searched.
		shadowOf(Looper.getMainLooper()).idle();
		View row = findText(list, "Trip");
		// Climbs from the title text to the list's direct child, the row whose long press opens
		// the note menu.
		while (!(row.getParent() instanceof NoteListView))
			row = (View) row.getParent();
		assertTrue(row.performLongClick());
		// After the long press, the attribute choice is handed straight to the activity's
		// context-menu handler.
		list.onContextItemSelected(new RoboMenuItem(R.id.menu_note_attrib));
		ShadowActivity.IntentForResult open = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(PictureNoteGlobalDef.REQUEST_CODE_OPEN_NOTEATTRIBUTE, open.requestCode);
		return Robolectric.buildActivity(NoteAttribute.class, open.intent).setup();
	}

	/** Taps the row labelled rowText and enters name in the dialog it opens. */
	private static void enterName(Activity page, int rowText, String name) {
		((View) findText(page, page.getString(rowText)).getParent()).performClick();
		// The row's click opens a NameInputDialog. Its field is filled and register pressed, and
		// that is where empty or duplicate names are refused with a toast.
		NameInputDialog dialog = (NameInputDialog) ShadowDialog.getLatestDialog();
		dialog.mEditText.setText(name);
		dialog.findViewById(R.id.register).performClick();
	}

	private static void delete(Activity page, View row) {
		// The long press selects the row, then Delete goes straight to the activity's context-menu
		// handler.
		assertTrue(row.performLongClick());
		page.onContextItemSelected(new RoboMenuItem(R.id.menu_delete));
	}

	private static CompoundButton switchOf(Activity page, int label) {
		// The switch is the second child of the row that holds the label.
		ViewGroup row = (ViewGroup) findText(page, page.getString(label)).getParent();
		return (CompoundButton) row.getChildAt(1);
	}

	private static TextView findText(Activity page, String text) {
		return findText(page.getWindow().getDecorView(), text);
	}

	/**
	 * Depth-first search for the first TextView whose text matches exactly, returning null when
	 * none does. CompoundButton is a TextView, so check boxes are found by their own labels.
	 */
	private static TextView findText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return (TextView) view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = findText(group.getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
