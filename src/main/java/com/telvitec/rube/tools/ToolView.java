/*
 * Base for popup tool menus. inflateView creates the root from layoutId on first use and calls
 * onInflate once, then calls onViewReady on every call, so fields set in onInflate are ready by
 * then. Attach and detach add slide-and-fade animators for the whole root to the caller's list.
 * Subclasses supply press feedback and hit testing.
 */
package com.telvitec.rube.tools;

import android.animation.Animator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvitec.rube.animation.ViewAnimations;

import java.util.List;

public abstract class ToolView {
  protected final Context context;
  private final int layoutId;
  protected ViewGroup rootView;
  /**
   * Set by attachAnimations; subclasses that override that method assign it themselves.
   */
  public View anchorView;

  ToolView(Context context, int layoutId) {
    this.context = context;
    this.layoutId = layoutId;
  }

  final View findView(int id) {
    return rootView.findViewById(id);
  }

  public final View inflateView(ViewGroup parent) {
    if (rootView == null) {
      rootView = (ViewGroup) LayoutInflater
          .from(context).inflate(layoutId, parent, false);
      // Do stuff that should be done one time only when first inflating.
      onInflate();
    }
    // Do stuff that needs to happen every time this view is shown.
    onViewReady();
    return rootView;
  }

  abstract void onInflate();

  abstract void onViewReady();

  public void attachAnimations(View anchor, List<Animator> set) {
    anchorView = anchor;
    ViewAnimations.slideInWithFade(rootView, set);
  }

  public void detachAnimations(List<Animator> set) {
    ViewAnimations.slideOutWithFade(rootView, set);
  }

  public abstract void onPress(float relX, float relY);

  public abstract ToolResult hitTest(float relX, float relY, boolean fromDrag);

  public boolean isInflated() {
    return rootView != null;
  }
}
