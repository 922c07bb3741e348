/*
 * Long-press handler that shows a view's content description as a short toast near the view,
 * declining the press when there is no description.
 */
package com.telvitec.rube.util;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.telvitec.rube.book.Dimens;

public class LongPressListener implements View.OnLongClickListener {

	@Override
	public boolean onLongClick(View view) {
		CharSequence desc = view.getContentDescription();
		if (TextUtils.isEmpty(desc)) {
			return false;
		}
		int[] location = new int[2];
		Rect frame = new Rect();
		view.getLocationOnScreen(location);
		view.getWindowVisibleDisplayFrame(frame);
		location[0] = (int) (location[0] / Dimens.density);
		Context ctx = view.getContext();
		int width = (int) (view.getWidth() / Dimens.density);
		int height = view.getHeight();
		int centerY = location[1] + height / 2;
		int screenWidth = ctx.getResources().getDisplayMetrics().widthPixels;
		Toast toast = Toast.makeText(ctx, desc, Toast.LENGTH_SHORT);

		// When the view's centre lies within the visible frame height, the toast goes to the top
		// with a sideways offset. For example, x 100 px and width 80 px at density 2 become 50 and
		// 40; centre 70 is under half of 1080, so the offset is 50+40+20 = 110. Otherwise the
		// toast is centred at the bottom.
		if (centerY < frame.height()) {
			toast.setGravity(Gravity.TOP,
							 location[0] + width / 2 > screenWidth / 2 ? screenWidth - location[0] - width / 2
																	   : location[0] + width + width / 2, height);
		} else {
			toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, height);
		}
		toast.show();
		return true;
	}
}
