/*
 * A View that draws a string through a StaticLayout, rotated by 0, 90, 180 or 270 degrees. The
 * layout is rebuilt only at construction and by the setTextWidth overloads, which setText calls. A
 * size or typeface change therefore reaches measurement only after one of these runs. onMeasure
 * sizes from the widest line and the layout height, swapped for 90 and 270. onDraw moves the
 * origin to the corner the rotated text starts from.
 */
package com.arcsoft.arcnote.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

public class TextViewEx2 extends View {
  /**
   * In pixels, since TextPaint.setTextSize takes pixels.
   */
  final static int DEFAULT_TEXT_SIZE = 20;

  private String mText = "";
  private TextPaint mTextPaint;

  /**
   * Rotation in degrees clockwise; only the four right angles are accepted.
   */
  private int mTextDirection = 0;

  private Layout mLayout = null;

  /**
   * Wrap width given to the StaticLayout; it starts at 0, the measured width of the empty string.
   */
  private int mTextWidth = 0;

  public TextViewEx2(Context context) {
    super(context);
    initTextView();
  }

  public TextViewEx2(Context context, AttributeSet attrs) {
    // attrs is forwarded so XML attributes apply.
    super(context, attrs);
    initTextView();
  }

  public TextViewEx2(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initTextView();
  }

  private final void initTextView() {
    mTextPaint = new TextPaint();
    mTextPaint.setAntiAlias(true);
    mTextPaint.setTextSize(DEFAULT_TEXT_SIZE);
    mTextPaint.setColor(Color.WHITE);
    mTextPaint.setTextAlign(Paint.Align.LEFT);

    mTextWidth = (int) Layout.getDesiredWidth(mText, mTextPaint);

    mLayout = new StaticLayout(mText, 0, mText.length(), mTextPaint,
        mTextWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true, null, 0);
  }

  /**
   * Keeps the previous wrap width, so the first setText wraps at 0 unless setTextWidth ran before.
   * The text must not be null because its length is read when the layout is rebuilt.
   */
  public void setText(String text) {
    mText = text;
    setTextWidth(mTextWidth);
    requestLayout();
    invalidate();
  }

  public String getText() {
    return mText;
  }

  /**
   * Does not rebuild the layout, so the measured text size changes only after the next setText or
   * setTextWidth.
   */
  public void setTextSize(int size) {
    mTextPaint.setTextSize(size);
    requestLayout();
    invalidate();
  }

  /**
   * Colour affects only drawing, so no relayout is requested.
   */
  public void setTextColor(int color) {
    mTextPaint.setColor(color);
    invalidate();
  }

  public void setTypeface(Typeface tf) {
    mTextPaint.setTypeface(tf);
    requestLayout();
    invalidate();
  }

  /**
   * Wraps the text at textWidth. It requests no layout or redraw; setText does both.
   */
  public void setTextWidth(int textWidth) {
    mLayout = new StaticLayout(mText, 0, mText.length(), mTextPaint,
        textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true, null, 0);
    mTextWidth = textWidth;
  }

  /**
   * Measures the whole string on one line and uses that width, so the text is wrapped only where
   * the layout itself breaks lines.
   */
  public void setTextWidth() {
    mTextWidth = (int) mTextPaint.measureText(mText);
    mLayout = new StaticLayout(mText, 0, mText.length(), mTextPaint,
        mTextWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true, null, 0);
  }

  /**
   * Overrides View's text-direction setter with a rotation angle; any other value is silently
   * ignored.
   */
  @Override
  public void setTextDirection(int direction) {
    if (direction == 0 || direction == 90 ||
        direction == 180 || direction == 270) {
      mTextDirection = direction;
      requestLayout();
      invalidate();
    }
  }

  /**
   * Widest laid-out line. With lines of 120, 80 and 150 the result is 150; zero lines gives 0.
   */
  public int getTextWidth() {
    int width = 0;
    int i = 0;
    for (i = 0; i < mLayout.getLineCount(); i++) {
      int wTmp = (int) mLayout.getLineWidth(i);
      if ((i == 0) || (wTmp > width)) {
        width = wTmp;
      }
    }
    return width;
  }

  public int getTextHeight() {
    return mLayout != null ? mLayout.getHeight() : 0;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width;
    int height;

    width = measureWidth(widthMeasureSpec);
    height = measureHeight(heightMeasureSpec);
    setMeasuredDimension(width, height);
  }

  /**
   * EXACTLY uses the spec. Otherwise it uses the content width, or the text height when turned 90
   * or 270, plus horizontal padding, capped only under AT_MOST. For example, 90° with height 40
   * and padding 5+5 gives 50, and AT_MOST 30 gives 30.
   */
  private int measureWidth(int measureSpec) {
    int specMode = MeasureSpec.getMode(measureSpec);
    int specSize = MeasureSpec.getSize(measureSpec);

    int result = specSize;
    if (specMode == MeasureSpec.EXACTLY) {
      result = specSize;
    } else {
      if (mTextDirection == 0 || mTextDirection == 180) {
        result = getTextWidth() + getPaddingLeft()
            + getPaddingRight();
      } else {
        result = getTextHeight() + getPaddingLeft()
            + getPaddingRight();
      }

      if (specMode == MeasureSpec.AT_MOST) {
        result = Math.min(result, specSize);
      }
    }
    return result;
  }

  /**
   * Mirrors measureWidth along the vertical axis, with width and height swapped for the same
   * angles.
   */
  private int measureHeight(int measureSpec) {
    int specMode = MeasureSpec.getMode(measureSpec);
    int specSize = MeasureSpec.getSize(measureSpec);

    int result = specSize;
    if (specMode == MeasureSpec.EXACTLY) {
      result = specSize;
    } else {
      if (mTextDirection == 0 || mTextDirection == 180) {
        result = getTextHeight() + getPaddingTop()
            + getPaddingBottom();
      } else {
        result = getTextWidth() + getPaddingTop()
            + getPaddingBottom();
      }

      if (specMode == MeasureSpec.AT_MOST) {
        result = Math.min(result, specSize);
      }
    }
    return result;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    if (mLayout != null) {
      // Places the origin at the corner the layout's top-left lands on after the clockwise
      // rotation: top-right for 90, bottom-right for 180 and bottom-left for 270.
      switch (mTextDirection) {
        case 0:
          canvas.translate(getPaddingLeft(), getPaddingTop());
          break;
        case 90:
          canvas.translate(getWidth() - getPaddingRight(),
              getPaddingTop());
          break;
        case 180:
          canvas.translate(getWidth() - getPaddingRight(),
              getHeight() - getPaddingBottom());
          break;
        case 270:
          canvas.translate(getPaddingLeft(),
              getHeight() - getPaddingBottom());
          break;
        default:
          break;
      }

      canvas.rotate(mTextDirection);
      mLayout.draw(canvas);
    }
  }
}
