/*
 * A scrolling grid container that puts each child in a fixed-size cell picked from its
 * LayoutParams.index. It scrolls along one axis: horizontal with a set number of rows, or vertical
 * with a set number of columns. onMeasure works out cell size, line counts, centering padding and
 * each child's pixel position. onLayout derives the scroll range from the count given to
 * setMaxChildCount and places the children. Drags set a target offset that computeScroll eases
 * toward through reflective writes to the View scroll fields, while mScroller animates flings and
 * spring-backs; after layouts and scroll steps, the Listener gets the first visible position and
 * visible count.
 */
package com.arcsoft.arcnote.photopicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewDebug;
import android.view.ViewGroup;

import com.arcsoft.arcnote.Log;
import com.arcsoft.arcnote.R;
import com.arcsoft.arcnote.utils.ScaleUtils;

import java.lang.reflect.Field;

public class HorGridList extends ViewGroup {

    private static final String TAG = "HorGridList";

    private static final int INVALID_POINTER = -1;

    /**
     * Divides System.nanoTime() values into seconds, so mSmoothingTime and every elapsed time used
     * for easing are in seconds.
     */
    private static final float NANOTIME_DIV = 1000000000.0f;
    private static final float SMOOTHING_SPEED = 0.75f;
    /**
     * Equals 0.016 / ln(0.75), about -0.0556, and is negative because ln(0.75) is. So exp(elapsed
     * / SMOOTHING_CONSTANT) equals 0.75 raised to (elapsed / 0.016): 0.75 after 16 ms and 0.5625
     * after 32 ms.
     */
    private static final float SMOOTHING_CONSTANT = (float) (0.016 / Math.log(SMOOTHING_SPEED));

    /**
     * Release speed in pixels per second, as measured in onTouchEvent's ACTION_UP, that must be
     * exceeded before a fling starts instead of a spring-back to the valid range.
     */
    private static final int SNAP_VELOCITY = 600;

    /**
     * Values of the orientation attribute; each method branches on these two values only, so any
     * other value leaves measuring, layout and scrolling doing nothing.
     */
    private static final int ORIENTATION_HORIZONTAL = 0;
    private static final int ORIENTATION_VERTICAL = 1;

    /**
     * A drag moves from REST to SCROLLING once movement along the scrolling axis passes the touch
     * slop, and returns to REST on up or cancel.
     */
    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_SCROLLING = 1;

    /**
     * A line count equal to this makes onMeasure fit as many rows or columns as the requested cell
     * size allows, instead of a fixed number.
     */
    public static final int AUTO_FIT = -1;

    /**
     * Index of the first item in the first column (horizontal) or row (vertical) at the current
     * scroll offset, refreshed by computeVisiblePosition.
     */
    private int mFirstPosition = 0;

    /**
     * Callback for the owner of the grid; both methods run on the thread that lays out and scrolls
     * this view.
     */
    public interface Listener {
        /**
         * Called at the end of every onLayout with the framework's changed flag, just before
         * onScroll.
         */
        void onLayoutComplete(boolean changed);

        /**
         * Receives mFirstPosition and mVisibleChildCount after layout, after each step of
         * computeScroll and after a cancel snaps the offset back into range.
         */
        void onScroll(int firstPosition, int visibleChildCount);
    }

    /**
     * Per-child cell data: the caller sets index, and onMeasure fills size and pixel position
     * through setup for onLayout to use.
     */
    public static class LayoutParams extends ViewGroup.MarginLayoutParams {

        /**
         * Grid slot of the child; onMeasure maps it to a column and row and packs it into the
         * child's id.
         */
        @ViewDebug.ExportedProperty
        public int index;

        /**
         * Left edge of the child in content coordinates, including padding and margin, read by
         * onLayout.
         */
        @ViewDebug.ExportedProperty
        int x;

        @ViewDebug.ExportedProperty
        int y;

        /**
         * Set by addView and cleared once onMeasure has given the child an id built from its
         * index.
         */
        boolean regenerateId;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        /**
         * The MATCH_PARENT sizes are placeholders; setup overwrites width and height with the cell
         * size less margins.
         */
        public LayoutParams(int index) {
            super(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            this.index = index;
        }

        /**
         * Turns a cell column/row into pixel size and position. Example: cell width 80, spacing
         * 10, gridX 2, left padding 10 and zero margins give x = 90 * 2 + 10 = 190 and width 80.
         */
        public void setup(int gridX, int gridY, int mCellWidth, int mCellHeight, int mLeftPadding,
                int mTopPadding, int mSpacing) {
            final int myCellX = gridX;
            final int myCellY = gridY;

            // Margins shrink the child inside its cell rather than widening the cell, so cells
            // stay on a regular pitch of cell size plus spacing.
            width = mCellWidth - leftMargin - rightMargin;
            height = mCellHeight - topMargin - bottomMargin;
            x = (mCellWidth + mSpacing) * myCellX + mLeftPadding + leftMargin;
            y = (mCellHeight + mSpacing) * myCellY + mTopPadding + topMargin;
        }
    }

    /**
     * Total item count declared through setMaxChildCount; onLayout sizes the scroll range from
     * this, not from the number of attached children.
     */
    private int mMaxChildCount = 0;

    private int mTouchState = TOUCH_STATE_REST;

    /**
     * Last pointer position seen, used both for slop tests and for per-event drag deltas.
     */
    private float mLastMotionX;
    private float mLastMotionY;

    /**
     * Id of the pointer whose movement drives the drag; INVALID_POINTER between gestures.
     */
    private int mActivePointerId = INVALID_POINTER;

    private int mTouchSlop;

