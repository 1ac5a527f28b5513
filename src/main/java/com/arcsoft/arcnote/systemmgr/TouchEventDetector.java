package com.arcsoft.arcnote.systemmgr;

import android.view.MotionEvent;

/**
 * Turns touches into one-finger down/move/up and two-finger begin/next/end. A gesture that
 * becomes two-finger stays so until every finger is up: a finger left after it ends gives no
 * single-finger calls, and a second finger put down again begins anew. The two-finger values are
 * read from the first two pointers.
 */
public class TouchEventDetector {
    public interface TouchEventCallback {
        boolean OnMultiTouchBegin(TouchEventDetector detector);

        boolean OnMultiTouchNext(TouchEventDetector detector);

        void OnMultiTouchEnd(TouchEventDetector detector);

        void onSingleTouchDown(int x, int y);

        void onSingleTouchMove(int x, int y);

        void onSingleTouchUp(int x, int y);
    }

    private static final int STATE_NONE = 0;
    private static final int STATE_SINGLE = 1;
    private static final int STATE_MULTI = 2;
    private static final int STATE_MULTI_ENDED = 3;

    private final TouchEventCallback mCallback;
    private int mState = STATE_NONE;
    private float mCurrentSpan;

    public TouchEventDetector(TouchEventCallback callback) {
        mCallback = callback;
    }

    /**
     * True for every single-finger event, so the view keeps getting the gesture; two-finger
     * events return what the callback returns.
     */
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mState = STATE_SINGLE;
                mCallback.onSingleTouchDown(x, y);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2
                        && (mState == STATE_SINGLE || mState == STATE_MULTI_ENDED)) {
                    mState = STATE_MULTI;
                    measure(event);
                    return mCallback.OnMultiTouchBegin(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mState == STATE_MULTI) {
                    measure(event);
                    return mCallback.OnMultiTouchNext(this);
                } else if (mState == STATE_SINGLE) {
                    mCallback.onSingleTouchMove(x, y);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerCount() == 2 && mState == STATE_MULTI) {
                    mState = STATE_MULTI_ENDED;
                    mCallback.OnMultiTouchEnd(this);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mState == STATE_SINGLE) {
                    mCallback.onSingleTouchUp(x, y);
                }
                mState = STATE_NONE;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mState == STATE_MULTI) {
                    mCallback.OnMultiTouchEnd(this);
                }
                mState = STATE_NONE;
                break;
        }
        return true;
    }

    private void measure(MotionEvent event) {
        float dx = event.getX(1) - event.getX(0);
        float dy = event.getY(1) - event.getY(0);
        mCurrentSpan = (float) Math.hypot(dx, dy);
    }

    /**
     * Distance between the two fingers, in pixels.
     */
    public float getCurrentSpan() {
        return mCurrentSpan;
    }
}
