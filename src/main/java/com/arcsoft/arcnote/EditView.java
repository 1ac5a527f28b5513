/*
 * Displays a page photo scaled to fit the view and lets the user edit it: drag a four-corner crop
 * quadrilateral by its corners or edge midpoints, see a magnifier around a dragged corner, and
 * preview the enhanced result inside the quad while the rest of the image is darkened. Image work
 * (loading, enhancing, rotating, rectifying, saving, animation frames) goes to an EditEngine,
 * while this view keeps the screen-side geometry. Corners live in canvas coordinates: bitmap
 * pixels shifted by offsetX/offsetY and drawn under a canvas scale of mScale. A session runs
 * initBitmap, then prepareToCrop and startCrop (reset rebuilds the engine and runs those two
 * itself), then feeds touch events to setPoints, and finishes with endCrop or save. Each committed
 * corner set is stored per quarter-turn in PointArrs and handed to the PageListItem in
 * source-image coordinates.
 */
package com.arcsoft.arcnote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.arcsoft.arcnote.utils.ScaleUtils;

/**
 * Public methods that drive the engine are synchronized on this view; onDraw, destroy and the
 * plain getters are not, so they see whatever state the last synchronized call left behind.
 */
public class EditView extends View {
    private final String tag = "EditView";

    /**
     * Layout bounds from onLayout, shifted by the parent position and inset by LAYOUT_OFFSET.
     * Touch points subtract LEFT/TOP before dividing by mScale, and getFitinScale fits the bitmap
     * into RIGHT-LEFT by BOTTOM-TOP. All four stay 0 until the first layout, so a scale computed
     * before then comes out as 0.
     */
    private int LEFT = 0;
    private int RIGHT = 0;
    private int TOP = 0;
    private int BOTTOM = 0;
    /**
     * Margin in screen pixels cut from each side of the layout box in onLayout; setOffset and
     * GetOffset add it back, in bitmap units, when centring the image.
     */
    private static final int LAYOUT_OFFSET = 26;
    /**
     * Fit-in bitmap currently shown, fetched from editEngine; crop, rotate and enhance replace it,
     * and destroy and retrieveBitmap recycle it.
     */
    private Bitmap mbmp = null;
    private String orgPath = null;
    private String savePath = null;

    private final Paint mLinePaint = new Paint();
    private final Paint mInvLinePaint = new Paint();

    /**
     * Value reported by canReset: set true after endCrop, rotate, enhance and an initBitmap
     * without enhancement, and false when initBitmap applies an enhance mode.
     */
    private boolean mbmpChanged = true;
    /**
     * Half the side of each square touch target around a handle, in bitmap units; the constructor
     * replaces this default with hitPointRadius.
     */
    private int rectOffset = 110;
    /**
     * Position of the bitmap's top-left corner inside the scaled canvas, recomputed by setOffset.
     * Every corner and midpoint includes it, and it is subtracted again before coordinates go to
     * the engine.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * Crop corners in canvas coordinates. initPoints sets pt1 top-left, pt2 bottom-left, pt3
     * bottom-right and pt4 top-right, and the edge code follows that ring: pt1-pt2 left, pt2-pt3
     * bottom, pt3-pt4 right, pt1-pt4 top.
     */
    private Point pt1;
    private Point pt2;
    private Point pt3;
    private Point pt4;
    /**
     * Edge midpoints, used as drag handles for whole edges; calMiddlePoints keeps each at the
     * integer average of its two corners.
     */
    private Point pt12;
    private Point pt23;
    private Point pt34;
    private Point pt14;

    /**
     * Canvas scale from getFitinScale, never above 1 once layout has run; onDraw scales by it so
     * all geometry can stay in bitmap units.
     */
    private float mScale = 0.0f;
    /**
     * Hit rectangles for the four corners (A to D) and the four edge midpoints; setPoints tests
     * them in a fixed order, corners before edges.
     */
    private Rect rectA = null;
    private Rect rectB = null;
    private Rect rectC = null;
    private Rect rectD = null;
    private Rect rectAB = null;
    private Rect rectCD = null;
    private Rect rectBC = null;
    private Rect rectAD = null;
    /**
     * While set, onDraw draws no crop overlay; mShowBmp separately hides the bitmap itself.
     */
    private boolean mShowAnimation = false;
    private boolean mShowBmp = true;
    /**
     * True from startCrop until endCrop or cancelCrop; setPoints ignores touches and onDraw skips
     * the overlay while it is false.
     */
    private boolean bShowCrop = false;
    /**
     * Current drag: 0 none, 1 to 4 corner pt1 to pt4, 5 edge pt1-pt2, 6 edge pt2-pt3, 7 edge
     * pt3-pt4, 8 edge pt1-pt4. onDraw shows the magnifier only for values below 5.
     */
    private int pointIndex = 0;
    private boolean pointArrsInited = false;

    /**
     * Magnifier circle radius and centre in screen pixels; drawMagnifier mirrors the centre across
     * mScreenWidth when a handle comes near the top-left.
     */
    private int mMagnifierRadius = 0;
    private int mMagnifierCenterX = 0;
    private int mMagnifierCenterY = 0;
    private int mScreenWidth = 0;
    /**
     * Sizes handed to every EditEngine this view creates.
     */
    private int mEDTORVIEWWIDTH = 0;
    private int mEDTORVIEWHEIGH = 0;

    /**
     * Page being edited: it supplies paths, rotation, enhance mode and saved crop points, and
     * receives rotation changes and new crop points.
     */
    private PageListItem mPageItem = null;
    /**
     * Set by setPreviewMode. In preview mode initBitmap loads no display bitmap, a repeat call for
     * the same page returns early, onDraw shows no overlay and autoEdit_Crop is allowed.
     */
    private boolean mbPreviewMode = false;
    /**
     * Whether the page was opened as already processed; autoEdit_Crop refuses to run while it is
     * set, and destroy clears it.
     */
    private boolean mbProcessedInPreview = false;
    private int mParentX = 0;
    private int mParentY = 0;
    /**
     * Offset from the grabbed handle to the finger at grab time, subtracted on every move so the
     * handle keeps that distance instead of jumping under the finger.
     */
    private int touchOffsetX;
    private int touchOffsetY;
    /**
     * Bitmap size reported by the engine, cached after initBitmap, rotate and replaceBitmapWithOrg
     * and returned by getBmpSizeInEngine.
     */
    private int mBmpEngWidth = 0;
    private int mBmpEngHeight = 0;
    /**
     * Owns the image data; destroy sets it to null, and most public methods then return early.
     */
    private EditEngine editEngine = null;
    /**
     * Committed crop corners for each quarter-turn, indexed by direction and then corner, in the
     * canvas coordinates that direction's layout uses. setPointArrs writes the current row and
     * derives the other three by rotating it.
     */
    private Point PointArrs[][] = {
            {new Point(), new Point(), new Point(), new Point()},
            {new Point(), new Point(), new Point(), new Point()},
            {new Point(), new Point(), new Point(), new Point()},
            {new Point(), new Point(), new Point(), new Point()}
    };
    /**
     * offsetX and offsetY recorded per direction by setOffset; changePointsOnScreenToFitInBmp
     * subtracts the pair for curDirection.
     */
    private int mOffsetArray[][] = {{0, 0}, {0, 0}, {0, 0}, {0, 0}};

    /**
     * Quarter turns applied to the page, 0 to 3; it selects the row of PointArrs, mOffsetArray and
     * mCropPointsBackup in use.
     */
    private int curDirection = 0;

    /**
     * Handle markers: drawablePt for valid corners and all midpoints, drawableInvPt for corners
     * flagged in invalidPointIndex.
     */
    private Drawable drawablePt = getResources().getDrawable(R.drawable.point);
    private Drawable drawableInvPt = getResources().getDrawable(R.drawable.point3);
    /**
     * Bit mask from UTILS.checkInvalidArea, read by the drawing code as one low-nibble bit and one
     * high-nibble bit per corner, pt1 to pt4 from bit 0 and bit 4 upward. A corner is drawn
     * invalid if either of its bits is set; an edge is dashed if either end has its low bit set or
     * both ends have their high bit set. Example: 0x30 marks pt1 and pt2 invalid and dashes edge
     * pt1-pt2, while edges pt1-pt4 and pt2-pt3 stay solid.
     */
    private int invalidPointIndex = 0;
    /**
     * Processed flag of the last initBitmap; together with the caller's flag it decides whether a
     * same-page reload in preview mode may be skipped.
     */
    private boolean mbProcessed = false;
    /**
     * Snapshot of PointArrs taken by maxCropArea so recoverCropArea can return to it; a row whose
     * eight coordinates are all zero counts as holding no snapshot.
     */
    private Point mCropPointsBackup[][] = {
            {new Point(), new Point(), new Point(), new Point()},
            {new Point(), new Point(), new Point(), new Point()},
            {new Point(), new Point(), new Point(), new Point()},
            {new Point(), new Point(), new Point(), new Point()}
    };

    /**
     * Enhanced preview shown inside the crop quad: the quad's bounding box, a copy of its corners
     * for the clip path, and the engine's enhanced bitmap for that box, all rebuilt together by
     * calPointsBounding.
     */
    private Rect boundingRect = null;
    private Point enhancePoints[] = null;
    private Bitmap clippedEnhaneBitmap = null;
    /**
     * Line y = k*x + a through the left and right edge midpoints (pt12, pt34); a dragged left or
     * right edge moves its midpoint along it. A slope of Double.MAX_VALUE marks a vertical line.
     */
    private double k_middle_h = 0;
    private double a_midlle_h = 0;
    /**
     * Same for the line through the bottom and top midpoints (pt23, pt14), used when the bottom or
     * top edge is dragged.
     */
    private double k_middle_v = 0;
    private double a_midlle_v = 0;
    /**
     * When true, the next edge grab recomputes the midpoint lines and clears it, so they stay
     * fixed during a drag; it is set again after an edge drag, a rotation, recoverCropArea,
     * maxCropArea and findCardVertex.
     */
    private boolean bRecalK = true;
    /**
     * Intercepts of the two lines through the ends of the dragged edge, parallel to its midpoint
     * line; the ends slide along them during the drag.
     */
    private double a_middle_first = 0;
    private double a_middle_sec = 0;
    /**
     * Slope of the dragged edge at grab time, kept so the edge moves parallel to itself;
     * Double.MAX_VALUE marks a vertical edge.
     */
    private double k_cur_line = 0;

    /**
     * Takes screen and magnifier geometry in pixels, the editor size for the engine, the parent's
     * position (added to the bounds in onLayout) and hitPointRadius, which becomes rectOffset.
     */
    public EditView(Context context, AttributeSet attrs, int screenWidth, int radius, int centerX, int centerY,
                    int editW, int editH, int parentX, int parentY, int hitPointRadius) {
        super(context, attrs);

        mLinePaint.setAntiAlias(true);
        mLinePaint.setColor(0xe600a8ee);
        mInvLinePaint.setAntiAlias(true);
        mInvLinePaint.setColor(0xe6cf1506);
        // Invalid edges use the same style but dashed, five on and five off.
        PathEffect effects = new DashPathEffect(new float[]{5, 5, 5, 5}, 1);
        mInvLinePaint.setPathEffect(effects);

        // Canvas.clipPath with a Region.Op, which onDraw and the magnifier rely on, is not
        // supported under hardware acceleration on older releases, so the view draws through a
        // software layer; setLayerType exists from API 11.
        if (Build.VERSION.SDK_INT >= 11) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        mScreenWidth = screenWidth;
        mMagnifierRadius = radius;
        mMagnifierCenterX = centerX;
        mMagnifierCenterY = centerY;
        mEDTORVIEWWIDTH = editW;
        mEDTORVIEWHEIGH = editH;
        mParentX = parentX;
        mParentY = parentY;
        rectOffset = hitPointRadius;
    }

    /**
     * Rebuilds the engine for the paths of the last initBitmap, with no edit cache and rotation 0,
     * so curDirection restarts at 0 too. It then re-enters crop mode at once by running
     * prepareToCrop and startCrop on the fresh bitmap.
     */
    public synchronized void reset(String workspaceName, int curItemIndex) {
        bShowCrop = false;
        curDirection = 0;
        // The previous engine and bitmaps are released before the new engine allocates its own.
        destroy();
        editEngine = new EditEngine(orgPath, savePath, null, mEDTORVIEWWIDTH, mEDTORVIEWHEIGH, true, true, true,
                PictureNoteGlobalDef.SaveWIDTH, PictureNoteGlobalDef.SaveHIDTH, workspaceName, curItemIndex, 0);
        mbmp = editEngine.getCurrentBitmap2();
        editEngine.recycleOldBmp();
        prepareToCrop();
        startCrop();
    }

    /**
     * Opens pageItem in a new engine and, outside preview mode, loads the display bitmap, enhanced
     * if enhance is positive. Returns false for a null item or when no display bitmap results; in
     * preview mode destroy has just cleared mbmp and nothing reloads it, so that path returns
     * false unless the same-page early return is taken.
     */
    public synchronized boolean initBitmap(PageListItem pageItem, String cachePath,
                                           int enhance, String workSpaceName, int itemIndex, boolean bProcessed) {
        if (pageItem == null) {
            return false;
        }
        // A repeat call for the same page in preview mode keeps the current engine, unless either
        // this load or the previous one is flagged processed.
        if (mPageItem != null && mbPreviewMode && pageItem.getID() == mPageItem.getID() && !bProcessed && !mbProcessed) {
            Log.d(tag, "InitBitmap:Same Page Item in Preview Mode!Return!");
            return true;
        }
        // Paths are kept so reset can reopen the same page later.
        orgPath = pageItem.getOrgialFilePath();
        savePath = cachePath;
        destroy();
        bShowCrop = false;
        curDirection = 0;
        mbProcessedInPreview = bProcessed;
        mPageItem = pageItem;
        // A processed page opens without its edit cache and with rotation 0; otherwise the edit
        // cache and the page's stored rotation go to the engine.
        if (bProcessed) {
            editEngine = new EditEngine(orgPath, savePath, null, mEDTORVIEWWIDTH,
                    mEDTORVIEWHEIGH, false, true, false, PictureNoteGlobalDef.SaveWIDTH,
                    PictureNoteGlobalDef.SaveHIDTH, workSpaceName, itemIndex, 0);
        } else {
            String jsEditCachePath = pageItem.getEditCachePath();
            editEngine = new EditEngine(orgPath, savePath, jsEditCachePath, mEDTORVIEWWIDTH,
                    mEDTORVIEWHEIGH, true, true, true, PictureNoteGlobalDef.SaveWIDTH,
                    PictureNoteGlobalDef.SaveHIDTH, workSpaceName, itemIndex,
                    mPageItem.getRotateDegree());
        }
        mbProcessed = bProcessed;
        if (editEngine != null) {
            Point pt = editEngine.getBmpSize();
            if (pt != null) {
                mBmpEngWidth = pt.x;
                mBmpEngHeight = pt.y;
            }
        }
        // Rotation in degrees becomes quarter turns, e.g. 270 gives 3 and 450 gives 5 % 4 = 1.
        curDirection = mPageItem.getRotateDegree() / 90;
        curDirection %= 4;

        editEngine.recycleOldBmp();
        System.gc();

        if (!mbPreviewMode) {
            // A positive enhance mode yields an enhanced bitmap and makes canReset report false
            // until something else changes the bitmap.
            if (enhance > 0) {
                mbmpChanged = false;
                Log.d(tag, "initBitmap with enhance," + "enhance :" + enhance + ",mbmpChanged:" + mbmpChanged);
                mbmp = editEngine.enhance(enhance);
            } else {
                mbmpChanged = true;
                Log.d(tag, "initBitmap ,current enhance :" + enhance + ",mbmpChanged:" + mbmpChanged);
                mbmp = editEngine.getCurrentBitmap2();
            }
            editEngine.recycleOldBmp();
        }
        if (mbmp == null) {
            return false;
        }
        // Reached only with a bitmap, so the page's enhance mode reaches the engine only on a
        // successful load.
        editEngine.setEnhanceMode(mPageItem.getEnhanceMode());
        return true;
    }

