/*
 * Opens LargeView from a page list tap on the second of three ViewerPages pages and checks the
 * counter, the shown page size, swiping within bounds, and the editor launch with its extras. It
 * then feeds editor results back: a cancelled edit leaves LargeView's result cancelled, a saved
 * one makes it OK, and passing that OK to the list marks the note changed.
 */
package com.arcsoft.arcnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LargeViewTest {
	/**
	 * The counter text is padded with a space on each side, as in " 2/3 "; the first match in
	 * depth-first order is returned trimmed, or null.
	 */
	private static String counter(View v) {
		if (v instanceof TextView && ((TextView) v).getText().toString().matches(" \\d+/\\d+ ")) {
			return ((TextView) v).getText().toString().trim();
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String found = counter(((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void opensAtTappedPageSwipesAndEditsItInTheEditor() throws Exception {
		ViewerPages note = new ViewerPages(3);
		// Extras that open the page list on an existing workspace and note.
		Intent open = new Intent(RuntimeEnvironment.getApplication(), PageList.class)
				.putExtra("INTENT_bHasWorkSpace", true).putExtra("NoteTitle", "Receipts")
				.putExtra("workspacename", note.ws)
				.putExtra("workspaceid", String.valueOf(note.note.getNoteID()));
		PageList list = Robolectric.buildActivity(PageList.class, open).setup().get();
		// A tap on the second page of the list.
		list.intentToPhotoView(1);
		// LargeView is started for a result so the list can react when it returns.
		ShadowActivity.IntentForResult large = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(PictureNoteGlobalDef.REQUEST_CODE_OPEN_PHOTOVIEW, large.requestCode);
		LargeView view = Robolectric.buildActivity(LargeView.class, large.intent).setup().get();
		View root = view.getWindow().getDecorView();

		// Index 1 shows as "2/3", the 50 by 30 page; a swipe with true goes forward.
		assertEquals("2/3", counter(root));
		assertEquals("50x30", ViewerPages.shown(root));
		ViewerPages.swipe(root, true);
		assertEquals("3/3", counter(root));
		assertEquals("30x60", ViewerPages.shown(root));
		// A forward swipe on the last page stays at 3/3.
		ViewerPages.swipe(root, true);
		assertEquals("3/3", counter(root));
		ViewerPages.swipe(root, false);
		ViewerPages.swipe(root, false);
		assertEquals("1/3", counter(root));
		assertEquals("40x30", ViewerPages.shown(root));

		ViewerPages.withDescription(root, view.getString(R.string.desc_large_view_edit_icon)).performClick();
		ShadowActivity.IntentForResult edit = shadowOf(view).getNextStartedActivityForResult();
		assertEquals(PictureNoteGlobalDef.REQUEST_CODE_OPEN_PHOTOEDITE, edit.requestCode);
		assertEquals(EditPage.class.getName(), edit.intent.getComponent().getClassName());
		assertEquals("com.arcsoft.arcnote.LargeView", edit.intent.getAction());
		assertEquals(note.ws, edit.intent.getStringExtra("workspacename"));
		// Start and end index are both 0, the page shown as 1/3.
		assertEquals("0", edit.intent.getStringExtra("start_page_index"));
		assertEquals("0", edit.intent.getStringExtra("end_page_index"));
		assertTrue(edit.intent.getBooleanExtra("page_list_exist", false));

		// Back from the editor without a change leaves the result cancelled; a saved page makes it OK.
		shadowOf(view).receiveResult(edit.intent, Activity.RESULT_CANCELED, null);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(view).getResultCode());
		shadowOf(view).receiveResult(edit.intent, Activity.RESULT_OK, null);
		assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
		// The OK result leaves the same 40 by 30 page shown.
		assertEquals("40x30", ViewerPages.shown(root));
		// Cleared so the check below shows the list's handling of the OK result set the flag.
		note.note.setChanged(false);
		shadowOf(list).receiveResult(large.intent, shadowOf(view).getResultCode(), null);
		assertTrue(note.note.isChanged());
	}
}
