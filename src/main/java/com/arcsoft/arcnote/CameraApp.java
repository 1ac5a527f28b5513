/*
 * Full-screen camera activity that photographs pages into one note workspace, lets the user review
 * or delete the shots of the current session, records audio, and hands the result on to the page
 * list or the editor. Everything meets on one main-thread Handler: camera callbacks, animation
 * listeners, the recorder and the background tasks post numbered messages to it. A plain save runs
 * SavePictureTask, then AddPageTask, then UploadTask, each posting the next step; with
 * anti-shaking on, a four-frame burst is merged by PresetAntiShankingData and
 * SaveAntiShakingPictureTask first. Pages at index miStartPageIndex and above belong to the
 * session, and a chain of auto-crop messages processes them one at a time on a low-priority
 * thread. On exit the session is kept or rolled back according to the button used and the flags
 * mbFinished, mbFinishedState and mbNewWorkSpace, while the nested Preview places the camera
 * surface, picks the picture and preview sizes and adds the flash and anti-shaking icons.
 */
package com.arcsoft.arcnote;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.arcsoft.arcnote.jni.JNI_AntiShaking;
import com.arcsoft.arcnote.systemmgr.MediaManager;
import com.arcsoft.arcnote.systemmgr.TouchEventDetector;
import com.arcsoft.arcnote.utils.ScaleUtils;
import com.arcsoft.arcnote.utils.SmartBarUtils;
import com.arcsoft.arcnote.utils.ToastUtils;
import com.arcsoft.arcnote.widget.RotateImageView;
import com.arcsoft.arcnote.widget.TextViewEx2;
import com.arcsoft.arcnote.widget.VerticalSeekBar;
import com.arcsoft.gallery.util.MAreaMatrix;
import com.facebook.Settings;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingDeque;

import powermobia.utils.MExif;
import powermobia.utils.MStream;

/**
 * Implements the touch detector's callbacks, used for pinch zoom and tap-to-focus on the preview,
 * and the application's phone-state listener, used to stop a running recording during a call and
 * start it again afterwards.
 */
