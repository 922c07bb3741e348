/*
 * Color picker menu laid out as a grid of 48dp cells, five per row. The first row holds the anchor
 * swatch, black, white and the pen toggle, and later rows hold the palette. indexAt turns a touch
 * point into a swatch index shared by onPress, which previews the color in the anchor, and
 * hitTest, which commits it. swatches[0] is set only in attachAnimations, so that call must come
 * before onPress.
 */
package com.telvitec.rube.tools;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.telvitec.rube.R;
import com.telvitec.rube.book.AppState;
import com.telvitec.rube.book.Dimens;
import com.telvitec.rube.view.ColorView;
import com.telvitec.rube.view.PenToggleView;

import java.util.List;

public class ColorToolView extends ToolView {
  private View toolbarItems;
  private PenToggleView penToggle;
  private int baseColor;

  /**
   * Slot 0 is the toolbar anchor, slots 1 and 2 are black and white, and slots from 3 on are the
   * palette colors.
   */
  private final ColorView[] swatches = new ColorView[
      AppState.PaletteStore.getPalette().length + 3];
  private final int swatchCount = swatches.length;
  /**
   * One header row plus one row per five palette colors; for example, 10 colors give 3 rows.
   */
  private final int rowCount = AppState.PaletteStore.getPalette().length / 5 + 1;

  public ColorToolView(Context context) {
    super(context, R.layout.tool_color);
  }

  /**
   * Returns -1 outside the grid, -2 for the pen toggle at columns 3 and 4 of the first row, 0 to 2
   * for the first three cells, and col + 5*row - 2 below them. For example, row 1, column 0 gives
   * 3, the first palette color, which matches the margins set in onInflate.
   */
  private int indexAt(int x, int y) {
    if (x < 0 || y < 0) return -1;
    int col = x / Dimens.dp48;
    if (col >= 5) return -1;
    int row = y / Dimens.dp48;
    if (row >= rowCount) return -1;
    if (row == 0) return col > 2 ? -2 : col;
    return col + 5 * row - 2;
  }

  @Override public ToolResult hitTest(float relX, float relY, boolean fromDrag) {
    final int index = indexAt((int) relX, (int) relY);
    // Index 0 is excluded: releasing on the anchor returns none without changing the color.
    if (index > 0 && index < swatchCount) {
      AppState.StrokeSettings.setStrokeColor(swatches[index].getColor());
      return ToolResult.none;
    } else if (index == -2) {
      penToggle.setChecked(!penToggle.isChecked(), !fromDrag);
      AppState.StrokeSettings.setStrokeHighlight(penToggle.isChecked());
      penToggle.setPressed(false);
      return ToolResult.keepOpen;
    }
    // Releases outside the grid or past the last swatch keep the menu open.
    return index == 0 ? ToolResult.none : ToolResult.keepOpen;
  }

  @Override public void onPress(float relX, float relY) {
    final int index = indexAt((int) relX, (int) relY);
    for (int i = 0; i < swatchCount; i++) {
      swatches[i].setPressed(index == i);
    }
    // While a swatch is held, its color is previewed in the anchor; moving off it restores
    // baseColor.
    if (index > 0 && index < swatchCount) {
      swatches[0].setColor(swatches[index].getColor());
    } else {
      swatches[0].setColor(baseColor);
    }
    penToggle.setPressed(index == -2);
  }

  @Override public void attachAnimations(View anchor, List<Animator> set) {
    super.attachAnimations(anchor, set);
    // The anchor becomes swatch 0 so previews appear in the toolbar itself. Its parent is brought
    // to front, and the other toolbar items slide up by one cell.
    swatches[0] = (ColorView) anchor;
    View parent = (View) anchor.getParent();
    parent.bringToFront();
    toolbarItems = parent.findViewById(R.id.toolbar_items_except_first);
    set.add(ObjectAnimator.ofFloat(toolbarItems, View.TRANSLATION_Y, -Dimens.dp48));
  }

  @Override public void detachAnimations(List<Animator> set) {
    super.detachAnimations(set);
    set.add(ObjectAnimator.ofFloat(toolbarItems, View.TRANSLATION_Y, 0f));
    for (ColorView s : swatches) s.setPressed(false);
  }

  @Override void onInflate() {
    // The root is sized to fit every row; children 0 and 1 of the layout are the black and white
    // swatches.
    rootView.getLayoutParams().height = Dimens.dp48 * rowCount;

    int[] defaults = new int[] { Color.BLACK, Color.WHITE };
    for (int i = 0; i < 2; i++) {
      swatches[i + 1] = (ColorView) rootView.getChildAt(i);
      swatches[i + 1].setColor(defaults[i]);
    }

    LayoutInflater inflater = LayoutInflater.from(context);
    int[] palette = AppState.PaletteStore.getPalette();
    for (int i = 0; i < palette.length; i++) {
      ColorView cv = (ColorView) inflater
          .inflate(R.layout.color_controller_view, rootView, false);
      FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cv.getLayoutParams();
      params.leftMargin = Dimens.dp48 * (i % 5);
      params.topMargin = Dimens.dp48 + (Dimens.dp48 * (i / 5));
      rootView.addView(cv, params);
      cv.setColor(palette[i]);
      swatches[i + 3] = cv;
    }

    // Child 2 is the pen toggle; palette views were appended after the first three children, so
    // this position still holds.
    penToggle = (PenToggleView) rootView.getChildAt(2);
  }

  @Override void onViewReady() {
    baseColor = AppState.StrokeSettings.getStrokeColor();
    penToggle.setChecked(AppState.StrokeSettings.isStrokeHighlight(), false);
    penToggle.setPressed(false);
    // Starts at 1 because swatches[0] is not set until attachAnimations.
    for (int i = 1; i < swatchCount; i++) swatches[i].setPressed(false);
  }
}
