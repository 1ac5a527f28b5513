/*
 * Drives a native image viewer, referenced by the int handle mhAMPV, that draws into a SurfaceView
 * through an EGLManager on its own looper thread. Public calls and touch callbacks are turned into
 * Messages for AMPVHandler, and most callers then block on mWaitForAMPV until the handler has
 * finished that message. The native side reports back through handleAMPVCallback, whose results
 * reach the host IBase on the main looper through mUiHandler. init must run before anything that
 * uses the handler or the condition variable, since both are created there. The native instance
 * itself is only created once surfaceChanged sends MSG_INIT, and unInit destroys it and quits the
 * thread.
 */
package com.arcsoft.arcnote.quickview;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.arcsoft.arcnote.Log;
import com.arcsoft.arcnote.systemmgr.EGLManager;
import com.arcsoft.arcnote.systemmgr.GestureEventDetector;
import com.arcsoft.arcnote.systemmgr.IBase;
import com.arcsoft.arcnote.systemmgr.LogUtils;
import com.arcsoft.arcnote.systemmgr.LooperThread;
import com.arcsoft.arcnote.systemmgr.TouchEventDetector;

public class QuickView{
    private static final String TAG = "QuickView ";
    /**
     * Native handle supplied by the host and passed, with mhBitmapMgr, to ampv_create each time a
     * viewer instance is built.
     */
    private int mhAMCMEX = 0;
    private IBase mIBase = null;
    private String mPackageName = null;
    /**
     * Review size in pixels. Zero means there is no usable surface: initAMPV returns early, and
     * surfaceDestroyed resets both values to zero.
     */
    private int mReviewWidth = 0;
    private int mReviewHeight = 0;
    private SurfaceHolder mReviewHolder = null;
    /**
     * Native viewer handle, zero when none exists. It is written on the AMPV thread by initAMPV
     * and uninitAMPV, and it is read from the caller's thread by the early-return checks in the
     * public methods.
     */
    private int mhAMPV = 0;
    /**
     * Started once per native instance in initAMPV, then stopped and cleared in uninitAMPV.
     */
    private DataThread mDataThread = null;
    private FileListCallback mFileListCallback = null;

    private GestureDetector mGestureDetector = null;
    private TouchEventDetector mMultiTouchDetector = null;
    /**
     * Reused buffer filled only by handleAMPVCallback. The other places that read the native state
     * allocate their own MQuickViewInfo.
     */
    private MQuickViewInfo mState = null;
    private EGLManager mEGLManager = null;
    private LooperThread mAMPVThread = null;
    private AMPVHandler mAMPVHandler = null;
    private Handler mUiHandler = null;
    private int mOrientation = 0;
    /**
     * Baselines taken at multi-touch begin, and only while rotation is enabled.
     * handleMultiTouchNext compares later readings against them to classify the gesture.
     */
    private int mRotateDirection = -1;
    private float mCurrentSpan = -1;
    /**
     * Current touch operation: 0 for none, MULTI_TOUCH_ROTATE, MULTI_TOUCH_ZOOM or
     * GESTURE_DOUBLE_TAP. Once a value is chosen it stays until the gesture ends or rotateScreen
     * clears it.
     */
    private int mTouchOpt = 0;
    /**
     * Result of the last MSG_ROTATE_SCREEN command. It is written on the AMPV thread before
     * mWaitForAMPV opens, so rotateScreen can read it after block returns.
     */
    private int mRes = 0;
    /**
     * Set when the screen rotates during a multi-touch rotate. While it is set,
     * handleMultiTouchNext ignores the rest of that gesture until multi-touch end clears it.
     */
    private boolean mbRotateFlag = false;
    private boolean mbBrowsing = false;
    /**
     * Set by init so that the first image-index change after init also sends
     * CAMAPP_NOTIFY_AMPV_INIT, once.
     */
    private boolean mbInitialized = false;
    /**
     * Screen position of the surface. It is subtracted from every touch coordinate before that
     * coordinate is sent to the native side.
     */
    private int mOffsetX = 0;
    private int mOffsetY = 0;
    /**
     * Last image index reported to the host. The value -1 makes the next state report count as a
     * change, even if the index is the same as before.
     */
    private int mCurIndex = -1;
    private int mhBitmapMgr = 0;
    private boolean mIsPaused = false;
    /**
     * Handshake between caller threads and the AMPV thread. The handler opens it through mIPD, and
     * each caller blocks, then closes it so that the next wait starts closed.
     */
    private ConditionVariable mWaitForAMPV;
    private boolean mIsViewingImage = true;//true : viewer false : quickview
    private boolean mIsMultiTouchRotateEnabled = false;

    /**
     * Gesture codes stored in mTouchOpt. GESTURE_DOUBLE_TAP shares that field, so
     * handleSingleTouchUp can skip the touch-up that follows a double tap.
     */
    private static final int MULTI_TOUCH_ZOOM = 2;
    private static final int MULTI_TOUCH_ROTATE = 1;
    /**
     * Ratio of current span to begin span that selects zoom. For example, a 200 px begin span must
     * reach 214 px.
     */
    private static final float MULTI_TOUCH_ZOOM_THRESHOLD = 1.07F;
    /**
     * Smallest difference between the begin and current getRotateDirection values that selects
     * rotation.
     */
    private static final int MULTI_TOUCH_ROTATE_THRESHOLD = 9;