public class CameraApp extends Activity implements TouchEventDetector.TouchEventCallback,
        ExitApplication.ArcNotePhoneStateListener {
    private static final String tag = "CameraApp";

    /**
     * Focus indicator modes sent as arg1 of MSG_CHANGE_AUTO_FOCUS_MODE by ceterAutoFocusView and
     * updateAutoFocusView. The handler compares arg1 with the same-named constants of
     * AutoFocusView, so the indicator changes only when both sets hold equal values.
     */
    public static int AUTO_FOCUS_NORMAL = 0;
    public static int AUTO_FOCUS_SUCCESS = 1;
    public static int AUTO_FOCUS_FAIL = 2;

    /**
     * Message codes for the Handler built in initHandle; background tasks, camera callbacks and
     * animation listeners post these so that the work they trigger runs on the main thread.
     */
    public static final int MSG_SARTPERVEW = 0x10000001;
    public static final int MSG_STOPERVEW = 0x10000002;
    public static final int MSG_PICTURTAKE_PICTURE_SAVEEND = 0x10000003;
    public static final int MSG_PICTURTAKE_FINISHED = 0x10000004;
    public static final int MSG_ADD_PAGE_TASK_FINISHED = 0x10000005;
    public static final int MSG_UPLOAD_TASK_FINISHED = 0x10000006;
    public static final int MSG_DISSMISSDIAG = 0x10000007;
    public static final int MSG_CHANGE_AUTO_FOCUS_MODE = 0x10000008;
    public static final int MSG_HIDE_FOCUS_VIEW = 0x10000009;
    public static final int MSG_ANIMATION_STARTED = 0x1000000a;
    public static final int MSG_ANIMATION_STOPPED = 0x1000000b;

    /**
     * Values of mCameraState. takePicture moves it to SNAPSHOT_IN_PROGRESS; the SAVEEND handler,
     * onResume, onPause and onDestroy set it back to IDLE. While a snapshot is in progress, tap
     * focus and new bursts are refused and calculateOrientation leaves the camera rotation alone.
     */
    private static final int IDLE = 1;
    private static final int FOCUSING = 2;
    private static final int SNAPSHOT_IN_PROGRESS = 3;

    /**
     * Orientation buckets produced by calculateOrientation. calculateOrientation, rotateUI and
     * resetCameraParameter turn them into UI rotations of 270, 0, 90 and 180 degrees in this
     * order; getBitmapByOrientation uses its own mapping.
     */
    private static final int ORIENTATION_UNKNOWN = -1;
    private static final int ORIENTATION_LANDSCAPE = 0;
    private static final int ORIENTATION_PORTRAIT = 1;
    private static final int ORIENTATION_LAND_REV = 2;
    private static final int ORIENTATION_PORT_REV = 3;

    /**
     * View ids for the review toolbar icons and labels, so the RelativeLayout BELOW, LEFT_OF and
     * RIGHT_OF rules in rotateUI can refer to them.
     */
    private static final int ID_TOOL_ICON_OK = 51;
    private static final int ID_TOOL_ICON_BACK = 52;
    private static final int ID_TOOL_ICON_DELETE = 53;

    private static final int ID_TOOL_ICON_OK_TEXT = 61;
    private static final int ID_TOOL_ICON_BACK_TEXT = 62;
    private static final int ID_TOOL_ICON_DELETE_TEXT = 63;

    /**
     * Rotation in degrees now applied to the rotating icons; set by rotateUI and read again when
     * the flash and anti-shaking icons are created later in Preview.onLayout.
     */
    private int mDegree = 0;
    private RotateImageView capture;
    private RotateImageView confirm;
    private RotateImageView flash;
    private RotateImageView galleryBg;
    private Camera mCamera;
    private Preview mPreview;

    /**
     * Capture callbacks, all created in onCreate: the plain callback saves one JPEG, the
     * anti-shaking one collects a four-frame burst, and the shutter callback beeps.
     */
    private Camera.PictureCallback mPictureCallback = null;
    private Camera.PictureCallback mAntiShakingPictureCallback = null;
    private Camera.ShutterCallback mShutterCallback = null;
    private ToneGenerator mTone = null;
    private Camera.AutoFocusCallback mAutofocusCallBack = null;
    private RotateImageView mAutoFocusView;
    private RelativeLayout main;
    /**
     * Letterbox offsets of the camera surface inside Preview, written by Preview.onLayout.
     */
    private int mLeftOffset = 0;
    private int mTopOffset = 0;
    /**
     * Minimum gap in milliseconds between onResume, which stamps mResumeTime, and a capture;
     * takePicture refuses earlier presses. The initial 500 is replaced in onResume.
     */
    private long mMinCaputreTime = 1000;
    private long mResumeTime = 500;
    private int mOrientation = ORIENTATION_PORTRAIT;

    /**
     * Non-cancelable wait dialog shown while the anti-shaking frames are merged; dismissed by the
     * SAVEEND handler, MSG_DISSMISSDIAG, MSG_PICTURTAKE_FINISHED or onPause.
     */
    private ArcProgressDlg mprogressDialog = null;
    /**
     * When true, takePicture shoots at once without an autofocus pass, and the SAVEEND handler
     * puts the camera back into continuous-picture focus mode.
     */
    private boolean mbsuportedContinuousFocus = false;

    private PageListManager mPageListMgr = null;
    private NoteListItem mNoteItem = null;
    private Handler mHandler = null;
    private Intent mIntent = null;
    /**
     * Identity of the note workspace this session adds pages to; filled in onCreate from the
     * intent extras or from the saved instance state.
     */
    private int miWorkSpaceID = 0;
    private String mjsWorkSpaceName = null;
    private String mjsNoteTitle = null;
    private String mjsWorkSpacePath = null;
    /**
     * Path of the last JPEG written; set by SavePictureTask or SaveAntiShakingPictureTask on a
     * background thread and read by the SAVEEND handler to build the new page and the cover or
     * animation image.
     */
    private String mjsFileTaked = null;
    /**
     * While true, the back key and both done buttons do nothing.
     */
    private boolean mbCreatingWorkSpace = false;
    /**
     * True when the note was created for this session; exits without pages and rollbacks then
     * remove the whole note instead of deleting single pages.
     */
    private boolean mbNewWorkSpace = false;
    /**
     * Shared gate for capturing and for the exit paths. It is cleared when a capture starts or an
     * exit message is posted, and set again when the upload finishes, when an anti-shaking save
     * ends or on resume, so a second tap does nothing until then.
     */
    private boolean mbCanTakePicture = true;
    /**
     * Page count of the workspace when the session began. Pages at this index and above were taken
     * in this session; the thumbnail count, review numbering, crop scan and rollback all start
     * here.
     */
    private int miStartPageIndex = -1;
    /**
     * True while the auto-crop chain may run; StartAutoCrop sets it, StopAutoCrop clears it, and
     * crop results that arrive after a stop are dropped.
     */
    private boolean mbCroping = false;
    private Crop_EnHanceThread mCropThread = null;
    private String FOCUS_MODE_CONTINUOUS_PICTURE = "continuous-picture";
    private MediaManager mMediaMgr = null;
    private Context mContext = null;
    private boolean isInited = false;
    private boolean mbPageListExist = false;
    /**
     * Set once the session's outcome has been decided (handed on, rolled back or passed to
     * CameraReview); onDestroy then skips its own rollback.
     */
    private boolean mbFinished = false;
    /**
     * Cleared by onSaveInstanceState so that a later onDestroy keeps the page manager and the
     * session's pages; the exit paths set it again before posting MSG_PICTURTAKE_FINISHED.
     */
    private boolean mbFinishedState = true;
    /**
     * Flash switch state, carried to and from CameraReview in the intent extras and in the saved
     * state.
     */
    private boolean mbFlash = false;
    private AudioManager mAudioMgr = null;
    /**
     * galleryBitmap is a fresh copy of gallerySrcBitmap, the empty frame, with the last thumbnail
     * and the session count drawn on it; mThumb is the thumbnail it was drawn from.
     */
    private Bitmap galleryBitmap = null;
    private Bitmap mThumb;
    private Bitmap gallerySrcBitmap = null;
    /**
     * Set once a preview has been started; takePicture refuses to shoot before that.
     */
    private boolean bCameraPerviewStart = false;
    private AudioPageBinder mAudioPageBinder = null;
    private ExitApplication mApplication = null;
    private int mScreenWidth = 0;
    private int mScreenHeight = 0;
    private RecordBar mRecordBar;
    private VerticalRecordBar mVerticalRecordBar;

    /**
     * Zero-based position, among this session's pages, of the page shown in review mode; the
     * absolute page index is miStartPageIndex + currentPos.
     */
    private int currentPos = -1;

    private RotateImageView back = null;
    private TextViewEx2 backText = null;
    private RelativeLayout mBackLayout = null;
    private RelativeLayout mDeleteLayout = null;
    private RotateImageView delete = null;
    private TextViewEx2 deleteText = null;

    private RotateImageView ok = null;
    private TextViewEx2 okText = null;
    private RelativeLayout mOKLayout = null;
    private RelativeLayout toolBarPreview = null;
    /**
     * Guards the delete button against a second press while its dialog is being set up.
     */
    private boolean mbCanOperate = true;
    private RelativeLayout toolBar = null;
    private LinearLayout takingPicProgressBar = null;
    private LinearLayout takingPicProgressBarVer = null;
    private RotateImageView pageIndexView;
    private ImageView coverView = null;
    private ImageView mAnimView = null;
    private VerticalSeekBar zoomSeekBar;
    /**
     * True when review mode was entered by tapping the thumbnail, false when it follows a capture
     * with mbContinueCapture off; deletePreviewItem keeps review open after deleting the last page
     * only in the manual case.
     */
    private boolean mbManual = false;
    /**
     * Orientation bucket at the moment of capture; the cover and animation images are rotated by
     * it rather than by the current orientation.
     */
    private int mOrientationWhenTaken = ORIENTATION_PORTRAIT;
    /**
     * True while a captured image covers the preview, as a cover view or a fly-to-thumbnail
     * animation; the thumbnail, review back and delete buttons ignore taps meanwhile.
     */
    private boolean mbFakeState = false;
    /**
     * Set when a tap started a focus pass. The autofocus callback then only updates the indicator
     * instead of shooting, and the next capture skips focusing; it is cleared after a save and
     * whenever the preview restarts.
     */
    private boolean mbTouchFocused = false;
    /**
     * True from an autoFocus request until its callback; takePicture and startTouchFocus refuse to
     * run meanwhile.
     */
    private boolean mbAutoFocusing = false;
    private MAreaMatrix mAreaMatrix = new MAreaMatrix();
    /**
     * True while the review toolbar replaces the camera toolbar; takePicture refuses to shoot
     * then.
     */
    private boolean mbPreviewMode = false;
    /**
     * With true, a capture plays the fly-to-thumbnail animation and the camera keeps shooting;
     * with false, the shot is shown in review mode instead.
     */
    private boolean mbContinueCapture = true;
    private boolean mbSupportFling = false;
    /**
     * Plays the fly-to-thumbnail animation after a capture; it also decides whether UploadTask or
     * the animation-end handler builds the page's edit thumbnail.
     */
    private boolean mbIphoneStyleAnim = true;
    private PageListItem mCurPageListItem = null;
    private int mImageCount = 0;
    /**
     * With true, the animation runs on a temporary ImageView laid over the preview; with false it
     * runs on the cover view itself.
     */
    private boolean mbUseAnimView = true;
    /**
     * True from the SAVEEND message until AddPageTask has stored the page; an animation ending
     * meanwhile sets mbNeedUpdateThumb instead of refreshing the thumbnail, and
     * MSG_ADD_PAGE_TASK_FINISHED does the refresh.
     */
    private boolean mbAddingPage = false;
    private boolean mbNeedUpdateThumb = false;

    /**
     * Created in onResume and released in onPause; reports device rotation in degrees.
     */
    private OrientationEventListener mOrientationListener;
    /**
     * Set when a call interrupted a recording, so onCallStateIdle starts it again; kept across
     * recreation in the saved state.
     */
    private boolean mbRecording = false;
    /**
     * Id of the page the crop thread is working on, or -1 when none.
     */
    private int mAutoItemID = -1;
    /**
     * Pages deleted while being cropped; their files are removed after the crop ends in
     * checkDeleteFiles, or in onDestroy.
     */
    private List<PageListItem> mItemListToDeleteFiles = new ArrayList<PageListItem>();

    /**
     * Anti-shaking merge: one thread per burst, a native engine created in onCreate and released
     * in onDestroy, and the engine's handle.
     */
    private PresetAntiShankingData mPresetAntiShakingThread = null;
    private JNI_AntiShaking mAntiShakingEngine = new JNI_AntiShaking();
    private int mAntiShakingHandle = 0;
    private boolean mbAlgorithmInited = false;
    /**
     * Index, 0 to 3, of the next frame in an anti-shaking burst.
     */
    private int mPreviewCbIndex = 0;
    /**
     * Whether the engine size and camera rotation were last set for portrait; calculateOrientation
     * reconfigures the camera only when the device crosses between portrait and landscape relative
     * to this.
     */
    private boolean mbCameraPortrait = true;
    private int mCameraState = IDLE;
    /**
     * With true, tapping the thumbnail opens the CameraReview activity; otherwise review mode is
     * shown in place.
     */
    private boolean mbUseCameraReview = true;
    private RotateImageView mAntiShakingView = null;

    /**
     * Saved-state key for mbRecording.
     */
    public static final String CameraApp_mbRecording = "CameraApp_mbRecording";
    protected ToastUtils mToast = null;
    protected NoteListManager mNoteListMgr = null;
    /**
     * Pinch-zoom baseline recorded by OnMultiTouchBegin: finger span and camera zoom at the start
     * of the gesture.
     */
    private float mZoomSpan = 0.0f;
    private int mStartZoom = 0;

    /**
     * Requests a garbage collection before passing the low-memory callback on.
     */
    @Override
    public void onLowMemory() {
        Log.d(tag, "onLowMemory");
        System.gc();
        super.onLowMemory();
    }

    /**
     * Builds the whole screen once: checks storage, loads saved camera settings, creates the
     * anti-shaking engine, handler and managers, resolves the workspace from the intent action or
     * the saved state, then adds the preview, camera toolbar, record bars and zoom slider. The
     * camera itself is opened later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(tag, "onCreate Begin!");
        super.onCreate(savedInstanceState);
        requestNoneTitle();
        ScaleUtils.scaleInit(this, 800, 480, 240);
        initToast();
        // Without mounted storage the activity shows a toast and finishes; the return keeps the
        // rest of setup from running.
        if (!UTILS.checkMountedState()) {
            mToast.Toast(R.string.sdcard_unmount, true);
            finish();
            return;
        }

        if (!SmartBarUtils.hasSmartBar()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        ExitApplication appState = (ExitApplication) getApplicationContext();
        appState.addActivity(this);

        // Loads flash, sound and anti-shaking choices into the shared static settings; each
        // default is the static's current value, so a missing key leaves it unchanged.
        SharedPreferences settingviewMode = getSharedPreferences("SettingFile", MODE_PRIVATE);

        PictureNoteGlobalDef.CAMERA_FLASH_MODE = settingviewMode.getInt(
                "default_camera_flash_mode", PictureNoteGlobalDef.CAMERA_FLASH_MODE);
        PictureNoteGlobalDef.CAMERA_SOUND_OPEN = settingviewMode.getBoolean(
                "default_camera_sound_mode", PictureNoteGlobalDef.CAMERA_SOUND_OPEN);
        PictureNoteGlobalDef.CAMERA_ANTI_SHAKING_OPEN = settingviewMode.getBoolean(
                "default_camera_anti_shake_mode", PictureNoteGlobalDef.CAMERA_ANTI_SHAKING_OPEN);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mprogressDialog = new ArcProgressDlg(this);
        mprogressDialog.setCancelable(false);

        // Offsets the progress dialog's window by a scaled 27 pixels on the y axis.
        WindowManager.LayoutParams lp = mprogressDialog.getWindow().getAttributes();
        lp.y -= ScaleUtils.scaleX(27);
        mprogressDialog.onWindowAttributesChanged(lp);

        // Creates the native merge engine once per activity; the handle is released in onDestroy
        // when mbAlgorithmInited is set.
        mAntiShakingHandle = mAntiShakingEngine.init();
        mbAlgorithmInited = true;

        initScreenSize();

        main = new RelativeLayout(this);
        setContentView(main);
        // The handler must exist before the managers, record bars and tasks created below are
        // given it or post to it.
        initHandle();
        initNoteListMgr();
        mMediaMgr = MediaManager.getInstance();
        mAudioPageBinder = AudioPageBinder.getInstance();
        mIntent = getIntent();
        // A null state means a fresh start whose workspace comes from the intent; otherwise the
        // activity is being recreated and restores from the bundle.
        if (savedInstanceState == null) {
            Log.d(tag, "onCreate begin1!");
            if (mIntent == null) {
                finish();
                return;
            }

            String jsActtion = mIntent.getAction();
            if (jsActtion == null) {
                Log.e(tag, "mIntent.getAction == null!!");
                finish();
                return;
            }

            Log.d(tag, "onCreate begin2!");
            Bundle bunde = mIntent.getExtras();
            // Entry from the page list or editor: the session starts after the existing pages, so
            // miStartPageIndex becomes the current page count. The workspace id arrives as a
            // string and is parsed.
            if (jsActtion.equals("com.arcsoft.arcnote.PageList")
                    || jsActtion.equals("com.arcsoft.arcnote.EditPage")) {
                mjsWorkSpaceName = bunde.getString("workspacename");
                miWorkSpaceID = Integer
                        .parseInt(bunde.getString("workspaceid"));
                mbPageListExist = bunde.getBoolean("page_list_exist", false);
                initWorkSpace(mjsWorkSpaceName);
                miStartPageIndex = mPageListMgr.getPageNum();
                mNoteItem = mNoteListMgr.getNoteItemByID(miWorkSpaceID);
                if (mNoteItem != null) {
                    mjsNoteTitle = mNoteItem.getNoteName();
                }
                isInited = true;
                mAudioMgr = AudioManager.instance(mjsWorkSpaceName, CameraApp.this);
            } else if (jsActtion.equals("com.arcsoft.arcnote.CameraReview")) {
                // Return from CameraReview: the start index is passed back, and the session count
                // is rebuilt from the pages, e.g. start index 3 with 5 pages gives a count of 2.
                mjsWorkSpaceName = bunde.getString("workspacename");
                miWorkSpaceID = Integer
                        .parseInt(bunde.getString("workspaceid"));
                mbPageListExist = bunde.getBoolean("page_list_exist", false);
                miStartPageIndex = Integer.parseInt(bunde.getString("start_page_index"));
                mbNewWorkSpace = bunde.getBoolean("bNewWorkSpace");
                mbFlash = bunde.getBoolean("mbFlash");
                mjsNoteTitle = bunde.getString("NoteTitle");
                mbFinished = false;
                initWorkSpace(mjsWorkSpaceName);
                mNoteItem = mNoteListMgr.getNoteItemByID(miWorkSpaceID);
                isInited = true;
                mAudioMgr = AudioManager.instance(mjsWorkSpaceName, CameraApp.this);
                PictureNoteGlobalDef.CAMERA_IMAGE_COUNT = mPageListMgr.getPageNum() - miStartPageIndex;
            }
        } else {
            // Recreation: restores the fields written in onSaveInstanceState, then reloads the
            // page, note and audio managers from the database if their shared instances are empty.
            mjsWorkSpaceName = savedInstanceState.getString("workspacename");
            miWorkSpaceID = savedInstanceState.getInt("workspaceid");
            Log.d(tag, "savedInstanceState is not null,get mjsWorkSpaceName:" + mjsWorkSpaceName + ",miWorkSpaceID:"+miWorkSpaceID);
            mbPageListExist = savedInstanceState.getBoolean("page_list_exist", false);
            miStartPageIndex = savedInstanceState.getInt("page_num");
            mbNewWorkSpace = savedInstanceState.getBoolean("bNewWorkSpace");
            mbFinished = savedInstanceState.getBoolean("mbFinished");
            mbFlash = savedInstanceState.getBoolean("mbFlash");
            mjsNoteTitle = savedInstanceState.getString("mjsNoteTitle");
            PictureNoteGlobalDef.CAMERA_IMAGE_COUNT = savedInstanceState
                    .getInt(PictureNoteGlobalDef.CAMERA_IMAGE_COUNT_KEY);
            mbRecording = savedInstanceState.getBoolean(CameraApp_mbRecording);
            mjsWorkSpacePath = UTILS.getWorkSpaceDir(mjsWorkSpaceName);
            mPageListMgr = PageListManager.instance(mjsWorkSpaceName, CameraApp.this);
            if (mPageListMgr.isneedInit()) {
                mPageListMgr.initPageItemsFromDB();
            }
            if (mNoteListMgr.getCountOfNoteItemAll() <= 0) {
                mNoteListMgr.initialize();
            }
            mNoteItem = mNoteListMgr.getNoteItemByID(miWorkSpaceID);
            mAudioMgr = AudioManager.instance(mjsWorkSpaceName, CameraApp.this);
            if (!mAudioMgr.isInited()) {
                mAudioMgr.initAudioItemsFromDB();
            }
            // When nothing is recording, the recorder's base time becomes the total length of the
            // existing audio, so the record bar continues counting from there.
            if (mMediaMgr == null || !mMediaMgr.isRecordingOrPause()) {
                int duration = 0;
                if (mAudioMgr != null) {
                    duration = mAudioMgr.getTotalDutation();
                }
                if (mMediaMgr != null) {
                    mMediaMgr.setRecordBaseTime(duration);
                }
            }

            isInited = true;
        }

        // The preview fills the root layout; views added later are drawn above it.
        mPreview = new Preview(this);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        main.addView(mPreview, param);

        // Touches on the preview go to TouchEventDetector, which calls back OnMultiTouchBegin and
        // OnMultiTouchNext for pinch zoom and onSingleTouchUp for tap focus.
        mMultiTouchDetector = new TouchEventDetector(this);
        mPreview.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (null == event) {
                    return false;
                }
                return mMultiTouchDetector.onTouchEvent(event);
            }
        });
        // The review toolbar is built before the camera toolbar; setPreviewUIVisibility brings it
        // to the front when review mode starts.
        initCameraPreviewUI();
        toolBar = new RelativeLayout(this);
        // Fixed id so the anti-shaking progress dots can be placed ABOVE this toolbar.
        toolBar.setId(20);
        if (!SmartBarUtils.hasSmartBar()) {
            toolBar.setBackgroundResource(R.drawable.e_tool_bar_camera);
        }
        LayoutParams param2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                ScaleUtils.scale(71));
        param2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        main.addView(toolBar, param2);

        // Focus indicator, centered and hidden until a focus pass starts; updateAutoFocusView
        // moves it to a tapped point.
        mAutoFocusView = new RotateImageView(this);
        LayoutParams param3 = new RelativeLayout.LayoutParams(ScaleUtils.scale(100),
                ScaleUtils.scale(100));
        param3.addRule(RelativeLayout.CENTER_IN_PARENT);
        main.addView(mAutoFocusView, param3);
        mAutoFocusView.setVisibility(View.GONE);

        capture = new RotateImageView(this);
        capture.setContentDescription(getResources().getString(R.string.desc_capture_photo));
        capture.setImageResource(R.drawable.camera_small);
        capture.setPadding(ScaleUtils.scale(10), ScaleUtils.scale(12), ScaleUtils.scale(10),
                ScaleUtils.scale(12));
        LayoutParams param4 = new RelativeLayout.LayoutParams(ScaleUtils.scale(70),
                ScaleUtils.scale(74));
        param4.addRule(RelativeLayout.CENTER_IN_PARENT);
        // With anti-shaking on, the button starts a four-frame burst through prepareCapture;
        // otherwise it takes one picture.
        capture.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (PictureNoteGlobalDef.CAMERA_ANTI_SHAKING_OPEN) {
                    prepareCapture();
                } else {
                    takePicture();
                }
            }
        });
        toolBar.addView(capture, param4);

        mImageCount = 0;
        // The beep's ToneGenerator is created on the first shutter and reused afterwards.
        mShutterCallback = new Camera.ShutterCallback() {
            @Override
            public void onShutter() {
                if (null == mTone) {
                    mTone = new ToneGenerator(android.media.AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                }
                mTone.startTone(ToneGenerator.TONE_PROP_BEEP);
            }

        };

        // The JPEG is written by SavePictureTask off the main thread; the focus indicator is
        // hidden first.
        mPictureCallback = new Camera.PictureCallback() {
            public void onPictureTaken(byte[] data, Camera camera) {
                Log.d(tag, "onPictureTaken Begin!");
                mAutoFocusView.setVisibility(View.GONE);
                new SavePictureTask().execute(data);
                Log.d(tag, "onPictureTaken End!");
            }
        };
        mAntiShakingPictureCallback = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                Log.d(tag, "==========onPictureTaken ==================mPreviewCbIndex=" + mPreviewCbIndex);
                mOrientationWhenTaken = mOrientation;
                int lRotateDegree = 0;
                MStream stream = new MStream();
                stream.open(data);
                MExif exif = new MExif(stream);
                exif.init();
                // 274: EXIF orientation tag
                Object obj = exif.getFieldData(274);
                int wRientation = -1;
                if (obj != null) {
                    wRientation = ((byte[]) obj)[0];
                    // Turns the EXIF orientation value into degrees: 1 gives 0, 3 gives 180, 6
                    // gives 90 and 8 gives 270, anything else 0. The raw value stays in
                    // wRientation, -1 when the tag is missing, and is later written back into the
                    // merged file.
                    switch (wRientation) {
                    case 1:
                        lRotateDegree += 0;
                        break;
                    case 3:
                        lRotateDegree += 180;
                        break;
                    case 6:
                        lRotateDegree += 90;
                        break;
                    case 8:
                        lRotateDegree += 270;
                        break;
                    default:
                        lRotateDegree += 0;
                        break;
                    }
                }
                stream.close();

                // The first frame creates and starts the merge thread with the raw EXIF value;
                // later frames join its queue, so frame 0 has to arrive before any other.
                if (mPreviewCbIndex == 0) {
                    mPresetAntiShakingThread = new PresetAntiShankingData(wRientation);
                    AntiShakingItem item = new AntiShakingItem(data, lRotateDegree, mPreviewCbIndex);
                    mPresetAntiShakingThread.addItem(item);
                    mPresetAntiShakingThread.start();
                } else {
                    AntiShakingItem item = new AntiShakingItem(data, lRotateDegree, mPreviewCbIndex);
                    mPresetAntiShakingThread.addItem(item);
                }

                // Lights the progress dot for this frame; frame 0 also rebuilds the dots.
                setTakingPicProgress(mPreviewCbIndex);

                // A burst is four frames, counted once by takePicture. After the fourth, the
                // wait dialog covers the merge and the index returns to 0.
                // SaveAntiShakingPictureTask posts the saved result later.
                mPreviewCbIndex++;
                if (mPreviewCbIndex == 4) {
                    if (mprogressDialog != null && !mprogressDialog.isShowing()) {
                        mprogressDialog.show();
                    }
                    mPreviewCbIndex = 0;
                } else {
                    // restart preview and take the next frame
                    mHandler.sendEmptyMessageDelayed(1, 0);
                    Log.d(tag, "==========onPictureTaken ====out======");
                }
            }
        };

        // Runs when a focus pass ends: clears mbAutoFocusing and switches the indicator to success
        // or failure, which also schedules hiding it.
        mAutofocusCallBack = new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                mbAutoFocusing = false;
                int delayMillis = 0;
                notifyToChangeAutoFocusMode(success ? AutoFocusView.AUTO_FOCUS_SUCCESS : AutoFocusView.AUTO_FOCUS_FAIL,
                        delayMillis);

                // A focus pass started by takePicture rather than by a tap goes straight on to the
                // shot, with the shutter sound only on the first frame of a burst. In anti-shaking
                // mode it shoots only if the snapshot is still in progress and otherwise returns
                // the state to IDLE.
                if (!mbTouchFocused && mCamera != null) {

                    if (PictureNoteGlobalDef.CAMERA_ANTI_SHAKING_OPEN) {
                        if (mCameraState == SNAPSHOT_IN_PROGRESS) {
                            mCamera.takePicture(PictureNoteGlobalDef.CAMERA_SOUND_OPEN && mPreviewCbIndex == 0 ? mShutterCallback
                                    : null, null, mAntiShakingPictureCallback);
                        } else {
                            mCameraState = IDLE;
                        }
                    } else {
                        mCamera.takePicture(PictureNoteGlobalDef.CAMERA_SOUND_OPEN ? mShutterCallback : null, null,
                                mPictureCallback);
                    }
                }
            }
        };

        // Done button on the camera toolbar; it finishes the session with ID_EXIT_AND_SAVE. It and
        // the thumbnail are visible only once this session holds a picture.
        confirm = new RotateImageView(this);
        confirm.setImageResource(R.drawable.ok_without_text);
        confirm.setPadding(ScaleUtils.scale(10), ScaleUtils.scale(15), ScaleUtils.scale(20),
                ScaleUtils.scale(15));
        LayoutParams param5 = new RelativeLayout.LayoutParams(ScaleUtils.scale(77),
                ScaleUtils.scale(71));
        param5.addRule(RelativeLayout.CENTER_VERTICAL);
        param5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        toolBar.addView(confirm, param5);
        // Before Android 4.0, the pressed look is set by hand and ACTION_UP already ends the
        // session. The click listener that follows then finds mbCanTakePicture false and does
        // nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            confirm.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        confirm.setPressed(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        confirm.setPressed(false);
                        if (!mbCreatingWorkSpace && mbCanTakePicture) {
                            mbCanTakePicture = false;
                            mbFinishedState = true;
                            Message msg = mHandler.obtainMessage(MSG_PICTURTAKE_FINISHED);
                            msg.arg1 = PictureNoteGlobalDef.ID_EXIT_AND_SAVE;
                            mHandler.sendMessage(msg);
                        }
                        break;

                    default:
                        confirm.setPressed(false);
                        break;
                    }

                    return false;
                }
            });
        }
        confirm.setContentDescription(getResources().getString(R.string.desc_camera_view_done_icon));
        confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(tag, "click Done!");
                // Both flags gate the exit; clearing mbCanTakePicture makes a second tap do
                // nothing.
                if (!mbCreatingWorkSpace && mbCanTakePicture) {
                    mbCanTakePicture = false;
                    mbFinishedState = true;
                    Message msg = mHandler.obtainMessage(MSG_PICTURTAKE_FINISHED);
                    msg.arg1 = PictureNoteGlobalDef.ID_EXIT_AND_SAVE;
                    mHandler.sendMessage(msg);

                }

            }
        });

        // The empty frame is decoded once and kept; updateGalleryBitmap copies it for each new
        // thumbnail, and updateThumbPreview shows it again when no session page exists.
        gallerySrcBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.e_gallery_frame);

        galleryBg = new RotateImageView(this);
        galleryBg.setImageBitmap(gallerySrcBitmap);
        galleryBg.setPadding(ScaleUtils.scale(20), ScaleUtils.scale(10), ScaleUtils.scale(20),
                ScaleUtils.scale(10));
        LayoutParams param6 = new RelativeLayout.LayoutParams(ScaleUtils.scale(98),
                ScaleUtils.scale(78));
        param6.addRule(RelativeLayout.CENTER_VERTICAL);
        param6.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        toolBar.addView(galleryBg, param6);
        galleryBg.setContentDescription(getResources().getString(R.string.desc_enter_camera_preview));
        // A thumbnail tap opens the review of this session's pages.
        galleryBg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Ignored while a capture or exit is pending, while review mode is already shown,
                // or while a captured image still covers the preview.
                if (!mbCanTakePicture || mbPreviewMode || mbFakeState) {
                    return;
                }
                mbCanTakePicture = false;
                // Counts only this session's pages; with none, a toast is shown and capture is
                // enabled again.
                if ((mPageListMgr.getPageNum() - miStartPageIndex) > 0) {
                    if (mbUseCameraReview) {
                        Log.d(tag, "Enter Camera Review!");
                        // Hands the session to CameraReview and finishes; intentToCameraview sets
                        // mbFinished, so this instance's onDestroy does not roll the pages back.
                        intentToCameraview(true);
                        finish();
                    } else {
                        // In-place review: shows the newest session page on the cover view and
                        // switches to review mode with mbManual set; if its file is missing
                        // nothing changes except that capture is enabled again.
                        String jsLastCaptureImagePath = null;
                        if (mPageListMgr != null
                                && mPageListMgr.getPageItemByIndex(mPageListMgr.getPageNum() - 1) != null) {
                            jsLastCaptureImagePath = mPageListMgr.getPageItemByIndex(mPageListMgr.getPageNum() - 1)
                                    .getOrgialFilePath();
                        }
                        if (jsLastCaptureImagePath != null && new File(jsLastCaptureImagePath).exists()) {
                            mbFakeState = true;
                            mbManual = true;
                            setCoverViewImage(jsLastCaptureImagePath);
                            showCoverView();
                            setPreviewMode(true);
                            mbCanTakePicture = true;
                        } else {
                            mbCanTakePicture = true;
                        }
                    }
                } else {
                    mbCanTakePicture = true;
                    mToast.Toast(R.string.no_photo);
                }
            }
        });

        // Horizontal record bar for portrait and vertical one for landscape; rotateUI shows one at
        // a time. Both get the handler so their buttons can post the recording messages.
        mRecordBar = new RecordBar(this, mHandler, mMediaMgr.getRecordTimeFormat(), mMediaMgr.getRecorderState(), false);
        LayoutParams param7 = (LayoutParams) mRecordBar.getLayoutParams();
        param7.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        param7.topMargin = ScaleUtils.scale(8);
        main.addView(mRecordBar, param7);
        mRecordBar.setContentDescription(getResources().getString(R.string.desc_record_in_camera_view));
        mVerticalRecordBar = new VerticalRecordBar(this, mHandler, mMediaMgr.getRecordTimeFormat(), mMediaMgr
                .getRecorderState());
        mVerticalRecordBar.setVisibility(View.INVISIBLE);
        LayoutParams param8 = (LayoutParams) mVerticalRecordBar.getLayoutParams();
        param8.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        param8.rightMargin = ScaleUtils.scaleY(31);
        main.addView(mVerticalRecordBar, param8);

        // Zoom slider; onResume sets its range and listener, or hides it when the camera has no
        // zoom.
        RelativeLayout verticalSeekbarLayout = (RelativeLayout) View.inflate(this, R.layout.vertical_seekbar, null);
        zoomSeekBar = (VerticalSeekBar) verticalSeekbarLayout.findViewById(R.id.vert_seekbar);
        LayoutParams param9 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        param9.addRule(RelativeLayout.CENTER_VERTICAL);
        param9.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        param9.rightMargin = ScaleUtils.scale(26);
        main.addView(verticalSeekbarLayout, param9);

        // isInited is set only when the workspace was resolved above, so the thumbnail is drawn
        // only then.
        if (isInited) {
            updateThumbPreview();
        }

        mContext = this;
        mApplication = (ExitApplication) getApplicationContext();
        // Applies the last orientation the application stored, so the icons start rotated before
        // the listener reports; a negative value means none was stored.
        if (mApplication != null && mApplication.getOrientation() >= 0) {
            calculateOrientation(mApplication.getOrientation());
        }

        // Done and thumbnail show only when this session already has a picture.
        if (PictureNoteGlobalDef.CAMERA_IMAGE_COUNT > 0) {
            confirm.setVisibility(View.VISIBLE);
            galleryBg.setVisibility(View.VISIBLE);
        } else {
            confirm.setVisibility(View.INVISIBLE);
            galleryBg.setVisibility(View.INVISIBLE);
        }

        // Starts in camera mode, which also draws the thumbnail.
        setPreviewMode(false);
        Log.d(tag, "onCreate end!");

    }

    /**
     * Reopens the camera on each resume: reconciles the session count, opens a camera, restores
     * zoom and flash, starts the preview if the surface survived, registers the orientation
     * listener, restarts the crop chain and stamps mResumeTime.
     */
    @Override
    protected void onResume() {
        Log.d(tag, "onResume begin!");
        super.onResume();
        ExitApplication appState = (ExitApplication) getApplicationContext();
        appState.setCurrentActivity(this);
        Settings.publishInstallAsync(this, "YOUR_FACEBOOK_APP_ID");
        if (!UTILS.checkMountedState()) {
            finish();
            return;
        }

        if (mCameraState == SNAPSHOT_IN_PROGRESS) {
        }

        mbAutoFocusing = false;

        // Reconciles the session count with the page list: a positive count with no session page
        // is lowered by one and the done and thumbnail buttons are hidden.
        if (PictureNoteGlobalDef.CAMERA_IMAGE_COUNT > 0) {
            if (mPageListMgr.getPageNum() - miStartPageIndex > 0) {
                confirm.setVisibility(View.VISIBLE);
                galleryBg.setVisibility(View.VISIBLE);
            } else {
                PictureNoteGlobalDef.CAMERA_IMAGE_COUNT--;
                confirm.setVisibility(View.INVISIBLE);
                galleryBg.setVisibility(View.INVISIBLE);
                mbAutoFocusing = false;
            }
        } else {
            confirm.setVisibility(View.INVISIBLE);
            galleryBg.setVisibility(View.INVISIBLE);
        }

        // Any camera still held is released before a new one is opened.
        if (mCamera != null) {
            mPreview.setCamera(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }

        // Camera.open() opens the first back-facing camera and returns null when there is none;
        // the last front-facing camera found is then opened. The error dialog only shows when
        // there is no camera at all or the API level is below 9. With no camera opened, the rest
        // of onResume is skipped.
        mCamera = Camera.open();
        if (mCamera == null) {
            if (Camera.getNumberOfCameras() <= 0 || Build.VERSION.SDK_INT < 9) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.err_has_no_camera);
                builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

                AlertDialog errDialog = builder.create();
                errDialog.setCanceledOnTouchOutside(false);
                errDialog.show();
            }

            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);

                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    mCamera = Camera.open(i);
                }
            }
            if (mCamera == null) {
                return;
            }
        }
        // Zoom is kept in the application object, so it carries over between resumes and
        // activities.
        Camera.Parameters param = mCamera.getParameters();
        if (param.isZoomSupported()) {
            param.setZoom(mApplication.getCameraZoom());
            mCamera.setParameters(param);
            initZoomSeekBar();
        } else {
            zoomSeekBar.setVisibility(View.GONE);
        }
        // Applies the flash choice carried in mbFlash.
        mCameraState = IDLE;
        if (mbFlash) {
            FlashOnClick();
        } else {
            FlashOffClick();
        }
        // setCamera reads the supported sizes and requests a layout, which lets Preview choose the
        // picture and preview sizes.
        mPreview.setCamera(mCamera);
        // mHolder is set by surfaceChanged and cleared by surfaceDestroyed. When the surface
        // survived the pause, the preview starts here; otherwise surfaceChanged starts it once the
        // new surface exists.
        if (mPreview.mHolder != null) {
            Log.d(tag, "onResume 1!");
            try {
                mCamera.setPreviewDisplay(mPreview.mHolder);
            } catch (IOException e) {
                e.printStackTrace();
            }
            mCamera.startPreview();
            bCameraPerviewStart = true;
        }

        // The listener also stores each raw degree in the application, which onCreate and
        // setPreviewMode read back.
        if (mOrientationListener == null) {
            mOrientationListener = new OrientationEventListener(this) {
                @Override
                public void onOrientationChanged(int orientation) {
                    calculateOrientation(orientation);
                    if (mApplication != null) {
                        mApplication.setOrientation(orientation);
                    }
                }
            };
            mOrientationListener.enable();
        }

        // Sets the JPEG rotation for the current orientation even when calculateOrientation makes
        // no change.
        resetCameraParameter();
        // Restarts the auto-crop chain stopped in onPause and points the recorder's messages at
        // this activity's handler.
        StartAutoCrop();
        setHandlerToMediaMgr();
        if (mMediaMgr != null) {
            mMediaMgr.notifyToUpdateRecordTime();
        }
        mbCanTakePicture = true;
        if (mAutoFocusView != null) {
            mAutoFocusView.setVisibility(View.GONE);
        }
        // Start of the capture lockout checked by takePicture.
        mResumeTime = System.currentTimeMillis();
        Log.d(tag, "onResume end!");
    }

    /**
     * Releases everything tied to the foreground: stops the crop chain and orientation listener,
     * releases the camera, resets the state, dismisses the wait dialog and progress dots, and
     * stops a pending burst merge. destroy sets the merge thread's stop flag, so an unfinished
     * burst is dropped without a save.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(tag, "onPause begin!");
        StopAutoCrop();
        if (mOrientationListener != null) {
            mOrientationListener.disable();
            mOrientationListener = null;
        }
        if (mCamera != null) {
            mPreview.setCamera(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        mCameraState = IDLE;
        if (mprogressDialog != null && mprogressDialog.isShowing()) {
            mprogressDialog.dismiss();
        }
        resetTakingPicProgress();
        if (mPresetAntiShakingThread != null) {
            mPresetAntiShakingThread.destroy();
        }
        Log.d(tag, "onPause end!");
    }

    /**
     * Starts an analytics session keyed by a string resource; onStop ends it.
     */
    @Override
    protected void onStart() {
        Log.d(tag, "onStart");
        super.onStart();
        FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_key));
    }

    @Override
    protected void onStop() {
        Log.d(tag, "onStop");
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Releases the native engine, removes deferred files and, unless the outcome was already
     * decided or the state was saved, rolls back the session. The flash mode is stored for the
     * next start.
     */
    @Override
    protected void onDestroy() {
        Log.d(tag, "onDestroy");
        if (mbAlgorithmInited) {
            mAntiShakingEngine.unInit(mAntiShakingHandle);
        }

        mCameraState = IDLE;

        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Files of pages deleted during a crop would otherwise stay on disk.
        deleteAllFilesInList();

        // False only after onSaveInstanceState until an exit path sets it again; then the page
        // manager and the session's pages are left untouched.
        if (mbFinishedState) {
            Log.d(tag, "onDestroy0.1");
            if (mPageListMgr != null) {
                mPageListMgr.destroy();
            }
            Log.d(tag, "onDestroy0.5");
            // No exit path decided the session, so it is discarded: a new note is removed as a
            // whole, otherwise only the pages from miStartPageIndex on are deleted; with the SD
            // card removed nothing is touched.
            if (!mbFinished) {
                Log.d(tag, "onDestroy1");
                ExitApplication appState = (ExitApplication) getApplicationContext();
                if (appState != null && !appState.isSDCardRemoved()) {
                    if (mbNewWorkSpace && mNoteListMgr != null) {
                        Log.d(tag, "onDestroy2");
                        mNoteListMgr.removeNoteItemByID(miWorkSpaceID);
                    } else {
                        Log.d(tag, "onDestroy3");
                        deleteAllPagesTaked();
                    }
                }
                mbFinished = true;
            }
        }
        // save the flash mode
        SharedPreferences settingviewMode = getSharedPreferences("SettingFile", MODE_PRIVATE);
        SharedPreferences.Editor editor = settingviewMode.edit();
        editor.putInt("default_camera_flash_mode", PictureNoteGlobalDef.CAMERA_FLASH_MODE);

        editor.commit();
        super.onDestroy();
        Log.d(tag, "onDestroyEnd");
    }

    /**
     * Back on release starts the same exit as done, but with ID_BACK_AND_SAVE. super is not called
     * for that key, so the default back handling does not run and the finish message decides where
     * to go; other keys get the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean bHandled = false;

        if (mbCreatingWorkSpace) {
            Log.e(tag, "Disable the back key before workspace initialization work is done!");
            return bHandled;
        }
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (KeyEvent.ACTION_UP == event.getAction())) {
            bHandled = false;
            if (!mbCreatingWorkSpace && mbCanTakePicture) {
                mbCanTakePicture = false;
                mbFinishedState = true;
                Message msg = mHandler.obtainMessage(MSG_PICTURTAKE_FINISHED);
                msg.arg1 = PictureNoteGlobalDef.ID_BACK_AND_SAVE;
                mHandler.sendMessage(msg);
            }
        } else {
            bHandled = super.onKeyUp(keyCode, event);
        }
        return bHandled;
    }

    /**
     * Gives the binder the current page and audio lists and rebinds them; called after a recording
     * stops and after each page upload.
     */
    private void rebindAuidosAndPages() {
        if (mAudioPageBinder == null || mAudioMgr == null || mPageListMgr == null) {
            return;
        }

        mAudioPageBinder.setPageList(mPageListMgr.getPageList());
        mAudioPageBinder.setAudioList(mAudioMgr.getAudioList());
        mAudioPageBinder.bindAudioPage();
    }

    /**
     * Buckets a sensor degree into an orientation: 10 gives PORTRAIT, 200 PORT_REV, 90 LAND_REV
     * and 270 LANDSCAPE. Degrees in the gaps, such as 45 or 315, exactly 0, and -1 for a flat
     * device keep the current bucket. A new bucket rotates the UI; while idle, crossing between
     * portrait and landscape also reconfigures the camera and the engine.
     */
    private void calculateOrientation(int degree) {
        int newOri = mOrientation;

        if ((degree < 40 && degree > 0) || degree > 320) {
            newOri = ORIENTATION_PORTRAIT;
        } else if (degree > 140 && degree < 220) {
            newOri = ORIENTATION_PORT_REV;
        } else if (degree > 50 && degree < 130) {
            newOri = ORIENTATION_LAND_REV;
        } else if (degree > 230 && degree < 310) {
            newOri = ORIENTATION_LANDSCAPE;
        }

        int rotation = -1;
        switch (newOri) {
        case ORIENTATION_LANDSCAPE:
            rotation = 270;
            break;
        case ORIENTATION_PORTRAIT:
            rotation = 0;
            break;
        case ORIENTATION_LAND_REV:
            rotation = 90;
            break;
        case ORIENTATION_PORT_REV:
            rotation = 180;
            break;
        default:
            break;
        }

        if (rotation != -1) {
            if (newOri != mOrientation) {
                mOrientation = newOri;
                rotateUI(newOri);
            }

            // The camera is touched only while no snapshot is running, so a burst keeps one
            // rotation and one engine size throughout.
            if (mCameraState == IDLE) {
                // Acts only when portrait versus landscape differs from mbCameraPortrait; PORTRAIT
                // to PORT_REV does not qualify. Example: from portrait to LANDSCAPE, rotation 270
                // gives a JPEG rotation of (270 + 90) % 360 = 0, the engine gets width then
                // height, and mbCameraPortrait becomes false.
                if (((rotation % 180) == 0 && !mbCameraPortrait) || ((rotation % 180) != 0 && mbCameraPortrait)) {
                    if (mCamera != null) {
                        Camera.Parameters parameters = mCamera.getParameters();
                        parameters.setRotation((rotation + 90) % 360);
                        mCamera.setParameters(parameters);
                    }

                    if (mCameraState == IDLE && mAntiShakingEngine != null && mPreview != null
                            && mPreview.mPictureSize != null) {
                        if (newOri == ORIENTATION_LANDSCAPE || newOri == ORIENTATION_LAND_REV) {
                            mAntiShakingEngine.setSizeParam(mAntiShakingHandle, mPreview.mPictureSize.width,
                                    mPreview.mPictureSize.height);
                            mbCameraPortrait = false;
                        } else {
                            mAntiShakingEngine.setSizeParam(mAntiShakingHandle, mPreview.mPictureSize.height,
                                    mPreview.mPictureSize.width);
                            mbCameraPortrait = true;
                        }
                    }
                }
            }
        }

    }

    /**
     * Rotates each icon to the bucket's degree and rearranges the review toolbar for it: in
     * portrait each icon sits above or below its label and the horizontal record bar shows; in
     * landscape icon and label sit side by side in 85-pixel-wide blocks and the vertical record
     * bar shows. Flash and anti-shaking icons are shown by whether anti-shaking is on. The review
     * toolbar views from initCameraPreviewUI must exist.
     */
    private void rotateUI(int orientation) {
        int degree = -1;
        switch (orientation) {
        case ORIENTATION_LANDSCAPE:
            degree = 270;
            break;
        case ORIENTATION_PORTRAIT:
            degree = 0;
            break;
        case ORIENTATION_LAND_REV:
            degree = 90;
            break;
        case ORIENTATION_PORT_REV:
            degree = 180;
            break;
        default:
            break;
        }

        if (orientation != -1) {
            mDegree = degree;
            capture.setDegree(mDegree);
            confirm.setDegree(mDegree);
            mAutoFocusView.setDegree(mDegree);
            if (flash != null) {
                flash.setDegree(mDegree);
                flash.setVisibility(PictureNoteGlobalDef.CAMERA_ANTI_SHAKING_OPEN ? View.INVISIBLE : View.VISIBLE);
            }
            if (mAntiShakingView != null) {
                mAntiShakingView.setDegree(mDegree);
                mAntiShakingView.setVisibility(PictureNoteGlobalDef.CAMERA_ANTI_SHAKING_OPEN ? View.VISIBLE
                        : View.INVISIBLE);
            }
            galleryBg.setDegree(mDegree);
            pageIndexView.setDegree(mDegree);
            back.setDegree(degree);
            // Labels turn the opposite way to the icons, e.g. a degree of 90 gives a text
            // direction of 270.
            backText.setTextDirection((360 - degree) % 360);
            delete.setDegree(degree);
            deleteText.setTextDirection((360 - degree) % 360);
            ok.setDegree(degree);
            okText.setTextDirection((360 - degree) % 360);

            // Portrait: icon above label in PORTRAIT, label above icon in PORT_REV (the back block
            // the other way round); flash, anti-shaking and page index return to the top left.
            if (orientation == ORIENTATION_PORTRAIT || orientation == ORIENTATION_PORT_REV) {
                mRecordBar.setVisibility(View.VISIBLE);
                mRecordBar.setDegree(mDegree);
                mVerticalRecordBar.setVisibility(View.INVISIBLE);

                if (flash != null) {
                    flash.setPadding(ScaleUtils.scale(5), ScaleUtils.scale(5), ScaleUtils.scale(5),
                            ScaleUtils.scale(5));
                    LayoutParams param1 = new RelativeLayout.LayoutParams(ScaleUtils.scale(109),
                            ScaleUtils.scale(54));
                    param1.leftMargin = ScaleUtils.scaleY(26);
                    param1.topMargin = ScaleUtils.scaleX(9);
                    flash.setLayoutParams(param1);
                }

                if (mAntiShakingView != null) {
                    mAntiShakingView.setPadding(ScaleUtils.scale(5), ScaleUtils.scale(5), ScaleUtils.scale(5),
                            ScaleUtils.scale(5));
                    LayoutParams param1 = new RelativeLayout.LayoutParams(ScaleUtils.scale(87),
                            ScaleUtils.scale(56));
                    param1.leftMargin = ScaleUtils.scaleY(18);
                    param1.topMargin = ScaleUtils.scaleX(12);
                    mAntiShakingView.setLayoutParams(param1);
                }

                if (pageIndexView != null) {
                    pageIndexView.setPadding(ScaleUtils.scale(5), ScaleUtils.scale(5), ScaleUtils.scale(5),
                            ScaleUtils.scale(5));
                    LayoutParams param = new RelativeLayout.LayoutParams(ScaleUtils.scale(109),
                            ScaleUtils.scale(54));
                    param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    param.leftMargin = ScaleUtils.scaleY(26);
                    param.topMargin = ScaleUtils.scaleX(9);
                    pageIndexView.setLayoutParams(param);
                }

                if (delete != null && deleteText != null && mDeleteLayout != null) {
                    if (orientation == ORIENTATION_PORTRAIT) {
                        LayoutParams param = new RelativeLayout.LayoutParams(ScaleUtils.scale(31),
                                ScaleUtils.scale(36));
                        param.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        delete.setLayoutParams(param);

                        LayoutParams param1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);
                        param1.addRule(RelativeLayout.BELOW, delete.getId());
                        param1.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        deleteText.setLayoutParams(param1);
                    } else {
                        LayoutParams param1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);
                        param1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        deleteText.setLayoutParams(param1);
                        LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);
                        param.addRule(RelativeLayout.BELOW, deleteText.getId());
                        param.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        delete.setLayoutParams(param);
                    }
                    mDeleteLayout.setPadding(ScaleUtils.scale(15), 0, ScaleUtils.scale(15), 0);

                    LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT);
                    param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    param.addRule(RelativeLayout.CENTER_VERTICAL);
                    mDeleteLayout.setLayoutParams(param);
                }

                if (ok != null && okText != null && mOKLayout != null) {
                    if (orientation == ORIENTATION_PORTRAIT) {
                        LayoutParams param = new RelativeLayout.LayoutParams(ScaleUtils.scale(41),
                                ScaleUtils.scale(35));
                        param.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        ok.setLayoutParams(param);

                        LayoutParams param1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);
                        param1.addRule(RelativeLayout.BELOW, ok.getId());
                        param1.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        okText.setLayoutParams(param1);
                    } else {

                        LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);
                        param.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        okText.setLayoutParams(param);

                        LayoutParams param1 = new RelativeLayout.LayoutParams(ScaleUtils.scale(41),
                                ScaleUtils.scale(35));
                        param1.addRule(RelativeLayout.BELOW, okText.getId());
                        param1.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        ok.setLayoutParams(param1);
                    }
                    mOKLayout.setPadding(ScaleUtils.scale(15), 0, ScaleUtils.scale(15), 0);

                    LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT);
                    param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    param.addRule(RelativeLayout.CENTER_VERTICAL);
                    mOKLayout.setLayoutParams(param);
                }

                if (back != null && backText != null && mBackLayout != null) {
                    if (orientation == ORIENTATION_PORT_REV) {
                        LayoutParams param1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);
                        param1.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        param1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        backText.setLayoutParams(param1);

                        LayoutParams param2 = new RelativeLayout.LayoutParams(ScaleUtils.scale(48),
                                ScaleUtils.scale(37));
                        param2.addRule(RelativeLayout.BELOW, backText.getId());
                        param2.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        back.setLayoutParams(param2);
                    } else {
                        LayoutParams param1 = new RelativeLayout.LayoutParams(ScaleUtils.scale(48),
                                ScaleUtils.scale(37));
                        param1.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        param1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        back.setLayoutParams(param1);

                        LayoutParams param2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);
                        param2.addRule(RelativeLayout.BELOW, back.getId());
                        param2.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        backText.setLayoutParams(param2);

                    }

                    mBackLayout.setPadding(ScaleUtils.scale(15), 0, ScaleUtils.scale(15), 0);

                    LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT);
                    param.addRule(RelativeLayout.CENTER_IN_PARENT);
                    mBackLayout.setLayoutParams(param);
                }
            } else if (orientation != ORIENTATION_UNKNOWN) {
                // Landscape: icon at the right with its label to its left in LANDSCAPE, mirrored
                // in LAND_REV; flash, anti-shaking and page index are anchored to the right edge
                // with large scaled margins.
                mRecordBar.setVisibility(View.INVISIBLE);
                mVerticalRecordBar.setVisibility(View.VISIBLE);
                mVerticalRecordBar.setDegree(mDegree);
                if (flash != null) {
                    flash.setPadding(ScaleUtils.scale(5), ScaleUtils.scale(0), ScaleUtils.scale(5),
                            ScaleUtils.scale(0));
                    LayoutParams param1 = new RelativeLayout.LayoutParams(ScaleUtils.scale(54),
                            ScaleUtils.scale(99));
                    param1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                    param1.rightMargin = ScaleUtils.scaleY(400);
                    param1.topMargin = ScaleUtils.scaleX(5);
                    flash.setLayoutParams(param1);

                }
                if (mAntiShakingView != null) {
                    mAntiShakingView.setPadding(ScaleUtils.scale(5), ScaleUtils.scale(0), ScaleUtils.scale(5),
                            ScaleUtils.scale(0));
                    LayoutParams param1 = new RelativeLayout.LayoutParams(ScaleUtils.scale(50),
                            ScaleUtils.scale(70));
                    param1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                    param1.rightMargin = ScaleUtils.scaleY(403);
                    param1.topMargin = ScaleUtils.scaleX(3);
                    mAntiShakingView.setLayoutParams(param1);
                }

                if (pageIndexView != null) {
                    pageIndexView.setPadding(ScaleUtils.scale(5), ScaleUtils.scale(0), ScaleUtils.scale(5),
                            ScaleUtils.scale(0));
                    LayoutParams param = new RelativeLayout.LayoutParams(ScaleUtils.scale(54),
                            ScaleUtils.scale(99));
                    param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    param.rightMargin = ScaleUtils.scaleY(400);
                    param.topMargin = ScaleUtils.scaleX(5);
                    pageIndexView.setLayoutParams(param);
                }

                if (delete != null && deleteText != null && mDeleteLayout != null) {
                    if (orientation == ORIENTATION_LANDSCAPE) {
                        LayoutParams param1 = new RelativeLayout.LayoutParams(ScaleUtils.scale(36),
                                ScaleUtils.scale(31));
                        param1.addRule(RelativeLayout.CENTER_VERTICAL);
                        param1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        delete.setLayoutParams(param1);

                        LayoutParams param2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);
                        param2.addRule(RelativeLayout.LEFT_OF, delete.getId());

                        param2.addRule(RelativeLayout.CENTER_VERTICAL);
                        deleteText.setLayoutParams(param2);
                    } else {
                        LayoutParams param1 = new RelativeLayout.LayoutParams(ScaleUtils.scale(36),
                                ScaleUtils.scale(31));
                        param1.addRule(RelativeLayout.CENTER_VERTICAL);
                        param1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        delete.setLayoutParams(param1);

                        LayoutParams param2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);
                        param2.addRule(RelativeLayout.RIGHT_OF, delete.getId());
                        param2.addRule(RelativeLayout.CENTER_VERTICAL);
                        deleteText.setLayoutParams(param2);
                    }

                    mDeleteLayout.setPadding(ScaleUtils.scale(15), 0, ScaleUtils.scale(15), 0);
                    LayoutParams param = new RelativeLayout.LayoutParams(ScaleUtils.scale(85),
                            LayoutParams.WRAP_CONTENT);
                    param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    param.addRule(RelativeLayout.CENTER_VERTICAL);
                    mDeleteLayout.setLayoutParams(param);
                }
                if (ok != null && okText != null && mOKLayout != null) {
                    if (orientation == ORIENTATION_LANDSCAPE) {
                        LayoutParams param1 = new RelativeLayout.LayoutParams(ScaleUtils.scale(35),
                                ScaleUtils.scale(41));
                        param1.addRule(RelativeLayout.CENTER_VERTICAL);
                        param1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        ok.setLayoutParams(param1);

                        LayoutParams param2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);
                        param2.addRule(RelativeLayout.LEFT_OF, ok.getId());
                        param2.addRule(RelativeLayout.CENTER_VERTICAL);
                        okText.setLayoutParams(param2);
                    } else {
                        LayoutParams param1 = new RelativeLayout.LayoutParams(ScaleUtils.scale(35),
                                ScaleUtils.scale(41));
                        param1.addRule(RelativeLayout.CENTER_VERTICAL);
                        param1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        ok.setLayoutParams(param1);

                        LayoutParams param2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);
                        param2.addRule(RelativeLayout.RIGHT_OF, ok.getId());
                        param2.addRule(RelativeLayout.CENTER_VERTICAL);
                        okText.setLayoutParams(param2);
                    }

                    mOKLayout.setPadding(ScaleUtils.scale(15), 0, ScaleUtils.scale(15), 0);

                    LayoutParams param = new RelativeLayout.LayoutParams(ScaleUtils.scale(85),
                            LayoutParams.WRAP_CONTENT);
                    param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    param.addRule(RelativeLayout.CENTER_VERTICAL);
                    mOKLayout.setLayoutParams(param);
                }

                if (back != null && backText != null && mBackLayout != null) {
                    if (orientation == ORIENTATION_LANDSCAPE) {
                        LayoutParams param1 = new RelativeLayout.LayoutParams(ScaleUtils.scale(37),
                                ScaleUtils.scale(48));
                        param1.addRule(RelativeLayout.CENTER_VERTICAL);

                        param1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                        back.setLayoutParams(param1);

                        LayoutParams param2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);
                        param2.addRule(RelativeLayout.LEFT_OF, back.getId());
                        param2.addRule(RelativeLayout.CENTER_VERTICAL);
                        backText.setLayoutParams(param2);
                    } else {
                        LayoutParams param1 = new RelativeLayout.LayoutParams(ScaleUtils.scale(37),
                                ScaleUtils.scale(48));
                        param1.addRule(RelativeLayout.CENTER_VERTICAL);
                        param1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        back.setLayoutParams(param1);

                        LayoutParams param2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);
                        param2.addRule(RelativeLayout.RIGHT_OF, back.getId());
                        param2.addRule(RelativeLayout.CENTER_VERTICAL);
                        backText.setLayoutParams(param2);
                    }

                    mBackLayout.setPadding(ScaleUtils.scale(15), 0, ScaleUtils.scale(15), 0);

                    LayoutParams param = new RelativeLayout.LayoutParams(ScaleUtils.scale(85),
                            LayoutParams.WRAP_CONTENT);
                    param.addRule(RelativeLayout.CENTER_IN_PARENT);
                    mBackLayout.setLayoutParams(param);
                }
            }
        }
    }

    /**
     * Builds the main-thread Handler that drives the whole capture pipeline; background tasks,
     * camera callbacks, the recorder and animation listeners post to it. Every case runs on the
     * main thread and the callback returns false.
     */
    private void initHandle() {
        mHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                case 1: {
                    // restart preview and take the next anti-shaking frame
                    Log.v(tag, "handleMessage, mPreview.start()");
                    if (mCamera != null) {
                        mCamera.startPreview();
                        mCamera.takePicture(PictureNoteGlobalDef.CAMERA_SOUND_OPEN && mPreviewCbIndex == 0 ? mShutterCallback
                                : null, null, mAntiShakingPictureCallback);
                    }
                    break;
                }
                case PictureNoteGlobalDef.MSG_UPDATE_RECORD_TIME: {
                    // record time refresh
                    String timeFormat = (String) msg.obj;
                    mRecordBar.updateTime(timeFormat);
                    mRecordBar.setState(msg.arg1);
                    mVerticalRecordBar.updateTime(timeFormat);
                    mVerticalRecordBar.setState(msg.arg1);
                    break;
                }
                // Starts a recording unless the recorder reports that the maximum duration is
                // exceeded.
                case PictureNoteGlobalDef.MSG_START_RECORDING: {
                    Log.d(tag, "MSG_START_RECORDING");
                    if (mMediaMgr != null) {
                        if (mMediaMgr.isExceedMaxRecordDuration()) {
                            mToast.Toast(R.string.toast_max_record_duration);
                            break;
                        }

                        // The bars show the recording state before the start is tried and go back
                        // to idle if it fails.
                        if (mRecordBar != null && mVerticalRecordBar != null) {
                            mRecordBar.setState(1);
                            mVerticalRecordBar.setState(1);
                        }

                        // A new audio item is stored with the recording path and creation time,
                        // and the recorder remembers its id for the stop.
                        if (mMediaMgr.startRecording(mContext, UTILS.getAudioPath(mjsWorkSpaceName), mjsWorkSpaceName)) {
                            AudioItem audioItem = new AudioItem();
                            audioItem.setPath(mMediaMgr.getRecodingPath());
                            audioItem.setCreateTime(UTILS.getUnixTimeGMT());
                            mAudioMgr.addAudio(audioItem);
                            mMediaMgr.setRecordingAudio(audioItem.getID());
                            FlurryAgent.logEvent("Record In Camera");
                            // The first audio of a note without pages updates the note's audio
                            // count at once.
                            if (mAudioMgr.getAudioCount() == 1) {
                                if (mPageListMgr != null && mPageListMgr.getPageNum() == 0) {
                                    updateNoteAudioNumInfo();
                                }

                                FlurryAgent.logEvent("Audio Note");
                            }
                        } else {
                            if (mRecordBar != null && mVerticalRecordBar != null) {
                                mRecordBar.setState(0);
                                mVerticalRecordBar.setState(0);
                            }

                            mToast.Toast(R.string.record_fail);
                        }

                    }
                    break;
                }
                // Stops a running or paused recording. Recordings shorter than MIN_AUDIO_DURATION
                // are deleted; the others get their duration and file size stored.
                case PictureNoteGlobalDef.MSG_STOP_RECORDING: {
                    Log.d(tag, msg.what == PictureNoteGlobalDef.MSG_PAUSE_RECORDING ? "MSG_PAUSE_RECORDING"
                            : "MSG_STOP_RECORDING");
                    if (mMediaMgr != null && mMediaMgr.isRecordingOrPause()) {
                        int audioItemID = mMediaMgr.getRecordingAudioID();
                        AudioItem audioItem = mAudioMgr.getAudioItem(audioItemID);

                        if (mMediaMgr.stopRecording()) {
                            if (audioItem != null) {
                                int duration = MediaManager.getDuration(audioItem.getPath());
                                if (duration >= PictureNoteGlobalDef.MIN_AUDIO_DURATION) {
                                    audioItem.setDutation(duration);
                                    audioItem.setFileSize(new File(audioItem.getPath()).length());
                                    mAudioMgr.updateAudio(audioItem);
                                } else {
                                    mAudioMgr.deleteAudio(audioItem.getID());
                                }
                            }

                            // Audio and pages are rebound after each stop so the new item is
                            // attached.
                            rebindAuidosAndPages();
                            Log.d(tag, "Stop Recording!");
                        } else {
                            Log.e(tag, "Fail to stop recording!");
                        }

                    }

                    break;
                }
                case PictureNoteGlobalDef.MSG_NO_ENOUGH_STORAGE: {
                    mToast.Toast(R.string.toast_no_enough_space);
                    break;
                }
                case PictureNoteGlobalDef.MSG_Notify_AutoCropEnd: {
                    // auto crop finished
                    checkDeleteFiles(mAutoItemID);
                    // The crop thread is done with its page, so the deferred files of a page
                    // deleted meanwhile were just removed and the busy id is cleared.
                    mAutoItemID = -1;
                    // Results arriving after StopAutoCrop are dropped and the chain is not
                    // continued.
                    if (!IsStopAutoCrop()) {
                        // arg1 1 with data means the crop succeeded; the page then takes the
                        // cropped file, rebuilds its cache, keeps the crop points and is marked as
                        // not needing another crop.
                        if (msg.arg1 == 1 && msg.obj != null) {
                            Crop_EnHanceMsgData enHanceMsgData = (Crop_EnHanceMsgData) msg.obj;
                            PageListItem childItem = mPageListMgr.getPageItemByID(enHanceMsgData.croppingId);

                            // 如果编辑过程中，拍照的顺序没有变动
                            if (childItem != null && enHanceMsgData.filepath != null
                                    && childItem.getOrgialFilePath().equals(enHanceMsgData.orgPath)) {
                                childItem.setFilePath(enHanceMsgData.filepath);

                                childItem.UpLoadCacheBitmap(true);
                                childItem.setForceDecodeCache(true);
                                childItem.setNeedAutoCrop(false);
                                childItem.setCropPoints(enHanceMsgData.cropPoints);
                                mPageListMgr.updatePageListItem(childItem);
                                Log.d(tag, "MSG_Notify_AutoCropEnd1 id = " + enHanceMsgData.croppingId);
                            }
                        }

                        // Each finished crop posts a new check, so pages are processed one after
                        // another until none is left.
                        if (mHandler != null) {
                            Message msg3 = mHandler.obtainMessage(PictureNoteGlobalDef.MSG_Notify_CheckAutoCrop, 0, 0);
                            mHandler.sendMessage(msg3);
                        }
                    }
                    break;
                }

                // 这里是裁图线程的入口
                case PictureNoteGlobalDef.MSG_Notify_CheckAutoCrop: {
                    // Start of the chain: finds the first session page, from miStartPageIndex on,
                    // with no processed file or flagged for cropping, and starts a crop thread for
                    // it. One thread runs at a time; if one is alive the check ends, and that
                    // thread's end message triggers the next check.
                    Log.d(tag, "MSG_Notify_CheckAutoCrop1");
                    if (isInited && !IsStopAutoCrop() && mPageListMgr != null) {
                        if (mCropThread != null && mCropThread.isAlive()) {
                            Log.d(tag, "MSG_Notify_CheckAutoCrop2");
                            break;
                        }
                        Log.d(tag, "MSG_Notify_CheckAutoCrop3");
                        for (int j = miStartPageIndex; j < mPageListMgr.getPageNum(); j++) {
                            PageListItem pagelistitem = mPageListMgr.getPageItemByIndex(j);
                            if (pagelistitem != null
                                    && (pagelistitem.getFilePath() == null || pagelistitem.isNeedAutoCrop())) {
                                // 这里如果线程存在就等待线程执行完
                                if (mCropThread != null && mCropThread.isAlive()) {
                                    Log.d(tag, "MSG_Notify_CheckAutoCrop3.5 ");
                                    try {
                                        mCropThread.join();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                Log.d(tag, "MSG_Notify_CheckAutoCrop4 id = " + pagelistitem.getID());
                                mCropThread = new Crop_EnHanceThread();
                                // The crop target is a square whose side is the larger of the
                                // scaled editor height and width.
                                int iEditViewWH = ScaleUtils.scale(PictureNoteGlobalDef.EDTORVIEWHEIGH) > ScaleUtils
                                        .scale(PictureNoteGlobalDef.EDTORVIEWWIDTH) ? ScaleUtils
                                        .scale(PictureNoteGlobalDef.EDTORVIEWHEIGH) : ScaleUtils
                                        .scale(PictureNoteGlobalDef.EDTORVIEWWIDTH);
                                mCropThread.init(pagelistitem, null, j, mjsWorkSpaceName, mHandler, iEditViewWH,
                                        iEditViewWH);
                                // Minimum priority gives the camera and UI threads precedence over
                                // cropping.
                                mCropThread.setPriority(Thread.MIN_PRIORITY);
                                mAutoItemID = pagelistitem.getID();
                                mCropThread.start();
                                break;
                            }
                        }
                    }
                    break;
                }
                // A JPEG is on disk: cancels the focus pass, restores continuous focus if
                // supported, ends the anti-shaking wait, builds the new page with sort id pageNum
                // + 1, shows the cover or starts the animation, and stores the page through
                // AddPageTask.
                case MSG_PICTURTAKE_PICTURE_SAVEEND: {
                    Log.d(tag, "MSG_PICTURTAKE_PICTURE_SAVEEND begin!");
                    mbAddingPage = true;
                    if (mCamera != null && supportAutoFocus()) {
                        try {
                            mCamera.cancelAutoFocus();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (mbsuportedContinuousFocus && mCamera != null) {
                        Camera.Parameters parameters = mCamera.getParameters();
                        parameters.setFocusMode(FOCUS_MODE_CONTINUOUS_PICTURE);
                        mCamera.setParameters(parameters);
                    }

                    // arg1 == 2: saved by the anti-shaking task
                    if (msg.arg1 == 2) {
                        // Anti-shaking saves enable capture here; plain saves wait for
                        // MSG_UPLOAD_TASK_FINISHED.
                        mbCanTakePicture = true;

                        if (mprogressDialog != null && mprogressDialog.isShowing()) {
                            mprogressDialog.dismiss();
                        }

                        resetTakingPicProgress();
                    }

                    mbTouchFocused = false;
                    mCameraState = IDLE;
                    PageListItem pageItem = new PageListItem(mjsFileTaked, mPageListMgr.getPageNum() + 1,
                            mjsWorkSpaceName);
                    mCurPageListItem = pageItem;
                    // Without continuous capture the shot stays on the cover view until review
                    // mode opens; otherwise it flies to the thumbnail.
                    if (!mbContinueCapture) {
                        mbFakeState = true;
                        setCoverViewImage(mjsFileTaked);
                        showCoverView();
                    } else {
                        if (mbIphoneStyleAnim) {
                            mbFakeState = true;
                            if (!mbUseAnimView) {
                                setCoverViewImage(mjsFileTaked);
                            }
                            startIphoneStyleAnimation(mjsFileTaked);
                        }
                    }
                    new AddPageTask().execute(pageItem);
                    Log.d(tag, "MSG_PICTURTAKE_PICTURE_SAVEEND end!");
                    break;
                }
                // Hands the session on and finishes. For an existing note both save variants
                // return RESULT_OK when a page list is already open (mbPageListExist) and
                // otherwise start one, and ID_EXIT_WITHOUT_SAVE deletes the session's pages. For a
                // new note, done opens the editor and back opens the page list when any page
                // exists; otherwise the note is removed.
                case MSG_PICTURTAKE_FINISHED: {
                    if (mOrientationListener != null) {
                        mOrientationListener.disable();
                    }

                    if (mPageListMgr.getPageNum() - miStartPageIndex == 1) {
                        FlurryAgent.logEvent("Capture Single Picture In Camera");
                    } else if (mPageListMgr.getPageNum() - miStartPageIndex > 1) {
                        FlurryAgent.logEvent("Capture Multiple Pictures In Camera");
                    }

                    if (!mbNewWorkSpace) {
                        if (msg.arg1 == PictureNoteGlobalDef.ID_EXIT_AND_SAVE) {
                            if (mbPageListExist) {
                                setResult(RESULT_OK, mIntent);
                            } else {
                                intentToPageListActivity();
                            }
                        } else if (msg.arg1 == PictureNoteGlobalDef.ID_EXIT_WITHOUT_SAVE) {
                            deleteAllPagesTaked();
                        } else if (msg.arg1 == PictureNoteGlobalDef.ID_BACK_AND_SAVE) {
                            if (mbPageListExist) {
                                setResult(RESULT_OK, mIntent);
                            } else {
                                intentToPageListActivity();
                            }
                        }
                    } else {
                        if (msg.arg1 == PictureNoteGlobalDef.ID_EXIT_AND_SAVE) {
                            if (mPageListMgr.getPageNum() > 0) {
                                intentToEditActivity();
                            } else {
                                mNoteListMgr.removeNoteItemByID(miWorkSpaceID);
                            }
                        } else if (msg.arg1 == PictureNoteGlobalDef.ID_EXIT_WITHOUT_SAVE) {
                            mNoteListMgr.removeNoteItemByID(miWorkSpaceID);
                        } else if (msg.arg1 == PictureNoteGlobalDef.ID_BACK_AND_SAVE) {
                            if (mPageListMgr.getPageNum() > 0) {
                                intentToPageListActivity();
                            } else {
                                mNoteListMgr.removeNoteItemByID(miWorkSpaceID);
                            }
                        }
                    }
                    if (mprogressDialog.isShowing()) {
                        mprogressDialog.dismiss();
                    }
                    // Marks the outcome decided so onDestroy does not roll it back.
                    mbFinished = true;
                    finish();

                    break;
                }
                // If an animation ended while the page was being added, the thumbnail refresh it
                // skipped is done now; then UploadTask builds the cache bitmaps.
                case MSG_ADD_PAGE_TASK_FINISHED: {
                    Log.d(tag, "MSG_ADD_PAGE_TASK_FINISHED begin!");
                    PageListItem pageItem = (PageListItem) msg.obj;
                    if (mbNeedUpdateThumb) {
                        Log.e(tag, "Need to Update Thumb Preview after adding page!");
                        if (pageItem != null) {
                            Log.d(tag, "Need to uploadEditThumbCacheBitmap begin!");
                            boolean res = pageItem.uploadEditThumbCacheBitmap();
                            Log.d(tag, "Need to uploadEditThumbCacheBitmap end!res=" + res);
                        }
                        updateThumbPreview();
                        mbNeedUpdateThumb = false;
                    }
                    // Without continuous capture the new page is shown in review mode as an
                    // automatic, not manual, review.
                    if (!mbContinueCapture) {
                        mbManual = false;
                        setPreviewMode(true);
                    }
                    new UploadTask().execute(pageItem);
                    Log.d(tag, "MSG_ADD_PAGE_TASK_FINISHEDs end!");
                    break;
                }
                // Upload done: rebinds audio to pages, refreshes the thumbnail unless the
                // animation does so, restarts the crop chain for the new page, enables capture and
                // restarts the preview through MSG_DISSMISSDIAG.
                case MSG_UPLOAD_TASK_FINISHED: {
                    Log.d(tag, "MSG_UPLOAD_TASK_FINISHED begin!");
                    rebindAuidosAndPages();
                    if (!mbIphoneStyleAnim) {
                        updateThumbPreview();
                    }
                    StartAutoCrop();
                    mbCanTakePicture = true;
                    FlurryAgent.logEvent("Add By Capture");
                    if (PictureNoteGlobalDef.CAMERA_ANTI_SHAKING_OPEN) {
                        FlurryAgent.logEvent("Capture with Anti-Shaking");
                    }
                    Log.d(tag, "MSG_UPLOAD_TASK_FINISHED end!");
                    if (mHandler != null) {
                        Message msg3 = mHandler.obtainMessage(MSG_DISSMISSDIAG, 1, 0);
                        mHandler.sendMessage(msg3);
                    }
                    break;
                }
                case MSG_DISSMISSDIAG: {
                    // arg1 1 restarts the preview, which a taken picture stops, when capture
                    // continues.
                    if (msg.arg1 == 1) {
                        if (mbContinueCapture && mCamera != null) {
                            mCamera.startPreview();
                            bCameraPerviewStart = true;
                        }
                    }

                    if (mprogressDialog != null && mprogressDialog.isShowing()) {
                        mprogressDialog.dismiss();
                    }

                    break;
                }
                case MSG_CHANGE_AUTO_FOCUS_MODE: {
                    if (mAutoFocusView != null) {
                        if (msg.arg1 == AutoFocusView.AUTO_FOCUS_NORMAL) {
                            mAutoFocusView.setImageResource(R.drawable.focus_com);
                            Animation focusAnimation = AnimationUtils.loadAnimation(CameraApp.this, R.anim.focus);
                            mAutoFocusView.clearAnimation();
                            mAutoFocusView.startAnimation(focusAnimation);
                            focusAnimation.start();
                        } else if (msg.arg1 == AutoFocusView.AUTO_FOCUS_SUCCESS) {
                            mAutoFocusView.clearAnimation();
                            mAutoFocusView.setImageResource(R.drawable.focus_right);
                        } else if (msg.arg1 == AutoFocusView.AUTO_FOCUS_FAIL) {
                            mAutoFocusView.clearAnimation();
                            mAutoFocusView.setImageResource(R.drawable.focus_wrong);
                        }
                        mAutoFocusView.invalidate();

                        // Success or failure hides the indicator 1000 ms later.
                        if (msg.arg1 == AutoFocusView.AUTO_FOCUS_SUCCESS
                                || msg.arg1 == AutoFocusView.AUTO_FOCUS_FAIL) {
                            notifyToHideAutoFocusView();
                        }
                    }
                    break;
                }
                case MSG_HIDE_FOCUS_VIEW: {
                    if (mAutoFocusView != null) {
                        mAutoFocusView.setVisibility(View.GONE);
                    }
                    break;
                }
                case MSG_ANIMATION_STARTED: {
                    Log.d(tag, "MSG_ANIMATION_STARTED begin!");
                    if (!mbUseAnimView) {
                        showCoverView();
                    }
                    // The preview, stopped by the shot, restarts as soon as the image begins to
                    // fly away.
                    if (mbContinueCapture && mCamera != null) {
                        mCamera.startPreview();
                        bCameraPerviewStart = true;
                    }
                    Log.d(tag, "MSG_ANIMATION_STARTED end!");
                    break;
                }
                case MSG_ANIMATION_STOPPED: {
                    Log.d(tag, "MSG_ANIMATION_STOPPED begin!");
                    // The thumbnail is refreshed now unless AddPageTask has not stored the page
                    // yet; then mbNeedUpdateThumb defers it to MSG_ADD_PAGE_TASK_FINISHED.
                    if (!mbAddingPage) {
                        Log.d(tag, "Update Thumb Preview after animation ends!");
                        if (mCurPageListItem != null) {
                            Log.d(tag, "uploadEditThumbCacheBitmap begin!");
                            boolean res = mCurPageListItem.uploadEditThumbCacheBitmap();
                            Log.d(tag, "uploadEditThumbCacheBitmap end!res=" + res);
                        }
                        updateThumbPreview();
                    } else {
                        Log.e(tag, "It's adding the page. Set the update flag.");
                        mbNeedUpdateThumb = true;
                    }
                    Log.d(tag, "MSG_ANIMATION_STOPPED middle!");
                    // The temporary animation view is hidden, its bitmap recycled and the view
                    // removed; without it the cover view is hidden instead.
                    if (mbUseAnimView) {
                        if (mAnimView != null) {
                            mAnimView.clearAnimation();
                            mAnimView.setVisibility(View.INVISIBLE);
                            destroyBitmapForImageView(mAnimView);
                            main.removeView(mAnimView);
                            mAnimView = null;
                        }
                    } else {
                        hideCoverView();
                        coverView.clearAnimation();
                    }
                    // Ends the fake state so the thumbnail and review buttons respond again.
                    mbFakeState = false;
                    Log.d(tag, "MSG_ANIMATION_STOPPED end!");
                    break;
                }
                default:
                    break;
                }
                return false;
            }

        });
    }

    /**
     * Opens the page list for this workspace, marked as changed and already initialised, and waits
     * for its result.
     */
    private void intentToPageListActivity() {
        Intent intent = new Intent();
        intent.setClass(this, PageList.class);
        intent.setAction("com.arcsoft.arcnote.CameraApp");
        Bundle bundle = new Bundle();
        bundle.putString("workspacename", mjsWorkSpaceName);
        bundle.putString("workspaceid", Integer.toString(miWorkSpaceID));
        bundle.putBoolean("INTENT_bHasWorkSpace", true);
        bundle.putString("NoteTitle", mjsNoteTitle);
        bundle.putBoolean("WorkspaceChanged", true);
        bundle.putBoolean("workspace_inited", true);
        intent.putExtras(bundle);

        startActivityForResult(intent, PictureNoteGlobalDef.REQUEST_CODE_OPEN_PAGELIST);
    }

    /**
     * Opens the editor on the session's pages; the end index is the last page, at least 0, e.g. 6
     * pages give 5.
     */
    private void intentToEditActivity() {
        Log.d(tag, "intentToEditActivity begin!");
        Intent intent = new Intent();
        intent.setClass(this, EditPage.class);
        intent.setAction("com.arcsoft.arcnote.CameraApp");

        Bundle bundle = new Bundle();

        int i = (mPageListMgr.getPageNum() - 1) < 0 ? 0 : (mPageListMgr.getPageNum() - 1);
        bundle.putString("workspacename", mjsWorkSpaceName);
        bundle.putString("workspaceid", Integer.toString(miWorkSpaceID));
        bundle.putString("start_page_index", String.valueOf(miStartPageIndex));
        bundle.putString("end_page_index", String.valueOf(i));
        bundle.putString("NoteTitle", mjsNoteTitle);
        bundle.putBoolean("page_list_exist", mbPageListExist);

        intent.putExtras(bundle);
        startActivityForResult(intent, PictureNoteGlobalDef.REQUEST_CODE_OPEN_PHOTOEDITE);
        Log.d(tag, "intentToEditActivity end!");
    }

    /**
     * Resolves the workspace directory and the shared page manager, loading pages from the
     * database on first use.
     */
    private void initWorkSpace(String workSpaceName) {
        mjsWorkSpacePath = UTILS.getWorkSpaceDir(workSpaceName);
        mPageListMgr = PageListManager.instance(workSpaceName, CameraApp.this);
        if (mPageListMgr.isneedInit()) {
            mPageListMgr.initPageItemsFromDB();
        }
    }

    /**
     * Deletes the session's pages from the last one down to miStartPageIndex inside one
     * transaction, so indexes still to be deleted do not shift; then updates the note's cover and
     * count.
     */
    private void deleteAllPagesTaked() {
        if (null == mPageListMgr) {
            return;
        }
        Log.d(tag, "deleteAllPagesTaked begin!");
        mPageListMgr.beginTransaction();
        try {
            for (int i = mPageListMgr.getPageNum() - 1; i >= miStartPageIndex; i--) {
                Log.d(tag, "delete page item. begin!index=" + i);
                mPageListMgr.delete(i);
                Log.d(tag, "delete page item. end!index=" + i);
            }
            mPageListMgr.setTransactionSuccessful();
        } finally {
            mPageListMgr.endTransaction();
        }
        updatePageNum();
        Log.d(tag, "deleteAllPagesTaked end!");
    }

    /**
     * Enables the chain and posts its first check; the handler does the scan.
     */
    private void StartAutoCrop() {
        mbCroping = true;
        Log.d(tag, "StartAutoCrop MSG_Notify_CheckAutoCrop");
        Message msg = mHandler.obtainMessage(PictureNoteGlobalDef.MSG_Notify_CheckAutoCrop, 0, 0);
        mHandler.sendMessage(msg);
    }

    private boolean IsStopAutoCrop() {
        return !mbCroping;
    }

    /**
     * Disables the chain, asks a running crop thread to stop and drops queued check and end
     * messages, so no pending result is applied.
     */
    private void StopAutoCrop() {
        mbCroping = false;
        if (mCropThread != null) {
            mCropThread.SetStopAutoCrop(true);
        }
        if (mHandler != null) {
            mHandler.removeMessages(PictureNoteGlobalDef.MSG_Notify_CheckAutoCrop);
            mHandler.removeMessages(PictureNoteGlobalDef.MSG_Notify_AutoCropEnd);
        }
    }

    /**
     * Puts the focus indicator back in the center: removing and re-adding it drops margins set by
     * a tap. It then shows the animated normal look.
     */
    private void ceterAutoFocusView() {
        main.removeView(mAutoFocusView);
        LayoutParams layoutParam = new RelativeLayout.LayoutParams(ScaleUtils.scale(100),
                ScaleUtils.scale(100));
        layoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        main.addView(mAutoFocusView, layoutParam);
        notifyToChangeAutoFocusMode(AUTO_FOCUS_NORMAL, 0);
        mAutoFocusView.setVisibility(View.VISIBLE);
        mAutoFocusView.invalidate();
    }

    /**
     * Moves the indicator to a tap and fills focusAreaToPreview with its square relative to the
     * preview. The square of scaled side 100 is centered on the tap but kept inside the preview,
     * e.g. with scale 1 and a preview from x 0 to 480, taps at 200, 20 and 470 give left margins
     * of 150, 0 and 380. Taps outside the preview change nothing.
     */
    private void updateAutoFocusView(int screenX, int screenY, Rect previewRect, Rect focusAreaToPreview) {
        if (previewRect == null || focusAreaToPreview == null || mAutoFocusView == null) {
            return;
        }
        if (!previewRect.contains(screenX, screenY)) {
            return;
        }

        Log.d(tag, "updateAutoFocusView begin!");
        main.removeView(mAutoFocusView);
        LayoutParams layoutParam = new RelativeLayout.LayoutParams(ScaleUtils.scale(100),
                ScaleUtils.scale(100));
        if (screenX >= previewRect.left + ScaleUtils.scale(50)
                && screenX <= previewRect.right - ScaleUtils.scale(50)) {
            layoutParam.leftMargin = screenX - ScaleUtils.scale(50);
        } else if (screenX < previewRect.left + ScaleUtils.scale(50)) {
            layoutParam.leftMargin = previewRect.left;
        } else if (screenX > previewRect.right - ScaleUtils.scale(50)) {
            layoutParam.leftMargin = previewRect.right - ScaleUtils.scale(100);
        }
        Log.d(tag, "LeftMargin=" + layoutParam.leftMargin);
        if (screenY >= previewRect.top + ScaleUtils.scale(50)
                && screenY <= previewRect.bottom - ScaleUtils.scale(50)) {
            layoutParam.topMargin = screenY - ScaleUtils.scale(50);
        } else if (screenY < previewRect.top + ScaleUtils.scale(50)) {
            layoutParam.topMargin = previewRect.top;
        } else if (screenY > previewRect.bottom - ScaleUtils.scale(50)) {
            layoutParam.topMargin = previewRect.bottom - ScaleUtils.scale(100);
        }
        Log.d(tag, "TopMargin=" + layoutParam.topMargin);
        main.addView(mAutoFocusView, layoutParam);
        notifyToChangeAutoFocusMode(AUTO_FOCUS_NORMAL, 0);
        mAutoFocusView.setVisibility(View.VISIBLE);
        mAutoFocusView.invalidate();

        // The focus square is expressed relative to the preview's top-left corner, not the screen.
        int xOffset = layoutParam.leftMargin - previewRect.left;
        int yOffset = layoutParam.topMargin - previewRect.top;
        focusAreaToPreview.left = xOffset;
        focusAreaToPreview.right = ScaleUtils.scale(100) + focusAreaToPreview.left;
        focusAreaToPreview.top = yOffset;
        focusAreaToPreview.bottom = ScaleUtils.scale(100) + focusAreaToPreview.top;
        Log.d(tag, "updateAutoFocusView end!");
    }

    /**
     * From API 14 on, sets one focus area on the square and one metering area from it, both
     * converted by mAreaMatrix (given the preview size and a 90-degree orientation) with factors
     * 1.0 and 1.5; setting the focus area also selects FOCUS_MODE_AUTO. Cameras that report no
     * areas keep their settings, and older platforms skip this.
     */
    private void setCameraFocusAreaAndMeteringArea(Rect focusAreaToPreview) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Camera.Parameters params = mCamera.getParameters();
            if (params.getMaxNumFocusAreas() > 0) {
                List<Camera.Area> focusAreaList = new ArrayList<Camera.Area>();
                Rect areaRect = new Rect(focusAreaToPreview);
                Log.d(tag, "before CalcFocusArea:L:" + areaRect.left + ",T:" + areaRect.top + ",R:" + areaRect.right
                        + ",B:" + areaRect.bottom);
                mAreaMatrix.map2DriverRect(areaRect, 1.0f);
                Log.d(tag, "after CalcFocusArea:L:" + areaRect.left + ",T:" + areaRect.top + ",R:" + areaRect.right
                        + ",B:" + areaRect.bottom);
                Camera.Area focusArea = new Camera.Area(areaRect, 1);
                focusAreaList.add(focusArea);
                params.setFocusAreas(focusAreaList);
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                Log.d(tag, "setFocusAreas!");
            }

            if (params.getMaxNumMeteringAreas() > 0) {
                List<Camera.Area> meteringAreaList = new ArrayList<Camera.Area>();
                Rect areaRect = new Rect(focusAreaToPreview);
                Log.d(tag, "before CalcMeteringArea:L:" + areaRect.left + ",T:" + areaRect.top + ",R:" + areaRect.right
                        + ",B:" + areaRect.bottom);
                mAreaMatrix.map2DriverRect(areaRect, 1.5f);
                Log.d(tag, "after CalcMeteringArea:L:" + areaRect.left + ",T:" + areaRect.top + ",R:" + areaRect.right
                        + ",B:" + areaRect.bottom);
                Camera.Area meteringArea = new Camera.Area(areaRect, 1);
                meteringAreaList.add(meteringArea);
                params.setMeteringAreas(meteringAreaList);
                Log.d(tag, "setMeteringAreas!");
            }

            mCamera.setParameters(params);
        }
    }

    /**
     * Tap focus, refused during a focus pass, while the last indicator is still shown (it hides
     * 1000 ms after the result), during a snapshot, outside the preview or without a camera.
     * Otherwise marks the focus as tap-started, places the indicator, sets the areas and starts
     * autoFocus, whose callback then only updates the indicator.
     */
    private void startTouchFocus(int screenX, int screenY) {
        if (mbAutoFocusing) {
            Log.e(tag, "Auto focusing,please wait until it is over!");
            return;
        }

        if (mAutoFocusView != null && mAutoFocusView.isShown()) {
            return;
        }

        if (mCameraState == SNAPSHOT_IN_PROGRESS) {
            return;
        }

        Log.d(tag, "startTouchFocus begin!");

        mbAutoFocusing = true;

        if (null != mPreview) {
            Rect previewRect = mPreview.getSurfaceViewRect();
            if (previewRect == null || !previewRect.contains(screenX, screenY) || mCamera == null) {
                mbAutoFocusing = false;
                Log.d(tag, "startTouchFocus end!");
                return;
            }

            mbTouchFocused = true;
            mAreaMatrix.setSize(previewRect.right - previewRect.left, previewRect.bottom - previewRect.top);
            Rect focusAreaToPreview = new Rect();
            updateAutoFocusView(screenX, screenY, previewRect, focusAreaToPreview);
            setCameraFocusAreaAndMeteringArea(focusAreaToPreview);
            mCamera.autoFocus(mAutofocusCallBack);
        } else {
            mbAutoFocusing = false;
            Log.d(tag, "startTouchFocus end!");
        }
    }

    /**
     * Records finger span and zoom at the start of a pinch; returns false.
     */
    @Override
    public boolean OnMultiTouchBegin(TouchEventDetector detector) {
        if (mCamera != null) {
            Camera.Parameters param = mCamera.getParameters();
            if (param.isZoomSupported()) {
                mZoomSpan = detector.getCurrentSpan();
                mStartZoom = param.getZoom();
            }
        }
        return false;
    }

    /**
     * Zoom follows half the span change, around the middle of the zoom range. Example: span from
     * 200 to 300 gives scale 1.25; with max 30 and start 10, (10 + 15) * 1.25 - 15 = 16.25, cut to
     * 16. A span of 100 gives 0.75 and 25 * 0.75 - 15 = 3.75, cut to 3. Results are clamped to
     * 0..max and stored in the application and the slider.
     */
    @Override
    public boolean OnMultiTouchNext(TouchEventDetector detector) {
        if (mCamera != null) {
            Camera.Parameters param = mCamera.getParameters();
            if (param.isZoomSupported()) {
                float span = detector.getCurrentSpan();
                float scale = 1.0f + (span / mZoomSpan - 1.0f) / 2.0f;
                if (scale != 1.0f) {
                    int maxZoom = param.getMaxZoom();
                    int curZoom = (int) ((mStartZoom + maxZoom / 2) * scale - maxZoom / 2);
                    if (curZoom < 0) {
                        curZoom = 0;
                    } else if (curZoom > maxZoom) {
                        curZoom = maxZoom;
                    }
                    param.setZoom(curZoom);
                    mCamera.setParameters(param);
                    mApplication.setCameraZoom(curZoom);
                    zoomSeekBar.setProgress(curZoom);
                }
            }
        }
        return false;
    }

    @Override
    public void OnMultiTouchEnd(TouchEventDetector detector) {
    }

    @Override
    public void onSingleTouchDown(int x, int y) {
        // Not needed.
    }

    @Override
    public void onSingleTouchMove(int x, int y) {
        // Not needed.
    }

    /**
     * A tap focuses when the finger lifts.
     */
    @Override
    public void onSingleTouchUp(int x, int y) {
        startTouchFocus(x, y);
    }

    /**
     * Hands the session to CameraReview: stops cropping, blocks capture, marks the outcome decided
     * and passes workspace, start index, note title, flash and the manual flag, with no transition
     * animation.
     */
    private void intentToCameraview(boolean bManual) {
        StopAutoCrop();
        mbCanTakePicture = false;
        mbFinishedState = true;
        mbFinished = true;
        Intent intent = new Intent();
        Bundle extras = new Bundle();
        extras.putString("workspacename", mjsWorkSpaceName);
        extras.putString("workspaceid", Integer.toString(miWorkSpaceID));
        extras.putString("start_page_index", String.valueOf(miStartPageIndex));
        extras.putString("NoteTitle", mjsNoteTitle);
        extras.putBoolean("page_list_exist", mbPageListExist);
        extras.putBoolean("bNewWorkSpace", mbNewWorkSpace);
        extras.putBoolean("mbFlash", mbFlash);
        extras.putBoolean("manual_to_camera_preview", bManual);
        intent.setClass(this, CameraReview.class);
        intent.putExtras(extras);
        Log.i(tag, "intentToCameraview");
        startActivityForResult(intent, PictureNoteGlobalDef.REQUEST_CODE_OPEN_CAMERAREVIEW);
        overridePendingTransition(0, 0);
    }

    /**
     * Back from CameraReview: OK refreshes the thumbnail and enables capture; canceled finishes
     * the session with ID_EXIT_AND_SAVE.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PictureNoteGlobalDef.REQUEST_CODE_OPEN_CAMERAREVIEW) {
            if (resultCode == RESULT_OK) {
                Log.d(tag, "Back From Camera Review!");
                updateThumbPreview();
                mbCanTakePicture = true;
            } else if (resultCode == RESULT_CANCELED) {
                mbCanTakePicture = false;
                mbFinishedState = true;
                Message msg = mHandler.obtainMessage(MSG_PICTURTAKE_FINISHED);
                msg.arg1 = PictureNoteGlobalDef.ID_EXIT_AND_SAVE;
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Shows the newest page's edit thumbnail in the frame when the session has a page, otherwise
     * the empty frame; a missing thumbnail cache is built on demand.
     */
    private void updateThumbPreview() {
        Log.d(tag, "updateThumbPreview begin! page num:" + mPageListMgr.getPageNum() + ",miStartPageIndex:"
                + miStartPageIndex);
        if (mPageListMgr.getPageNum() > miStartPageIndex) {

            PageListItem item = mPageListMgr.getPageItemByIndex(mPageListMgr.getPageNum() - 1);
            if (item != null) {
                mThumb = item.getEditThumbBitmap();
                if (mThumb == null) {
                    item.uploadEditThumbCacheBitmap();
                }
                mThumb = item.getEditThumbBitmap();
                if (mThumb != null) {
                    Log.d(tag, "updateThumbPreview middle1!");
                    updateGalleryBitmap();
                    galleryBg.setImageBitmap(galleryBitmap);
                } else {
                    Log.d(tag, "item.getEditThumbBitmap return null!");
                }

            } else {
                mThumb = null;
                Log.d(tag, "updateThumbPreview middle2!");
                galleryBg.setImageBitmap(gallerySrcBitmap);
            }
        } else {
            mThumb = null;
            Log.d(tag, "updateThumbPreview middle3!");
            galleryBg.setImageBitmap(gallerySrcBitmap);
        }
        Log.d(tag, "updateThumbPreview end!");
    }

    /**
     * Rotates around the center and recycles the source when a new bitmap comes back; with zero
     * degrees, a null bitmap or out-of-memory the input is returned.
     */
    @SuppressWarnings("unused")
    private Bitmap bitmapRotate(Bitmap b, int degrees) {
        if (degrees != 0 && b != null) {
            Matrix m = new Matrix();
            m.setRotate(degrees, (float) b.getWidth() / 2, (float) b.getHeight() / 2);
            try {
                Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
                if (b != b2) {
                    b.recycle();
                    b = b2;
                }
            } catch (OutOfMemoryError ex) {
            }
        }
        return b;
    }

    /**
     * Draws the thumbnail into a copy of the frame, inset by a scaled 5 pixels on each side, and
     * the session count centered on top: first as a white stroke with white shadow for an outline,
     * then filled in blue over it. Text size is 50 above a scale of 2.2, else 35. Centering
     * example: a canvas 78 high with font top -32 and bottom 8 gives the baseline (78 - 40) / 2 +
     * 32 = 51.
     */
    private void updateGalleryBitmap() {
        galleryBitmap = gallerySrcBitmap.copy(Bitmap.Config.ARGB_8888, true);
        int offsetX = ScaleUtils.scale(5);
        int offsetY = ScaleUtils.scale(5);
        int width = galleryBitmap.getWidth() - offsetX * 2;
        int height = galleryBitmap.getHeight() - offsetY * 2;
        int i = 0;
        if (ScaleUtils.getScale() > 2.2f) {
            i = 50;
        } else {
            i = 35;
        }
        Canvas canvas = new Canvas(galleryBitmap);
        canvas.drawBitmap(mThumb, null, new Rect(offsetX, offsetY, offsetX + width, offsetY + height), null);

        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

        textPaint.setTextSize(i);
        textPaint.setColor(Color.WHITE);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setStrokeWidth(3);
        textPaint.setShadowLayer(4, 2, 2, Color.WHITE);

        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float fTop = fontMetrics.top;
        float fBottom = fontMetrics.bottom;
        float fontHeight = fBottom - fTop;
        String text = String.valueOf(mPageListMgr.getPageNum() - miStartPageIndex);
        float centerX = (canvas.getWidth() - textPaint.measureText(text)) / 2;
        float centerY = (canvas.getHeight() - fontHeight) / 2 - fontMetrics.top;
        canvas.drawText(text, centerX, centerY, textPaint);

        TextPaint textPaint2 = new TextPaint(Paint.ANTI_ALIAS_FLAG);

        textPaint2.setTextSize(i);
        textPaint2.setColor(0xff00a8ee);
        canvas.drawText(text, centerX, centerY, textPaint2);
    }

    /**
     * Draws text such as "3/5" centered on the page-index background, size 32 in white, and shows
     * it in pageIndexView.
     */
    private void updatepageIndex(String text) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.e_page_bg_flash).copy(
                Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(32);
        textPaint.setColor(Color.WHITE);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float fTop = fontMetrics.top;
        float fBottom = fontMetrics.bottom;
        float fontHeight = fBottom - fTop;
        float centerX = (canvas.getWidth() - textPaint.measureText(text)) / 2;
        float centerY = (canvas.getHeight() - fontHeight) / 2 - fontMetrics.top;
        canvas.drawText(text, centerX, centerY, textPaint);
        pageIndexView.setImageBitmap(bitmap);
    }

    /**
     * Recorder messages such as record-time updates go to this activity's handler.
     */
    private void setHandlerToMediaMgr() {
        if (mMediaMgr != null) {
            mMediaMgr.setHandler(mHandler);
        }
    }

    /**
     * getFlashMode returns null on cameras without flash, which are left alone.
     */
    private void FlashOffClick() {
        if (mCamera != null) {
            Log.d(tag, "FlashOffClick");
            Camera.Parameters params = mCamera.getParameters();
            if (params.getFlashMode() != null) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCamera.setParameters(params);
            }
        }
    }

    private void FlashOnClick() {
        if (mCamera != null) {
            Log.d(tag, "FlashOnClick");
            Camera.Parameters params = mCamera.getParameters();
            if (params.getFlashMode() != null) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                mCamera.setParameters(params);
            }
        }
    }

    private void soundOnClick() {
        if (mCamera != null) {
            Log.d(tag, "soundOnClick");
            Camera.Parameters params = mCamera.getParameters();
        }
    }

    /**
     * Sets the JPEG rotation to the UI rotation plus 90, e.g. portrait gives 90 and LANDSCAPE
     * (270) gives 0; an unknown orientation changes nothing.
     */
    private void resetCameraParameter() {
        int rotation = -1;
        switch (mOrientation) {
        case ORIENTATION_LANDSCAPE:
            rotation = 270;
            break;
        case ORIENTATION_PORTRAIT:
            rotation = 0;
            break;
        case ORIENTATION_LAND_REV:
            rotation = 90;
            break;
        case ORIENTATION_PORT_REV:
            rotation = 180;
            break;
        default:
            break;
        }

        if (rotation != -1) {
            if (mCamera != null) {
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setRotation((rotation + 90) % 360);
                mCamera.setParameters(parameters);
            }
        }
    }

    /**
     * Saves the session fields that onCreate restores; the "page_num" key holds the start index.
     * Clearing mbFinishedState makes a later onDestroy leave pages and managers alone.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(tag, "onSaveInstanceState!");
        outState.putString("workspacename", mjsWorkSpaceName);
        outState.putInt("workspaceid", miWorkSpaceID);
        outState.putBoolean("page_list_exist", mbPageListExist);
        outState.putInt("page_num", miStartPageIndex);
        outState.putBoolean("bNewWorkSpace", mbNewWorkSpace);
        outState.putBoolean("mbFinished", mbFinished);
        outState.putBoolean("mbFlash", mbFlash);
        outState.putString("mjsNoteTitle", mjsNoteTitle);
        outState.putInt(PictureNoteGlobalDef.CAMERA_IMAGE_COUNT_KEY, PictureNoteGlobalDef.CAMERA_IMAGE_COUNT);
        outState.putBoolean(CameraApp_mbRecording, mbRecording);

        mbFinishedState = false;
        super.onSaveInstanceState(outState);
    }

    /**
     * Finishes every activity registered with the application.
     */
    public void exitAPP() {
        ExitApplication appState = (ExitApplication) getApplicationContext();
        appState.finishAll();
    }

    /**
     * Writes one JPEG to a new original-image path of the workspace on a background thread and
     * posts SAVEEND with arg1 0. Write and close errors are only logged and SAVEEND is still
     * posted; if the file cannot be opened, nothing is posted.
     */
    class SavePictureTask extends AsyncTask<byte[], String, String> {

        @Override
        protected String doInBackground(byte[]... params) {
            Log.d(tag, "SavePictureTask: begin!");
            if (mjsWorkSpaceName != null) {
                mjsFileTaked = UTILS.generateOriginalImagePath(mjsWorkSpaceName);
            }

            Log.d(tag, "SavePictureTask: middle!");
            FileOutputStream fos;
            try {
                fos = new FileOutputStream(mjsFileTaked);
                try {
                    fos.write(params[0]);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Resets the burst index for the next capture.
                mPreviewCbIndex = 0;
                Message msg = mHandler.obtainMessage(MSG_PICTURTAKE_PICTURE_SAVEEND, 0, 0);
                mHandler.sendMessage(msg);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            Log.d(tag, "SavePictureTask: end!");
            return null;
        }

    }

    /**
     * Stores the page in the page manager and updates the note's cover and page count in the
     * background, then clears mbAddingPage and posts MSG_ADD_PAGE_TASK_FINISHED with the page.
     */
    class AddPageTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {
            Log.d(tag, "AddPageTask begin!");
            PageListItem pageItem = (PageListItem) params[0];
            if (pageItem != null) {
                mPageListMgr.add(pageItem);
                Log.d(tag, "add Page Item!" + "ItemID=" + pageItem.getID() + "SortID=" + pageItem.getSortID());
                updatePageNum();
            }
            mbAddingPage = false;
            Log.d(tag, "AddPageTask end!");
            Message msg = mHandler.obtainMessage(MSG_ADD_PAGE_TASK_FINISHED, 0, 0, pageItem);
            mHandler.sendMessage(msg);

            return null;
        }
    }

    /**
     * Builds the page's edit and display caches off the main thread, and its edit thumbnail only
     * when the animation is off, since the animation-end handler builds it otherwise; then posts
     * MSG_UPLOAD_TASK_FINISHED.
     */
    class UploadTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {
            Log.d(tag, "UploadTask begin!");
            PageListItem pageItem = (PageListItem) params[0];
            if (pageItem != null) {
                Log.d(tag, "UpLoadEditCacheBitmap begin!");
                pageItem.UpLoadEditCacheBitmap();
                Log.d(tag, "UpLoadEditCacheBitmap end!");
                Log.d(tag, "UpLoadCacheBitmap begin!");
                pageItem.UpLoadCacheBitmap(true);
                Log.d(tag, "UpLoadCacheBitmap end!");
                pageItem.setForceDecodeCache(true);
                if (!mbIphoneStyleAnim) {
                    Log.d(tag, "uploadEditThumbCacheBitmap begin!");
                    pageItem.uploadEditThumbCacheBitmap();
                    Log.d(tag, "uploadEditThumbCacheBitmap end!");
                }
                Log.d(tag, "Upload Cache Bitmap!" + "ItemID=" + pageItem.getID() + "SortID=" + pageItem.getSortID());
            }
            Log.d(tag, "UploadTask end!");
            Message msg = mHandler.obtainMessage(MSG_UPLOAD_TASK_FINISHED, 0, 0, pageItem);
            mHandler.sendMessage(msg);
            return null;
        }
    }

    /**
     * True when the camera offers the auto focus mode; an open camera is required.
     */
    private boolean supportAutoFocus() {
        Camera.Parameters p = mCamera.getParameters();
        List<String> focusModes = p.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            return true;
        }

        return false;
    }

    /**
     * Current zoom step, or -1 without a camera or zoom support.
     */
    private int getCameraZoom() {
        int i = -1;
        if (mCamera != null) {
            Camera.Parameters param = mCamera.getParameters();
            if (param != null && param.isZoomSupported()) {
                i = param.getZoom();
            }
        }

        return i;
    }

    /**
     * Largest zoom step, or -1 without a camera or zoom support.
     */
    private int getCameraMaxZoom() {
        int max = -1;
        if (mCamera != null) {
            Camera.Parameters param = mCamera.getParameters();
            if (param != null && param.isZoomSupported()) {
                max = param.getMaxZoom();
                System.out.println("max:" + max);
            }
        }
        return max;
    }

    /**
     * Gives the slider the range 0..max zoom, starting at the current zoom; each change sets the
     * camera zoom and stores it in the application. Nothing is set up when zoom is unsupported.
     */
    private void initZoomSeekBar() {
        if (zoomSeekBar != null) {
            final int i = getCameraMaxZoom();
            if (i >= 0) {
                zoomSeekBar.setMax(i);
                zoomSeekBar.setProgress(getCameraZoom());
                zoomSeekBar.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(VerticalSeekBar seekBar) {
                        System.out.println("onStopTrackingTouch,progress:" + seekBar.getProgress());

                    }

                    @Override
                    public void onStartTrackingTouch(VerticalSeekBar seekBar) {
                        System.out.println("onStartTrackingTouch,progress:" + seekBar.getProgress());

                    }

                    @Override
                    public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
                        System.out.println("onProgressChanged,progress:" + progress);

                        if (mCamera != null) {

                            Camera.Parameters params = mCamera.getParameters();
                            if (params != null && params.isZoomSupported()) {
                                params.setZoom(progress);
                                mCamera.setParameters(params);
                                mApplication.setCameraZoom(progress);
                            }
                        }

                    }
                });
            }
        }
    }

    /**
     * Posts the indicator change, delayed only when delayMillis is positive.
     */
    private void notifyToChangeAutoFocusMode(int mode, int delayMillis) {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage(MSG_CHANGE_AUTO_FOCUS_MODE, mode, 0);
            if (delayMillis > 0) {
                mHandler.sendMessageDelayed(msg, delayMillis);
            } else {
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Hides the indicator after 1000 ms; startTouchFocus refuses taps until then.
     */
    private void notifyToHideAutoFocusView() {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage(MSG_HIDE_FOCUS_VIEW, 0, 0);
            mHandler.sendMessageDelayed(msg, 1000);
        }
    }

    /**
     * Review mode shows the newest session page's number, e.g. start index 3 and 6 pages give
     * currentPos 2 and "3/3"; the orientation is reapplied so the review views are rotated.
     * Leaving redraws the thumbnail, restores the camera toolbar and restarts the preview.
     */
    private void setPreviewMode(boolean bPreview) {
        if (bPreview) {
            mbPreviewMode = true;
            setPreviewUIVisibility(true);
            setCameraUIVisibility(false);
            if (mApplication != null) {
                calculateOrientation(mApplication.getOrientation());
            }
            currentPos = mPageListMgr.getPageNum() - 1 - miStartPageIndex;
            updatepageIndex((currentPos + 1) + "/" + (mPageListMgr.getPageNum() - miStartPageIndex));
        } else {
            updateThumbPreview();
            setCameraUIVisibility(true);
            setPreviewUIVisibility(false);
            if (mCamera != null) {
                mCamera.startPreview();
                mbTouchFocused = false;
            }
            mbPreviewMode = false;
        }
    }

    /**
     * Screen size, read once in onCreate.
     */
    private void initScreenSize() {
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        mScreenWidth = display.getWidth();
        mScreenHeight = display.getHeight();
        Log.d(tag, "mScreenWidth:" + mScreenWidth + ",mScreenHeight:" + mScreenHeight);
    }

    /**
     * Removes the deferred files of the page with this id; only the first match is handled.
     */
    private void checkDeleteFiles(int itemID) {
        for (int i = 0; i < mItemListToDeleteFiles.size(); i++) {
            PageListItem item = mItemListToDeleteFiles.get(i);
            if (item != null && item.getID() == itemID && mPageListMgr != null) {
                Log.d(tag, "checkDeleteFiles deleteItem begin!ID=" + itemID);
                mPageListMgr.deleteItem(item);
                Log.d(tag, "checkDeleteFiles deleteItem end!ID=" + itemID);
                break;
            }
        }
    }

    /**
     * Removes the files of all pages deleted while being cropped.
     */
    private void deleteAllFilesInList() {
        for (int i = 0; i < mItemListToDeleteFiles.size(); i++) {
            PageListItem item = mItemListToDeleteFiles.get(i);
            if (item != null && mPageListMgr != null) {
                mPageListMgr.deleteItem(item);
            }
        }
    }

    /**
     * Deletes the reviewed page: a page being cropped is only taken out of the list and its files
     * are deferred, others are deleted fully. Review stays open while session pages remain and
     * either review is manual or the deleted page was not the last; otherwise camera mode returns.
     * Example: start 3, 6 pages, deleting position 2 leaves 5; a manual review moves to position 1
     * and shows "2/2", an automatic one returns to the camera.
     */
    private void deletePreviewItem() {
        if (mPageListMgr == null) {
            return;
        }
        PageListItem item = mPageListMgr.getPageItemByIndex(miStartPageIndex + currentPos);
        if (item != null) {
            if (item.getID() == mAutoItemID) {
                // the item is being auto cropped, its files are deleted after cropping ends
                Log.d(tag,
                        "The item to be deleted is auto cropping. Leave the file to be deleted after auto cropped.ID="
                        + mAutoItemID);
                mPageListMgr.deleteItemOnly(miStartPageIndex + currentPos);
                mItemListToDeleteFiles.add(item);
            } else {
                Log.d(tag, "delete in page list manager!index=" + (miStartPageIndex + currentPos));
                mPageListMgr.delete(miStartPageIndex + currentPos);
            }
        }
        updatePageNum();
        if (mPageListMgr.getPageNum() != miStartPageIndex
                && (mbManual || miStartPageIndex + currentPos != mPageListMgr.getPageNum())) {
            if (currentPos + miStartPageIndex == mPageListMgr.getPageNum()) {
                currentPos--;
            }
            updatepageIndex((currentPos + 1) + "/" + (mPageListMgr.getPageNum() - miStartPageIndex));
        } else {
            setPreviewMode(false);
        }
    }

    /**
     * Confirmation dialog; OK deletes the page and lowers the session count, hiding done and
     * thumbnail when it reaches zero.
     */
    private void deletePage() {
        AlertDialog dig = new AlertDialog.Builder(this).setTitle(R.string.delete).setMessage(R.string.pic_delete_sure)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deletePreviewItem();
                        mbCanOperate = true;
                        PictureNoteGlobalDef.CAMERA_IMAGE_COUNT--;
                        if (PictureNoteGlobalDef.CAMERA_IMAGE_COUNT > 0) {
                            confirm.setVisibility(View.VISIBLE);
                            galleryBg.setVisibility(View.VISIBLE);
                        } else {
                            confirm.setVisibility(View.INVISIBLE);
                            galleryBg.setVisibility(View.INVISIBLE);
                        }
                    }
                }).setNegativeButton(R.string.menu_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mbCanOperate = true;
                    }
                }).create();
        dig.setCanceledOnTouchOutside(false);
        dig.show();
    }

    /**
     * Posts the start so it runs on the main thread even when called from a Timer thread.
     */
    private void notifyToStartRecording() {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage(PictureNoteGlobalDef.MSG_START_RECORDING);
            mHandler.sendMessage(msg);
        }
    }

    private void notifyToStopRecording() {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage(PictureNoteGlobalDef.MSG_STOP_RECORDING);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Animation events are posted to the handler and handled there with the other state changes.
     */
    private void notifyAnimationStarted() {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage(MSG_ANIMATION_STARTED);
            mHandler.sendMessage(msg);
        }
    }

    private void notifyAnimationStopped() {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage(MSG_ANIMATION_STOPPED);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Recycles the bitmap of an ImageView whose drawable is a BitmapDrawable or null; any other
     * drawable fails the cast.
     */
    private void destroyBitmapForImageView(ImageView imageView) {
        if (imageView != null) {
            BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
            if (drawable != null) {
                Bitmap bmp = drawable.getBitmap();
                if (bmp != null && !bmp.isRecycled()) {
                    bmp.recycle();
                }
            }
        }
    }

    /**
     * Flies the captured image into the thumbnail: scales it from full size to 0 around its center
     * while moving it by the distance between the two centers, over 500 ms, holding the end state.
     * The cover view's position is used for the animation view too, as both are centered with the
     * preview's size. Example: a 480 x 800 cover at (0, 0) and a 98 x 78 thumbnail at (0, 730)
     * give offsets (49 - 240, 769 - 400) = (-191, 369).
     */
    private void startIphoneStyleAnimation(String jsImagePath) {
        Log.d(tag, "startIphoneStyleAnimation begin!");
        if (mbUseAnimView) {
            if (mAnimView != null) {
                main.removeView(mAnimView);
                mAnimView = null;
            }
            mAnimView = new ImageView(this);
            int width = mPreview.getWidth();
            int height = mPreview.getHeight();
            LayoutParams param = new RelativeLayout.LayoutParams(width, height);
            param.addRule(RelativeLayout.CENTER_IN_PARENT);
            main.addView(mAnimView, param);
            mAnimView.bringToFront();

            setAnimViewImage(jsImagePath);
        }
        int[] locationFrom = new int[2];
        int[] locationTo = new int[2];
        coverView.getLocationOnScreen(locationFrom);
        galleryBg.getLocationOnScreen(locationTo);
        Log.d(tag, "locationFrom:" + "x=" + locationFrom[0] + ",y=" + locationFrom[1]);
        Log.d(tag, "locationTo:" + "x=" + locationTo[0] + ",y=" + locationTo[1]);
        Log.d(tag, "cover width=" + coverView.getWidth() + ",height=" + coverView.getHeight());
        Log.d(tag, "GalleryBG width=" + galleryBg.getWidth() + ",height=" + galleryBg.getHeight());
        float fOffsetX = (locationTo[0] + galleryBg.getWidth() / 2f) - (locationFrom[0] + coverView.getWidth() / 2f);
        float fOffsetY = (locationTo[1] + galleryBg.getHeight() / 2f) - (locationFrom[1] + coverView.getHeight() / 2f);
        Log.d(tag, "OffsetX=" + fOffsetX + ",OffsetY=" + fOffsetY);
        Animation translateAnimation = new TranslateAnimation(0, fOffsetX, 0, fOffsetY);

        Animation scaleAnimation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        AnimationSet mAnimationSet = new AnimationSet(true);
        mAnimationSet.addAnimation(scaleAnimation);
        mAnimationSet.addAnimation(translateAnimation);
        mAnimationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Log.d(tag, "onAnimationStart");
                notifyAnimationStarted();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.d(tag, "onAnimationEnd");
                notifyAnimationStopped();
            }
        });
        mAnimationSet.setFillAfter(true);
        mAnimationSet.setDuration(500);
        if (mbUseAnimView) {
            mAnimView.startAnimation(mAnimationSet);
        } else {
            coverView.startAnimation(mAnimationSet);
            showCoverView();
        }
        Log.d(tag, "startIphoneStyleAnimation end!");
    }

    /**
     * Created once, centered at the preview's size, on the first Preview layout change.
     */
    private void initCoverView() {
        if (coverView == null) {
            coverView = new ImageView(this);
            int width = mPreview.getWidth();
            int height = mPreview.getHeight();
            Log.d(tag, "coverView width=" + width + ",height=" + height);
            LayoutParams param = new RelativeLayout.LayoutParams(width, height);
            param.addRule(RelativeLayout.CENTER_IN_PARENT);
            main.addView(coverView, param);
            coverView.bringToFront();
        }
    }

    private void bringCoverViewToTop() {
        if (coverView != null) {
            coverView.bringToFront();
        }
    }

    /**
     * Shows the image rotated for mOrientationWhenTaken, decoded to fit a square of the view's
     * larger side; a null or missing path is ignored.
     */
    private void setCoverViewImage(String jsImagePath) {
        if (jsImagePath == null || !new File(jsImagePath).exists()) {
            return;
        }

        if (coverView != null) {
            int width = 0;
            if (coverView.getWidth() > coverView.getHeight()) {
                width = coverView.getWidth();
            } else {
                width = coverView.getHeight();
            }

            coverView.setImageBitmap(getBitmapByOrientation(jsImagePath, width, width, mOrientationWhenTaken));
            coverView.invalidate();

        }
    }

    /**
     * Decodes to fit and rotates: LANDSCAPE by 90, LAND_REV by 270, PORT_REV by 180, PORTRAIT not
     * at all; the decoded bitmap is recycled after rotation. Returns null for a missing file or an
     * unknown orientation.
     */
    private Bitmap getBitmapByOrientation(String jsImagePath, int fitInWidth, int fitInHeight, int orientation) {
        Bitmap bitmap = null;
        if (jsImagePath == null || !new File(jsImagePath).exists()) {
            return bitmap;
        }

        int degree = 0;
        switch (orientation) {
        case ORIENTATION_LANDSCAPE:
            degree = 90;
            break;
        case ORIENTATION_PORTRAIT:
            degree = 0;
            break;
        case ORIENTATION_LAND_REV:
            degree = 270;
            break;
        case ORIENTATION_PORT_REV:
            degree = 180;
            break;
        default:
            break;
        }

        if (orientation != ORIENTATION_UNKNOWN) {
            Log.d(tag, "Decode Bitmap begin!");
            bitmap = UTILS.decodeFitIn(jsImagePath, fitInWidth, fitInHeight);
            if (bitmap != null) {
                Log.d(tag, "Decode Bitmap End:" + "Width=" + bitmap.getWidth() + ",Height=" + bitmap.getHeight());
            }
            if (degree != 0 && bitmap != null) {
                Matrix matrix = new Matrix();
                matrix.setRotate(degree);
                Bitmap rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
                        true);
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                bitmap = rotateBitmap;
            }
        }

        return bitmap;
    }

    /**
     * Same as setCoverViewImage but for the animation view; its size comes from the cover view,
     * which must exist.
     */
    private void setAnimViewImage(String jsImagePath) {
        if (jsImagePath == null || !new File(jsImagePath).exists()) {
            return;
        }

        if (mAnimView != null) {

            int width = 0;
            if (coverView.getWidth() > coverView.getHeight()) {
                width = coverView.getWidth();
            } else {
                width = coverView.getHeight();
            }

            mAnimView.setImageBitmap(getBitmapByOrientation(jsImagePath, width, width, mOrientationWhenTaken));
            mAnimView.invalidate();

        }
    }

    private void showCoverView() {
        if (coverView != null && !coverView.isShown()) {
            coverView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hiding recycles the cover's bitmap; when the cover is not shown, the done and thumbnail
     * buttons are set from the session count instead.
     */
    private void hideCoverView() {
        if (coverView != null && coverView.isShown()) {
            destroyBitmapForImageView(coverView);
            coverView.setVisibility(View.INVISIBLE);
        } else {
            if (PictureNoteGlobalDef.CAMERA_IMAGE_COUNT > 0) {
                galleryBg.setVisibility(View.VISIBLE);
                confirm.setVisibility(View.VISIBLE);
            } else {
                confirm.setVisibility(View.INVISIBLE);
                galleryBg.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Builds review mode's views: the page index label and a toolbar with camera (back), delete
     * and done blocks, each icon above its label. They start hidden through setPreviewMode(false),
     * and rotateUI rearranges them.
     */
    private void initCameraPreviewUI() {
        toolBarPreview = new RelativeLayout(this);
        toolBarPreview.setId(2);

        toolBarPreview.setBackgroundResource(R.drawable.e_tool_bar);

        LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                ScaleUtils.scale(71));
        param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        main.addView(toolBarPreview, param);

        // The toolbar consumes every touch, so taps on it never reach the preview underneath.
        toolBarPreview.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        pageIndexView = new RotateImageView(this);
        pageIndexView.setPadding(ScaleUtils.scale(5), ScaleUtils.scale(5), ScaleUtils.scale(5),
                ScaleUtils.scale(5));
        LayoutParams param2 = new RelativeLayout.LayoutParams(ScaleUtils.scale(109),
                ScaleUtils.scale(54));
        param2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        param2.leftMargin = ScaleUtils.scaleY(26);
        param2.topMargin = ScaleUtils.scaleX(9);
        main.addView(pageIndexView, param2);

        // At a scale of exactly 1.0 labels use size 20 in regular type, otherwise size 22 in bold.
        boolean isMiniFont = false;
        if (ScaleUtils.getScale() == 1.0f) {
            isMiniFont = true;
        } else {
            isMiniFont = false;
        }

        mBackLayout = new RelativeLayout(this);
        mBackLayout.setPadding(ScaleUtils.scale(15), 0, ScaleUtils.scale(15), 0);

        back = new RotateImageView(this);
        back.setImageResource(R.drawable.camera);
        back.setId(ID_TOOL_ICON_BACK);
        LayoutParams param3 = new RelativeLayout.LayoutParams(ScaleUtils.scale(48),
                ScaleUtils.scale(37));
        param3.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mBackLayout.addView(back, param3);

        backText = new TextViewEx2(this);
        backText.setId(ID_TOOL_ICON_BACK_TEXT);
        backText.setText(getResources().getString(R.string.menu_camera));
        backText.setTextSize(isMiniFont ? 20 : 22);

        backText.setTextColor(Color.WHITE);
        if (!isMiniFont) {
            backText.setTypeface(Typeface.DEFAULT_BOLD);
        }
        backText.setTextWidth();
        LayoutParams param4 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        param4.addRule(RelativeLayout.BELOW, back.getId());
        param4.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mBackLayout.addView(backText, param4);

        param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        param.addRule(RelativeLayout.CENTER_IN_PARENT);
        toolBarPreview.addView(mBackLayout, param);
        // Before Android 4.0 the pressed look is set by hand; returning false lets the click
        // listener still run.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mBackLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        back.setPressed(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        back.setPressed(false);
                        break;
                    default:
                        back.setPressed(false);
                        break;
                    }

                    return false;
                }
            });
        }
        // Back to the camera, ignored while an image covers the preview.
        mBackLayout.setOnClickListener((new View.OnClickListener() {
            public void onClick(View v) {
                if (mbFakeState) {
                    Log.d(tag, "Be in fake state!");
                    return;
                }

                setPreviewMode(false);
                if (PictureNoteGlobalDef.CAMERA_IMAGE_COUNT > 0) {
                    galleryBg.setVisibility(View.VISIBLE);
                    confirm.setVisibility(View.VISIBLE);
                } else {
                    galleryBg.setVisibility(View.INVISIBLE);
                    confirm.setVisibility(View.INVISIBLE);
                }
            }
        }));

        mDeleteLayout = new RelativeLayout(this);
        mDeleteLayout.setPadding(ScaleUtils.scale(15), 0, ScaleUtils.scale(15), 0);
        delete = new RotateImageView(this);
        delete.setImageResource(R.drawable.delete);
        delete.setId(ID_TOOL_ICON_DELETE);
        LayoutParams param6 = new RelativeLayout.LayoutParams(ScaleUtils.scale(31),
                ScaleUtils.scale(36));
        param6.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mDeleteLayout.addView(delete, param6);
        deleteText = new TextViewEx2(this);
        deleteText.setId(ID_TOOL_ICON_DELETE_TEXT);
        deleteText.setText(getResources().getString(R.string.delete));
        deleteText.setTextSize(isMiniFont ? 20 : 22);

        deleteText.setTextColor(Color.WHITE);
        if (!isMiniFont) {
            deleteText.setTypeface(Typeface.DEFAULT_BOLD);
        }
        deleteText.setTextWidth();
        LayoutParams param7 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        param7.addRule(RelativeLayout.BELOW, delete.getId());
        param7.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mDeleteLayout.addView(deleteText, param7);

        param6 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        param6.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        param6.addRule(RelativeLayout.CENTER_VERTICAL);
        toolBarPreview.addView(mDeleteLayout, param6);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mDeleteLayout.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        delete.setPressed(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        delete.setPressed(false);
                        break;
                    default:
                        delete.setPressed(false);
                        break;
                    }
                    return false;
                }
            });
        }
        mDeleteLayout.setOnClickListener((new View.OnClickListener() {
            public void onClick(View v) {
                if (mbFakeState) {
                    Log.d(tag, "Be in fake state!");
                    return;
                }
                // mbCanOperate is reset right after deletePage, which only shows the dialog; the
                // dialog buttons reset it as well.
                if (mbCanOperate) {
                    mbCanOperate = false;
                    deletePage();
                    mbCanOperate = true;
                    Log.d(tag, "after delete item,current index=" + currentPos);
                }
            }
        }));

        mOKLayout = new RelativeLayout(this);
        mOKLayout.setPadding(ScaleUtils.scale(15), 0, ScaleUtils.scale(15), 0);
        ok = new RotateImageView(this);
        ok.setId(ID_TOOL_ICON_OK);
        ok.setImageResource(R.drawable.ok);
        LayoutParams param5 = new RelativeLayout.LayoutParams(ScaleUtils.scale(41),
                ScaleUtils.scale(35));
        param5.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mOKLayout.addView(ok, param5);

        okText = new TextViewEx2(this);
        okText.setId(ID_TOOL_ICON_OK_TEXT);
        okText.setText(getResources().getString(R.string.done));
        okText.setTextSize(isMiniFont ? 20 : 22);

        okText.setTextColor(Color.WHITE);
        if (!isMiniFont) {
            okText.setTypeface(Typeface.DEFAULT_BOLD);
        }
        okText.setTextWidth();

        LayoutParams param8 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        param8.addRule(RelativeLayout.BELOW, ok.getId());
        param8.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mOKLayout.addView(okText, param8);

        param5 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        param5.addRule(RelativeLayout.CENTER_VERTICAL);
        param5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        toolBarPreview.addView(mOKLayout, param5);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mOKLayout.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ok.setPressed(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        ok.setPressed(false);
                        break;
                    default:
                        ok.setPressed(false);
                        break;
                    }
                    return false;
                }
            });
        }
        // Done finishes the session like the camera toolbar's done, gated by mbCanTakePicture.
        mOKLayout.setOnClickListener((new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(tag, "Click OK! Intent To Edit Activity!" + "Can Operate=" + mbCanOperate);
                if (mbCanTakePicture) {
                    mbCanTakePicture = false;
                    mbFinishedState = true;
                    Message msg = mHandler.obtainMessage(MSG_PICTURTAKE_FINISHED);
                    msg.arg1 = PictureNoteGlobalDef.ID_EXIT_AND_SAVE;
                    mHandler.sendMessage(msg);
                }
            }
        }));
    }

    /**
     * Removes the review views and clears their fields; rotateUI and setPreviewUIVisibility use
     * these fields without null checks.
     */
    private void uninitCameraPreviewUI() {
        main.removeView(pageIndexView);
        pageIndexView = null;
        if (toolBarPreview != null) {
            toolBarPreview.removeAllViews();
        }
        main.removeView(toolBarPreview);
        toolBarPreview = null;
        ok = null;
        delete = null;
        back = null;
    }

    /**
     * Shows or hides the camera toolbar and capture button; done and thumbnail follow the session
     * count in both cases, and flash shows only with anti-shaking off.
     */
    private void setCameraUIVisibility(boolean bVisible) {
        if (bVisible) {

            toolBar.setVisibility(View.VISIBLE);
            capture.setVisibility(View.VISIBLE);
            if (PictureNoteGlobalDef.CAMERA_IMAGE_COUNT > 0) {
                galleryBg.setVisibility(View.VISIBLE);
                confirm.setVisibility(View.VISIBLE);
            } else {
                galleryBg.setVisibility(View.INVISIBLE);
                confirm.setVisibility(View.INVISIBLE);
            }

            if (flash != null) {
                flash.setVisibility(PictureNoteGlobalDef.CAMERA_ANTI_SHAKING_OPEN ? View.INVISIBLE : View.VISIBLE);
            }
        } else {

            toolBar.setVisibility(View.INVISIBLE);
            capture.setVisibility(View.INVISIBLE);
            if (PictureNoteGlobalDef.CAMERA_IMAGE_COUNT > 0) {
                galleryBg.setVisibility(View.VISIBLE);
                confirm.setVisibility(View.VISIBLE);
            } else {
                galleryBg.setVisibility(View.INVISIBLE);
                confirm.setVisibility(View.INVISIBLE);
            }
            if (flash != null) {
                flash.setVisibility(View.INVISIBLE);
            }

        }
    }

    /**
     * Showing review brings its views and both record bars to the front, above the camera toolbar
     * and the cover.
     */
    private void setPreviewUIVisibility(boolean bVisible) {
        if (bVisible) {
            pageIndexView.setVisibility(View.VISIBLE);
            toolBarPreview.setVisibility(View.VISIBLE);
            back.setVisibility(View.VISIBLE);
            delete.setVisibility(View.VISIBLE);
            ok.setVisibility(View.VISIBLE);

            pageIndexView.bringToFront();
            toolBarPreview.bringToFront();
            back.bringToFront();
            delete.bringToFront();
            ok.bringToFront();
            mRecordBar.bringToFront();
            mVerticalRecordBar.bringToFront();
        } else {
            pageIndexView.setVisibility(View.INVISIBLE);
            toolBarPreview.setVisibility(View.INVISIBLE);
            back.setVisibility(View.INVISIBLE);
            delete.setVisibility(View.INVISIBLE);
            ok.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Refuses and returns false, checked in this order: within mMinCaputreTime of resume, while
     * capture is blocked, while focusing, in review mode, before the preview started, without
     * camera or page manager, at PHOTO_MAX_NUM pages (toast), or with too little storage (toast).
     * Otherwise starts the snapshot and returns true.
     */
    private boolean takePicture() {
        Log.d(tag, "caprure clicked begin!");
        boolean ret = true;
        if ((System.currentTimeMillis() - mResumeTime) < mMinCaputreTime) {
            ret = false;
        } else if (!mbCanTakePicture) {
            Log.e(tag, "Can't take a picture!");
            ret = false;
        } else if (mbAutoFocusing) {
            Log.e(tag, "Can't take a picture when it is auto focusing!");
            ret = false;
        } else if (mbPreviewMode) {
            Log.e(tag, "Can't take a picture when it is in preview mode!");
            ret = false;
        } else if (!bCameraPerviewStart) {
            ret = false;
        } else if (mCamera == null) {
            ret = false;
        } else if (mPageListMgr == null) {
            ret = false;
        } else if (mPageListMgr.getPageNum() >= PictureNoteGlobalDef.PHOTO_MAX_NUM) {
            String tip = getString(R.string.can_not_add, PictureNoteGlobalDef.PHOTO_MAX_NUM);
            mToast.Toast(tip, true);
            ret = false;
        } else if (UTILS.readSDCardAvailSize() <= PictureNoteGlobalDef.MinSDCardSize) {
            mToast.Toast(R.string.toast_no_enough_space);
            ret = false;
        } else {
            mCameraState = SNAPSHOT_IN_PROGRESS;
            // Without a tap focus the indicator is centered and either the shot is taken at once
            // (continuous focus) or autofocus runs first and its callback shoots. After a tap
            // focus the shot is taken directly.
            if (!mbTouchFocused) {
                ceterAutoFocusView();
                mOrientationWhenTaken = mOrientation;
                if (mbsuportedContinuousFocus) {
                    if (mCamera != null) {
                        mbCanTakePicture = false;

                        if (PictureNoteGlobalDef.CAMERA_ANTI_SHAKING_OPEN) {
                            mCamera.takePicture(
                                    PictureNoteGlobalDef.CAMERA_SOUND_OPEN && mPreviewCbIndex == 0 ? mShutterCallback
                                            : null, null, mAntiShakingPictureCallback);
                        } else {
                            mCamera.takePicture(PictureNoteGlobalDef.CAMERA_SOUND_OPEN ? mShutterCallback : null,
                                    null, mPictureCallback);
                        }
                    }
                } else {
                    if (mCamera != null) {
                        mbCanTakePicture = false;
                        mbAutoFocusing = true;
                        mCamera.autoFocus(mAutofocusCallBack);
                    } else {
                        if (mprogressDialog != null && mprogressDialog.isShowing()) {
                            mprogressDialog.dismiss();
                        }
                    }
                }
            } else {
                mOrientationWhenTaken = mOrientation;
                mbCanTakePicture = false;
                if (PictureNoteGlobalDef.CAMERA_ANTI_SHAKING_OPEN) {
                    mCamera.takePicture(PictureNoteGlobalDef.CAMERA_SOUND_OPEN && mPreviewCbIndex == 0 ? mShutterCallback
                            : null, null, mAntiShakingPictureCallback);
                } else {
                    mCamera.takePicture(PictureNoteGlobalDef.CAMERA_SOUND_OPEN ? mShutterCallback : null, null,
                            mPictureCallback);
                }
            }

            // The capture is counted when it starts, before any save; onResume lowers the count by
            // one when no session page exists.
            mImageCount++;
            PictureNoteGlobalDef.CAMERA_IMAGE_COUNT++;
            Log.d(tag, "caprure clicked end!");

            if (PictureNoteGlobalDef.CAMERA_IMAGE_COUNT > 0) {
                confirm.setVisibility(View.VISIBLE);
                galleryBg.setVisibility(View.VISIBLE);
            } else {
                confirm.setVisibility(View.INVISIBLE);
                galleryBg.setVisibility(View.INVISIBLE);
            }

        }
        return ret;
    }

    /**
     * Starts an anti-shaking burst at frame 0 unless a snapshot is already in progress.
     */
    private void prepareCapture() {
        if (mCameraState == SNAPSHOT_IN_PROGRESS) {
            return;
        }
        mPreviewCbIndex = 0;
        boolean ret = takePicture();
        if (ret) {
            mCameraState = SNAPSHOT_IN_PROGRESS;
        }
    }

    /**
     * Sends the picture size to the engine, with height as width in portrait, and records which
     * way it was set for calculateOrientation.
     */
    private void setAntiShakingEngineSize() {
        if (mOrientation != ORIENTATION_LANDSCAPE && mOrientation != ORIENTATION_LAND_REV) {
            mAntiShakingEngine.setSizeParam(mAntiShakingHandle, mPreview.mPictureSize.height,
                    mPreview.mPictureSize.width);
            mbCameraPortrait = true;
        } else {
            mAntiShakingEngine.setSizeParam(mAntiShakingHandle, mPreview.mPictureSize.width,
                    mPreview.mPictureSize.height);
            mbCameraPortrait = false;
        }
    }

    /**
     * Lights the dot for frame 0..3. Frame 0 rebuilds the dots and shows the horizontal row in
     * portrait or the vertical column in landscape, placed left for LANDSCAPE and right for
     * LAND_REV. In LAND_REV the column fills from the other end, so frame 0 lights child 3.
     */
    private void setTakingPicProgress(int index) {
        if (index == 0) {
            createTakingPicProgress();
            if (mOrientation == ORIENTATION_LANDSCAPE || mOrientation == ORIENTATION_LAND_REV) {
                takingPicProgressBar.setVisibility(View.INVISIBLE);
                if (mOrientation == ORIENTATION_LANDSCAPE) {
                    LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT);
                    param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    param.addRule(RelativeLayout.CENTER_VERTICAL);
                    param.leftMargin = ScaleUtils.scaleX(20);
                    takingPicProgressBarVer.setLayoutParams(param);
                } else {
                    LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT);
                    param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    param.addRule(RelativeLayout.CENTER_VERTICAL);
                    param.rightMargin = ScaleUtils.scaleX(20);
                    takingPicProgressBarVer.setLayoutParams(param);
                }
                takingPicProgressBarVer.setVisibility(View.VISIBLE);
            } else {
                takingPicProgressBar.setVisibility(View.VISIBLE);
                takingPicProgressBarVer.setVisibility(View.INVISIBLE);
            }
        }
        takingPicProgressBar.getChildAt(index).setEnabled(true);

        if (mOrientation == ORIENTATION_LAND_REV) {
            takingPicProgressBarVer.getChildAt(4 - index - 1).setEnabled(true);
        } else {
            takingPicProgressBarVer.getChildAt(index).setEnabled(true);
        }
    }

    /**
     * Replaces both dot rows with four disabled images each; enabling one marks a captured frame.
     */
    private void createTakingPicProgress() {
        if (takingPicProgressBar != null) {
            main.removeView(takingPicProgressBar);
        }
        takingPicProgressBar = new LinearLayout(this);
        takingPicProgressBar.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        param.addRule(RelativeLayout.ABOVE, toolBar.getId());
        param.addRule(RelativeLayout.CENTER_HORIZONTAL);
        param.bottomMargin = ScaleUtils.scaleX(20);
        main.addView(takingPicProgressBar, param);
        for (int i = 0; i < 4; i++) {
            ImageView imgView = new ImageView(this);
            imgView.setImageResource(R.drawable.camera_loading);
            LayoutParams widgetParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            imgView.setEnabled(false);
            takingPicProgressBar.addView(imgView, widgetParams);
        }

        if (takingPicProgressBarVer != null) {
            main.removeView(takingPicProgressBarVer);
        }
        takingPicProgressBarVer = new LinearLayout(this);
        takingPicProgressBarVer.setOrientation(LinearLayout.VERTICAL);
        LayoutParams param1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        param1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        param1.addRule(RelativeLayout.CENTER_VERTICAL);
        param1.leftMargin = ScaleUtils.scaleX(20);
        main.addView(takingPicProgressBarVer, param1);
        for (int i = 0; i < 4; i++) {
            ImageView imgView = new ImageView(this);
            imgView.setImageResource(R.drawable.camera_loading);
            LayoutParams widgetParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            imgView.setEnabled(false);
            takingPicProgressBarVer.addView(imgView, widgetParams);
        }
    }

    /**
     * Removes both dot rows and clears their fields.
     */
    private void resetTakingPicProgress() {
        if (takingPicProgressBar != null) {
            main.removeView(takingPicProgressBar);
            takingPicProgressBar = null;
        }

        if (takingPicProgressBarVer != null) {
            main.removeView(takingPicProgressBarVer);
            takingPicProgressBarVer = null;
        }
    }

    /**
     * Sets the note's cover to the first page's cache file if it exists, else its original file,
     * or null without pages, and stores the page count; mNoteItem must be set.
     */
    private void updatePageNum() {
        int pageNum = mPageListMgr.getPageNum();
        String jsCoverPath = null;

        if (pageNum > 0) {
            PageListItem frontItem = mPageListMgr.getPageItemByIndex(0);

            if (frontItem != null) {
                if (frontItem.getCachePath() != null && new File(frontItem.getCachePath()).exists()) {
                    jsCoverPath = frontItem.getCachePath();
                } else {
                    jsCoverPath = frontItem.getOrgialFilePath();
                }
            }
        }

        mNoteItem.setCachePath(jsCoverPath);
        mNoteItem.setPageNum(pageNum);
        mNoteListMgr.updateNoteItem(mNoteItem);
    }

    /**
     * Stores the note's audio count and forces its cover cache to be decoded again.
     */
    private void updateNoteAudioNumInfo() {
        Log.d(tag, "updateNoteAudioNumInfo begin!");
        if (mNoteItem != null) {
            if (mAudioMgr != null) {
                mNoteItem.setAudioCount(mAudioMgr.getAudioCount());
            }
            mNoteListMgr.updateNoteItem(mNoteItem);
            mNoteItem.setForceDecodeCache(true);
        }
        Log.d(tag, "updateNoteAudioNumInfo end!");
    }

    /**
     * On ringing or an answered call, a running recording is stopped and remembered.
     */
    public void onCallStateRing() {
        if (mMediaMgr != null && mMediaMgr.isRecordingOrPause()) {
            notifyToStopRecording();
            mbRecording = true;
        }
    }

    public void onCallStateOffhook() {
        if (mMediaMgr != null && mMediaMgr.isRecordingOrPause()) {
            notifyToStopRecording();
            mbRecording = true;
        }
    }

    /**
     * After the call ends, recording starts again 1500 ms later from a Timer thread; the start
     * itself goes through the handler, so it runs on the main thread.
     */
    public void onCallStateIdle() {
        if (mbRecording) {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    notifyToStartRecording();
                    timer.cancel();
                }
            }, 1500);
            mbRecording = false;
        }
    }

    /**
     * Holds the camera surface and letterboxes it to the preview size's aspect, turned 90 degrees.
     * It picks picture and preview sizes in onMeasure, starts the preview when the surface
     * changes, and on layout changes creates the flash icon, the anti-shaking icon and the cover
     * view.
     */
    class Preview extends ViewGroup implements SurfaceHolder.Callback {

        SurfaceView mSurfaceView;
        /**
         * Set by surfaceChanged and cleared by surfaceDestroyed; onResume starts the preview
         * directly only while it is set.
         */
        SurfaceHolder mHolder = null;
        Camera mCamera;
        List<Camera.Size> mSupportedPreviewSizes;
        List<Camera.Size> mSupportedPicSizes;
        /**
         * Sizes chosen in onMeasure and applied in setCamera and surfaceChanged.
         */
        Camera.Size mPreviewSize = null;
        Camera.Size mPictureSize = null;

        Preview(Context context) {
            super(context);

            mSurfaceView = new SurfaceView(context);
            addView(mSurfaceView);

            // Install a SurfaceHolder.Callback so we get notified when the
            // underlying surface is created and destroyed.
            SurfaceHolder holder = mSurfaceView.getHolder();
            holder.addCallback(this);
            // Platforms before API 11 need push buffers for a camera preview; later ones set the
            // type automatically.
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        public SurfaceView getSurfaceView() {
            return mSurfaceView;
        }

        /**
         * Surface bounds in Preview coordinates, the area that taps and focus squares are measured
         * against.
         */
        public Rect getSurfaceViewRect() {
            return (mSurfaceView == null ? null : new Rect(mSurfaceView.getLeft(), mSurfaceView.getTop(), mSurfaceView
                    .getRight(), mSurfaceView.getBottom()));
        }

        /**
         * Reads the supported sizes, turns the display 90 degrees and tells mAreaMatrix the same,
         * asks for JPEG, reapplies any sizes already chosen and requests a layout so onMeasure can
         * choose. Null detaches the camera.
         */
        public void setCamera(Camera camera) {
            Log.d(tag, "setCamera1");
            mCamera = camera;
            if (mCamera != null) {
                Log.d(tag, "setCamera2");
                mSupportedPreviewSizes = mCamera.getParameters().getSupportedPreviewSizes();
                mSupportedPicSizes = mCamera.getParameters().getSupportedPictureSizes();

                Camera.Parameters parameters = mCamera.getParameters();
                mCamera.setDisplayOrientation(90);
                mAreaMatrix.setOrientation(90);
                mAreaMatrix.setMirror(false);
                parameters.setPictureFormat(PixelFormat.JPEG);
                if (mPreviewSize != null) {
                    parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
                }
                if (mPictureSize != null) {
                    parameters.setPictureSize(mPictureSize.width, mPictureSize.height);
                }

                mCamera.setParameters(parameters);
                requestLayout();
            }
        }

        /**
         * Attaches another camera and applies the current sizes; both sizes must have been chosen.
         */
        public void switchCamera(Camera camera) {
            setCamera(camera);
            try {
                camera.setPreviewDisplay(mHolder);
            } catch (IOException exception) {
            }
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
            parameters.setPictureSize(mPictureSize.width, mPictureSize.height);
            requestLayout();
            camera.setParameters(parameters);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // We purposely disregard child measurements because act as a
            // wrapper to a SurfaceView that centers the camera preview instead
            // of stretching it.
            final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
            final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
            setMeasuredDimension(width, height);

            // The picture size is chosen first because the preview size is matched to its aspect.
            if (mSupportedPicSizes != null) {
                mPictureSize = getOptimalPictureSize(mSupportedPicSizes);
            }

            if (mSupportedPreviewSizes != null) {
                mPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes, mPictureSize.width, mPictureSize.height);
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            if (changed && getChildCount() > 0) {
                final View child = getChildAt(0);

                final int width = r - l;
                final int height = b - t;
                Log.d(tag, "Preview OnLayout:" + "width=" + width + ",height=" + height);

                // Width and height of the preview size are swapped because the display is turned
                // 90 degrees. Example: a 480 x 800 view and a 640 x 480 preview give 480 x 640;
                // since 480 * 640 is not more than 800 * 480, the surface takes the full width at
                // height 640, offset (800 - 640) / 2 = 80, laid out from 80 to 720.
                int previewWidth = width;
                int previewHeight = height;
                if (mPreviewSize != null) {
                    previewWidth = mPreviewSize.height;
                    previewHeight = mPreviewSize.width;
                }

                // Center the child SurfaceView within the parent.
                if (width * previewHeight > height * previewWidth) {
                    final int scaledChildWidth = previewWidth * height / previewHeight;
                    mLeftOffset = (width - scaledChildWidth) / 2;
                    child.layout(mLeftOffset, 0, (width + scaledChildWidth) / 2, height);
                } else {
                    final int scaledChildHeight = previewHeight * width / previewWidth;
                    mTopOffset = (height - scaledChildHeight) / 2;
                    child.layout(0, mTopOffset, width, (height + scaledChildHeight) / 2);
                }

                // The flash icon is created once, when the camera reports a flash mode. With
                // anti-shaking on or an unknown orientation it is hidden and flash is forced off
                // and stored as mode 1.
                if (flash == null && mCamera != null && mCamera.getParameters() != null
                        && mCamera.getParameters().getFlashMode() != null) {
                    flash = new RotateImageView(CameraApp.this);
                    if (mOrientation == ORIENTATION_UNKNOWN || PictureNoteGlobalDef.CAMERA_ANTI_SHAKING_OPEN) {
                        flash.setVisibility(View.INVISIBLE);
                        mbFlash = false;
                        PictureNoteGlobalDef.CAMERA_FLASH_MODE = 1;
                        flash.setImageResource(R.drawable.e_flash_off);
                        FlashOffClick();
                    }
                    flash.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            mbFlash = !mbFlash;
                            if (mbFlash) {
                                PictureNoteGlobalDef.CAMERA_FLASH_MODE = 0;
                                flash.setImageResource(R.drawable.e_flash_on);
                                FlashOnClick();
                            } else {
                                PictureNoteGlobalDef.CAMERA_FLASH_MODE = 1;
                                flash.setImageResource(R.drawable.e_flash_off);
                                FlashOffClick();
                            }
                        }
                    });

                    // restore the saved flash setting (0: on, 1: off)
                    if (PictureNoteGlobalDef.CAMERA_FLASH_MODE == 0) {
                        mbFlash = true;
                    } else {
                        mbFlash = false;
                    }
                    if (mbFlash) {
                        FlashOnClick();
                        flash.setImageResource(R.drawable.e_flash_on);
                    } else {
                        FlashOffClick();
                        flash.setImageResource(R.drawable.e_flash_off);
                    }

                    if (mOrientation == ORIENTATION_PORTRAIT || mOrientation == ORIENTATION_PORT_REV) {
                        flash.setPadding(ScaleUtils.scale(5), ScaleUtils.scale(5), ScaleUtils.scale(5),
                                ScaleUtils.scale(5));
                        RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(ScaleUtils.scale(109),
                                ScaleUtils.scale(54));
                        param1.leftMargin = ScaleUtils.scaleY(26);
                        param1.topMargin = ScaleUtils.scaleX(9);
                        main.addView(flash, param1);
                    } else {
                        flash.setPadding(ScaleUtils.scale(5), ScaleUtils.scale(0), ScaleUtils.scale(5),
                                ScaleUtils.scale(0));
                        RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(ScaleUtils.scale(54),
                                ScaleUtils.scale(99));
                        param1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                        param1.rightMargin = ScaleUtils.scaleY(400);
                        param1.topMargin = ScaleUtils.scaleX(5);
                        main.addView(flash, param1);

                    }

                    flash.setDegree(mDegree);
                }

                // With anti-shaking on, its icon is placed where the flash icon would be.
                if (PictureNoteGlobalDef.CAMERA_ANTI_SHAKING_OPEN) {
                    mAntiShakingView = new RotateImageView(CameraApp.this);
                    mAntiShakingView.setImageResource(R.drawable.e_anti_shake);
                    mAntiShakingView.setVisibility(View.INVISIBLE);

                    if (PictureNoteGlobalDef.CAMERA_ANTI_SHAKING_OPEN) {
                        mAntiShakingView.setVisibility(View.VISIBLE);
                    } else {
                        mAntiShakingView.setVisibility(View.INVISIBLE);
                    }

                    if (mOrientation == ORIENTATION_PORTRAIT || mOrientation == ORIENTATION_PORT_REV) {
                        mAntiShakingView.setPadding(ScaleUtils.scale(5), ScaleUtils.scale(5), ScaleUtils.scale(5),
                                ScaleUtils.scale(5));
                        RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(ScaleUtils.scale(70),
                                ScaleUtils.scale(50));
                        param1.leftMargin = ScaleUtils.scaleY(18);
                        param1.topMargin = ScaleUtils.scaleX(12);
                        main.addView(mAntiShakingView, param1);
                    } else {
                        mAntiShakingView.setPadding(ScaleUtils.scale(5), ScaleUtils.scale(0), ScaleUtils.scale(5),
                                ScaleUtils.scale(0));
                        RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(ScaleUtils.scale(50),
                                ScaleUtils.scale(70));
                        param1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                        param1.rightMargin = ScaleUtils.scaleY(403);
                        param1.topMargin = ScaleUtils.scaleX(3);
                        main.addView(mAntiShakingView, param1);

                    }

                    mAntiShakingView.setDegree(mDegree);
                }

                // The cover view is created at the preview's size once the surface is placed, and
                // starts hidden.
                initCoverView();
                hideCoverView();
            }

        }

        /**
         * Connects the camera to the new surface and sets the engine size for the current
         * orientation.
         */
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.d(tag, "surfaceCreated!");
            // The Surface has been created, tell the camera where to draw.
            try {
                if (mCamera != null) {
                    Log.d(tag, "set Preview Display!");
                    mCamera.setPreviewDisplay(holder);
                    setAntiShakingEngineSize();
                }
            } catch (IOException exception) {
            }
        }

        /**
         * Stops the preview and clears mHolder, so onResume waits for surfaceChanged.
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.d(tag, "surfaceDestroyed!");
            // Surface will be destroyed when we return, so stop the preview.
            if (null != mCamera) {
                mCamera.stopPreview();
            }
            mHolder = null;
        }

        /**
         * Largest-area supported size within ORIGINAL_WIDTH x ORIGINAL_HEIGHT; the first of equal
         * areas wins, and null comes back when none fits. Example with limits of 2048 x 1536:
         * sizes 2592 x 1944, 2048 x 1536 and 1600 x 1200 give 2048 x 1536.
         */
        private Camera.Size getOptimalPictureSize(List<Camera.Size> sizes) {
            Camera.Size optimalSize = null;
            double minDiff = 0;

            for (Camera.Size size : sizes) {
                if ((size.width * size.height > minDiff) && size.width <= PictureNoteGlobalDef.ORIGINAL_WIDTH
                        && size.height <= PictureNoteGlobalDef.ORIGINAL_HEIGHT) {
                    optimalSize = size;
                    minDiff = size.width * size.height;
                }
            }
            return optimalSize;
        }

        /**
         * Alternative choice matched to the screen: closest height among sizes within 0.1 of the
         * screen's aspect; without a match, closest height overall; null for a null list.
         */
        @SuppressWarnings("unused")
        private Camera.Size getOptimalPictureSize2(List<Camera.Size> sizes) {
            Camera.Size optimalSize = null;
            double minDiff = Double.MAX_VALUE;
            int w = ScaleUtils.SCREEN_WIDTH;
            int h = ScaleUtils.SCREEN_HEIGHT;
            final double ASPECT_TOLERANCE = 0.1;
            double targetRatio = (double) w / h;
            if (sizes == null) {
                return optimalSize;
            }
            int targetHeight = h;

            // Try to find an size match aspect ratio and size
            for (Camera.Size size : sizes) {
                double ratio = (double) size.width / size.height;
                if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
                    continue;
                }

                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }

            // Cannot find the one match the aspect ratio, ignore the
            // requirement
            if (optimalSize == null) {
                minDiff = Double.MAX_VALUE;
                for (Camera.Size size : sizes) {
                    if (Math.abs(size.height - targetHeight) < minDiff) {
                        optimalSize = size;
                        minDiff = Math.abs(size.height - targetHeight);
                    }
                }
            }
            return optimalSize;

        }

        /**
         * Closest height to h among sizes within 0.1 of w/h and no wider than 1.5 * w; then the
         * same without the aspect rule; then any size. Example for 2048 x 1536: 1920 x 1080 is
         * skipped (1.78 against 1.33), and of 1280 x 960 and 640 x 480 the first is closer to
         * 1536.
         */
        private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
            final double ASPECT_TOLERANCE = 0.1;
            double targetRatio = (double) w / h;
            if (sizes == null) {
                return null;
            }

            Camera.Size optimalSize = null;
            double minDiff = Double.MAX_VALUE;

            int targetHeight = h;

            // Try to find an size match aspect ratio and size
            for (Camera.Size size : sizes) {
                double ratio = (double) size.width / size.height;

                if (((double) size.width / w) > 1.5) {
                    continue;
                }

                if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
                    continue;
                }

                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }

            // Cannot find the one match the aspect ratio, ignore the
            // requirement
            if (optimalSize == null) {
                minDiff = Double.MAX_VALUE;
                for (Camera.Size size : sizes) {
                    if (((double) size.width / w) > 1.5) {
                        continue;
                    }
                    if (Math.abs(size.height - targetHeight) < minDiff) {
                        optimalSize = size;
                        minDiff = Math.abs(size.height - targetHeight);
                    }
                }
            }

            if (optimalSize == null) {
                minDiff = Double.MAX_VALUE;
                for (Camera.Size size : sizes) {
                    if (Math.abs(size.height - targetHeight) < minDiff) {
                        optimalSize = size;
                        minDiff = Math.abs(size.height - targetHeight);
                    }
                }
            }

            return optimalSize;
        }

        /**
         * Stores the holder, applies the chosen sizes, starts the preview and clears tap focus;
         * both sizes must be chosen already.
         */
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            Log.d(tag, "surfaceChanged1!" + ",w:" + w + ",h:" + h + ",mPreviewSize.width:" + mPreviewSize.width
                    + ",mPreviewSize.height:" + mPreviewSize.height);
            Log.d(tag, "surfaceChanged1!" + ",mPictureSize.width:" + mPictureSize.width + ",mPictureSize.height:"
                    + mPictureSize.height);
            // Now that the size is known, set up the camera parameters and begin
            // the preview.
            mHolder = holder;
            if (mCamera != null) {
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
                parameters.setPictureSize(mPictureSize.width, mPictureSize.height);
                requestLayout();
                Log.d(tag, "surfaceChanged2!");
                mCamera.setParameters(parameters);
                mCamera.startPreview();
                bCameraPerviewStart = true;
                mbTouchFocused = false;
            }
        }

    }

    /**
     * Created in onCreate and fed every preview touch.
     */
    private TouchEventDetector mMultiTouchDetector;

    private void initToast() {
        mToast = new ToastUtils(this);
    }

    /**
     * Gets the shared note manager; when it holds no notes it is initialised, with the
     * first-install setup done once. Returns false when no manager is available.
     */
    protected boolean initNoteListMgr() {
        Log.d(tag, "initNoteListMgr begin!");
        ExitApplication appState = (ExitApplication) getApplicationContext();
        boolean bFirstInstall = appState.isFirstInstall();
        long lInstallTime = appState.getInstallTime();
        boolean res = false;
        mNoteListMgr = NoteListManager.getInstance(this);
        if (mNoteListMgr != null) {
            if (mNoteListMgr.getCountOfNoteItemAll() <= 0) {
                if (bFirstInstall) {
                    mNoteListMgr.initializeFirstInatall(lInstallTime);
                    appState.setFirstInstall(false);
                } else {
                    mNoteListMgr.initialize();
                }
            }
            res = true;
        } else {
            Log.e(tag, "Fail to Create NoteListManager!");
        }
        Log.d(tag, "initNoteListMgr end!");
        return res;
    }

    /**
     * With a smart bar the action bar stays but is emptied and collapsible; otherwise the title
     * bar is removed, which has to happen before setContentView.
     */
    private void requestNoneTitle() {
        if (SmartBarUtils.hasSmartBar()) {
            ActionBar bar = getActionBar();
            if (bar != null) {
                SmartBarUtils.setActionBarViewCollapsable(bar, true);
                bar.setDisplayOptions(0);
                this.invalidateOptionsMenu();
            }
        } else {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
    }

    /**
     * Merge thread for one burst: polls its queue without blocking until four frames have been fed
     * to the engine, then starts SaveAntiShakingPictureTask. It passes the raw EXIF value only
     * when the first frame needed rotation, so the merged file gets its orientation tag back.
     */
    class PresetAntiShankingData extends Thread {
        /**
         * Frames fed so far, the raw EXIF orientation of frame 0, and the stop flag set by
         * destroy.
         */
        private int savedNum = 0;
        private int mRientation = -1;
        private boolean bStop = false;
        private LinkedBlockingDeque<AntiShakingItem> itemList = new LinkedBlockingDeque<AntiShakingItem>();

        public PresetAntiShankingData(int rientation) {
            mRientation = rientation;
        }

        @Override
        public void run() {
            int lRotateDegree = 0;

            while (savedNum < 4 && !bStop) {
                if (itemList.size() > 0) {
                    AntiShakingItem item = itemList.getFirst();
                    itemList.removeFirst();

                    // Each frame goes to the engine with its index in the burst and its rotation
                    // in degrees.
                    mAntiShakingEngine.preProcess(mAntiShakingHandle, item.index, item.data, item.degree);
                    if (savedNum == 0) {
                        lRotateDegree = item.degree;
                    }
                    savedNum++;
                }
            }

            if (!bStop) {
                Log.d(tag, "save image thread");
                // Example: raw value 6 gives degree 90, which is above 0, so 6 is passed; value 1
                // gives 0, so null is passed and no tag is written.
                new SaveAntiShakingPictureTask(lRotateDegree > 0 ? mRientation : null).execute(new byte[0][]);
                Log.d(tag, "save image thread--->");

            }
        }

        public void addItem(AntiShakingItem item) {
            itemList.addLast(item);
        }

        /**
         * Ends the loop and drops queued frames; a stopped thread starts no save.
         */
        public void destroy() {
            bStop = true;
            itemList.clear();
        }
    }

    /**
     * Runs the engine's merge, writes the result to a new original-image path, writes the EXIF
     * orientation back if one was passed, resets the burst index and posts SAVEEND with arg1 2.
     */
    class SaveAntiShakingPictureTask extends AsyncTask<byte[], String, String> {

        private Object mDegree = null;

        public SaveAntiShakingPictureTask(Object exifDegree) {
            mDegree = exifDegree;
        }

        @Override
        protected String doInBackground(byte[]... params) {
            Log.d(tag, "SaveAntiShakingPictureTask: begin!");
            if (mjsWorkSpaceName != null) {
                mjsFileTaked = UTILS.generateOriginalImagePath(mjsWorkSpaceName);
            }

            Log.d(tag, ">>>>AntiShakingEngine do process start");
            byte[] result = mAntiShakingEngine.doProcess(mAntiShakingHandle);
            Log.d(tag, ">>>>AntiShakingEngine do process end");

            FileOutputStream fos;
            try {
                fos = new FileOutputStream(mjsFileTaked);
                try {
                    fos.write(result);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            if (mDegree != null) {
                MExif exif = new MExif(mjsFileTaked);
                exif.init();
                // 274: EXIF orientation tag
                exif.setFieldData(274, mDegree);
                exif.apply();
            }

            mPreviewCbIndex = 0;
            Message msg = mHandler.obtainMessage(MSG_PICTURTAKE_PICTURE_SAVEEND,
                    2, 0);
            mHandler.sendMessage(msg);

            Log.d(tag, "SaveAntiShakingPictureTask: end!");
            return null;
        }
    }

    /**
     * One burst frame: JPEG bytes, rotation in degrees from its EXIF tag, and its index in the
     * burst.
     */
    private class AntiShakingItem {
        byte[] data = null;
        int degree = 0;
        int index = 0;

        public AntiShakingItem(byte[] inData, int inDegree, int inIndex) {
            data = inData;
            degree = inDegree;
            index = inIndex;
        }
    }

}
