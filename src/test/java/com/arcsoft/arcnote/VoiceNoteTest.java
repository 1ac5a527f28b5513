/*
 * Robolectric tests of voice notes recorded and played from the page list, the editor, camera
 * review and the audio list. Recording starts and stops from the tool or record bar. A finished
 * clip splits its time among the note's pages by their creation times, and a clip too short is
 * deleted. A phone call pauses or stops a recording, and a new one starts 1500 ms after the call
 * ends. The player bar plays all of a note's clips as one timeline, and the audio list plays,
 * moves its seek bar between rows and deletes. Each test gets a fresh workspace; the shared media
 * manager, the workspace's audio manager and every screen opened are torn down after it.
 */
package com.arcsoft.arcnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.arcsoft.arcnote.systemmgr.MediaManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Voice notes from the page list, the editor and the audio list. Robolectric's recorder writes no
 * file, so a test writes the clip and tells the player its length.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceNoteTest {

	/**
	 * The application context, the target of every intent and manager here.
	 */
	private Context mContext;
	/**
	 * Random per test, so audio rows and files of one test never show up in another.
	 */
	private String mWorkSpace;
	/**
	 * One shared instance holds the recorder and the player state the tests assert on.
	 */
	private MediaManager mMediaMgr;
	/**
	 * The audio list of this workspace, replaced whenever a test reloads it from the database.
	 */
	private AudioManager mAudioMgr;
	/**
	 * Screens still open at the end; tearDown closes each. Tests that close a screen themselves
	 * clear this list so it is not closed twice.
	 */
	private final List<ActivityController<?>> mScreens = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 500000 free blocks of 4096 bytes give about 2 GB, above any space check the screens
		// make.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
		mWorkSpace = UTILS.getStringFromUUID(UTILS.getRandomUUID());
		mMediaMgr = MediaManager.getInstance();
		mAudioMgr = AudioManager.instance(mWorkSpace, mContext);
		mAudioMgr.initAudioItemsFromDB();
	}

	@After
	public void tearDown() {
		// Screens are closed before the managers are destroyed, and the shared media manager is
		// reset so no recording or playback carries into the next test.
		for (ActivityController<?> screen : mScreens) {
			screen.pause().stop().destroy();
		}
		mAudioMgr.destroy();
		mMediaMgr.destroy();
	}

	/** A clip for a note's audio, stored as PageList stores a recording (without the wait). */
	private AudioItem addClip(int durationMs) throws Exception {
		// Recording really starts here, so the manager has a current path for the clip.
		assertTrue(mMediaMgr.startRecording(mContext, UTILS.getAudioPath(mWorkSpace), mWorkSpace));
		AudioItem clip = new AudioItem();
		clip.setPath(mMediaMgr.getRecodingPath());
		clip.setCreateTime(UTILS.getUnixTimeGMT());
		// The clip is registered before any file exists, which gives it the ID the later update
		// refers to.
		mAudioMgr.addAudio(clip);
		// Only paused, not stopped; a caller adding several clips stops the recorder once at the
		// end.
		assertTrue(mMediaMgr.pauseRecording());
		recorded(clip.getPath(), durationMs);
		// The duration comes back through the media player, which reports what recorded just
		// registered for this path.
		clip.setDutation(MediaManager.getDuration(clip.getPath()));
		clip.setFileSize(new File(clip.getPath()).length());
		mAudioMgr.updateAudio(clip);
		return clip;
	}

	/** Stands for the recorder's output: a file of the given length in ms. */
	private static void recorded(String path, int durationMs) throws Exception {
		FileOutputStream out = new FileOutputStream(path);
		// One byte per 10 ms, so 1800 ms gives a 180-byte file; the first test checks that size.
		out.write(new byte[durationMs / 10]);
		out.close();
		// The second argument is the preparation delay; zero lets the player be ready at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
				new ShadowMediaPlayer.MediaInfo(durationMs, 0));
	}

	private static void idle(int ms) {
		// Advances Robolectric's clock by ms and runs what falls due, which also moves the shadow
		// player's position.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	private List<AudioItem> reloadFromDB() {
		// The old instance is destroyed so the new one reads the database, not the in-memory list.
		mAudioMgr.destroy();
		mAudioMgr = AudioManager.instance(mWorkSpace, mContext);
		mAudioMgr.initAudioItemsFromDB();
		return mAudioMgr.getAudioList();
	}

	private NoteListItem newNote() {
		NoteListItem note = new NoteListItem();
		// The note's UUID is the workspace's, so the screens find the pages and audio stored under
		// mWorkSpace.
		note.setUUID(UTILS.getUUIDFromString(mWorkSpace));
		assertTrue(NoteListManager.getInstance(mContext).addNoteItem(note));
		return note;
	}

	private PageListItem newPage(long createTime) throws Exception {
		// A real JPEG with the test sheet is written first, as page 1 of the workspace.
		PageListItem page = new PageListItem(TestPhotos.write(UTILS.generateOriginalImagePath(mWorkSpace),
				TestPhotos.SHEET), 1, mWorkSpace);
		PageListManager.instance(mWorkSpace, mContext).add(page);
		// Set after adding; pages are matched to clip time spans by this creation time.
		page.setCreateTime(createTime);
		page.UpLoadEditCacheBitmap();
		page.UpLoadCacheBitmap(false);
		return page;
	}

	private PageList openPageList(NoteListItem note) {
		Intent intent = new Intent(mContext, PageList.class).putExtra("INTENT_bHasWorkSpace", true)
				.putExtra("NoteTitle", "voice").putExtra("workspacename", mWorkSpace)
				.putExtra("workspaceid", String.valueOf(note.getNoteID()));
		// setup takes the activity through create, start and resume and makes it visible.
		ActivityController<PageList> controller = Robolectric.buildActivity(PageList.class, intent).setup();
		mScreens.add(controller);
		// Runs work the screen posted while starting, such as filling its lists.
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/** The tool bar's record button. */
	private static void clickRecord(PageList list) {
		((View) list.findViewById(53).getParent()).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pageListRecordsIntoTheNoteAndAPhoneCallPausesIt() throws Exception {
		NoteListItem note = newNote();
		PageListItem before = newPage(UTILS.getUnixTimeGMT() - 60000);
		PageList list = openPageList(note);

		// With too little free space it says so instead of recording.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000, 1000);
		clickRecord(list);
		assertFalse(mMediaMgr.isRecordingOrPause());
		assertEquals(list.getString(R.string.toast_no_enough_space), ShadowToast.getTextOfLatestToast());
		// Restores the normal free space so the next click records.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);

		clickRecord(list);
		assertTrue(mMediaMgr.isRecording());
		assertNotNull(find(list.getWindow().getDecorView(), RecordBar.class));
		String first = mMediaMgr.getRecodingPath();
		assertEquals(new File(UTILS.getAudioDir(mWorkSpace)), new File(first).getParentFile());
		// The clip row exists as soon as recording starts, so its create time is known here.
		AudioItem clip = mAudioMgr.getAudioItem(mMediaMgr.getRecordingAudioID());
		// A page taken 500 ms into the recording.
		PageListItem during = newPage(clip.getCreateTime() + 500);
		// The file and its 1800 ms length must be in place before the stop, which reads them.
		recorded(first, 1800);
		Thread.sleep(1750);
		clickRecord(list);
		assertFalse(mMediaMgr.isRecordingOrPause());
		assertNull(find(list.getWindow().getDecorView(), RecordBar.class));
		PlayerBar bar = find(list.getWindow().getDecorView(), PlayerBar.class);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Page before was made 60 s earlier, so it holds the clip from 0 until page during appears
		// at 500; page during holds the rest, from 500 to the clip's end at 1800.
		assertEquals(0, before.getAudioBinderList().get(0).getBegin());
		assertEquals(500, before.getAudioBinderList().get(0).getEnd());
		assertEquals(500, during.getAudioBinderList().get(0).getBegin());
		assertEquals(1800, during.getAudioBinderList().get(0).getEnd());

		// A call pauses the next recording: too short, it is dropped. 1500 ms after the call a new
		// one starts.
		clickRecord(list);
		String second = mMediaMgr.getRecodingPath();
		recorded(second, 600);
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		// The shadow telephony service tells its listeners, and idling delivers that to the
		// screen.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PictureNoteGlobalDef.MEDIA_STATE_RECORDING_PAUSE, mMediaMgr.getRecorderState());
		// A 600 ms clip counts as too short, so the pause deletes its file.
		assertFalse(new File(second).exists());
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// Longer than the 1500 ms wait after the call before recording starts again.
		Thread.sleep(1700);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mMediaMgr.isRecording());
		String third = mMediaMgr.getRecodingPath();
		assertFalse(second.equals(third));
		recorded(third, 1500);
		Thread.sleep(1750);
		clickRecord(list);
		assertFalse(mMediaMgr.isRecordingOrPause());

		// Only the first and third recordings survive; 180 bytes is 1800 ms at one byte per 10 ms.
		List<AudioItem> stored = reloadFromDB();
		assertEquals(2, stored.size());
		assertEquals(first, stored.get(0).getPath());
		assertEquals(1800, stored.get(0).getDuration());
		assertEquals(180, stored.get(0).getFileSize());
		assertEquals(third, stored.get(1).getPath());
	}

	/** Like the user's drag on the player bar's seek bar. */
	private static void drag(SeekBar seekBar, int to) {
		// The bar's own listener is fetched from the shadow so the whole drag runs through its
		// code: start, progress marked as from the user, stop.
		SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(seekBar);
		seekBar.setProgress(to);
		listener.onProgressChanged(seekBar, to, true);
		listener.onStopTrackingTouch(seekBar);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playerBarPlaysTheNoteAudioInTurn() throws Exception {
		NoteListItem note = newNote();
		// 3000 ms and 2000 ms, so the bar's timeline is 5000 ms long.
		addClip(3000);
		addClip(2000);
		// addClip leaves the recorder paused; stopping ends it before the screen opens.
		assertTrue(mMediaMgr.stopRecording());
		PageList list = openPageList(note);
		PlayerBar bar = find(list.getWindow().getDecorView(), PlayerBar.class);
		// The view with ID 1 in the bar toggles play and pause.
		View start = bar.findViewById(1);

		start.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mMediaMgr.isPlaying());
		idle(1000);
		start.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mMediaMgr.isPlayingOrPause());
		assertFalse(mMediaMgr.isPlaying());
		int pausedAt = mMediaMgr.getCurrentPos();
		// Within 50 ms of the second the clock was advanced.
		assertEquals(1000, pausedAt, 50);
		idle(1000);
		// Paused, the position does not move while the clock runs on.
		assertEquals(pausedAt, mMediaMgr.getCurrentPos());
		start.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mMediaMgr.isPlaying());

		// The bar runs over the whole list: 4000 is 1000 into the second clip.
		drag(find(bar, SeekBar.class), 4000);
		idle(100);
		// The position is measured on the whole list, so 100 ms after 4000 it reads 4100, not 1100
		// within the second clip.
		assertEquals(4100, mMediaMgr.getCurrentPos(), 50);
		idle(1000);
		// 4000 plus 1100 passes the 5000 end; playback stops and the bar falls back to 0.
		assertFalse(mMediaMgr.isPlayingOrPause());
		assertEquals(0, bar.getCurProgress());

		// From the start the first clip runs into the second.
		start.performClick();
		// 3500 is 500 ms into the second clip, so the switch from the first clip did not reset the
		// position.
		idle(3500);
		assertEquals(3500, mMediaMgr.getCurrentPos(), 50);
		// Leaving the screen pauses.
		mScreens.get(0).pause();
		// The screen was already paused, so tearDown must not pause it again.
		mScreens.clear();
		assertTrue(mMediaMgr.isPlayingOrPause());
		assertFalse(mMediaMgr.isPlaying());

		// A clip that can't be read is not reported as playing.
		AudioItem missing = new AudioItem();
		missing.setPath(UTILS.getAudioDir(mWorkSpace) + "missing.amr");
		mMediaMgr.attachAudioList(Arrays.asList(missing));
		// The path has no file and no media info, so starting the list must fail.
		assertFalse(mMediaMgr.startPlayingAudioList());
	}

	/** The id AudioListView gives the seek bar it moves into the playing row. */
	private static final int SEEK_BAR_ID = 4;

	/** Rows carry the audio ID as view ID, as AudioListView looks them up. */
	private static View row(AudioList screen, AudioItem clip) {
		// Posted list updates run first, so rows reflect the latest clicks.
		shadowOf(Looper.getMainLooper()).idle();
		// The content view's first child is the screen's layout, which holds the AudioListView
		// among its children.
		ViewGroup main = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < main.getChildCount(); i++) {
			if (main.getChildAt(i) instanceof AudioListView) {
				// Gives null when no row shows this clip, whether it was deleted or scrolled off.
				return main.getChildAt(i).findViewById(clip.getID());
			}
		}
		return null;
	}

	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void audioListPlaysAndDeletesTheNoteAudio() throws Exception {
		NoteListManager notes = NoteListManager.getInstance(mContext);
		NoteListItem note = newNote();
		List<AudioItem> clips = new ArrayList<AudioItem>();
		// More than the list shows at once.
		for (int i = 0; i < 12; i++) {
			// Lengths 61000 ms plus i, each shown as 1 min 1 s.
			clips.add(addClip(61000 + i));
		}
		assertTrue(mMediaMgr.stopRecording());
		// The screen loads its own audio manager for this workspace, so the test's copy is let go.
		mAudioMgr.destroy();

		Intent intent = new Intent(mContext, AudioList.class).putExtra("workspacename", mWorkSpace)
				.putExtra("workspaceid", String.valueOf(note.getNoteID()));
		// Turned once: the new screen lists the same note's audio.
		ActivityController<AudioList> controller = Robolectric.buildActivity(AudioList.class, intent).setup().recreate();
		mScreens.add(controller);
		AudioList screen = controller.get();
		View first = row(screen, clips.get(0));
		assertEquals(UTILS.getDateFormat(UTILS.getCurTimeFromGMT(clips.get(0).getCreateTime()), mContext),
				((TextView) first.findViewById(R.id.audio_create_date)).getText().toString());
		assertEquals("1" + mContext.getString(R.string.minute) + " 1" + mContext.getString(R.string.second) + " ",
				((TextView) first.findViewById(R.id.audio_file_size)).getText().toString());

		first.findViewById(R.id.audio_start_play).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mMediaMgr.isPlaying());
		// Another clip stops the first and starts once the player reports the stop.
		row(screen, clips.get(1)).findViewById(R.id.audio_start_play).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mMediaMgr.isPlaying());
		// The seek bar has moved from the first row to the playing one.
		assertNull(row(screen, clips.get(0)).findViewById(SEEK_BAR_ID));
		assertNotNull(row(screen, clips.get(1)).findViewById(SEEK_BAR_ID));
		// A second click on the playing row stops playback entirely.
		row(screen, clips.get(1)).findViewById(R.id.audio_start_play).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(mMediaMgr.isPlayingOrPause());

		row(screen, clips.get(1)).findViewById(R.id.audio_delete).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		confirm();
		assertFalse(new File(clips.get(1).getPath()).exists());
		// The deleted clip's row is gone from the list.
		assertNull(row(screen, clips.get(1)));

		// The playing row scrolls off and is reused; the last clip's date starts that clip.
		row(screen, clips.get(0)).findViewById(R.id.audio_start_play).performClick();
		AudioListView list = (AudioListView) row(screen, clips.get(0)).getParent();
		// Scrolls just over one row's height, so the first row leaves the screen and its view can
		// be reused.
		list.scrollListBy(list.getChildAt(0).getHeight() + 1);
		AudioItem last = clips.get(clips.size() - 1);
		row(screen, last).findViewById(R.id.audio_create_date).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mMediaMgr.isPlaying());
		assertNotNull(row(screen, last).findViewById(SEEK_BAR_ID));

		// The view with ID 1 is the title bar; its second child deletes the note's remaining
		// clips, here 0 and 2 to 11, after a confirm.
		ViewGroup titleBar = (ViewGroup) screen.findViewById(1);
		titleBar.getChildAt(1).performClick();
		confirm();
		assertFalse(new File(clips.get(0).getPath()).exists());
		assertFalse(new File(clips.get(2).getPath()).exists());
		screen.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.isFinishing());
		mScreens.clear();
		// The adapter's progress thread is taken by reflection before the screen is destroyed, so
		// its end can be checked after.
		Thread progress = ReflectionHelpers.getField(ReflectionHelpers.getField(list, "mAdapter"), "mUpdatePgTask");
		controller.pause().stop().destroy();
		// the closed screen's progress thread ends
		progress.join(2000);
		assertFalse(progress.isAlive());
		// The note's audio count is back to zero, and the reload shows no rows left.
		assertEquals(0, notes.getNoteItemByID((int) note.getNoteID()).getAudioCount());
		assertTrue(reloadFromDB().isEmpty());
	}

	/**
	 * Depth-first, the view itself first; gives the first match or null.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void editorRecordsAndAPhoneCallRestartsTheRecording() throws Exception {
		NoteListItem note = newNote();
		PageListItem page = newPage(UTILS.getUnixTimeGMT() - 60000);

		// Indexes are passed as strings; page_list_exist tells the editor the pages already exist.
		Intent intent = new Intent("com.arcsoft.arcnote.PageList").setClass(mContext, EditPage.class)
				.putExtra("workspacename", mWorkSpace).putExtra("workspaceid", String.valueOf(note.getNoteID()))
				.putExtra("NoteTitle", "voice").putExtra("start_page_index", "0")
				.putExtra("end_page_index", "0").putExtra("page_list_exist", true);
		ActivityController<EditPage> controller = Robolectric.buildActivity(EditPage.class, intent).setup();
		mScreens.add(controller);
		EditPage screen = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		RecordBar bar = find(screen.getWindow().getDecorView(), RecordBar.class);
		// The view with ID 1 in the record bar starts and stops recording.
		bar.findViewById(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mMediaMgr.isRecording());
		String firstPath = mMediaMgr.getRecodingPath();
		recorded(firstPath, 1800);

		// The call stops the recording; 1500 ms after it ends a new one starts.
		Thread.sleep(1750);
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(Looper.getMainLooper()).idle();
		// Unlike the page list, the editor stops the recording on a call instead of pausing it.
		assertFalse(mMediaMgr.isRecordingOrPause());
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// More than the 1500 ms wait, so the new recording has started.
		Thread.sleep(1700);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mMediaMgr.isRecording());
		String secondPath = mMediaMgr.getRecodingPath();
		assertFalse(firstPath.equals(secondPath));

		// Stopped from the bar; shorter than MIN_AUDIO_DURATION, so it is dropped.
		recorded(secondPath, 700);
		Thread.sleep(1750);
		bar.findViewById(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(mMediaMgr.isRecordingOrPause());
		assertFalse(new File(secondPath).exists());

		List<AudioItem> stored = reloadFromDB();
		assertEquals(1, stored.size());
		assertEquals(firstPath, stored.get(0).getPath());
		assertEquals(1800, stored.get(0).getDuration());
		// The one page holds the single kept clip up to its 1800 ms end; the dropped clip adds no
		// binding.
		assertEquals(1, page.getAudioBinderList().size());
		assertEquals(stored.get(0).getID(), page.getAudioBinderList().get(0).getAudioID());
		assertEquals(1800, page.getAudioBinderList().get(0).getEnd());
	}

	@Test
	public void cameraReviewRecordsIntoTheNote() throws Exception {
		NoteListItem note = newNote();
		newPage(UTILS.getUnixTimeGMT() - 60000);
		Intent intent = new Intent(mContext, CameraReview.class).putExtra("workspacename", mWorkSpace)
				.putExtra("workspaceid", String.valueOf(note.getNoteID())).putExtra("start_page_index", "0")
				.putExtra("NoteTitle", "voice").putExtra("page_list_exist", false)
				.putExtra("bNewWorkSpace", false).putExtra("mbFlash", false);
		// The screen is told no page list exists yet and the note is not new.
		ActivityController<CameraReview> controller = Robolectric.buildActivity(CameraReview.class, intent).setup();
		mScreens.add(controller);
		// As when starting fails: recording, then stopped before the animation starts.
		LeftRecordBar left = find(controller.get().getWindow().getDecorView(), LeftRecordBar.class);
		left.setState(1);
		left.setState(0);
		shadowOf(Looper.getMainLooper()).idle();
		RecordBar bar = find(controller.get().getWindow().getDecorView(), RecordBar.class);
		bar.findViewById(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mMediaMgr.isRecording());
		String path = mMediaMgr.getRecodingPath();
		// 1900 ms is long enough to keep, and that is the duration read back below.
		recorded(path, 1900);
		Thread.sleep(1750);
		bar.findViewById(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(mMediaMgr.isRecordingOrPause());
		List<AudioItem> stored = reloadFromDB();
		assertEquals(1, stored.size());
		assertEquals(path, stored.get(0).getPath());
		assertEquals(1900, stored.get(0).getDuration());
	}
}
