/*
 * FrameLayout that paints a drawable scrim over the edge strips of its area covered by system
 * windows. fitSystemWindows stores the inset sizes and turns drawing on when a drawable exists.
 * draw then fills the four strips after the normal content. The drawable comes from the view's XML
 * attributes.
 */
package com.mivorio.dev396765.app388447;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
  private Rect insets;
  private Rect scrimBounds;
  private Drawable insetsDrawable;
  private OnInsetsCallback insetsCallback;

  public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback) {
    this.insetsCallback = onInsetsCallback;
  }

  public static interface OnInsetsCallback {
  }

  public ScrimInsetsFrameLayout(Context context, AttributeSet attributeset) {
    super(context, attributeset);
    scrimBounds = new Rect();
    readAttributes(context, attributeset, 0);
  }

  public ScrimInsetsFrameLayout(Context context, AttributeSet attributeset, int i) {
    super(context, attributeset, i);
    scrimBounds = new Rect();
    readAttributes(context, attributeset, i);
  }

  /**
   * The drawable is read from index 0 of the ScrimInsetsFrameLayout styleable; drawing stays off
   * until fitSystemWindows supplies insets.
   */
  private void readAttributes(Context context, AttributeSet attributeset, int i) {
    TypedArray typedarray = context.obtainStyledAttributes(attributeset, R.styleable.ScrimInsetsFrameLayout, i, 0);
    if (typedarray == null) {
      return;
    } else {
      insetsDrawable = typedarray.getDrawable(0);
      typedarray.recycle();
      setWillNotDraw(true);
      return;
    }
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);
    int i = getWidth();
    int j = getHeight();
    // Nothing is painted before the first fitSystemWindows call or without a drawable.
    if (insets == null || insetsDrawable == null) {
      return;
    } else {
      int k = canvas.save();
      // Shifting by the scroll offset keeps the strips on the visible edges when the content
      // scrolls; restoreToCount undoes the shift.
      canvas.translate(getScrollX(), getScrollY());
      // Top and bottom strips span the full width, and the side strips only the height between
      // them, so corners are painted once. Example: at 1080 by 1920 with top 75 and bottom 144,
      // the top strip covers y 0..75, the bottom 1776..1920, and the sides 75..1776.
      scrimBounds.set(0, 0, i, insets.top);
      insetsDrawable.setBounds(scrimBounds);
      insetsDrawable.draw(canvas);
      scrimBounds.set(0, j - insets.bottom, i, j);
      insetsDrawable.setBounds(scrimBounds);
      insetsDrawable.draw(canvas);
      scrimBounds.set(0, insets.top, insets.left, j - insets.bottom);
      insetsDrawable.setBounds(scrimBounds);
      insetsDrawable.draw(canvas);
      scrimBounds.set(i - insets.right, insets.top, i, j - insets.bottom);
      insetsDrawable.setBounds(scrimBounds);
      insetsDrawable.draw(canvas);
      canvas.restoreToCount(k);
      return;
    }
  }

  @Override
  protected boolean fitSystemWindows(Rect rect) {
    // Copies the insets. Not calling super means they are not applied as padding, and returning
    // true reports them consumed.
    insets = new Rect(rect);
    setWillNotDraw(insetsDrawable == null);
    android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (insetsDrawable != null) {
      // Lets the drawable invalidate this view; detaching clears the callback again.
      insetsDrawable.setCallback(this);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (insetsDrawable != null) {
      insetsDrawable.setCallback(null);
    }
  }
}
