package com.arcsoft.arcnote.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ImageView;

/**
 * ImageView whose content is drawn turned about its centre, so icons stay upright while the
 * screen keeps one orientation. The drawable is kept as set.
 */
public class RotateImageView extends ImageView {
    private int mDegree;

    public RotateImageView(Context context) {
        super(context);
    }

    /**
     * degree is how far the device is turned clockwise (0, 90, 180 or 270); the content is turned
     * back by it.
     */
    public void setDegree(int degree) {
        mDegree = degree;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.rotate(-mDegree, getWidth() / 2f, getHeight() / 2f);
        super.onDraw(canvas);
        canvas.restore();
    }
}
