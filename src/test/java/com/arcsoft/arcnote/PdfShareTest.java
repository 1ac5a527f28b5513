package com.arcsoft.arcnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.arcsoft.arcnote.utils.FileUtils;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Sharing a note as PDF the way the page list and the note list drive PDFSave and the
 * SavingProgress dialog (those screens are not in the build yet).
 */
@RunWith(RobolectricTestRunner.class)
public class PdfShareTest {
	private Activity activity;
	private PDFSave save;
	private SavingProgress dialog;
	private boolean cancelOnProgress;
	private int result;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** A note with page JPEGs as the editor leaves them, the first with a comment, and a voice note. */
	private PageListManager note(int pages, String comment) throws IOException {
		return note(UTILS.getStringFromUUID(UUID.randomUUID()), pages, comment);
	}

	private PageListManager note(String ws, int pages, String comment) throws IOException {
		PageListManager mgr = PageListManager.instance(ws, activity);
		mgr.initPageItemsFromDB();
		for (int i = 0; i < pages; i++) {
			PageListItem item = new PageListItem(UTILS.generateOriginalImagePath(ws), i + 1, ws);
			String path = UTILS.generateFilePath(ws);
			ImageIO.write(new BufferedImage(300 + 200 * i, 400, BufferedImage.TYPE_INT_RGB), "jpg",
					new File(path));
			item.setFilePath(path);
			if (i == 0)
				item.setComment(comment);
			mgr.add(item);
		}
		mgr.add(new PageListItem(true, ws, pages + 1));
		return mgr;
	}

	/**
	 * Saves as the page list does: the save dialog with its Cancel button calling setCancle,
	 * progress into the dialog, and on the result EndSave, then the file size and View / Share.
	 */
	private File save(PageListManager mgr, String title, String paper) throws InterruptedException {
		return save(mgr.getWorkSpaceName(), mgr, title, paper);
	}