    /**
     * Upper bound, in pixels per second, passed to computeCurrentVelocity so flings cannot exceed
     * the platform limit.
     */
    private int mMaximumVelocity;

    /**
     * Obtained lazily on the first event of a gesture and recycled on up, cancel or reset, so it
     * is null between gestures.
     */
    private VelocityTracker mVelocityTracker;

    /**
     * Cleared the first time a gesture moves past the slop, so cancelLongPress runs once per
     * gesture.
     */
    private boolean mAllowLongPress = true;

    private Listener mListener = null;

    /**
     * Resolved line counts: in horizontal mode onMeasure sets mRows and onLayout derives mColumns
     * from mMaxChildCount; vertical mode does the reverse.
     */
    private int mColumns;
    private int mRows;

    /**
     * Resolved padding: along the scrolling axis the requested padding is kept, across it
     * onMeasure splits the leftover space evenly to center the grid.
     */
    private int mLeftPadding;
    private int mTopPadding;
    private int mRightPadding;
    private int mBottomPadding;

    private int mSpacing;

    /**
     * Resolved cell size in pixels, spacing excluded, as set by onMeasure.
     */
    private int mGridWidth;
    private int mGridHeight;

    /**
     * Largest valid scroll offset along the scrolling axis, computed in onLayout and never below
     * 0; drags may pass it by up to one view size.
     */
    private int mMaxScrollX;
    private int mMaxScrollY;

    /**
     * The View scroll offset fields found by initFields; writing them moves the content without
     * going through scrollTo.
     */
    private Field mScrollXField;
    private Field mScrollYField;

    /**
     * Stays -1 only until the constructor reads the orientation attribute.
     */
    private int mOrientation = -1;

    /**
     * Sizes read from XML attributes; onMeasure turns them into the resolved m* values each pass.
     */
    private int mRequestGridWidth;
    private int mRequestGridHeight;

    private int mRequestLeftPadding;
    private int mRequestRightPadding;
    private int mRequestTopPadding;
    private int mRequestBottomPadding;

    private int mRequestSpacing;
    /**
     * Extra cell height (vertical) or width reduction (horizontal) applied when the line count is
     * fixed.
     */
    private int mRequestTextHeight;

    /**
     * Only the one matching the orientation is set by the constructor; the other stays 0 and is
     * derived in layout.
     */
    private int mRequestRows;
    private int mRequestColumns;

    /**
     * Animates flings and spring-backs; computeScroll copies its current position into the scroll
     * fields while it runs.
     */
    public MyScroll mScroller;

    /**
     * Target scroll offset during a drag; computeScroll eases the real offset toward it on each
     * frame.
     */
    private float mTouchX;
    private float mTouchY;

    /**
     * Time in seconds of the last target change or easing step, the start of the next easing
     * interval.
     */
    private float mSmoothingTime;

    /**
     * Estimated number of items that can show at once, including partial columns or rows at the
     * edges, from onMeasure.
     */
    private int mVisibleChildCount;

    public HorGridList(Context context) {

        this(context, null);
    }

    public HorGridList(Context context, AttributeSet attrs) {

        this(context, attrs, 0);
    }

    public HorGridList(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);

        // Attributes are read by index within the GridList styleable; each default below is in
        // pixels and applies when the attribute is absent.
        final TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
                R.styleable.GridList, defStyle, 0);

        mRequestGridWidth = styledAttrs.getDimensionPixelSize(6, 120);
        mRequestGridHeight = styledAttrs.getDimensionPixelSize(7, 120);

        mRequestLeftPadding = styledAttrs.getDimensionPixelSize(0, 10);
        mRequestRightPadding = styledAttrs.getDimensionPixelSize(1, 10);
        mRequestTopPadding = styledAttrs.getDimensionPixelSize(2, 10);
        mRequestBottomPadding = styledAttrs.getDimensionPixelSize(3, 10);

        mRequestSpacing = styledAttrs.getDimensionPixelSize(4, 10);
        // Only the spacing is passed through ScaleUtils.scaleY; the grid sizes, paddings and text
        // height are used as read.
        mRequestSpacing = ScaleUtils.scaleY(mRequestSpacing);
        mRequestTextHeight = styledAttrs.getDimensionPixelSize(5, 32);

        int numLines = styledAttrs.getInt(8, 4);
        Log.d(TAG, "GridList_glLines=" + numLines);

        // Defaults to vertical, so a layout without the attribute gets a fixed column count.
        mOrientation = styledAttrs.getInt(9, ORIENTATION_VERTICAL);
        Log.d(TAG, "GridList_orientation=" + mOrientation);

        // The single line count becomes rows for horizontal scrolling and columns for vertical
        // scrolling.
        if (mOrientation == ORIENTATION_HORIZONTAL) {

            mRequestRows = numLines;
        } else if (mOrientation == ORIENTATION_VERTICAL) {

            mRequestColumns = numLines;
        }

        // The TypedArray must be recycled once all attributes are read; no reads may follow this
        // call.
        styledAttrs.recycle();

        setAlwaysDrawnWithCacheEnabled(false);
        setLongClickable(true);

