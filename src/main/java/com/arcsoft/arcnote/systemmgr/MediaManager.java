/*
 * Runs one MediaRecorder for voice notes and one MediaPlayer for single files or an attached play
 * list of AudioItem entries, as a singleton created on first use. Progress and events reach the
 * caller as Handler messages with the MSG_ codes, while state changes and error codes go to an
 * OnStateChangedListener. A recording runs from startRecording to pauseRecording or stopRecording;
 * meanwhile a one-second Timer advances hour, minute and second counters and posts the formatted
 * time, or posts a stop request at the eight-hour cap. Playback builds a fresh MediaPlayer for
 * each item in startPlayingRecord, onCompletion moves to the next list item, an 800 ms Timer posts
 * playing progress, and notifyPlayingCompletion resets playback at the end. Recorder and player
 * keep separate state fields but share mSampleStart, so progress() counts from whichever of them
 * started last. Timer tasks run on their own threads, so listener and handler calls can come from
 * those threads as well as from the caller's.
 */
package com.arcsoft.arcnote.systemmgr;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.arcsoft.arcnote.AudioItem;
import com.arcsoft.gallery.common.Log;
import com.arcsoft.gallery.data.DBConst;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the player callbacks so that every MediaPlayer built in startPlayingRecord reports
 * completion and errors back to this object.
 */
