/*
 * Draws a scrolling grid of square image cells and fetches their thumbnails as they come near the
 * screen. computeLayout turns the cross size, paddings, spacing and wanted cell size into cells
 * per line, a cell size and a content length, and cellRect, indexAt, onDraw and requestVisible all
 * derive positions from those three values, so setImageList and onLayout recompute them before
 * use. Touches go through a GestureDetector and keys through onKeyDown into the scroll offset and
 * the pressed index. Each offset change reports a fraction to the listener and calls
 * requestVisible, which trims mThumbs and queues loads whose callbacks fill mThumbs and redraw.
 * Nothing is requested before start() or after stop().
 */
package com.arcsoft.arcnote.photopicker;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.arcsoft.arcnote.R;
import com.arcsoft.arcnote.photopicker.base.IImage;
import com.arcsoft.arcnote.photopicker.base.IImageList;
import com.arcsoft.arcnote.photopicker.base.ImageLoader;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * A scrollable grid of square thumbnails, one for each image of an IImageList, loaded through an
 * ImageLoader. Selected images carry a mark and the pressed cell is highlighted. Lines of cells
 * run across the scroll direction; positions along it are measured from the content's start.
 */
public class GridViewSpecial extends View {

	/**
	 * Callbacks from the grid; isSelected is also asked for every cell that onDraw paints.
	 */
	public interface Listener {
		/**
		 * Sent for the centre or enter key while a cell is pressed.
		 */
		public void onImageClicked(int index);

		/**
		 * Sent for a single tap that lands on a cell, never on spacing.
		 */
		public void onImageTapped(int index);

		/**
		 * Sent at the end of each onLayout, after the layout is recomputed and the offset clamped;
		 * changed is the flag onLayout received.
		 */
		public void onLayoutComplete(boolean changed);

		/**
		 * scrollPosition is the scroll offset as a fraction of the content length, as
		 * scrollTo(float) takes it.
		 */
		public void onScroll(float scrollPosition);

		/**
		 * Chooses between the selected and the normal frame and whether the check mark is drawn.
		 */
		public boolean isSelected(IImage image);
	}

	// The values of scrollOrientation, as in GridList's orientation.
	private static final int ORIENTATION_HORIZONTAL = 0;
	private static final int ORIENTATION_VERTICAL = 1;

	/**
	 * Pixel sizes from attributes: paddings on the cross axis, the gap between cells and before
	 * the first line, and the wanted cell size, 100 by default.
	 */
	private final int mStartPadding;
	private final int mEndPadding;
	private final int mSpacing;
	private final int mGridSize;
	/**
	 * A positive value fixes the cells per line; zero lets computeLayout fit as many mGridSize
	 * cells as the cross size allows.
	 */
	private final int mLineGrid;
	/**
	 * Any scrollOrientation other than horizontal scrolls vertically.
	 */
	private final boolean mVertical;

	private Listener mListener;
	private IImageList mImageList;
	private ImageLoader mLoader;
	/**
	 * Set by start and cleared by stop; while false nothing is requested and arriving bitmaps are
	 * recycled.
	 */
	private boolean mRunning;

	/**
	 * Image count cached from the list, so layout and drawing never query it.
	 */
	private int mCount;
	/**
	 * The initial 1s keep divisions by mPerLine and by the step valid before the first layout.
	 */
	private int mPerLine = 1;
	private int mCellSize = 1;
	private int mContentLength;
	/**
	 * The highlighted cell, or -1 for none; set by touches and the arrow keys.
	 */
	private int mPressedIndex = -1;

	// Thumbnails by index; a null value marks an image without a thumbnail.
	private final HashMap<Integer, Bitmap> mThumbs = new HashMap<Integer, Bitmap>();
	/**
	 * Indexes whose load is queued or running, so request never asks twice; an index leaves when
	 * its callback arrives or when clearQueue returns its tag.
	 */
	private final HashSet<Integer> mRequested = new HashSet<Integer>();
	/**
	 * Range [mKeepFirst, mKeepLast) of indexes whose thumbnails are kept, set by requestVisible;
	 * late bitmaps outside it are recycled.
	 */
	private int mKeepFirst, mKeepLast;