    /**
     * Runs the engine's automatic crop only in preview mode and only for pages not opened as
     * processed. The page's saved crop points are passed when it is marked cropped; otherwise null
     * is passed.
     */
    public synchronized boolean autoEdit_Crop(int rectifiedWidth, int rectifiedHeight) {
        if (mPageItem == null || editEngine == null || !mbPreviewMode || mbProcessedInPreview) {
            return false;
        }
        Point[] points = null;
        if (mPageItem.isCroped())
        {
            points = mPageItem.getCropPoints();
        }
        editEngine.autoEdit_Crop(points, rectifiedWidth, rectifiedHeight);
        return true;
    }

    /**
     * Applies the page's stored enhance mode through the engine; false when no page or engine is
     * set.
     */
    public synchronized boolean autoEdit_Enhance() {
        if (mPageItem == null || editEngine == null) {
            return false;
        }
        editEngine.autoEdit_Enhance(mPageItem.getEnhanceMode());
        return true;
    }

    /**
     * Besides storing the mode in the engine, rebuilds the enhanced preview inside the crop quad
     * so the next draw shows it.
     */
    public void updateEnhanceMode(int mode) {
        if (editEngine == null) {
            return;
        }
        editEngine.setEnhanceMode(mode);
        calPointsBounding();
    }

    /**
     * Order matters: setOffset divides by mScale, and initPoints needs the offsets. Fails only
     * when no bitmap is loaded.
     */
    public synchronized boolean prepareToCrop() {
        if (mbmp == null) {
            Log.e(tag, "error , !!! mbmp is null");
            return false;
        }
        mScale = getFitinScale(mbmp.getWidth(), mbmp.getHeight());
        setOffset();
        initPoints();
        return true;
    }

    /**
     * True unless the current bitmap came from initBitmap with a positive enhance mode and has not
     * been changed since.
     */
    public boolean canReset() {
        return mbmpChanged;
    }

    public int getOffset(boolean x) {
        return x ? offsetX : offsetY;
    }

    /**
     * Resets the corners to the bitmap's outermost pixels. Example: an 800x600 bitmap at offset
     * (10,20) gives pt1 (10,20), pt2 (10,619), pt3 (809,619), pt4 (809,20) and pt12 (10,319). Hit
     * rectangles are not rebuilt here.
     */
    private void initPoints() {
        pt1 = new Point(offsetX, offsetY);

        pt2 = new Point(offsetX, mbmp.getHeight() + offsetY - 1);

        pt3 = new Point(mbmp.getWidth() + offsetX - 1, mbmp.getHeight() + offsetY - 1);

        pt4 = new Point(mbmp.getWidth() + offsetX - 1, offsetY);

        pt12 = new Point((pt1.x + pt2.x) / 2, (pt1.y + pt2.y) / 2);
        pt34 = new Point((pt3.x + pt4.x) / 2, (pt3.y + pt4.y) / 2);
        pt23 = new Point((pt3.x + pt2.x) / 2, (pt3.y + pt2.y) / 2);
        pt14 = new Point((pt1.x + pt4.x) / 2, (pt1.y + pt4.y) / 2);
    }

    /**
     * Draws in bitmap units after scaling by mScale. The canvas is not saved or restored here, so
     * clips and scales set by the helpers carry on through the rest of the frame.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until a live bitmap exists.
        if (mbmp == null || mbmp.isRecycled()) {
            return;
        }
        canvas.scale(mScale, mScale);
        if (mShowBmp) {
            canvas.drawBitmap(mbmp, offsetX, offsetY, null);
        }

        // The overlay is drawn twice. When an enhanced preview exists, its Region.Op.REPLACE clip
        // discards the clips left by drawShadows and drawMagnifier, the preview fills the quad,
        // and the second pass puts lines, shading and magnifier back on top of it.
        if (bShowCrop && !mShowAnimation && !mbPreviewMode) {

            drawCropRegin(canvas);

            drawShadows(canvas);

            // Only corner drags (1 to 4) get a magnifier.
            if (pointIndex < 5) {
                drawMagnifier(canvas);
            }

            if (clippedEnhaneBitmap != null) {
                // With offset 0 the clip path runs exactly through the four corners in ring order.
                int offset = 0;
                Path path = new Path();
                path.moveTo(enhancePoints[0].x + offset, enhancePoints[0].y + offset);
                path.lineTo(enhancePoints[1].x + offset, enhancePoints[1].y - offset);
                path.lineTo(enhancePoints[2].x - offset, enhancePoints[2].y - offset);
                path.lineTo(enhancePoints[3].x - offset, enhancePoints[3].y + offset);
                path.lineTo(enhancePoints[0].x + offset, enhancePoints[0].y + offset);
                path.close();

                canvas.clipPath(path, Region.Op.REPLACE);
                // The preview was cut by the engine for boundingRect, so it is stretched back into
                // that box and only the part inside the quad survives the clip.
                canvas.drawBitmap(clippedEnhaneBitmap, null, boundingRect, null);
            }

            drawCropRegin(canvas);

            drawShadows(canvas);

            if (pointIndex < 5) {
                drawMagnifier(canvas);
            }
        }
    }

    public void setPreviewMode(boolean bPreview) {
        mbPreviewMode = bPreview;
    }

    /**
     * Swaps in the engine's current bitmap after recycling the shown one; editEngine must be
     * non-null.
     */
    public void retrieveBitmap() {
        if (mbmp != null) {
            mbmp.recycle();
        }
        System.gc();
        mbmp = editEngine.getCurrentBitmap2();
    }

    public void setAnimFlag(boolean bAnim) {
        mShowAnimation = bAnim;
    }

    public void setShowBmpFlag(boolean bShow) {
        mShowBmp = bShow;
    }

    public Bitmap getBitmap() {
        return mbmp;
    }

    public float getScale() {
        return mScale;
    }

    /**
     * Places the corners (detected card vertices or the full bitmap), builds all eight hit
     * rectangles and turns crop mode on. Returns false and leaves crop mode off when there is no
     * engine or setPointArrs or calPointsBounding fails.
     */
    public synchronized boolean startCrop() {
        boolean res = findCardVertex();
        if (!res) {
            return false;
        }
        rectA = getHitRect(pt1);
        rectB = getHitRect(pt2);
        rectC = getHitRect(pt3);
        rectD = getHitRect(pt4);
        rectAB = getHitRect(pt12);
        rectCD = getHitRect(pt34);
        rectBC = getHitRect(pt23);
        rectAD = getHitRect(pt14);

        bShowCrop = true;

        // A fresh crop starts with no invalid marks; setPoints recomputes the mask on the next
        // release.
        invalidPointIndex = 0;
        return true;
    }

    /**
     * Square of side 2*rectOffset centred on pt. For x below 0 the right side is pulled to
     * rectOffset, and past the bitmap's right edge the left side becomes rectOffset inside that
     * edge; for y below 0 the bottom becomes offsetY + rectOffset, and past the bottom edge the
     * top becomes rectOffset above it. Example: rectOffset 40 and pt.x -10 give left -50 and right
     * 40.
     */
    private Rect getHitRect(Point pt) {
        int left = pt.x - rectOffset, right = pt.x + rectOffset;
        int top = pt.y - rectOffset, bottom = pt.y + rectOffset;

        if (pt.x < 0) {
            right = rectOffset;
        } else if (pt.x > offsetX + mbmp.getWidth()) {
            left = offsetX + mbmp.getWidth() - rectOffset;
        }
        if (pt.y < 0) {
            bottom = offsetY + rectOffset;
        } else if (pt.y > offsetY + mbmp.getHeight()) {
            top = offsetY + mbmp.getHeight() - rectOffset;
        }
        return new Rect(left, top, right, bottom);
    }

