/*
 * A horizontal scroll view that slides a menu panel in or out beside full-width content panels.
 * initViews or resetView puts the given children into the view's single child container. A
 * one-shot layout listener then re-adds them sized to this view, posts a scroll to the starting
 * offset and only then shows the view. onScrollChanged snaps a target offset to 0 or the menu
 * width. A finger lift or clickMenuBtn calls menuSlide, which derives the static menuOut flag,
 * smooth-scrolls to that target and notifies the callback.
 */
package com.arcsoft.arcnote.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

public class MenuHorizontalScrollView extends HorizontalScrollView {

  public static interface MenuHorizontalScrollViewScrollCallback {
    public void scrollMenuEnd(boolean bMenuOut);
  }

  /**
   * Raw-x limit in pixels. When scrolled to twice the starting offset, touches to the right of it
   * are ignored.
   */
  private final int ENLARGE_WIDTH = 80;
  /**
   * Last horizontal scroll offset reported to onScrollChanged, used to gate touches.
   */
  private int current;
  private int orgMenuWidth;
  /**
   * Target offset for the next menuSlide, always 0 or orgMenuWidth once set by a click or a
   * scroll.
   */
  private int menuWidth;
  /**
   * Starting offset chosen by the layout listener, also used as a touch threshold.
   */
  private int scrollToViewPos;
  private float lastMotionX = -1;
  private MenuHorizontalScrollViewScrollCallback mCallback = null;
  private boolean bMenuAtRight = false;
  private boolean bShownMenu = false;
  /**
   * Static, so every instance shares it; each constructor resets it to false.
   */
  public static boolean menuOut = false;
  private ImageView menuBtn;
  private int menuOutBg = 0;
  private int menuInBg = 0;


  public MenuHorizontalScrollView(Context context) {
    super(context);
    init();
  }

  public MenuHorizontalScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public MenuHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init() {
    setHorizontalFadingEdgeEnabled(false);
    setVerticalFadingEdgeEnabled(false);
    // Kept hidden until the posted scroll to the starting offset runs, so the unscrolled first
    // frame is never shown.
    setVisibility(View.INVISIBLE);
    menuOut = false;
  }

  public void initViews(final View[] children, final MenuHorizontalScrollViewScrollCallback callback,
      final int menuWidth, final boolean menuAtRight) {
    orgMenuWidth = menuWidth;
    bMenuAtRight = menuAtRight;
    mCallback = callback;

    // The view's first child must be a ViewGroup; it becomes the container for the panels.
    ViewGroup parent = (ViewGroup) getChildAt(0);
    for (int i = 0; i < children.length; i++) {
      // Added only to trigger a layout pass; the listener removes them and re-adds them with
      // explicit sizes.
      children[i].setVisibility(View.INVISIBLE);
      parent.addView(children[i]);
    }

    ViewTreeObserver.OnGlobalLayoutListener onGlLayoutistener = new MenuOnGlobalLayoutListener(
        this, parent, children);
    getViewTreeObserver().addOnGlobalLayoutListener(onGlLayoutistener);
  }

  /**
   * Reuses the menu width and callback from initViews, so initViews must have run first; showMenu
   * decides the starting offset.
   */
  public void resetView(final View[] children, boolean showMenu, boolean menuAtRight) {
    bMenuAtRight = menuAtRight;
    bShownMenu = showMenu;

    ViewGroup parent = (ViewGroup) getChildAt(0);
    parent.removeAllViews();
    for (int i = 0; i < children.length; i++) {
      children[i].invalidate();
      children[i].setVisibility(View.GONE);
      parent.addView(children[i]);
    }

    ViewTreeObserver.OnGlobalLayoutListener onGlLayoutistener = new MenuOnGlobalLayoutListener(
        this, parent, children);
    getViewTreeObserver().addOnGlobalLayoutListener(onGlLayoutistener);
  }

  public void setMenuBtn(ImageView btn, int outBg, int inBg) {
    menuBtn = btn;
    menuOutBg = outBg;
    menuInBg = inBg;
  }

