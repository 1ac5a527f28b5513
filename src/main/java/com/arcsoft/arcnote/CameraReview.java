/*
 * Shows the pages just taken with the camera for one note workspace in a full-screen GL photo
 * viewer, starting at a given page index. A bottom toolbar lets the user return to the camera,
 * delete the shown page or finish. onCreate loads the page, audio and note managers, builds the
 * viewer and overlays, and fills the viewer from the page list. onResume attaches the orientation
 * listener and hands the message Handler to MediaManager, which drives the record bars and
 * start/stop recording. Orientation readings and configuration changes share mOrientation, newOri
 * and bNeedRotate to decide when rotateUI relays out the toolbar and overlays. Phone-call
 * callbacks stop recording and restart it once the call ends.
 */
package com.arcsoft.arcnote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.arcsoft.arcnote.systemmgr.MediaManager;
import com.arcsoft.arcnote.utils.ScaleUtils;
import com.arcsoft.arcnote.utils.SmartBarUtils;
import com.arcsoft.arcnote.utils.ToastUtils;
import com.arcsoft.arcnote.widget.RotateImageView;
import com.arcsoft.gallery.app.AbstractActivity;
import com.arcsoft.gallery.app.PhotoState;
import com.arcsoft.gallery.ctrl.PhotoDataAdapter.DataListener;
import com.arcsoft.gallery.data.LocalFileItem;
import com.arcsoft.gallery.data.LocalFolderItem;
import com.arcsoft.gallery.opengl.GLRootView;
import com.arcsoft.gallery.util.GalleryUtils;
import com.facebook.Settings;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CameraReview extends AbstractActivity implements ExitApplication.ArcNotePhoneStateListener {

    private static final String tag = "CameraReview";

    /**
     * Shows the " current/total " page label, drawn into a bitmap by updatepageIndex rather than
     * set as text.
     */
    private RotateImageView mPageIndex = null;

    private static final String TAG = "CameraReview ";

    private Handler mHandler = null;

    private ToastUtils mToast = null;
    private NoteListManager mNoteListMgr = null;

    private PageListManager mPageListMgr = null;
    private String mjsworkspaceName = null;

    private String mjsworkspaceTitle = null;
    private int miWorkSpaceID = 0;

    /**
     * Absolute page-list index of the first page under review; viewer position currentPos maps to
     * page miStartPageIndex + currentPos.
     */
    private int miStartPageIndex = -1;
    private Intent intent = null;

    private NoteListItem mNoteItem = null;
    private static final int ORIENTATION_UNKNOWN = -1;

    /**
     * Zero-based position inside the viewer, relative to miStartPageIndex, kept in step by
     * onPhotoChanged.
     */
    private int currentPos = 0;

    /**
     * Count of pages from miStartPageIndex to the end of the page list, used as the label's
     * denominator and decremented on each delete.
     */
    private int mTotalNum = 0;
    /**
     * Guard against overlapping toolbar actions: each action clears it while running and sets it
     * again when done or rejected.
     */
    private boolean mbCanOperate = true;
    /**
     * Time of the last accepted delete click; with mMindeleteTime a second delete within 1000 ms
     * is ignored.
     */
    private long wtime = 0;
    private long mMindeleteTime = 1000;
    private boolean mbPageListExist = false;
    private boolean mbNewWorkSpace = false;
    private boolean mbFlash = false;
    private boolean mbManual = false;

    /**
     * With wExttime, set in onResume, back and delete requests arriving within 1000 ms of resuming
     * are ignored.
     */
    private long mMinExitTime = 1000;
    private long wExttime = 0;
    /**
     * Created in onResume and disabled and dropped in onPause, so sensor callbacks only arrive
     * while the activity is in front.
     */
    private OrientationEventListener mOrientationListener = null;

    /**
     * Icon ids; each text id is its icon id plus 10 (back text 62, delete 63, ok 61) so the
     * RelativeLayout BELOW rule can point from a label to its icon.
     */
    private static final int ID_TOOL_ICON_BACK = 52;
    private static final int ID_TOOL_ICON_DELETE = 53;
    private static final int ID_TOOL_ICON_OK = 51;
    private static final int ID_TOOL_ICON_BACK_TEXT = ID_TOOL_ICON_BACK + 10;
    private static final int ID_TOOL_ICON_DELETE_TEXT = ID_TOOL_ICON_DELETE + 10;
    private static final int ID_TOOL_ICON_OK_TEXT = ID_TOOL_ICON_OK + 10;

    private RotateImageView back = null;

    private RotateImageView delete = null;

    private RotateImageView ok = null;

    private TextView backText = null;

    private RelativeLayout mBackLayout = null;

    private RelativeLayout mDeleteLayout = null;

    private TextView deleteText = null;

    private TextView okText = null;

    private RelativeLayout mOKLayout = null;

    private RelativeLayout main = null;

    /**
     * Top record bar; rotateUI shows it except at ROTATION_90, where mLeftRecordBar is shown
     * instead.
     */
    private RecordBar mRecordBar = null;

    private LeftRecordBar mLeftRecordBar = null;

    private RelativeLayout toolBar = null;

    private MediaManager mMediaMgr = null;

    private Context mContext = null;
    private AudioPageBinder mAudioPageBinder = null;

    private AudioManager mAudioMgr = null;

    private ExitApplication mApplication = null;

    /**
     * mOrientation is the Surface rotation the layout currently uses; newOri is the most recent
     * rotation computed from the sensor or the display.
     */
    private int mOrientation = 0;
    private int newOri = 0;

    /**
     * Set when the configuration orientation disagrees with the stored rotation; it lets
     * calculateOrientation apply a 90-degree change it would otherwise ignore.
     */
    private boolean bNeedRotate = false;

    /**
     * True while a phone call has interrupted a recording, so onCallStateIdle knows to start a new
     * one; saved and restored with the instance state.
     */
    private boolean mbRecording = false;

    // saved instance state keys
    private String CameraReview_miWorkSpaceID = "CameraReview_miWorkSpaceID";
    /**
     * Bundle keys written by setState and read by getState; both must use the same key for each
     * field.
     */
    private String CameraReview_mjsWorkSpaceName = "CameraReview_mjsWorkSpaceName";
    private String CameraReview_mjsNoteTitle = "CameraReview_mjsNoteTitle";
    private String CameraReview_currentPos = "CameraReview_currentPos";
    private String CameraReview_miStartPageNumber = "CameraReview_miStartPageNumber";
    private String CameraReview_mbPageListExist = "CameraReview_mbPageListExist";
    private String CameraReview_mbRecording = "CameraReview_mbRecording";

    /**
     * Writes the fields needed to rebuild the review after the process is recreated;
     * mbNewWorkSpace, mbFlash and mbManual are not saved, so after a restore they keep their
     * default false.
     */
    private void setState(Bundle state) {
        state.putInt(CameraReview_miWorkSpaceID, miWorkSpaceID);
        state.putString(CameraReview_mjsWorkSpaceName, mjsworkspaceName);
        state.putString(CameraReview_mjsNoteTitle, mjsworkspaceTitle);
        state.putInt(CameraReview_currentPos, currentPos);
        state.putInt(CameraReview_miStartPageNumber, miStartPageIndex);

        state.putBoolean(CameraReview_mbPageListExist, mbPageListExist);
        state.putBoolean(CameraReview_mbRecording, mbRecording);

    }

    /**
     * Reads back the values written by setState; onCreate calls it before the managers are
     * fetched, since they are looked up by mjsworkspaceName.
     */
    private void getState(Bundle state) {
        Log.e(tag, "getState()");

        miWorkSpaceID = state.getInt(CameraReview_miWorkSpaceID);
        mjsworkspaceName = state.getString(CameraReview_mjsWorkSpaceName);
        mjsworkspaceTitle = state.getString(CameraReview_mjsNoteTitle);
        currentPos = state.getInt(CameraReview_currentPos);
        miStartPageIndex = state.getInt(CameraReview_miStartPageNumber);

        mbPageListExist = state.getBoolean(CameraReview_mbPageListExist);
        mbRecording = state.getBoolean(CameraReview_mbRecording);

    }

    @Override
    public void onLowMemory() {
        Log.d(tag, "onLowMemory");
        super.onLowMemory();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // GalleryUtils and ScaleUtils below must be initialised before any view is built, because
        // every size passed to LayoutParams comes from ScaleUtils.
        super.onCreate(savedInstanceState);

        GalleryUtils.initialize(this);
        UTILS.requestNoTitle(this);
        // Devices with a smart bar keep the system bar visible because the toolbar actions move
        // into the options menu there.
        if (!SmartBarUtils.hasSmartBar()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Registering with the application lets exitAPP close every registered activity through
        // finishAll.
        ExitApplication appState = (ExitApplication) getApplicationContext();
        appState.addActivity(this);
        mContext = this;

        ScaleUtils.scaleInit(this, 800, 480, 240);
        initToastUtils();
        initHandler();

        // Without mounted storage the activity ends before any manager or view is created, so
        // later code must not assume those fields are set.
        if (!UTILS.checkMountedState()) {
            mToast.Toast(R.string.sdcard_unmount, true);
            finish();
            return;
        }

        mMediaMgr = MediaManager.getInstance();
        mNoteListMgr = NoteListManager.getInstance(this);
        mAudioPageBinder = AudioPageBinder.getInstance();
        // A null note list manager closes the whole application rather than just this screen.
        if (mNoteListMgr == null) {
            Log.e(tag, "OnCreate mNoteListMgr == null !!");
            exitAPP();
            return;
        }
        intent = getIntent();
        // Restored path: managers are fetched per workspace name and reloaded from the database
        // when they report they are empty, as after a process restart.
        if (savedInstanceState != null) {
            getState(savedInstanceState);
            mPageListMgr = PageListManager.instance(mjsworkspaceName, this);

            if (mPageListMgr.isneedInit()) {
                mPageListMgr.initPageItemsFromDB();
            }

            mAudioMgr = AudioManager.instance(mjsworkspaceName, this);

            if (!mAudioMgr.isInited()) {
                mAudioMgr.initAudioItemsFromDB();
            }

            if (mNoteListMgr.getCountOfNoteItemAll() <= 0) {
                mNoteListMgr.initialize();
            }

            mNoteItem = mNoteListMgr.getNoteItemByID(miWorkSpaceID);
            // When nothing is recording, the record timer's base is set to the total length of the
            // workspace's existing audio, so a new recording's time counts on from it.
            if (mMediaMgr == null || !mMediaMgr.isRecordingOrPause()) {
                int duration = 0;
                if (mAudioMgr != null)
                    duration = mAudioMgr.getTotalDutation();
                if (mMediaMgr != null)
                    mMediaMgr.setRecordBaseTime(duration);
                Log.d(tag, "~~savedInstanceState != null,duration:" + duration);
            }
            // Example: 7 pages in the list with start index 4 gives a total of 3 under review.
            mTotalNum = mPageListMgr.getPageNum() - miStartPageIndex;
        } else if (intent != null) {
            mjsworkspaceName = intent.getExtras().getString("workspacename");
            miStartPageIndex = Integer.parseInt(intent.getExtras().getString("start_page_index"));
            mjsworkspaceTitle = intent.getExtras().getString("NoteTitle");
            mbPageListExist = intent.getExtras().getBoolean("page_list_exist", false);
            mbNewWorkSpace = intent.getExtras().getBoolean("bNewWorkSpace", false);
            mbFlash = intent.getExtras().getBoolean("mbFlash", false);
            mbManual = intent.getExtras().getBoolean("manual_to_camera_preview", false);

            miWorkSpaceID = Integer.parseInt(intent.getExtras().getString("workspaceid"));

            mPageListMgr = PageListManager.instance(mjsworkspaceName, this);

            if (mPageListMgr.isneedInit()) {
                mPageListMgr.initPageItemsFromDB();
            }
            mNoteItem = mNoteListMgr.getNoteItemByID(miWorkSpaceID);
            // Opens on the newest page: with 7 pages and start 4, position is 7-4-1 = 2; when no
            // page follows the start index the result is clamped to 0.
            currentPos = Math.max(mPageListMgr.getPageNum() - miStartPageIndex - 1, 0);
            mTotalNum = mPageListMgr.getPageNum() - miStartPageIndex;
        }
        // Fetched again after both branches so the audio manager is set even on the fresh-launch
        // path.
        mAudioMgr = AudioManager.instance(mjsworkspaceName, this);

        // The GL root view is added first, so every view added later to main draws on top of the
        // photos.
        main = new RelativeLayout(this);
        setContentView(main);
        GLRootView rootView = new GLRootView(this);
        main.addView(rootView);
        setRootView(rootView);

        mPhotoState = new PhotoState();
        mPhotoState.initialize(this);
        // The viewer gets the pages from miStartPageIndex onward and opens at currentPos.
        mPhotoState.setData(getPhotoViewData(), currentPos);
        mPhotoState.onCreate(new DataListener() {

            @Override
            public void onLoadingStarted() {
            }

            @Override
            public void onLoadingFinished() {
            }

            // Called when the user swipes; keeps currentPos in sync so delete acts on the page
            // actually shown.
            @Override
            public void onPhotoChanged(int index, String identity, int changeType) {
                currentPos = index;

                if (mPageIndex != null) {
                    updatepageIndex(" " + (currentPos + 1) + "/" + mTotalNum + " ");
                }

            }
        });
        // The record bars get mHandler so their controls post the same start/stop messages handled
        // in initHandler; mMediaMgr is used here without a null check.
        mRecordBar = new RecordBar(this, mHandler, mMediaMgr.getRecordTimeFormat(),
                mMediaMgr.getRecorderState(), false);
        LayoutParams param = (LayoutParams) mRecordBar.getLayoutParams();
        param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        param.topMargin = ScaleUtils.scale(8);
        main.addView(mRecordBar, param);
        
        mLeftRecordBar = new LeftRecordBar(this, mHandler, mMediaMgr.getRecordTimeFormat(),
                mMediaMgr.getRecorderState(), false, false);
        mLeftRecordBar.setVisibility(View.INVISIBLE);
        param = (LayoutParams) mLeftRecordBar.getLayoutParams();
        param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        param.topMargin = ScaleUtils.scaleY(31);
        main.addView(mLeftRecordBar, param);

        toolBar = new RelativeLayout(this);
        toolBar.setId(2);
        toolBar.setBackgroundResource(R.drawable.e_tool_bar);

        param = new LayoutParams(LayoutParams.MATCH_PARENT, ScaleUtils.scale(71));
        param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        main.addView(toolBar, param);

        /**
         * No response to the touch event of tool bar.
         */
        toolBar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mPageIndex = new RotateImageView(this);
        mPageIndex.setPadding(ScaleUtils.scale(5), ScaleUtils.scale(5), ScaleUtils.scale(5),
                ScaleUtils.scale(5));
        param = new LayoutParams(ScaleUtils.scale(109), ScaleUtils.scale(54));
        param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        param.leftMargin = ScaleUtils.scaleY(26);
        param.topMargin = ScaleUtils.scaleX(9);
        main.addView(mPageIndex, param);

        // The smaller label style is chosen only when the scale factor is exactly 1.0.
        final boolean bUseMiniFont = (ScaleUtils.getScale() == 1.0F) ? true : false;

        mBackLayout = new RelativeLayout(this);
        mBackLayout.setContentDescription(getResources().getString(R.string.desc_back_camera_icon));
        mBackLayout.setPadding(ScaleUtils.scale(15), 0, ScaleUtils.scale(15), 0);
        back = new RotateImageView(this);
        back.setImageResource(R.drawable.camera);
        back.setId(ID_TOOL_ICON_BACK);
        param = new LayoutParams(ScaleUtils.scale(48), ScaleUtils.scale(37));
        param.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mBackLayout.addView(back, param);
        backText = new TextView(this);
        backText.setId(ID_TOOL_ICON_BACK_TEXT);

        backText.setText(getResources().getString(R.string.menu_camera));
        backText.setTextAppearance(this, bUseMiniFont ? R.style.ToolIconText_mini_size
                : R.style.ToolIconText);
        param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        param.addRule(RelativeLayout.BELOW, back.getId());
        param.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mBackLayout.addView(backText, param);
        param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        param.addRule(RelativeLayout.CENTER_IN_PARENT);
        toolBar.addView(mBackLayout, param);

        // fix the image press when android version is lower than 4.0
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mBackLayout.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View arg0, MotionEvent arg1) {
                    switch (arg1.getAction()) {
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

        // Each toolbar area is clickable as a whole, so a tap on the icon or its label triggers
        // the same action.
        mBackLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                backToCamera();
            }
        });
        mDeleteLayout = new RelativeLayout(this);
        mDeleteLayout.setPadding(ScaleUtils.scale(15), 0, ScaleUtils.scale(15), 0);
        delete = new RotateImageView(this);
        delete.setImageResource(R.drawable.delete);
        delete.setId(ID_TOOL_ICON_DELETE);
        param = new LayoutParams(ScaleUtils.scale(31), ScaleUtils.scale(37));
        param.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mDeleteLayout.addView(delete, param);
        deleteText = new TextView(this);
        deleteText.setId(ID_TOOL_ICON_DELETE_TEXT);
        deleteText.setText(getResources().getString(R.string.delete));
        deleteText.setTextAppearance(this, bUseMiniFont ? R.style.ToolIconText_mini_size
                : R.style.ToolIconText);
        param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        param.addRule(RelativeLayout.BELOW, delete.getId());
        param.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mDeleteLayout.addView(deleteText, param);
        param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        param.addRule(RelativeLayout.CENTER_VERTICAL);
        toolBar.addView(mDeleteLayout, param);

        // fix the image press when android version is lower than 4.0
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mDeleteLayout.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View arg0, MotionEvent arg1) {
                    switch (arg1.getAction()) {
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

        mDeleteLayout.setContentDescription(getResources().getString(
                R.string.desc_delete_in_camera_preview));
        // Delete goes through onclickDeleteButton, which applies the timing and busy-flag checks
        // before asking for confirmation.
        mDeleteLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onclickDeleteButton();
            }
        });

        mOKLayout = new RelativeLayout(this);
        mOKLayout.setPadding(ScaleUtils.scale(15), 0, ScaleUtils.scale(15), 0);
        ok = new RotateImageView(this);
        ok.setId(ID_TOOL_ICON_OK);

        ok.setImageResource(R.drawable.ok);
        param = new LayoutParams(ScaleUtils.scale(41), ScaleUtils.scale(35));
        param.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mOKLayout.addView(ok, param);

        okText = new TextView(this);
        okText.setId(ID_TOOL_ICON_OK_TEXT);
        okText.setText(getResources().getString(R.string.done));
        okText.setTextAppearance(this, bUseMiniFont ? R.style.ToolIconText_mini_size
                : R.style.ToolIconText);
        param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        param.addRule(RelativeLayout.BELOW, ok.getId());
        param.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mOKLayout.addView(okText, param);
        param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        param.addRule(RelativeLayout.CENTER_VERTICAL);
        param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        toolBar.addView(mOKLayout, param);

        // fix the image press when android version is lower than 4.0
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mOKLayout.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View arg0, MotionEvent arg1) {
                    switch (arg1.getAction()) {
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

        // The done button only passes through onclickDoneButton's busy check and then finishes
        // this activity.
        mOKLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onclickDoneButton();
            }
        });

        // Draws the first label; later updates come from onPhotoChanged and deletePreviewItem.
        if (mPageIndex != null) {
            updatepageIndex(" " + (currentPos + 1) + "/" + mTotalNum + " ");
        }
    }

    /**
     * Maps sensor degrees to a Surface rotation with dead zones between bands; 0 to 40 or above
     * 320 gives ROTATION_0, 50 to 130 ROTATION_270, 140 to 220 ROTATION_180, 230 to 310
     * ROTATION_90. Readings in a gap such as 45, exactly 0, or -1 keep the current rotation.
     */
    private void calculateOrientation(int Ori) {
        newOri = mOrientation;
        if ((Ori < 40 && Ori > 0) || Ori > 320) {
            newOri = Surface.ROTATION_0;

        } else if (Ori > 140 && Ori < 220) {
            newOri = Surface.ROTATION_180;

        } else if (Ori > 50 && Ori < 130) {
            newOri = Surface.ROTATION_270;

        } else if (Ori > 230 && Ori < 310) {
            newOri = Surface.ROTATION_90;
        }
        if (newOri != mOrientation) {
            // Only 180-degree flips (rotation values differing by 2, as 0 to 2) are applied here
            // directly; a 90-degree change waits for onConfigurationChanged unless bNeedRotate is
            // set. newOri keeps the unapplied value either way, and onResume compares it later.
            if (bNeedRotate || (Math.abs(mOrientation - newOri) == 2)) {
                mOrientation = newOri;
                rotateUI(newOri);
                bNeedRotate = false;
            }
        }
    }

    /**
     * Relays out overlays for a rotation: at 0 or 180 the toolbar is a full-width strip at the
     * bottom, otherwise a full-height strip on the right for ROTATION_90 or the left for
     * ROTATION_270.
     */
    private void rotateUI(int newOri) {
        if (newOri == Surface.ROTATION_180 || newOri == Surface.ROTATION_0) {

            if (mRecordBar != null && mLeftRecordBar != null) {
                mRecordBar.setVisibility(View.VISIBLE);
                LayoutParams params = new LayoutParams(ScaleUtils.scale(155), ScaleUtils.scale(56));
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.topMargin = ScaleUtils.scale(8);
                mRecordBar.setLayoutParams(params);
                mLeftRecordBar.setVisibility(View.INVISIBLE);

            }
            if (toolBar != null) {
                LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT,
                        ScaleUtils.scale(71));
                param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                toolBar.setLayoutParams(param);
                toolBar.setBackgroundResource(R.drawable.e_tool_bar);
                // Horizontal padding in this strip and vertical padding in the side strip spread
                // the three buttons along the toolbar's long side.
                mOKLayout.setPadding(ScaleUtils.scale(15), 0, ScaleUtils.scale(15), 0);
                param = new LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                param.addRule(RelativeLayout.CENTER_VERTICAL);
                mOKLayout.setLayoutParams(param);
                mBackLayout.setPadding(ScaleUtils.scale(15), 0, ScaleUtils.scale(15), 0);
                param = new LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                param.addRule(RelativeLayout.CENTER_IN_PARENT);
                mBackLayout.setLayoutParams(param);
                mDeleteLayout.setPadding(ScaleUtils.scale(15), 0, ScaleUtils.scale(15), 0);
                param = new LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                param.addRule(RelativeLayout.CENTER_VERTICAL);
                mDeleteLayout.setLayoutParams(param);

            }

            if (mPageIndex != null) {

                RelativeLayout.LayoutParams param = new LayoutParams(ScaleUtils.scale(109),
                        ScaleUtils.scale(54));
                param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                param.leftMargin = ScaleUtils.scaleY(26);
                param.topMargin = ScaleUtils.scaleX(9);
                mPageIndex.setLayoutParams(param);

            }
        } else {

            if (mRecordBar != null && mLeftRecordBar != null) {

                // At ROTATION_90 the left-hand record bar replaces the top one; at ROTATION_270
                // the top bar moves to the bottom-right corner.
                if (newOri == Surface.ROTATION_90) {
                    mRecordBar.setVisibility(View.INVISIBLE);
                    mLeftRecordBar.setVisibility(View.VISIBLE);
                } else {
                    mRecordBar.setVisibility(View.VISIBLE);
                    LayoutParams params = new LayoutParams(ScaleUtils.scale(155), ScaleUtils.scale(56));
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    params.bottomMargin = ScaleUtils.scale(8);
                    mRecordBar.setLayoutParams(params);
                    mLeftRecordBar.setVisibility(View.INVISIBLE);
                }

            }
            if (toolBar != null) {
                LayoutParams param = new LayoutParams(ScaleUtils.scale(71),
                        LayoutParams.MATCH_PARENT);
                // ok and delete swap ends between the two side layouts, so each button keeps the
                // same place relative to the user's hand.
                param.addRule(newOri == Surface.ROTATION_90 ? RelativeLayout.ALIGN_PARENT_RIGHT
                        : RelativeLayout.ALIGN_PARENT_LEFT);
                toolBar.setLayoutParams(param);
                toolBar.setBackgroundResource(newOri == Surface.ROTATION_90 ? R.drawable.e_tool_bar_right
                        : R.drawable.e_tool_bar_left);
                mOKLayout.setPadding(0, ScaleUtils.scale(15), 0, ScaleUtils.scale(15));
                param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                param.addRule(newOri == Surface.ROTATION_90 ? RelativeLayout.ALIGN_PARENT_TOP
                        : RelativeLayout.ALIGN_PARENT_BOTTOM);

                param.addRule(RelativeLayout.CENTER_VERTICAL);
                mOKLayout.setLayoutParams(param);
                mBackLayout.setPadding(0, ScaleUtils.scale(15), 0, ScaleUtils.scale(15));
                param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                param.addRule(RelativeLayout.CENTER_IN_PARENT);

                mBackLayout.setLayoutParams(param);
                mDeleteLayout.setPadding(ScaleUtils.scale(0), ScaleUtils.scale(15),
                        ScaleUtils.scale(0), ScaleUtils.scale(15));
                param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                param.addRule(newOri == Surface.ROTATION_90 ? RelativeLayout.ALIGN_PARENT_BOTTOM
                        : RelativeLayout.ALIGN_PARENT_TOP);

                mDeleteLayout.setLayoutParams(param);

            }

            if (mPageIndex != null) {

                RelativeLayout.LayoutParams param = new LayoutParams(ScaleUtils.scale(109),
                        ScaleUtils.scale(54));
                param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                // The page label is placed differently for each side layout; on smart-bar devices
                // its top margin at ROTATION_90 is smaller.
                if (newOri == Surface.ROTATION_90) {
                    param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    param.leftMargin = ScaleUtils.scaleY(5);
                    if (SmartBarUtils.hasSmartBar()) {
                        param.topMargin = ScaleUtils.scaleY(330);
                    } else {
                        param.topMargin = ScaleUtils.scaleX(400);
                    }

                } else {
                    param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    param.rightMargin = ScaleUtils.scaleY(5);
                    param.topMargin = ScaleUtils.scaleX(26);
                }
                mPageIndex.setLayoutParams(param);
            }
        }

    }

    /**
     * Asks for confirmation and then deletes the page currently shown in the preview.
     */
    public void deleteNote() {
        // The dialog is asynchronous: show returns at once and the deletion runs only when the
        // positive button is pressed, after which the busy flag is reset.
        AlertDialog dig = new AlertDialog.Builder(this)
                .setTitle(R.string.delete)
                .setMessage(R.string.pic_delete_sure)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        deletePreviewItem();
                        mbCanOperate = true;
                    }
                })
                .setNegativeButton(R.string.menu_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mbCanOperate = true;
                    }
                }).create();
        // Touches outside the dialog do not dismiss it, so the user has to choose one of the two
        // buttons.
        dig.setCanceledOnTouchOutside(false);
        dig.show();
    }

    private void initToastUtils() {
        mToast = new ToastUtils(this);
    }

    /**
     * The Handler is created on the thread running onCreate, so messages from MediaManager, the
     * record bars and the call Timer are all handled there.
     */
    private void initHandler() {
        mHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {

                switch (msg.what) {
                    // The bars switch to state 1 before starting so the UI reacts at once, and go
                    // back to state 0 if startRecording fails.
                    case PictureNoteGlobalDef.MSG_START_RECORDING: { // start recording
                        Log.d(tag, "MSG_START_RECORDING");
                        if (mMediaMgr != null) {
                            if (mMediaMgr.isExceedMaxRecordDuration()) {
                                mToast.Toast(R.string.toast_max_record_duration);
                                return false;
                            } else {
                                if (mRecordBar != null && mLeftRecordBar != null) {
                                    mRecordBar.setState(1);
                                    mLeftRecordBar.setState(1);
                                }

                                boolean bOK = mMediaMgr.startRecording(mContext,
                                        UTILS.getAudioPath(mjsworkspaceName), mjsworkspaceName);
                                if (bOK) {
                                    // A new AudioItem is registered for the recording path, and
                                    // its id is given to MediaManager so the stop case can find
                                    // the item again.
                                    AudioItem mAudioItem = new AudioItem();
                                    mAudioItem.setPath(mMediaMgr.getRecodingPath());
                                    mAudioItem.setCreateTime(UTILS.getUnixTimeGMT());
                                    mAudioMgr.addAudio(mAudioItem);
                                    mMediaMgr.setRecordingAudio(mAudioItem.getID());
                                    // The analytics event fires only when this recording is the
                                    // workspace's first audio item.
                                    if (mAudioMgr.getAudioCount() == 1)
                                        FlurryAgent.logEvent("Audio Note");
                                    // Keeps the screen on while recording; the stop case and
                                    // onResume clear the flag again.
                                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                } else {
                                    if (mRecordBar != null && mLeftRecordBar != null) {
                                        mRecordBar.setState(0);
                                        mLeftRecordBar.setState(0);
                                    }
                                    mToast.Toast(R.string.record_fail);
                                }
                            }
                        }
                        break;
                    }
                    // The audio item is looked up before stopping, because the recording id is
                    // needed to find it.
                    case PictureNoteGlobalDef.MSG_STOP_RECORDING: { // stop recording
                        Log.d(tag,
                                msg.what == PictureNoteGlobalDef.MSG_PAUSE_RECORDING ? "MSG_PAUSE_RECORDING"
                                        : "MSG_STOP_RECORDING");
                        if (mMediaMgr != null && mMediaMgr.isRecordingOrPause()) {
                            int iRecordingAudioID = mMediaMgr.getRecordingAudioID();
                            AudioItem item = mAudioMgr.getAudioItem(iRecordingAudioID);

                            boolean bOK = mMediaMgr.stopRecording();
                            if (bOK) {
                                if (item != null) {
                                    int duration = MediaManager.getDuration(item.getPath());
                                    // Recordings shorter than MIN_AUDIO_DURATION are deleted;
                                    // longer ones get their measured duration and file size saved.
                                    if (duration >= PictureNoteGlobalDef.MIN_AUDIO_DURATION) {
                                        item.setDutation(duration);
                                        File file = new File(item.getPath());
                                        item.setFileSize(file.length());
                                        mAudioMgr.updateAudio(item);
                                    } else {
                                        mAudioMgr.deleteAudio(item.getID());
                                    }
                                }
                                // After every successful stop, audio items are bound to pages
                                // again so the new recording is linked.
                                rebindAuidosAndPages();
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                                Log.d(tag, "Stop Recording!");

                            } else {

                                Log.e(tag, "Fail to stop recording!");
                            }
                        }
                        break;
                    }

                    // msg.obj carries the formatted time and arg1 the recorder state; both bars
                    // are updated whether visible or not, so they match when rotateUI swaps them.
                    case PictureNoteGlobalDef.MSG_UPDATE_RECORD_TIME: { // recording time update
                        if (mRecordBar != null) {
                            String strTime = (String) msg.obj;

                            mRecordBar.updateTime(strTime);
                            mRecordBar.setState(msg.arg1);

                        }
                        if (mLeftRecordBar != null) {
                            String strTime = (String) msg.obj;

                            mLeftRecordBar.updateTime(strTime);
                            mLeftRecordBar.setState(msg.arg1);

                        }
                        break;
                    }

                    case PictureNoteGlobalDef.MSG_NO_ENOUGH_STORAGE: // not enough space to record
                        mToast.Toast(R.string.toast_no_enough_space);
                        break;

                    default:
                        break;
                }
                // Returning false lets Handler's own handleMessage run as well, which does nothing
                // here.
                return false;
            }
        });
    }

    @Override
    protected void onPause() {
        // Dropping the listener in onPause makes onResume build a new one.
        Log.e(TAG, "system onPause");
        if (mOrientationListener != null) {
            mOrientationListener.disable();
            mOrientationListener = null;
        }
        super.onPause();
    }

    /**
     * Resume order matters: the storage check comes first, then the listener, the handler
     * hand-off, the keep-screen flag, the resume time that gates back and delete, and finally the
     * orientation check.
     */
    @Override
    protected void onResume() {
        Log.e(TAG, "system onResume");
        ((ExitApplication) (getApplicationContext())).setCurrentActivity(this);
        Settings.publishInstallAsync(this, "YOUR_FACEBOOK_APP_ID");
        if (!UTILS.checkMountedState()) {
            super.onResume();
            finish();
        } else {
            if (mOrientationListener == null) {
                mOrientationListener = new OrientationEventListener(this) {

                    @Override
                    public void onOrientationChanged(int orientation) {
                        calculateOrientation(orientation);
                        if (mApplication != null)
                            mApplication.setOrientation(orientation);
                    }
                };
                mOrientationListener.enable();
            }

            setHandlerToMediaMgr();

            // The keep-screen flag follows the actual recorder state, since recording may have
            // started or stopped while this screen was away.
            if (mMediaMgr.isRecordingOrPause()) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            wExttime = System.currentTimeMillis();
            // Applies a rotation computed while the layout was not updated, or one left pending
            // through bNeedRotate.
            if (newOri != mOrientation || bNeedRotate) {
                mOrientation = newOri;
                rotateUI(newOri);
            } else {
                // When the configuration says landscape but the stored rotation is portrait-like,
                // or the reverse, bNeedRotate is set so the next sensor reading fixes the layout
                // even for a 90-degree step.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (newOri != Surface.ROTATION_90 && newOri != Surface.ROTATION_270) {
                        bNeedRotate = true;
                    }
                } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (newOri != Surface.ROTATION_0 && newOri != Surface.ROTATION_180) {
                        bNeedRotate = true;
                    }
                }

            }
            if (SmartBarUtils.hasSmartBar()) {
                invalidateOptionsMenu();
            }
            // super.onResume is called on both branches, before finish in the unmounted case.
            super.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "system onDestroy,thread id:" + Thread.currentThread().getId());
        // The page list manager is released here.
        if (mPageListMgr != null)
            mPageListMgr.destroy();
        super.onDestroy();
        Log.i(TAG, "system onDestroy end");

    }

    /**
     * Takes the rotation from the display instead of the sensor, and applies any change, including
     * a 90-degree one that calculateOrientation would skip.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        UTILS.requesNoTitleForSmartBar(this);
        // On smart-bar devices the content view is set again after the no-title request.
        if (SmartBarUtils.hasSmartBar()) {
            setContentView(main);
        }
        Display display = getWindowManager().getDefaultDisplay();
        newOri = display.getRotation();
        if (newOri != mOrientation) {
            mOrientation = newOri;
            rotateUI(newOri);
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (newOri != Surface.ROTATION_90 && newOri != Surface.ROTATION_270) {
                    bNeedRotate = true;
                }
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (newOri != Surface.ROTATION_0 && newOri != Surface.ROTATION_180) {
                    bNeedRotate = true;
                }
            }

        }
        // While paused (no listener) newOri is reset to ROTATION_0. Example: a change to rotation
        // 1 sets mOrientation to 1, then newOri becomes 0, so onResume sees 0 != 1 and lays out
        // for ROTATION_0.
        if (mOrientationListener == null)
            newOri = Surface.ROTATION_0;
        Log.d(tag, "end onConfigurationChanged,bNeed rotate:" + bNeedRotate);
    }

    /**
     * Back behaves like the camera button: ignored within 1000 ms of resuming or while another
     * action runs, otherwise the camera is started and this screen finishes.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handleResult = false;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (mbCanOperate) {
                mbCanOperate = false;
                if (System.currentTimeMillis() - wExttime > mMinExitTime) {
                    intentToCamera();
                    finish();
                } else {
                    mbCanOperate = true;
                }

            }
            // Back always returns false here, whether or not it was acted on.
            handleResult = false;
        } else {
            handleResult = super.onKeyUp(keyCode, event);
        }
        return handleResult;
    }

    private void setHandlerToMediaMgr() {

        if (mMediaMgr != null) {
            mMediaMgr.setHandler(mHandler);
        }

    }

    /**
     * Hands the review state back to the camera with the same keys onCreate reads, numbers as
     * strings; mbManual is not passed on.
     */
    private void intentToCamera() {
        Log.d(tag, "intentToCamera begin!");

        Intent intent = new Intent();
        intent.setAction("com.arcsoft.arcnote.CameraReview");
        intent.setClass(this, CameraApp.class);
        Bundle bundle = new Bundle();

        bundle.putString("workspacename", mjsworkspaceName);
        bundle.putString("workspaceid", Integer.toString(miWorkSpaceID));
        bundle.putString("start_page_index", String.valueOf(miStartPageIndex));
        bundle.putString("NoteTitle", mjsworkspaceTitle);

        bundle.putBoolean("page_list_exist", mbPageListExist);
        bundle.putBoolean("bNewWorkSpace", mbNewWorkSpace);
        bundle.putBoolean("mbFlash", mbFlash);
        intent.putExtras(bundle);

        // Request code 8196; with the zero transitions the switch back to the camera has no
        // animation.
        startActivityForResult(intent, 8196);
        overridePendingTransition(0, 0);
        Log.d(tag, "intentToCamera end!");
    }

    /**
     * Sends the note to the editor with the last page's index as the end index, clamped to 0 when
     * the page list is empty.
     */
    private void intentToEditActivity() {
        Log.d(tag, "intentToEditActivity begin!");
        Intent intent = new Intent();
        intent.setClass(this, EditPage.class);
        intent.setAction("com.arcsoft.arcnote.CameraApp");
        Bundle bundle = new Bundle();
        int iEndPageIndex = (mPageListMgr.getPageNum() - 1) < 0 ? 0 : (mPageListMgr.getPageNum() - 1);
        bundle.putString("workspacename", mjsworkspaceName);
        bundle.putString("workspaceid", Integer.toString(miWorkSpaceID));
        bundle.putString("start_page_index", String.valueOf(miStartPageIndex));
        bundle.putString("end_page_index", String.valueOf(iEndPageIndex));
        bundle.putString("NoteTitle", mjsworkspaceTitle);

        bundle.putBoolean("page_list_exist", mbPageListExist);
        intent.putExtras(bundle);

        startActivityForResult(intent, PictureNoteGlobalDef.REQUEST_CODE_OPEN_PHOTOEDITE);
        Log.d(tag, "intentToEditActivity end!");
    }

    /**
     * Gives the binder fresh page and audio lists; skipped when any of the three managers is
     * missing.
     */
    private void rebindAuidosAndPages() {
        if (mAudioPageBinder != null && mAudioMgr != null && mPageListMgr != null) {
            mAudioPageBinder.setPageList(mPageListMgr.getPageList());
            mAudioPageBinder.setAudioList(mAudioMgr.getAudioList());
            mAudioPageBinder.bindAudioPage();
        }
    }

    /**
     * Deletes absolute page miStartPageIndex + currentPos, updates the stored page count and
     * removes the photo from the viewer. Example: start 4, position 1 deletes page 5.
     */
    private void deletePreviewItem() {
        if (mPageListMgr != null) {
            mPageListMgr.delete(miStartPageIndex + currentPos);
            updatePageNum();
            Log.d(tag, "delete int page list manager!index=" + (miStartPageIndex + currentPos));
            mPhotoState.removeFileByIndex(currentPos);
            // Goes back to the camera when no page remains after the start index, or, unless
            // opened manually, when the deleted page was the last one. Example: 7 pages, start 4,
            // position 2: after the delete 4+2 == 6, so a camera-opened review returns to the
            // camera.
            if ((mPageListMgr.getPageNum() == miStartPageIndex || (!mbManual && (miStartPageIndex
                    + currentPos == mPageListMgr.getPageNum())))) {
                PictureNoteGlobalDef.CAMERA_IMAGE_COUNT = 0;
                intentToCamera();
                finish();
            } else {
                // A manually opened review that deleted its last page steps back one, so in the
                // example the label reads " 2/2 ".
                if (currentPos + miStartPageIndex == mPageListMgr.getPageNum())
                    currentPos--;
                mTotalNum--;
                if (mPageIndex != null) {
                    updatepageIndex(" " + (currentPos + 1) + "/" + mTotalNum + " ");
                }
            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(tag, "onSaveInstanceState!");
        // Fields are written before super so they are in the bundle the system keeps.
        setState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(tag, "onRestoreInstanceState");
    }

    /**
     * Closes every activity registered with the application, including this one.
     */
    public void exitAPP() {
        ExitApplication appState = (ExitApplication) getApplicationContext();
        appState.finishAll();
    }

    private void updatepageIndex(String value) {

        // The background is decoded on every update and copied as a mutable ARGB_8888 bitmap,
        // because Canvas needs a mutable bitmap to draw on.
        Bitmap pageBg = BitmapFactory.decodeResource(getResources(), R.drawable.e_page_bg_flash)
                .copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(pageBg);
        TextPaint pageIndexPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // Text size in pixels is 42 above scale 2.2, 28 at exactly 1.0, otherwise 32.
        int screenDpi = 32;
        if (ScaleUtils.getScale() > 2.2F)
            screenDpi = 42;
        else if (ScaleUtils.getScale() == 1.0F)
            screenDpi = 28;
        pageIndexPaint.setTextSize(screenDpi);
        pageIndexPaint.setColor(Color.WHITE);

        FontMetrics fontMetrics = pageIndexPaint.getFontMetrics();
        float fontHeight = fontMetrics.bottom - fontMetrics.top;
        float textWidth = pageIndexPaint.measureText(value);
        // Centres the text; top is negative, so subtracting it moves the baseline down. Example:
        // height 54, font height 40, top -30 gives y = 7 + 30 = 37.
        float x = (canvas.getWidth() - textWidth) / 2;
        float y = (canvas.getHeight() - fontHeight) / 2 - fontMetrics.top;
        canvas.drawText(value, x, y, pageIndexPaint);

        mPageIndex.setImageBitmap(pageBg);
    }

    /**
     * Start and stop are sent as messages so they run on the Handler's thread even when called
     * from the Timer thread.
     */
    private void notifyToStartRecording() {
        if (mHandler != null) {
            Message message = mHandler.obtainMessage(PictureNoteGlobalDef.MSG_START_RECORDING);
            mHandler.sendMessage(message);
        }
    }

    private void notifyToStopRecording() {
        if (mHandler != null) {
            Message message = mHandler.obtainMessage(PictureNoteGlobalDef.MSG_STOP_RECORDING);
            mHandler.sendMessage(message);
        }
    }

    /**
     * Stores the page list's current count on the note item and saves it through the note list
     * manager.
     */
    private void updatePageNum() {
        mNoteItem.setPageNum(mPageListMgr.getPageNum());
        mNoteListMgr.updateNoteItem(mNoteItem);
    }

    /**
     * Builds the viewer's file list from the page list, from miStartPageIndex to the end; page
     * items that come back null are skipped.
     */
    private LocalFolderItem getPhotoViewData() {

        LocalFolderItem mPhotoViewData = new LocalFolderItem();

        mPhotoViewData.mFileList = new ArrayList<>();
        for (int i = miStartPageIndex; i < mPageListMgr.getPageNum(); i++) {
            PageListItem pageItem = mPageListMgr.getPageItemByIndex(i);
            if (pageItem != null) {
                // get display path
                String file = pageItem.getOrgialFilePath();
                LocalFileItem item = new LocalFileItem(this);
                // The identity combines workspace name and page UUID, so it is unique across
                // workspaces.
                item.mIdentity = mjsworkspaceName + "/" + pageItem.getUUID();
                item.mLocalPath = file;
                {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // Decoding with inJustDecodeBounds reads only the size, without loading
                    // pixels.
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file, opts);
                    item.setWidthAndHeight(opts.outWidth, opts.outHeight);

                    // judge the orientation
                    try {
                        ExifInterface exifInterface = new ExifInterface(file);
                        // EXIF orientation values 6, 3 and 8 are the standard codes for 90, 180
                        // and 270 degrees; any other value, including the -1 default, leaves 0.
                        int Ori = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
                        item.mOrientation = 0;
                        if (Ori == 6) {
                            item.mOrientation = 90;
                        } else if (Ori == 3) {
                            item.mOrientation = 180;
                        } else if (Ori == 8) {
                            item.mOrientation = 270;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
                mPhotoViewData.mFileList.add(item);
            }
        }

        return mPhotoViewData;
    }

    /**
     * Ringing and answering both stop an active or paused recording and remember that it was
     * interrupted.
     */
    @Override
    public void onCallStateRing() {
        if (mMediaMgr != null && mMediaMgr.isRecordingOrPause()) {
            notifyToStopRecording();
            mbRecording = true;
        }

    }

    @Override
    public void onCallStateOffhook() {
        if (mMediaMgr != null && mMediaMgr.isRecordingOrPause()) {
            notifyToStopRecording();
            mbRecording = true;
        }
    }

    @Override
    public void onCallStateIdle() {

        // Restarts recording 1500 ms after the call ends on a Timer thread; the task cancels its
        // own Timer, and the flag is cleared at once so a second idle event does not schedule
        // another start.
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

    // Smart Bar implementation
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!SmartBarUtils.hasSmartBar())
            return false;
        else {
            if (toolBar != null) {
                toolBar.setVisibility(View.GONE);
            }
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.smartbar_camera_review, menu);
            return super.onCreateOptionsMenu(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.review_menu_delete) {
            this.onclickDeleteButton();
        } else if (item.getItemId() == R.id.review_menu_camera) {
            this.backToCamera();
        } else if (item.getItemId() == R.id.review_menu_done) {
            this.onclickDoneButton();
        }
        // The menu is invalidated after each selection so it is rebuilt.
        invalidateOptionsMenu();
        return super.onOptionsItemSelected(item);
    }

    /**
     * The same gate as the back key: rejected within 1000 ms of resuming or while busy, otherwise
     * the camera is started and this screen finishes.
     */
    private void backToCamera() {
        if (mbCanOperate) {
            mbCanOperate = false;
            if (System.currentTimeMillis() - wExttime > mMinExitTime) {
                intentToCamera();
                finish();
            } else {
                mbCanOperate = true;
            }
        }
    }

    private void onclickDeleteButton() {
        // Two time gates: at least 1000 ms since the last accepted delete, and at least 1000 ms
        // since resuming.
        if ((System.currentTimeMillis() - wtime) >= mMindeleteTime) {
            if (System.currentTimeMillis() - wExttime < mMinExitTime || !mbCanOperate) {
                return;
            } else {
                mbCanOperate = false;
            }
            wtime = System.currentTimeMillis();
            Log.d(tag, "delete item!index=" + currentPos);

            // deleteNote only shows the confirmation dialog and returns, so the flag is set again
            // right away; the dialog's buttons set it once more when pressed.
            deleteNote();
            mbCanOperate = true;
            Log.d(tag, "after delete item,current index=" + currentPos);
        }
    }

    /**
     * Finishes without starting another activity, so control returns to whatever launched this
     * screen.
     */
    private void onclickDoneButton() {
        Log.d(tag, "Click OK! Intent To Edit Activity!Can Operate=" + mbCanOperate);

        if (mbCanOperate == false) {
            return;
        } else {
            mbCanOperate = false;
        }
        finish();
        mbCanOperate = true;
    }
}
