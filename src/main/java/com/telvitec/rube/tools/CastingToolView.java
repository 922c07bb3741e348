/*
 * Menu shown while casting: it adds disconnect and rotate buttons to the inherited page and
 * settings buttons and shows the route name. attachAnimations hides the toolbar anchor and grows a
 * copy of its icon inside the menu. detachAnimations shrinks the copy back and restores the anchor
 * only once that animation ends. onInflate caches the views once, and onViewReady refreshes their
 * state each time the menu opens.
 */
package com.telvitec.rube.tools;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvitec.rube.R;
import com.telvitec.rube.animation.ViewAnimations;
import com.telvitec.rube.book.BookManager;
import com.telvitec.rube.cast.CastRouteManager;
import com.telvitec.rube.cast.CastService;
import com.telvitec.rube.util.EventBus;

import java.util.List;

public class CastingToolView extends ButtonToolView {
  private LinearLayout menuContent;
  private ImageView castIcon;
  private CheckedTextView rotateButton;
  private View prevButton;
  private View nextButton;

  public CastingToolView(Context context) {
    super(context, R.layout.tool_casting);
  }

  @Override ToolResult hitTestView(View v) {
    // Pressed state is cleared before any action, so the button does not stay highlighted.
    v.setPressed(false);
    switch (v.getId()) {
      case R.id.btn_disconnect:
        CastRouteManager.getInstance().disconnect();
        return ToolResult.none;
      case R.id.btn_rotate:
        // Checked is set to the current lastRotation, the inverse of what onViewReady showed, and
        // the flipped value is posted on the EventBus with id 26; keepOpen leaves the menu up.
        rotateButton.setChecked(CastService.lastRotation);
        EventBus.post(26, !CastService.lastRotation);
        return ToolResult.keepOpen;
    }
    return super.hitTestView(v);
  }

  @Override public void attachAnimations(View anchorView, List<Animator> set) {
    // Does not call super: only the menu content slides in, not the whole root, and the anchor is
    // hidden while the enlarged cast icon, given the same tint, stands in for it.
    this.anchorView = anchorView;
    anchorView.setAlpha(0f);
    ViewAnimations.slideInWithFade(menuContent, set);

    castIcon.setImageTintList(((ImageView) anchorView).getImageTintList());

    set.add(ObjectAnimator.ofPropertyValuesHolder(castIcon,
        PropertyValuesHolder.ofFloat(View.SCALE_X, 1.4f),
        PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.4f)));
  }

  @Override public void detachAnimations(List<Animator> set) {
    ViewAnimations.slideOutWithFade(menuContent, set);

    ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(castIcon,
        PropertyValuesHolder.ofFloat(View.SCALE_X, 1f),
        PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f));
    anim.addListener(new AnimatorListenerAdapter() {
      @Override public void onAnimationEnd(Animator animation) {
        anchorView.setAlpha(1f);
      }
    });
    set.add(anim);
  }

  @Override void onInflate() {
    menuContent = (LinearLayout) findView(R.id.menu_content);
    menuContent.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
    castIcon = (ImageView) findView(R.id.cast_icon);
    rotateButton = (CheckedTextView) findView(R.id.btn_rotate);
    prevButton = findView(R.id.btn_prev);
    nextButton = findView(R.id.btn_next);
  }

  @Override void onViewReady() {
    super.onViewReady();
    ((TextView) findView(R.id.txt_client_name)).setText(
        CastRouteManager.getInstance().getRoute().getName());
    // The checked state and the drawable both follow lastRotation, so the button shows the current
    // orientation on every open.
    rotateButton.setChecked(!CastService.lastRotation);
    rotateButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
        CastService.lastRotation ? R.drawable.ic_mobile_anim : R.drawable.ic_mobile_rotated_anim, 0);

    // The navigation buttons are dimmed and disabled at the ends of the book.
    setButtonEnabled(prevButton, BookManager.hasPrevious());
    setButtonEnabled(nextButton, BookManager.hasNext());
  }
}
