package com.arcsoft.arcnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.arcsoft.arcnote.utils.FileUtils;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Sharing a note as PDF through the screens: the note list's note menu or the page list's title
 * bar menu starts PDFSave, and that screen's handler takes its progress (12327) and result
 * (12326) into the save dialog. PageListJobsTest shares a plain note from the note list; here are
 * the paper sizes, a comment running over to more pages, missing page files and Cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfShareTest {
	private static final String[] PAPERS = { "a4", "b4", "a5", "b5", "a3", "letter", "legal", "ledger" };
	private static final double[][] MM = { { 210, 297 }, { 250, 353 }, { 148, 210 }, { 176, 250 }, { 297, 420 },
			{ 215.9, 279.4 }, { 215.9, 355.6 }, { 279, 432 } };
	private Context ctx;
	private NoteListItem note;
	private String ws;
	/** The page files, as the editor leaves them: page i is 300 + 200 i by 400. */
	private final List<String> pages = new ArrayList<String>();
	private ActivityController<NoteListGP> notes;
	private ActivityController<PageList> list;

	@Before
	public void setUp() {
		UtilsTest.mountStorage();
		ctx = RuntimeEnvironment.getApplication();
		CatalogManager catalogs = CatalogManager.getInstance(ctx);
		catalogs.initialize();
		catalogs.addNewCatalog("Others", UUID.fromString(PictureNoteGlobalDef.DEFAULT_CATEGORY_UUID_OTHERS), null);
	}

	@After
	public void close() {
		for (ActivityController<?> c : new ActivityController<?>[] { list, notes })
			if (c != null && !c.get().isDestroyed())
				c.pause().stop().destroy();
		NoteListManager.destroyAll();
		CatalogManager.destroyAll();
	}

	/** The note Trip in the note list: its image pages, the first with the comment, then a voice note. */
	private void note(int count, String comment) throws Exception {
		note = new NoteListItem();
		note.setNoteName("Trip");
		note.setCatalogUUID(UUID.fromString(PictureNoteGlobalDef.DEFAULT_CATEGORY_UUID_OTHERS));
		NoteListManager.getInstance(ctx).addNoteItem(note);
		ws = UTILS.getStringFromUUID(note.getUUID());
		PageListManager mgr = PageListManager.instance(ws, ctx);
		for (int i = 0; i < count; i++) {
			PageListItem item = new PageListItem(UTILS.generateOriginalImagePath(ws), i + 1, ws);
			String path = UTILS.generateFilePath(ws);
			ImageIO.write(new BufferedImage(300 + 200 * i, 400, BufferedImage.TYPE_INT_RGB), "jpg", new File(path));
			item.setFilePath(path);
			if (i == 0)
				item.setComment(comment);
			mgr.add(item);
			pages.add(path);
		}
		mgr.add(new PageListItem(true, ws, count + 1));
		mgr.destroy();
		note.setPageNum(count);
		NoteListManager.getInstance(ctx).updateNoteItem(note);
	}

	private NoteList noteList() {
		if (notes == null) {
			notes = Robolectric.buildActivity(NoteListGP.class).setup();
			CameraAppTest.idle();
		}
		return notes.get();
	}

	/** The note tapped in the note list: the page list it starts, once it has read its pages. */
	private PageList pageList() throws Exception {
		View row = PageListJobsTest.noteRow(noteList());
		NoteListView rows = (NoteListView) row.getParent();
		rows.performItemClick(row, rows.getPositionForView(row), 0);
		CameraAppTest.idle();
		list = Robolectric.buildActivity(PageList.class, shadowOf(notes.get()).getNextStartedActivityForResult().intent)
				.setup();
		CameraAppTest.until(() -> PageListManager.instanceNotCount(ws, null).getPageNum() == pages.size() + 1);
		return list.get();
	}

	/** The page list's title bar menu, then its share row; the list's handler starts the save. */
	private static SavingProgress share(PageList p) {
		p.findViewById(9).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ViewGroup items = (ViewGroup) popup.getContentView();
		for (int i = 0; i < items.getChildCount(); i++)
			if (items.getChildAt(i) instanceof TextView
					&& ((TextView) items.getChildAt(i)).getText().toString().equals(p.getString(R.string.pdf_share)))
				items.getChildAt(i).performClick();
		CameraAppTest.idle();
		return (SavingProgress) ShadowDialog.getLatestDialog();
	}

	/** Runs the screen's handler until the save dialog no longer shows a save going on. */
	private static void saved(SavingProgress dialog) throws Exception {
		CameraAppTest.until(() -> !dialog.isShowing() || dialog.findViewById(R.id.endsave_layout).isShown());
	}

	private File pdf() {
		return new File(UTILS.getPDFFilePath("Trip", ws));
	}

	/**
	 * Each paper in both orientations, set as NoteAttribute sets it and shared from the note list:
	 * one PDF page per image page at the paper's size, and PDFPreview (which nothing in the app
	 * opens yet, so it is started by intent) lays the pages out at the paper's ratio.
	 */
	@Test
	public void paperSizesInBothOrientations() throws Exception {
		note(3, "Short remark");
		NoteListItem item = NoteListManager.getInstance(ctx).getNoteItemByID((int) note.getNoteID());
		for (int p = 0; p < PAPERS.length; p++) {
			for (boolean landscape : new boolean[] { false, true }) {
				String key = "pdf_size_" + PAPERS[p] + (landscape ? "_lanscape" : "");
				item.setPDFSize(key);
				item.setChanged(true);
				NoteListManager.getInstance(ctx).updateNoteItem(item);
				PageListJobsTest.menu(noteList(), PageListJobsTest.noteRow(noteList()), R.string.pdf_share);
				CameraAppTest.idle();
				SavingProgress dialog = (SavingProgress) ShadowDialog.getLatestDialog();
				saved(dialog);
				assertTrue(key, dialog.findViewById(R.id.endsave_layout).isShown());
				dialog.dismiss();
				double w = MM[p][landscape ? 1 : 0], h = MM[p][landscape ? 0 : 1];
				try (PDDocument doc = Loader.loadPDF(pdf())) {
					assertEquals(key, 3, doc.getNumberOfPages());
					for (PDPage page : doc.getPages()) {
						assertEquals(key, w, page.getMediaBox().getWidth() * 25.4 / 72, 0.5);
						assertEquals(key, h, page.getMediaBox().getHeight() * 25.4 / 72, 0.5);
					}
				}

				Intent intent = new Intent(ctx, PDFPreview.class).putExtra("workspacename", ws)
						.putExtra("workspaceid", String.valueOf(note.getNoteID())).putExtra("NoteTitle", "Trip");
				ActivityController<PDFPreview> preview = Robolectric.buildActivity(PDFPreview.class, intent).setup();
				ViewGroup main = (ViewGroup) ((ViewGroup) preview.get().findViewById(android.R.id.content)).getChildAt(0);
				ListView rows = (ListView) main.getChildAt(0);
				String index = ((TextView) main.getChildAt(1)).getText().toString();
				assertTrue(key + index, index.matches(" [123]/3 "));
				ViewGroup.LayoutParams shown = ((ViewGroup) rows.getAdapter().getView(0, null, rows)).getChildAt(0)
						.getLayoutParams();
				// The long edge is fixed and the other is derived from it, truncated.
				if (landscape)
					assertEquals(key, shown.width * h / w, shown.height, 1.0);
				else
					assertEquals(key, shown.height * w / h, shown.width, 1.0);
				preview.pause().stop().destroy();
			}
		}
	}

	/**
	 * From the page list: a comment too long for its page's strip goes on over text-only pages,
	 * each with the title, the page number of the total, the app name and the two links; a page
	 * whose file is gone is left out.
	 */
	@Test
	public void longCommentRunsOverToMorePagesAndMissingPagesAreLeftOut() throws Exception {
		StringBuilder comment = new StringBuilder();
		for (int i = 1; i <= 120; i++)
			comment.append("Remark line ").append(i).append(" ends here.\n");
		note(3, comment.toString().trim());
		new File(pages.get(1)).delete();
		PageList p = pageList();
		SavingProgress dialog = share(p);
		saved(dialog);
		assertEquals(FileUtils.formetFileSize((int) pdf().length()),
				((TextView) dialog.findViewById(R.id.progress_percent)).getText().toString());
		String link = p.getString(R.string.web_link_link);
		try (PDDocument doc = Loader.loadPDF(pdf())) {
			int n = doc.getNumberOfPages();
			assertTrue(n > 3);
			PDFTextStripper stripper = new PDFTextStripper();
			StringBuilder all = new StringBuilder();
			int withComment = 0;
			for (int i = 1; i <= n; i++) {
				stripper.setStartPage(i);
				stripper.setEndPage(i);
				String text = stripper.getText(doc).replaceAll("\\s", "");
				assertTrue(text, text.contains("Trip"));
				assertTrue(text, text.contains(i + "/" + n));
				assertTrue(text, text.contains(p.getString(R.string.app_name)));
				if (i == 1)
					assertFalse(text.contains("Remarkline120"));
				if (text.contains("Remarkline"))
					withComment++;
				int links = 0;
				for (PDAnnotation a : doc.getPage(i - 1).getAnnotations())
					if (((PDActionURI) ((PDAnnotationLink) a).getAction()).getURI().equals(link))
						links++;
				assertEquals(2, links);
				all.append(text);
			}
			for (int i = 1; i <= 120; i++)
				assertTrue("line " + i, all.toString().contains("Remarkline" + i + "endshere."));
			// after the first page and its comment's pages only the third page's one
			assertEquals(n - 1, withComment);
		}
	}

	/** Cancel in the page list's save dialog: the list tells so and no file is left. */
	@Test
	public void cancelWhileSavingLeavesNoFile() throws Exception {
		note(8, null);
		PageList p = pageList();
		// The note's pages held, as a thread walking them holds them: the save waits at its start
		// until Cancel is pressed.
		List<PageListItem> held = PageListManager.instanceNotCount(ws, null).getPageList();
		SavingProgress dialog;
		synchronized (held) {
			dialog = share(p);
			assertTrue(dialog.findViewById(R.id.startsave_layout).isShown());
			dialog.findViewById(R.id.cancel_button).performClick();
		}
		CameraAppTest.until(() -> p.getString(R.string.save_cancel).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(dialog.isShowing());
		assertFalse(pdf().exists());
	}
}
