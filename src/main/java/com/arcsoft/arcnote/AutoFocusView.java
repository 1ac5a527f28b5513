/*
 * Draws a one-colour rectangular frame around the whole view, on top of whatever the rotating
 * image view draws. The frame is white, green or red according to the mode passed to setMode.
 * onLayout records the size that onDraw uses.
 */
package com.arcsoft.arcnote;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;

import com.arcsoft.arcnote.widget.RotateImageView;

public class AutoFocusView extends RotateImageView {
    /**
     * Mode values accepted by setMode.
     */
    public static int AUTO_FOCUS_NORMAL = 0;
    public static int AUTO_FOCUS_SUCCESS = 1;
    public static int AUTO_FOCUS_FAIL = 2;
    
    private Paint mPaint = null;
    private Canvas mCanvas = null;
    private  int mWidth = 0;
    private int mHight = 0;
    
    public AutoFocusView(Context context) {
        super(context);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(3.0f);
    }   
    
    /**
     * An unknown mode keeps the current colour but still asks for a redraw.
     */
    public void setMode(int mode) {
        if (mode == AUTO_FOCUS_NORMAL) {
            mPaint.setColor(Color.WHITE);
        } else if(mode == AUTO_FOCUS_SUCCESS) {
            mPaint.setColor(Color.GREEN);
        } else if(mode == AUTO_FOCUS_FAIL) {
            mPaint.setColor(Color.RED);
        }
        invalidate();
    }
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Turns on anti-aliasing and bitmap filtering for the whole canvas, so the frame lines and
        // any image drawn by the parent are smoothed.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        // Four lines trace the top, right, bottom and left edges, in that order, from the size
        // recorded in onLayout.
        canvas.drawLine(0, 0, mWidth, 0, mPaint);
        canvas.drawLine(mWidth, 0, mWidth, mHight, mPaint);
        canvas.drawLine(mWidth, mHight, 0, mHight, mPaint);
        canvas.drawLine(0, mHight, 0, 0, mPaint);
   }   
    
    @Override
    public void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        // Size is taken from the layout bounds; it stays 0 until the first layout, so an earlier
        // draw produces no visible frame.
        mWidth = right - left;
        mHight = bottom -top;
        super.onLayout(changed, left, top, right, bottom);
    }
   
}