    private static final int GESTURE_DOUBLE_TAP = 3;

    /**
     * Message codes for AMPVHandler. Every code except MSG_DO_STEP opens mWaitForAMPV once
     * handled, so code that sends MSG_DO_STEP must not block on it.
     */
    private static final int MSG_INIT = 0;
    private static final int MSG_DO_STEP = 1;
    private static final int MSG_UNINIT = 2;
    private static final int MSG_ROTATE_SCREEN = 3;
    private static final int MSG_ASYNC_ZOOM = 4;
    private static final int MSG_ZOOM = 5;
    private static final int MSG_TOUCH_DOWN = 6;
    private static final int MSG_TOUCH_MOVE = 7;
    private static final int MSG_TOUCH_UP = 8;
    private static final int MSG_ROTATE_IMAGE = 9;
    private static final int MSG_ZOOM_IN = 10;
    private static final int MSG_ZOOM_OUT = 11;
    private static final int MSG_UPDATE_ITEM = 12;
    private static final int MSG_PREVIOUS_FILE = 13;
    private static final int MSG_NEXT_FILE = 14;

    private interface IProcessDone
    {
        public void onProcessDone(int msg);
    }
    private String mcachePath = null;
    /**
     * Opens the condition variable so the blocked caller continues. Opening it again while it is
     * already open has no further effect.
     */
    private IProcessDone mIPD = new IProcessDone() {
        @Override
        public void onProcessDone(int msg) {
            mWaitForAMPV.open();
        }
    };
    /**
     * Stores the host handles and callbacks, and wires the gesture and touch detectors to the
     * handle* methods below. No thread or handler exists yet, so init must be called before any
     * touch event is passed to processTouchEvent.
     */
    public QuickView(Context ctx, IBase ibase, FileListCallback filelistcallback, int hAMCMEX, int hBitmapMgr)
    {
        LogUtils.LOG(4, "QuickView QuickView <----");
        ApplicationInfo applicationinfo = ctx.getApplicationInfo();
        mPackageName = applicationinfo.packageName;
        mIBase = ibase;
        mFileListCallback = filelistcallback;
        mhAMCMEX = hAMCMEX;
        mhBitmapMgr = hBitmapMgr;
        mState = new MQuickViewInfo();
        GestureEventDetector.Gesture_NotifyCallback qvGstCback = new GestureEventDetector.Gesture_NotifyCallback() {
            @Override
            public boolean onGestureCallback(int msg, int x, int y, int modifier) {
                return handleGestureCallback(msg, x, y, modifier);
            }
        };
        GestureEventDetector gestureDetector = new GestureEventDetector();
        gestureDetector.setGestureCallBack(qvGstCback);
        mGestureDetector = new GestureDetector(ctx, gestureDetector);
        TouchEventDetector.TouchEventCallback quickViewTuchCallback = new TouchEventDetector.TouchEventCallback() {
            @Override
            public boolean OnMultiTouchBegin(TouchEventDetector detector) {
                return handleMultiTouchBegin(detector);
            }
            @Override
            public void OnMultiTouchEnd(TouchEventDetector detector) {
                handleMultiTouchEnd(detector);
            }
            @Override
            public boolean OnMultiTouchNext(TouchEventDetector detector) {
                return handleMultiTouchNext(detector);
            }
            @Override
            public void onSingleTouchDown(int x, int y) {
                handleSingleTouchDown(x, y);
            }
            @Override
            public void onSingleTouchMove(int x, int y) {
                handleSingleTouchMove(x, y);
            }
            @Override
            public void onSingleTouchUp(int x, int y) {
                handleSingleTouchUp(x, y);
            }
        };
        mMultiTouchDetector = new TouchEventDetector(quickViewTuchCallback);
        LogUtils.LOG(4, "QuickView QuickView ---->");
    }

    /**
     * Notification codes passed to IBase.onNotify, all offset from the base value.
     */
    public static final int CAMAPP_NOTIFY_AMPV_BASE = 0x7070700;
    public static final int CAMAPP_NOTIFY_AMPV_DRAGGING = CAMAPP_NOTIFY_AMPV_BASE + 1;
    public static final int CAMAPP_NOTIFY_AMPV_UNINIT = CAMAPP_NOTIFY_AMPV_BASE + 2;
    public static final int CAMAPP_NOTIFY_AMPV_IMAGE_READY = CAMAPP_NOTIFY_AMPV_BASE + 3;
    public static final int CAMAPP_NOTIFY_AMPV_INIT = CAMAPP_NOTIFY_AMPV_BASE + 4;
    public static final int CAMAPP_NOTIFY_AMPV_SINGLE_TAP = CAMAPP_NOTIFY_AMPV_BASE + 5;
    public static final int CAMAPP_NOTIFY_AMPV_REFRESH = CAMAPP_NOTIFY_AMPV_BASE + 6;
    public static final int CAMAPP_NOTIFY_AMPV_REACH_BOUDND = CAMAPP_NOTIFY_AMPV_BASE + 7;
    public static final int QUICKVIEW_ITEM_INSERT = 0xa92700;
    public static final int QUICKVIEW_ITEM_REMOVE = 0xa92701;
    public static final int QUICKVIEW_ITEM_EDIT = 0xa92702;
    public static final int QUICKVIEW_ITEM_RANGE = 0xa92703;
    public static final int QUICKVIEW_ITEM_RENAME = 0xa92704;