	private final Scroller mScroller;
	private final GestureDetector mGestureDetector;
	/**
	 * Filtering smooths both the scaled crop in cropToCell and the drawing into cell rectangles.
	 */
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	/**
	 * Scratch rectangle: cellRect fills it, and onDraw and drawCentered read it, so nothing is
	 * allocated while drawing.
	 */
	private final Rect mRect = new Rect();
	private final Drawable mFrameNormal, mFramePressed, mFrameSelected, mCheck, mMissing;

	public GridViewSpecial(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GridViewSpecial);
		mStartPadding = a.getDimensionPixelSize(R.styleable.GridViewSpecial_startPadding, 0);
		mEndPadding = a.getDimensionPixelSize(R.styleable.GridViewSpecial_endPadding, 0);
		mSpacing = a.getDimensionPixelSize(R.styleable.GridViewSpecial_spacing, 0);
		mGridSize = a.getDimensionPixelSize(R.styleable.GridViewSpecial_gridSize, 100);
		mLineGrid = a.getInt(R.styleable.GridViewSpecial_lineGrid, 0);
		mVertical = a.getInt(R.styleable.GridViewSpecial_scrollOrientation,
				ORIENTATION_VERTICAL) != ORIENTATION_HORIZONTAL;
		// The TypedArray is recycled after the last read.
		a.recycle();

		Resources res = context.getResources();
		mFrameNormal = res.getDrawable(R.drawable.frame_photo_normal);
		mFramePressed = res.getDrawable(R.drawable.frame_photo_pressed);
		mFrameSelected = res.getDrawable(R.drawable.frame_photo_selected);
		mCheck = res.getDrawable(R.drawable.e_gallery_check);
		mMissing = res.getDrawable(R.drawable.ic_missing_thumbnail_picture);

