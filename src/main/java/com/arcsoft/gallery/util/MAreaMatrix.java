/*
 * Converts rectangles between camera driver coordinates, which span -1000 to 1000, and view pixel
 * coordinates. The setters store mirror, orientation and view size and mark the state as changed.
 * The next map call then rebuilds a driver-to-UI matrix and its inverse through update().
 * map2UIRect uses the forward matrix and map2DriverRect uses the inverse, both rewriting the given
 * Rect in place. Both return false until setSize has received positive dimensions.
 */
package com.arcsoft.gallery.util;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import com.arcsoft.gallery.common.Log;

public class MAreaMatrix {
    private static final String TAG = "MAreaMatrix ";

    private int mWidth = 0;
    private int mHeight = 0;
    private int mOrientation = 0;
    private boolean mMirror = false;

    private Matrix mMatrix = null;
    /**
     * Inverse of mMatrix, mapping view coordinates back to driver coordinates.
     */
    private Matrix mRevertMatrix = null;

    /**
     * Set by any setter that changes a value; update() rebuilds both matrices only while this is
     * true.
     */
    private boolean mChanged = false;

    public MAreaMatrix() {
        mMatrix = new Matrix();
        mRevertMatrix = new Matrix();
    }
    
    @Override
    public String toString() {
        String info = new String("MAreaMatrix:  w= "+mWidth+" h= "+ mHeight +" ori= "+mOrientation + " mirror= "+mMirror);
        return info;
    }

    public void setMirror(boolean bMirror) {
        if (mMirror != bMirror) {
            mMirror = bMirror;
            mChanged = true;
        }
    }

    public boolean getMirror() {
        return mMirror;
    }

    public void setOrientation(int ori) {
        if (mOrientation != ori) {
            mOrientation = ori;
            mChanged = true;

        }
    }

    public int getOrientation() {
        return mOrientation;
    }

    public void setSize(int w, int h) {
        if (mWidth != w || mHeight != h) {
            mWidth = w;
            mHeight = h;
            mChanged = true;
        }
    }

    // Maps a UI rect, scaled by areaMultiple, into driver coordinates
    public boolean map2DriverRect(Rect rc, float areaMultiple) {
        // In a 1000x800 view with no mirror and 0 degrees, rc (100,100,200,200) with areaMultiple
        // 2 becomes (50,50,250,250) after scaling and clamping. That maps to driver rect
        // (-900,-875,-500,-375).
        if (rc == null || !update())
            return false;

        int centerX = (rc.left + rc.right) / 2;
        int centerY = (rc.top + rc.bottom) / 2;
        int width = (int) (rc.width() * areaMultiple);
        int height = (int) (rc.height() * areaMultiple);

        // The scaled size is capped at the view size, which keeps the clamp ranges below
        // non-negative.
        if (width > mWidth)
            width = mWidth;
        if (height > mHeight)
            height = mHeight;

        int left = clamp(centerX - width / 2, 0, mWidth - width);
        int top = clamp(centerY - height / 2, 0, mHeight - height);

        RectF rectF = new RectF(left, top, left + width, top + height);

        // The result is rounded to whole units and overwrites rc.
        mRevertMatrix.mapRect(rectF);
        rectFToRect(rectF, rc);

        return true;
    }

    // Maps a driver rect into UI coordinates
    public boolean map2UIRect(Rect rc) {
        // In a 1000x800 view with no mirror and 0 degrees, driver rect (-100,-100,100,100) keeps
        // its size and position and maps to view rect (450,360,550,440).
        if (rc == null || !update())
            return false;

        final int CAMERA_WIDTH = 2000;
        final int CAMERA_HEIGHT = 2000;
        final int CAMERA_MARGIN = 1000;

        int centerX = (rc.left + rc.right) / 2;
        int centerY = (rc.top + rc.bottom) / 2;
        int width = rc.width();
        int height = rc.height();

        // Width and height are capped at 1000 driver units before the edges are clamped.
        if (width > CAMERA_MARGIN) {
            width = CAMERA_MARGIN;
        }
        if (height > CAMERA_MARGIN) {
            height = CAMERA_MARGIN;
        }

        int left = clamp(centerX - width / 2, -CAMERA_MARGIN, CAMERA_WIDTH
                - width);
        int top = clamp(centerY - height / 2, -CAMERA_MARGIN, CAMERA_HEIGHT
                - height);

        RectF rectF = new RectF(left, top, left + width, top + height);
        mMatrix.mapRect(rectF);
        rectFToRect(rectF, rc);

        return true;
    }

    /**
     * Returns false while either dimension is zero or negative, so both map methods fail until
     * setSize gets positive values.
     */
    private boolean update() {
        if (mWidth <= 0 || mHeight <= 0) {
            return false;
        }
        if (mChanged) {
            mMatrix.reset();
            mRevertMatrix.reset();
            prepareMatrix(mMatrix, mMirror, mOrientation, mWidth, mHeight);
            mMatrix.invert(mRevertMatrix);
            mChanged = false;
        }

        return true;
    }

    public static int clamp(int x, int min, int max) {
        if (x > max)
            return max;
        if (x < min)
            return min;
        return x;
    }

    public static void dumpRect(RectF rect, String s) {
        Log.v(TAG, s + "=(" + rect.left + "," + rect.top + "," + rect.right
                + "," + rect.bottom + ")");
    }

    /**
     * Each edge is rounded independently with Math.round, so halves round up.
     */
    public static void rectFToRect(RectF rectF, Rect rect) {
        rect.left = Math.round(rectF.left);
        rect.top = Math.round(rectF.top);
        rect.right = Math.round(rectF.right);
        rect.bottom = Math.round(rectF.bottom);
    }

    /**
     * Builds the driver-to-UI mapping as post-concatenated steps: mirror x, rotate by
     * displayOrientation degrees about the origin, scale the 2000-unit span to the view size, then
     * move the origin to the view centre. For example, in a 1000x800 view at 0 degrees, driver
     * (1000,1000) goes to (500,400) and then to (1000,800).
     */
    public static void prepareMatrix(Matrix matrix, boolean mirror,
            int displayOrientation, int viewWidth, int viewHeight) {
        matrix.setScale(mirror ? -1 : 1, 1);
        matrix.postRotate(displayOrientation);
        // Camera driver coordinates range from (-1000, -1000) to (1000, 1000).
        // UI coordinates range from (0, 0) to (viewWidth-1, viewHeight-1).
        matrix.postScale(viewWidth / 2000f, viewHeight / 2000f);
        matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
    }
}