    /**
     * Static check that delegates straight to the native library; no instance is needed.
     */
    public static final int isSupport() {
        return JNI_AMPV.ampv_support();
    }

    /**
     * Creates the handshake, the AMPV looper thread and both handlers, then registers the surface
     * callback. The size passed here is compared with the first surfaceChanged size: if they
     * match, MSG_UNINIT is skipped and only MSG_INIT runs.
     */
    public void init(int Orientation, SurfaceView amppreview, int w, int h, String cachePath) {
        LogUtils.LOG(4, "QuickView init <----");
        mWaitForAMPV = new ConditionVariable();
        mAMPVThread = new LooperThread();
        mAMPVThread.start();
        mAMPVHandler = new AMPVHandler(mAMPVThread.getLooper());
        // Re-posts native notifications onto the main thread. Each message's what and obj become
        // the onNotify arguments.
        mUiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                mIBase.onNotify(msg.what, msg.obj);
            }
        };
        SurfaceHolder holder = amppreview.getHolder();
        mOrientation = Orientation;
        mReviewWidth = w;
        mReviewHeight = h;
        mbInitialized = true;
        LogUtils.LOG(4,"QuickView mReviewWidth=" + mReviewWidth + "  mReviewHeight="+ mReviewHeight );
        mcachePath = cachePath;
        SurfaceHolder.Callback surfreviewcallback = new SurfaceHolder.Callback() {
            // Zeroing the size makes the next surfaceChanged always see a size change, so it runs
            // MSG_UNINIT before MSG_INIT. It also keeps initAMPV from running until then.
            public void surfaceDestroyed(SurfaceHolder holder) {
                LogUtils.LOG(4, "QuickView surfaceDestroyed <----");
                mReviewHolder = null;
                mReviewWidth = 0;
                mReviewHeight = 0;
            }
            public void surfaceCreated(SurfaceHolder holder) {
                LogUtils.LOG(4, "QuickView surfaceCreated");
            }
            // Runs on the UI thread, which blocks until the AMPV thread has finished each message
            // it sends.
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                LogUtils.LOG(4, "QuickView surfaceChanged w=" + width +" height=" + height + " <----");
                if (holder.getSurface() == null)
                {
                    LogUtils.LOG(4, "QuickView surfaceChanged surface null, return!--->");
                }
                else
                {
                    mReviewHolder = holder;
                    int Ori = 0;
                    LogUtils.LOG(4, "QuickView  mOrientation=" + mOrientation + " Ori=" + Ori + " width " + width + " x height " + height);
                    // initAMPV does nothing while a handle exists, so the native instance must be
                    // destroyed first for a new size to take effect. A change from 1080x1920 to
                    // 1920x1080 goes through uninit, then init.
                    if ((width != mReviewWidth) || (height != mReviewHeight))
                    {
                        mAMPVHandler.sendEmptyMessage(MSG_UNINIT);
                        mWaitForAMPV.block();
                        mWaitForAMPV.close();
                        mReviewWidth = width;
                        mReviewHeight = height;
                    }
                    // When the size is unchanged and an instance already exists, this MSG_INIT
                    // only logs.
                    mAMPVHandler.sendEmptyMessage(MSG_INIT);
                    mWaitForAMPV.block();
                    mWaitForAMPV.close();
                    LogUtils.LOG(4, "QuickView surfaceChanged ---->");
                }
            }
        };
        holder.addCallback(surfreviewcallback);
    }

    /**
     * Destroys the native instance synchronously and then quits the looper, which drops any
     * pending MSG_DO_STEP. No blocking method may be called afterwards, because nothing would open
     * mWaitForAMPV.
     */
    public void unInit() {
        mAMPVHandler.sendEmptyMessage(MSG_UNINIT);
        mWaitForAMPV.block();
        mWaitForAMPV.close();
        mAMPVThread.getLooper().quit();
    }

    /**
     * Does not block, since MSG_DO_STEP never opens the condition variable. Each handled step
     * schedules the next, and initAMPV already starts this loop.
     */
    public void doStep() {
        if (mAMPVHandler != null)
        {
            mAMPVHandler.sendEmptyMessage(MSG_DO_STEP);
        }
    }

    public void setSurfaceOffsetToScreen(int x, int y) {
        mOffsetX = x;
        mOffsetY = y;
    }

    /**
     * Read by ampv_init as mode 0 or 1 and by the gesture handlers. A change after init affects
     * gesture handling at once, but the native mode only changes at the next init.
     */
    public void setViewingType(boolean isViewingImage){
        mIsViewingImage = isViewingImage;
    }

    public void enableMultiTouchRotate(boolean bEnable) {
        mIsMultiTouchRotateEnabled  = bEnable;
    }

    /**
     * Destroys the native instance and releases EGL synchronously. The surface fields are kept, so
     * onResume can rebuild the instance.
     */
    public void onPause() {
        LogUtils.LOG(4, "QuickView onPause <----");
        mIsPaused = true;
        mAMPVHandler.sendEmptyMessage(MSG_UNINIT);
        mWaitForAMPV.block();
        mWaitForAMPV.close();
        LogUtils.LOG(4, "QuickView onPause ---->");
    }
    /**
     * The instance is only rebuilt if the surface is still usable. After surfaceDestroyed,
     * initAMPV returns early, and creation waits for the next surfaceChanged.
     */
    public void onResume() {
        LogUtils.LOG(4, "QuickView onResume <----");
        mIsPaused = false;
        mAMPVHandler.sendEmptyMessage(MSG_INIT);
        mWaitForAMPV.block();
        mWaitForAMPV.close();
        LogUtils.LOG(4, "QuickView onResume ---->");
    }

    /**
     * The tap and double-tap detector sees each event first. The multi-touch detector only gets
     * the event when the first one returns false.
     */
    public boolean processTouchEvent(MotionEvent event) {
        boolean bRet = mGestureDetector.onTouchEvent(event);
        if (!bRet)
        {
            bRet = mMultiTouchDetector.onTouchEvent(event);
        }
        return bRet;
    }

    /**
     * Ignored when no native instance exists; otherwise blocks until the move has been handled.
     */
    public void nextFile() {
        if (mhAMPV != 0) {
            mAMPVHandler.sendEmptyMessage(MSG_NEXT_FILE);
            mWaitForAMPV.block();
            mWaitForAMPV.close();
        }
    }

    public void previousFile() {
        if (mhAMPV != 0) {
            mAMPVHandler.sendEmptyMessage(MSG_PREVIOUS_FILE);
            mWaitForAMPV.block();
            mWaitForAMPV.close();
        }
    }

    /**
     * The ratio travels as the message object. Unlike zoomOut, this method has no browsing or
     * viewing-mode check.
     */
    public void zoomIn(int ratio) {
        if (mhAMPV == 0) return;
        Message msg = new Message();
        msg.what = MSG_ZOOM_IN;
        msg.obj = ratio;
        msg.arg1 = 0;
        msg.arg2 = 0;
        mAMPVHandler.sendMessage(msg);
        mWaitForAMPV.block();
        mWaitForAMPV.close();
    }

    public void zoomOut(int ratio) {
        // Also refused while browsing or in quickview mode (mIsViewingImage false).
        if (mhAMPV == 0 || mbBrowsing || !mIsViewingImage) return;

        Message msg = new Message();
        msg.what = MSG_ZOOM_OUT;
        msg.obj = ratio;
        msg.arg1 = 0;
        msg.arg2 = 0;
        mAMPVHandler.sendMessage(msg);
        mWaitForAMPV.block();
        mWaitForAMPV.close();
    }

    public void updateItem(int type, int site) {
        if (mhAMPV == 0) return;
        // Resetting the index makes the next image-ready or dragging callback report the current
        // index to the host, even if it did not change.
        mCurIndex = -1;
        Message msg = new Message();
        msg.what = MSG_UPDATE_ITEM;
        msg.arg1 = type;
        msg.arg2 = site;
        mAMPVHandler.sendMessage(msg);
        mWaitForAMPV.block();
        mWaitForAMPV.close();
    }

    /**
     * Reads native state directly on the caller's thread rather than through the handler. Always
     * false in quickview mode; otherwise true whenever the image is not fit-in.
     */
    public boolean isZoomed() {
        boolean bRet = false;
        if(mIsViewingImage){
            MQuickViewInfo state = new MQuickViewInfo();
            JNI_AMPV.ampv_getState(mhAMPV, state);
            if (!state.mbIsFitIn) bRet = true;
        }
        return bRet;
    }

    /**
     * Returns -1 and only records the orientation when no instance exists, so a later ampv_init
     * uses it. Returns -2 when the orientation is unchanged. Otherwise it returns the native
     * result, and mOrientation changes only when that result is 0.
     */
    public int rotateScreen(int ori) {
        int res = -1;

        if (mhAMPV == 0) {
            LogUtils.LOG(4, "QuickView mhAMPV==0 rotateScreen: " + ori);
            mOrientation = ori;
            return res;
        }

        if (ori == mOrientation) return -2;

        // A rotation in the middle of a rotate gesture freezes the rest of that gesture until
        // multi-touch end.
        if (mTouchOpt == MULTI_TOUCH_ROTATE) {
            mbRotateFlag = true;
        }

        // Clearing the operation makes the next multi-touch gesture be classified again.
        mTouchOpt = 0;

        Message msg = new Message();
        msg.what = MSG_ROTATE_SCREEN;
        msg.obj = ori;
        msg.arg1 = 0;
        msg.arg2 = 0;
        mAMPVHandler.sendMessage(msg);
        mWaitForAMPV.block();
        mWaitForAMPV.close();

        if (mRes == 0) {
            LogUtils.LOG(4,"QuickView rotateScreen: success rotate!" + ori);
            mOrientation = ori;
        } else {
            LogUtils.LOG(4,"QuickView rotateScreen: rotate fail!" + ori);
        }

        return mRes;
    }

    /**
     * Runs on the AMPV thread. It needs a surface and a size, and does nothing while a handle
     * exists. EGL is set up on this thread before the native instance is created. Then come init,
     * the callbacks, the file list, the data thread and the first render step. If ampv_create
     * returns 0, EGL is torn down and mhAMPV stays zero.
     */
    private void initAMPV() {
        LogUtils.LOG(4, "QuickView initAMPV <----");

        if (mReviewWidth == 0 || mReviewHeight == 0 || mReviewHolder == null) return;

        if (mhAMPV == 0) {
            LogUtils.LOG(4, "QuickView initAMPV mReviewWidth=" + mReviewWidth + " mReviewHeight" + mReviewHeight);
            mEGLManager = new EGLManager();
            mEGLManager.initEGL();
            mEGLManager.resumeEGL(mReviewHolder);
            mhAMPV = JNI_AMPV.ampv_create(mhAMCMEX, mhBitmapMgr);
            if (mhAMPV != 0) {
                JNI_AMPV.ampv_NotifyCallback qvNotifyCallback = new JNI_AMPV.ampv_NotifyCallback() {
                    @Override
                    public int onAMPVCallback(int msg, int param1, int param2, int userData) {
                        return handleAMPVCallback(msg, param1, param2, userData);
                    }
                };

                JNI_AMPV.ampv_GetItemIDCallback getItemIdCallback = new JNI_AMPV.ampv_GetItemIDCallback() {

                    // Native lookups go through the host's FileListCallback. With no callback, the
                    // fallbacks are -1 for an item ID, 0 for count and index, and null for a name.
                    @Override
                    public int onGetItemIDCallback(int site, int UserData) {
                        if (mFileListCallback != null) {
                            return mFileListCallback.onGetItemIDCallback(site, UserData);
                        }
                        return -1;
                    }
                };

                JNI_AMPV.ampv_FileListCallback fileListCallback = new JNI_AMPV.ampv_FileListCallback() {

                    @Override
                    public int onGetFileCount(int userData) {
                        if (mFileListCallback != null) {
                            return mFileListCallback.onGetFileCount(userData);
                        }
                        return 0;
                    }

                    @Override
                    public String onGetFileName(int site, int userData) {
                        if (mFileListCallback != null) {
                            return mFileListCallback.onGetFileName(site, userData);
                        }
                        return null;
                    }

                    @Override
                    public int onGetCurretIndex(int userData) {
                        if (mFileListCallback != null) {
                            return mFileListCallback.onGetCurretIndex(userData);
                        }
                        return 0;
                    }

                };
                LogUtils.LOG(4,"QuickView set mOrientation=" + mOrientation);

                if(mReviewHolder == null)
                    return;

                // Mode 0 is passed for viewer use and 1 for quickview, following mIsViewingImage
                // at this moment.
                JNI_AMPV.ampv_init(mhAMPV, mReviewHolder.getSurface(), mReviewWidth,
                        mReviewHeight, mOrientation,
                        mIsViewingImage ? 0 : 1,
                        mPackageName, mcachePath, Build.VERSION.SDK_INT);
                JNI_AMPV.ampv_setCallbacks(mhAMPV,
                        qvNotifyCallback,
                        fileListCallback,
                        getItemIdCallback,
                        mhAMPV);
                loadAMPVFileList();

                // Starts the data thread for this handle; uninitAMPV clears the field so the next
                // instance gets a new thread.
                if (mDataThread == null) {
                    mDataThread = new DataThread(mhAMPV);
                    mDataThread.start();
                }

                // Starts the self-rescheduling render loop handled in AMPVHandler.
                mAMPVHandler.sendEmptyMessage(MSG_DO_STEP);

            } else {
                mEGLManager.suspendEGL();
                mEGLManager.uninitEGL();
            }
        }
        LogUtils.LOG(4, "QuickView initAMPV ---->");
    }
    /**
     * Stops the data thread before the handle it was built with is destroyed, then tears down EGL
     * and zeroes the handle. With no instance it only resets the index and browsing fields. The
     * next image callback after re-creation will therefore report its index.
     */
    private void uninitAMPV()
    {
        LogUtils.LOG(4, "QuickView uninitAMPV <----");
        if (mDataThread != null)
        {
            mDataThread.stopThread();
            mDataThread = null;
        }
        if(mhAMPV != 0)
        {
            LogUtils.LOG(4, "QuickView uninitAMPV ampv_destroy");
            Log.d("QuickView", "---ampv_destroy begin!---");
            JNI_AMPV.ampv_destroy(mhAMPV);
            Log.d("QuickView", "---ampv_destroy end!---");
            mEGLManager.suspendEGL();
            mEGLManager.uninitEGL();
            mhAMPV = 0;
        }
        mCurIndex = -1;
        mbBrowsing = false;
        LogUtils.LOG(4, "QuickView uninitAMPV ---->");
    }

    /**
     * Returns 1 when no instance exists; otherwise returns whatever the native loader returns.
     */
    private int loadAMPVFileList()
    {
        int res = 1;
        if (mhAMPV != 0)
        {
            LogUtils.LOG(4, "QuickView loadAMPVFileList ");
            res = JNI_AMPV.ampv_loadFileList(mhAMPV);
        }
        return res;
    }
    /**
     * Called by the native side. Every case returns 0 because res is never changed. Refresh and
     * reached-bound are posted to the main thread through mUiHandler, while dragging calls IBase
     * directly on the calling thread. Only image ready and dragging reach the index check at the
     * end.
     */
    private int handleAMPVCallback(int msg, int param1, int param2, int userData)
    {
        int res = 0;
        switch (msg) {
            case 8192: // image ready
                LogUtils.LOG(4, "QuickView AMPV_MSG_IMAGE_READY lParam = " + param1);
                break;
            case 8193: // dragging
                LogUtils.LOG(4, "QuickView AMPV_MSG_DRAGGING lParam = " + param1);
                if (mIBase != null) mIBase.onNotify(CAMAPP_NOTIFY_AMPV_DRAGGING, param1);
                break;
            case 8195: // image closed
                LogUtils.LOG(4, "QuickView AMPV_MSG_IMAGE_CLOSED lParam = " + param1);
                return res;
            case 8197: // thumbnail ready
                LogUtils.LOG(4, "QuickView AMPV_MSG_THUMB_READY lParam = " + param1);
                return res;
            case 8198: // refresh image
            {
                Message msgIR = new Message();
                msgIR.what = CAMAPP_NOTIFY_AMPV_REFRESH;
                // Reports the last known index, which is -1 right after updateItem or uninitAMPV.
                msgIR.obj = new Integer(mCurIndex);
                mUiHandler.sendMessage(msgIR);
                return res;
            }
            case 8199: // reached bound
            {
                Message msgIR = new Message();
                msgIR.what = CAMAPP_NOTIFY_AMPV_REACH_BOUDND;
                msgIR.obj = new Integer(param1);
                mUiHandler.sendMessage(msgIR);
                return res;
            }
            default:
                return res;
        }

        // Image ready and dragging both report a change of the current image
        JNI_AMPV.ampv_getState(mhAMPV, mState);
        // For example, the index moving from 3 to 4 sets mCurIndex to 4 and posts IMAGE_READY with
        // 4. A repeat report of 4 posts nothing.
        if (mState.mImgIndex != mCurIndex) {
            mCurIndex = mState.mImgIndex;
            LogUtils.LOG(4, "QuickView mCurIndex = " + mCurIndex);
            Message msgIR = new Message();
            msgIR.what = CAMAPP_NOTIFY_AMPV_IMAGE_READY;
            msgIR.obj = new Integer(mCurIndex);
            mUiHandler.sendMessage(msgIR);

            // Sends INIT only on the first index change after init; onResume does not set the flag
            // again.
            if (mbInitialized)
            {
            	mbInitialized = false;
            	mUiHandler.sendEmptyMessage(CAMAPP_NOTIFY_AMPV_INIT);
            }
        }
        return res;
    }
    /**
     * Returns true for double tap and for single tap confirmed, false for every other code.
     */
    private boolean handleGestureCallback(int msg, int x, int y, int modifier)
    {
        boolean res = false;
        switch (msg) {
            case 1: // double tap
                LogUtils.LOG(4, "QuickView onGestureCallback Double_Tap iszoomed:" + isZoomed());
                // In quickview mode a double tap is consumed without any zoom.
                if(mIsViewingImage){
                    int zr = 0;
                    // Marks the gesture so that the touch-up that follows is not sent as
                    // MSG_TOUCH_UP.
                    mTouchOpt = GESTURE_DOUBLE_TAP;
                    // A zoomed image gets -15. Otherwise the target depends on the current zoom:
                    // 8000 gives 10000, and 12000 gives 20000.
                    if (isZoomed()) {
                        zr = -15;
                    } else {
                        MQuickViewInfo state = new MQuickViewInfo();
                        JNI_AMPV.ampv_getState(mhAMPV, state);
                        zr = state.mZoom >= 10000 ? 10000 * 2 : 10000;
                    }
                    LogUtils.LOG(4, "QuickView onGestureCallback Double_Tap AMPV_CMD_Async_Zoom:" + zr);
                    Message msgzoom = new Message();
                    msgzoom.what = MSG_ASYNC_ZOOM;
                    msgzoom.obj = zr;
                    // Screen coordinates become surface coordinates by subtracting the offset.
                    msgzoom.arg1 = x - mOffsetX;
                    msgzoom.arg2 = y - mOffsetY;
                    mAMPVHandler.sendMessage(msgzoom);
                    mWaitForAMPV.block();
                    mWaitForAMPV.close();
                }
                res = true;
                break;
            case 4: // single tap confirmed
                LogUtils.LOG(4, "QuickView onGestureCallback single tap confirmed");
                // Notifies the host directly on the calling thread rather than through mUiHandler.
                mIBase.onNotify(CAMAPP_NOTIFY_AMPV_SINGLE_TAP, null);
                res = true;
                break;
            default:
                break;
        }
        return res;
    }
    /**
     * Always returns false. With rotation enabled it only records baselines, leaving
     * classification to the move handler. Without it the gesture is a zoom from the start.
     */
    private boolean handleMultiTouchBegin(TouchEventDetector detector)
    {
        LogUtils.LOG(4, "QuickView OnMultiTouchBegin");
        boolean bRet = false;
        if(mIsMultiTouchRotateEnabled){
            mRotateDirection = detector.getRotateDirection();
            mCurrentSpan = detector.getCurrentSpan();
        }else{
            mTouchOpt = MULTI_TOUCH_ZOOM;
        }
        return bRet;
    }
    /**
     * Resets only in viewer mode; quickview mode never sets these fields in the move handler.
     */
    private void handleMultiTouchEnd(TouchEventDetector detector)
    {
        LogUtils.LOG(4, "QuickView OnMultiTouchEnd");
        if(mIsViewingImage){
            mTouchOpt = 0;
            mbRotateFlag = false;
        }
        return;
    }
    /**
     * In quickview mode every move is consumed without action. A non-zoomed image picks rotate or
     * zoom once per gesture, while a zoomed image always zooms, so it cannot be rotated.
     */
    private boolean handleMultiTouchNext(TouchEventDetector detector)
    {
        boolean bRet = !mIsViewingImage;

        if(bRet) return bRet;

        int rotate = 0;
        Message msg = null;
        if(mIsMultiTouchRotateEnabled){
            // For example, a begin direction of 30 and a current direction of 18 give 12, which
            // reaches the threshold and selects rotation. Rotation stays 0 when rotation is
            // disabled.
            rotate = mRotateDirection - detector.getRotateDirection();
        }

        if (!mbRotateFlag && !mbBrowsing) {
            if (!isZoomed()) {
                if (mTouchOpt == 0) {
                    if (Math.abs(rotate) >= MULTI_TOUCH_ROTATE_THRESHOLD) {
                        mTouchOpt = MULTI_TOUCH_ROTATE;
                    } else if (detector.getCurrentSpan()/mCurrentSpan >= MULTI_TOUCH_ZOOM_THRESHOLD) {
                        mTouchOpt = MULTI_TOUCH_ZOOM;
                    }
                }
            } else {
                mTouchOpt = MULTI_TOUCH_ZOOM;
            }

            switch (mTouchOpt) {
                case MULTI_TOUCH_ROTATE:
                    if (rotate < 0) {
                        // Negative differences wrap into 0..359, so -12 becomes 348.
                        rotate = 360 + rotate;
                    }
                    LogUtils.LOG(4, "QuickView rotate:" + rotate);
                    bRet = true;
                    msg = new Message();
                    msg.what = MSG_ROTATE_IMAGE;
                    msg.obj = rotate;
                    msg.arg1 = detector.getCenterX() - mOffsetX;
                    msg.arg2 = detector.getCenterY() - mOffsetY;
                    mAMPVHandler.sendMessage(msg);
                    mWaitForAMPV.block();
                    mWaitForAMPV.close();
                    break;
                case MULTI_TOUCH_ZOOM:
                    float zoom = detector.getZoomScale();
                    // Zoom out is allowed only when not fit-in, and zoom in only below 20000. For
                    // example, a state zoom of 10000 with scale 1.004 gives 10040: a change of 40,
                    // so nothing is sent. Scale 1.01 gives 10100, which is sent. The move counts
                    // as consumed whenever the scale is not 1, even if nothing is sent.
                    if (zoom != 1.0f) {
                        MQuickViewInfo state = new MQuickViewInfo();
                        JNI_AMPV.ampv_getState(mhAMPV, state);
                        int state_zoom = state.mZoom;
                        if ((zoom < 1.0f && !state.mbIsFitIn) || (zoom > 1.0f && state_zoom < 2 * 10000)) {
                            int zoomlevel = (int) (state_zoom * zoom);
                            LogUtils.LOG(4, "QuickView JNI_AMPV.AMPV_CMD_Zoom, zoomlevel = " + zoomlevel + "mState.mbIsFitIn" + state.mbIsFitIn);
                            if ((zoom > 1.0f && (zoomlevel - state_zoom) > 50) || (zoom < 1.0f && (state_zoom - zoomlevel) > 50)) {
                                msg = new Message();
                                msg.what = MSG_ZOOM;
                                msg.obj = zoomlevel;
                                msg.arg1 = detector.getCenterX() - mOffsetX;
                                msg.arg2 = detector.getCenterY() - mOffsetY;
                                mAMPVHandler.sendMessage(msg);
                                mWaitForAMPV.block();
                                mWaitForAMPV.close();
                            }
                        }
                        bRet = true;
                    }
                    break;
                default:
                    break;
            }
        } else {
            LogUtils.LOG(4, "QuickView handleMultiTouchNext mbBrowsing " + mbBrowsing);
        }

        return bRet;
    }
    /**
     * Forwards a press in surface coordinates and blocks until the AMPV thread has processed it.
     */
    private void handleSingleTouchDown(int x, int y)
    {
    	LogUtils.LOG(4, "QuickView onSingleKeyDown: x = " + x +", y = " + y);
        Message msg = new Message();
        msg.what = MSG_TOUCH_DOWN;
        msg.obj = 0;
        msg.arg1 = x - mOffsetX;
        msg.arg2 = y - mOffsetY;
        mAMPVHandler.sendMessage(msg);
        mWaitForAMPV.block();
        mWaitForAMPV.close();
    }
    private void handleSingleTouchMove(int x, int y)
    {
        Message msg = new Message();
        msg.what = MSG_TOUCH_MOVE;
        msg.obj = 0;
        msg.arg1 = x - mOffsetX;
        msg.arg2 = y - mOffsetY;
        mAMPVHandler.sendMessage(msg);
        mWaitForAMPV.block();
        mWaitForAMPV.close();
    }
    /**
     * Skips the native touch-up after a double tap. The operation is reset either way, so the next
     * tap is handled normally.
     */
    private void handleSingleTouchUp(int x, int y)
    {
    	LogUtils.LOG(4, "QuickView onSingleKeyUp: x = " + x +", y = " + y);
    	if(mTouchOpt != GESTURE_DOUBLE_TAP)
    	{
	        Message msg = new Message();
	        msg.what = MSG_TOUCH_UP;
	        msg.obj = 1;
	        msg.arg1 = x - mOffsetX;
	        msg.arg2 = y - mOffsetY;
	        mAMPVHandler.sendMessage(msg);
	        mWaitForAMPV.block();
	        mWaitForAMPV.close();
    	}
    	mTouchOpt = 0;
    }
    /**
     * Runs on mAMPVThread and maps each message to one native call. Every message except
     * MSG_DO_STEP opens mWaitForAMPV afterwards through mIPD.
     */
    public class AMPVHandler extends Handler {
        public AMPVHandler(Looper looper) {
            super(looper);
        }
        
        public void handleMessage(Message msg) {
            boolean autoExit = true;
            switch(msg.what) {
                case QuickView.MSG_INIT:
                    initAMPV();
                    break;
                case QuickView.MSG_DO_STEP:
                    if (mhAMPV != 0) {
                        int ret = JNI_AMPV.ampv_doStep(mhAMPV);
                        // The frame is presented only when ampv_doStep returns 0, but the next
                        // step is scheduled either way.
                        if (ret == 0) {
                            mEGLManager.swapBuffers();
                        }
                        // Repeats every 5 ms while a handle exists. When mhAMPV becomes zero, the
                        // branch below returns without rescheduling, ending the loop.
                        mAMPVHandler.sendEmptyMessageDelayed(QuickView.MSG_DO_STEP, 5);
                        autoExit = false;
                    } else {
                        // Returns without opening the condition variable, matching the rule that
                        // nobody waits on MSG_DO_STEP.
                        return;
                    }
                    break;
                case QuickView.MSG_UNINIT:
                    uninitAMPV();
                    break;
                case QuickView.MSG_ROTATE_SCREEN:
                    // mRes is stored before mIPD opens the condition variable, so rotateScreen
                    // reads the finished value.
                    mRes = JNI_AMPV.ampv_handleCommand(mhAMPV, 4105, (Integer)msg.obj, msg.arg1, msg.arg2);
                    break;
                case QuickView.MSG_ASYNC_ZOOM:
                    JNI_AMPV.ampv_handleCommand(mhAMPV, 4100, (Integer)msg.obj, msg.arg1, msg.arg2);
                    break;
                case QuickView.MSG_ZOOM:
                    JNI_AMPV.ampv_handleCommand(mhAMPV, 4099, (Integer)msg.obj, msg.arg1, msg.arg2);
                    break;
                case QuickView.MSG_TOUCH_DOWN:
                    JNI_AMPV.ampv_handleCommand(mhAMPV, 4096, (Integer)msg.obj, msg.arg1, msg.arg2);
                    break;
                case QuickView.MSG_TOUCH_MOVE:
                    JNI_AMPV.ampv_handleCommand(mhAMPV, 4097, (Integer)msg.obj, msg.arg1, msg.arg2);
                    break;
                case QuickView.MSG_TOUCH_UP:
                    JNI_AMPV.ampv_handleCommand(mhAMPV, 4098, (Integer)msg.obj, msg.arg1, msg.arg2);
                    break;
                case QuickView.MSG_ROTATE_IMAGE:
                    JNI_AMPV.ampv_handleCommand(mhAMPV, 4106, (Integer)msg.obj, msg.arg1, msg.arg2);
                    break;
                case QuickView.MSG_ZOOM_IN:
                    JNI_AMPV.ampv_handleCommand(mhAMPV, 4101, (Integer)msg.obj, msg.arg1, msg.arg2);
                    break;
                case QuickView.MSG_ZOOM_OUT:
                    JNI_AMPV.ampv_handleCommand(mhAMPV, 4102, (Integer)msg.obj, msg.arg1, msg.arg2);
                    break;
                case QuickView.MSG_UPDATE_ITEM:
                    JNI_AMPV.ampv_updateItem(mhAMPV, msg.arg1, msg.arg2);
                    break;
                case QuickView.MSG_PREVIOUS_FILE:
                    JNI_AMPV.ampv_previousFile(mhAMPV);
                    break;
                case QuickView.MSG_NEXT_FILE:
                    JNI_AMPV.ampv_nextFile(mhAMPV);
                    break;
                default:
                    break;
            }
            // Wakes the caller blocked in block() for this message.
            if (autoExit) mIPD.onProcessDone(msg.what);
        }
    }

    /**
     * Implemented by the host to provide the file list to the AMPV
     * instance.
     */
    public interface FileListCallback
    {
        /**
         * Called from native code through the adapters in initAMPV, which pass the userData value
         * through unchanged.
         */
        public int onGetFileCount(int UserData);
        public int onGetCurretIndex(int UserData);
        public String onGetFileName(int site, int UserData);
        public int onGetItemIDCallback(int site, int UserData);
    }

}