		mScroller = new Scroller(context);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A touch stops a running fling so the finger takes over.
				if (!mScroller.isFinished()) {
					mScroller.abortAnimation();
				}
				// Lands on spacing or past the last image gives -1, which clears the highlight.
				setPressedIndex(indexAt(e.getX(), e.getY()));
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				int index = indexAt(e.getX(), e.getY());
				if (index >= 0 && mListener != null) {
					mListener.onImageTapped(index);
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// A drag cancels the press highlight.
				setPressedIndex(-1);
				// dx and dy are the distance since the last call, positive when the finger moves
				// towards the start, so adding them follows the finger; scrollTo clamps the
				// result.
				scrollToPos(getPos() + (int) (mVertical ? dy : dx));
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				// Velocity is negated because a finger moving down (positive vy) must lower the
				// offset; the fling is bounded to 0..max and computeScroll applies its steps.
				int max = getMaxPos();
				if (mVertical) {
					mScroller.fling(0, getPos(), 0, (int) -vy, 0, 0, 0, max);
				} else {
					mScroller.fling(getPos(), 0, (int) -vx, 0, 0, max, 0, 0);
				}
				// The redraw starts the computeScroll calls that drive the fling.
				invalidate();
				return true;
			}
		});
		// With long press off, holding a cell still gives onSingleTapUp on release.
		mGestureDetector.setIsLongpressEnabled(false);
		// Focus lets onKeyDown receive the arrow keys.
		setFocusable(true);
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	public void setLoader(ImageLoader loader) {
		mLoader = loader;
	}

	/**
	 * Shows the images of list. A layout follows, which tells the listener where to scroll.
	 */
	public void setImageList(IImageList list) {
		// Thumbnails belong to indexes of the old list, so they are recycled before switching.
		clearThumbs();
		mImageList = list;
		mCount = list.getCount();
		// Computed now so hit tests and scrolling see the new count before the next onLayout.
		computeLayout();
		requestLayout();
		invalidate();
	}

	public void start() {
		mRunning = true;
		requestVisible();
		invalidate();
	}

	/**
	 * Drops the list and the thumbnails; the list may be closed afterwards.
	 */
	public void stop() {
		// Cleared first so callbacks still in flight recycle their bitmaps instead of storing
		// them.
		mRunning = false;
		clearThumbs();
		mImageList = null;
		mCount = 0;
		invalidate();
	}

	public void setPressedIndex(int index) {
		if (index != mPressedIndex) {
			mPressedIndex = index;
			invalidate();
		}
	}

	public void scrollTo(float position) {
		// Example: 0.5 with content length 2000 asks for offset 1000, which scrollTo(int, int)
		// then clamps.
		scrollToPos((int) (position * mContentLength));
	}

	/**
	 * Scrolls as little as needed to bring the whole cell of index into view.
	 */
	public void scrollToImage(int index) {
		int start = mSpacing + (index / mPerLine) * (mCellSize + mSpacing);
		int pos = getPos();
		// The gap before the line aligns to the view's start, or the gap after it to the view's
		// end; a cell already in view leaves the offset unchanged.
		if (start - mSpacing < pos) {
			scrollToPos(start - mSpacing);
		} else if (start + mCellSize + mSpacing > pos + getMajorSize()) {
			scrollToPos(start + mCellSize + mSpacing - getMajorSize());
		}
	}

	@Override
	public void scrollTo(int x, int y) {
		// Only the scroll axis counts; it is clamped to 0..getMaxPos and the other axis is pinned
		// to 0.
		int pos = Math.max(0, Math.min(mVertical ? y : x, getMaxPos()));
		super.scrollTo(mVertical ? 0 : pos, mVertical ? pos : 0);
	}

	private void scrollToPos(int pos) {
		// Passing pos for both lets scrollTo pick the axis it uses.
		scrollTo(pos, pos);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mListener != null) {
			// Offset over content length, the inverse of scrollTo(float), and 0 for empty content.
			mListener.onScroll(mContentLength > 0 ? (float) getPos() / mContentLength : 0f);
		}
		// Any offset change, from drag, fling, keys or layout, refreshes which thumbnails are
		// wanted.
		requestVisible();
	}

	@Override
	public void computeScroll() {
		// While a fling runs, each frame takes its next offset and posts another redraw to
		// continue.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The size may have changed, so the layout is redone and scrollToPos(getPos()) clamps the
		// offset to the new maximum.
		computeLayout();
		scrollToPos(getPos());
		if (mListener != null) {
			mListener.onLayoutComplete(changed);
		}
		requestVisible();
	}

	private void computeLayout() {
		// Cross size minus both paddings.
		int avail = (mVertical ? getWidth() : getHeight()) - mStartPadding - mEndPadding;
		// Example: avail 310, spacing 5, grid 100 gives 315 / 105 = 3 per line and cell (310 - 10)
		// / 3 = 100; 7 images then need 3 lines and the content is 5 + 3 * 105 = 320 long.
		mPerLine = mLineGrid > 0 ? mLineGrid
				: Math.max(1, (avail + mSpacing) / (mGridSize + mSpacing));
		mCellSize = Math.max(1, (avail - (mPerLine - 1) * mSpacing) / mPerLine);
		int lines = (mCount + mPerLine - 1) / mPerLine;
		mContentLength = mSpacing + lines * (mCellSize + mSpacing);
	}

	private int getPos() {
		return mVertical ? getScrollY() : getScrollX();
	}

	private int getMajorSize() {
		return mVertical ? getHeight() : getWidth();
	}

	private int getMaxPos() {
		// Zero when the content fits in the view.
		return Math.max(0, mContentLength - getMajorSize());
	}

	// Sets mRect to the cell of index, in content coordinates.
	private void cellRect(int index) {
		// The scroll axis has only spacing before the first line; the cross axis starts at
		// mStartPadding.
		int major = mSpacing + (index / mPerLine) * (mCellSize + mSpacing);
		int minor = mStartPadding + (index % mPerLine) * (mCellSize + mSpacing);
		if (mVertical) {
			mRect.set(minor, major, minor + mCellSize, major + mCellSize);
		} else {
			mRect.set(major, minor, major + mCellSize, minor + mCellSize);
		}
	}

	/**
	 * The index of the cell under a point of the view, or -1 for spacing and empty places.
	 */
	private int indexAt(float x, float y) {
		int step = mCellSize + mSpacing;
		int major = (int) (mVertical ? y : x) + getPos() - mSpacing;
		int minor = (int) (mVertical ? x : y) - mStartPadding;
		if (major < 0 || minor < 0 || major % step >= mCellSize || minor % step >= mCellSize
				|| minor / step >= mPerLine) {
			return -1;
		}
		int index = (major / step) * mPerLine + minor / step;
		// A place on the last line past the last image is also -1.
		return index < mCount ? index : -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Every event goes to the detector; release or cancel always clears the highlight.
		mGestureDetector.onTouchEvent(ev);
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			setPressedIndex(-1);
		}
		// Returning true keeps the rest of the gesture coming here.
		return true;
	}

	/**
	 * The arrow keys move the pressed cell; centre and enter click it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Vertical grid: left and right step 1, up and down step mPerLine; a horizontal grid swaps
		// them.
		int across = mVertical ? 1 : mPerLine;
		int along = mVertical ? mPerLine : 1;
		int delta;
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				if (mPressedIndex >= 0 && mListener != null) {
					mListener.onImageClicked(mPressedIndex);
				}
				return true;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				delta = -across;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				delta = across;
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				delta = -along;
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				delta = along;
				break;
			default:
				return super.onKeyDown(keyCode, event);
		}
		if (mCount > 0) {
			// With nothing pressed any arrow presses the first cell; otherwise moves stop at
			// either end: 10 images, 3 per line, index 8 down gives 11, clamped to 9.
			int index = mPressedIndex < 0 ? 0
					: Math.max(0, Math.min(mCount - 1, mPressedIndex + delta));
			setPressedIndex(index);
			scrollToImage(index);
		}
		return true;
	}

	/**
	 * Asks the loader for the thumbnails of the visible cells first, then for those of one screen
	 * before and after, and drops the thumbnails beyond.
	 */
	private void requestVisible() {
		if (!mRunning || mLoader == null || mImageList == null || mCount == 0) {
			return;
		}
		int step = mCellSize + mSpacing;
		int firstLine = Math.max(0, (getPos() - mSpacing) / step);
		int lines = getMajorSize() / step + 2;
		int first = firstLine * mPerLine;
		int last = Math.min(mCount, first + lines * mPerLine);
		mKeepFirst = Math.max(0, first - lines * mPerLine);
		mKeepLast = Math.min(mCount, last + lines * mPerLine);

		// Null entries only mark a missing thumbnail and have nothing to recycle.
		Iterator<Map.Entry<Integer, Bitmap>> it = mThumbs.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, Bitmap> e = it.next();
			if (e.getKey() < mKeepFirst || e.getKey() >= mKeepLast) {
				if (e.getValue() != null) {
					e.getValue().recycle();
				}
				it.remove();
			}
		}
		// Queued loads are dropped and forgotten so the queue is rebuilt in the order below; a
		// load already decoding is not in the queue and stays in mRequested.
		for (int tag : mLoader.clearQueue()) {
			mRequested.remove(tag);
		}
		// Visible cells first, then forward beyond them, then backward from the nearest earlier
		// cell, since the loader works through its queue in order.
		for (int i = first; i < last; i++) {
			request(i);
		}
		for (int i = last; i < mKeepLast; i++) {
			request(i);
		}
		for (int i = first - 1; i >= mKeepFirst; i--) {
			request(i);
		}
	}

	private void request(final int index) {
		// An index with a thumbnail, a missing mark or an outstanding load is skipped.
		if (mThumbs.containsKey(index) || mRequested.contains(index)) {
			return;
		}
		IImage image = mImageList.getImageAt(index);
		// Not recorded, so the next requestVisible tries again.
		if (image == null) {
			return;
		}
		// Captured so a callback arriving after setImageList or stop can tell it belongs to an
		// older list.
		final IImageList list = mImageList;
		mRequested.add(index);
		mLoader.getBitmap(image, new ImageLoader.LoadedCallback() {
			public void run(Bitmap bitmap) {
				// A result for an older list, or after stop, is recycled and dropped.
				if (!mRunning || list != mImageList) {
					if (bitmap != null) {
						bitmap.recycle();
					}
					return;
				}
				mRequested.remove(index);
				// Scrolled out of range while loading: not stored, so it is requested again if it
				// comes back.
				if (index < mKeepFirst || index >= mKeepLast) {
					if (bitmap != null) {
						bitmap.recycle();
					}
					return;
				}
				// A null bitmap is stored as a null value, which onDraw shows as the missing icon
				// and which stops further requests for that index.
				mThumbs.put(index, bitmap == null ? null : cropToCell(bitmap));
				invalidate();
			}
		}, index);
	}

	// A centre crop of b scaled to fill one cell; b is recycled.
	private Bitmap cropToCell(Bitmap b) {
		int w = b.getWidth();
		int h = b.getHeight();
		Bitmap cell = Bitmap.createBitmap(mCellSize, mCellSize, Bitmap.Config.ARGB_8888);
		// The larger ratio makes the image cover the cell on both axes and the translation centres
		// the overflow: 200x100 into 100 gives s 1, shifted by -50 in x.
		float s = Math.max((float) mCellSize / w, (float) mCellSize / h);
		Matrix m = new Matrix();
		m.setScale(s, s);
		m.postTranslate(0.5f * (mCellSize - w * s), 0.5f * (mCellSize - h * s));
		new Canvas(cell).drawBitmap(b, m, mPaint);
		b.recycle();
		return cell;
	}

	private void clearThumbs() {
		for (Bitmap b : mThumbs.values()) {
			if (b != null) {
				b.recycle();
			}
		}
		mThumbs.clear();
		mRequested.clear();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mImageList == null || mCount == 0) {
			return;
		}
		// Same range as requestVisible; content coordinates work because the view's canvas is
		// already translated by the scroll offset.
		int step = mCellSize + mSpacing;
		int first = Math.max(0, (getPos() - mSpacing) / step) * mPerLine;
		int last = Math.min(mCount, first + (getMajorSize() / step + 2) * mPerLine);
		for (int i = first; i < last; i++) {
			cellRect(i);
			Bitmap b = mThumbs.get(i);
			// No entry, still loading, leaves only the frame drawn.
			if (b != null) {
				canvas.drawBitmap(b, null, mRect, mPaint);
			} else if (mThumbs.containsKey(i)) {
				drawCentered(canvas, mMissing);
			}
			IImage image = mImageList.getImageAt(i);
			boolean selected = image != null && mListener != null && mListener.isSelected(image);
			// Pressed wins over selected.
			Drawable frame = i == mPressedIndex ? mFramePressed
					: selected ? mFrameSelected : mFrameNormal;
			frame.setBounds(mRect);
			frame.draw(canvas);
			if (selected) {
				int w = mCheck.getIntrinsicWidth();
				int h = mCheck.getIntrinsicHeight();
				// The check mark keeps its own size at the cell's top right.
				mCheck.setBounds(mRect.right - w, mRect.top, mRect.right, mRect.top + h);
				mCheck.draw(canvas);
			}
		}
	}

	private void drawCentered(Canvas canvas, Drawable d) {
		// The drawable is shrunk to fit the cell when larger, and centred.
		int w = Math.min(d.getIntrinsicWidth(), mRect.width());
		int h = Math.min(d.getIntrinsicHeight(), mRect.height());
		int x = mRect.centerX() - w / 2;
		int y = mRect.centerY() - h / 2;
		d.setBounds(x, y, x + w, y + h);
		d.draw(canvas);
	}
}