public class MediaManager implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String TAG = MediaManager.class.getSimpleName();

    /**
     * Gets MEDIA_STATE values from the recorder and the player, and the error codes passed to
     * setError; calls may arrive on a Timer thread.
     */
    public interface OnStateChangedListener {

        public void onStateChanged(int state);

        public void onError(int error);
    }

    // Handler message codes
    public static final int MSG_START_RECORDING             = 12368;
    /**
     * Of these codes, the class itself sends MSG_STOP_RECORDING, MSG_UPDATE_RECORD_TIME,
     * MSG_UPDATE_PLAYING_TIME, MSG_FAIL_TO_PLAY_RECORD and MSG_PLAYING_RECORD_COMPLETION.
     */
    public static final int MSG_PAUSE_RECORDING             = 12369;
    public static final int MSG_STOP_RECORDING              = 12370;
    public static final int MSG_START_PLAYING_RECORD        = 12371;
    public static final int MSG_STOP_PLAYING_RECORD         = 12372;
    public static final int MSG_UPDATE_RECORD_TIME          = 12373;
    public static final int MSG_PAUSE_PLAYING_RECORD        = 12374;
    public static final int MSG_SEEK_TO_RECORD              = 12375;
    public static final int MSG_RESUME_PLAYING_RECORD       = 12376;
    public static final int MSG_UPDATE_PLAYING_TIME         = 12377;
    public static final int MSG_FAIL_TO_PLAY_RECORD         = 12385;
    public static final int MSG_PLAYING_RECORD_COMPLETION   = 12398;

    /**
     * Set by getInstance and cleared by destroy, so the first getInstance after destroy builds a
     * manager whose fields all start from their defaults.
     */
    private static MediaManager  mInstance  = null;

    /**
     * Error codes forwarded through setError; mPlayerError holds one of them too, but the shown
     * code only ever sets it to NO_ERROR or SDCARD_ACCESS_ERROR.
     */
    public static final int NO_ERROR           = 0;
    public static final int SDCARD_ACCESS_ERROR= 1;
    public static final int INTERNAL_ERROR     = 2;
    public static final int IN_CALL_RECORD_ERROR = 3;
    /**
     * Recorder and player draw on the same numbering: 1 and 2 are set only on the recorder, 3 and
     * 4 only on the player, and 0 on both.
     */
    public static final int MEDIA_STATE_IDLE    = 0;
    public static final int MEDIA_STATE_RECORDING = 1;
    public static final int MEDIA_STATE_RECORDING_PAUSE = 2;
    public static final int MEDIA_STATE_PLAYING = 3;
    public static final int MEDIA_STATE_PLAYING_PAUSE = 4;
    /**
     * The count is compared with the Timer-counted seconds, not the recorder's own clock; reaching
     * it makes each tick post MSG_STOP_RECORDING instead of a time update.
     */
    public static final int MAX_NOTE_RECORD_SECONDS = 28800;//unit:second 8hours
    /**
     * generateVoicePath builds its paths under this folder.
     */
    private static final String VOICE_FOLDER = DBConst.DB_FOLDER + "/voices";

    /**
     * killMediaRecorder writes mRecorderState directly, bypassing setRecorderState, so that change
     * reaches no listener.
     */
    int  mRecorderState   = MEDIA_STATE_IDLE;
    int  mPlayerState     = MEDIA_STATE_IDLE;

    /**
     * mTimer ticks once a second while recording; the three counters below hold the elapsed
     * recording time it has counted. Pause and stop keep them, so a later start resumes the count.
     */
    private Timer mTimer        = null;
    private int   mSecond       = 0;
    private int   mMinute       = 0;
    private int   mHour         = 0;

    /**
     * Output file of the current segment; null after stopRecording.
     */
    private String mjsRecordingPath = null;
    /**
     * Set after each successful start, 0 after a pause or stop; stopRecording refuses to act
     * within 1700 ms of it.
     */
    private long   mRecordStartTime = 0;

    private Handler mHandler    = null;
    private ArrayList<String>  mRecordTmpFileList = new ArrayList<String>();
    /**
     * Counts pauses since the last stop and feeds generateTmpRecordFileName.
     */
    private int      mTmpIndex  = 0;
    private String             mjsRecordWorkSpaceName   = null;
    /**
     * While true, notifyToUpdatePlayingTime sends nothing, not even the final completion update.
     */
    private boolean  mbSeeking  = false;
    private Timer mPlayerTimer = null;
    /**
     * File loaded in mPlayer; seekToRecord measures its length before seeking.
     */
    private String     mjsPlayingAudioPath = null;
    private int          mRecordingAudioID = 0;
    /**
     * Position in mAudioPlayList, -1 outside list playback; onCompletion advances it and
     * convertToAudioItemSeekTime sets it.
     */
    private int          mCurPlayingAudioIndex = -1;
    /**
     * Holds the caller's list by reference, so later changes the caller makes to it show up here.
     */
    private List<AudioItem> mAudioPlayList = null;

    OnStateChangedListener mOnStateChangedListener = null;
    /**
     * Used for recording and playback alike; each startPlayingRecord resets it, so during a list
     * it counts from the current item.
     */
    long           mSampleStart        = 0;       // time at which latest record or play operation started
    /**
     * pauseRecording and stopRecording set it in whole seconds from mSampleStart: a segment of
     * 12,700 ms gives 12, and after a pause it covers only the latest segment.
     */
    int            mSampleLength       = 0;       // length of current sample
    File           mSampleFile         = null;

    MediaRecorder  mRecorder           = null;
    MediaPlayer    mPlayer             = null;
    /**
     * Set to SDCARD_ACCESS_ERROR by onError and cleared by each startPlayingRecord; while set,
     * player calls turn into MSG_FAIL_TO_PLAY_RECORD messages.
     */
    private int            mPlayerError    = NO_ERROR;
    /**
     * Limits MSG_FAIL_TO_PLAY_RECORD from progress updates to one per playback attempt.
     */
    private boolean mbNeedNotifyError = true;
    static final String SAMPLE_PREFIX       = "recording";
    /**
     * Bundle keys written by saveState and read back by restoreState.
     */
    static final String SAMPLE_PATH_KEY     = "sample_path";
    static final String SAMPLE_LENGTH_KEY   = "sample_length";

    private MediaManager() {
    }

    public static MediaManager getInstance() {
        if (mInstance == null) {
            mInstance = new MediaManager();
        }
        return mInstance;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * mSampleFile must be non-null here.
     */
    public void saveState(Bundle recorderState) {
        recorderState.putString(SAMPLE_PATH_KEY, mSampleFile.getAbsolutePath());
        recorderState.putInt(SAMPLE_LENGTH_KEY, mSampleLength);
    }

    /**
     * Returns 0 while paused, because a paused recorder has already been stopped.
     */
    public int getMaxAmplitude() {
        return mRecorderState == MEDIA_STATE_RECORDING && mRecorder != null ? mRecorder.getMaxAmplitude() : 0;
    }

    /**
     * Adopts the saved file only if both keys are present, the file exists and it differs from the
     * current sample.
     */
    public void restoreState(Bundle recorderState) {
        String path = recorderState.getString(SAMPLE_PATH_KEY);
        if (path == null) {
            return;
        }
        // -1 stands for a missing length.
        int length = recorderState.getInt(SAMPLE_LENGTH_KEY, -1);
        if (length == -1) {
            return;
        }

        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        if (mSampleFile != null
                && mSampleFile.getAbsolutePath().compareTo(file.getAbsolutePath()) == 0) {
            return;
        }

        // Releases player and recorder and removes the current sample file from disk before
        // switching; the listener hears IDLE from delete and again below.
        delete();
        mSampleFile = file;
        mSampleLength = length;

        signalStateChanged(MEDIA_STATE_IDLE);
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        mOnStateChangedListener = listener;
    }

    public int getRecorderState() {
        return mRecorderState;
    }

    public int getPlayerState() {
        return mPlayerState;
    }

    /**
     * Milliseconds since mSampleStart while recording or playing, else 0: playback started at
     * 10,000 and read at 12,500 gives 2500. Resuming does not reset mSampleStart, so paused time
     * is included.
     */
    public int progress() {
        if (mRecorderState == MEDIA_STATE_RECORDING || mPlayerState == MEDIA_STATE_PLAYING) {
            return (int) (System.currentTimeMillis() - mSampleStart);
        }
        return 0;
    }

    public int sampleLength() {
        return mSampleLength;
    }

    public File sampleFile() {
        return mSampleFile;
    }

    /**
     * Forces both sides idle and removes the sample file from disk; killMediaRecorder also cancels
     * the record timer.
     */
    public void delete() {
        killMediaPlayer();
        mPlayer = null;
        mPlayerState = MEDIA_STATE_IDLE;
        killMediaRecorder();
        if (mSampleFile != null) {
            mSampleFile.delete();
        }
        mSampleFile = null;
        mSampleLength = 0;
        signalStateChanged(MEDIA_STATE_IDLE);
    }

    /**
     * Does what delete does but keeps mSampleFile and its file on disk.
     */
    public void clear() {
        killMediaPlayer();
        mPlayer = null;
        mPlayerState = MEDIA_STATE_IDLE;
        killMediaRecorder();
        mSampleLength = 0;
        signalStateChanged(MEDIA_STATE_IDLE);
    }

    /**
     * Creates the folder if needed and removes any file already at the name; two calls in the same
     * second give the same path.
     */
    public static String generateVoicePath(){
        String miscPath = VOICE_FOLDER + File.separator;
        File myDir = new File(miscPath);
        if(!myDir.exists()){
            myDir.mkdirs();
        }
        // The name is made from the current time, down to the second.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(System.currentTimeMillis());
        String jsfilePath = miscPath + timeStamp + ".mp4";
        File audioFile = new File(jsfilePath);
        if(audioFile.exists()){
            audioFile.delete();
        }
        return jsfilePath;
    }

    /**
     * Works from idle or paused and returns false otherwise; any file already at jsRecordPath is
     * deleted. On failure the listener gets an error, the recorder is released and the method
     * returns false.
     */
    public boolean startRecording(Context context, String jsRecordPath, String jsWorkSpaceName) {
        boolean jbRet = false;
        // After a pause a new recording starts in a new file, as after a stop.
        if (mRecorderState == MEDIA_STATE_IDLE || mRecorderState == MEDIA_STATE_RECORDING_PAUSE) {
            // Releases the recorder left over from a paused segment, which was already stopped,
            // and cancels the record timer.
            killMediaRecorder();
            mjsRecordingPath = jsRecordPath;
            mjsRecordWorkSpaceName = jsWorkSpaceName;
            File file = new File(mjsRecordingPath);
            if (file.exists()) {
                file.delete();
            }
            // jsRecordPath must have a parent directory, or getParentFile returns null here.
            file.getParentFile().mkdirs();

            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            mRecorder.setOutputFile(mjsRecordingPath);
            try {
                // A prepare failure is reported as INTERNAL_ERROR.
                mRecorder.prepare();
            }
            catch (IOException exception) {
                setError(INTERNAL_ERROR);
                mRecorder.reset();
                mRecorder.release();
                mRecorder = null;

                return jbRet;
            }

            try {
                mRecorder.start();
            }
            catch (RuntimeException exception) {
                // A failing start() is reported as IN_CALL_RECORD_ERROR when the audio mode is
                // MODE_IN_CALL or MODE_IN_COMMUNICATION, and as INTERNAL_ERROR otherwise.
                AudioManager audioMngr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                boolean jbInCall = audioMngr.getMode() == AudioManager.MODE_IN_CALL ||
                        audioMngr.getMode() == AudioManager.MODE_IN_COMMUNICATION;
                if (jbInCall) {
                    setError(IN_CALL_RECORD_ERROR);
                }
                else {
                    setError(INTERNAL_ERROR);
                }
                mRecorder.reset();
                mRecorder.release();
                mRecorder = null;

                return jbRet;
            }

            // The time counters are not reset, so after a pause the displayed time goes on from
            // its last value.
            mSampleStart = System.currentTimeMillis();
            // Must run before the state becomes RECORDING, because startTimerToUpdateRecordTime
            // returns at once when isRecording() is already true.
            startTimerToUpdateRecordTime();
            setRecorderState(MEDIA_STATE_RECORDING);
            mRecordStartTime = System.currentTimeMillis();
            jbRet = true;
        }
        return jbRet;
    }

    /**
     * Pausing stops the MediaRecorder and finalizes the segment file; a stop() failure is logged
     * and the pause goes ahead.
     */
    public boolean pauseRecording() {
        if (mRecorder == null || mRecorderState != MEDIA_STATE_RECORDING) {
            return false;
        }

        try {
            mRecorder.stop();
        }
        catch (RuntimeException e) {
            Log.e(TAG, "pauseRecording: " + e);
        }
        mSampleLength = (int) ((System.currentTimeMillis() - mSampleStart) / 1000);
        setRecorderState(MEDIA_STATE_RECORDING_PAUSE);
        // false keeps the counters, and the final update carries the PAUSE state, since the state
        // changed first.
        stopTimerAndRecordTime(false);
        mRecordStartTime = 0;
        mTmpIndex ++;
        return true;
    }


    /**
     * Returns false with nothing changed when there is no recorder, when the latest start was
     * under 1700 ms ago, or when neither recording nor paused. The recorder is stopped but is
     * released only by a later start or destroy.
     */
    public boolean stopRecording() {
        boolean jbRet = false;
        if (mRecorder == null) {
            return jbRet;
        }

        // Started at 5,000 and stopped at 6,200: 1,200 < 1,700, so the call returns false and
        // recording goes on.
        if ( System.currentTimeMillis() - mRecordStartTime < 1700) {
            Log.e(TAG, "Stop Recording Time is less than one second!");
            return jbRet;
        }

        if (mRecorderState == MEDIA_STATE_RECORDING || mRecorderState == MEDIA_STATE_RECORDING_PAUSE) {
            // A paused recorder was already stopped by pauseRecording.
            if (mRecorderState == MEDIA_STATE_RECORDING) {
                mRecorder.stop();
                mSampleLength = (int) ((System.currentTimeMillis() - mSampleStart) / 1000);
            }
            setRecorderState(MEDIA_STATE_IDLE);
            // The state is idle first, so the last MSG_UPDATE_RECORD_TIME carries IDLE; the
            // counters keep their values.
            stopTimerAndRecordTime(false);
            mjsRecordingPath = null;
            mRecordStartTime = 0;
            mTmpIndex        = 0;
            mRecordingAudioID = 0;
            mjsRecordWorkSpaceName = null;
            jbRet = true;
        }
        return jbRet;
    }

    public String getRecordWorkSpace() {
        return mjsRecordWorkSpaceName;
    }

    public void setRecordingAudio(int liAudioID) {
        mRecordingAudioID = liAudioID;
    }

    public int getRecordingAudioID() {
        return mRecordingAudioID;
    }

    /**
     * Measures a file with a player of its own, so the playing one is left alone. 0 if it can't
     * be read.
     */
    public static int getDuration(String jsAudioPath) {
        MediaPlayer player = new MediaPlayer();
        int liDuration = 0;
        try {
            player.setDataSource(jsAudioPath);
            player.prepare();
            // MediaPlayer reports the length in milliseconds, the unit seekToRecord compares
            // against.
            liDuration = player.getDuration();
        }
        catch (IllegalArgumentException e) {
            Log.e(TAG, "getDuration: " + e);
        }
        catch (IOException e) {
            Log.e(TAG, "getDuration: " + e);
        }
        // Reached after success and after both caught exceptions, so those paths leave no extra
        // player open.
        player.release();
        return liDuration;
    }

    /**
     * A null list is ignored and the previous one kept. AudioItem durations must be in
     * milliseconds for seekAudioList and getCurrentPos to match player positions.
     */
    public void attachAudioList(List<AudioItem> listAudioItems) {
        if (listAudioItems != null) {
            mAudioPlayList = listAudioItems;
        }
    }

    public void detachAudioList() {
        mAudioPlayList = null;
    }

    /**
     * Starts from index 0; returns false for a null or empty list, or when the first item fails to
     * start.
     */
    public boolean startPlayingAudioList() {
        boolean jbRet = false;
        if (mAudioPlayList == null || (mAudioPlayList != null && mAudioPlayList.size() == 0)) {
            return false;
        }
        Log.d("MediaManager", "startPlayingAudioList size=" + mAudioPlayList.size());
        mCurPlayingAudioIndex = 0;
        jbRet = playCurAudio();
        return jbRet;
    }

    private boolean playCurAudio() {
        boolean jbRet = false;
        if (mAudioPlayList == null || (mCurPlayingAudioIndex < 0 ||
                mCurPlayingAudioIndex >= mAudioPlayList.size())) {
            return false;
        }
        AudioItem audioItem = mAudioPlayList.get(mCurPlayingAudioIndex);
        // A null item returns false without any message.
        if (audioItem != null) {
            Log.d("MediaManager", "playCurAudio curIndex=" + mCurPlayingAudioIndex);
            jbRet = startPlayingRecord(audioItem.getPath());
        }
        return jbRet;
    }

    /**
     * Replaces any previous player and clears both error flags. Returns false on a read failure,
     * with a listener error, or on a duration of zero or less, without one.
     */
    public boolean startPlayingRecord(String jsAudioPath) {
        boolean jbRet = true;
        Log.d("MediaManager", "startPlayingRecord path=" + jsAudioPath);
        killMediaPlayer();
        mPlayer = new MediaPlayer();
        mPlayerError    = NO_ERROR;
        mbNeedNotifyError = true;
        try {
            mPlayer.setDataSource(jsAudioPath);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.prepare();
            if (mPlayer.getDuration() <= 0) {
                mPlayer.release();
                mPlayer = null;
                return false;
            }
            mPlayer.start();
        }
        catch (IllegalArgumentException e) {
            setError(INTERNAL_ERROR);
            mPlayer.release();
            mPlayer = null;
            return false;
        }
        catch (IOException e) {
            setError(SDCARD_ACCESS_ERROR);
            mPlayer.release();
            mPlayer = null;
            return false;
        }

        // mPlayerError was cleared above, so it is non-zero here only if onError already ran; the
        // call then still returns true but reports failure and starts no timer.
        if (mPlayerError == NO_ERROR) {
            mjsPlayingAudioPath = jsAudioPath;
            startTimerToUpdatePlayingTime();
            mSampleStart = System.currentTimeMillis();
            setPlayerState(MEDIA_STATE_PLAYING);
        }
        else {
            notifyFailToPlayRecord();
        }
        return jbRet;
    }

    /**
     * Set it true around a seek so that no progress messages reach the handler.
     */
    public void setSeeking(boolean bSeeking) {
        mbSeeking = bSeeking;
    }

    public void resumePlayingRecord() {
        if (mPlayer != null) {
            try {
                if (mPlayerError == NO_ERROR) {
                    mPlayer.start();
                    setPlayerState(MEDIA_STATE_PLAYING);
                }
                else {
                    notifyFailToPlayRecord();
                }
            }
            catch (IllegalArgumentException e) {
                setError(INTERNAL_ERROR);
                setPlayerState(MEDIA_STATE_IDLE);
                mPlayer = null;
                return;
            }
        }
    }

    /**
     * Pausing does not cancel the 800 ms timer; it keeps posting updates, with progress() giving 0
     * unless a recording is running.
     */
    public void pausePlayingRecord() {
        if (mPlayer != null) {
            try {
                if (mPlayerError == NO_ERROR) {
                    mPlayer.pause();
                    setPlayerState(MEDIA_STATE_PLAYING_PAUSE);
                }
                else {
                    notifyFailToPlayRecord();
                }
            }
            catch (IllegalArgumentException e) {
                setError(INTERNAL_ERROR);
                setPlayerState(MEDIA_STATE_IDLE);
                mPlayer = null;
                return;
            }
        }
    }

    /**
     * mSec is a position across the whole list. With items of 3000 and 5000 ms, 4200 picks index 1
     * at offset 1200, reloads that item, then pauses, seeks and resumes it.
     */
    public void seekAudioList(int mSec) {
        int liSeekTime = convertToAudioItemSeekTime(mSec);
        if (liSeekTime >= 0) {
            // Must come before seekToRecord, which measures the file that playCurAudio records in
            // mjsPlayingAudioPath.
            playCurAudio();
            pausePlayingRecord();
            seekToRecord(liSeekTime);
            resumePlayingRecord();
        }
    }

    /**
     * Adds up item durations and picks the first item whose end lies past mSec, setting
     * mCurPlayingAudioIndex as a side effect. Null items add no length. A position exactly on a
     * boundary goes to the next item: 3000 with a first item of 3000 gives index 1, offset 0. Past
     * the total returns -1 and leaves the index as it was.
     */
    private int convertToAudioItemSeekTime(int mSec) {
        if (mAudioPlayList == null || mSec < 0) {
            return -1;
        }
        int liDuration = 0;
        for (int i = 0; i < mAudioPlayList.size(); i ++) {
            AudioItem audioItem = mAudioPlayList.get(i);
            if (audioItem != null) {
                if ((liDuration + audioItem.getDuration()) > mSec) {
                    mCurPlayingAudioIndex = i;
                    return mSec - liDuration;
                }
                else {
                    liDuration += audioItem.getDuration();
                }
            }
        }
        return -1;
    }

    /**
     * Opens a second player on each call to measure the current file; a target of 5000 on a 5000
     * ms file is ignored.
     */
    private void seekToRecord(int mSec) {
        if (mPlayer != null) {
            // A target at or past the item's length is ignored.
            if (mSec >= getDuration(mjsPlayingAudioPath)) {
                return;
            }
            try {
                if (mPlayerError == NO_ERROR) {
                    mPlayer.seekTo(mSec);
                }
                else {
                    notifyFailToPlayRecord();
                }
            }
            catch (IllegalArgumentException e) {
                setError(INTERNAL_ERROR);
                setPlayerState(MEDIA_STATE_IDLE);
                mPlayer = null;
                return;
            }
        }
    }

    public void stopPlayingRecord() {
        if (mPlayer != null) {
            try {
                if (mPlayerError == NO_ERROR)
                    mPlayer.stop();
                // Runs even when the player had an error: it makes the state idle, which also ends
                // list advancing in onCompletion.
                notifyPlayingCompletion();
            }
            catch (IllegalArgumentException e) {
                setError(INTERNAL_ERROR);
                setPlayerState(MEDIA_STATE_IDLE);
                mPlayer = null;
                return;
            }
        }
    }

    /**
     * Asks the MediaPlayer itself, whereas isPlaying reads mPlayerState.
     */
    public boolean isPlayingRecord() {
        boolean isPlaying = false;
        if (mPlayer != null && mPlayerError == NO_ERROR) {
            isPlaying = mPlayer.isPlaying();
        }
        return isPlaying;
    }

    /**
     * Ignores what and extra. Returning true marks the error as handled, so MediaPlayer does not
     * go on to call onCompletion.
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        killMediaPlayer();
        setError(SDCARD_ACCESS_ERROR);
        // From here on player calls report failure instead of touching the released player.
        mPlayerError = SDCARD_ACCESS_ERROR;
        return true;
    }

    public void onCompletion(MediaPlayer mp) {
        // Move on to the next item of the play list, or finish playback.
        mp.stop();
        // Advances only while the state is not idle and the new index lies inside the attached
        // list; anything else ends playback.
        mCurPlayingAudioIndex ++;
        if (mPlayerState != MEDIA_STATE_IDLE && mAudioPlayList != null &&
                (mCurPlayingAudioIndex >= 0 && mCurPlayingAudioIndex < mAudioPlayList.size())) {
            // If the next item fails, MSG_FAIL_TO_PLAY_RECORD goes out and playback does not reach
            // notifyPlayingCompletion here.
            if (!playCurAudio()) {
                notifyFailToPlayRecord();
            }
        }
        else {
            notifyPlayingCompletion();
        }
    }

    /**
     * Ends playback and sends MSG_PLAYING_RECORD_COMPLETION, after the last item, a stop or a
     * failure.
     */
    public void notifyPlayingCompletion() {
        // The state goes idle before stopPlayingTimer, so its final update carries progress() of 0
        // unless recording.
        setPlayerState(MEDIA_STATE_IDLE);
        stopPlayingTimer();
        mjsPlayingAudioPath = null;
        mCurPlayingAudioIndex = -1;
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage(MSG_PLAYING_RECORD_COMPLETION, 0, 0);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Listeners hear only real changes; a repeated state is not sent again.
     */
    private void setRecorderState(int state) {
        if (state != mRecorderState) {
            mRecorderState = state;
            signalStateChanged(mRecorderState);
        }
    }

    private void setPlayerState(int state) {
        if (state != mPlayerState) {
            mPlayerState = state;
            signalStateChanged(mPlayerState);
        }
    }

    private void signalStateChanged(int state) {
        if (mOnStateChangedListener != null) {
            mOnStateChangedListener.onStateChanged(state);
        }
    }

    /**
     * Forwards to the listener only; no state changes.
     */
    private void setError(int error) {
        if (mOnStateChangedListener != null) {
            mOnStateChangedListener.onError(error);
        }
    }

    public void destroy(){
        ///Stop the recording to make sure release recorder.
        if(isRecordingOrPause()){
            // Stopping first finalizes the file; if stopRecording refuses under 1700 ms, the lines
            // below release the recorder anyway.
            stopRecording();
        }
        killMediaRecorder();
        killMediaPlayer();
        if (mPlayerTimer != null) {
            mPlayerTimer.cancel();
        }
        mInstance = null;
    }

    /**
     * Releases without stopping. A cancelled Timer can't be scheduled again, which is why
     * startTimerToUpdateRecordTime makes a new one.
     */
    private void killMediaRecorder() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
        }
        mRecorderState = MEDIA_STATE_IDLE;
    }

    /**
     * Release errors are only printed; mPlayer and mPlayerState are left for the caller to reset.
     */
    private void killMediaPlayer() {
        if (mPlayer != null) {
            try {
                mPlayer.release();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isRecording() {
        return mRecorderState == MEDIA_STATE_RECORDING;
    }

    public boolean isRecordingOrPause() {
        return mRecorderState == MEDIA_STATE_RECORDING || mRecorderState == MEDIA_STATE_RECORDING_PAUSE;
    }

    public boolean isPlaying() {
        return mPlayerState == MEDIA_STATE_PLAYING;
    }

    public boolean isPlayingOrPause() {
        return mPlayerState == MEDIA_STATE_PLAYING || mPlayerState == MEDIA_STATE_PLAYING_PAUSE;
    }

    /**
     * Hours are folded into minutes, padded to three digits, and seconds to two: 1 h 5 min 7 s
     * gives "065:07", and the 480-minute cap fits in three digits.
     */
    public String getRecordTimeFormat() {
        String jsRecordTime = "";
        int liTotalTime = (mHour * 60) + mMinute;
        if (liTotalTime >= 0 && liTotalTime <= 9) {
            jsRecordTime += "00";
        }
        else if (liTotalTime >= 10 && liTotalTime <= 99){
            jsRecordTime += "0";
        }
        jsRecordTime += Integer.toString(liTotalTime);
        jsRecordTime += ":";
        if (mSecond >= 0 && mSecond <= 9) {
            jsRecordTime += "0";
        }
        jsRecordTime += Integer.toString(mSecond);
        return jsRecordTime;
    }

    /**
     * Takes milliseconds: 3,725,400 gives 3725 s, then 62 min, so 1 h, 2 min, 5 s. Zero or less
     * clears all three.
     */
    public void setRecordBaseTime(int liRecordAmrTaltime) {
        if (liRecordAmrTaltime <= 0) {
            mHour   = 0;
            mMinute = 0;
            mSecond = 0;
        }
        else {
            mSecond = liRecordAmrTaltime/1000;
            mMinute = mSecond/60;
            mHour   = mMinute/60;
            mMinute = mMinute%60;
            mSecond = mSecond%60;
        }
    }

    /**
     * During list playback, adds the durations of earlier items to the player position: items of
     * 3000 and 5000, index 1 at 1200, gives 4200. It returns 0 when idle, failed or without a
     * player.
     */
    public int getCurrentPos() {
        int liDuration = 0;
        if (mPlayer != null && mPlayerState != MEDIA_STATE_IDLE && mPlayerError == NO_ERROR){
            try {
                if (mAudioPlayList != null && (mCurPlayingAudioIndex >= 0 &&
                        mCurPlayingAudioIndex < mAudioPlayList.size())) {
                    int i = 0;
                    for (i = 0; i < mCurPlayingAudioIndex; i ++) {
                        AudioItem audioItem = mAudioPlayList.get(i);
                        if (audioItem != null) {
                            liDuration += audioItem.getDuration();
                        }
                    }
                    Log.d("MediaManager", "CurAudioDuration=" + mAudioPlayList.get(i).getDuration());
                }
                int liCurPos = mPlayer.getCurrentPosition();
                Log.d("MediaManager", "Duration=" + liDuration + ",curPos=" + liCurPos);
                return liCurPos + liDuration;
            }
            catch (IllegalArgumentException e) {
                setError(INTERNAL_ERROR);
                setPlayerState(MEDIA_STATE_IDLE);
                mPlayer = null;
            }
        }
        return 0;
    }

    // Periodically reports the playing progress to the handler.
    private void startTimerToUpdatePlayingTime () {
        // With an error pending it reports failure and schedules no timer.
        if (mPlayerError != NO_ERROR) {
            notifyFailToPlayRecord();
            return;
        }
        TimerTask jsTask = new TimerTask() {
            public void run() {
                // Checked on every tick from the Timer thread, so the task stops posting once
                // playback is idle.
                if (mPlayer != null && mPlayerState != MEDIA_STATE_IDLE) {
                    try {
                        notifyToUpdatePlayingTime(false);
                    }
                    catch (IllegalArgumentException e) {
                        setError(INTERNAL_ERROR);
                        setPlayerState(MEDIA_STATE_IDLE);
                        mPlayer = null;
                    }
                }
            }
        };
        // Items played one after another, and seeks, replace the timer of the previous one.
        if (mPlayerTimer != null) {
            mPlayerTimer.cancel();
        }
        mPlayerTimer = new Timer();
        // First tick after 800 ms, then every 800 ms.
        mPlayerTimer.schedule(jsTask, 800, 800);
    }

    public void stopPlayingTimer() {
        if (mPlayerTimer != null) {
            mPlayerTimer.cancel();
        }

        // Sends a final update flagged complete (arg1 = 1) before the state goes idle; called
        // directly while playing, it carries the elapsed time.
        notifyToUpdatePlayingTime(true);
        setPlayerState(MEDIA_STATE_IDLE);
    }

    public String getRecodingPath() {
        return mjsRecordingPath;
    }

    public long getStartRecordingTime() {
        return mRecordStartTime;
    }

    /**
     * 1 h 2 min 5 s gives 3725.
     */
    public int getCurRecordTotalSeconds() {
        return (mHour*60*60 + mMinute*60 + mSecond);
    }

    public boolean isExceedMaxRecordDuration() {
        return getCurRecordTotalSeconds() >= MAX_NOTE_RECORD_SECONDS;
    }

    /**
     * Called on the Timer thread each second.
     */
    public void notifyToUpdateRecordTime() {

        if (isExceedMaxRecordDuration()) {
            // This only asks the handler to stop; the recording keeps running and the request
            // repeats each tick until stopRecording is called.
            notifyToStopRecording();
        }
        else if (mHandler != null) {
            // arg1 is the recorder state and obj the formatted time.
            Message msg = mHandler.obtainMessage(MSG_UPDATE_RECORD_TIME, mRecorderState, 0, getRecordTimeFormat());
            mHandler.sendMessage(msg);
        }

    }//notifyToUpdateRecordTime

    private void notifyToStopRecording() {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage(MediaManager.MSG_STOP_RECORDING, 0, 0);
            mHandler.sendMessage(msg);
        }
    }

    private void notifyToUpdatePlayingTime(boolean complete) {
        Log.d(TAG, "notifyToUpdatePlayingTime complete = " + complete +  " mHandler = " + mHandler);
        if (!mbSeeking && mHandler!= null)
        {
            if (mPlayerError == NO_ERROR) {
                // arg1 is 1 for the final update and 0 otherwise; arg2 is progress() in
                // milliseconds.
                Message msg = mHandler.obtainMessage(MSG_UPDATE_PLAYING_TIME, !complete ? 0 : 1,progress());
                mHandler.sendMessage(msg);
            }
            else {
                // The failure message goes out at most once per attempt. startPlayingRecord sets
                // mbNeedNotifyError back to true.
                if (mbNeedNotifyError) {
                    notifyFailToPlayRecord();
                    mbNeedNotifyError = false;
                }
                if (complete) {
                    Message msg = mHandler.obtainMessage(MSG_UPDATE_PLAYING_TIME, 1, progress());
                    mHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Sends the message only; the player state is unchanged.
     */
    private void notifyFailToPlayRecord() {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage(MSG_FAIL_TO_PLAY_RECORD, 0, 0);
            mHandler.sendMessage(msg);
        }
    }

    private void mergeTmpAudios() {
        File tmpFile = null;
        FileOutputStream fos = null;
        File audioFile = new File(mjsRecordingPath);
        if (!audioFile.exists()) {
            try {
                audioFile.createNewFile();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            try {
                fos = new FileOutputStream(audioFile);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        finally {
            if (fos != null) {
                try {
                    fos.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        for(int i = 0; i < mRecordTmpFileList.size(); i ++) {
            tmpFile = new File(mRecordTmpFileList.get(i));
            try {
                FileInputStream ins = new FileInputStream(tmpFile);
                byte[] myByte = new byte[ins.available()];
                int byteLength = myByte.length;
                if (i == 0) {
                    while (ins.read(myByte) != -1) {
                        fos.write(myByte, 0, byteLength);
                    }
                }
                else {
                    while (ins.read(myByte) != -1) {
                        fos.write(myByte, 6, byteLength - 6);
                    }
                }
                fos.flush();
                ins.close();
                tmpFile.delete();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Drops the last four characters and appends the pause count: "note.mp4" with mTmpIndex 2
     * gives "note_2.amr".
     */
    String generateTmpRecordFileName(String jsRecordFile) {
        if (jsRecordFile == null) {
            return null;
        }

        int index = jsRecordFile.length() - 4;
        String jsTmpRecordFile = jsRecordFile.substring(0, index);
        jsTmpRecordFile += "_";
        jsTmpRecordFile += String.valueOf(mTmpIndex);
        jsTmpRecordFile += ".amr";
        return jsTmpRecordFile;
    }

    private void startTimerToUpdateRecordTime() {
        // Returns before making a second timer when recording is already under way.
        if(isRecording()){
            return;
        }
        TimerTask jsTask = new TimerTask() {
            public void run() {
                // Counts ticks, not recorder time; at 0:59:59 a tick rolls over to 1:00:00.
                if (++mSecond >= 60)
                {
                    mSecond = 0;
                    mMinute += 1;
                    if (mMinute >= 60)
                    {
                        mMinute = 0;
                        mHour    += 1;
                    }
                }
                notifyToUpdateRecordTime();
            }
        };
        mTimer = new Timer();
        mTimer.schedule(jsTask, 1000,1000);
    }

    private void stopTimerAndRecordTime(boolean bResetTime) {
        if (mTimer != null) {
            mTimer.cancel();
        }
        // The shown callers pass false, so the counters survive pauses and stops.
        if (bResetTime) {
            mHour   = 0;
            mMinute = 0;
            mSecond = 0;
        }
        // Posts the current time once more with the current recorder state, so the handler sees
        // the final value.
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage(MSG_UPDATE_RECORD_TIME, mRecorderState, 0, getRecordTimeFormat());
            mHandler.sendMessage(msg);
        }
    }
}
