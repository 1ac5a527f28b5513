package com.arcsoft.arcnote.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * SeekBar standing upright, its maximum at the top. The bar is laid out and drawn as a
 * horizontal one turned a quarter counter-clockwise, so its padding left/right runs along the
 * height. Its listener gets the bar itself as source.
 */
public class VerticalSeekBar extends SeekBar {
    public interface OnSeekBarChangeListener {
        void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(VerticalSeekBar seekBar);

        void onStopTrackingTouch(VerticalSeekBar seekBar);
    }

    private OnSeekBarChangeListener mListener;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        mListener = listener;
    }

    @Override
    public synchronized void setProgress(int progress) {
        updateProgress(progress, false);
    }

    /**
     * The listener hears of a change whether it comes from a touch or from code, as with SeekBar.
     */
    private void updateProgress(int progress, boolean fromUser) {
        int old = getProgress();
        super.setProgress(progress);
        // The thumb is placed from the turned size; the superclass placed it from the upright one.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
        if (mListener != null && getProgress() != old) {
            mListener.onProgressChanged(this, getProgress(), fromUser);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this);
                }
                trackTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    trackTouch(event);
                }
                setPressed(false);
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this);
                }
                break;
        }
        return true;
    }

    /**
     * The touch height within the track sets the progress: the bottom end is 0, the top end max.
     */
    private void trackTouch(MotionEvent event) {
        int track = getHeight() - getPaddingLeft() - getPaddingRight();
        float fromBottom = getHeight() - getPaddingLeft() - event.getY();
        float ratio = track > 0 ? Math.max(0f, Math.min(1f, fromBottom / track)) : 0f;
        updateProgress(Math.round(ratio * getMax()), true);
    }
}