	/** With no page manager, as from the note list, PDFSave opens the note's pages itself. */
	private File save(String ws, PageListManager mgr, String title, String paper)
			throws InterruptedException {
		result = 0;
		final String path = UTILS.getPDFFilePath(title, ws);
		final CountDownLatch pressed = new CountDownLatch(1);
		Handler handler = new Handler(Looper.getMainLooper()) {
			// With cancelOnProgress the save waits at its first report until Cancel is pressed.
			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				boolean progress = msg.what == 12327;
				boolean sent = super.sendMessageAtTime(msg, uptimeMillis);
				try {
					if (progress && cancelOnProgress)
						pressed.await(60, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				return sent;
			}

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 12327) {
					dialog.setProgress(msg.arg1);
					if (cancelOnProgress && dialog.isShowing()) {
						dialog.findViewById(R.id.cancel_button).performClick();
						pressed.countDown();
					}
				} else if (msg.what == 12326) {
					result = msg.arg1;
					save.EndSave();
					if (dialog.isShowing()) {
						int size = FileUtils.getFileSize(path);
						if (size > 0)
							dialog.setProgress(100, FileUtils.formetFileSize(size));
						dialog.onSaveEnd();
					}
				}
			}
		};
		save = new PDFSave(activity, handler);
		dialog = new SavingProgress(activity);
		dialog.setMax(100);
		dialog.show();
		dialog.onSaveStart();
		dialog.setProgress(0);
		dialog.setCancleButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save.setCancle();
			}
		});
		save.StartSave(mgr, ws, title, mgr == null, path, paper, 0, 0);
		for (int i = 0; i < 6000 && result == 0; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return new File(path);
	}

	private static final String[] PAPERS = { "a4", "b4", "a5", "b5", "a3", "letter", "legal",
			"ledger" };
	private static final double[][] MM = { { 210, 297 }, { 250, 353 }, { 148, 210 }, { 176, 250 },
			{ 297, 420 }, { 215.9, 279.4 }, { 215.9, 355.6 }, { 279, 432 } };

	/** From the note list; the other tests save from the page list. */
	@Test
	public void sharesOnePdfPagePerImagePageAtThePaperSize() throws Exception {
		String[] papers = PAPERS;
		double[][] mm = MM;
		for (int p = 0; p < papers.length; p++) {
			for (boolean landscape : new boolean[] { false, true }) {
				String key = "pdf_size_" + papers[p] + (landscape ? "_lanscape" : "");
				PageListManager mgr = note(3, "Short remark");
				mgr.destroy();
				File pdf = save(mgr.getWorkSpaceName(), null, "Trip " + key, key);
				assertEquals(key, 20482, result);
				try (PDDocument doc = Loader.loadPDF(pdf)) {
					assertEquals(key, 3, doc.getNumberOfPages());
					for (PDPage page : doc.getPages()) {
						double w = page.getMediaBox().getWidth() * 25.4 / 72;
						double h = page.getMediaBox().getHeight() * 25.4 / 72;
						assertEquals(key, mm[p][landscape ? 1 : 0], w, 0.5);
						assertEquals(key, mm[p][landscape ? 0 : 1], h, 0.5);
					}
				}
			}
		}
	}

	@Test
	public void longCommentGoesOnTextPagesWithTitleFooterAndLinks() throws Exception {
		StringBuilder comment = new StringBuilder();
		for (int i = 1; i <= 120; i++)
			comment.append("Remark line ").append(i).append(" ends here.\n");
		File pdf = save(note(2, comment.toString().trim()), "Long 笔记", "pdf_size_a4");
		assertEquals(20482, result);
		assertEquals(FileUtils.formetFileSize((int) pdf.length()),
				((TextView) dialog.findViewById(R.id.progress_percent)).getText().toString());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.view_button).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.startsave_layout).getVisibility());
		String link = activity.getString(R.string.web_link_link);
		try (PDDocument doc = Loader.loadPDF(pdf)) {
			int n = doc.getNumberOfPages();
			assertTrue(n > 3);
			PDFTextStripper stripper = new PDFTextStripper();
			StringBuilder all = new StringBuilder();
			for (int i = 1; i <= n; i++) {
				stripper.setStartPage(i);
				stripper.setEndPage(i);
				String text = stripper.getText(doc).replaceAll("\\s", "");
				assertTrue(text, text.contains("Long笔记"));
				assertTrue(text, text.contains(i + "/" + n));
				assertTrue(text, text.contains(activity.getString(R.string.app_name)));
				if (i == 1)
					assertFalse(text.contains("Remarkline120"));
				int links = 0;
				for (PDAnnotation a : doc.getPage(i - 1).getAnnotations())
					if (((PDActionURI) ((PDAnnotationLink) a).getAction()).getURI().equals(link))
						links++;
				assertEquals(2, links);
				all.append(text);
			}
			for (int i = 1; i <= 120; i++)
				assertTrue("line " + i, all.toString().contains("Remarkline" + i + "endshere."));
		}
	}

	@Test
	public void cancelWhileSavingLeavesNoFile() throws Exception {
		cancelOnProgress = true;
		File pdf = save(note(8, null), "Cancelled", "pdf_size_a4");
		assertEquals(20483, result);
		assertFalse(pdf.exists());
		assertFalse(dialog.isShowing());
	}

	/** A page whose file is gone is left out; a note of voice only gives no PDF. */
	@Test
	public void missingPagesAreSkippedAndVoiceOnlyNotesHaveNoPdf() throws Exception {
		PageListManager mgr = note(3, null);
		new File(mgr.getPageItemByIndex(1).getFilePath()).delete();
		File pdf = save(mgr, "Two left", "pdf_size_a5");
		assertEquals(20482, result);
		try (PDDocument doc = Loader.loadPDF(pdf)) {
			assertEquals(2, doc.getNumberOfPages());
		}

		pdf = save(note(0, null), "Voice only", "pdf_size_a4");
		assertEquals(20486, result);
		assertFalse(pdf.exists());
	}

	/** PDFPreview, opened by intent, shows each page at the ratio of the note's paper. */
	@Test
	public void previewShowsPagesAtThePaperRatio() throws Exception {
		NoteListManager notes = NoteListManager.getInstance(activity);
		for (int p = 0; p < PAPERS.length; p++) {
			for (boolean landscape : new boolean[] { false, true }) {
				String key = "pdf_size_" + PAPERS[p] + (landscape ? "_lanscape" : "");
				NoteListItem item = new NoteListItem();
				item.setNoteName(key);
				item.setPDFSize(key);
				notes.addNoteItem(item);
				String ws = UTILS.getStringFromUUID(item.getUUID());
				note(ws, 3, null).destroy();
				Intent intent = new Intent(activity, PDFPreview.class)
						.putExtra("workspacename", ws)
						.putExtra("workspaceid", String.valueOf(item.getNoteID()))
						.putExtra("NoteTitle", key);
				PDFPreview preview = Robolectric.buildActivity(PDFPreview.class, intent).setup().get();
				ViewGroup main = (ViewGroup) ((ViewGroup) preview.findViewById(android.R.id.content))
						.getChildAt(0);
				ListView list = (ListView) main.getChildAt(0);
				String index = ((TextView) main.getChildAt(1)).getText().toString();
				assertTrue(key + index, index.matches(" [123]/3 "));
				ViewGroup row = (ViewGroup) list.getAdapter().getView(0, null, list);
				ViewGroup.LayoutParams page = row.getChildAt(0).getLayoutParams();
				double ratio = MM[p][landscape ? 1 : 0] / MM[p][landscape ? 0 : 1];
				// The long edge is fixed and the other is derived from it, truncated.
				if (landscape)
					assertEquals(key, page.width / ratio, page.height, 1.0);
				else
					assertEquals(key, page.height * ratio, page.width, 1.0);
				preview.finish();
			}
		}
	}
}
