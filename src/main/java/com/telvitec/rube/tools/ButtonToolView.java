/*
 * Shared button handling for tool menus built on hotspot hit testing. hitTestView maps the ids of
 * the page navigation, browse, new page and settings buttons to actions and returns a ToolResult
 * for each. Subclasses call it as their fallback and call super.onViewReady, so the page preview
 * is applied each time the menu is shown.
 */
package com.telvitec.rube.tools;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.telvitec.rube.BrowseActivity;
import com.telvitec.rube.PrefActivity;
import com.telvitec.rube.R;
import com.telvitec.rube.book.BookManager;
import com.telvitec.rube.dialog.NewPageDialog;
import com.telvitec.rube.dialog.PagePreview;

public abstract class ButtonToolView extends HotspotToolView {
  private final PagePreview pagePreview;

  ButtonToolView(Context context, int layoutId) {
    super(context, layoutId);
    this.pagePreview = new PagePreview(context);
  }

  @Override ToolResult hitTestView(View v) {
    switch (v.getId()) {
      case R.id.btn_prev:
        BookManager.previousPage();
        return ToolResult.none;
      case R.id.btn_next:
        BookManager.nextPage();
        return ToolResult.none;
      // The content scroller's current scroll offsets go to the browse screen as extras.
      case R.id.btn_browse:
        View content = v.getRootView().findViewById(R.id.content_scroller);
        context.startActivity(new Intent(context, BrowseActivity.class)
            .putExtra("scrollX", content.getScrollX()).putExtra("scrollY", content.getScrollY()));
        return ToolResult.close;
      case R.id.btn_new:
        new NewPageDialog(context).show();
        return ToolResult.none;
      case R.id.btn_new_short:
        NewPageDialog.showLastPage(context);
        return ToolResult.none;
      case R.id.btn_settings:
        context.startActivity(new Intent(context, PrefActivity.class));
        return ToolResult.close;
    }
    // Ids not handled here do nothing and return none.
    return ToolResult.none;
  }

  @Override void onViewReady() {
    super.onViewReady();
    pagePreview.applyPreview(findView(R.id.btn_new_short));
  }
}
