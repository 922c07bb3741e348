/*
 * Hit testing for menus made of ordinary views. After each layout it records the bounds of visible
 * leaf views, relative to the root, in hitRects. onPress then tracks which view is under the
 * finger, and hitTest passes the view under the release point to the subclass's hitTestView.
 * pressedView and pressedRect carry the press between the two calls, and onViewReady has to run,
 * through super in subclasses, so the rects are recorded again on each showing.
 */
package com.telvitec.rube.tools;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.HashMap;
import java.util.Map;

public abstract class HotspotToolView extends ToolView
    implements ViewTreeObserver.OnGlobalLayoutListener
{
  private final int[] screenOffset = new int[2];
  private final int[] location = new int[2];
  private final Map<View, Rect> hitRects = new HashMap<>();

  private View pressedView = null;
  private Rect pressedRect = null;

  HotspotToolView(Context context, int layoutId) {
    super(context, layoutId);
  }

  private void recordRect(View v) {
    v.getLocationOnScreen(location);
    Rect rect = new Rect(0, 0, v.getWidth(), v.getHeight());
    // Screen positions are made relative to the root, matching the relX and relY coordinates that
    // onPress and hitTest receive.
    rect.offsetTo(location[0] - screenOffset[0], location[1] - screenOffset[1]);
    hitRects.put(v, rect);
  }

  private void recordRects(ViewGroup group) {
    for (int i = group.getChildCount() - 1; i >= 0; i--) {
      View childView = group.getChildAt(i);
      if (childView.getVisibility() != View.VISIBLE) continue;
      if (childView instanceof ViewGroup) {
        recordRects((ViewGroup) childView);
      } else {
        // A leaf that mirrors its parent's pressed state makes the parent group the target, and
        // the rest of that group is skipped once it is recorded.
        if (childView.isDuplicateParentStateEnabled()) {
          recordRect(group);
          return;
        } else {
          recordRect(childView);
        }
      }
    }
  }

  abstract ToolResult hitTestView(View v);

  @Override public final ToolResult hitTest(float relX, float relY, boolean fromDrag) {
    int x = (int) relX;
    int y = (int) relY;

    // Releasing inside the rect pressed last acts on that view without scanning the map.
    if (pressedRect != null && pressedRect.contains(x, y)) {
      if (!pressedView.isEnabled()) {
        pressedRect = null;
        pressedView = null;
        return ToolResult.keepOpen;
      }
      return hitTestView(pressedView);
    }

    // Otherwise the first rect found containing the point is used, and a disabled view there just
    // keeps the menu open.
    for (Map.Entry<View, Rect> item : hitRects.entrySet()) {
      if (item.getValue().contains(x, y)) {
        if (item.getKey().isEnabled()) {
          return hitTestView(item.getKey());
        }
        pressedRect = null;
        pressedView = null;
        return ToolResult.keepOpen;
      }
    }

    pressedRect = null;
    pressedView = null;
    return ToolResult.keepOpen;
  }

  @Override public final void onPress(float relX, float relY) {
    int x = (int) relX;
    int y = (int) relY;

    if (pressedRect != null && pressedRect.contains(x, y)) {
      // Moving within the pressed view only moves its ripple hotspot, in view-local coordinates.
      pressedView.drawableHotspotChanged(x - pressedRect.left, y - pressedRect.top);
      return;
    }

    if (pressedView != null) pressedView.setPressed(false);

    pressedRect = null;
    pressedView = null;

    for (Map.Entry<View, Rect> item : hitRects.entrySet()) {
      if (item.getValue().contains(x, y)) {
        pressedRect = item.getValue();
        pressedView = item.getKey();
        // A disabled view is still remembered as pressed, so hitTest can recognize it and return
        // keepOpen, but it is not drawn pressed.
        if (pressedView.isEnabled()) {
          pressedView.drawableHotspotChanged(x - pressedRect.left, y - pressedRect.top);
          pressedView.setPressed(true);
        }
        break;
      }
    }
  }

  protected void setButtonEnabled(View v, boolean enable) {
    v.setEnabled(enable);
    // Disabled buttons are drawn at 20% opacity.
    v.setAlpha(enable ? 1f : 0.2f);
  }

  @Override void onViewReady() {
    pressedRect = null;
    rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
  }

  @Override public final void onGlobalLayout() {
    // One-shot listener: it removes itself on the first layout after onViewReady, so the rects are
    // recomputed once per showing.
    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    rootView.getLocationOnScreen(screenOffset);
    hitRects.clear();
    recordRects(rootView);
  }
}
