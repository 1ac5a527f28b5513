package com.arcsoft.arcnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Voice notes. AudioList runs as a screen; recording and the player bar's calls are made the way
 * PageList makes them, as PageList and the record bars are not built yet. Robolectric's recorder
 * writes no file, so a test writes the clip and tells the player its length.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceNoteTest {

	private Context mContext;
	private String mWorkSpace;
	private MediaManager mMediaMgr;
	private AudioManager mAudioMgr;
	private final List<Integer> mMessages = new ArrayList<Integer>();

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
		mWorkSpace = UTILS.getStringFromUUID(UTILS.getRandomUUID());
		mMediaMgr = MediaManager.getInstance();
		mMediaMgr.setHandler(new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				mMessages.add(msg.what);
				return true;
			}
		}));
		mAudioMgr = AudioManager.instance(mWorkSpace, mContext);
		mAudioMgr.initAudioItemsFromDB();
	}

	@After
	public void tearDown() {
		mAudioMgr.destroy();
		mMediaMgr.destroy();
	}

	/** What PageList does on MSG_START_RECORDING. */
	private AudioItem startRecording() {
		assertTrue(mMediaMgr.startRecording(mContext, UTILS.getAudioPath(mWorkSpace), mWorkSpace));
		AudioItem audioItem = new AudioItem();
		audioItem.setPath(mMediaMgr.getRecodingPath());
		audioItem.setCreateTime(UTILS.getUnixTimeGMT());
		mAudioMgr.addAudio(audioItem);
		mMediaMgr.setRecordingAudio(audioItem.getID());
		return audioItem;
	}

	/** What PageList's stopOrPauseRecording does once the recorder has stopped. */
	private void keepOrDrop(AudioItem audioItem) {
		int duration = MediaManager.getDuration(audioItem.getPath());
		if (duration >= PictureNoteGlobalDef.MIN_AUDIO_DURATION) {
			audioItem.setDutation(duration);
			audioItem.setFileSize(new File(audioItem.getPath()).length());
			mAudioMgr.updateAudio(audioItem);
		} else {
			mAudioMgr.deleteAudio(audioItem.getID());
		}
	}

	/** Stands for the recorder's output: a file of the given length in ms. */
	private static void recorded(String path, int durationMs) throws Exception {
		FileOutputStream out = new FileOutputStream(path);
		out.write(new byte[durationMs / 10]);
		out.close();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
				new ShadowMediaPlayer.MediaInfo(durationMs, 0));
	}

	private static void idle(int ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	private List<AudioItem> reloadFromDB() {
		mAudioMgr.destroy();
		mAudioMgr = AudioManager.instance(mWorkSpace, mContext);
		mAudioMgr.initAudioItemsFromDB();
		return mAudioMgr.getAudioList();
	}

	@Test
	public void recordingIsSavedInTheNoteAndBoundToItsPages() throws Exception {
		PageListItem before = new PageListItem(mWorkSpace);
		before.setCreateTime(UTILS.getUnixTimeGMT() - 60000);

		AudioItem clip = startRecording();
		assertTrue(mMediaMgr.isRecording());
		assertEquals(new File(UTILS.getAudioDir(mWorkSpace)), new File(clip.getPath()).getParentFile());
		// The recorder refuses to stop within 1700 ms of its start.
		assertFalse(mMediaMgr.stopRecording());
		Thread.sleep(1750);
		assertTrue(mMediaMgr.stopRecording());
		assertFalse(mMediaMgr.isRecordingOrPause());
		recorded(clip.getPath(), 2500);
		keepOrDrop(clip);

		List<AudioItem> stored = reloadFromDB();
		assertEquals(1, stored.size());
		assertEquals(clip.getPath(), stored.get(0).getPath());
		assertEquals(2500, stored.get(0).getDuration());
		assertEquals(250, stored.get(0).getFileSize());

		// A page taken 500 ms into the clip gets the rest of it, the earlier page the first 500 ms.
		PageListItem during = new PageListItem(mWorkSpace);
		during.setCreateTime(stored.get(0).getCreateTime() + 500);
		AudioPageBinder binder = AudioPageBinder.getInstance();
		binder.setPageList(Arrays.asList(during, before));
		binder.setAudioList(stored);
		binder.bindAudioPage();
		binder.destroy();
		assertEquals(1, before.getAudioBinderList().size());
		assertEquals(0, before.getAudioBinderList().get(0).getBegin());
		assertEquals(500, before.getAudioBinderList().get(0).getEnd());
		TimePoint shown = mAudioMgr.convertToTimePoint(during.getAudioBinderList());
		assertEquals(500, shown.getStartTime());
		assertEquals(2500, shown.getEndTime());

		// A clip shorter than MIN_AUDIO_DURATION is dropped with its file and row.
		AudioItem tooShort = startRecording();
		assertTrue(mMediaMgr.pauseRecording());
		recorded(tooShort.getPath(), 600);
		keepOrDrop(tooShort);
		assertFalse(new File(tooShort.getPath()).exists());
		assertEquals(1, reloadFromDB().size());
	}

	@Test
	public void playerPlaysTheNoteAudioInTurn() throws Exception {
		AudioItem first = startRecording();
		assertTrue(mMediaMgr.pauseRecording());
		recorded(first.getPath(), 3000);
		keepOrDrop(first);
		AudioItem second = startRecording();
		assertTrue(mMediaMgr.pauseRecording());
		recorded(second.getPath(), 2000);
		keepOrDrop(second);
		assertTrue(mMediaMgr.stopRecording());

		mMediaMgr.attachAudioList(mAudioMgr.getAudioList());
		assertTrue(mMediaMgr.startPlayingAudioList());
		assertTrue(mMediaMgr.isPlaying());
		idle(1000);
		mMediaMgr.pausePlayingRecord();
		assertTrue(mMediaMgr.isPlayingOrPause());
		assertFalse(mMediaMgr.isPlaying());
		idle(1000);
		assertEquals(1000, mMediaMgr.getCurrentPos());
		mMediaMgr.resumePlayingRecord();
		assertTrue(mMediaMgr.isPlaying());

		// The seek position runs over the whole list: 4000 is 1000 into the second clip.
		mMediaMgr.seekAudioList(4000);
		idle(100);
		assertEquals(4100, mMediaMgr.getCurrentPos());
		assertTrue(mMediaMgr.isPlaying());
		mMessages.clear();
		idle(1000);
		assertFalse(mMediaMgr.isPlayingOrPause());
		assertTrue(mMessages.contains(MediaManager.MSG_PLAYING_RECORD_COMPLETION));

		// The first clip runs into the second; stop tells the screen too.
		assertTrue(mMediaMgr.startPlayingAudioList());
		idle(3500);
		assertEquals(3500, mMediaMgr.getCurrentPos());
		mMessages.clear();
		mMediaMgr.stopPlayingRecord();
		idle(0);
		assertFalse(mMediaMgr.isPlayingOrPause());
		assertTrue(mMessages.contains(MediaManager.MSG_PLAYING_RECORD_COMPLETION));

		// A clip that can't be read is not reported as playing.
		AudioItem missing = new AudioItem();
		missing.setPath(UTILS.getAudioDir(mWorkSpace) + "missing.amr");
		mMediaMgr.attachAudioList(Arrays.asList(missing));
		assertFalse(mMediaMgr.startPlayingAudioList());
		assertFalse(mMediaMgr.isPlaying());
	}

	/** The id AudioListView gives the seek bar it moves into the playing row. */
	private static final int SEEK_BAR_ID = 4;

	/** Rows carry the audio ID as view ID, as AudioListView looks them up. */
	private static View row(AudioList screen, AudioItem clip) {
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup main = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < main.getChildCount(); i++) {
			if (main.getChildAt(i) instanceof AudioListView) {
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
		NoteListItem note = new NoteListItem();
		note.setUUID(UTILS.getUUIDFromString(mWorkSpace));
		assertTrue(notes.addNoteItem(note));
		List<AudioItem> clips = new ArrayList<AudioItem>();
		for (int i = 0; i < 3; i++) {
			AudioItem clip = startRecording();
			assertTrue(mMediaMgr.pauseRecording());
			recorded(clip.getPath(), 61000 + i);
			keepOrDrop(clip);
			clips.add(clip);
		}
		assertTrue(mMediaMgr.stopRecording());
		mAudioMgr.destroy();

		Intent intent = new Intent(mContext, AudioList.class).putExtra("workspacename", mWorkSpace)
				.putExtra("workspaceid", String.valueOf(note.getNoteID()));
		ActivityController<AudioList> controller = Robolectric.buildActivity(AudioList.class, intent).setup();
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
		assertNull(row(screen, clips.get(0)).findViewById(SEEK_BAR_ID));
		assertNotNull(row(screen, clips.get(1)).findViewById(SEEK_BAR_ID));
		row(screen, clips.get(1)).findViewById(R.id.audio_start_play).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(mMediaMgr.isPlayingOrPause());

		row(screen, clips.get(1)).findViewById(R.id.audio_delete).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		confirm();
		assertFalse(new File(clips.get(1).getPath()).exists());
		assertNull(row(screen, clips.get(1)));

		ViewGroup titleBar = (ViewGroup) screen.findViewById(1);
		titleBar.getChildAt(1).performClick();
		confirm();
		assertFalse(new File(clips.get(0).getPath()).exists());
		assertFalse(new File(clips.get(2).getPath()).exists());
		screen.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.isFinishing());
		controller.pause().stop().destroy();
		assertEquals(0, notes.getNoteItemByID((int) note.getNoteID()).getAudioCount());
		assertTrue(reloadFromDB().isEmpty());
	}

	/** Answers calls as PageList does: a call pauses the recording, its end starts a new one. */
	public static class CallScreen extends Activity implements ExitApplication.ArcNotePhoneStateListener {
		String workSpace;
		boolean paused;

		@Override
		public void onCallStateRing() {
			if (MediaManager.getInstance().pauseRecording()) {
				paused = true;
			}
		}

		@Override
		public void onCallStateOffhook() {
			onCallStateRing();
		}

		@Override
		public void onCallStateIdle() {
			if (paused) {
				MediaManager.getInstance().startRecording(this, UTILS.getAudioPath(workSpace), workSpace);
			}
		}
	}

	@Test
	public void phoneCallPausesRecordingAndItsEndResumesIt() throws Exception {
		CallScreen screen = Robolectric.buildActivity(CallScreen.class).setup().get();
		screen.workSpace = mWorkSpace;
		ExitApplication app = (ExitApplication) mContext;
		app.addActivity(screen);
		app.setCurrentActivity(screen);
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

		AudioItem clip = startRecording();
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(PictureNoteGlobalDef.MEDIA_STATE_RECORDING_PAUSE, mMediaMgr.getRecorderState());
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertTrue(mMediaMgr.isRecordingOrPause());
		assertFalse(mMediaMgr.isRecording());
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(mMediaMgr.isRecording());
		assertNotNull(mMediaMgr.getRecodingPath());
		assertFalse(clip.getPath().equals(mMediaMgr.getRecodingPath()));
		assertEquals(mWorkSpace, mMediaMgr.getRecordWorkSpace());

		// A screen that is not the current one hears nothing.
		app.setCurrentActivity(new Activity());
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertTrue(mMediaMgr.isRecording());
	}
}
