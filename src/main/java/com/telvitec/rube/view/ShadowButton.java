/*
 * A TextView drawn over a rounded rectangle raised on a shadow. At rest it paints the shadow at
 * (0, shadowDy) and the face at (shadowDx, 0). When pressed it paints only the pressed color in
 * the shadow's place and shifts the text by the same step, so the button looks pushed down onto
 * its shadow.
 */
package com.telvitec.rube.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

import com.telvitec.rube.Attributes;
import com.telvitec.rube.R;

public class ShadowButton extends TextView {

	private final int faceColor, shadowColor, pressedColor;
	private final float shadowDx;
	private final float shadowDy;
	private final float cornerRadius;

	private final Paint paint;
	private final RectF bounds;

	public ShadowButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		Resources resources = getResources();

		TypedArray a = context.obtainStyledAttributes(attrs, Attributes.MyAttrs);
		shadowDx = a.getDimension(0, 0);
		shadowDy = a.getDimension(1, 0);
		cornerRadius = a.getDimension(2,
				resources.getDimension(R.dimen.popup_border_radius));
		faceColor = a.getColor(3,
				resources.getColor(R.color.paper_blue));
		// Without a pressed color, the pressed face reuses the face color.
		pressedColor = a.getColor(5, faceColor);
		a.recycle();

		shadowColor = resources.getColor(R.color.popup_shadow_color);

		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);

		bounds = new RectF();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (isPressed()) {
			bounds.offsetTo(0, shadowDy);
			paint.setColor(pressedColor);
			canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);

			canvas.translate(-shadowDx, shadowDy);
		} else {
			bounds.offsetTo(0, shadowDy);
			paint.setColor(shadowColor);
			canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);

			bounds.offsetTo(shadowDx, 0);
			paint.setColor(faceColor);
			canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
		}

		// Text is drawn last so it sits over the face, and it moves with the face when pressed.
		super.onDraw(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Example: shadowDx 2 and shadowDy 4 on a 100 by 50 view give a 98 by 46 rectangle, which
		// both offsets in onDraw keep inside the view.
		bounds.set(shadowDx, shadowDy, w, h);
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		// Redraws so onDraw picks up the new pressed state and its colors.
		invalidate();
	}

}