    /**
     * Handles one touch event in crop mode. DOWN grabs a handle, MOVE drags it (or grabs one if
     * the press began elsewhere), UP commits the corners, stores them and refreshes the preview.
     * Returns the invalid-area mask on UP and 0 otherwise; only UP calls invalidate here.
     */
    public synchronized int setPoints(MotionEvent event) {
        if (!bShowCrop) {
            return 0;
        }
        // Largest valid canvas coordinates: one less than the bitmap's far edge plus the offset.
        int maxX = mbmp.getWidth() + offsetX - 1;
        int maxY = mbmp.getHeight() + offsetY - 1;
        // Screen to bitmap units. Example: LEFT 26, mScale 0.5 and event x 226 give (226 - 26) /
        // 0.5 = 400.
        int x = (int) ((event.getX() - LEFT) / mScale);
        int y = (int) ((event.getY() - TOP) / mScale);

        // Within 3 units of the far edge the position snaps onto it, so the last pixel column or
        // row stays reachable although the division truncates.
        if (Math.abs(maxX - x) <= 3) {
            x = maxX;
        }
        if (Math.abs(maxY - y) <= 3) {
            y = maxY;
        }

        // Hit tests use the raw position, while the grab offset is taken from the clamped
        // position, so a press just outside the bitmap still gives an offset to a reachable point.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int x1 = Math.max(x, offsetX);
            x1 = Math.min(x1, maxX);
            int y1 = Math.max(y, offsetY);
            y1 = Math.min(y1, maxY);
            // Tested in the order A, B, C, D and then the midpoints, so where rectangles overlap a
            // corner wins over an edge.
            if (rectA.contains(x, y)) {
                pointIndex = 1;
                touchOffsetX = x1 - pt1.x;
                touchOffsetY = y1 - pt1.y;
            } else if (rectB.contains(x, y)) {
                pointIndex = 2;
                touchOffsetX = x1 - pt2.x;
                touchOffsetY = y1 - pt2.y;
            } else if (rectC.contains(x, y)) {
                pointIndex = 3;
                touchOffsetX = x1 - pt3.x;
                touchOffsetY = y1 - pt3.y;
            } else if (rectD.contains(x, y)) {
                pointIndex = 4;
                touchOffsetX = x1 - pt4.x;
                touchOffsetY = y1 - pt4.y;
            } else if (rectAB.contains(x, y)) {
                // Left edge (pt1-pt2): its midpoint will slide along the line pt12-pt34, and its
                // ends along parallels to that line.
                pointIndex = 5;
                touchOffsetX = x1 - pt12.x;
                touchOffsetY = y1 - pt12.y;

                // The midpoint line is computed once per drag; a vertical one is stored as
                // Double.MAX_VALUE with intercept 0, because calObliqueline would divide by zero.
                if (bRecalK) {
                    if (pt12.x != pt34.x) {
                        Params param = calObliqueline(pt12, pt34);
                        k_middle_h = param.k;
                        a_midlle_h = param.a;
                    } else {
                        k_middle_h = Double.MAX_VALUE;
                        a_midlle_h = 0;
                    }
                    bRecalK = false;
                }
                // Slope of the grabbed edge, so the edge can be moved parallel to itself.
                if (pt1.x != pt2.x) {
                    Params param = calObliqueline(pt1, pt2);
                    k_cur_line = param.k;
                } else {
                    k_cur_line = Double.MAX_VALUE;
                }
                // Each end gets its own parallel: through (x0, y0) with slope k the intercept is
                // y0 - k*x0, e.g. k 0.5 and pt1 (40,100) give 80. With a vertical midline these
                // values are meaningless, but moveLine12 returns before using them.
                a_middle_first = pt1.y - k_middle_h * pt1.x;
                a_middle_sec = pt2.y - k_middle_h * pt2.x;
            } else if (rectBC.contains(x, y)) {
                pointIndex = 6;
                touchOffsetX = x1 - pt23.x;
                touchOffsetY = y1 - pt23.y;

                if (bRecalK) {
                    if (pt23.x != pt14.x) {
                        Params param = calObliqueline(pt23, pt14);
                        k_middle_v = param.k;
                        a_midlle_v = param.a;
                    } else {
                        k_middle_v = Double.MAX_VALUE;
                        a_midlle_v = 0;
                    }
                    bRecalK = false;
                }
                if (pt2.x != pt3.x) {
                    Params param = calObliqueline(pt2, pt3);
                    k_cur_line = param.k;
                } else {
                    k_cur_line = Double.MAX_VALUE;
                }
                a_middle_first = pt2.y - k_middle_v * pt2.x;
                a_middle_sec = pt3.y - k_middle_v * pt3.x;
            } else if (rectCD.contains(x, y)) {
                pointIndex = 7;
                touchOffsetX = x1 - pt34.x;
                touchOffsetY = y1 - pt34.y;

                if (bRecalK) {

                    if (pt12.x != pt34.x) {
                        Params param = calObliqueline(pt12, pt34);
                        k_middle_h = param.k;
                        a_midlle_h = param.a;
                    } else {
                        k_middle_h = Double.MAX_VALUE;
                        a_midlle_h = 0;
                    }
                    bRecalK = false;
                }
                if (pt3.x != pt4.x) {
                    Params param = calObliqueline(pt3, pt4);
                    k_cur_line = param.k;
                } else {
                    k_cur_line = Double.MAX_VALUE;
                }
                a_middle_first = pt3.y - k_middle_h * pt3.x;
                a_middle_sec = pt4.y - k_middle_h * pt4.x;
            } else if (rectAD.contains(x, y)) {
                pointIndex = 8;
                touchOffsetX = x1 - pt14.x;
                touchOffsetY = y1 - pt14.y;

                if (bRecalK) {
                    if (pt23.x != pt14.x) {
                        Params param = calObliqueline(pt23, pt14);
                        k_middle_v = param.k;
                        a_midlle_v = param.a;
                    } else {
                        k_middle_v = Double.MAX_VALUE;
                        a_midlle_v = 0;
                    }
                    bRecalK = false;
                }
                if (pt1.x != pt4.x) {
                    Params param = calObliqueline(pt1, pt4);
                    k_cur_line = param.k;
                } else {
                    k_cur_line = Double.MAX_VALUE;
                }
                a_middle_first = pt1.y - k_middle_v * pt1.x;
                a_middle_sec = pt4.y - k_middle_v * pt4.x;
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // No handle grabbed yet: a press that began outside every target picks one up once the
            // finger slides into it, with the same order and setup as on DOWN.
            if (pointIndex == 0)
            {
                int x1 = Math.max(x, offsetX);
                x1 = Math.min(x1, maxX);
                int y1 = Math.max(y, offsetY);
                y1 = Math.min(y1, maxY);
                if (rectA.contains(x, y)) {
                    pointIndex = 1;
                    touchOffsetX = x1 - pt1.x;
                    touchOffsetY = y1 - pt1.y;
                } else if (rectB.contains(x, y)) {
                    pointIndex = 2;
                    touchOffsetX = x1 - pt2.x;
                    touchOffsetY = y1 - pt2.y;
                } else if (rectC.contains(x, y)) {
                    pointIndex = 3;
                    touchOffsetX = x1 - pt3.x;
                    touchOffsetY = y1 - pt3.y;
                } else if (rectD.contains(x, y)) {
                    pointIndex = 4;
                    touchOffsetX = x1 - pt4.x;
                    touchOffsetY = y1 - pt4.y;
                } else if (rectAB.contains(x, y)) {
                    pointIndex = 5;
                    touchOffsetX = x1 - pt12.x;
                    touchOffsetY = y1 - pt12.y;

                    if (bRecalK) {
                        if (pt12.x != pt34.x) {
                            Params param = calObliqueline(pt12, pt34);
                            k_middle_h = param.k;
                            a_midlle_h = param.a;
                        } else {
                            k_middle_h = Double.MAX_VALUE;
                            a_midlle_h = 0;
                        }
                        bRecalK = false;
                    }
                    if (pt1.x != pt2.x) {
                        Params param = calObliqueline(pt1, pt2);
                        k_cur_line = param.k;
                    } else {
                        k_cur_line = Double.MAX_VALUE;
                    }
                    a_middle_first = pt1.y - k_middle_h * pt1.x;
                    a_middle_sec = pt2.y - k_middle_h * pt2.x;
                } else if (rectBC.contains(x, y)) {
                    pointIndex = 6;
                    touchOffsetX = x1 - pt23.x;
                    touchOffsetY = y1 - pt23.y;

                    if (bRecalK) {
                        if (pt23.x != pt14.x) {
                            Params param = calObliqueline(pt23, pt14);
                            k_middle_v = param.k;
                            a_midlle_v = param.a;
                        } else {
                            k_middle_v = Double.MAX_VALUE;
                            a_midlle_v = 0;
                        }
                        bRecalK = false;
                    }
                    if (pt2.x != pt3.x) {
                        Params param = calObliqueline(pt2, pt3);
                        k_cur_line = param.k;
                    } else {
                        k_cur_line = Double.MAX_VALUE;
                    }
                    a_middle_first = pt2.y - k_middle_v * pt2.x;
                    a_middle_sec = pt3.y - k_middle_v * pt3.x;
                } else if (rectCD.contains(x, y)) {
                    pointIndex = 7;
                    touchOffsetX = x1 - pt34.x;
                    touchOffsetY = y1 - pt34.y;

                    if (bRecalK) {
                        if (pt12.x != pt34.x) {
                            Params param = calObliqueline(pt12, pt34);
                            k_middle_h = param.k;
                            a_midlle_h = param.a;
                        } else {
                            k_middle_h = Double.MAX_VALUE;
                            a_midlle_h = 0;
                        }
                        bRecalK = false;
                    }
                    if (pt3.x != pt4.x) {
                        Params param = calObliqueline(pt3, pt4);
                        k_cur_line = param.k;
                    } else {
                        k_cur_line = Double.MAX_VALUE;
                    }
                    a_middle_first = pt3.y - k_middle_h * pt3.x;
                    a_middle_sec = pt4.y - k_middle_h * pt4.x;
                } else if (rectAD.contains(x, y)) {
                    pointIndex = 8;
                    touchOffsetX = x1 - pt14.x;
                    touchOffsetY = y1 - pt14.y;

                    if (bRecalK) {
                        if (pt23.x != pt14.x) {
                            Params param = calObliqueline(pt23, pt14);
                            k_middle_v = param.k;
                            a_midlle_v = param.a;
                        } else {
                            k_middle_v = Double.MAX_VALUE;
                            a_midlle_v = 0;
                        }
                        bRecalK = false;
                    }
                    if (pt1.x != pt4.x) {
                        Params param = calObliqueline(pt1, pt4);
                        k_cur_line = param.k;
                    } else {
                        k_cur_line = Double.MAX_VALUE;
                    }
                    a_middle_first = pt1.y - k_middle_v * pt1.x;
                    a_middle_sec = pt4.y - k_middle_v * pt4.x;
                }
            } else if (pointIndex > 0) {
                x -= touchOffsetX;
                y -= touchOffsetY;

                // Corner drags clamp the corner into the bitmap and rebuild its hit rectangle at
                // once.
                if (pointIndex < 5) {
                    switch (pointIndex) {
                        case 1:
                            pt1.x = Math.max(x, offsetX);
                            pt1.x = Math.min(pt1.x, maxX);
                            pt1.y = Math.max(y, offsetY);
                            pt1.y = Math.min(pt1.y, maxY);
                            rectA = new Rect(pt1.x - rectOffset, pt1.y - rectOffset, pt1.x
                                    + rectOffset, pt1.y + rectOffset);
                            break;
                        case 2:
                            pt2.x = Math.max(x, offsetX);
                            pt2.x = Math.min(pt2.x, maxX);
                            pt2.y = Math.max(y, offsetY);
                            pt2.y = Math.min(pt2.y, maxY);
                            rectB = new Rect(pt2.x - rectOffset, pt2.y - rectOffset, pt2.x
                                    + rectOffset, pt2.y + rectOffset);
                            break;
                        case 3:
                            pt3.x = Math.max(x, offsetX);
                            pt3.x = Math.min(pt3.x, maxX);
                            pt3.y = Math.max(y, offsetY);
                            pt3.y = Math.min(pt3.y, maxY);
                            rectC = new Rect(pt3.x - rectOffset, pt3.y - rectOffset, pt3.x
                                    + rectOffset, pt3.y + rectOffset);
                            break;
                        case 4:
                            pt4.x = Math.max(x, offsetX);
                            pt4.x = Math.min(pt4.x, maxX);
                            pt4.y = Math.max(y, offsetY);
                            pt4.y = Math.min(pt4.y, maxY);
                            rectD = new Rect(pt4.x - rectOffset, pt4.y - rectOffset, pt4.x
                                    + rectOffset, pt4.y + rectOffset);
                            break;
                        default:
                            break;
                    }
                    // UTILS.sortPoints may reorder the corners, and its result replaces
                    // pointIndex; the hit rectangles are then rebuilt for the new order.
                    sortPoints();
                    invalidPointIndex = UTILS.checkInvalidArea(pt1, pt2, pt3, pt4);
                    // Midpoints and their rectangles follow the moved corner.
                    calMiddlePoints();
                } else if (pointIndex < 9) {
                    // Edge drags clamp the target midpoint into the bitmap and let the matching
                    // moveLine method place both ends.
                    int xTemp = Math.max(x, offsetX);
                    xTemp = Math.min(xTemp, maxX);
                    int yTemp = Math.max(y, offsetY);
                    yTemp = Math.min(yTemp, maxY);
                    switch (pointIndex) {
                        case 5:
                            moveLine12(xTemp, yTemp);
                            break;
                        case 6:
                            moveLine23(xTemp, yTemp);
                            break;
                        case 7:
                            moveLine34(xTemp, yTemp);
                            break;
                        case 8:
                            moveLine14(xTemp, yTemp);
                            break;
                        default:
                            break;
                    }
                    // Validity is checked on sorted copies so the real corners keep their order
                    // until release, because the grab-time parallels are bound to specific
                    // corners.
                    Point tempPt1 = new Point(pt1);
                    Point tempPt2 = new Point(pt2);
                    Point tempPt3 = new Point(pt3);
                    Point tempPt4 = new Point(pt4);
                    UTILS.sortPoints(pointIndex, tempPt1, tempPt2, tempPt3, tempPt4);
                    invalidPointIndex = UTILS.checkInvalidArea(tempPt1, tempPt2, tempPt3, tempPt4);
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // After an edge drag the corners are sorted only now, and the midpoint lines are
            // re-armed for the next grab.
            if (pointIndex > 4) {
                sortPoints();
                calMiddlePoints();
                bRecalK = true;
            }
            pointIndex = 0;
            invalidPointIndex = UTILS.checkInvalidArea(pt1, pt2, pt3, pt4);

            // Commits the corners for this and the other three directions and hands them to the
            // page item; the enhanced preview is then rebuilt for the new quad.
            setPointArrs();
            calPointsBounding();
            invalidate();
            return invalidPointIndex;
        }
        return 0;
    }

    /**
     * Rebuilds the enhanced preview: the corners' bounding box clamped by UTILS to the bitmap, a
     * copy of the corners for the clip path, and the engine's enhanced bitmap for the box in
     * fit-in bitmap coordinates. Returns false without engine or bitmap, leaving the last preview
     * in place.
     */
    private boolean calPointsBounding() {
        if (editEngine == null || mbmp == null) {
            return false;
        }
        // The field is reassigned before the old preview is recycled.
        Bitmap oldBmp = clippedEnhaneBitmap;

        int maxX = mbmp.getWidth() + offsetX - 1;
        int maxY = mbmp.getHeight() + offsetY - 1;
        boundingRect = UTILS.getBoundingRect(new Point[]{new Point(pt1), new Point(pt2), new Point(pt3), new Point(pt4)},
                offsetX, offsetY, maxX, maxY);

        if (enhancePoints == null) {
            enhancePoints = new Point[]{new Point(), new Point(), new Point(), new Point()};
        }
        enhancePoints[0].x = pt1.x;
        enhancePoints[0].y = pt1.y;
        enhancePoints[1].x = pt2.x;
        enhancePoints[1].y = pt2.y;
        enhancePoints[2].x = pt3.x;
        enhancePoints[2].y = pt3.y;
        enhancePoints[3].x = pt4.x;
        enhancePoints[3].y = pt4.y;

        // Top-left and bottom-right are enough to describe the box to the engine.
        Point pts[] = {
                new Point(boundingRect.left, boundingRect.top),
                new Point(boundingRect.right, boundingRect.bottom)
        };

        Point retPts[] = changePointsOnScreenToFitInBmp(pts);

        clippedEnhaneBitmap = editEngine
                .getClippedEnhancedBitmap(retPts);

        if (oldBmp != null) {
            oldBmp.recycle();
        }
        return true;
    }

    /**
     * Restores the corners saved by maxCropArea for the current direction if that row holds any
     * non-zero coordinate, then rebuilds hit rectangles, stored arrays, preview and midpoints. The
     * snapshot is kept, so it can be restored again.
     */
    public void recoverCropArea()
    {
        if (mCropPointsBackup[curDirection][0].x != 0 || mCropPointsBackup[curDirection][0].y != 0
                || mCropPointsBackup[curDirection][1].x != 0 || mCropPointsBackup[curDirection][1].y != 0
                || mCropPointsBackup[curDirection][2].x != 0 || mCropPointsBackup[curDirection][2].y != 0
                || mCropPointsBackup[curDirection][3].x != 0 || mCropPointsBackup[curDirection][3].y != 0) {
            pt1.x = mCropPointsBackup[curDirection][0].x;
            pt1.y = mCropPointsBackup[curDirection][0].y;

            pt2.x = mCropPointsBackup[curDirection][1].x;
            pt2.y = mCropPointsBackup[curDirection][1].y;

            pt3.x = mCropPointsBackup[curDirection][2].x;
            pt3.y = mCropPointsBackup[curDirection][2].y;

            pt4.x = mCropPointsBackup[curDirection][3].x;
            pt4.y = mCropPointsBackup[curDirection][3].y;

            bRecalK = true;
            invalidPointIndex = UTILS.checkInvalidArea(pt1, pt2, pt3, pt4);
            rectA = new Rect(pt1.x - rectOffset, pt1.y - rectOffset, pt1.x + rectOffset, pt1.y + rectOffset);
            rectB = new Rect(pt2.x - rectOffset, pt2.y - rectOffset, pt2.x + rectOffset, pt2.y + rectOffset);
            rectC = new Rect(pt3.x - rectOffset, pt3.y - rectOffset, pt3.x + rectOffset, pt3.y + rectOffset);
            rectD = new Rect(pt4.x - rectOffset, pt4.y - rectOffset, pt4.x + rectOffset, pt4.y + rectOffset);
            setPointArrs();
            calPointsBounding();
            calMiddlePoints();
            invalidate();
        }
    }

    /**
     * Expands the crop to the whole bitmap after snapshotting PointArrs. If the full quad is
     * flagged invalid, the corners are put back from the snapshot, the snapshot is cleared and
     * false is returned; on success the snapshot stays for recoverCropArea.
     */
    public boolean maxCropArea() {
        if (mbmp == null) {
            return false;
        }
        int left = offsetX;
        int top = offsetY;
        int right = offsetX + mbmp.getWidth() - 1;
        int bottom = offsetY + mbmp.getHeight() - 1;
        // The snapshot comes from PointArrs, i.e. the last committed corners of all four
        // directions, not from pt1 to pt4.
        reserveCurCropArea();

        pt1.x = left;
        pt1.y = top;

        pt2.x = left;
        pt2.y = bottom;

        pt3.x = right;
        pt3.y = bottom;

        pt4.x = right;
        pt4.y = top;

        bRecalK = true;
        calMiddlePoints();
        invalidPointIndex = UTILS.checkInvalidArea(pt1, pt2, pt3, pt4);
        if (invalidPointIndex == 0) {
            rectA = new Rect(pt1.x - rectOffset, pt1.y - rectOffset, pt1.x + rectOffset, pt1.y + rectOffset);
            rectB = new Rect(pt2.x - rectOffset, pt2.y - rectOffset, pt2.x + rectOffset, pt2.y + rectOffset);
            rectC = new Rect(pt3.x - rectOffset, pt3.y - rectOffset, pt3.x + rectOffset, pt3.y + rectOffset);
            rectD = new Rect(pt4.x - rectOffset, pt4.y - rectOffset, pt4.x + rectOffset, pt4.y + rectOffset);
            setPointArrs();
            calPointsBounding();
            invalidate();
        } else {
            pt1.x = mCropPointsBackup[curDirection][0].x;
            pt1.y = mCropPointsBackup[curDirection][0].y;

            pt2.x = mCropPointsBackup[curDirection][1].x;
            pt2.y = mCropPointsBackup[curDirection][1].y;

            pt3.x = mCropPointsBackup[curDirection][2].x;
            pt3.y = mCropPointsBackup[curDirection][2].y;

            pt4.x = mCropPointsBackup[curDirection][3].x;
            pt4.y = mCropPointsBackup[curDirection][3].y;

            resetCropPointsBackup();
            return false;
        }
        return true;
    }

    /**
     * Zeroes every snapshot row, which recoverCropArea then treats as empty.
     */
    private void resetCropPointsBackup() {
        mCropPointsBackup[0][0].x = 0;
        mCropPointsBackup[0][0].y = 0;
        mCropPointsBackup[0][1].x = 0;
        mCropPointsBackup[0][1].y = 0;
        mCropPointsBackup[0][2].x = 0;
        mCropPointsBackup[0][2].y = 0;
        mCropPointsBackup[0][3].x = 0;
        mCropPointsBackup[0][3].y = 0;
        mCropPointsBackup[1][0].x = 0;
        mCropPointsBackup[1][0].y = 0;
        mCropPointsBackup[1][1].x = 0;
        mCropPointsBackup[1][1].y = 0;
        mCropPointsBackup[1][2].x = 0;
        mCropPointsBackup[1][2].y = 0;
        mCropPointsBackup[1][3].x = 0;
        mCropPointsBackup[1][3].y = 0;
        mCropPointsBackup[2][0].x = 0;
        mCropPointsBackup[2][0].y = 0;
        mCropPointsBackup[2][1].x = 0;
        mCropPointsBackup[2][1].y = 0;
        mCropPointsBackup[2][2].x = 0;
        mCropPointsBackup[2][2].y = 0;
        mCropPointsBackup[2][3].x = 0;
        mCropPointsBackup[2][3].y = 0;
        mCropPointsBackup[3][0].x = 0;
        mCropPointsBackup[3][0].y = 0;
        mCropPointsBackup[3][1].x = 0;
        mCropPointsBackup[3][1].y = 0;
        mCropPointsBackup[3][2].x = 0;
        mCropPointsBackup[3][2].y = 0;
        mCropPointsBackup[3][3].x = 0;
        mCropPointsBackup[3][3].y = 0;
    }

    /**
     * Copies all four directions, since a rotation after maxCropArea selects another row.
     */
    private void reserveCurCropArea() {
        mCropPointsBackup[0][0].x = PointArrs[0][0].x;
        mCropPointsBackup[0][0].y = PointArrs[0][0].y;
        mCropPointsBackup[0][1].x = PointArrs[0][1].x;
        mCropPointsBackup[0][1].y = PointArrs[0][1].y;
        mCropPointsBackup[0][2].x = PointArrs[0][2].x;
        mCropPointsBackup[0][2].y = PointArrs[0][2].y;
        mCropPointsBackup[0][3].x = PointArrs[0][3].x;
        mCropPointsBackup[0][3].y = PointArrs[0][3].y;
        mCropPointsBackup[1][0].x = PointArrs[1][0].x;
        mCropPointsBackup[1][0].y = PointArrs[1][0].y;
        mCropPointsBackup[1][1].x = PointArrs[1][1].x;
        mCropPointsBackup[1][1].y = PointArrs[1][1].y;
        mCropPointsBackup[1][2].x = PointArrs[1][2].x;
        mCropPointsBackup[1][2].y = PointArrs[1][2].y;
        mCropPointsBackup[1][3].x = PointArrs[1][3].x;
        mCropPointsBackup[1][3].y = PointArrs[1][3].y;
        mCropPointsBackup[2][0].x = PointArrs[2][0].x;
        mCropPointsBackup[2][0].y = PointArrs[2][0].y;
        mCropPointsBackup[2][1].x = PointArrs[2][1].x;
        mCropPointsBackup[2][1].y = PointArrs[2][1].y;
        mCropPointsBackup[2][2].x = PointArrs[2][2].x;
        mCropPointsBackup[2][2].y = PointArrs[2][2].y;
        mCropPointsBackup[2][3].x = PointArrs[2][3].x;
        mCropPointsBackup[2][3].y = PointArrs[2][3].y;
        mCropPointsBackup[3][0].x = PointArrs[3][0].x;
        mCropPointsBackup[3][0].y = PointArrs[3][0].y;
        mCropPointsBackup[3][1].x = PointArrs[3][1].x;
        mCropPointsBackup[3][1].y = PointArrs[3][1].y;
        mCropPointsBackup[3][2].x = PointArrs[3][2].x;
        mCropPointsBackup[3][2].y = PointArrs[3][2].y;
        mCropPointsBackup[3][3].x = PointArrs[3][3].x;
        mCropPointsBackup[3][3].y = PointArrs[3][3].y;
    }

    /**
     * True when UTILS reports no flag for the current corners.
     */
    public boolean checkInvalidCropArea() {
        int flag = UTILS.checkInvalidArea(pt1, pt2, pt3, pt4);
        return flag == 0;
    }

    /**
     * Leaves crop mode and resets pt1 to pt4 to the full bitmap; PointArrs and the page item's
     * crop points are not touched.
     */
    public void cancelCrop() {
        bShowCrop = false;
        invalidPointIndex = 0;
        initPoints();
    }

    public boolean isCropping() {
        return bShowCrop;
    }

    /**
     * Rectifies the quad into a new display bitmap and leaves crop mode. Corners go to the engine
     * in fit-in bitmap coordinates, e.g. pt1 (10,20) with offset (10,20) becomes (0,0). The new
     * bitmap gets its own scale and offset; the corner fields keep their values until
     * prepareToCrop runs again.
     */
    public synchronized void endCrop() {
        if (!bShowCrop) {
            return;
        }
        editEngine.recycleOldBmp();
        System.gc();

        mbmp = editEngine.rectifyAreaAndGetBuffer(pt1.x - offsetX, pt1.y - offsetY,
                pt2.x - offsetX, pt2.y - offsetY,
                pt3.x - offsetX, pt3.y - offsetY, pt4.x
                        - offsetX, pt4.y - offsetY);
        mScale = getFitinScale(mbmp.getWidth(), mbmp.getHeight());
        setOffset();
        Log.d(tag, "initBitmap,mbmp,w:" + mbmp.getWidth() + ",h:" + mbmp.getHeight());
        mbmpChanged = true;

        bShowCrop = false;
        invalidPointIndex = 0;
    }

    /**
     * Converts the touch as setPoints does and tests it against the bitmap's right and bottom
     * limits.
     */
    public boolean hitBmp(MotionEvent e) {
        int maxX = mbmp.getWidth() + offsetX - 1;
        int maxY = mbmp.getHeight() + offsetY - 1;

        int x = (int) ((e.getX() - LEFT) / mScale);
        int y = (int) ((e.getY() - TOP) / mScale);

        if (x > maxX || y > maxY) {
            return false;
        }
        return true;
    }

    /**
     * Centres the bitmap in the layout box, in bitmap units. Example: box 700x900, bitmap
     * 1400x1000 and mScale 0.5 give w 1400 and h 1800; 2 * 26 / 0.5 is 104, so offsetX = (0 + 104)
     * / 2 = 52 and offsetY = (800 + 104) / 2 = 452. The LAYOUT_OFFSET term is the layout margin in
     * bitmap units.
     */
    private void setOffset() {
        int w = (int) ((RIGHT - LEFT) / mScale);
        int h = (int) ((BOTTOM - TOP) / mScale);
        offsetX = (int) ((w - mbmp.getWidth() + 2 * LAYOUT_OFFSET / mScale) / 2);
        offsetY = (int) ((h - mbmp.getHeight() + 2 * LAYOUT_OFFSET / mScale) / 2);
        // Recorded for the current direction so later point conversions use the offsets of this
        // layout.
        mOffsetArray[curDirection][0] = offsetX;
        mOffsetArray[curDirection][1] = offsetY;
        Log.d(tag, "h:" + h + ",bitmap h:" + mbmp.getHeight() + ",offsetY:" + offsetY);
        Log.d(tag, "w:" + w + ",bitmap w:" + mbmp.getWidth() + ",offsetX:" + offsetX);
    }

    /**
     * Predicts the offsets a fitwidth x fitheight bitmap would get at the given scale, for
     * setPointArrs and calculatePoints. Unlike setOffset it adds the margin only when scale is
     * below 1.
     */
    private Point GetOffset(float scale, int fitwidth, int fitheight) {
        int w = (int) ((RIGHT - LEFT) / scale);
        int h = (int) ((BOTTOM - TOP) / scale);
        int offX, offY;

        if (scale < 1) {
            offX = (int) ((w - fitwidth + 2 * LAYOUT_OFFSET / scale) / 2);
            offY = (int) ((h - fitheight + 2 * LAYOUT_OFFSET / scale) / 2);
        } else {
            offX = (w - fitwidth) / 2;
            offY = (h - fitheight) / 2;
        }

        return new Point(offX, offY);
    }

    /**
     * Stores pt1 to pt4 as the committed corners for curDirection, derives the three other
     * directions, and hands the corners to the page item in source-image coordinates through the
     * engine. Returns false, after storing the current row only, when there is no engine or the
     * engine reports height 0.
     */
    private boolean setPointArrs() {
        PointArrs[curDirection][0].x = pt1.x;
        PointArrs[curDirection][0].y = pt1.y;

        PointArrs[curDirection][1].x = pt2.x;
        PointArrs[curDirection][1].y = pt2.y;

        PointArrs[curDirection][2].x = pt3.x;
        PointArrs[curDirection][2].y = pt3.y;

        PointArrs[curDirection][3].x = pt4.x;
        PointArrs[curDirection][3].y = pt4.y;

        if (editEngine == null) {
            return false;
        }
        // A quarter turn swaps the engine's size, so the rotated frame is bmpHeight wide and
        // bmpWith * bmpHeight / bmpHeight = bmpWith high. Example: 600x800 gives an 800x600 frame.
        int bmpWith = editEngine.getBitmapWidth();
        int bmpHeight = editEngine.getBitmapHeight();

        int width = bmpHeight;
        if (width == 0) {
            return false;
        }
        int height = bmpWith * width / bmpHeight;

        // Scale and offsets that the rotated frame would get.
        float scale = getFitinScale(width, height);
        Point pt = GetOffset(scale, width, height);
        int offX = pt.x;
        int offY = pt.y;

        // Precompute the crop points for the other three rotations, 90 degrees at a time.
        float dst2[] = calculatePoints(new float[]{pt1.x, pt1.y, pt2.x, pt2.y, pt3.x, pt3.y, pt4.x, pt4.y},
                offsetX, offsetY, scale, width, height);

        // One turn shifts the ring: new pt1 takes the image of old pt2, new pt2 of old pt3, new
        // pt3 of old pt4, and new pt4 of old pt1.
        PointArrs[(curDirection + 1) % 4][0].x = (int) dst2[2];
        PointArrs[(curDirection + 1) % 4][0].y = (int) dst2[3];

        PointArrs[(curDirection + 1) % 4][1].x = (int) dst2[4];
        PointArrs[(curDirection + 1) % 4][1].y = (int) dst2[5];

        PointArrs[(curDirection + 1) % 4][2].x = (int) dst2[6];
        PointArrs[(curDirection + 1) % 4][2].y = (int) dst2[7];

        PointArrs[(curDirection + 1) % 4][3].x = (int) dst2[0];
        PointArrs[(curDirection + 1) % 4][3].y = (int) dst2[1];

        // The second turn starts from dst2, whose slots still follow the unturned order, so after
        // two turns the shift is two: new pt1 takes the image of old pt3.
        float dst3[] = calculatePoints(dst2, offX, offY, mScale, bmpWith, bmpHeight);

        PointArrs[(curDirection + 2) % 4][0].x = (int) dst3[4];
        PointArrs[(curDirection + 2) % 4][0].y = (int) dst3[5];

        PointArrs[(curDirection + 2) % 4][1].x = (int) dst3[6];
        PointArrs[(curDirection + 2) % 4][1].y = (int) dst3[7];

        PointArrs[(curDirection + 2) % 4][2].x = (int) dst3[0];
        PointArrs[(curDirection + 2) % 4][2].y = (int) dst3[1];

        PointArrs[(curDirection + 2) % 4][3].x = (int) dst3[2];
        PointArrs[(curDirection + 2) % 4][3].y = (int) dst3[3];

        // After three turns new pt1 takes the image of old pt4 (dst4[6], dst4[7]).
        float dst4[] = calculatePoints(dst3, offsetX, offsetY, scale, width, height);

        PointArrs[(curDirection + 3) % 4][0].x = (int) dst4[6];
        PointArrs[(curDirection + 3) % 4][0].y = (int) dst4[7];

        PointArrs[(curDirection + 3) % 4][1].x = (int) dst4[0];
        PointArrs[(curDirection + 3) % 4][1].y = (int) dst4[1];

        PointArrs[(curDirection + 3) % 4][2].x = (int) dst4[2];
        PointArrs[(curDirection + 3) % 4][2].y = (int) dst4[3];

        PointArrs[(curDirection + 3) % 4][3].x = (int) dst4[4];
        PointArrs[(curDirection + 3) % 4][3].y = (int) dst4[5];

        // Subtracting this direction's recorded offsets gives fit-in bitmap coordinates, which the
        // engine maps to the source image.
        Point[] tmpPts = changePointsOnScreenToFitInBmp(PointArrs[curDirection]);

        Point[] cropPoints = editEngine.mapPointsOnFitInBmpToOriginalBmp(tmpPts);

        if (mPageItem != null) {
            mPageItem.setCropPoints(cropPoints);
        }
        return true;
    }

    /**
     * Rotates the eight coordinates in arr by 90 degrees, clockwise on screen, around the centre
     * of a width x height frame at the offsets GetOffset predicts. It then translates them so the
     * rotated image of the bitmap's top-left (curOffsetX, curOffsetY) lands on the frame's
     * top-right corner (width + offX, offY), where a clockwise quarter turn puts it.
     */
    private float[] calculatePoints(float arr[], int curOffsetX, int curOffsetY, float scale, int width, int height) {
        Matrix matrix = new Matrix();
        Point pt = GetOffset(scale, width, height);
        int offX;
        int offY;

        offX = pt.x;
        offY = pt.y;
        matrix.postRotate(90, (width / 2) + offX, (height / 2) + offY);

        float[] dst = new float[2];
        float[] src2 = new float[]{(float) curOffsetX, (float) curOffsetY};
        float[] dst2 = new float[8];
        float[] dst3 = new float[8];
        matrix.mapPoints(dst2, arr);
        matrix.mapPoints(dst, src2);

        // Translation that pins that corner; truncating to int here and in the callers can shift
        // points by a pixel.
        int delaX = width + offX - (int) dst[0];
        int delaY = offY - (int) dst[1];

        matrix.reset();
        matrix.postTranslate(delaX, delaY);
        matrix.mapPoints(dst3, dst2);
        return dst3;
    }

    /**
     * Turns the page by degree: the engine returns a rotated bitmap, scale and offset are
     * recomputed, and corners and invalid mask are carried over so the crop follows the image. 90
     * is one clockwise turn; any other value takes the counter-clockwise branch, where the old
     * top-left lands at the new bottom-left.
     */
    public synchronized void rotate(int degree) {
        Log.d(tag, "~~~rotate:" + degree);
        curDirection += degree / 90;
        curDirection %= 4;
        if (mPageItem != null) {
            mPageItem.plusRotateDegree(degree);
        }
        float[] src2;
        // Old offsets are captured before setOffset replaces them; they locate the old top-left
        // corner that the translation pins.
        src2 = new float[]{(float) offsetX, (float) offsetY};

        editEngine.recycleOldBmp();
        System.gc();
        Log.d(tag, "editEngine.rotate begin!");
        mbmp = editEngine.rotate(degree);
        Log.d(tag, "editEngine.rotate end!");
        // On a null result curDirection and the page's rotation have already advanced.
        if (mbmp == null) {
            Log.d(tag, "mbmp is null!");
            return;
        }
        mScale = getFitinScale(mbmp.getWidth(), mbmp.getHeight());
        setOffset();
        mbmpChanged = true;
        if (editEngine != null) {
            Point pt = editEngine.getBmpSize();
            if (pt != null) {
                mBmpEngWidth = pt.x;
                mBmpEngHeight = pt.y;
            }
        }
        Matrix matrix = new Matrix();
        // The pivot can be any point, since the translation that follows moves the old top-left to
        // its new corner whatever pivot was used.
        matrix.postRotate(degree, mbmp.getWidth() / 2 + offsetX, mbmp.getHeight() / 2 + offsetY);
        float[] dst = new float[2];
        float[] dst2 = new float[8];
        float[] dst3 = new float[8];
        float[] src = new float[]{(float) pt1.x, (float) pt1.y, (float) pt2.x, (float) pt2.y, (float) pt3.x,
                (float) pt3.y, (float) pt4.x, (float) pt4.y};
        int delaX;
        int delaY;
        matrix.mapPoints(dst2, src);
        matrix.mapPoints(dst, src2);
        // Clockwise, the old top-left must end at the new top-right (width + offsetX, offsetY);
        // otherwise at the new bottom-left (offsetX, height + offsetY).
        if (degree == 90) {
            delaX = mbmp.getWidth() + offsetX - (int) dst[0];
            delaY = offsetY - (int) dst[1];
        } else {
            delaX = offsetX - (int) dst[0];
            delaY = mbmp.getHeight() + offsetY - (int) dst[1];
        }
        matrix.reset();
        matrix.postTranslate(delaX, delaY);
        matrix.mapPoints(dst3, dst2);
        if (degree == 90) {
            // Clockwise ring shift, as in setPointArrs: new pt1 is old pt2, and new pt4 is old
            // pt1.
            pt1.x = (int) dst3[2];
            pt1.y = (int) dst3[3];

            pt2.x = (int) dst3[4];
            pt2.y = (int) dst3[5];

            pt3.x = (int) dst3[6];
            pt3.y = (int) dst3[7];

            pt4.x = (int) dst3[0];
            pt4.y = (int) dst3[1];

            // Rotate the per-line (high nibble) and per-point (low nibble) invalid flags along with the corners.
            int lineInt = invalidPointIndex & 0xf0;
            // Each nibble rotates right by one bit within its four bits, matching the ring shift.
            // Example: old pt2's low bit 0x02 becomes 0x01 (new pt1), and old pt1's high bit 0x10
            // gives 0x08 | 0x80, masked to 0x80 (new pt4).
            lineInt = (lineInt >> 1 | lineInt << 3) & 0xf0;
            int pointInt = invalidPointIndex & 0x0f;
            invalidPointIndex = ((pointInt >> 1 | pointInt << 3) & 0x0f & 0xff) | lineInt;
        } else {
            // Counter-clockwise ring shift: new pt1 is old pt4, and new pt2 is old pt1.
            pt1.x = (int) dst3[6];
            pt1.y = (int) dst3[7];

            pt2.x = (int) dst3[0];
            pt2.y = (int) dst3[1];

            pt3.x = (int) dst3[2];
            pt3.y = (int) dst3[3];

            pt4.x = (int) dst3[4];
            pt4.y = (int) dst3[5];

            int lineInt = invalidPointIndex & 0xf0;
            // Each nibble rotates left by one bit: 0x01 (old pt1) becomes 0x02 (new pt2), and 0x08
            // wraps round to 0x01.
            lineInt = (lineInt >> 3 | lineInt << 1) & 0xf0;
            int pointInt = invalidPointIndex & 0x0f;
            invalidPointIndex = ((pointInt >> 3 | pointInt << 1) & 0x0f & 0xff) | lineInt;
        }

        // Corner rectangles are rebuilt for the moved corners; midpoint rectangles follow in
        // calMiddlePoints.
        rectA = new Rect(pt1.x - rectOffset, pt1.y - rectOffset, pt1.x + rectOffset, pt1.y + rectOffset);
        rectB = new Rect(pt2.x - rectOffset, pt2.y - rectOffset, pt2.x + rectOffset, pt2.y + rectOffset);
        rectC = new Rect(pt3.x - rectOffset, pt3.y - rectOffset, pt3.x + rectOffset, pt3.y + rectOffset);
        rectD = new Rect(pt4.x - rectOffset, pt4.y - rectOffset, pt4.x + rectOffset, pt4.y + rectOffset);

        setPointArrs();
        calPointsBounding();
        calMiddlePoints();
        invalidate();
        bRecalK = true;
    }

    /**
     * Replaces the display bitmap with the engine's output for mode; the enhanced crop preview is
     * not rebuilt here, as updateEnhanceMode does that.
     */
    public synchronized void enhance(int mode) {
        Log.d(tag, ">>enhance,mode:" + mode);
        mbmpChanged = true;

        editEngine.recycleOldBmp();
        System.gc();
        mbmp = editEngine.enhance(mode);
    }

    /**
     * An active crop is applied first, so the saved result matches the quad on screen.
     */
    public synchronized void save() {
        if (bShowCrop && !mbPreviewMode) {
            endCrop();
        }

        editEngine.save();
    }

    /**
     * Releases the engine and both bitmaps and clears the processed-in-preview flag; the fields
     * are set to null so later null checks see nothing loaded.
     */
    public void destroy() {
        if (editEngine != null) {
            editEngine.destroy();
            editEngine = null;
        }
        if (mbmp != null) {
            mbmp.recycle();
            mbmp = null;
        }
        if (clippedEnhaneBitmap != null) {
            clippedEnhaneBitmap.recycle();
            clippedEnhaneBitmap = null;
        }
        mbProcessedInPreview = false;
    }

    /**
     * Sets the corners from the engine's detected card vertices, falling back to the full bitmap
     * when there are none or UTILS flags them. It then commits them through setPointArrs and
     * builds the preview, returning false if either fails.
     */
    private boolean findCardVertex() {
        if (editEngine == null) {
            return false;
        }

        Point[] points = editEngine.getCardVertexOnFitInBmp();
        if (points == null) {
            initPoints();
        } else {
            // The engine returns vertices in fit-in bitmap coordinates, so the offsets are added.
            pt1.x = points[0].x + offsetX;
            pt1.y = points[0].y + offsetY;

            pt2.x = points[1].x + offsetX;
            pt2.y = points[1].y + offsetY;

            pt3.x = points[2].x + offsetX;
            pt3.y = points[2].y + offsetY;

            pt4.x = points[3].x + offsetX;
            pt4.y = points[3].y + offsetY;

            // sortPoints runs once for each corner index 1 to 4 before the validity check;
            // pointIndex is borrowed for this and reset to 0 afterwards.
            for (int i = 1; i < 5; i++)
            {
                pointIndex = i;
                sortPoints();
            }
            pointIndex = 0;
            int invalid = UTILS.checkInvalidArea(pt1, pt2, pt3, pt4);
            if (invalid > 0) {
                initPoints();
            }
        }
        boolean res = setPointArrs();
        if (res && calPointsBounding()) {
            calMiddlePoints();
            pointArrsInited = true;
            bRecalK = true;
            return true;
        }
        return false;
    }

    /**
     * Reorders the corners through UTILS and rebuilds all eight hit rectangles; does nothing
     * before initPoints has created the corners. Midpoint rectangles use the current midpoints,
     * which calMiddlePoints refreshes separately.
     */
    private void sortPoints() {
        if (!(pt1 != null && pt2 != null && pt3 != null && pt4 != null)) {
            return;
        }

        pointIndex = UTILS.sortPoints(pointIndex, pt1, pt2, pt3, pt4);

        rectA = new Rect(pt1.x - rectOffset, pt1.y - rectOffset, pt1.x + rectOffset, pt1.y + rectOffset);
        rectB = new Rect(pt2.x - rectOffset, pt2.y - rectOffset, pt2.x + rectOffset, pt2.y + rectOffset);
        rectC = new Rect(pt3.x - rectOffset, pt3.y - rectOffset, pt3.x + rectOffset, pt3.y + rectOffset);
        rectD = new Rect(pt4.x - rectOffset, pt4.y - rectOffset, pt4.x + rectOffset, pt4.y + rectOffset);

        rectAB = new Rect(pt12.x - rectOffset, pt12.y - rectOffset, pt12.x + rectOffset, pt12.y
                + rectOffset);
        rectCD = new Rect(pt34.x - rectOffset, pt34.y - rectOffset, pt34.x + rectOffset, pt34.y
                + rectOffset);
        rectBC = new Rect(pt23.x - rectOffset, pt23.y - rectOffset, pt23.x + rectOffset, pt23.y
                + rectOffset);
        rectAD = new Rect(pt14.x - rectOffset, pt14.y - rectOffset, pt14.x + rectOffset, pt14.y
                + rectOffset);
    }

    /**
     * Darkens the part of the bitmap outside the crop quad: the rectangle clip keeps the shade on
     * the bitmap, and the difference clip cuts out the quad, whose corners are moved by half of
     * ScaleUtils.scale(3) (pt2 by one unit in y) so the shade reaches under the edge lines.
     */
    private void drawShadows(Canvas canvas) {
        Rect bmpRect = new Rect(offsetX, offsetY, mbmp.getWidth() + offsetX, mbmp.getHeight() + offsetY);
        canvas.clipRect(bmpRect);

        int offset = ScaleUtils.scale(3) / 2;
        Path path = new Path();
        path.moveTo(pt1.x + offset, pt1.y + offset);
        path.lineTo(pt2.x + offset, pt2.y - 1);
        path.lineTo(pt3.x - offset, pt3.y - offset);
        path.lineTo(pt4.x - offset, pt4.y + offset);
        path.lineTo(pt1.x + offset, pt1.y + offset);
        path.close();
        canvas.clipPath(path, Region.Op.DIFFERENCE);
        // Translucent black blended with SRC_OVER onto everything left inside the clip.
        canvas.drawColor(0x80000000, PorterDuff.Mode.SRC_OVER);
    }

    /**
     * Draws a magnified view around the dragged corner in screen units. The draw filter is set
     * before the early return, so it applies to later drawing in the frame as well.
     */
    private void drawMagnifier(Canvas canvas) {
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        if (pointIndex <= 0) {
            return;
        }

        int radius = mMagnifierRadius;

        int x = 0;
        int y = 0;

        // Position of the dragged corner relative to the bitmap; edge drags would leave (0,0), but
        // onDraw calls this only for corner drags.
        switch (pointIndex) {
            case 1:
                x = pt1.x - offsetX;
                y = pt1.y - offsetY;
                break;
            case 2:
                x = pt2.x - offsetX;
                y = pt2.y - offsetY;
                break;
            case 3:
                x = pt3.x - offsetX;
                y = pt3.y - offsetY;
                break;
            case 4:
                x = pt4.x - offsetX;
                y = pt4.y - offsetY;
                break;
            default:
                break;
        }


        // Undoes the canvas scale so the circle and its bitmap are drawn in screen pixels; the
        // bitmap then shows at its own pixel size, magnified by 1/mScale against the main view.
        canvas.scale(1f / mScale, 1f / mScale);

        Path mPath = new Path();

        int centerX = mMagnifierCenterX;
        int centerY = mMagnifierCenterY;

        // A handle within 3*centerX of the left and 3*centerY of the top (converted to bitmap
        // units) sends the magnifier right; one beyond mScreenWidth - 3*centerX in the same top
        // band sends it back left. Elsewhere the last side is kept. Example: centerX 100 and
        // mScale 0.5 give a 600-unit band.
        if (centerX * 3 / mScale > offsetX + x && centerY * 3 / mScale > offsetY + y) {
            atRight = true;
        } else if ((mScreenWidth - centerX * 3) / mScale < offsetX + x
                && centerY * 3 / mScale > offsetY + y) {
            atRight = false;
        }

        if (atRight) {
            // Mirrors the circle, so centre centerX lands at mScreenWidth - centerX.
            canvas.translate((mScreenWidth - centerX * 2), 0);
        }
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4.0f);
        paint.setAntiAlias(true);

        Paint paint1 = new Paint();
        paint1.setAntiAlias(true);
        paint1.setAlpha(255);

        Paint paint2 = new Paint();
        paint2.setAntiAlias(true);
        paint2.setColor(Color.WHITE);
        paint2.setStyle(Paint.Style.STROKE);
        paint2.setStrokeWidth(3.0f);
        paint2.setAntiAlias(true);
        paint2.setAlpha(50);

        Paint paint3 = new Paint();
        paint3.setAntiAlias(true);
        paint3.setColor(Color.BLACK);
        paint3.setStyle(Paint.Style.FILL);

        // Overrides the alpha of 50 set above, so the outer ring is opaque.
        paint2.setAlpha(255);

        mPath.addCircle(centerX, centerY, radius, Path.Direction.CW);
        // REPLACE drops the clips left by drawShadows so the circle is drawn even over the shaded
        // area.
        canvas.clipPath(mPath, Region.Op.REPLACE);

        canvas.drawCircle(centerX, centerY, radius - 3, paint3);

        // Drawing the bitmap at centre minus the corner position puts the corner's pixel at the
        // circle centre.
        canvas.drawBitmap(mbmp, -x + centerX, -y + centerY, paint1);

        canvas.drawCircle(centerX, centerY, radius - 3, paint);

        canvas.drawCircle(centerX, centerY, radius, paint2);
        // Back to unmirrored space and then to bitmap units; the lines use the same circle
        // converted by mScale, and radius - 4 keeps them inside the white ring.
        if (atRight) {
            canvas.translate(2 * centerX - mScreenWidth, 0);
        }

        canvas.scale(mScale, mScale);
        drawLineInMangnifier(canvas, (int) (atRight ? (mScreenWidth - centerX) / mScale
                : centerX / mScale), (int) (centerY / mScale), (int) ((radius - 4) / mScale));
    }

    /**
     * Inside the magnifier, shades the sector outside the quad's angle at the dragged corner,
     * draws its two edges from the centre out to the rim with normal or dashed paint, and puts the
     * corner marker at the centre. centerX, centerY and radius are in bitmap units.
     */
    private void drawLineInMangnifier(Canvas canvas, int centerX, int centerY, int radius) {
        if (pointIndex <= 0) {
            return;
        }

        double deg12, deg23, deg34, deg14;
        double degree1, degree2, degree3, degree4;

        // Edge directions in degrees, measured like drawArc angles (clockwise on screen, since y
        // grows downward): deg12 from pt1 to pt2, deg23 from pt2 to pt3, deg34 from pt4 to pt3,
        // deg14 from pt1 to pt4.
        deg12 = Math.atan2((pt2.y - pt1.y), (pt2.x - pt1.x)) * 180 / Math.PI;
        deg23 = Math.atan2((pt3.y - pt2.y), (pt3.x - pt2.x)) * 180 / Math.PI;
        deg34 = Math.atan2((pt3.y - pt4.y), (pt3.x - pt4.x)) * 180 / Math.PI;
        deg14 = Math.atan2((pt4.y - pt1.y), (pt4.x - pt1.x)) * 180 / Math.PI;

        // Angle inside the quad at each corner between its two edges, folded into [0, 360).
        // Example: pt1 (0,0), pt2 (0,100), pt3 (100,100), pt4 (100,0) give deg12 90 and deg14 0,
        // so degree1 is 90.
        degree1 = (deg12 - deg14) % 360;
        degree2 = (180 - deg12 + deg23) % 360;
        degree3 = (deg34 - deg23) % 360;
        degree4 = (180 - deg34 + deg14) % 360;

        if (degree1 < 0) {
            degree1 += 360;
        }
        if (degree2 < 0) {
            degree2 += 360;
        }
        if (degree3 < 0) {
            degree3 += 360;
        }
        if (degree4 < 0) {
            degree4 += 360;
        }

        Paint paintArc = new Paint();
        paintArc.setColor(0x80000000);

        float startAngle = 0;
        float sweepAngle = 0;
        float startX = centerX;
        float startY = centerY;

        float offsetX1 = 0, offsetY1 = 0, offsetX2 = 0, offsetY2 = 0;
        Paint paint1 = null, paint2 = null;
        boolean bPtValid = false;

        if (pointIndex == 1) {
            offsetX1 = pt4.x - pt1.x;
            offsetY1 = pt4.y - pt1.y;

            offsetX2 = pt2.x - pt1.x;
            offsetY2 = pt2.y - pt1.y;

            // Edge paints follow the same mask rules as drawCropRegin: paint1 for one adjacent
            // edge, paint2 for the other.
            if ((invalidPointIndex & 0x09) > 0 || (invalidPointIndex & 0x90) == 0x90) {
                paint1 = mInvLinePaint;
            } else {
                paint1 = mLinePaint;
            }

            if ((invalidPointIndex & 0x03) > 0 || (invalidPointIndex & 0x30) == 0x30) {
                paint2 = mInvLinePaint;
            } else {
                paint2 = mLinePaint;
            }

            // The shaded sector starts on the edge toward pt2 and sweeps the remaining 360 -
            // degree1. In the square example it runs from 90 to 360, leaving only the quarter
            // between pt4 (0 degrees) and pt2 (90 degrees) clear.
            startAngle = ((float) (360 + deg12) % 360);
            sweepAngle = (float) (360 - degree1);

            if ((invalidPointIndex & 0x11) > 0) {
                bPtValid = false;
            } else {
                bPtValid = true;
            }
        } else if (pointIndex == 2) {
            offsetX1 = pt1.x - pt2.x;
            offsetY1 = pt1.y - pt2.y;

            offsetX2 = pt3.x - pt2.x;
            offsetY2 = pt3.y - pt2.y;

            if ((invalidPointIndex & 0x03) > 0 || (invalidPointIndex & 0x30) == 0x30) {
                paint1 = mInvLinePaint;
            } else {
                paint1 = mLinePaint;
            }

            if ((invalidPointIndex & 0x06) > 0 || (invalidPointIndex & 0x60) == 0x60) {
                paint2 = mInvLinePaint;
            } else {
                paint2 = mLinePaint;
            }

            // Starts on the edge toward pt3; in the square example deg23 is 0, degree2 is 90, and
            // the 270-degree sweep ends at 270, the direction of pt1.
            startAngle = ((float) (360 + deg23) % 360);
            sweepAngle = (float) (360 - degree2);

            if ((invalidPointIndex & 0x22) > 0) {
                bPtValid = false;
            } else {
                bPtValid = true;
            }
        } else if (pointIndex == 3) {
            offsetX1 = pt2.x - pt3.x;
            offsetY1 = pt2.y - pt3.y;
            offsetX2 = pt4.x - pt3.x;
            offsetY2 = pt4.y - pt3.y;

            if ((invalidPointIndex & 0x06) > 0 || (invalidPointIndex & 0x60) == 0x60) {
                paint1 = mInvLinePaint;
            } else {
                paint1 = mLinePaint;
            }

            if ((invalidPointIndex & 0x0c) > 0 || (invalidPointIndex & 0xc0) == 0xc0) {
                paint2 = mInvLinePaint;
            } else {
                paint2 = mLinePaint;
            }

            // 180 + deg34 is the direction from pt3 to pt4.
            startAngle = ((float) (180 + deg34) % 360);
            sweepAngle = (float) (360 - degree3);

            if ((invalidPointIndex & 0x44) > 0) {
                bPtValid = false;
            } else {
                bPtValid = true;
            }
        } else if (pointIndex == 4) {
            offsetX1 = pt1.x - pt4.x;
            offsetY1 = pt1.y - pt4.y;

            offsetX2 = pt3.x - pt4.x;
            offsetY2 = pt3.y - pt4.y;

            if ((invalidPointIndex & 0x09) > 0 || (invalidPointIndex & 0x90) == 0x90) {
                paint1 = mInvLinePaint;
            } else {
                paint1 = mLinePaint;
            }

            if ((invalidPointIndex & 0x0c) > 0 || (invalidPointIndex & 0xc0) == 0xc0) {
                paint2 = mInvLinePaint;
            } else {
                paint2 = mLinePaint;
            }

            // 180 + deg14 is the direction from pt4 to pt1.
            startAngle = ((float) (180 + deg14) % 360);
            sweepAngle = (float) (360 - degree4);

            if ((invalidPointIndex & 0x88) > 0) {
                bPtValid = false;
            } else {
                bPtValid = true;
            }
        }

        canvas.drawArc(new RectF(centerX - radius, centerY - radius, centerX + radius, centerY
                + radius), startAngle, sweepAngle, true, paintArc);

        // Edge vectors of the real corners are laid off from the magnifier centre; only their
        // direction matters, since getPointOnCircle projects them onto the rim.
        Point ptCircleCenter = new Point((int) startX, (int) startY);
        Point pt1Tmp = new Point((int) (startX + offsetX1), (int) (startY + offsetY1));
        Point pt2Tmp = new Point((int) (startX + offsetX2), (int) (startY + offsetY2));

        Point ptPoint1 = getPointOnCircle(ptCircleCenter, pt1Tmp, radius);
        Point ptPoint2 = getPointOnCircle(ptCircleCenter, pt2Tmp, radius);

        if (ptPoint1 != null && ptPoint2 != null) {
            canvas.drawLine(startX, startY, ptPoint1.x, ptPoint1.y, paint1);
            canvas.drawLine(startX, startY, ptPoint2.x, ptPoint2.y, paint2);
        }

        // Marker radius divided by mScale so it keeps its screen size, larger than the markers on
        // the main overlay.
        int ptRadius = (int) (ScaleUtils.scale(24) / mScale);
        if (!bPtValid) {
            drawableInvPt.setBounds((int) (startX - ptRadius), (int) (startY - ptRadius), (int) (ptRadius + startX),
                    (int) (ptRadius + startY));
            drawableInvPt.draw(canvas);
        } else {
            drawablePt.setBounds((int) (startX - ptRadius), (int) (startY - ptRadius), (int) (ptRadius + startX),
                    (int) (ptRadius + startY));
            drawablePt.draw(canvas);
        }
    }

    /**
     * Point at distance radius from ptCircleCenter toward ptPoint, or null when the two coincide;
     * a vertical direction is handled apart because the slope would divide by zero. Example:
     * centre (0,0), point (3,4), radius 10: k = 4/3, x = sqrt(100 / (16/9 + 1)) = 6 and y = 8.
     */
    private Point getPointOnCircle(Point ptCircleCenter, Point ptPoint, int radius) {
        if (ptCircleCenter.x == ptPoint.x && ptCircleCenter.y == ptPoint.y) {
            return null;
        }
        if (ptPoint.x == ptCircleCenter.x) {
            if (ptPoint.y > ptCircleCenter.y) {
                return new Point(ptCircleCenter.x, ptCircleCenter.y + radius);
            } else {
                return new Point(ptCircleCenter.x, ptCircleCenter.y - radius);
            }
        }
        float x1 = (float) ptCircleCenter.x;
        float y1 = (float) ptCircleCenter.y;
        float x2 = (float) ptPoint.x;
        float y2 = (float) ptPoint.y;
        float r = (float) radius;

        float k = (y2 - y1) / (x2 - x1);
        double x = 0f, y = 0f;
        // The sign of the square root picks the side of the centre the target lies on.
        if (x2 > x1) {
            x = x1 + Math.sqrt(r * r / (k * k + 1));
            y = k * (x - x1) + y1;
        } else {
            x = x1 - Math.sqrt(r * r / (k * k + 1));
            y = k * (x - x1) + y1;
        }

        return new Point((int) x, (int) y);
    }

    /**
     * Magnifier side, kept between frames so it switches only when a handle enters one of the
     * trigger bands.
     */
    private boolean atRight = false;

    /**
     * Draws the eight handle markers and the four edges; stroke widths and marker sizes are
     * divided by mScale so they keep a fixed screen size under the canvas scale. Corner markers
     * switch to the invalid drawable per the mask, while midpoint markers use the normal one.
     */
    private void drawCropRegin(Canvas canvas) {

        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        mLinePaint.setStrokeWidth(3.0f / mScale);
        mInvLinePaint.setStrokeWidth(3.0f / mScale);

        int radius = (int) (ScaleUtils.scale(16) / mScale);

        if ((invalidPointIndex & 0x11) > 0) {
            drawableInvPt.setBounds((pt1.x - radius), (pt1.y - radius), (pt1.x + radius), (pt1.y + radius));
            drawableInvPt.draw(canvas);
        } else {
            drawablePt.setBounds((pt1.x - radius), (pt1.y - radius), (pt1.x + radius), (pt1.y + radius));
            drawablePt.draw(canvas);
        }

        if ((invalidPointIndex & 0x22) > 0) {
            drawableInvPt.setBounds((pt2.x - radius), (pt2.y - radius), (pt2.x + radius), (pt2.y + radius));
            drawableInvPt.draw(canvas);
        } else {
            drawablePt.setBounds((pt2.x - radius), (pt2.y - radius), (pt2.x + radius), (pt2.y + radius));
            drawablePt.draw(canvas);
        }

        if ((invalidPointIndex & 0x44) > 0) {
            drawableInvPt.setBounds((pt3.x - radius), (pt3.y - radius), (pt3.x + radius), (pt3.y + radius));
            drawableInvPt.draw(canvas);
        } else {
            drawablePt.setBounds((pt3.x - radius), (pt3.y - radius), (pt3.x + radius), (pt3.y + radius));
            drawablePt.draw(canvas);
        }

        if ((invalidPointIndex & 0x88) > 0) {
            drawableInvPt.setBounds((pt4.x - radius), (pt4.y - radius), (pt4.x + radius), (pt4.y + radius));
            drawableInvPt.draw(canvas);
        } else {
            drawablePt.setBounds((pt4.x - radius), (pt4.y - radius), (pt4.x + radius), (pt4.y + radius));
            drawablePt.draw(canvas);
        }

        drawablePt.setBounds((pt12.x - radius), (pt12.y - radius), (pt12.x + radius), (pt12.y + radius));
        drawablePt.draw(canvas);

        drawablePt.setBounds((pt34.x - radius), (pt34.y - radius), (pt34.x + radius), (pt34.y + radius));
        drawablePt.draw(canvas);

        drawablePt.setBounds((pt23.x - radius), (pt23.y - radius), (pt23.x + radius), (pt23.y + radius));
        drawablePt.draw(canvas);

        drawablePt.setBounds((pt14.x - radius), (pt14.y - radius), (pt14.x + radius), (pt14.y + radius));
        drawablePt.draw(canvas);

        // Each edge is dashed when either end has its low mask bit or both ends have their high
        // bit: 0x09/0x90 for pt1-pt4, 0x0c/0xc0 for pt4-pt3, 0x06/0x60 for pt3-pt2, 0x03/0x30 for
        // pt2-pt1.
        canvas.drawLine(pt1.x, pt1.y, pt4.x, pt4.y,
                (invalidPointIndex & 0x09) > 0 || (invalidPointIndex & 0x90) == 0x90 ? mInvLinePaint : mLinePaint);
        canvas.drawLine(pt4.x, pt4.y, pt3.x, pt3.y,
                (invalidPointIndex & 0x0c) > 0 || (invalidPointIndex & 0xc0) == 0xc0 ? mInvLinePaint : mLinePaint);
        canvas.drawLine(pt3.x, pt3.y, pt2.x, pt2.y,
                (invalidPointIndex & 0x06) > 0 || (invalidPointIndex & 0x60) == 0x60 ? mInvLinePaint : mLinePaint);
        canvas.drawLine(pt2.x, pt2.y, pt1.x, pt1.y,
                (invalidPointIndex & 0x03) > 0 || (invalidPointIndex & 0x30) == 0x30 ? mInvLinePaint : mLinePaint);
    }

    /**
     * Largest scale at which a w x h image fits the layout box, capped at 1 so images are not
     * enlarged. Example: box 700x900 and bitmap 1400x1000 give min(0.5, 0.9) = 0.5, and a 300x200
     * bitmap gives 1. A zero dimension yields 1.
     */
    public float getFitinScale(int w, int h) {
        if (w == 0 || h == 0) {
            return 1.0f;
        }
        float wScale = (float) (RIGHT - LEFT) / w;
        float hScale = (float) (BOTTOM - TOP) / h;

        float scale = wScale > hScale ? hScale : wScale;
        if (scale > 1) {
            scale = 1;
        }
        return scale;
    }

    /**
     * Records the layout bounds shifted by the parent position and inset by LAYOUT_OFFSET; scale
     * and offsets change only in later calls such as prepareToCrop, endCrop and rotate.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        LEFT = mParentX + left + LAYOUT_OFFSET;
        TOP = mParentY + top + LAYOUT_OFFSET;
        RIGHT = mParentX + right - LAYOUT_OFFSET;
        BOTTOM = mParentY + bottom - LAYOUT_OFFSET;
        Log.d(tag, "onLayout!" + "L:" + left + ",T:" + top + ",R:" + right + ",B:" + bottom);
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Returns new points with this direction's recorded offsets subtracted, turning canvas
     * coordinates into fit-in bitmap coordinates; null stays null.
     */
    private Point[] changePointsOnScreenToFitInBmp(Point pts[]) {
        if (pts == null) {
            return null;
        }

        int offX = mOffsetArray[curDirection][0];
        int offY = mOffsetArray[curDirection][1];

        Point retPts[] = new Point[pts.length];
        for (int i = 0; i < retPts.length; i++) {
            retPts[i] = new Point(pts[i].x - offX, pts[i].y - offY);
        }
        return retPts;
    }

    /**
     * Prepares the engine's rectification from the page's crop points, or from null when the page
     * is not cropped; null without page or engine.
     */
    public Point prepareToRectify() {
        if (mPageItem == null || editEngine == null) {
            return null;
        }
        Point[] points = null;
        if (mPageItem.isCroped())
        {
            points = mPageItem.getCropPoints();
        }
        return editEngine.prepareToRectify(points);
    }

    /**
     * Renders one frame of the rectify animation at progress fPercent, choosing crop points as
     * prepareToRectify does.
     */
    public void rectifyOneFrameOfAnimation(int bmpWidth, int bmpHeight, int frameWidth,
                                           int frameHeight, double resize, float fPercent) {
        if (mPageItem == null || editEngine == null) {
            return;
        }
        Point[] points = null;
        if (mPageItem.isCroped())
        {
            points = mPageItem.getCropPoints();
        }
        editEngine.rectifyOneFrame(points, frameWidth, frameHeight, resize, bmpWidth, bmpHeight, fPercent);
    }

    /**
     * Null when no engine exists.
     */
    public Bitmap getOneFrameBitmap(int width, int height) {
        System.gc();
        return editEngine == null ? null : editEngine.getAnimationFrameBitmap(width, height);
    }

    public void clearFrameBitmap() {
        if (editEngine != null) {
            editEngine.clearFrameBitmap();
        }
    }

    /**
     * 0 without an engine.
     */
    public double getResizeInEngine() {
        return editEngine != null ? editEngine.getResize() : 0;
    }

    /**
     * Cached size, not a fresh query of the engine.
     */
    public Point getBmpSizeInEngine() {
        return new Point(mBmpEngWidth, mBmpEngHeight);
    }

    public boolean loadOriginalImage(String jsOrgPath) {
        return editEngine == null ? false : editEngine.loadOriginalImage(jsOrgPath);
    }

    /**
     * Refreshes the cached engine bitmap size after the swap; false without an engine.
     */
    public boolean replaceBitmapWithOrg() {
        boolean ret = false;
        if (editEngine == null) {
            ret = false;
        } else {
            ret = editEngine.replaceBitmapWithOrg();
            Point pt = editEngine.getBmpSize();
            if (pt != null) {
                mBmpEngWidth = pt.x;
                mBmpEngHeight = pt.y;
            }
        }
        return ret;
    }

    /**
     * Recomputes all four midpoints by integer averaging, with hit rectangles from getHitRect.
     * Example: pt1 (10,20) and pt2 (10,619) give pt12 (10,319).
     */
    private void calMiddlePoints() {
        pt12.x = (pt1.x + pt2.x) / 2;
        pt12.y = (pt1.y + pt2.y) / 2;
        rectAB = getHitRect(pt12);

        pt34.x = (pt3.x + pt4.x) / 2;
        pt34.y = (pt3.y + pt4.y) / 2;
        rectCD = getHitRect(pt34);

        pt23.x = (pt3.x + pt2.x) / 2;
        pt23.y = (pt3.y + pt2.y) / 2;
        rectBC = getHitRect(pt23);

        pt14.x = (pt1.x + pt4.x) / 2;
        pt14.y = (pt1.y + pt4.y) / 2;
        rectAD = getHitRect(pt14);
    }

    /**
     * Pulls tempPt1, which lies on its parallel y = k_middle*x + a_middle_first, back into the
     * bitmap: first by clamping y and solving for x, then by clamping x and solving for y.
     * anotherPt2 is then placed where the edge through tempPt1 with slope k_cur_line meets the
     * partner parallel a_another. Both points change in place; false for a vertical or horizontal
     * midline or when no in-bounds point is found.
     */
    private boolean calMarginalPointsF(PointF tempPt1, double a_middle_first, PointF anotherPt2, double a_another,
                                       int maxX, int maxY, double k_middle) {
        // Slope 0 would divide by zero when solving for x, and Double.MAX_VALUE marks a vertical
        // line with no usable intercept.
        if (k_middle == Double.MAX_VALUE || k_middle == 0) {
            return false;
        }
        if (tempPt1.y < offsetY || tempPt1.y > maxY) {
            tempPt1.y = Math.max(offsetY, tempPt1.y);
            tempPt1.y = Math.min(maxY, tempPt1.y);
            tempPt1.x = (float) ((tempPt1.y - a_middle_first) / k_middle);
        }
        if (tempPt1.x < offsetX || tempPt1.x > maxX) {
            tempPt1.x = Math.max(offsetX, tempPt1.x);
            tempPt1.x = Math.min(maxX, tempPt1.x);
            tempPt1.y = (float) (k_middle * tempPt1.x + a_middle_first);
        }
        if (!(tempPt1.y >= offsetY && tempPt1.y <= maxY && tempPt1.x >= offsetX && tempPt1.x <= maxX)) {
            return false;
        }

        double a_cur;
        if (k_cur_line == Double.MAX_VALUE) {
            anotherPt2.x = tempPt1.x;
        } else {
            a_cur = tempPt1.y - k_cur_line * tempPt1.x;
            // Intersection of y = k_cur*x + a_cur with y = k_middle*x + a_another: x = (a_another
            // - a_cur) / (k_cur - k_middle). Example: k_cur 2, a_cur 0, k_middle 0.5 and a_another
            // 30 give x = 30 / 1.5 = 20 and y = 40.
            anotherPt2.x = (float) ((a_another - a_cur) / (k_cur_line - k_middle));
        }
        anotherPt2.y = (float) (k_middle * anotherPt2.x + a_another);
        return true;
    }

    /**
     * Moves the left edge (pt1-pt2) so its midpoint sits on the midpoint line at touch x, the edge
     * stays parallel to itself and its ends stay on their parallels. Returns true when the move is
     * taken as computed; false when it is refused (vertical midline, invalid quad) or when the
     * ends had to be clamped to the bitmap border.
     */
    private boolean moveLine12(int x, int y) {
        int maxX = mbmp.getWidth() + offsetX - 1;
        int maxY = mbmp.getHeight() + offsetY - 1;
        // Half the edge height, used when the edge is vertical to place the ends h above and below
        // the new midpoint.
        int h = pt12.y - pt1.y;
        int offsetH = x - pt12.x;
        PointF tempPt12 = new PointF(0f, 0f);
        PointF tempPt1 = new PointF(0f, 0f);
        PointF tempPt2 = new PointF(0f, 0f);

        if (k_middle_h == Double.MAX_VALUE) {
            return false;
        }
        // A horizontal midline keeps the midpoint's y; otherwise y comes from the line.
        if (k_middle_h == 0) {
            tempPt12.x = x;
            tempPt12.y = pt12.y;
        } else {
            tempPt12.x = x;
            tempPt12.y = (float) (k_middle_h * x + a_midlle_h);
        }
        if (k_cur_line == Double.MAX_VALUE)
        {
            tempPt1.x = tempPt12.x;
            tempPt1.y = tempPt12.y - h;

            tempPt2.x = tempPt12.x;
            tempPt2.y = tempPt12.y + h;
        } else {
            // Horizontal midline and slanted edge: both ends shift by the same horizontal amount,
            // shrunk so neither leaves the bitmap. Example: pt1.x 50, pt2.x 80, offsetX 40 and a
            // shift of -20: x1 = 30 is below 40, so the shift becomes -10 and the ends land at 40
            // and 70.
            if (k_middle_h == 0) {
                int x1;
                int x2;
                tempPt1.y = pt1.y;
                tempPt2.y = pt2.y;

                x1 = pt1.x + offsetH;
                x2 = pt2.x + offsetH;

                if (x1 < offsetX) {
                    offsetH = offsetX - pt1.x;
                } else if (x1 > maxX) {
                    offsetH = maxX - pt1.x;
                }

                int offsetH3;

                if (x2 < offsetX) {
                    offsetH3 = offsetX - pt2.x;
                    if (offsetH >= 0) {
                        offsetH = Math.min(offsetH, offsetH3);
                    } else {
                        offsetH = Math.max(offsetH, offsetH3);
                    }
                } else if (x2 > maxX) {
                    offsetH3 = maxX - pt2.x;
                    if (offsetH >= 0) {
                        offsetH = Math.min(offsetH, offsetH3);
                    } else {
                        offsetH = Math.max(offsetH, offsetH3);
                    }
                }

                tempPt1.x = pt1.x + offsetH;
                tempPt2.x = pt2.x + offsetH;
            } else {
                // General case: the ends are where the edge, moved to pass through the new
                // midpoint, crosses the two parallels.
                double a12P, k12P;

                k12P = k_cur_line;
                a12P = tempPt12.y - k12P * tempPt12.x;

                tempPt1.x = (float) ((a_middle_first - a12P) / (k12P - k_middle_h));
                tempPt1.y = (float) (k_middle_h * tempPt1.x + a_middle_first);

                tempPt2.x = (float) ((a_middle_sec - a12P) / (k12P - k_middle_h));
                tempPt2.y = (float) (k_middle_h * tempPt2.x + a_middle_sec);
            }
        }
        // The candidate is checked on sorted copies; an invalid quad leaves the corners unchanged.
        Point tempPt11 = new Point((int) tempPt1.x, (int) tempPt1.y);
        Point tempPt22 = new Point((int) tempPt2.x, (int) tempPt2.y);
        Point tempPt33 = new Point(pt3);
        Point tempPt44 = new Point(pt4);
        UTILS.sortPoints(pointIndex, tempPt11, tempPt22, tempPt33, tempPt44);
        int flag = UTILS.checkInvalidArea(tempPt11, tempPt22, tempPt33, tempPt44);
        if (flag != 0) {
            return false;
        }
        // A moved end point left the bitmap: clamp the line ends to the bitmap border.
        if (!(tempPt2.x >= offsetX) && pt2.x >= offsetX || !(tempPt2.x <= maxX) && pt2.x <= maxX
                || !(tempPt2.y >= offsetY) && pt2.y >= offsetY || !(tempPt2.y <= maxY) && pt2.y <= maxY
                || !(tempPt1.x >= offsetX) && pt1.x >= offsetX || !(tempPt1.x <= maxX) && pt1.x <= maxX
                || !(tempPt1.y >= offsetY) && pt1.y >= offsetY || !(tempPt1.y <= maxY) && pt1.y <= maxY) {
            // Only an end that was inside before and is outside now triggers clamping. If pt2 is
            // still inside, pt1 is pulled back first along its parallel, which repositions pt2 on
            // the edge, and pt2 is pulled back too if that put it outside; otherwise the order is
            // reversed. The clamped corners are committed and false is returned.
            if (!(tempPt2.y < offsetY) && !(tempPt2.y > maxY) && !(tempPt2.x < offsetX) && !(tempPt2.x > maxX)) {
                if (tempPt1.y < offsetY || tempPt1.y > maxY || tempPt1.x < offsetX || tempPt1.x > maxX) {
                    calMarginalPointsF(tempPt1, a_middle_first, tempPt2, a_middle_sec, maxX, maxY, k_middle_h);
                    if (tempPt2.y < offsetY || tempPt2.y > maxY || tempPt2.x < offsetX || tempPt2.x > maxX) {
                        calMarginalPointsF(tempPt2, a_middle_sec, tempPt1, a_middle_first,
                                maxX, maxY, k_middle_h);
                    }

                    pt1.x = (int) tempPt1.x;
                    pt1.y = (int) tempPt1.y;

                    pt2.x = (int) tempPt2.x;
                    pt2.y = (int) tempPt2.y;
                    calMiddlePoints();
                    return false;
                }
            } else {
                calMarginalPointsF(tempPt2, a_middle_sec, tempPt1, a_middle_first, maxX, maxY,
                        k_middle_h);

                if (tempPt1.y < offsetY || tempPt1.y > maxY || tempPt1.x < offsetX || tempPt1.x > maxX) {
                    calMarginalPointsF(tempPt1, a_middle_first, tempPt2, a_middle_sec,
                            maxX, maxY, k_middle_h);
                }

                pt1.x = (int) tempPt1.x;
                pt1.y = (int) tempPt1.y;

                pt2.x = (int) tempPt2.x;
                pt2.y = (int) tempPt2.y;
                calMiddlePoints();
                return false;
            }
        } else {
            // Both ends are taken as computed.
            pt1.x = (int) tempPt1.x;
            pt1.y = (int) tempPt1.y;

            pt2.x = (int) tempPt2.x;
            pt2.y = (int) tempPt2.y;
        }
        calMiddlePoints();
        return true;
    }

    /**
     * Same as moveLine12 for the right edge: pt3 rides the first parallel and pt4 the second, as
     * set at grab time. Unlike moveLine12, a failed border clamp returns false without moving the
     * corners.
     */
    private boolean moveLine34(int x, int y) {
        int maxX = mbmp.getWidth() + offsetX - 1;
        int maxY = mbmp.getHeight() + offsetY - 1;
        int offsetH = x - pt34.x;
        // Half the edge height: with a vertical edge the ends go h above (pt4) and below (pt3) the
        // new midpoint.
        int h = pt34.y - pt4.y;
        PointF tempPt34 = new PointF(0f, 0f);
        PointF tempPt3 = new PointF(0f, 0f);
        PointF tempPt4 = new PointF(0f, 0f);

        if (k_middle_h == Double.MAX_VALUE) {
            return false;
        }

        if (k_middle_h == 0) {
            tempPt34.x = x;
            tempPt34.y = pt34.y;
        } else {
            tempPt34.x = x;
            tempPt34.y = (float) (k_middle_h * x + a_midlle_h);
        }

        double a12P;

        if (k_cur_line == Double.MAX_VALUE) {
            tempPt4.x = tempPt34.x;
            tempPt4.y = tempPt34.y - h;

            tempPt3.x = tempPt34.x;
            tempPt3.y = tempPt34.y + h;
        } else {
            // Horizontal midline: both ends shift by the same horizontal amount, shrunk so neither
            // leaves the bitmap, as in moveLine12.
            if (k_middle_h == 0) {
                int x3;
                int x4;
                tempPt3.y = pt3.y;
                tempPt4.y = pt4.y;

                x3 = pt3.x + offsetH;
                x4 = pt4.x + offsetH;
                if (x3 < offsetX) {
                    offsetH = offsetX - pt3.x;
                } else if (x3 > maxX) {
                    offsetH = maxX - pt3.x;
                }

                int offsetH3;

                if (x4 < offsetX) {
                    offsetH3 = offsetX - pt4.x;
                    if (offsetH >= 0) {
                        offsetH = Math.min(offsetH, offsetH3);
                    } else {
                        offsetH = Math.max(offsetH, offsetH3);
                    }
                } else if (x4 > maxX) {
                    offsetH3 = maxX - pt4.x;
                    if (offsetH >= 0) {
                        offsetH = Math.min(offsetH, offsetH3);
                    } else {
                        offsetH = Math.max(offsetH, offsetH3);
                    }
                }

                tempPt3.x = pt3.x + offsetH;
                tempPt4.x = pt4.x + offsetH;
            } else {
                // General case: where the moved edge crosses each end's parallel.
                a12P = tempPt34.y - k_cur_line * tempPt34.x;
                tempPt4.x = (float) ((a_middle_sec - a12P) / (k_cur_line - k_middle_h));
                tempPt4.y = (float) (k_middle_h * tempPt4.x + a_middle_sec);

                tempPt3.x = (float) ((a_middle_first - a12P) / (k_cur_line - k_middle_h));
                tempPt3.y = (float) (k_middle_h * tempPt3.x + a_middle_first);
            }
        }

        // Copies with the unmoved left edge for the validity check.
        Point tempPt11 = new Point(pt1);
        Point tempPt22 = new Point(pt2);
        Point tempPt33 = new Point((int) tempPt3.x, (int) tempPt3.y);
        Point tempPt44 = new Point((int) tempPt4.x, (int) tempPt4.y);
        UTILS.sortPoints(pointIndex, tempPt11, tempPt22, tempPt33, tempPt44);
        int flag = UTILS.checkInvalidArea(tempPt11, tempPt22, tempPt33, tempPt44);
        if (flag != 0) {
            return false;
        }
        if (!(tempPt4.x >= offsetX) && pt4.x >= offsetX || !(tempPt4.x <= maxX) && pt4.x <= maxX
                || !(tempPt4.y >= offsetY) && pt4.y >= offsetY || !(tempPt4.y <= maxY) && pt4.y <= maxY
                || !(tempPt3.x >= offsetX) && pt3.x >= offsetX || !(tempPt3.x <= maxX) && pt4.x <= maxX
                || !(tempPt3.y >= offsetY) && pt3.y >= offsetY || !(tempPt3.y <= maxY) && pt3.y <= maxY) {
            // If pt4 is still inside, pt3 is pulled back first, otherwise pt4; in both orders the
            // clamped corners are committed and false is returned.
            if (!(tempPt4.y < offsetY) && !(tempPt4.y > maxY) && !(tempPt4.x < offsetX) && !(tempPt4.x > maxX)) {
                if (tempPt3.y < offsetY || tempPt3.y > maxY || tempPt3.x < offsetX || tempPt3.x > maxX) {
                    boolean ret;
                    ret = calMarginalPointsF(tempPt3, a_middle_first, tempPt4, a_middle_sec, maxX, maxY,
                            k_middle_h);
                    if (!ret) {
                        return false;
                    }
                    if (tempPt4.y < offsetY || tempPt4.y > maxY || tempPt4.x < offsetX || tempPt4.x > maxX) {
                        ret = calMarginalPointsF(tempPt4, a_middle_sec, tempPt3, a_middle_first,
                                maxX, maxY, k_middle_h);
                    }
                    if (!ret) {
                        return false;
                    }

                    pt3.x = (int) tempPt3.x;
                    pt3.y = (int) tempPt3.y;

                    pt4.x = (int) tempPt4.x;
                    pt4.y = (int) tempPt4.y;
                    calMiddlePoints();
                    return false;
                }
            } else {
                boolean ret;
                ret = calMarginalPointsF(tempPt4, a_middle_sec, tempPt3, a_middle_first, maxX, maxY, k_middle_h);
                if (!ret) {
                    return false;
                }
                if (tempPt3.y < offsetY || tempPt3.y > maxY || tempPt3.x < offsetX || tempPt3.x > maxX) {
                    ret = calMarginalPointsF(tempPt3, a_middle_first, tempPt4, a_middle_sec,
                            maxX, maxY, k_middle_h);
                }
                if (!ret) {
                    return false;
                }

                pt3.x = (int) tempPt3.x;
                pt3.y = (int) tempPt3.y;

                pt4.x = (int) tempPt4.x;
                pt4.y = (int) tempPt4.y;
                calMiddlePoints();
                return false;
            }
        } else {
            pt4.x = (int) tempPt4.x;
            pt4.y = (int) tempPt4.y;

            pt3.x = (int) tempPt3.x;
            pt3.y = (int) tempPt3.y;
        }
        calMiddlePoints();
        return true;
    }

    /**
     * Moves the bottom edge (pt2-pt3) along the midpoint line through pt23 and pt14, driven by
     * touch y. A horizontal midline is refused, and a vertical one keeps the midpoint's x. Return
     * values follow moveLine12.
     */
    private boolean moveLine23(int x, int y) {
        int maxX = mbmp.getWidth() + offsetX - 1;
        int maxY = mbmp.getHeight() + offsetY - 1;
        PointF tempPt23 = new PointF(0f, 0f);
        PointF tempPt2 = new PointF(0f, 0f);
        PointF tempPt3 = new PointF(0f, 0f);
        int h = pt23.y - pt2.y;
        int offsetH = y - pt23.y;

        double a23P, k23P;

        if (k_middle_v == Double.MAX_VALUE) {
            tempPt23.x = pt23.x;
            tempPt23.y = y;
        } else if (k_middle_v == 0) {
            return false;
        } else {
            tempPt23.y = y;
            // Solves y = k*x + a for x at the touch y.
            tempPt23.x = (float) ((y - a_midlle_v) / k_middle_v);
        }

        if (k_cur_line == Double.MAX_VALUE) {
            tempPt2.x = tempPt23.x;
            tempPt2.y = tempPt23.y - h;

            tempPt3.x = tempPt23.x;
            tempPt3.y = tempPt23.y + h;
        } else {
            k23P = k_cur_line;
            a23P = tempPt23.y - k23P * tempPt23.x;

            // Vertical midline and non-vertical edge: both ends shift by the same vertical amount,
            // shrunk so neither leaves the bitmap.
            if (k_middle_v == Double.MAX_VALUE) {

                int y2;
                int y3;
                tempPt2.x = pt2.x;
                y2 = pt2.y + offsetH;

                tempPt3.x = pt3.x;
                y3 = pt3.y + offsetH;
                if (y2 < offsetY) {
                    offsetH = offsetY - pt2.y;
                } else if (y2 > maxY) {
                    offsetH = maxY - pt2.y;
                }

                int offsetH3;

                if (y3 < offsetY) {
                    offsetH3 = offsetY - pt3.y;
                    if (offsetH >= 0) {
                        offsetH = Math.min(offsetH, offsetH3);
                    } else {
                        offsetH = Math.max(offsetH, offsetH3);
                    }
                } else if (y3 > maxY) {
                    offsetH3 = maxY - pt3.y;
                    if (offsetH >= 0) {
                        offsetH = Math.min(offsetH, offsetH3);
                    } else {
                        offsetH = Math.max(offsetH, offsetH3);
                    }
                }

                tempPt2.y = pt2.y + offsetH;
                tempPt3.y = pt3.y + offsetH;
            } else {
                // General case as in moveLine12: where the moved edge crosses each end's parallel.
                tempPt2.x = (float) ((a_middle_first - a23P) / (k23P - k_middle_v));
                tempPt2.y = (float) (k_middle_v * tempPt2.x + a_middle_first);

                tempPt3.x = (float) ((a_middle_sec - a23P) / (k23P - k_middle_v));
                tempPt3.y = (float) (k_middle_v * tempPt3.x + a_middle_sec);
            }
        }

        // Validity check on copies with the unmoved corners pt1 and pt4.
        Point tempPt11 = new Point(pt1);
        Point tempPt22 = new Point((int) tempPt2.x, (int) tempPt2.y);
        Point tempPt33 = new Point((int) tempPt3.x, (int) tempPt3.y);
        Point tempPt44 = new Point(pt4);
        UTILS.sortPoints(pointIndex, tempPt11, tempPt22, tempPt33, tempPt44);
        int flag = UTILS.checkInvalidArea(tempPt11, tempPt22, tempPt33, tempPt44);
        if (flag != 0) {
            return false;
        }
        if (!(tempPt2.x >= offsetX) && pt2.x >= offsetX || !(tempPt2.x <= maxX) && pt2.x <= maxX
                || !(tempPt2.y >= offsetY) && pt2.y >= offsetY || !(tempPt2.y <= maxY) && pt2.y <= maxY
                || !(tempPt3.x >= offsetX) && pt3.x >= offsetX || !(tempPt3.x <= maxX) && pt3.x <= maxX
                || !(tempPt3.y >= offsetY) && pt3.y >= offsetY || !(tempPt3.y <= maxY) && pt3.y <= maxY) {
            // Clamping order as in moveLine12, with pt2 on the first parallel and pt3 on the
            // second.
            if (!(tempPt2.y < offsetY) && !(tempPt2.y > maxY) && !(tempPt2.x < offsetX) && !(tempPt2.x > maxX)) {
                if (tempPt3.y < offsetY || tempPt3.y > maxY || tempPt3.x < offsetX || tempPt3.x > maxX) {
                    calMarginalPointsF(tempPt3, a_middle_sec, tempPt2, a_middle_first, maxX, maxY, k_middle_v);
                    if (tempPt2.y < offsetY || tempPt2.y > maxY || tempPt2.x < offsetX || tempPt2.x > maxX) {
                        calMarginalPointsF(tempPt2, a_middle_first, tempPt3, a_middle_sec, maxX,
                                maxY, k_middle_v);
                    }

                    pt2.x = (int) tempPt2.x;
                    pt2.y = (int) tempPt2.y;

                    pt3.x = (int) tempPt3.x;
                    pt3.y = (int) tempPt3.y;
                    calMiddlePoints();
                    return false;
                }
            } else {
                calMarginalPointsF(tempPt2, a_middle_first, tempPt3, a_middle_sec, maxX, maxY,
                        k_middle_v);

                if (tempPt3.y < offsetY || tempPt3.y > maxY || tempPt3.x < offsetX || tempPt3.x > maxX) {
                    calMarginalPointsF(tempPt3, a_middle_sec, tempPt2, a_middle_first, maxX,
                            maxY, k_middle_v);
                }

                pt2.x = (int) tempPt2.x;
                pt2.y = (int) tempPt2.y;

                pt3.x = (int) tempPt3.x;
                pt3.y = (int) tempPt3.y;
                calMiddlePoints();
                return false;
            }
        } else {
            pt2.x = (int) tempPt2.x;
            pt2.y = (int) tempPt2.y;

            pt3.x = (int) tempPt3.x;
            pt3.y = (int) tempPt3.y;
        }
        calMiddlePoints();
        return true;
    }

    /**
     * Moves the top edge (pt1-pt4) along the same midpoint line as moveLine23, driven by touch y;
     * pt1 rides the first parallel and pt4 the second. Return values follow moveLine12.
     */
    private boolean moveLine14(int x, int y) {
        int maxX = mbmp.getWidth() + offsetX - 1;
        int maxY = mbmp.getHeight() + offsetY - 1;
        // pt14.x minus pt1.x; when the edge slope is vertical or 0 the ends are placed h left
        // (pt1) and right (pt4) of the new midpoint, at its y.
        int h = pt14.x - pt1.x;
        int offsetH = y - pt14.y;
        PointF tempPt14 = new PointF(0f, 0f);
        PointF tempPt1 = new PointF(0f, 0f);
        PointF tempPt4 = new PointF(0f, 0f);
        if (k_middle_v == Double.MAX_VALUE) {
            tempPt14.x = pt14.x;
            tempPt14.y = y;
        } else if (k_middle_v == 0) {
            return false;
        } else {
            tempPt14.y = y;
            tempPt14.x = (float) ((y - a_midlle_v) / k_middle_v);
        }

        double a14P, k14P;

        if (k_cur_line == Double.MAX_VALUE || k_cur_line == 0) {
            tempPt1.x = tempPt14.x - h;
            tempPt1.y = tempPt14.y;

            tempPt4.x = tempPt14.x + h;
            tempPt4.y = tempPt14.y;
        } else {
            // Vertical midline: both ends shift by the same vertical amount, shrunk so neither
            // leaves the bitmap.
            if (k_middle_v == Double.MAX_VALUE) {

                int y1;
                int y4;
                tempPt1.x = pt1.x;
                y1 = pt1.y + offsetH;

                tempPt4.x = pt4.x;
                y4 = pt4.y + offsetH;
                if (y1 < offsetY) {
                    offsetH = offsetY - pt1.y;
                } else if (y1 > maxY) {
                    offsetH = maxY - pt1.y;
                }

                int offsetH3;

                if (y4 < offsetY) {
                    offsetH3 = offsetY - pt4.y;
                    if (offsetH >= 0) {
                        offsetH = Math.min(offsetH, offsetH3);
                    } else {
                        offsetH = Math.max(offsetH, offsetH3);
                    }
                } else if (y4 > maxY) {
                    offsetH3 = maxY - pt4.y;
                    if (offsetH >= 0) {
                        offsetH = Math.min(offsetH, offsetH3);
                    } else {
                        offsetH = Math.max(offsetH, offsetH3);
                    }
                }

                tempPt1.y = pt1.y + offsetH;
                tempPt4.y = pt4.y + offsetH;
            } else {
                // General case: where the moved edge crosses each end's parallel.
                k14P = k_cur_line;
                a14P = tempPt14.y - k14P * tempPt14.x;
                tempPt1.x = (float) ((a_middle_first - a14P) / (k14P - k_middle_v));
                tempPt1.y = (float) (k_middle_v * tempPt1.x + a_middle_first);

                tempPt4.x = (float) ((a_middle_sec - a14P) / (k14P - k_middle_v));
                tempPt4.y = (float) (k_middle_v * tempPt4.x + a_middle_sec);
            }
        }

        Point tempPt11 = new Point((int) tempPt1.x, (int) tempPt1.y);
        Point tempPt22 = new Point(pt2);
        Point tempPt33 = new Point(pt3);
        Point tempPt44 = new Point((int) tempPt4.x, (int) tempPt4.y);
        UTILS.sortPoints(pointIndex, tempPt11, tempPt22, tempPt33, tempPt44);
        int flag = UTILS.checkInvalidArea(tempPt11, tempPt22, tempPt33, tempPt44);
        if (flag != 0) {
            return false;
        }

        // Same border rule as moveLine12: only an end that crossed out of the bitmap in this move
        // triggers clamping, which commits the clamped corners and returns false.
        if (!(tempPt1.x >= offsetX) && pt1.x >= offsetX || !(tempPt1.x <= maxX) && pt1.x <= maxX
                || !(tempPt1.y >= offsetY) && pt1.y >= offsetY || !(tempPt1.y <= maxY) && pt1.y <= maxY
                || !(tempPt4.x >= offsetX) && pt4.x >= offsetX || !(tempPt4.x <= maxX) && pt4.x <= maxX
                || !(tempPt4.y >= offsetY) && pt4.y >= offsetY || !(tempPt4.y <= maxY) && pt4.y <= maxY) {
            if (!(tempPt4.y < offsetY) && !(tempPt4.y > maxY) && !(tempPt4.x < offsetX) && !(tempPt4.x > maxX)) {
                if (tempPt1.y < offsetY || tempPt1.y > maxY || tempPt1.x < offsetX || tempPt1.x > maxX) {
                    calMarginalPointsF(tempPt1, a_middle_first, tempPt4, a_middle_sec, maxX, maxY, k_middle_v);
                    if (tempPt4.y < offsetY || tempPt4.y > maxY || tempPt4.x < offsetX || tempPt4.x > maxX) {
                        calMarginalPointsF(tempPt4, a_middle_sec, tempPt1, a_middle_first,
                                maxX, maxY, k_middle_v);
                    }

                    pt1.x = (int) tempPt1.x;
                    pt1.y = (int) tempPt1.y;

                    pt4.x = (int) tempPt4.x;
                    pt4.y = (int) tempPt4.y;
                    calMiddlePoints();
                    return false;
                }
            } else {
                calMarginalPointsF(tempPt4, a_middle_sec, tempPt1, a_middle_first, maxX, maxY,
                        k_middle_v);
                if (tempPt1.y < offsetY || tempPt1.y > maxY || tempPt1.x < offsetX || tempPt1.x > maxX) {
                    calMarginalPointsF(tempPt1, a_middle_first, tempPt4, a_middle_sec,
                            maxX, maxY, k_middle_v);
                }

                pt1.x = (int) tempPt1.x;
                pt1.y = (int) tempPt1.y;

                pt4.x = (int) tempPt4.x;
                pt4.y = (int) tempPt4.y;
                calMiddlePoints();
                return false;
            }
        } else {
            pt1.x = (int) tempPt1.x;
            pt1.y = (int) tempPt1.y;

            pt4.x = (int) tempPt4.x;
            pt4.y = (int) tempPt4.y;
        }
        calMiddlePoints();
        return true;
    }

    /**
     * Slope and intercept of the line through ptA and ptB, as y = k*x + a. Callers check that the
     * x values differ first, since equal x would make the division yield an infinity or NaN.
     * Example: (0,10) and (20,20) give k 0.5 and a 10.
     */
    private Params calObliqueline(Point ptA, Point ptB) {
        double k12, a12;
        k12 = (double) (ptA.y - ptB.y) / (ptA.x - ptB.x);
        a12 = ptA.y - (ptA.x) * k12;

        return new Params(k12, a12);
    }

    /**
     * PointF form of calObliqueline, with the same equal-x caveat.
     */
    private Params calObliquelineF(PointF ptA, PointF ptB) {
        double k12, a12;
        k12 = (double) (ptA.y - ptB.y) / (ptA.x - ptB.x);
        a12 = ptA.y - (ptA.x) * k12;

        return new Params(k12, a12);
    }

    /**
     * Line returned by calObliqueline: slope k and intercept a of y = k*x + a.
     */
    private class Params {
        double k = 0;
        double a = 0;

        public Params(double slope, double intercept) {
            k = slope;
            a = intercept;
        }
    }
}