  public void clickMenuBtn() {
    if (!bMenuAtRight) {
      // Toggle target for a left menu: an open menu scrolls to orgMenuWidth to hide, a closed one
      // to 0 to show. With width 200 and menuOut false, menuWidth becomes 0 and menuSlide sets
      // menuOut true.
      menuWidth = menuOut ? orgMenuWidth : 0;
    } else {
      menuWidth = !menuOut ? orgMenuWidth : 0;
    }

    menuSlide();
  }

  private void menuSlide() {
    if (bMenuAtRight) {
      // A right menu counts as out at a nonzero offset, a left menu at offset 0.
      menuOut = menuWidth == 0 ? false : true;
    } else {
      menuOut = menuWidth != 0 ? false : true;
    }

    smoothScrollTo(menuWidth, 0);
    if (mCallback != null) {
      // Fired as soon as the smooth scroll starts, not when it finishes.
      mCallback.scrollMenuEnd(menuOut);
    }
  }

  public class MenuOnGlobalLayoutListener implements
      ViewTreeObserver.OnGlobalLayoutListener {

    private MenuHorizontalScrollView me;
    private ViewGroup parent;
    private View[] children;

    public MenuOnGlobalLayoutListener(MenuHorizontalScrollView scrollview,
        ViewGroup parent, View[] children) {
      this.me = scrollview;
      this.parent = parent;
      this.children = children;
    }

    @Override
    public void onGlobalLayout() {
      // Removed first so sizing runs once per initViews or resetView; re-adding children would
      // otherwise fire it again.
      me.getViewTreeObserver().removeGlobalOnLayoutListener(this);

      parent.removeViewsInLayout(0, children.length);
      int width = me.getMeasuredWidth();
      int height = me.getMeasuredHeight();
      if (bShownMenu) {
        // A shown right menu, or a hidden left menu, starts at orgMenuWidth; the other cases start
        // at 0.
        scrollToViewPos = bMenuAtRight ? orgMenuWidth : 0;
      } else {
        scrollToViewPos = bMenuAtRight ? 0 : orgMenuWidth;
      }
      for (int i = 0; i < children.length; i++) {
        int childWidth = width;
        int childHeight = height;

        // The menu is child 0 when on the left and child 1 when on the right. With width 480 and
        // menu 200 on the left, the widths are 200, 480, 480 and so on.
        if (i == 0 && !bMenuAtRight) {
          childWidth = orgMenuWidth;
        } else if (i == 1 && bMenuAtRight) {
          childWidth = orgMenuWidth;
        }

        children[i].setVisibility(View.VISIBLE);
        parent.addView(children[i], childWidth, childHeight);
      }

      // Posted so the scroll runs after the re-added children are laid out. scrollBy is relative
      // to the current offset.
      Handler handler = new Handler();
      Runnable updateThread = new Runnable() {
        public void run() {
          me.setVisibility(View.VISIBLE);
          me.scrollBy(scrollToViewPos, 0);
        }
      };
      handler.post(updateThread);
    }
  }

  @Override
  protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    super.onScrollChanged(l, t, oldl, oldt);

    // Snaps to the nearer end. With orgMenuWidth 200, l = 99 gives 0 and l = 100 gives 200.
    if (l < (orgMenuWidth / 2)) {
      menuWidth = 0;
    } else {
      menuWidth = orgMenuWidth;
    }
    current = l;

  }

  public boolean onTouchEvent(MotionEvent ev) {
    boolean result = false;
    int x = (int) ev.getRawX();

    // Returns false, leaving the event unhandled, for these edge zones.
    if (current == 0 && x < scrollToViewPos) {
      return result;
    }

    if (current == scrollToViewPos * 2 && x > ENLARGE_WIDTH) {
      return result;
    }

    if (ev.getAction() == MotionEvent.ACTION_UP) {
      // A finger lift is not passed to the superclass, so no fling happens; the view snaps to the
      // half-based target instead.
      menuSlide();
    } else {
      result = super.onTouchEvent(ev);
    }

    return result;
  }

}
