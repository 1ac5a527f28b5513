/*
 * Runs the screen where one page image of a note workspace is cropped, rotated, enhanced and
 * saved, and also drives audio recording for that workspace. The page is loaded on background
 * tasks, and the crop, enhance and rotate work also runs off the main thread. Each of these posts
 * a message to the single Handler built in initHandler, and that handler, on the main thread,
 * starts the next step: load bitmap, then load the original image and check the crop, then unlock
 * the UI; on Done it crops with a frame-by-frame animation, enhances, saves and finishes. The
 * selected page (mCurPos) is compared with the page being worked on (mCurLoadingIndex) at each
 * step, so a result for a page the user has left is dropped and loading restarts on the selected
 * one. The flags mbLoadingItem, mbOpering, mbFinish and mbFrameAnimRuning gate touches and tool
 * buttons while work is pending.
 */
package com.arcsoft.arcnote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.arcsoft.arcnote.systemmgr.MediaManager;
import com.arcsoft.arcnote.utils.ScaleUtils;
import com.arcsoft.arcnote.utils.SmartBarUtils;
import com.facebook.Settings;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The gesture callbacks below all return false or do nothing. The phone-state callbacks stop an
 * active recording when a call rings or goes off hook, and start a new one after the call ends.
 */
public class EditPage extends ArcNoteActivity implements GestureDetector.OnGestureListener,
		ExitApplication.ArcNotePhoneStateListener {
	private static final String tag = "EditPage";
	private static boolean mbEditHelp = true;
	/**
	 * Static, so it is shared by every instance of this activity in the process. onclickDone sets
	 * it false, which blocks all four tool actions, and onResume sets it back to true.
	 */
	private static boolean mImagesave = true;
	private EditView mEditView = null;

	private Handler mHandler = null;
	private Intent mIntent = null;
	private String mjsWorkSpaceName = null;
	private String mjsNoteTitle = null;
	private String mjsFilePath = null;

	/**
	 * Index of the page the user has selected in the PageListManager. onCreate sets it to
	 * mStartPageIndex, and a thumbnail click changes it.
	 */
	private int mCurPos = -1;
	private HorizontalScrollView mEditList;
	private RelativeLayout mLastSeleted;
	private RelativeLayout mTurnningLayout;

	private PageListManager mPageListMgr = null;

	private PageListItem mPageItem = null;
	private boolean mbInited = false;
	/**
	 * True while a page load or a rotation is in progress. onTouchEvent and the tool buttons do
	 * nothing while it is set.
	 */
	private boolean mbOpering = false;
	/**
	 * Set from the result of EditView.setPoints on each touch: any nonzero result counts as an
	 * invalid crop.
	 */
	private boolean mbInvalidCrop = false;

	private boolean mbEnlarge = false;
	private GestureDetector mGestureScanner = null;
	private ArcProgressDlg mProgressDialog = null;
	private ArcProgressDlg mTouchableProgressDialog = null;
	/**
	 * mStartPageIndex and mEndPageIndex bound an inclusive range of page indices, so the thumbnail
	 * strip holds end - start + 1 pages.
	 */
	private int mStartPageIndex = -1;
	private int mEndPageIndex = -1;

	/**
	 * When false, finishSelf opens the PageList activity before finishing, so the user lands on a
	 * page list.
	 */
	private boolean mbPageListExist = false;
	/**
	 * Page index whose load, preview or crop is running, or -1 when none is. Handlers compare it
	 * with mCurPos to tell whether a finished result still belongs to the selected page.
	 */
	private int mCurLoadingIndex = -1;
	private boolean mbLoadingItem = false;
	/**
	 * When true, startDealingWithPageItem takes the preview path (auto crop and enhance) instead
	 * of the interactive load, and touches are ignored.
	 */
	private boolean mbPreviewMode = false;
	/**
	 * Set once the user confirms Done. After that, enhance results are saved and the activity
	 * finishes instead of returning to editing.
	 */
	private boolean mbFinish = false;
	private boolean mbDestroyed = false;

	private MediaManager mMediaMgr = null;
	private RecordBar mRecordBar = null;

	private RelativeLayout main = null;
	private RelativeLayout titleBar = null;
	private RelativeLayout editArea = null;
	private int mWorkSpaceID = 0;
	private NoteListItem mNoteItem = null;
	private boolean mbNewWorkSpace = false;
	private Context mContext = null;
	/**
	 * Holds one of the INTENT_FROM_* codes taken from the launching intent's action. It stays 0
	 * for an unknown action, and only INTENT_FROM_CAMERA changes how cancelling behaves.
	 */
	private int mIntentFrom = 0;
    private ImageView mRotateImageView = null;
	/**
	 * The rotation has two parts that finish independently: the background rotate and the overlay
	 * animation. Each end message sets its own flag, and whichever arrives second restores the
	 * edit view.
	 */
	private boolean mbRotatOperationEnd = false;
	private boolean mbRotateAnimationEnd = false;
	private ImageView mFrameAnimView = null;
	/**
	 * Size of the frame-animation overlay: the rectified image size fitted into the edit view by
	 * prepareFrameAnimation.
	 */
	private int mTargetWidth = 0;
	private int mTargetHeight = 0;
	private double mResizeEng = 0;
	/**
	 * Progress of the crop frame animation. It starts at 0 and grows by mfOneStepPercent per frame
	 * request, and the frame-ready handler stops the animation once it reaches 1.0.
	 */
	private float mfPercent = 0;
	private int mBmpWidthEng = 0;
	private int mBmpHeightEng = 0;
	private int mRectifiedImageWidth = 0;
	private int mRectifiedImageHeight = 0;
	private boolean mbFrameAnimRuning = false;
	private float mfOneStepPercent = 0;
	/**
	 * Reset to -1 when a new load or crop begins. startPreviewingPageItem compares it with the
	 * loading index to choose which progress dialog to show.
	 */
	private int mCurFrameAnimIndex = -1;
	private boolean mbNeedEnhanceAfterFrameAnim = false;
	/**
	 * True while autoEdit_Crop runs. While it is set, the frame-animation end handler leaves the
	 * overlay and enhancing to the crop-end handler, so the enhanced image is not shown before the
	 * crop finishes.
	 */
	private boolean mbCropping = false;
	private AudioManager mAudioMgr = null;
	/**
	 * mCurEnhancingMode is the mode whose enhance is running or last ran, and mEnhanceMode is the
	 * mode the user asked for. They differ only while a newer request waits, and -1 means no mode
	 * has run yet.
	 */
	private int mCurEnhancingMode = -1;
	private int mEnhanceMode = -1;
	private AudioPageBinder mAudioPageBinder = null;
	/**
	 * Snapshot of the page item taken when a page is first loaded. back() and the exit dialog
	 * restore it with setPageItemByID, and the *Changed methods compare the live item against it.
	 */
	private PageListItem mInitPageItem = null;
	private RelativeLayout toolBar = null;
	/**
	 * Set when ScaleUtils reports a scale of exactly 1. initCropToolBar then uses the smaller text
	 * style for the tool labels.
	 */
	private boolean bUseMiniFont = false;
	
	private RelativeLayout mRotateLayout = null;
	private ImageView mRotateLeft = null;
	private RelativeLayout mEnlargeLayout = null;
	private RelativeLayout showEnhanceBarLayout = null;
	private ImageView showEnhanceBarBtn = null;
	private ImageView mEnlarge = null;
	private TextView mEnlargeText = null;
	private TextView mEnhanceText = null;
	/**
	 * True only after the original image has loaded. onclickRotate and both Done paths refuse to
	 * act until it is set.
	 */
	private boolean mbOrgImageLoaded = false;
	/**
	 * Copied from PageListItem.isCroped in initPageItem. It sets the order after a load: for a
	 * page without a crop, the original is loaded before the crop check; for a cropped page, the
	 * crop check runs first.
	 */
	private boolean mbCheckPoints = false;
    /**
     * Set when pauseRecording stops a recording because of a call. onCallStateIdle reads it to
     * start a new recording and then clears it.
     */
    private boolean mbRecording = false;

	/**
	 * Codes for the launching activity, chosen from the intent action in onCreate.
	 */
	private static final int INTENT_FROM_LARGEVIEW = 1;
	private static final int INTENT_FROM_CAMERA = 2;
	private static final int INTENT_FROM_NOTELIST = 3;
	private static final int INTENT_FROM_PAGELIST = 4;

	/**
	 * Message codes handled by the switch in initHandler. That switch also handles
	 * PictureNoteGlobalDef's recording messages, so these values have to differ from those, or the
	 * switch would not compile.
	 */
	private static final int MSG_INIT_BITMAP_END = 4097;
	private static final int MSG_INIT_END = 4098;
	private static final int MSG_ROTATE_END = 4099;
	private static final int MSG_ADD_PAGE_ITEM_END = 4100;
	private static final int MSG_START_LOADING_PAGE_ITEM = 4101;
	private static final int MSG_PREVIEW_PAGE_ITEM_START = 4102;
	private static final int MSG_PREVIEW_PAGE_ITEM_END = 4103;
	private static final int MSG_PREVIEW_PAGE_ITEM_CROPPED = 4104;
	private static final int MSG_ROTATE_ANIMATION_START = 4105;
	private static final int MSG_ROTATE_ANIMATION_END = 4106;
	private static final int MSG_FRAME_ANIMATION_START = 4107;
	private static final int MSG_FRAME_ANIMATION_END = 4108;
	private static final int MSG_FRAME_ANIMATION_FRAME_READY = 4109;
	private static final int MSG_ENHANCE_PAGE_ITEM_START = 4110;
	private static final int MSG_ENHANCE_PAGE_ITEM_END = 4111;
	private static final int MSG_CROP_PAGE_ITEM_START = 4112;
	private static final int MSG_CROP_PAGE_ITEM_END = 4113;
	private static final int MSG_LOAD_ORIGINAL_IMAGE_END = 4114;
	private static final int MSG_ERROR_EXIT = 4115;
	private static final int MSG_EXIT = 4116;

	private static final int FRAME_ANIMTATION_DURATION = 1500;
	/**
	 * Length in milliseconds of the combined rotate-and-scale overlay animation in
	 * startRotateAnimation.
	 */
	private static final int ROTATE_ANIMATION_DURATION = 600;
	/**
	 * Fraction of the crop animation added per frame. From 0 in steps of 0.1 it takes about ten
	 * frames to reach 1.0, though float rounding in the running sum can change the count by one.
	 */
	private static final float DEFAULT_ONE_STEP_PERCENT = 0.1f;
	private static final int DEFAULT_ONE_FRAME_DURATION = 150;

	/**
	 * View ids of the tool icons. Each label in the toolbar is placed BELOW its icon through these
	 * ids.
	 */
	private static final int ID_TOOL_ICON_ROTATE = 51;
	private static final int ID_TOOL_ICON_ENLARGE = 52;
	private static final int ID_TOOL_ICON_SHOW_ENHANCE = 53;
	private static final int ID_TOOL_ICON_DONE = 54;
	private static final int ID_TOOL_ICON_NEXT = 55;
	private static final int ID_TOOL_ICON_ORIGINAL = 56;
	private static final int ID_TOOL_ICON_HIGH = 57;
	private static final int ID_TOOL_ICON_GRAY = 58;
	
	/**
	 * Ids passed to showDialog and built on first use in onCreateDialog.
	 */
	private static final int DIALOG_EXIT = 1;
	private static final int DIALOG_APPLY_ALL = 2;
	
	/**
	 * A plain Thread, not an AsyncTask, which lets finishSelf join it before leaving.
	 */
	private InitOrgBitmapTask  initOrgBitmapTask = null;
	

	/**
	 * Bundle keys used by setState and getState. A key has to be the same string in both methods,
	 * or the restored field falls back to the Bundle default (null, 0 or false).
	 */
	private String EditPage_mjsWorkSpaceName="EditPage_mjsWorkSpaceName";
	private String EditPage_mjsNoteTitle="EditPage_mjsNoteTitle";
	private String EditPage_mjsFilePath="EditPage_mjsFilePath";
	private String EditPage_mCurPos="EditPage_mCurPos";
	private String EditPage_mbInited="EditPage_mbInited";
	private String EditPage_mbOpering="EditPage_mbOpering";
	private String EditPage_mbInvalidCrop="EditPage_mbInvalidCrop";
	private String EditPage_mbResetted="EditPage_mbResetted";
	private String EditPage_mStartPageIndex="EditPage_mStartPageIndex";
	private String EditPage_mEndPageIndex="EditPage_mEndPageIndex";
	private String EditPage_mbPageListExist="EditPage_mbPageListExist";
	private String EditPage_mCurLoadingIndex="EditPage_mCurLoadingIndex";
	private String EditPage_mbLoadingItem="EditPage_mbLoadingItem";
	private String EditPage_mbPreviewMode="EditPage_mbPreviewMode";
	private String EditPage_mbFinish="EditPage_mbFinish";
	private String EditPage_mWorkSpaceID="EditPage_mWorkSpaceID";
	private String EditPage_mbNewWorkSpace="EditPage_mbNewWorkSpace";
	private String EditPage_mIntentFrom="EditPage_mIntentFrom";
	private String EditPage_mbRecording="EditPage_mbRecording";

	/**
	 * Only these scalar fields survive recreation. Views, managers, page items and the
	 * mInitPageItem snapshot are rebuilt in onCreate.
	 */
	private void setState(Bundle b) {
		b.putString(EditPage_mjsWorkSpaceName, mjsWorkSpaceName);
		b.putString(EditPage_mjsNoteTitle, mjsNoteTitle);
		b.putString(EditPage_mjsFilePath, mjsFilePath);
		

		b.putInt(EditPage_mCurPos, mCurPos);
		b.putBoolean(EditPage_mbInited, mbInited);
		b.putBoolean(EditPage_mbOpering, mbOpering);
		b.putBoolean(EditPage_mbInvalidCrop, mbInvalidCrop);
		b.putInt(EditPage_mStartPageIndex, mStartPageIndex);
		b.putInt(EditPage_mEndPageIndex, mEndPageIndex);
		b.putBoolean(EditPage_mbPageListExist, mbPageListExist);
		b.putInt(EditPage_mCurLoadingIndex, mCurLoadingIndex);
		b.putBoolean(EditPage_mbLoadingItem, mbLoadingItem);
		b.putBoolean(EditPage_mbPreviewMode, mbPreviewMode);
		b.putBoolean(EditPage_mbFinish, mbFinish);
		b.putInt(EditPage_mWorkSpaceID, mWorkSpaceID);
		b.putBoolean(EditPage_mbNewWorkSpace, mbNewWorkSpace);
		b.putInt(EditPage_mIntentFrom, mIntentFrom);
		b.putBoolean(EditPage_mbRecording, mbRecording);
	}

	/**
	 * Called from onCreate before any view exists. getInt and getBoolean return 0 and false for a
	 * missing key.
	 */
	private void getState(Bundle b) {
		Log.e("EditPage", "getState()");
		mjsWorkSpaceName = b.getString(EditPage_mjsWorkSpaceName);
		mjsNoteTitle=b.getString(EditPage_mjsNoteTitle);
		mjsFilePath=b.getString(EditPage_mjsFilePath);
		
		mCurPos = b.getInt(EditPage_mCurPos);
		mbInited = b.getBoolean(EditPage_mbInited);
		mbOpering = b.getBoolean(EditPage_mbOpering);
		mbInvalidCrop = b.getBoolean(EditPage_mbInvalidCrop);
		mStartPageIndex = b.getInt(EditPage_mStartPageIndex);
		mEndPageIndex = b.getInt(EditPage_mEndPageIndex);
		mbPageListExist = b.getBoolean(EditPage_mbPageListExist);
		mCurLoadingIndex = b.getInt(EditPage_mCurLoadingIndex);
		mbLoadingItem = b.getBoolean(EditPage_mbLoadingItem);
		mbPreviewMode = b.getBoolean(EditPage_mbPreviewMode);
		mbFinish = b.getBoolean(EditPage_mbFinish);
		mWorkSpaceID = b.getInt(EditPage_mWorkSpaceID);
		mbNewWorkSpace = b.getBoolean(EditPage_mbNewWorkSpace);
		mIntentFrom = b.getInt(EditPage_mIntentFrom);
		mbRecording = b.getBoolean(EditPage_mbRecording);
	}
	
	private ImageView mEidtHelpView = null;
	/**
	 * Requests a garbage collection before passing the callback on. The edit bitmaps are the large
	 * allocations on this screen.
	 */
	public void  onLowMemory() {
		Log.d(tag,"onLowMemory");
		System.gc();
		super.onLowMemory();
	}
	/**
	 * On a fresh start, the extras give the workspace and page range, or a new workspace is
	 * created. On recreation, state comes from the Bundle instead. Either way the views are then
	 * built and MSG_ADD_PAGE_ITEM_END is posted to start loading the selected page.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If storage is not mounted the activity finishes at once, and nothing below is built.
		if (!UTILS.checkMountedState()) {
			if (!UTILS.checkMountedState()) Log.e(tag, "!UTILS.checkMountedState()");
			if(savedInstanceState!=null) Log.e(tag, "savedInstanceState != null");
			finish();
		}else{

		UTILS.requestNoTitle(this);

		// Must run before any ScaleUtils.scale call, because every pixel size in this activity
		// goes through it.
		ScaleUtils.scaleInit(this, 800, 480, 240);

		mProgressDialog = new ArcProgressDlg(this);
		mProgressDialog.setCancelable(false);

		// This dialog gets FLAG_NOT_TOUCH_MODAL, so touches outside it reach the window behind. It
		// is shown while a new page previews, which keeps the thumbnail strip usable.
		mTouchableProgressDialog = new ArcProgressDlg(this);
		mTouchableProgressDialog.setCancelable(false);
		Window window = mTouchableProgressDialog.getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		// The handler must exist before the RecordBar and the managers that are given it, and
		// before the first message is sent at the end of onCreate.
		initHandler();
		mMediaMgr = MediaManager.getInstance();
		mAudioPageBinder = AudioPageBinder.getInstance();
		initNoteListMgr();

		mbInited = false;
		// Blocks touches and tool buttons until MSG_INIT_END unlocks them.
		mbOpering = true;
		mIntent = getIntent();
		if (savedInstanceState != null) {

			Log.e(tag, "OnCreate savedInstanceState != null !!");

			getState(savedInstanceState);
			// The process may have been restarted, so the note list is reloaded when it is empty
			// before the workspace is opened.
			if (mNoteListMgr.getCountOfNoteItemAll() <= 0) {
				mNoteListMgr.initialize();
			}
			initWorkSpace(mjsWorkSpaceName);
			mAudioMgr = AudioManager.instance(mjsWorkSpaceName, this);
			if (!mAudioMgr.isInited()) {
				mAudioMgr.initAudioItemsFromDB();
			}
			// The saved mCurPos is replaced by the first page of the range, so editing after
			// recreation always restarts on that page.
			mCurPos = mStartPageIndex;
			// When no recording is running, the recorder's base time is set to the total length of
			// the workspace's existing audio, so new recording time continues from there.
			if (mMediaMgr == null || !mMediaMgr.isRecordingOrPause()) {
				int duration = 0;
				if (mAudioMgr != null)
					duration = mAudioMgr.getTotalDutation();
				if (mMediaMgr != null)
					mMediaMgr.setRecordBaseTime(duration);
			}
		} else {
			String act = mIntent.getAction();
				// Only an intent with an action is accepted; without one the activity closes
				// before reading any extras.
				if(act==null){
				finish();
				return;
			}
			
			if (act.equals("com.arcsoft.arcnote.LargeView")) {
				mIntentFrom = INTENT_FROM_LARGEVIEW;
			} else if (act.equals("com.arcsoft.arcnote.CameraApp")) {
				mIntentFrom = INTENT_FROM_CAMERA;
			} else if (act.equals("com.arcsoft.arcnote.NoteList")) {
				mIntentFrom = INTENT_FROM_NOTELIST;
			} else if (act.equals("com.arcsoft.arcnote.PageList")) {
				mIntentFrom = INTENT_FROM_PAGELIST;
			}

			mjsWorkSpaceName = mIntent.getExtras().getString("workspacename");
			// No workspace name in the extras means a new note: createWorkSpace adds a note item
			// and fills in the name, title and id. If that fails, the activity closes.
			if (mjsWorkSpaceName == null) {

				mbNewWorkSpace = createWorkSpace();
				if (!mbNewWorkSpace) {
					finish();
					return;
				}
			} else {
				// The workspace id and the page indices arrive as strings and are parsed, so a
				// missing or non-numeric extra throws here.
				mWorkSpaceID = Integer.parseInt(mIntent.getExtras().getString(
						"workspaceid"));
				mjsNoteTitle = mIntent.getExtras().getString("NoteTitle");
			}

			mStartPageIndex = Integer.parseInt(mIntent.getExtras().getString(
					"start_page_index"));
			mEndPageIndex = Integer.parseInt(mIntent.getExtras().getString(
					"end_page_index"));

			mbPageListExist = mIntent.getExtras().getBoolean("page_list_exist",
					false);

			initWorkSpace(mjsWorkSpaceName);
			mAudioMgr = AudioManager.instance(mjsWorkSpaceName, this);			
			mCurPos = mStartPageIndex;
		}

		// The RelativeLayout ids 1 to 7 set below let the children be placed relative to one
		// another: title, toolbar, strip, record bar, enhance layout and edit area.
		main = new RelativeLayout(this);
		setContentView(main);

		// create title layout
		titleBar = new RelativeLayout(this);
		titleBar.setBackgroundResource(R.drawable.e_title_bar);
		titleBar.setId(1);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, ScaleUtils.scale(72));
		main.addView(titleBar, param);

		main.setBackgroundColor(Color.BLACK);

		/**
		 * set back arrow button and add it into title layout
		 */
		ImageView backBtn = new ImageView(this);
		backBtn.setImageResource(R.drawable.back_btn);
		backBtn.setPadding(ScaleUtils.scale(10), ScaleUtils.scale(9),
				ScaleUtils.scale(20), ScaleUtils.scale(9));

		RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(
				ScaleUtils.scale(84), ScaleUtils.scale(72));
		param1.addRule(RelativeLayout.CENTER_VERTICAL);
		param1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		titleBar.addView(backBtn, param1);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				back();
			}
		});

		TextView mTitleText = new TextView(this);
		mTitleText.setTextSize(23);
		mTitleText.setTextColor(Color.WHITE);
		mTitleText.setText(R.string.title_edit);
		RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param2.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleBar.addView(mTitleText, param2);

		/**
		 * set batch process button and add it into title layout
		 */
		ImageView mBtnBatchProcess = new ImageView(this);
		mBtnBatchProcess.setImageResource(R.drawable.batch_enhance);
		mBtnBatchProcess.setPadding(ScaleUtils.scale(31), ScaleUtils.scale(9),
				ScaleUtils.scale(16), ScaleUtils.scale(9));
		RelativeLayout.LayoutParams param3 = new RelativeLayout.LayoutParams(
				ScaleUtils.scale(100), ScaleUtils.scale(72));
		param3.addRule(RelativeLayout.CENTER_VERTICAL);
		param3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		titleBar.addView(mBtnBatchProcess, param3);
		mBtnBatchProcess.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Batch apply is offered only when nothing is loading, rotating, finishing or
				// animating.
				if (!(mbLoadingItem || mbOpering || mbFinish || mbFrameAnimRuning)) {
					showDialog(DIALOG_APPLY_ALL);
				}
			}
		});

		/**
		 * set crop bar of the bottom and add it into main layout
		 */

        toolBar = new RelativeLayout(this);
        toolBar.setId(2);
		toolBar.setBackgroundResource(R.drawable.e_tool_bar);
		RelativeLayout.LayoutParams param4 = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, ScaleUtils.scale(71));
		param4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		main.addView(toolBar, param4);

		if(ScaleUtils.getScale() == 1)
		{
			bUseMiniFont = true;
		}
		
		// add sub-element in crop bar.
		initCropToolBar();
        // The edit view is given a square size equal to the larger of the scaled editor height and
        // width.
        int iEditViewWH = 0;
        if (ScaleUtils.scale(PictureNoteGlobalDef.EDTORVIEWHEIGH)>ScaleUtils.scale(PictureNoteGlobalDef.EDTORVIEWWIDTH)) {
        	iEditViewWH = ScaleUtils.scale(PictureNoteGlobalDef.EDTORVIEWHEIGH);
        } else {
        	iEditViewWH = ScaleUtils.scale(PictureNoteGlobalDef.EDTORVIEWWIDTH);
        }

		// create the page list layout.
		mEditList = new HorizontalScrollView(this);
		mEditList.setId(3);
		mEditList.setBackgroundResource(R.drawable.e_turning_bg);
		RelativeLayout.LayoutParams param5 = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, ScaleUtils.scale(106));
		param5.addRule(RelativeLayout.ABOVE, toolBar.getId());
		main.addView(mEditList, param5);

		// Number of thumbnails: with start 2 and end 5 the strip holds 4 pages.
		int count = (mEndPageIndex - mStartPageIndex) + 1;
		RelativeLayout.LayoutParams param6;

		// set the items into page list layout
		if (count == 1) {
			WindowManager.LayoutParams lp = mProgressDialog.getWindow()
					.getAttributes();
			lp.y -= ScaleUtils.scaleX(35);  
			mProgressDialog.onWindowAttributesChanged(lp);

			lp = mTouchableProgressDialog.getWindow().getAttributes();
			lp.y -= ScaleUtils.scaleX(35);
			mTouchableProgressDialog.onWindowAttributesChanged(lp);
			mEditList.setVisibility(View.INVISIBLE);
		} else {
			WindowManager.LayoutParams lp = mProgressDialog.getWindow()
					.getAttributes();
			lp.y -= ScaleUtils.scaleX(88);
			mProgressDialog.onWindowAttributesChanged(lp);

			lp = mTouchableProgressDialog.getWindow().getAttributes();
			lp.y -= ScaleUtils.scaleX(88);
			mTouchableProgressDialog.onWindowAttributesChanged(lp);

			RelativeLayout listLayout = new RelativeLayout(this);
			// Each thumbnail is 80 wide and starts 93 after the previous one, after a 13 left
			// margin. For 3 pages the row is 93*3+13 = 292 units wide before scaling.
			RelativeLayout.LayoutParams param7 = new RelativeLayout.LayoutParams(
					ScaleUtils.scale(93) * (count)
							+ ScaleUtils.scaleY(13),
					LayoutParams.MATCH_PARENT);
			mEditList.addView(listLayout, param7);

			for (int i = 0; i < count; ++i) {
				ImageView iv = new ImageView(this);
				// thumbnail view ids are the page index plus 20
				iv.setId((mStartPageIndex + i + 20));
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				param6 = new RelativeLayout.LayoutParams(ScaleUtils.scale(80),
						ScaleUtils.scale(80));
				param6.topMargin = ScaleUtils.scaleX(13);
				param6.leftMargin = ScaleUtils.scaleY(13)
						+ ScaleUtils.scale(93) * i;
				listLayout.addView(iv, param6);

				PageListItem item = mPageListMgr
						.getPageItemByIndex(mStartPageIndex + i);
				iv.setBackgroundDrawable(new BitmapDrawable(getResources(),
						item.getEditThumbBitmap()));

				if (mCurPos == mStartPageIndex + i)
					iv.setImageResource(R.drawable.e_image_push);
				iv.setOnClickListener(new View.OnClickListener() {
					// A tap moves the highlight from the old thumbnail to the tapped one and makes
					// its page current. If a load is already running, startLoadingPageItem ignores
					// the call, and the running load sees mCurPos changed and restarts on it.
					public void onClick(View v) {
						if (!mbFinish) {
							((ImageView) mEditList.findViewById(mCurPos + 20))
									.setImageBitmap(null);
							((ImageView) v).setImageResource(R.drawable.e_image_push);
							mCurPos = v.getId() - 20;
							Log.d(tag, "Select current page item index:"
									+ mCurPos);
							startDealingWithPageItem(mCurPos);
						}
					}
				});
			}
		}


		// judge whether exist record now
		mRecordBar = new RecordBar(this, mHandler,
				mMediaMgr.getRecordTimeFormat(), mMediaMgr.getRecorderState(),
				PictureNoteGlobalDef.bMinimized);
		mRecordBar.setId(4);
		RelativeLayout.LayoutParams param7 = (RelativeLayout.LayoutParams) mRecordBar
				.getLayoutParams();
		param7.addRule(RelativeLayout.BELOW, titleBar.getId());
		main.addView(mRecordBar, param7);

		mTurnningLayout = new RelativeLayout(this);
		mTurnningLayout.setId(6);
		param6 = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT

		);
		// On devices with a smart bar the bottom toolbar is hidden in onCreateOptionsMenu, so the
		// enhance bar is anchored to the bottom of the screen instead of above the toolbar.
		if(SmartBarUtils.hasSmartBar())
			param6.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		else
		param6.addRule(RelativeLayout.ABOVE, toolBar.getId());
		main.addView(mTurnningLayout, param6);

		editArea = new RelativeLayout(this);
		editArea.setBackgroundColor(Color.BLACK);
		editArea.setId(7);
		RelativeLayout.LayoutParams param8 = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		param8.addRule(RelativeLayout.BELOW, mRecordBar.getId());
		param8.addRule(RelativeLayout.ABOVE, toolBar.getId());
		main.addView(editArea, param8);

		mEditView = new EditView(this, null, ScaleUtils.SCREEN_HEIGHT,
				ScaleUtils.scale(PictureNoteGlobalDef.MagnifierRadius),
				ScaleUtils.scale(PictureNoteGlobalDef.MagnifiercenterX),
				ScaleUtils.scale(PictureNoteGlobalDef.MagnifiercenterY), iEditViewWH,
				iEditViewWH, 0, ScaleUtils.scale(128),
				ScaleUtils.scale(50));

		mEditView.setBackgroundColor(Color.BLACK);
		RelativeLayout.LayoutParams param9 = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		editArea.addView(mEditView, param9);

		mEditView.setContentDescription(getResources().getString(R.string.desc_edit_view));
		
		initeEnhanceBar();

		// The enhance bar sits above the edit area and stays hidden until onclickEnhance shows it.
		mTurnningLayout.bringToFront();
		mTurnningLayout.setVisibility(View.INVISIBLE);

		mContext = this;

		mGestureScanner = new GestureDetector(this);

		// Pushes the restored preview flag, false on a fresh start, into the edit view before any
		// page loads.
		setPreviewMode(mbPreviewMode);

		// Both paths post the same message. Its handler rebinds audio to pages and starts loading
		// mCurPos once the layout exists.
		if (savedInstanceState != null) {
			Message msg = mHandler.obtainMessage(MSG_ADD_PAGE_ITEM_END, 0, 0);
			mHandler.sendMessage(msg);

		} else {
			Message msg = mHandler.obtainMessage(MSG_ADD_PAGE_ITEM_END, 0, 0);
			mHandler.sendMessage(msg);
		}
		}
	}

	/****************************************************
	 * onDestroy()
	 ****************************************************/

	@Override
	protected void onDestroy() {
		Log.d(tag, "onDestroy");
		// The enhance-end handler checks this flag, so a result that arrives after destruction
		// does not touch the views.
		mbDestroyed = true;
		if (mEditView != null) {
			mEditView.destroy();
			mEditView = null;
		}

		if (mPageListMgr != null)
			mPageListMgr.destroy();
		if (mTouchableProgressDialog != null
				&& mTouchableProgressDialog.isShowing()) {
			mTouchableProgressDialog.dismiss();
		}
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		super.onDestroy();
		Log.d(tag, "onDestroy end");
	}

	/****************************************************
	 * onPause()
	 ****************************************************/

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(tag, "onPause");

		// Only the modal progress dialog is dismissed here; the touchable one is left as it is.
		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
	}

	/****************************************************
	 * onResume()
	 ****************************************************/
	@Override
	protected void onResume() {
		super.onResume();
		((ExitApplication) getApplicationContext())
				.setCurrentActivity(EditPage.this);
		Settings.publishInstallAsync(EditPage.this, "YOUR_FACEBOOK_APP_ID");
		// Re-enables the tool actions that onclickDone blocked before leaving.
		if (!mImagesave)
			mImagesave = true;
		if (!UTILS.checkMountedState()) {
			finish();

		} else {
		Log.d(tag, "onResume");
		// Gives MediaManager this activity's handler, so recording start, stop and time messages
		// reach this RecordBar. The bar's state is then synced and the screen kept on only while
		// recording or paused.
		setHandlerToMediaMgr();
		mRecordBar.setState(mMediaMgr.getRecorderState());
		if (mMediaMgr.isRecordingOrPause()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		if (mMediaMgr != null) {
			mMediaMgr.notifyToUpdateRecordTime();
		}
		Log.d(tag, "onResumeEnd");
	}
	}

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

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_APPLY_ALL:{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.apply_all_confirm);
			builder.setTitle(R.string.apply_all)
			       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        if (mPageListMgr != null
                                && mPageItem != null) {
                            // Copies the current page's rotation and enhance mode to every page
                            // through the PageListManager. Nothing happens before a page item is
                            // loaded.
                            mPageListMgr.applyEffectAll(mPageItem.getRotateDegree(), mPageItem.getEnhanceMode());
                        }
                    }
                })
                .setNegativeButton(R.string.menu_cancel, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
			
            AlertDialog alertDialog = builder.create();
            return alertDialog;}
		case DIALOG_EXIT:{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.edit_exit);
			builder.setMessage(R.string.save_comfirm)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Yes saves: it runs the same checks and steps as onclickDone
									// (valid crop area and original image loaded), then crops,
									// enhances and finishes through the message chain.
									if (mEditView != null
											&& !mEditView.checkInvalidCropArea()) {
										mToast.Toast(
												R.string.toast_invalid_crop_area);
									} else {
										if (!mbOrgImageLoaded) {
											Log.e(tag, "Original Image is not ready yet!");
										} else {
											mbFinish = true;
											if (mEditView != null)
												mEditView
														.replaceBitmapWithOrg();
											setPreviewMode(true);
											resetCurEnhancingMode();
											startCroppingPageItem(mCurPos);
										}
									}

								}
							})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// No discards the edits by restoring the snapshot. From the
									// camera, the user returns to capture unless the page limit
									// PHOTO_MAX_NUM is reached; otherwise the result is cancelled.
									mPageListMgr.setPageItemByID(mInitPageItem);
									if (mIntentFrom == INTENT_FROM_CAMERA) {
										Log.d(tag, "INTENT_FROM_CAMERA");
										if (mPageListMgr != null
												&& mPageListMgr.getPageNum() >= PictureNoteGlobalDef.PHOTO_MAX_NUM) {									
											finishSelf(RESULT_CANCELED);
										} else {								
											intentToCamera();
											finish();								
										}
									} else {
										finishSelf(RESULT_CANCELED);
									}
								}
							});
			AlertDialog alertDialog = builder.create();
			return alertDialog;}
		}
		return null;
	}

	/**
	 * Builds three mode cells with ids 10, 11 and 12, each holding an image (ids 20 to 22) as
	 * child 0 and a label as child 1. selectEnhanceButton finds a cell by enhance mode plus 10 and
	 * relies on that child order.
	 */
	private void initeEnhanceBar() {
		RelativeLayout enhanceModesBar = new RelativeLayout(this);
		enhanceModesBar.setBackgroundResource(R.drawable.e_enhance_bar_bg);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				ScaleUtils.scale(97));
		mTurnningLayout.addView(enhanceModesBar, param);

		RelativeLayout normalModeLayout = new RelativeLayout(this);
		normalModeLayout.setId(10);
		RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param1.leftMargin = ScaleUtils.scaleY(50);
		param1.addRule(RelativeLayout.CENTER_VERTICAL);
		enhanceModesBar.addView(normalModeLayout, param1);
		ImageView normalImage = new ImageView(this);
		normalImage.setId(20);
		normalImage.setBackgroundResource(R.drawable.e_abc1);
		// Normal starts highlighted. The end of this method moves the highlight to
		// DEFAULT_ENHANCE_MODE when that is a different cell.
		normalImage.setImageResource(R.drawable.e_abc_push);

		RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(
				ScaleUtils.scale(93),
				ScaleUtils.scale(69));
		param2.topMargin = ScaleUtils.scaleX(5);
		param2.addRule(RelativeLayout.CENTER_HORIZONTAL);
		normalModeLayout.addView(normalImage, param2);
		normalImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A mode tap is ignored while finishing or animating. Otherwise the cell is
				// highlighted, the mode is stored on the page item and the enhance starts.
				// startEnhancingPageItem drops the request if an enhance is already running or the
				// mode is unchanged.
				if (!(mbFinish || mbFrameAnimRuning)) {
					selectEnhanceButton(PictureNoteGlobalDef.ENHANCE_MODE_NORMAL);

					if (mPageItem != null) {
						mPageItem
								.setEnhanceMode(PictureNoteGlobalDef.ENHANCE_MODE_NORMAL);
						mEnhanceMode = PictureNoteGlobalDef.ENHANCE_MODE_NORMAL;
						startEnhancingPageItem(mEnhanceMode);
					}

				}
			}
		});

		TextView normalText = new TextView(this);
		normalText.setText(R.string.turning_normal);
		normalText.setTextSize(9);
		normalText.setTextColor(0xffe4e4e4);
		normalText.setGravity(Gravity.TOP);
		normalText.getPaint().setFakeBoldText(true);
		normalText.setPadding(0, 0, 0, 1);
		RelativeLayout.LayoutParams param3 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		param3.addRule(RelativeLayout.BELOW, normalImage.getId());
		param3.addRule(RelativeLayout.CENTER_HORIZONTAL);
		normalModeLayout.addView(normalText, param3);

		RelativeLayout highModeLayout = new RelativeLayout(this);
		highModeLayout.setId(11);
		RelativeLayout.LayoutParams param4 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param4.leftMargin = ScaleUtils.scaleY(193);
		param4.addRule(RelativeLayout.CENTER_VERTICAL);
		enhanceModesBar.addView(highModeLayout, param4);
		ImageView highImage = new ImageView(this);
		highImage.setId(21);
		highImage.setBackgroundResource(R.drawable.e_abc3);
		RelativeLayout.LayoutParams param5 = new RelativeLayout.LayoutParams(
				ScaleUtils.scale(93),
				ScaleUtils.scale(69));
		param5.topMargin = ScaleUtils.scaleX(5);
		param5.addRule(RelativeLayout.CENTER_HORIZONTAL);
		highModeLayout.addView(highImage, param5);
		String desc = getResources().getString(R.string.desc_high_enhance);
		highImage.setContentDescription(desc);
		highImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!(mbFinish || mbFrameAnimRuning)) {
					selectEnhanceButton(PictureNoteGlobalDef.ENHANCE_MODE_HIGH);

					if (mPageItem != null) {
						mPageItem
								.setEnhanceMode(PictureNoteGlobalDef.ENHANCE_MODE_HIGH);
						mEnhanceMode = PictureNoteGlobalDef.ENHANCE_MODE_HIGH;
						startEnhancingPageItem(mEnhanceMode);
					}

				}
			}
		});

		TextView highText = new TextView(this);
		highText.setText(R.string.turning_high);
		highText.setTextSize(9);
		highText.setTextColor(0xffe4e4e4);
		highText.setGravity(Gravity.TOP);
		highText.getPaint().setFakeBoldText(true);
		highText.setPadding(0, 0, 0, 1);
		RelativeLayout.LayoutParams param6 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		param6.addRule(RelativeLayout.BELOW, highImage.getId());
		param6.addRule(RelativeLayout.CENTER_HORIZONTAL);
		highModeLayout.addView(highText, param6);

		RelativeLayout grayModeLayout = new RelativeLayout(this);
		grayModeLayout.setId(12);
		RelativeLayout.LayoutParams param7 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param7.leftMargin = ScaleUtils.scaleY(337);
		param7.addRule(RelativeLayout.CENTER_VERTICAL);
		enhanceModesBar.addView(grayModeLayout, param7);

		ImageView grayImage = new ImageView(this);
		grayImage.setId(22);
		grayImage.setBackgroundResource(R.drawable.e_abc4);
		RelativeLayout.LayoutParams param8 = new RelativeLayout.LayoutParams(
				ScaleUtils.scale(93),
				ScaleUtils.scale(69));
		param8.topMargin = ScaleUtils.scaleX(5);
		param8.addRule(RelativeLayout.CENTER_HORIZONTAL);
		grayModeLayout.addView(grayImage, param8);

		desc = getResources().getString(R.string.desc_gray_enhance);
		grayImage.setContentDescription(desc);
		grayImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!(mbFinish || mbFrameAnimRuning)) {
					selectEnhanceButton(PictureNoteGlobalDef.ENHANCE_MODE_GRAY);

					if (mPageItem != null) {
						mPageItem
								.setEnhanceMode(PictureNoteGlobalDef.ENHANCE_MODE_GRAY);
						mEnhanceMode = PictureNoteGlobalDef.ENHANCE_MODE_GRAY;
						startEnhancingPageItem(mEnhanceMode);
					}
				}
			}
		});

		TextView grayText = new TextView(this);
		grayText.setText(R.string.turning_gray);
		grayText.setTextSize(9);
		grayText.setTextColor(0xffe4e4e4);
		grayText.setGravity(Gravity.TOP);
		grayText.getPaint().setFakeBoldText(true);
		grayText.setPadding(0, 0, 0, 1);
		RelativeLayout.LayoutParams param9 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		param9.addRule(RelativeLayout.BELOW, grayImage.getId());
		param9.addRule(RelativeLayout.CENTER_HORIZONTAL);
		grayModeLayout.addView(grayText, param9);

		ImageView enhanceBarArrow = new ImageView(this);
		enhanceBarArrow.setId(5);
		enhanceBarArrow.setImageResource(R.drawable.e_enhance_bar_arrow);
		RelativeLayout.LayoutParams param10 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		param10.leftMargin = ScaleUtils.scale(310);
		param10.topMargin = ScaleUtils.scale(95);
		mTurnningLayout.addView(enhanceBarArrow, param10);

		// The mode cell is looked up with the activity's findViewById, which works because this
		// runs after mTurnningLayout was added to the content view in onCreate.
		mLastSeleted = normalModeLayout;
		RelativeLayout modeLayout = (RelativeLayout) findViewById(PictureNoteGlobalDef.DEFAULT_ENHANCE_MODE +10);
		if (mLastSeleted != modeLayout) {
			((ImageView) (mLastSeleted).getChildAt(0)).setImageDrawable(null);
			((TextView) (mLastSeleted).getChildAt(1))
					.setTextColor(0xffe4e4e4);
			((ImageView) (modeLayout).getChildAt(0))
					.setImageResource(R.drawable.e_abc_push);
			((TextView) (modeLayout).getChildAt(1)).setTextColor(0xff00a8ee);
			mLastSeleted = modeLayout;
		}
	}

	/**
	 * Fills the bottom toolbar with four icon-over-label cells: rotate, enlarge, enhance and done.
	 * Each cell calls the same onclick* method that the smart-bar menu uses.
	 */
	private void initCropToolBar() {
		mRotateLayout = new RelativeLayout(this);	
		mRotateLayout.setPadding(ScaleUtils.scale(15), 0, ScaleUtils.scale(15), 0);
		
		mRotateLeft = new ImageView(this);
		mRotateLeft.setId(ID_TOOL_ICON_ROTATE);
		mRotateLeft.setImageResource(R.drawable.left_rotate);
				
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		param.addRule(RelativeLayout.CENTER_HORIZONTAL);		
		mRotateLayout.addView(mRotateLeft, param);
		
		TextView mRotateText = new TextView(this);
		mRotateText.setText(R.string.menu_rotate);
		mRotateText.setTextAppearance(this, bUseMiniFont?R.style.ToolIconText_mini_size:R.style.ToolIconText );
		RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		param1.addRule(RelativeLayout.BELOW, mRotateLeft.getId());
		param1.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mRotateLayout.addView(mRotateText, param1);
		
		RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		param2.addRule(RelativeLayout.CENTER_VERTICAL);
		toolBar.addView(mRotateLayout, param2);
		
		// Before Android 4.0 the icon's pressed state follows the touch by hand, and returning
		// false still lets the click fire.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
		mRotateLayout.setOnTouchListener(new RelativeLayout.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
					
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:{
							mRotateLeft.setPressed(true);
							break;}
							case MotionEvent.ACTION_UP :{
								mRotateLeft.setPressed(false);
								break;}
								default:{
									mRotateLeft.setPressed(false);
									break;}
				}
				return false;
		    }});
		}

				
		String desc = getResources().getString(R.string.desc_rotate);
		mRotateLayout.setContentDescription(desc);
		mRotateLayout.setOnClickListener(new RelativeLayout.OnClickListener() {
			public void onClick(View v) {
				onclickRotate();
			}
		});		
		
		
		mEnlargeLayout = new RelativeLayout(this);
		mEnlarge = new ImageView(this);
		mEnlarge.setId(ID_TOOL_ICON_ENLARGE);
		mEnlarge.setImageResource(R.drawable.enlarge);
	
		RelativeLayout.LayoutParams param3 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param3.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mEnlargeLayout.addView(mEnlarge, param3);
		
		mEnlargeText = new TextView(this);
		mEnlargeText.setText(R.string.menu_full);
		mEnlargeText.setTextAppearance(this, bUseMiniFont?R.style.ToolIconText_mini_size:R.style.ToolIconText);
		RelativeLayout.LayoutParams param4 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param4.addRule(RelativeLayout.BELOW, mEnlarge.getId());
		param4.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mEnlargeLayout.addView(mEnlargeText, param4);
		
		// The enlarge cell has a fixed width of 100 scaled units, so switching its label between
		// full and partial does not shift the cells after it.
		RelativeLayout.LayoutParams param5 = new RelativeLayout.LayoutParams(ScaleUtils.scale(100), LayoutParams.WRAP_CONTENT);
		param5.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		param5.leftMargin = ScaleUtils.scaleY(130);
		param5.addRule(RelativeLayout.CENTER_VERTICAL);
		toolBar.addView(mEnlargeLayout, param5);
		
		mEnlargeLayout.setOnClickListener(new RelativeLayout.OnClickListener() {
			public void onClick(View v) {
				onclickEnlarge();
			}
		});	
		
		showEnhanceBarLayout = new RelativeLayout(this);
		showEnhanceBarLayout.setPadding(ScaleUtils.scale(15), 0, ScaleUtils.scale(15), 0);
		
		showEnhanceBarBtn = new ImageView(this);
		showEnhanceBarBtn.setId(ID_TOOL_ICON_SHOW_ENHANCE);
		showEnhanceBarBtn.setImageResource(R.drawable.enhance_high);
		
		RelativeLayout.LayoutParams param6 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		param6.addRule(RelativeLayout.CENTER_HORIZONTAL);
		showEnhanceBarLayout.addView(showEnhanceBarBtn, param6);
		
		mEnhanceText = new TextView(this);
		mEnhanceText.setText(R.string.menu_enhance);
		mEnhanceText.setTextAppearance(this, bUseMiniFont?R.style.ToolIconText_mini_size:R.style.ToolIconText);
		mEnhanceText.setTextColor(0xffffffff);

		RelativeLayout.LayoutParams param7 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		param7.addRule(RelativeLayout.BELOW, showEnhanceBarBtn.getId());
		param7.addRule(RelativeLayout.CENTER_HORIZONTAL);
		showEnhanceBarLayout.addView(mEnhanceText, param7);
		
		RelativeLayout.LayoutParams param8 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param8.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		param8.leftMargin = ScaleUtils.scaleY(272);
		param8.addRule(RelativeLayout.CENTER_VERTICAL);
		toolBar.addView(showEnhanceBarLayout, param8);
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
		showEnhanceBarLayout.setOnTouchListener(new RelativeLayout.OnTouchListener() {	
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:{
						showEnhanceBarBtn.setPressed(true);
						break;}
					case MotionEvent.ACTION_UP :{	
						showEnhanceBarBtn.setPressed(false);
						break;}
					default:{
						showEnhanceBarBtn.setPressed(false);
						break;}
				}
				return false;
		    }});
		}

		desc = getResources().getString(R.string.desc_enhance);
		showEnhanceBarLayout.setContentDescription(desc);
		showEnhanceBarLayout.setOnClickListener(new RelativeLayout.OnClickListener() {
			public void onClick(View v) {
				onclickEnhance();
			}
		});	
		
		RelativeLayout doneLayout = new RelativeLayout(this);
		doneLayout.setPadding(ScaleUtils.scale(15), 0, ScaleUtils.scale(15), 0);	
		
		final ImageView ok = new ImageView(this);
		ok.setId(ID_TOOL_ICON_DONE);
		ok.setImageResource(R.drawable.ok);
		
		RelativeLayout.LayoutParams param9 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		param9.addRule(RelativeLayout.CENTER_HORIZONTAL);
		doneLayout.addView(ok, param9);
		
		TextView doneText = new TextView(this);
		doneText.setText(R.string.done);
		doneText.setTextAppearance(this, bUseMiniFont?R.style.ToolIconText_mini_size:R.style.ToolIconText);

		RelativeLayout.LayoutParams param10 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		
		param10.addRule(RelativeLayout.BELOW, ok.getId());
		param10.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		doneLayout.addView(doneText, param10);
		
		RelativeLayout.LayoutParams param11 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param11.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		param11.addRule(RelativeLayout.CENTER_VERTICAL);
		toolBar.addView(doneLayout, param11);
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
		doneLayout.setOnTouchListener(new RelativeLayout.OnTouchListener() {		
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:{
					ok.setPressed(true);
					break;}
				case MotionEvent.ACTION_UP :{
					ok.setPressed(false);
					break;}
				default:{
					ok.setPressed(false);
					break;}
				}
				return false;
		    }});
        }

		desc = getResources().getString(R.string.desc_edit_view_done_icon);
		doneLayout.setContentDescription(desc);
		doneLayout.setOnClickListener(new RelativeLayout.OnClickListener() {
			public void onClick(View v) {
				onclickDone();
			}			
		});		
	}
	
	/**
	 * Moves the highlight from the last selected cell to the cell for this mode, and does nothing
	 * if it is already there. The mode plus 10 must be the id of one of the three cells.
	 */
	private void selectEnhanceButton(int iEnhanceMode) {
		RelativeLayout modeLayout = (RelativeLayout) findViewById(iEnhanceMode+10);
		if (mLastSeleted != modeLayout) {
			((ImageView) (mLastSeleted).getChildAt(0)).setImageDrawable(null);
			((TextView) (mLastSeleted).getChildAt(1))
					.setTextColor(0xffe4e4e4);
			((ImageView) (modeLayout).getChildAt(0))
					.setImageResource(R.drawable.e_abc_push);
			((TextView) (modeLayout).getChildAt(1)).setTextColor(0xff00a8ee);
			mLastSeleted = modeLayout;
		}
	}

	/**
	 * The binder is given the current page and audio lists and matches them again. Nothing happens
	 * until all three objects exist.
	 */
	private void rebindAuidosAndPages() {
		if (mAudioPageBinder != null && mAudioMgr != null
				&& mPageListMgr != null) {
			mAudioPageBinder.setPageList(mPageListMgr.getPageList());
			mAudioPageBinder.setAudioList(mAudioMgr.getAudioList());
			mAudioPageBinder.bindAudioPage();
		}
	}

	/**
	 * Every message runs on the main thread, so the flags and views can be changed here even
	 * though the messages come from background tasks and threads.
	 */
	private void initHandler() {
		mHandler = new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				// InitBitmapTask has loaded the bitmap. For a page not yet cropped, the original
				// image loads next and its end message runs CheckCropTask. For a cropped page,
				// CheckCropTask runs now and MSG_INIT_END starts the original load.
				case MSG_INIT_BITMAP_END: {
					Log.d(tag, "MSG_INIT_BITMAP_END begin!");
					mEditView.invalidate();
					if (isLodingItemSameWithCurItem()) {
						if (!mbCheckPoints){
							initOrgBitmapTask = new InitOrgBitmapTask();
							initOrgBitmapTask.start();
						}		
						else
							new CheckCropTask().execute();											
					} else {
						stopLoadingPageItem();
						Log.d(tag, "stopLoadingPageItem 3!");
						startDealingWithPageItem(mCurPos);
						Log.d(tag, "restart dealing with page item.index="
								+ mCurPos);
					}
					Log.d(tag, "MSG_INIT_BITMAP_END end!");
					break;
				}
				// The crop check has finished. If the page is still current, the UI is unlocked
				// and, for a cropped page, the original load starts. The snapshot then takes the
				// page item's current crop points, so cropAreaChanged measures only edits made
				// after this point.
				case MSG_INIT_END: {
					Log.d(tag, "MSG_INIT_END begin!");
					if (isLodingItemSameWithCurItem()) {
						mEditView.invalidate();
						mbInited = true;
						mbInvalidCrop = false;
						mbOpering = false;
						mbLoadingItem = false;

						if (mProgressDialog != null
								&& mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						
						if (mbCheckPoints){
							initOrgBitmapTask = new InitOrgBitmapTask();
							initOrgBitmapTask.start();
						}
					} else {
						stopLoadingPageItem();
						startDealingWithPageItem(mCurPos);
						Log.d(tag, "restart dealing with page item.index="
								+ mCurPos);
					}
					mInitPageItem.setCropPoints(mPageItem.getCropPoints());
					Log.d(tag, "MSG_INIT_END end!");
					break;
				}
				// Posted from a crop task on a background thread. Rectify sizes were stored before
				// the post, and prepareFrameAnimation reads them to size the overlay.
				case MSG_FRAME_ANIMATION_START: {
					Log.d(tag, "MSG_FRAME_ANIMATION_START");
					mbFrameAnimRuning = true;
					calcFrameCount();
					prepareFrameAnimation();
					startToGetOneFrame();
					break;
				}
				// Example: if the rotate thread ends at 400 ms and the 600 ms animation ends
				// later, this handler only records its flag. The animation-end handler then
				// removes the overlay, shows the edit view and re-enables rotate.
				case MSG_ROTATE_END: {
					Log.d(tag, "MSG_ROTATE_END");
					mbRotatOperationEnd = true;
					mEditView.invalidate();

					if (mbRotateAnimationEnd) {
						Log.d(tag, "Rotation Ends After operation!");
						if (mRotateImageView != null) {
							mRotateImageView.clearAnimation();
							mRotateImageView.setVisibility(View.INVISIBLE);
							destroyBitmapForImageView(mRotateImageView);
							mRotateImageView = null;
						}
						mEditView.setVisibility(View.VISIBLE);
						mbOpering = false;
						mRotateLeft.setEnabled(true);
						System.gc();
					}
					break;
				}
				// arg1 0 means success, and onCreate always sends 0. A nonzero value shows an
				// unsupported-file toast and closes the activity with a cancelled result.
				case MSG_ADD_PAGE_ITEM_END: {
					Log.d(tag, "Add Page Item End!");
					if (msg.arg1 == 0) {
						rebindAuidosAndPages();
						startDealingWithPageItem(mCurPos);
					} else {
						mToast.Toast(R.string.Unsupported_File);
						finishSelf(RESULT_CANCELED);
					}
					break;
				}
				// The rotating copy replaces the edit view on screen until both rotate end events
				// have arrived.
				case MSG_ROTATE_ANIMATION_START: {
					mbRotateAnimationEnd = false;
					if (mRotateImageView != null) {
						mRotateImageView.setVisibility(View.VISIBLE);
					}
					mEditView.setVisibility(View.GONE);
					break;
				}
				case MSG_ROTATE_ANIMATION_END: {
					Log.d(tag, "MSG_ROTATE_ANIMATION_END");
					mbRotateAnimationEnd = true;
					if (mbRotatOperationEnd) {
						Log.d(tag, "Rotation Ends After Animation!");
						if (mRotateImageView != null) {
							mRotateImageView.clearAnimation();
							mRotateImageView.setVisibility(View.INVISIBLE);
							destroyBitmapForImageView(mRotateImageView);
							mRotateImageView = null;
						}
						mEditView.setVisibility(View.VISIBLE);
						mbOpering = false;
						mRotateLeft.setEnabled(true);
						System.gc();
					}

					break;
				}
				// If the crop is still running, the crop-end handler removes the overlay and
				// starts enhancing. Otherwise that happens here. When both paths call
				// startEnhancingPageItem, the second call is dropped because the mode already
				// matches.
				case MSG_FRAME_ANIMATION_END: {
					Log.d(tag, "MSG_FRAME_ANIMATION_END");
					mbFrameAnimRuning = false;
					if (!mbCropping) {
						if (mFrameAnimView != null) {
							mFrameAnimView.setVisibility(View.INVISIBLE);
							mFrameAnimView = null;
						}
						mEditView.setVisibility(View.VISIBLE);

						if (mProgressDialog != null
								&& mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}

						Log.d(tag, "Start Enhance after crop2!");
						startEnhancingPageItem(mEnhanceMode);
					}
					System.gc();
					break;
				}
				// Shows the frame that rectifyAnimationTask rendered, then asks for the next one
				// until the progress reaches 1.0.
				case MSG_FRAME_ANIMATION_FRAME_READY: {
					Log.d(tag, "MSG_FRAME_ANIMATION_FRAME_READY");
					if (mFrameAnimView != null && mEditView != null
							&& mbFrameAnimRuning) {
						mFrameAnimView.setVisibility(View.VISIBLE);
						mEditView.setVisibility(View.GONE);
						mFrameAnimView.setImageBitmap(mEditView
								.getOneFrameBitmap(mTargetWidth, mTargetHeight));

						mFrameAnimView.invalidate();
					}
					if (mfPercent >= 1.0f) {
						mbFrameAnimRuning = false;
						notifyFrameAnimationEnd();
					} else
						startToGetOneFrame();
					break;
				}
				// In preview mode the page item is refreshed, then PreviewTask_Crop either reloads
				// the saved result or auto-crops. If the page changed, everything stops and
				// restarts on mCurPos.
				case MSG_PREVIEW_PAGE_ITEM_START: {
					Log.d(tag, "MSG_PREVIEW_PAGE_ITEM_START begin!");
					if (isLodingItemSameWithCurItem()) {
						boolean res = initPageItem();
						if (res && isLodingItemSameWithCurItem()) {
							if ((msg.arg2 != 3)
									&& (msg.arg2 != 2)) {
								new PreviewTask_Crop().execute();
							}
						} else {
							stopPreviewingPageItem();
							Log.d(tag, "stopPreviewingPageItem 2!");
							startDealingWithPageItem(mCurPos);
							Log.d(tag, "restart dealing with page item.index="
									+ mCurPos);
						}
					} else {
						stopPreviewingPageItem();
						Log.d(tag, "stopPreviewingPageItem 1!");
						startDealingWithPageItem(mCurPos);
						Log.d(tag, "restart dealing with page item.index="
								+ mCurPos);
					}
					Log.d(tag, "MSG_PREVIEW_PAGE_ITEM_START end!");
					break;
				}
				// The auto crop has finished. If the frame animation is still running, the cropped
				// bitmap is only redisplayed. Otherwise the animation is ended at once and
				// PreviewTask_Enhance enhances and saves the page.
				case MSG_PREVIEW_PAGE_ITEM_CROPPED: {
					Log.d(tag, "MSG_PREVIEW_PAGE_ITEM_CROPPED");

					mbCropping = false;
					if (isLodingItemSameWithCurItem()) {
						if (mbFrameAnimRuning) {
							Log.d(tag, "Frame Animation is running when crop end!");
							mEditView.retrieveBitmap();
							mEditView.prepareToCrop();
							mEditView.invalidate();
							mbNeedEnhanceAfterFrameAnim = true;
						} else {
							Log.d(tag, "Frame Animation is NOT running when crop end!");
							mEditView.retrieveBitmap();
							mEditView.prepareToCrop();
							mEditView.invalidate();
							notifyFrameAnimationEnd();
							new PreviewTask_Enhance().execute();
						}
					} else {
						stopPreviewingPageItem();
						Log.d(tag, "stopPreviewingPageItem 5!");
						startDealingWithPageItem(mCurPos);
						Log.d(tag, "restart dealing with page item.index="
								+ mCurPos);
					}

					break;
				}
				// The preview result is recorded on the page item: the output path, an uploaded
				// cache and no further auto crop. If Done was pressed, the activity finishes with
				// OK; otherwise editing continues. Both progress dialogs are closed in every case.
				case MSG_PREVIEW_PAGE_ITEM_END: {
					Log.d(tag, "MSG_PREVIEW_PAGE_ITEM_END begin!");
					if (isLodingItemSameWithCurItem()) {
						mPageItem.setFilePath(mjsFilePath);
						mPageItem.UpLoadCacheBitmap(true);
						mPageItem.setForceDecodeCache(true);
						mPageItem.setNeedAutoCrop(false);

						if (!mbFinish) {
							mEditView.retrieveBitmap();
							mEditView.prepareToCrop();
							mEditView.invalidate();
							mbLoadingItem = false;
							mbOpering = false;
						} else {
							Log.d(tag, "finish itself!");
							finishSelf(RESULT_OK);
						}
					} else {
						stopPreviewingPageItem();
						Log.d(tag, "stopPreviewingPageItem 4!");
						startDealingWithPageItem(mCurPos);
						Log.d(tag, "restart dealing with page item.index="
								+ mCurPos);
					}

					if (mTouchableProgressDialog != null
							&& mTouchableProgressDialog.isShowing()) {
						mTouchableProgressDialog.dismiss();
					}

					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}

					Log.d(tag, "MSG_PREVIEW_PAGE_ITEM_END end!");
					break;
				}

				// The page item is refreshed through initPageItem and the bitmap loads on
				// InitBitmapTask. Each failed check drops pending load messages and restarts on
				// mCurPos.
				case MSG_START_LOADING_PAGE_ITEM: {
					Log.d(tag, "MSG_START_LOADING_PAGE_ITEM begin!");
					if (isLodingItemSameWithCurItem()) {
						boolean res = initPageItem();
						if (res && isLodingItemSameWithCurItem()) {
							new InitBitmapTask().execute();
						} else {
							stopLoadingPageItem();
							Log.d(tag, "stopLoadingPageItem 2!");
							startDealingWithPageItem(mCurPos);
							Log.d(tag, "restart dealing with page item.index="
									+ mCurPos);
						}
					} else {
						stopLoadingPageItem();
						Log.d(tag, "stopLoadingPageItem 1!");
						startDealingWithPageItem(mCurPos);
						Log.d(tag, "restart dealing with page item.index="
								+ mCurPos);
					}
					Log.d(tag, "MSG_START_LOADING_PAGE_ITEM end!");
					break;
				}
				// After Done (mbFinish) the full image is enhanced by EnhanceTask. While editing,
				// only the displayed view is updated by EnhanceClipTask.
				case MSG_ENHANCE_PAGE_ITEM_START: {
					Log.d(tag, "MSG_ENHANCE_PAGE_ITEM_START!");
					if (mbFinish)
					{
						new EnhanceTask().execute();
					} else {
						new EnhanceClipTask().execute();
					}
					break;
				}
				// If the user picked another mode while this enhance ran, the modes differ and the
				// enhance is run again with the newest mode. After Done, the edited image is
				// saved, the page item updated, analytics events logged for each kind of change,
				// and the activity finishes with OK.
				case MSG_ENHANCE_PAGE_ITEM_END: {
					Log.d(tag, "MSG_ENHANCE_PAGE_ITEM_END!");
					if (isEnhancingModeSameWithCurMode()) {
						if (mbDestroyed) {
							stopEnhancingPageItem();
							break;
						}

						mEditView.invalidate();
						mbLoadingItem = false;

						if (mTouchableProgressDialog != null
								&& mTouchableProgressDialog.isShowing()) {
							mTouchableProgressDialog.dismiss();
						}

						if (mbFinish) {
							mEditView.save();
							mPageItem.setFilePath(mjsFilePath);
							mPageItem.UpLoadCacheBitmap(true);
							mPageItem.setForceDecodeCache(true);
							mPageItem.setNeedAutoCrop(false);
							mPageListMgr.updatePageListItem(mPageItem);
							FlurryAgent.logEvent("Edit Success");
							if (enhanceModeChanged())
							FlurryAgent.logEvent("Enhance Modification");
							if (cropAreaChanged())
							FlurryAgent.logEvent("Crop Modification");
							if (rotationChanged())
							FlurryAgent.logEvent("Rotate Modification");
							finishSelf(RESULT_OK);
						}
					} else {
						stopEnhancingPageItem();
						startEnhancingPageItem(mEnhanceMode);
					}
					break;
				}
				case MSG_CROP_PAGE_ITEM_START: {
					Log.d(tag, "MSG_CROP_PAGE_ITEM_START!");
					new CropTask().execute();
					break;
				}
				// Crop finished after Done. Enhancing starts here only when the frame animation
				// has already ended; otherwise the animation-end handler starts it.
				case MSG_CROP_PAGE_ITEM_END: {
					Log.d(tag, "MSG_CROP_PAGE_ITEM_END!");
					mEditView.retrieveBitmap();
					mEditView.prepareToCrop();
					mEditView.invalidate();
					mbLoadingItem = false;
					mbCropping = false;
					if (!mbFrameAnimRuning) {
						if (mFrameAnimView != null) {
							mFrameAnimView.setVisibility(View.INVISIBLE);
							mFrameAnimView = null;
						}

						mEditView.setVisibility(View.VISIBLE);

						if (mProgressDialog != null
								&& mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}

						Log.d(tag, "Start Enhance after crop1!");
						startEnhancingPageItem(mEnhanceMode);
					}
					break;
				}
				// arg1 is 1 on success. For a page not yet cropped, the crop check runs next. If
				// the load fails, mbOrgImageLoaded stays false, so rotate and Done stay disabled.
				case MSG_LOAD_ORIGINAL_IMAGE_END: {
					if (msg.arg1 == 1) {
						mbOrgImageLoaded = true;
						if (!mbCheckPoints) {
							if (isLodingItemSameWithCurItem()) {
								new CheckCropTask().execute();
							} else {
								stopLoadingPageItem();
								Log.d(tag, "stopLoadingPageItem 7!");
								startDealingWithPageItem(mCurPos);
								Log.d(tag, "restart dealing with page item.index="
										+ mCurPos);
							}
						}
					}
					break;
				}
				// A background step failed: the snapshot is restored and the activity closes with
				// a cancelled result.
				case MSG_ERROR_EXIT: {
					Log.d(tag, "MSG_ERROR_EXIT!");
					if (mInitPageItem != null && mPageListMgr != null) {
						mPageListMgr.setPageItemByID(mInitPageItem);
						
					}
					finishSelf(RESULT_CANCELED);	
					break;
				}
				// The bar switches to recording before the start is attempted and switches back
				// with a toast if the start fails. On success, a new AudioItem records the path
				// and creation time and is tied to the recording, and the screen is kept on.
				case PictureNoteGlobalDef.MSG_START_RECORDING: {
					Log.d(tag, "MSG_START_RECORDING");
					// Start Recording!
					if (mMediaMgr != null) {
						if (!mMediaMgr.isExceedMaxRecordDuration()) {
							if (mRecordBar != null) {
								mRecordBar.setState(1);
							}

							if (mMediaMgr.startRecording(mContext,
									UTILS.getAudioPath(mjsWorkSpaceName),
									mjsWorkSpaceName)) {
								AudioItem audioItem = new AudioItem();
								audioItem.setPath(mMediaMgr.getRecodingPath());
								audioItem.setCreateTime(UTILS.getUnixTimeGMT());
								mAudioMgr.addAudio(audioItem);
								mMediaMgr.setRecordingAudio(audioItem.getID());
								if (mAudioMgr.getAudioCount() == 1)
								FlurryAgent.logEvent("Audio Note");
								getWindow().setFlags(
										WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
										WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							} else {
								if (mRecordBar != null) {
									mRecordBar.setState(0);
								}
								mToast.Toast(R.string.record_fail);
							}
						} else {
							mToast.Toast(R.string.toast_max_record_duration);
						}
					}
					break;
				}
				// The audio id is read before stopping, because the recorder holds it only while
				// recording. A take shorter than MIN_AUDIO_DURATION is deleted; a longer one gets
				// its duration and file size saved.
				case PictureNoteGlobalDef.MSG_STOP_RECORDING: {
					if (mMediaMgr != null && mMediaMgr.isRecordingOrPause()) {
						int audioItemID = mMediaMgr.getRecordingAudioID();
						AudioItem audioItem = mAudioMgr
								.getAudioItem(audioItemID);
						if (mMediaMgr.stopRecording()) {
							if (audioItem != null) {
								int duration = MediaManager
										.getDuration(audioItem.getPath());
								if (duration >= PictureNoteGlobalDef.MIN_AUDIO_DURATION) {
									audioItem.setDutation(duration);
									audioItem.setFileSize(new File(audioItem
											.getPath()).length());
									mAudioMgr.updateAudio(audioItem);
								} else {
									mAudioMgr.deleteAudio(audioItem.getID());
								}
							}
							rebindAuidosAndPages();
							getWindow()
									.clearFlags(
											WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							Log.d(tag, "Stop Recording!");
						} else {
							Log.e(tag, "Fail to stop recording!");
						}
					}
					break;
				}
				// obj carries the formatted time text and arg1 the recorder state for the bar.
				case PictureNoteGlobalDef.MSG_UPDATE_RECORD_TIME: {
					if (mRecordBar != null) {
						String timeFormat = (String) msg.obj;
						mRecordBar.updateTime(timeFormat);
						mRecordBar.setState(msg.arg1);
					}
					break;
				}
				default:
					break;
				}
				return false;
			}
		});
	}

	/***************************************
	 * onTouchEvent(MotionEvent event)
	 ***************************************/
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Touches are ignored while work is pending or in preview. Each event goes to the gesture
		// detector and then to EditView.setPoints, which moves the crop points and reports whether
		// the area is invalid.
		if (mbOpering || mbLoadingItem || mbPreviewMode)
			return false;

		boolean bRet = false;
		mGestureScanner.onTouchEvent(event);
		mbInvalidCrop = mEditView.setPoints(event) != 0;
		mEditView.invalidate();
		bRet = super.onTouchEvent(event);
		return bRet;
	} // onTouchEvent

	/***************************************
	 * back()
	 ***************************************/
	private boolean back() {
		boolean bIntercepted = false;
		if (mTouchableProgressDialog == null
				|| !mTouchableProgressDialog.isShowing()) {
			if (mbInited && !mbOpering && !mbFinish && !mbFrameAnimRuning) {
				if(confirmBeChanged()){
					showDialog(DIALOG_EXIT);
				}else{
					if (mInitPageItem != null && mPageListMgr != null) {
						mPageListMgr.setPageItemByID(mInitPageItem);
					}
					if (mIntentFrom == INTENT_FROM_CAMERA) {
						Log.d(tag, "INTENT_FROM_CAMERA");
						if (mPageListMgr != null
								&& mPageListMgr.getPageNum() >= PictureNoteGlobalDef.PHOTO_MAX_NUM) {
							Log.d(tag, "finishSelf1!");
							finishSelf(RESULT_CANCELED);
						} else {
							Log.d(tag, "intentToCamera!");
							intentToCamera();
							finish();
						}
					} else {
						Log.d(tag, "finishSelf2!");
						finishSelf(RESULT_CANCELED);
					}
					bIntercepted = true;
				}
			}
		}
		return bIntercepted;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The back key's release is handled entirely by back(); super.onKeyUp runs only for other
		// keys.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getAction() == KeyEvent.ACTION_UP) {
			return back();
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/***************************************
	 * intentToPageListActivity()
	 ***************************************/
	private void intentToPageListActivity() {
		Intent intent = new Intent();
		intent.setClass(this, PageList.class);
		intent.setAction("com.arcsoft.arcnote.EditPage");
		Bundle bundle = new Bundle();
		bundle.putString("workspacename", mjsWorkSpaceName);
		bundle.putString("workspaceid", Integer.toString(mWorkSpaceID));

		bundle.putBoolean("INTENT_bHasWorkSpace", true);
		bundle.putString("NoteTitle", mjsNoteTitle);

		bundle.putBoolean("WorkspaceChanged", true);
		bundle.putBoolean("workspace_inited", true);
		intent.putExtras(bundle);
		startActivityForResult(intent, PictureNoteGlobalDef.REQUEST_CODE_OPEN_PAGELIST);

	}

	/***************************************
	 * intentToCamera()
	 ***************************************/
	public void intentToCamera() {
		// page_list_exist is passed on so the camera screen can make the same choice about opening
		// a page list.
		Intent intent = new Intent();
		intent.setAction("com.arcsoft.arcnote.EditPage");
		intent.setClass(this, CameraApp.class);
		intent.putExtra("workspacename", mjsWorkSpaceName);
		intent.putExtra("workspaceid", Integer.toString(mWorkSpaceID));
		intent.putExtra("page_list_exist", mbPageListExist);
		startActivityForResult(intent, PictureNoteGlobalDef.REQUEST_CODE_OPEN_CAPTURE_USER);
	}

	/**
	 * Recycles the bitmap an ImageView shows, if it has one. The view must show a BitmapDrawable
	 * for the cast to hold.
	 */
	private void destroyBitmapForImageView(ImageView imageView) {
		if (imageView != null) {
			BitmapDrawable bd = (BitmapDrawable) (imageView.getDrawable());
			if (bd != null) {
				Bitmap bmp = bd.getBitmap();
				if (bmp != null && !bmp.isRecycled()) {
					bmp.recycle();
				}
			}
		}
	}

	/**
	 * The entry point for working on a page: interactive load while editing, auto crop and enhance
	 * in preview mode.
	 */
	private void startDealingWithPageItem(int index) {
		if (!mbPreviewMode) {
			startLoadingPageItem(index);
		} else {
			startPreviewingPageItem(index);
		}
	}

	/**
	 * Does nothing while another load runs or when mCurPos is already the loading index. Example:
	 * with page 3 loaded and selected, tapping page 3 again changes nothing. Otherwise it locks
	 * the UI, shows the modal dialog and posts MSG_START_LOADING_PAGE_ITEM.
	 */
	private void startLoadingPageItem(int index) {
		if (!mbLoadingItem) {
			if (mCurPos == mCurLoadingIndex)
				Log.d(tag, "Current Page is this one!");
			else {
				if (mProgressDialog != null) {
					if (mProgressDialog.isShowing())
						mProgressDialog.dismiss();
					mProgressDialog.show();
				}

				mbInited = false;
				mbLoadingItem = true;
				mbOpering = true;
				mbInvalidCrop = true;

				mCurLoadingIndex = index;
				resetCurFrameAnimIndex();
				if (mHandler != null) {
					Message msg = mHandler.obtainMessage(
							MSG_START_LOADING_PAGE_ITEM, index, 0);
					mHandler.sendMessage(msg);
				}
			}
		}
	}

	/**
	 * Dropped while any load runs, or when this mode already ran. Setting mCurEnhancingMode to -1
	 * through resetCurEnhancingMode forces the next request through even for the same mode.
	 */
	private void startEnhancingPageItem(int iEnhanceMode) {
		if (!mbLoadingItem) {
			if (mCurEnhancingMode == iEnhanceMode)
				Log.d(tag, "Same enhance mode!");
			else {
				mbLoadingItem = true;
				mCurEnhancingMode = iEnhanceMode;
				if (mHandler != null) {
					Message msg = mHandler.obtainMessage(
							MSG_ENHANCE_PAGE_ITEM_START, 0, 0);
					mHandler.sendMessage(msg);
				}
			}
		}
	}

	/**
	 * Removes pending enhance messages and unlocks. An enhance task that is already running still
	 * posts its end message later.
	 */
	private void stopEnhancingPageItem() {
		if (mHandler != null) {
			mHandler.removeMessages(MSG_ENHANCE_PAGE_ITEM_START);
			mHandler.removeMessages(MSG_ENHANCE_PAGE_ITEM_END);
		}
		mbLoadingItem = false;
	}

	/**
	 * Unlike loading, this has no same-page check: the Done paths call it on the current page
	 * once, after mbFinish is set.
	 */
	private void startCroppingPageItem(int index) {
		if (!mbLoadingItem) {

			if (mProgressDialog != null) {
				if (mProgressDialog.isShowing())
					mProgressDialog.dismiss();
				mProgressDialog.show();
			}

			mbLoadingItem = true;
			mCurLoadingIndex = index;
			if (mHandler != null) {
				Message msg = mHandler.obtainMessage(
						MSG_CROP_PAGE_ITEM_START, index, 0);
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Removing the queued messages does not stop a task that is already running; its end message
	 * still arrives and is checked against mCurPos again.
	 */
	private void stopLoadingPageItem() {
		if (mHandler != null) {
			mHandler.removeMessages(MSG_START_LOADING_PAGE_ITEM);
			mHandler.removeMessages(MSG_INIT_BITMAP_END);
			mHandler.removeMessages(MSG_INIT_END);
		}
		mbLoadingItem = false;
	}

	/**
	 * Returns false when the selected page has changed or the manager has no item at the loading
	 * index. Otherwise it binds mPageItem, fills a missing output path or edit-cache path with a
	 * generated one, loads the page's enhance mode, and resets the original-image flag for the new
	 * load.
	 */
	private boolean initPageItem() {
		boolean res = false;
		if (isLodingItemSameWithCurItem()) {
			mPageItem = mPageListMgr.getPageItemByIndex(mCurLoadingIndex);
			if (mPageItem != null) {
				// The page item being loaded is copied unless the copy already belongs to it. That
				// copy is what back/No restores and what the change checks compare against.
				if (mInitPageItem == null || mInitPageItem.getID() != mPageItem.getID()) {
					mInitPageItem = PageListItem.clone(mPageItem);
				}

				mjsFilePath = mPageItem.getFilePath();
				// A null or blank saved path gets a newly generated path in this workspace.
				if (mjsFilePath == null || mjsFilePath.trim().length() == 0) {
					mjsFilePath = UTILS.generateFilePath(mjsWorkSpaceName);
				}

				String jsEditCachePath = mPageItem.getEditCachePath();
				if (jsEditCachePath == null) {
					jsEditCachePath = UTILS
							.generateEditCachePath(mjsWorkSpaceName);
					mPageItem.setEditCachePath(jsEditCachePath);
				}
				initPageItemEnhanceState();
				mbCheckPoints = mPageItem.isCroped();
				mbOrgImageLoaded = false;
				res = true;
			}
		}

		return res;
	}
	/**
	 * A new page previews under the touchable dialog, so another thumbnail can still be tapped. In
	 * the other case the modal dialog is shown.
	 */
	private void startPreviewingPageItem(int index) {
		if (!mbLoadingItem) {
			if (mCurPos == mCurLoadingIndex) {
				Log.d(tag, "Current Page is this one!");
			} else {

				mbOpering = true;
				mbLoadingItem = true;
				mCurLoadingIndex = index;

				if (mCurLoadingIndex != mCurFrameAnimIndex) {
					resetCurFrameAnimIndex();

					if (mTouchableProgressDialog != null) {
						if (mTouchableProgressDialog.isShowing()) {
							mTouchableProgressDialog.dismiss();
						}
						mTouchableProgressDialog.show();
					}

				} else {
					if (mProgressDialog != null) {
						if (mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						mProgressDialog.show();
					}

				}

				if (mHandler != null) {
					Message msg = mHandler.obtainMessage(
							MSG_PREVIEW_PAGE_ITEM_START, index, 0);
					mHandler.sendMessage(msg);
				}
			}
		}
	}

	private void stopPreviewingPageItem() {
		if (mHandler != null) {
			mHandler.removeMessages(MSG_PREVIEW_PAGE_ITEM_START);
			mHandler.removeMessages(MSG_PREVIEW_PAGE_ITEM_END);
		}
		mbLoadingItem = false;
	}

	/**
	 * Called on the main thread and inside the background tasks. Tasks check it at the start and
	 * again after long steps, because mCurPos can change on the main thread at any time.
	 */
	private boolean isLodingItemSameWithCurItem() {
		return (mCurLoadingIndex == mCurPos);
	}

	private boolean isEnhancingModeSameWithCurMode() {
		return (mCurEnhancingMode == mEnhanceMode);
	}

	/**
	 * Blocks the main thread until the original-image thread, if one was started, has ended, so
	 * that thread is done with the edit view. Then it opens a page list when none is underneath
	 * and finishes with the given result.
	 */
	private void finishSelf(int nResultCode) {
		Log.d(tag, "finishSelf,mbPageListExist:" + mbPageListExist);
		try {
			if (initOrgBitmapTask != null)
				initOrgBitmapTask.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (!mbPageListExist) {
			intentToPageListActivity();
		}
		setResult(nResultCode);
		finish();
	}

	/**
	 * The edit view keeps its own copy of the flag, so both are set together here.
	 */
	private void setPreviewMode(boolean bPreview) {
		mbPreviewMode = bPreview;
		if (mEditView != null)
			mEditView.setPreviewMode(mbPreviewMode);
	}


	private void resetCurLoadingIndex() {
		mCurLoadingIndex = -1;
	}

	private void resetCurFrameAnimIndex() {
		mCurFrameAnimIndex = -1;
	}

	private void resetCurEnhancingMode() {
		mCurEnhancingMode = -1;
	}

	/**
	 * Makes the page's stored enhance mode both the highlighted cell and the requested mode.
	 */
	private void initPageItemEnhanceState() {
		if(mPageItem != null) {
			selectEnhanceButton(mPageItem.getEnhanceMode());
			mEnhanceMode = mPageItem.getEnhanceMode();	
		}
	}


	private void setHandlerToMediaMgr() {
		if (mMediaMgr != null) {
			mMediaMgr.setHandler(mHandler);
		}
	}

	/**
	 * Adds a new note item and, on success, names the workspace from the item's UUID, builds the
	 * title from the localized prefix plus that name, and takes the id from the note id cast to
	 * int. Returns false if the note list is missing or the add fails.
	 */
	private boolean createWorkSpace() {
		boolean res = false;

		if (mNoteListMgr != null) {
			mNoteItem = new NoteListItem();
			res = mNoteListMgr.addNoteItem(mNoteItem);

			if (!res) {
				Log.e("EditPage", "CreateWorkSapce error!");
			} else {

				mjsWorkSpaceName = UTILS
						.getStringFromUUID(mNoteItem.getUUID());
				mjsNoteTitle = getResources().getString(R.string.prefix_note_name)
						+ mjsWorkSpaceName;

				mWorkSpaceID = (int) mNoteItem.getNoteID();
				res = true;

			}
		}

		return res;
	}

	/**
	 * One manager per workspace name, whose pages are read from the database only when it reports
	 * that it needs it.
	 */
	private void initWorkSpace(String jsWorkSpaceName) {
		mPageListMgr = PageListManager.instance(jsWorkSpaceName, this);
		if (mPageListMgr.isneedInit()) {
			mPageListMgr.initPageItemsFromDB();
		}
	}

	/**
	 * Shows a copy of the displayed bitmap at its on-screen size, then turns it by -90 degrees
	 * about its centre while scaling it to fit with width and height swapped. Example: a 1000x600
	 * bitmap at scale 0.5 starts as a 500x300 overlay and ends at the fit scale for 600x1000
	 * divided by 0.5.
	 */
	private void startRotateAnimation(int fromDegree, int toDegree) {
		if (mEditView.getBitmap() != null) {
			int bmpWidth = mEditView.getBitmap().getWidth();
			int bmpHeight = mEditView.getBitmap().getHeight();
			float scale = mEditView.getScale();
			float scaleTo = 1;

			mRotateImageView = new ImageView(this);
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
					(int) (bmpWidth * scale), (int) (bmpHeight * scale));
			param.addRule(RelativeLayout.CENTER_IN_PARENT);
			editArea.addView(mRotateImageView, param);
			mRotateImageView.setVisibility(View.INVISIBLE);
			mRotateImageView.setImageBitmap(Bitmap.createBitmap(mEditView
					.getBitmap()));

			RotateAnimation rotateAnimation = new RotateAnimation(fromDegree,
					toDegree, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);

			// With a scale of 0 the divide is skipped and scaleTo stays 1, so the animation only
			// rotates.
			if (scale != 0)
				scaleTo = mEditView.getFitinScale(bmpHeight, bmpWidth) / scale;

			Log.d(tag, "ScaleTo:" + scaleTo);
			ScaleAnimation scaleAnimation = new ScaleAnimation(1, scaleTo, 1,
					scaleTo, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
					ScaleAnimation.RELATIVE_TO_SELF, 0.5f);

			AnimationSet mAnimationSet = new AnimationSet(true);
			mAnimationSet.addAnimation(rotateAnimation);
			mAnimationSet.addAnimation(scaleAnimation);

			mAnimationSet.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationStart(Animation animation) {

					if (mHandler != null) {
						Message msg = mHandler.obtainMessage(
								MSG_ROTATE_ANIMATION_START, 0, 0);
						mHandler.sendMessage(msg);
					}
				}

				public void onAnimationRepeat(Animation animation) {

				}

				public void onAnimationEnd(Animation animation) {
					if (mHandler != null) {
						Message msg = mHandler.obtainMessage(
								MSG_ROTATE_ANIMATION_END, 0, 0, animation);
						mHandler.sendMessage(msg);
					}
				}
			});

			// Keeps the last rotated frame on screen until an end handler clears the animation and
			// hides the overlay.
			mAnimationSet.setFillAfter(true);
			mAnimationSet.setDuration(ROTATE_ANIMATION_DURATION);
			mRotateImageView.startAnimation(mAnimationSet);

		}
	}

	private void notifyFrameAnimationStart() {
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage(MSG_FRAME_ANIMATION_START, 0,
					0);
			mHandler.sendMessage(msg);
		}
	}

	private void notifyFrameAnimationEnd() {
		if (mHandler != null) {
			Message msg = mHandler
					.obtainMessage(MSG_FRAME_ANIMATION_END, 0, 0);
			mHandler.sendMessage(msg);
		}
	}

	private void notifyFrameReady() {
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage(MSG_FRAME_ANIMATION_FRAME_READY, 0,
					0);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Stores the size EditView reports for the rectified crop. If it returns null, the previous
	 * values are kept.
	 */
	private void prepareRectifySize() {
		Point RectifySize = mEditView.prepareToRectify();
		if (RectifySize != null) {
			mRectifiedImageWidth = RectifySize.x;
			mRectifiedImageHeight = RectifySize.y;
		}
	}

	private void prepareFrameAnimation() {

		if (mEditView != null) {
			mResizeEng = mEditView.getResizeInEngine();
			Point bmpSizeEng = mEditView.getBmpSizeInEngine();

			if (bmpSizeEng != null) {
				mBmpWidthEng = bmpSizeEng.x;
				mBmpHeightEng = bmpSizeEng.y;
				Log.d(tag, "EngBmpWidth:" + mBmpWidthEng + "EngBmpHeight:"
						+ mBmpHeightEng);
			}

			// Example: a 2000x1000 rectified image with a fit scale of 0.2 gives a 400x200 overlay
			// centred in the edit area.
			float scale = mEditView.getFitinScale(mRectifiedImageWidth,
					mRectifiedImageHeight);

			// rectified image size fitted into the edit view
			mTargetWidth = (int) (mRectifiedImageWidth * scale);
			mTargetHeight = (int) (mRectifiedImageHeight * scale);

			mFrameAnimView = new ImageView(this);
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
					mTargetWidth, mTargetHeight);
			param.addRule(RelativeLayout.CENTER_IN_PARENT);
			editArea.addView(mFrameAnimView, param);
			mFrameAnimView.setVisibility(View.INVISIBLE);

			mfPercent = 0;
		}
	}

	/**
	 * The step is fixed, so the frame count does not depend on image size.
	 */
	private void calcFrameCount() {
		mfOneStepPercent = DEFAULT_ONE_STEP_PERCENT;
		Log.d(tag, "One Step Percent=" + mfOneStepPercent);
	}

	/**
	 * The progress grows by one step for each frame requested. The frame-ready handler stops the
	 * animation when it sees 1.0 or more.
	 */
	private void startToGetOneFrame() {
		if (mbFrameAnimRuning) {
			new rectifyAnimationTask().execute();
		}
		mfPercent = mfPercent + mfOneStepPercent;
	}

	/**
	 * The busy flags and the loading index are cleared before saving. This way the recreated
	 * activity saves -1, not mCurPos, as the loading index, and startLoadingPageItem can load the
	 * page again.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		Log.d(tag, "onSaveInstanceState!");
		mbOpering = false;
		mbLoadingItem = false;
		resetCurLoadingIndex();
		setState(outState);
		super.onSaveInstanceState(outState);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		Log.d(tag, "onRestoreInstanceState");

	}

	/**
	 * Asks the application object to finish every activity it tracks.
	 */
	public void exitAPP() {
		ExitApplication appState = ((ExitApplication) getApplicationContext());
		appState.finishAll();
	}

	/**
	 * Loads the page bitmap and sets up the crop view on a background thread. A failure posts an
	 * error exit (stage 1 or 2) and skips the end message. If the page changed, the work is
	 * skipped but the end message is still posted, so the handler restarts on mCurPos.
	 */
	class InitBitmapTask extends AsyncTask<Void, Void, Void> {
		protected Void doInBackground(Void... urls) {
			Log.d(tag, "----->InitBitmapTask begin!");
			if (isLodingItemSameWithCurItem()) {

				boolean res;
				Log.d(tag, "editView initBitmap begin!");
				res = mEditView.initBitmap(mPageItem,
						mjsFilePath, 0, mjsWorkSpaceName, mCurPos, false);
				Log.d(tag, "editView initBitmap end!");

				if (!res) {
					notifyToErrorExit(1);
					return null;
				} else {
					res = mEditView.prepareToCrop();
					if (!res) {
						notifyToErrorExit(2);
						return null;
					}
				}

			} else {
				Log.d(tag, "No longer the same page item in InitBitmapTask!");
			}
			Log.d(tag, "<-------InitBitmapTask end!");

			Message msg = mHandler.obtainMessage(MSG_INIT_BITMAP_END, 0, 0);
			mHandler.sendMessage(msg);
			return null;
		}
	}

	/**
	 * Renders one frame at the current progress. The ready message is always posted, and the
	 * handler shows the frame only while the animation is still running.
	 */
	class rectifyAnimationTask extends AsyncTask<Void, Void, Void> {
		protected Void doInBackground(Void... urls) {
			if (mbFrameAnimRuning) {
				Log.d(tag, "---->rectifyAnimationTask begin!");
				mEditView.rectifyOneFrameOfAnimation(mBmpWidthEng, mBmpHeightEng,
						mTargetWidth, mTargetHeight, mResizeEng, mfPercent);
				Log.d(tag, "<----rectifyAnimationTask end!");
			}

			notifyFrameReady();

			return null;
		}
	}

	/**
	 * Loads the full original image for later rotate and save steps. It reports 1 or 0 in arg1,
	 * and also posts 0 when the page changed before it began.
	 */
	class InitOrgBitmapTask extends Thread {
		public void run() 
		{
			boolean res = false;
			Log.d(tag, "----->InitOrgBitmapTask begin!");
			if (isLodingItemSameWithCurItem()) {
				Log.d(tag, "editView loadOriginalImage begin!");
				res = mEditView.loadOriginalImage(mPageItem.getOrgialFilePath());
				Log.d(tag, "editView loadOriginalImage end!");
			} else {
				Log.d(tag,
						"No longer the same page item in InitOrgBitmapTask!");
			}
			Log.d(tag, "<-----InitOrgBitmapTask end!");

			Message msg = mHandler.obtainMessage(MSG_LOAD_ORIGINAL_IMAGE_END, res ? 1:0, 0);
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Runs EditView.startCrop on the current page. A failure posts error stage 3; otherwise
	 * MSG_INIT_END follows.
	 */
	class CheckCropTask extends AsyncTask<Void, Void, Void> {
		protected Void doInBackground(Void... urls) {
			Log.d(tag, "----->CheckCropTask begin!");
			if (isLodingItemSameWithCurItem()) {
				Log.d(tag, "check crop begin!");
				boolean res = mEditView.startCrop();
				Log.d(tag, "check crop end!");
				if(!res){
					notifyToErrorExit(3);
					return null;
				}
			} else {
				Log.d(tag,
						"No longer the same page item in check crop task!");
			}
			Log.d(tag, "<-----CheckCropTask end!");

			Message msg = mHandler.obtainMessage(MSG_INIT_END, 0, 0);
			mHandler.sendMessage(msg);
			return null;
		}
	}
	
	/**
	 * The rectify size is stored before the animation-start message is sent, because that handler
	 * sizes the overlay from it. mbCropping is set before the long crop, so the animation end
	 * leaves the enhance step to this task's end message.
	 */
	class CropTask extends AsyncTask<Void, Void, Void> {
		protected Void doInBackground(Void... urls) {
			Log.d(tag, "----->editView autoEdit_Crop begin!");

			prepareRectifySize();
			notifyFrameAnimationStart();

			resetCurFrameAnimIndex();

			mbCropping = true;

			mEditView
					.autoEdit_Crop(mRectifiedImageWidth, mRectifiedImageHeight);
			Log.d(tag, "<-----editView autoEdit_Crop end!");

			Message msg = mHandler.obtainMessage(MSG_CROP_PAGE_ITEM_END, 0, 0);
			mHandler.sendMessage(msg);
			return null;
		}
	}

	/**
	 * A page already cropped with its output file on disk only reloads that file and posts
	 * PREVIEW_END. Otherwise the original is loaded and auto-cropped under the frame animation,
	 * and CROPPED is posted instead, leaving the enhance and save to its handler.
	 */
	class PreviewTask_Crop extends AsyncTask<Void, Void, Void> {
		protected Void doInBackground(Void... urls) {
			Log.d(tag, "----->PreviewTask_Crop begin!");
			if (isLodingItemSameWithCurItem()) {
				if (mPageItem.getFilePath() != null
						&& !mPageItem.isNeedAutoCrop()) {
					Log.d(tag, "Already auto cropped!");
					if (mjsFilePath != null
							&& !mPageItem.isNeedAutoCrop()
							&& new File(mjsFilePath).exists()) {
						mEditView.initBitmap(mPageItem,
								mjsFilePath, 0, mjsWorkSpaceName, mCurPos,
								true);
					}
				} else {
					Log.d(tag, "editView initBitmap begin!");
					mEditView.initBitmap(mPageItem,
							mjsFilePath, 0, mjsWorkSpaceName, mCurPos,
							false);
					Log.d(tag, "editView initBitmap end!");
				
					if (isLodingItemSameWithCurItem()) {

						prepareRectifySize();
						notifyFrameAnimationStart();

						resetCurFrameAnimIndex();

						mbCropping = true;
						Log.d(tag, "editView autoEdit_Crop begin!");
						mEditView.autoEdit_Crop(mRectifiedImageWidth,
								mRectifiedImageHeight);

						Message msg1 = mHandler
								.obtainMessage(MSG_PREVIEW_PAGE_ITEM_CROPPED, 0, 0);
						mHandler.sendMessage(msg1);

						Log.d(tag, "editView autoEdit_Crop end!");
						return null;
					} else {
						Log.d(tag,
								"No longer the same page item in PreviewTask2!");
					}
				}
			} else {
				Log.d(tag, "No longer the same page item in PreviewTask1!");
			}

			Log.d(tag, "<-----PreviewTask_Crop end!");

			Message msg = mHandler.obtainMessage(MSG_PREVIEW_PAGE_ITEM_END, 0,
					0);
			mHandler.sendMessage(msg);

			return null;
		}
	}

	/**
	 * Enhances and saves the cropped page, checking before each step that it is still the selected
	 * page. The end message is posted either way.
	 */
	class PreviewTask_Enhance extends AsyncTask<Void, Void, Void> {
		protected Void doInBackground(Void... urls) {
			Log.d(tag, "----->PreviewTask_Enhance begin!");
			if (isLodingItemSameWithCurItem()) {
				Log.d(tag, "editView autoEdit_Enhance begin!");
				mEditView.autoEdit_Enhance();
				Log.d(tag, "editView autoEdit_Enhance end!");

				if (isLodingItemSameWithCurItem()) {
					Log.d(tag, "editView save begin!");
					mEditView.save();
					Log.d(tag, "editView save end!");
				} else {
					Log.d(tag,
							"No longer the same page item in PreviewTask4!");
				}
			} else {
				Log.d(tag, "No longer the same page item in PreviewTask3!");
			}
			Log.d(tag, "<-----PreviewTask_Enhance end!");

			Message msg = mHandler.obtainMessage(MSG_PREVIEW_PAGE_ITEM_END, 0,
					0);
			mHandler.sendMessage(msg);

			return null;
		}
	}

	/**
	 * Skips the full enhance when a newer mode was requested. The end handler then sees the
	 * mismatch and runs the enhance again.
	 */
	class EnhanceTask extends AsyncTask<Void, Void, Void> {
		protected Void doInBackground(Void... urls) {
			Log.d(tag, "----->EnhanceTask begin!");
			if (isEnhancingModeSameWithCurMode()) {
				mEditView.autoEdit_Enhance();
			}
			Log.d(tag, "<-----EnhanceTask begin!");

			Message msg = mHandler.obtainMessage(MSG_ENHANCE_PAGE_ITEM_END, 0, 0);
			mHandler.sendMessage(msg);

			return null;
		}
	}

	/**
	 * Same check as EnhanceTask, but only the edit view's enhance mode is updated.
	 */
	class EnhanceClipTask extends AsyncTask<Void, Void, Void> {
		protected Void doInBackground(Void... urls) {
			Log.d(tag, "----->EnhanceClipTask begin!");
			if (isEnhancingModeSameWithCurMode()) {
				mEditView.updateEnhanceMode(mCurEnhancingMode);
			}
			Log.d(tag, "<-----EnhanceClipTask begin!");

			Message msg = mHandler.obtainMessage(MSG_ENHANCE_PAGE_ITEM_END, 0, 0);
			mHandler.sendMessage(msg);

			return null;
		}
	}

	/**
	 * Adds the page row to the database first; a positive id means success. If the cache upload
	 * then fails, the row is deleted again. The result is posted with arg1 0 for success or 1 for
	 * failure, and the item as obj.
	 */
	class AddPageAndUploadTask extends AsyncTask<Object, Void, Void> {
		protected Void doInBackground(Object... pageitems) {
			Log.d(tag, "---->AddPageAndUploadTask begin!");
			PageListItem pageItem = (PageListItem) (pageitems[0]);
			boolean isupdated = false;
			if (pageItem != null) {
				int id = mPageListMgr.preAddToDB(pageItem);
				if (id > 0) {
					isupdated = pageItem.UpLoadCacheBitmap(true);
					if (isupdated) {
						mPageListMgr.preAddToList(pageItem);
						pageItem.uploadEditThumbCacheBitmap();
						pageItem.setForceDecodeCache(true);
					} else
						mPageListMgr.preDeleteDB(pageItem);
				}

				Log.d(tag, "add Page Item and Upload Cache Bitmap!ItemID="
						+ pageItem.getID() + "SortID=" + pageItem.getSortID());

			}

			if (isupdated) {
				Message msg = mHandler.obtainMessage(MSG_ADD_PAGE_ITEM_END, 0,
						0, pageItem);
				mHandler.sendMessage(msg);
			} else {
				Message msg = mHandler.obtainMessage(MSG_ADD_PAGE_ITEM_END, 1,
						0, pageItem);
				mHandler.sendMessage(msg);
			}

			Log.d(tag, "<----AddPageAndUploadTask end!");

			return null;
		}
	}

	/**
	 * Can be called from the Timer thread; the message still runs on the main thread through
	 * mHandler.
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
	 * The failing stage number goes in arg2.
	 */
	private void notifyToErrorExit(int which) {
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage(MSG_ERROR_EXIT, 0, which);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Short-circuits in order: enhance mode, then rotation, then crop points. False until both the
	 * snapshot and the live item exist.
	 */
	private boolean confirmBeChanged() {
		boolean ret = false;

		if (mInitPageItem != null && mPageItem != null) {
			ret = enhanceModeChanged();
			if(!ret){
			ret = rotationChanged();
			if(!ret){
				ret = cropAreaChanged();		
				}
			}
		}
		return ret;
	}
	
	private boolean enhanceModeChanged() {
		return mInitPageItem != null && mPageItem != null && 
		mInitPageItem.getEnhanceMode() != mPageItem.getEnhanceMode();
	}
	
	private boolean rotationChanged() {
		return mInitPageItem != null && mPageItem != null && 
		mInitPageItem.getRotateDegree() != mPageItem.getRotateDegree();
	}
	
	/**
	 * Each of the four corners may move up to 2 units on each axis before the crop counts as
	 * changed. Example: (100,50) against (102,53) differs by 3 in y, so it returns true. Both
	 * items must hold at least four points.
	 */
	private boolean cropAreaChanged() {
		boolean changed = false;
			if (mInitPageItem != null && mPageItem != null) {
				Point[] initPoints = mInitPageItem.getCropPoints();
				Point[] nowPoints = mPageItem.getCropPoints();
				
				for (int j = 0; j < 4; j++) {
					if (Math.abs(initPoints[j].x - nowPoints[j].x) > 2
							|| Math.abs(initPoints[j].y - nowPoints[j].y) > 2) {
						return true;
					}
				}
			}
			return changed;

	}
	
	/**
	 * A ringing or answered call stops any running recording through pauseRecording.
	 */
	@Override
	public void onCallStateRing() {
		pauseRecording();
	}

	@Override
	public void onCallStateOffhook() {
		pauseRecording();
	}

	@Override
	public void onCallStateIdle() {
		// After the call, a new recording starts 1500 ms later through a one-shot Timer that
		// cancels itself after running.
		if (mbRecording) {
			final Timer timer = new Timer();
			TimerTask task = new TimerTask() {

				@Override
				public void run() {
					notifyToStartRecording();
					timer.cancel();
				}
			};
			final long RECORD_DELAY_TIME = 1500;
			timer.schedule(task, RECORD_DELAY_TIME);
			mbRecording = false;
		}
	}

	/**
	 * Stops the recording, which saves or discards the take in the stop handler, and remembers to
	 * restart once the call is over.
	 */
	private void pauseRecording() {
		if (mMediaMgr != null && mMediaMgr.isRecordingOrPause()) {
			notifyToStopRecording();
			mbRecording = true;
		}
	}

    
	// The following is for menu.
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// The full-screen menu item's icon follows mbEnlarge.
		for(int i = 0; i < menu.size(); i++){
			if(menu.getItem(i).getItemId() == R.id.edit_menu_full){
				menu.getItem(i).setIcon(mbEnlarge ? R.drawable.e_narrow_mx2 : R.drawable.e_enlarge_mx2);
			}
		}		
		return super.onPrepareOptionsMenu(menu);
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The options menu appears only on devices with a smart bar, where it replaces the bottom
		// toolbar, which is hidden here.
		if (SmartBarUtils.hasSmartBar() == false)
		{
			return false;
		}
		else
		{
			if (toolBar != null)
				toolBar.setVisibility(View.GONE);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.smartbar_editpage, menu);
		return super.onCreateOptionsMenu(menu);
	} 
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.edit_menu_rotate){
			onclickRotate();
		}else if(item.getItemId() == R.id.edit_menu_full){
			onclickEnlarge();
		}else if(item.getItemId() == R.id.edit_menu_enhance){
			onclickEnhance();
		}else if(item.getItemId() == R.id.edit_menu_done){
			onclickDone();
		}
		
			// Rebuilds the menu after every selection so onPrepareOptionsMenu can show the new
			// enlarge icon.
			invalidateOptionsMenu();

		return super.onOptionsItemSelected(item);
	}
	private void onclickRotate()
	{
		if (mImagesave)
		{
			Log.d(tag, "Click Rotate!");

		// Rotation also requires the original image to be loaded. Only one rotation can run at a
		// time: mbOpering and the disabled icon block a second tap until both end messages arrive.
		if (!(mbLoadingItem || mbOpering || mbFinish || mbFrameAnimRuning || !mbOrgImageLoaded)) {
			mbOpering = true;
			// Both flags are cleared before the rotate thread starts. Neither end message may find
			// a stale true and tear down the overlay while the animation is still running.
			mbRotatOperationEnd = false;
			mbRotateAnimationEnd = false;
			mRotateLeft.setEnabled(false);
			startRotateAnimation(0, -90);

			// The edit view's 270-degree rotate matches the -90 degree overlay animation, and it
			// runs off the main thread while the animation plays.
			new Thread() {
				public void run() {
					mEditView.rotate(270);
					Message msg = mHandler.obtainMessage(MSG_ROTATE_END, 0, 0);
					mHandler.sendMessage(msg);
				}
			}.start();

		}
		}
	}

	private void onclickEnlarge()
	{
		if (mImagesave)
		{
		// Toggles between the largest crop area and the area saved before it, and switches the
		// icon and label to match.
		if (!(mbLoadingItem || mbOpering || mbFinish || mbFrameAnimRuning)){
			if(!mbEnlarge)
			{
				mEnlarge.setImageResource(R.drawable.recover);
				mEnlargeText.setText(R.string.menu_partial);
				mEditView.maxCropArea();
				mbEnlarge = true;
			}
			else
			{
				mEnlarge.setImageResource(R.drawable.enlarge);
				mEnlargeText.setText(R.string.menu_full);
				mEditView.recoverCropArea();
				mbEnlarge = false;
			}
		}
		}
	}

	private void onclickEnhance()
	{	
		if (mImagesave)
		{
				// Shows or hides the enhance bar, and switches the icon and label colour between
				// idle and active.
				if (!(mbLoadingItem || mbOpering || mbFinish || mbFrameAnimRuning)) {
					if (mTurnningLayout.isShown()) {
						showEnhanceBarBtn.setImageResource(R.drawable.enhance_high);
						mTurnningLayout.setVisibility(View.INVISIBLE);
						mEnhanceText.setTextColor(0xffffffff);
					}
					else {
						showEnhanceBarBtn.setImageResource(R.drawable.e_highcontrast_push);
						mTurnningLayout.setVisibility(View.VISIBLE);	
						mEnhanceText.setTextColor(0xff00a8ee);
					}
		    }

		}
	}

	private void onclickDone()
	{

		if (mImagesave)
		{
		// Requires a valid crop area and a loaded original. Then mImagesave blocks further tool
		// actions until resume, the edit view switches to the original bitmap, and mbFinish with
		// preview mode blocks touches. The enhancing mode is reset so the enhance after the crop
		// is not dropped as a repeat of the same mode. The chain CropTask, frame animation,
		// EnhanceTask and enhance-end then saves and finishes.
		if (!(mbLoadingItem || mbOpering	|| mbFinish || mbFrameAnimRuning)) {
			if (mEditView != null && !mEditView.checkInvalidCropArea()) {
				mToast.Toast(R.string.toast_invalid_crop_area);
			} else if(!mbOrgImageLoaded) {
				Log.e(tag, "Original Image is not ready!");
			} else {
				
				mImagesave=false;
				mbFinish = true;
				if (mEditView != null)
					mEditView.replaceBitmapWithOrg();
				setPreviewMode(true);

				resetCurEnhancingMode();
				startCroppingPageItem(mCurPos);
			}
		}
	}
	}
	
	
	
}//class EditPage
