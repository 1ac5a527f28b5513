package com.arcsoft.arcnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.arcsoft.arcnote.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** Sharing from the page list's menu: the save dialog, View and Share, and the unchanged note. */
@RunWith(RobolectricTestRunner.class)
public class PageListShareTest {

	@Test
	public void shareFromThePageListOffersTheFileAndReusesIt() throws Exception {
		UtilsTest.mountStorage();
		NoteListManager notes = NoteListManager.getInstance(RuntimeEnvironment.getApplication());
		NoteListItem note = new NoteListItem();
		note.setNoteName("Trip");
		note.setPDFSize("pdf_size_b5_lanscape");
		notes.addNoteItem(note);
		String ws = UTILS.getStringFromUUID(note.getUUID());
		PageListManager mgr = PageListManager.instance(ws, RuntimeEnvironment.getApplication());
		mgr.initPageItemsFromDB();
		for (int i = 0; i < 3; i++) {
			PageListItem page = new PageListItem(UTILS.generateOriginalImagePath(ws), i + 1, ws);
			String path = UTILS.generateFilePath(ws);
			ImageIO.write(new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB), "jpg", new File(path));
			page.setFilePath(path);
			mgr.add(page);
		}
		mgr.destroy();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PageList.class)
				.putExtra("INTENT_bHasWorkSpace", true).putExtra("NoteTitle", "Trip")
				.putExtra("workspacename", ws)
				.putExtra("workspaceid", String.valueOf(note.getNoteID()));
		PageList list = Robolectric.buildActivity(PageList.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		File pdf = new File(UTILS.getPDFFilePath("Trip", ws));

		SavingProgress dialog = share(list);
		for (int i = 0; i < 3000 && dialog.findViewById(R.id.endsave_layout).getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(FileUtils.formetFileSize((int) pdf.length()), text(dialog, R.id.progress_percent));
		dialog.findViewById(R.id.view_button).performClick();
		Intent view = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(pdf.getPath(), view.getData().getPath());

		long written = pdf.lastModified();
		pdf.setLastModified(written - 60000);
		dialog = share(list);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(written - 60000, pdf.lastModified());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.endsave_layout).getVisibility());
		dialog.findViewById(R.id.share_button).performClick();
		Intent send = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/Trip.pdf"));
	}

	/** The title bar's menu button, then the popup's share row. */
	private SavingProgress share(PageList list) {
		list.findViewById(9).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ViewGroup rows = (ViewGroup) popup.getContentView();
		for (int i = 0; i < rows.getChildCount(); i++)
			if (rows.getChildAt(i) instanceof TextView && ((TextView) rows.getChildAt(i)).getText()
					.toString().equals(list.getString(R.string.pdf_share)))
				rows.getChildAt(i).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (SavingProgress) ShadowDialog.getLatestDialog();
	}

	private static String text(SavingProgress dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
