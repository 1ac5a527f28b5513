/*
 * Robolectric tests of UTILS helpers. They cover sorting and checking the four crop corners,
 * mapping paper-size keys to sizes, orientation and labels, and turning list rows into note
 * locations around month titles. They also check time strings, and that a note keeps its month
 * once read back from storage in a zone ahead of GMT. mountStorage is shared with other test
 * classes that need a usable card before opening screens.
 */
package com.arcsoft.arcnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Environment;

import com.arcsoft.arcnote.utils.NoteLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	/** A mounted card with 1 GB free, as the screens need. */
	static void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 262144 blocks of ShadowStatFs's 4096-byte block are 1 GiB, all of it free and available.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
	}

	@Test
	public void cropQuadIsSortedAndChecked() {
		Point tl = new Point(10, 10), bl = new Point(12, 200), br = new Point(150, 190), tr = new Point(140, 5);
		// dragged point 1 (br given first) ends up third: bottom-right
		Point p1 = new Point(br), p2 = new Point(tl), p3 = new Point(tr), p4 = new Point(bl);
		// The returned 3 is the dragged point's new place; the four points are also rewritten in
		// place into the order top-left, bottom-left, bottom-right, top-right.
		assertEquals(3, UTILS.sortPoints(1, p1, p2, p3, p4));
		assertEquals(Arrays.asList(tl, bl, br, tr), Arrays.asList(p1, p2, p3, p4));
		// Zero means the quad passes. Low bits flag corners that turn the wrong way; high bits
		// flag the ends of a too-short edge, with 0x10 for the first point and 0x20 for the
		// second. For example, (10,10) to (12,14) is only about 4.5 px long.
		assertEquals(0, UTILS.checkInvalidArea(tl, bl, br, tr));
		// a crossed quad has corners that turn the wrong way
		assertNotEquals(0, UTILS.checkInvalidArea(tl, br, bl, tr) & 0x0f);
		// an edge shorter than the minimum marks both of its ends
		assertEquals(0x10 | 0x20, UTILS.checkInvalidArea(tl, new Point(12, 14), br, tr) & 0xf0);
		// The raw bounds x 10..150 and y 5..200 are clamped to the 140 x 180 limits, so right
		// becomes 140 and bottom 180.
		assertEquals(new Rect(10, 5, 140, 180),
				UTILS.getBoundingRect(new Point[] { tl, bl, br, tr }, 0, 0, 140, 180));
	}

	@Test
	public void paperKeysMapToSizesAndLabels() {
		Context ctx = RuntimeEnvironment.getApplication();
		// Keys name the paper and may end in "_lanscape"; that suffix drives the landscape flag,
		// while the label stays the same for either orientation.
		assertEquals(PictureNoteGlobalDef.iPDF_SIZE_B5, UTILS.getPDF_SIZE("pdf_size_b5"));
		assertEquals(PictureNoteGlobalDef.iPDF_SIZE_LEDGER_LANS, UTILS.getPDF_SIZE("pdf_size_ledger_lanscape"));
		assertTrue(UTILS.getPDF_SIZE_ISLanscapse("pdf_size_a3_lanscape"));
		assertEquals(ctx.getString(R.string.pdf_legal), UTILS.getPDF_SIZE_Type(ctx, "pdf_size_legal_lanscape"));
	}

	@Test
	public void listRowsMapToNotesPastMonthTitles() {
		List<ArrayList<NoteListItem>> months = new ArrayList<ArrayList<NoteListItem>>();
		months.add(new ArrayList<NoteListItem>(Arrays.asList(new NoteListItem(), new NoteListItem())));
		months.add(new ArrayList<NoteListItem>(Arrays.asList(new NoteListItem())));
		// Rows count a title for each month. Row 0 is month 0's title, rows 1 and 2 are its notes,
		// row 3 is month 1's title, row 4 is its note and row 5 is past the end, so titles and
		// overruns give null.
		assertNull(UTILS.getListNoteLocation(0, months));
		NoteLocation second = UTILS.getListNoteLocation(2, months);
		assertEquals(0, second.getMonthIndex());
		assertEquals(1, second.getIndex());
		assertNull(UTILS.getListNoteLocation(3, months));
		assertEquals(1, UTILS.getListNoteLocation(4, months).getMonthIndex());
		assertNull(UTILS.getListNoteLocation(5, months));
	}

	@Test
	public void timeFormats() {
		// 3723000 ms is 1 h 2 min 3 s; this format pads hours to two digits, while the seconds
		// format with true leaves the hour unpadded and parses back to 3723.
		assertEquals("01:02:03", UTILS.calTimeFormat(3723000));
		assertEquals("1:02:03", UTILS.convertSecToTimeString(3723, true));
		assertEquals(3723, UTILS.convertTimeStringToSec(UTILS.convertSecToTimeString(3723, true)));
	}

	@Test
	public void noteKeepsItsMonthAfterReload() {
		mountStorage();
		Context ctx = RuntimeEnvironment.getApplication();
		// The third argument is true both here and for the second manager below, which is filled
		// by initialize from what was stored.
		NoteListManager mgr = NoteListManager.getInstance(ctx, UTILS.getCurrentUserId(), true);
		NoteListItem note = new NoteListItem();
		TimeZone zone = TimeZone.getDefault();
		// Shanghai is eight hours ahead of GMT, so a month taken from the wrong side of the offset
		// would show up.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		try {
			// 23:00 on 31 March there: a shift by the zone's offset would move it to April
			note.setCreatTime(1711897200000L);
			assertTrue(mgr.addNoteItem(note));
			String inserted = note.getCreateMonthDate();
			mgr = NoteListManager.getInstance(ctx, UTILS.getCurrentUserId(), true);
			mgr.initialize();
			// The stored note must land in the same month key it had when inserted.
			assertEquals(inserted, mgr.getNoteItemsAll().get(0).get(0).getCreateMonthDate());
		} finally {
			// The default zone is global to the JVM, so it is restored even when an assertion
			// fails.
			TimeZone.setDefault(zone);
		}
	}
}
