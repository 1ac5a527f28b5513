/*
 * Checks that the page list refuses to delete a note while the media recorder is recording into
 * that note's workspace. It opens PageList for the note and starts recording under an equal but
 * separate workspace string, so the check has to compare the names by value. It then confirms the
 * deletion and expects the can-not-delete toast, with the screen left open.
 */
package com.arcsoft.arcnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.arcsoft.arcnote.systemmgr.MediaManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PageListDeleteNoteTest {
	@Test
	public void noteBeingRecordedIntoIsNotDeleted() throws Exception {
		ViewerPages note = new ViewerPages(1);
		Intent open = new Intent(RuntimeEnvironment.getApplication(), PageList.class)
				.putExtra("INTENT_bHasWorkSpace", true).putExtra("NoteTitle", "Receipts")
				.putExtra("workspacename", note.ws)
				.putExtra("workspaceid", String.valueOf(note.note.getNoteID()));
		PageList list = Robolectric.buildActivity(PageList.class, open).setup().get();
		MediaManager recorder = MediaManager.getInstance();
		// The recorder keeps a workspace name of its own, equal to the note's but not the same string.
		recorder.startRecording(list, UTILS.getAudioPath(note.ws), new String(note.ws));
		try {
			// The deletion runs only from the confirm dialog's positive button. Idling the main
			// looper runs the posted toast, and any finish, before the asserts read them.
			list.deleteNote(note.note, true);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(list.getString(R.string.toast_can_not_delete), ShadowToast.getTextOfLatestToast());
			assertFalse(list.isFinishing());
		} finally {
			// The recorder comes from getInstance, so it is stopped and destroyed even when an
			// assert fails, and later tests never find it still recording.
			recorder.stopRecording();
			recorder.destroy();
		}
	}
}