        // Both must run before any touch or computeScroll, which use mScroller, mTouchSlop and the
        // reflected fields.
        init();
        initFields();
    }

    private void init() {

        Context c = getContext();

        // Created per instance; touch handling and computeScroll both read it, so it must exist
        // before the first frame.
        mScroller = new MyScroll(c);

        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        mTouchSlop = configuration.getScaledTouchSlop();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    // Looks up the private scroll offset fields of a superclass so they can be set directly.
    private void initFields() {

        // Starts at the superclass and climbs; getDeclaredField throws NoSuchFieldException for
        // classes that do not declare the field, which the empty catch swallows before moving up.
        Class cls = getClass().getSuperclass();

        while (cls != null) {

            try {

                mScrollXField = cls.getDeclaredField("mScrollX");
                if (mScrollXField != null) {

                    mScrollXField.setAccessible(true);
                    mScrollYField = cls.getDeclaredField("mScrollY");
                    mScrollYField.setAccessible(true);

                    // Stops at the first class that declares both fields, leaving the Field
                    // objects made accessible for later setInt calls.
                    return;
                }
            } catch (Exception e) {
            }

            cls = cls.getSuperclass();
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    /**
     * Columns in use: computed by onLayout in horizontal mode, by onMeasure in vertical mode.
     */
    int getCountX() {
        return mColumns;
    }

    int getCountY() {
        return mRows;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Ends any gesture, forgets the item count and, if the offset sits outside 0..max, animates
     * back into range.
     */
    public void reset() {
        mTouchState = TOUCH_STATE_REST;
        mActivePointerId = INVALID_POINTER;
        // Zeroing the count does not request a layout, so the bounds checked below still come from
        // the previous layout.
        mMaxChildCount = 0;

        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }

        int delta = 0;

        // Example: scrollX -120 gives delta 120; scrollX 500 with mMaxScrollX 400 gives delta
        // -100; an in-range offset leaves 0 and nothing animates.
        if (mOrientation == ORIENTATION_HORIZONTAL) {

            if (getScrollX() < 0) {

                delta = 0 - getScrollX();
            } else if (getScrollX() > mMaxScrollX) {

                delta = mMaxScrollX - getScrollX();
            }
        } else if (mOrientation == ORIENTATION_VERTICAL) {

            if (getScrollY() < 0) {

                delta = 0 - getScrollY();
            } else if (getScrollY() > mMaxScrollY) {

                delta = mMaxScrollY - getScrollY();
            }
        }

        if (delta != 0) {

            // The animation lasts one millisecond per pixel plus 250, so delta 120 runs 370 ms and
            // the scroll bars stay visible that long.
            int duration = Math.abs(delta) + 250;
            awakenScrollBars(duration);

            if (mOrientation == ORIENTATION_HORIZONTAL) {

                mScroller.startScroll(getScrollX(), 0, delta, 0, duration);
            } else if (mOrientation == ORIENTATION_VERTICAL) {

                mScroller.startScroll(0, getScrollY(), 0, delta, duration);
            }

            // The redraw makes the framework call computeScroll, which advances the spring-back
            // frame by frame.
            invalidate();
        }
    }

    /**
     * The params must be this class's LayoutParams; marking regenerateId makes the next onMeasure
     * give the child an id built from its index.
     */
    @Override
    public void addView(android.view.View child, int index, ViewGroup.LayoutParams params) {

        LayoutParams lp = (LayoutParams) params;
        lp.regenerateId = true;
        super.addView(child, index, params);
    }

    @Override
    public void requestChildFocus(View child, View focused) {

        // After normal focus handling, asks the parents to bring the focused child's drawing
        // rectangle on screen.
        super.requestChildFocus(child, focused);

        if (child != null) {

            Rect r = new Rect();
            child.getDrawingRect(r);
            requestRectangleOnScreen(r);
        }
    }

    /**
     * Resets the drag target and easing clock to the new offset, so computeScroll does not pull
     * the view back toward an older target.
     */
    @Override
    public void scrollTo(int x, int y) {

        super.scrollTo(x, y);

        mTouchX = x;
        mTouchY = y;
        mSmoothingTime = System.nanoTime() / NANOTIME_DIV;
    }

    /**
     * Runs once per frame. While mScroller animates, its position is written into the scroll
     * fields; otherwise, during a drag, the offset is eased toward mTouchX/mTouchY.
     */
    @Override
    public void computeScroll() {

        if (mScroller.computeScrollOffset()) {

            mSmoothingTime = System.nanoTime() / NANOTIME_DIV;
            mTouchX = mScroller.getCurrX();
            mTouchY = mScroller.getCurrY();

            try {

                // Writing the fields directly bypasses this class's scrollTo, which would
                // overwrite mTouchX/mTouchY and the easing time on every frame.
                mScrollXField.setInt(this, mScroller.getCurrX());
                mScrollYField.setInt(this, mScroller.getCurrY());
            } catch (IllegalArgumentException e) {

                e.printStackTrace();
            } catch (IllegalAccessException e2) {

                e2.printStackTrace();
            }

            // Keeps frames coming until computeScrollOffset reports the animation has finished.
            postInvalidate();

            computeVisiblePosition();
            if (mListener != null) {

                mListener.onScroll(mFirstPosition, mVisibleChildCount);
            }
        } else if (mTouchState == TOUCH_STATE_SCROLLING) {

            // e is the fraction of the gap covered this frame. Example: 16 ms since the last step
            // gives e = 0.75, so a 100 px gap moves 75 px.
            final float now = System.nanoTime() / NANOTIME_DIV;
            final float e = (float) Math.exp((now - mSmoothingTime) / SMOOTHING_CONSTANT);

            if (mOrientation == ORIENTATION_HORIZONTAL) {

                final float dx = mTouchX - getScrollX();
                // The int cast truncates toward zero, so a gap of a pixel or less never moves the
                // offset.
                int posTmp = getScrollX() + (int) (dx * e);

                try {
                    mScrollXField.setInt(this, posTmp);
                } catch (IllegalArgumentException e3) {

                    e3.printStackTrace();
                } catch (IllegalAccessException e41) {

                    e41.printStackTrace();
                }

                mSmoothingTime = now;

                // Frames stop once the target is within 1 px; the next touch move restarts them
                // through invalidate.
                if (dx > 1.0f || dx < -1.0f) {

                    postInvalidate();
                }
            } else if (mOrientation == ORIENTATION_VERTICAL) {

                final float dy = mTouchY - getScrollY();
                int posTmp = getScrollY() + (int) (dy * e);

                try {
                    mScrollYField.setInt(this, posTmp);
                } catch (IllegalArgumentException e3) {

                    e3.printStackTrace();
                } catch (IllegalAccessException e42) {

                    e42.printStackTrace();
                }

                mSmoothingTime = now;

                if (dy > 1.0f || dy < -1.0f) {

                    postInvalidate();
                }
            }

            computeVisiblePosition();
            if (mListener != null) {

                mListener.onScroll(mFirstPosition, mVisibleChildCount);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {

        super.onAttachedToWindow();
        // Resumes any scroll animation or drag easing that was in progress when the view was
        // attached.
        computeScroll();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Decides whether this group takes over the gesture from its children, returning true once a
     * drag along the scrolling axis has begun or an animation was running at touch down.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        final int childCount = getChildCount();

        // With no children there is nothing to scroll, and this group never intercepts.
        if (childCount <= 0) {

            return false;
        }

        int action = ev.getAction();

        // Once dragging, later moves are taken at once without the slop test.
        if (action == MotionEvent.ACTION_MOVE && mTouchState != TOUCH_STATE_REST) {

            return true;
        }

        if (mVelocityTracker == null) {

            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

        switch (action & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_MOVE:
                // Uses the active pointer recorded at ACTION_DOWN; the distance is measured from
                // the down point.
                final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                final float x = ev.getX(pointerIndex);
                final float y = ev.getY(pointerIndex);
                final int xDiff = (int) Math.abs(x - mLastMotionX);
                final int yDiff = (int) Math.abs(y - mLastMotionY);

                final int slop = mTouchSlop;

                // Only movement along the scrolling axis starts a drag; cross-axis movement past
                // the slop still cancels a pending long press but does not scroll.
                boolean xMoved = xDiff > slop;
                boolean yMoved = yDiff > slop;

                if (xMoved || yMoved) {

                    if (mOrientation == ORIENTATION_HORIZONTAL) {

                        if (xMoved) {

                            mTouchState = TOUCH_STATE_SCROLLING;
                            // The last position is reset here so the first drag delta does not
                            // include the slop distance already travelled.
                            mLastMotionX = x;

                            // The drag target starts from the current offset so easing begins with
                            // no jump.
                            mTouchX = getScrollX();
                            mSmoothingTime = System.nanoTime() / NANOTIME_DIV;
                        }
                    } else if (mOrientation == ORIENTATION_VERTICAL) {

                        if (yMoved) {

                            mTouchState = TOUCH_STATE_SCROLLING;
                            mLastMotionY = y;

                            mTouchY = getScrollY();
                            mSmoothingTime = System.nanoTime() / NANOTIME_DIV;
                        }
                    }

                    if (mAllowLongPress) {

                        mAllowLongPress = false;
                        cancelLongPress();
                    }
                }

                break;

            case MotionEvent.ACTION_DOWN:

                final float x2 = ev.getX();
                final float y2 = ev.getY();

                mLastMotionX = x2;
                mLastMotionY = y2;
                mActivePointerId = ev.getPointerId(0);
                mAllowLongPress = true;

                // Touching while a fling or spring-back runs counts as already dragging, so this
                // group keeps the gesture and the children get no click.
                mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
                break;

            // Ends the gesture and releases the velocity tracker, which the next ACTION_DOWN path
            // obtains again.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:

                mTouchState = TOUCH_STATE_REST;
                mActivePointerId = INVALID_POINTER;
                mAllowLongPress = false;

                if (mVelocityTracker != null) {

                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }

                break;

            case MotionEvent.ACTION_POINTER_UP:

                onSecondaryPointerUp(ev);
                break;
        }

        return mTouchState != TOUCH_STATE_REST;
    }

    /**
     * When the driving pointer lifts, hands the drag to another pointer.
     */
    private void onSecondaryPointerUp(MotionEvent ev) {

        // Decodes which pointer went up from the action's pointer-index bits.
        final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

        final int pointerId = ev.getPointerId(pointerIndex);

        if (pointerId == mActivePointerId) {

            // Switches to index 1 when pointer 0 lifted, otherwise to index 0, and moves the last
            // position there so the drag does not jump.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;

            mLastMotionX = ev.getX(newPointerIndex);
            mLastMotionY = ev.getY(newPointerIndex);

            mActivePointerId = ev.getPointerId(newPointerIndex);
            if (mVelocityTracker != null) {

                // Clears the samples so velocity from the lifted pointer is not mixed with the new
                // one's.
                mVelocityTracker.clear();
            }
        }
    }

    /**
     * Drives the drag once this view owns the gesture; returns true for every event when there are
     * children, so the whole gesture keeps arriving here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        final int childCount = getChildCount();

        if (childCount <= 0) {

            return false;
        }

        if (mVelocityTracker == null) {

            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

        final int action = ev.getAction();

        switch (action & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                if (!mScroller.isFinished()) {

                    // Stops the fling where it is so the finger takes over from the current
                    // offset.
                    mScroller.abortAnimation();
                }
                mLastMotionX = ev.getX();
                mLastMotionY = ev.getY();
                mActivePointerId = ev.getPointerId(0);
                break;

            case MotionEvent.ACTION_MOVE:
                if (mTouchState == TOUCH_STATE_SCROLLING) {

                    final int pointerIndex = ev.findPointerIndex(mActivePointerId);

                    if (mOrientation == ORIENTATION_HORIZONTAL) {

                        final float x = ev.getX(pointerIndex);
                        // Positive delta means the finger moved left or up, moving the target
                        // toward larger offsets.
                        final float deltaX = mLastMotionX - x;
                        mLastMotionX = x;

                        if (deltaX < 0) {

                            // Allows dragging up to one view width before the start. Example:
                            // width 720, mTouchX -700, deltaX -50 gives max(-20, -50) = -20,
                            // stopping at -720.
                            if (mTouchX + getWidth() > 0) {

                                mTouchX += Math.max(-(mTouchX + getWidth()), deltaX);
                                mSmoothingTime = System.nanoTime() / NANOTIME_DIV;
                                invalidate();
                            }
                        } else if (deltaX > 0) {

                            // Same limit past the end. Example: mMaxScrollX 400, width 720,
                            // mTouchX 1100, deltaX 50: available is -700, min(20, 50) = 20,
                            // stopping at 1120.
                            final float availableToScroll = mMaxScrollX - mTouchX;

                            if (availableToScroll + getWidth() > 0) {

                                mTouchX += Math.min(availableToScroll + getWidth(), deltaX);
                                mSmoothingTime = System.nanoTime() / NANOTIME_DIV;
                                invalidate();
                            }
                        } else {

                            // A zero delta only shows the scroll bars.
                            awakenScrollBars();
                        }
                    } else if (mOrientation == ORIENTATION_VERTICAL) {

                        final float y = ev.getY(pointerIndex);
                        final float deltaY = mLastMotionY - y;
                        mLastMotionY = y;

                        if (deltaY < 0) {

                            if (mTouchY + getHeight() > 0) {

                                mTouchY += Math.max(-(mTouchY + getHeight()), deltaY);
                                mSmoothingTime = System.nanoTime() / NANOTIME_DIV;
                                invalidate();
                            }
                        } else if (deltaY > 0) {

                            final float availableToScroll = mMaxScrollY - mTouchY;

                            if (availableToScroll + getHeight() > 0) {

                                mTouchY += Math.min(availableToScroll + getHeight(), deltaY);
                                mSmoothingTime = System.nanoTime() / NANOTIME_DIV;
                                invalidate();
                            }
                        } else {

                            awakenScrollBars();
                        }
                    }
                } else {

                    // Not yet dragging: the same slop test as in onInterceptTouchEvent, for
                    // gestures this view receives directly.
                    final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                    final float x = ev.getX(pointerIndex);
                    final float y = ev.getY(pointerIndex);
                    final int xDiff = (int) Math.abs(x - mLastMotionX);
                    final int yDiff = (int) Math.abs(y - mLastMotionY);

                    final int slop = mTouchSlop;

                    boolean xMoved = xDiff > slop;
                    boolean yMoved = yDiff > slop;

                    if (xMoved || yMoved) {

                        if (mOrientation == ORIENTATION_HORIZONTAL) {

                            if (xMoved) {

                                mTouchState = TOUCH_STATE_SCROLLING;
                                mLastMotionX = x;

                                mTouchX = getScrollX();
                                mSmoothingTime = System.nanoTime() / NANOTIME_DIV;
                            }
                        } else if (mOrientation == ORIENTATION_VERTICAL) {

                            if (yMoved) {

                                mTouchState = TOUCH_STATE_SCROLLING;
                                mLastMotionY = y;

                                mTouchY = getScrollY();
                                mSmoothingTime = System.nanoTime() / NANOTIME_DIV;
                            }
                        }

                        if (mAllowLongPress) {

                            mAllowLongPress = false;
                            cancelLongPress();
                        }
                    }
                }

                break;

            case MotionEvent.ACTION_UP:
                if (mTouchState == TOUCH_STATE_SCROLLING) {

                    final VelocityTracker velocityTracker = mVelocityTracker;
                    // Velocity in pixels per second, capped at mMaximumVelocity.
                    velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);

                    if (mOrientation == ORIENTATION_HORIZONTAL) {

                        int velocityX = (int) velocityTracker.getXVelocity(mActivePointerId);

                        // Positive velocity means the finger moved right, toward the start; the
                        // scroller gets the negated value and is bounded to 0..mMaxScrollX.
                        // Example: velocityX 1200 with mTouchX 300 flings back toward 0.
                        if (velocityX > SNAP_VELOCITY && mTouchX > 0) {

                            mScroller.fling(getScrollX(), 0, -velocityX, 0, 0, mMaxScrollX, 0, 0);
                            invalidate();
                        } else if (velocityX < -SNAP_VELOCITY && mTouchX < mMaxScrollX) {

                            mScroller.fling(getScrollX(), 0, -velocityX, 0, 0, mMaxScrollX, 0, 0);
                            invalidate();
                        } else {

                            // Too slow to fling, or already at that end: animate back into range
                            // if the offset was dragged past an edge, with the same duration rule
                            // as reset.
                            int delta = 0;

                            if (getScrollX() < 0) {

                                delta = 0 - getScrollX();
                            } else if (getScrollX() > mMaxScrollX) {

                                delta = mMaxScrollX - getScrollX();
                            }

                            if (delta != 0) {

                                int duration = Math.abs(delta) + 250;
                                awakenScrollBars(duration);

                                mScroller.startScroll(getScrollX(), 0, delta, 0, duration);
                                invalidate();
                            }
                        }
                    } else if (mOrientation == ORIENTATION_VERTICAL) {

                        int velocityY = (int) velocityTracker.getYVelocity(mActivePointerId);

                        if (velocityY > SNAP_VELOCITY && mTouchY > 0) {

                            mScroller.fling(0, getScrollY(), 0, -velocityY, 0, 0, 0, mMaxScrollY);
                            invalidate();
                        } else if (velocityY < -SNAP_VELOCITY && mTouchY < mMaxScrollY) {

                            mScroller.fling(0, getScrollY(), 0, -velocityY, 0, 0, 0, mMaxScrollY);
                            invalidate();
                        } else {

                            int delta = 0;

                            if (getScrollY() < 0) {

                                delta = 0 - getScrollY();
                            } else if (getScrollY() > mMaxScrollY) {

                                delta = mMaxScrollY - getScrollY();
                            }

                            if (delta != 0) {

                                int duration = Math.abs(delta) + 250;
                                awakenScrollBars(duration);

                                mScroller.startScroll(0, getScrollY(), 0, delta, duration);
                                invalidate();
                            }
                        }
                    }

                    if (mVelocityTracker != null) {

                        mVelocityTracker.recycle();
                        mVelocityTracker = null;
                    }
                }

                // Taps without a drag also reach here and only clear the state.
                mTouchState = TOUCH_STATE_REST;
                mActivePointerId = INVALID_POINTER;
                break;

            // A cancelled gesture snaps the offset back into range at once, with no animation.
            case MotionEvent.ACTION_CANCEL:
                mTouchState = TOUCH_STATE_REST;
                mActivePointerId = INVALID_POINTER;

                if (mOrientation == ORIENTATION_HORIZONTAL) {

                    try {

                        if (getScrollX() < 0) {

                            // Written through the field so the drag target stays untouched;
                            // listeners still get the new first position.
                            mScrollXField.setInt(this, 0);

                            computeVisiblePosition();
                            if (mListener != null) {

                                mListener.onScroll(mFirstPosition, mVisibleChildCount);
                            }
                        } else if (getScrollX() > mMaxScrollX) {

                            mScrollXField.setInt(this, mMaxScrollX);

                            computeVisiblePosition();
                            if (mListener != null) {

                                mListener.onScroll(mFirstPosition, mVisibleChildCount);
                            }
                        }
                    } catch (IllegalArgumentException e) {

                        e.printStackTrace();
                    } catch (IllegalAccessException e2) {

                        e2.printStackTrace();
                    }
                } else if (mOrientation == ORIENTATION_VERTICAL) {

                    try {

                        if (getScrollY() < 0) {

                            mScrollYField.setInt(this, 0);

                            computeVisiblePosition();
                            if (mListener != null) {

                                mListener.onScroll(mFirstPosition, mVisibleChildCount);
                            }
                        } else if (getScrollY() > mMaxScrollY) {

                            mScrollYField.setInt(this, mMaxScrollY);

                            computeVisiblePosition();
                            if (mListener != null) {

                                mListener.onScroll(mFirstPosition, mVisibleChildCount);
                            }
                        }
                    } catch (IllegalArgumentException e) {

                        e.printStackTrace();
                    } catch (IllegalAccessException e2) {

                        e2.printStackTrace();
                    }
                }

                if (mVelocityTracker != null) {

                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:

                onSecondaryPointerUp(ev);
                break;
        }

        return true;
    }

    int getGridWidth() {

        return mGridWidth;
    }

    int getGridHeight() {

        return mGridHeight;
    }

    int getLeftPadding() {

        return mLeftPadding;
    }

    int getTopPadding() {

        return mTopPadding;
    }

    int getRightPadding() {

        return mRightPadding;
    }

    int getBottomPadding() {

        return mBottomPadding;
    }

    /**
     * Resolves cell size, line count and padding from the requested values and the exact size
     * given, then places and measures every child at its cell size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Both dimensions must be bounded, because the cell size and line count are derived from
        // them.
        if (widthMode == MeasureSpec.UNSPECIFIED || heightMode == MeasureSpec.UNSPECIFIED) {

            throw new RuntimeException("HorGridList cannot have UNSPECIFIED dimensions");
        }

        int numColumns = mRequestColumns;
        int numRows = mRequestRows;

        final int requestLeftPadding = mRequestLeftPadding;
        final int requestRightPadding = mRequestRightPadding;
        final int requestTopPadding = mRequestTopPadding;
        final int requestBottomPadding = mRequestBottomPadding;

        final int requestGridWidth = mRequestGridWidth;
        final int requestGridHeight = mRequestGridHeight;

        final int requestSpacing = mRequestSpacing;

        // Space left after the requested padding on each side; line counts are fitted into these.
        int usableHeight = heightSize - requestTopPadding - requestBottomPadding;
        int usableWidth = widthSize - requestLeftPadding - requestRightPadding;

        if (mOrientation == ORIENTATION_HORIZONTAL) {

            // Example: height 500, paddings 10 and 10 (usable 480), spacing 10, cell height 120
            // gives (480 + 10) / 130 = 3 rows; adding one spacing counts the gap that the last row
            // does not need.
            if (numRows == AUTO_FIT) {

                if (requestGridHeight > 0) {

                    mRows = (usableHeight + requestSpacing)
                            / (requestGridHeight + requestSpacing);
                    if (mRows <= 0) {

                        mRows = 1;
                    }

                    mGridHeight = requestGridHeight;
                } else {

                    // Without a positive requested height, two rows split the usable height
                    // evenly.
                    mRows = 2;
                    mGridHeight = (usableHeight - (mRows - 1) * requestSpacing) / mRows;
                }

                if (requestGridWidth > 0) {

                    mGridWidth = requestGridWidth;
                } else {

                    // A non-positive requested width makes the cells square.
                    mGridWidth = mGridHeight;
                }
            } else {

                // Example: usable height 480, 4 rows, spacing 10 give cell height (480 - 30) / 4 =
                // 112 and cell width 112 - 32 = 80 with the default text height.
                mRows = numRows;
                if (mRows <= 0) {

                    mRows = 1;
                }

                mGridHeight = (usableHeight - (mRows - 1) * requestSpacing) / mRows;
                mGridWidth = mGridHeight - mRequestTextHeight;
            }

            // Centers the rows vertically. Example: height 500, spacing 10, three 120 px rows:
            // (500 + 10 - 390) >> 1 = 60 on each side.
            mTopPadding = heightSize + requestSpacing - (mGridHeight + requestSpacing) * mRows;
            mTopPadding >>= 1;
            mBottomPadding = mTopPadding;

            mLeftPadding = requestLeftPadding;
            mRightPadding = requestRightPadding;

            mSpacing = requestSpacing;

            // Counts whole columns across the width, plus one more if they fit exactly and two
            // otherwise, for partial columns at both edges. Example: width 720 with a 90 px pitch
            // gives 8, exact, so 9 columns.
            int templateVisibleChildCount = widthSize / (mGridWidth + mSpacing);
            if ((mGridWidth + mSpacing) * templateVisibleChildCount == widthSize) {

                templateVisibleChildCount += 1;
            } else {

                templateVisibleChildCount += 2;
            }

            mVisibleChildCount = mRows * templateVisibleChildCount;
            if (mVisibleChildCount <= 0) {

                mVisibleChildCount = 1;
            }

            final int count = getChildCount();
            for (int i = 0; i < count; i++) {

                View child = getChildAt(i);
                LayoutParams lp = (LayoutParams) child.getLayoutParams();

                // Fills column by column. Example: with 4 rows, index 9 lands in column 2, row 1.
                final int x = lp.index / mRows;
                final int y = lp.index - x * mRows;

                lp.setup(x, y, mGridWidth, mGridHeight, mLeftPadding, mTopPadding, mSpacing);

                if (lp.regenerateId) {

                    // Packs the low 8 bits of this view's id above the low 16 bits of the index.
                    // Example: id 5, index 3 gives (5 << 16) | 3 = 327683.
                    child.setId(((getId() & 255) << 16) | (lp.index & 65535));
                    lp.regenerateId = false;
                }

                // EXACTLY specs force each child to its cell size less margins, whatever its own
                // layout params asked for.
                int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(lp.width,
                        MeasureSpec.EXACTLY);
                int childheightMeasureSpec = MeasureSpec.makeMeasureSpec(lp.height,
                        MeasureSpec.EXACTLY);
                child.measure(childWidthMeasureSpec, childheightMeasureSpec);
            }

            setMeasuredDimension(widthSize, heightSize);
        } else if (mOrientation == ORIENTATION_VERTICAL) {

            // Example: width 720, paddings 10 and 10 (usable 700), spacing 10, cell width 120
            // gives (700 + 10) / 130 = 5 columns.
            if (numColumns == AUTO_FIT) {

                if (requestGridWidth > 0) {

                    mColumns = (usableWidth + requestSpacing)
                            / (requestGridWidth + requestSpacing);
                    if (mColumns <= 0) {

                        mColumns = 1;
                    }

                    mGridWidth = requestGridWidth;
                } else {

                    mColumns = 2;
                    mGridWidth = (usableWidth - (mColumns - 1) * requestSpacing) / mColumns;
                }

                if (requestGridHeight > 0) {

                    mGridHeight = requestGridHeight;
                } else {

                    mGridHeight = mGridWidth;
                }
            } else {

                // Example: usable width 700, 4 columns, spacing 10 give cell width (700 - 30) / 4
                // = 167, and height 167 plus the text height.
                mColumns = numColumns;
                if (mColumns <= 0) {

                    mColumns = 1;
                }

                mGridWidth = (usableWidth - (mColumns - 1) * requestSpacing) / mColumns;
                // reserve extra height for the text below each grid
                mGridHeight = mGridWidth + mRequestTextHeight;
            }

            Log.d(TAG, "mGridWidth=" + mGridWidth + ",mGridHeight=" + mGridHeight);

            // Centers the columns. Example: width 720 and five 120 px columns with spacing 10:
            // (720 + 10 - 650) >> 1 = 40 on each side.
            mLeftPadding = widthSize + requestSpacing - (mGridWidth + requestSpacing) * mColumns;
            mLeftPadding >>= 1;
            mRightPadding = mLeftPadding;

            mTopPadding = requestTopPadding;
            mBottomPadding = requestBottomPadding;

            mSpacing = requestSpacing;

            // Same visible count rule as the horizontal branch, applied to rows down the height.
            int templateVisibleChildCount = heightSize / (mGridHeight + mSpacing);
            if ((mGridHeight + mSpacing) * templateVisibleChildCount == heightSize) {

                templateVisibleChildCount += 1;
            } else {

                templateVisibleChildCount += 2;
            }

            mVisibleChildCount = mColumns * templateVisibleChildCount;
            if (mVisibleChildCount <= 0) {

                mVisibleChildCount = 1;
            }

            final int count = getChildCount();
            for (int i = 0; i < count; i++) {

                View child = getChildAt(i);
                LayoutParams lp = (LayoutParams) child.getLayoutParams();

                // Fills row by row. Example: with 5 columns, index 7 lands in row 1, column 2.
                final int y = lp.index / mColumns;
                final int x = lp.index - y * mColumns;

                lp.setup(x, y, mGridWidth, mGridHeight, mLeftPadding, mTopPadding, mSpacing);

                if (lp.regenerateId) {

                    child.setId(((getId() & 255) << 16) | (lp.index & 65535));
                    lp.regenerateId = false;
                }

                int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(lp.width,
                        MeasureSpec.EXACTLY);
                int childheightMeasureSpec = MeasureSpec.makeMeasureSpec(lp.height,
                        MeasureSpec.EXACTLY);
                child.measure(childWidthMeasureSpec, childheightMeasureSpec);
            }

            setMeasuredDimension(widthSize, heightSize);
        }
    }

    /**
     * Derives the other line count and the scroll range from mMaxChildCount, then places children
     * at the positions onMeasure stored.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        final int templateChildCount = mMaxChildCount;

        if (mOrientation == ORIENTATION_HORIZONTAL) {

            // Rounds up. Example: 30 items in 4 rows gives (30 + 3) / 4 = 8 columns, the last one
            // partly filled.
            mColumns = (templateChildCount + mRows - 1) / mRows;

            // Content width minus view width. Example: paddings 10 and 10, 8 columns at pitch 90,
            // spacing 10, view width 720 give 20 + 720 - 10 - 720 = 10.
            mMaxScrollX = mLeftPadding + mRightPadding + mColumns * (mGridWidth + mSpacing)
                    - mSpacing - (right - left);

            if (mMaxScrollX < 0) {

                mMaxScrollX = 0;
            }
        } else if (mOrientation == ORIENTATION_VERTICAL) {

            mRows = (templateChildCount + mColumns - 1) / mColumns;

            mMaxScrollY = mTopPadding + mBottomPadding + mRows * (mGridHeight + mSpacing) - mSpacing
                    - (bottom - top);

            if (mMaxScrollY < 0) {

                mMaxScrollY = 0;
            }
        }

        // Refreshed before the listener calls below so they report the new layout.
        computeVisiblePosition();

        for (int i = 0; i < getChildCount(); i++) {

            View child = getChildAt(i);

            if (child.getVisibility() != View.GONE) {

                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                final int x = lp.x;
                final int y = lp.y;

                // Positions are in content coordinates; the scroll offset shifts them on screen at
                // draw time.
                child.layout(x, y, x + lp.width, y + lp.height);
            }
        }

        if (mListener != null) {

            mListener.onLayoutComplete(changed);
            mListener.onScroll(mFirstPosition, mVisibleChildCount);
        }
    }

    @Override
    protected int computeHorizontalScrollRange() {

        // Scroll bar extent: the maximum offset plus the viewport size along the scrolling axis.
        if (mOrientation == ORIENTATION_HORIZONTAL) {

            return mMaxScrollX + getWidth();
        } else if (mOrientation == ORIENTATION_VERTICAL) {

            return mMaxScrollY + getHeight();
        }

        return 0;
    }

    @Override
    protected void setChildrenDrawingCacheEnabled(boolean enabled) {

        // Enables the cache on each child and builds it at once, rather than leaving it to the
        // first draw.
        final int count = getChildCount();

        for (int i = 0; i < count; i++) {

            final View view = getChildAt(i);
            view.setDrawingCacheEnabled(enabled);
            view.buildDrawingCache(true);
        }
    }

    @Override
    protected void setChildrenDrawnWithCacheEnabled(boolean enabled) {

        super.setChildrenDrawnWithCacheEnabled(enabled);
    }

    /**
     * Passes the cancel on to every child, so starting a drag stops a long press pending on the
     * touched cell.
     */
    @Override
    public void cancelLongPress() {

        super.cancelLongPress();

        final int count = getChildCount();

        for (int i = 0; i < count; i++) {

            View child = getChildAt(i);
            child.cancelLongPress();
        }
    }

    /**
     * Children inflated from XML get this class's LayoutParams, which addView requires.
     */
    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {

        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(android.view.ViewGroup.LayoutParams p) {

        return p instanceof LayoutParams;
    }

    @Override
    protected android.view.ViewGroup.LayoutParams generateLayoutParams(
            android.view.ViewGroup.LayoutParams p) {

        return new LayoutParams(p);
    }

    /**
     * Converts the scroll offset into the first item index. Example: scrollX 300, left padding 10,
     * pitch 90 give 290 / 90 = 3 columns, so with 4 rows the first position is 12; negative
     * results clamp to 0.
     */
    private void computeVisiblePosition() {

        if (mOrientation == ORIENTATION_HORIZONTAL) {

            int start = (getScrollX() - mLeftPadding) / (mGridWidth + mSpacing);

            if (start < 0) {

                start = 0;
            }

            mFirstPosition = mRows * start;
        } else if (mOrientation == ORIENTATION_VERTICAL) {

            int start = (getScrollY() - mTopPadding) / (mGridHeight + mSpacing);

            if (start < 0) {

                start = 0;
            }

            mFirstPosition = mColumns * start;
        }
    }

    /**
     * Sets the item count the scroll range is sized for; only a changed value requests a new
     * layout.
     */
    public void setMaxChildCount(int count) {

        if (mMaxChildCount != count) {

            mMaxChildCount = count;
            requestLayout();
        }
    }

    public int getFirstVisiblePosition() {

        return mFirstPosition;
    }

    /**
     * Value from the last onMeasure; depends on the view size, not on how many children are
     * attached.
     */
    public int getVisibleChildCount() {

        return mVisibleChildCount;
    }
}
