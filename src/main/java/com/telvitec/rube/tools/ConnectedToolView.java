/*
 * Menu shown during a connection, using the same anchor-icon animation as the casting menu. A
 * server sees a manage-connection button, which returns a ToolResult carrying the panel layout. A
 * client sees a disconnect button instead. Other buttons fall back to ButtonToolView.
 */
package com.telvitec.rube.tools;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvitec.rube.R;
import com.telvitec.rube.animation.ViewAnimations;
import com.telvitec.rube.coop.ConnectedPanel;
import com.telvitec.rube.coop.ConnectionManager;

import java.util.List;

public class ConnectedToolView extends ButtonToolView {
  private LinearLayout menuContent;
  private ImageView connectIcon;

  public ConnectedToolView(Context context) {
    super(context, R.layout.tool_connected);
  }

  @Override ToolResult hitTestView(View v) {
    v.setPressed(false);
    switch (v.getId()) {
      case R.id.btn_disconnect:
        // Shutdown is attempted only while a connection is active, so a tap with no active
        // connection does nothing.
        if (ConnectionManager.isActive()) ConnectionManager.getInstance().shutdown();
        return ToolResult.none;
      case R.id.btn_manage_connection:
        // The layout id is the result code, and onActivate builds a ConnectedPanel on the view the
        // caller inflates from it, passing the callback on.
        return new ToolResult(R.layout.tool_manage_connection) {
          @Override public void onActivate(View inflatedView, Runnable callback) {
            new ConnectedPanel(inflatedView, callback);
          }
        };
    }
    return super.hitTestView(v);
  }

  @Override public void attachAnimations(View anchorView, List<Animator> set) {
    // Skips super so only the menu content slides in, hiding the anchor while the scaled icon
    // copy, tinted like it, takes its place.
    this.anchorView = anchorView;
    anchorView.setAlpha(0f);
    ViewAnimations.slideInWithFade(menuContent, set);

    connectIcon.setImageTintList(((ImageView) anchorView).getImageTintList());

    set.add(ObjectAnimator.ofPropertyValuesHolder(connectIcon,
        PropertyValuesHolder.ofFloat(View.SCALE_X, 1.4f),
        PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.4f)));
  }

  @Override public void detachAnimations(List<Animator> set) {
    ViewAnimations.slideOutWithFade(menuContent, set);

    ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(connectIcon,
        PropertyValuesHolder.ofFloat(View.SCALE_X, 1f),
        PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f));
    // The anchor is shown again only after the icon has shrunk back, so the two are not visible at
    // the same time.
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
    connectIcon = (ImageView) findView(R.id.connect_icon);
  }

  @Override void onViewReady() {
    super.onViewReady();
    ((TextView) findView(R.id.txt_client_name)).setText(ConnectionManager.title);
    // Server status counts only while a connection is active; otherwise the client buttons are
    // shown.
    boolean isServer = ConnectionManager.isActive() && ConnectionManager.getInstance().isServer;
    findView(R.id.btn_disconnect).setVisibility(isServer ? View.GONE : View.VISIBLE);
    findView(R.id.btn_manage_connection).setVisibility(isServer ? View.VISIBLE : View.GONE);
  }
}
