/*
 * Extends WebView so vertical touch drags are shared with a nested-scrolling parent through a
 * NestedScrollingChildHelper, to which every NestedScrollingChild method forwards. onTouchEvent
 * starts a vertical nested scroll on ACTION_DOWN. On each ACTION_MOVE it offers the drag distance
 * to the parent before and after the WebView scrolls itself. It stops the nested scroll on up,
 * cancel or any pointer change, and lastTouchY and nestedYOffset carry the drag state between move
 * events.
 */
package com.mivorio.dev245803.app667242;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView with nested scrolling
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild {
  public static final String TAG = NestedScrollWebView.class.getSimpleName();

  public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initNestedHelper();
  }

  public NestedScrollWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initNestedHelper();
  }

  /**
   * Called from both constructors; the helper must be assigned before setNestedScrollingEnabled,
   * because that override forwards to it.
   */
  private void initNestedHelper() {
    nestedHelper = new NestedScrollingChildHelper(this);
    setNestedScrollingEnabled(true);
  }

  @Override
  public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
    return nestedHelper.dispatchNestedFling(velocityX, velocityY, consumed);
  }

  @Override
  public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
    return nestedHelper.dispatchNestedPreFling(velocityX, velocityY);
  }

  @Override
  public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
    return nestedHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
  }

  @Override
  public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
                                      int[] offsetInWindow) {
    return nestedHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
  }

  @Override
  public boolean hasNestedScrollingParent() {
    return nestedHelper.hasNestedScrollingParent();
  }

  @Override
  public boolean isNestedScrollingEnabled() {
    return nestedHelper.isNestedScrollingEnabled();
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    boolean result = false;

    // Copied before ev is shifted below, so the WebView later receives raw coordinates corrected
    // only by this gesture's parent window shifts.
    MotionEvent trackedEvent = MotionEvent.obtain(ev);
    final int action = ev.getActionMasked();

    if (action == MotionEvent.ACTION_DOWN) {
      nestedYOffset = 0;
    }

    int y = (int) ev.getY();
    // Work with offsetted events. Taking in account the nested scroll.
    ev.offsetLocation(0, nestedYOffset);

    switch (action) {
    case MotionEvent.ACTION_DOWN: {
      lastTouchY = y;
      // Start a nested scroll to listening parents. We want vertical scroll.
      startNestedScroll(SCROLL_AXIS_VERTICAL);
      result = super.onTouchEvent(ev);
      break;
    }

    case MotionEvent.ACTION_MOVE: {
      // Positive when the finger moves up: going from lastTouchY 500 to y 480 gives deltaY 20, a
      // request to scroll the content down 20 pixels.
      int deltaY = lastTouchY - y;

      // Start by dispatching the scroll to our parents.
      if (dispatchNestedPreScroll(0, deltaY, scrollOffset, scrollConsumed)) {
        // Some deltaY will be consumed by our parents.
        deltaY -= scrollOffset[1];
        // Also tweak the drag point to fake for our dragging here and
        // in the next move events to correctly deal with parent's offsets.
        trackedEvent.offsetLocation(0, scrollConsumed[1]);
        // The helper fills scrollOffset with what the parent consumed and scrollConsumed with how
        // far this view moved in its window; that movement is summed here and re-applied to later
        // events of the gesture by the offset at the top.
        nestedYOffset += scrollConsumed[1];
      }

      int oldY = getScrollY();

      // Re-adjust
      lastTouchY = y - scrollConsumed[1];

      // Clamped at the top only: with oldY 0 and deltaY -10, newScrollY stays 0 and the whole -10
      // is left for the parent; with deltaY 15, newScrollY is 15 and nothing is left.
      int newScrollY = Math.max(0, oldY + deltaY);
      deltaY -= newScrollY - oldY;

      // Dispatch up our nested parents
      if (dispatchNestedScroll(0, newScrollY - deltaY, 0, deltaY, scrollConsumed)) {
        lastTouchY -= scrollConsumed[1];
        trackedEvent.offsetLocation(0, scrollConsumed[1]);
        nestedYOffset += scrollConsumed[1];
      }
      result = super.onTouchEvent(trackedEvent);
      trackedEvent.recycle();
      break;
    }

    // A second finger going down or up ends the nested scroll just like a release or cancel.
    case MotionEvent.ACTION_POINTER_UP:
    case MotionEvent.ACTION_POINTER_DOWN: 
    case MotionEvent.ACTION_CANCEL:
    case MotionEvent.ACTION_UP:
      // Finally, end the nested scrolling.
      stopNestedScroll();
      result = super.onTouchEvent(ev);
      break;
    }

    return result;
  }

  @Override
  public void setNestedScrollingEnabled(boolean enabled) {
    nestedHelper.setNestedScrollingEnabled(enabled);
  }

  @Override
  public boolean startNestedScroll(int axes) {
    return nestedHelper.startNestedScroll(axes);
  }

  @Override
  public void stopNestedScroll() {
    nestedHelper.stopNestedScroll();
  }

  private NestedScrollingChildHelper nestedHelper;

  private int lastTouchY;

  /**
   * Sum of the parent's window shifts during the current gesture, added to each incoming event's y
   * so the WebView sees one continuous drag.
   */
  private int nestedYOffset;

  private final int[] scrollConsumed = new int[2];

  private final int[] scrollOffset = new int[2];
}
