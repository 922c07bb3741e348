/*
 * Builds animators that move and resize a view by writing into its layout params, so the parent
 * lays the view out again at each step instead of the view being transformed.
 * createCenteredAnimations works out a top margin from the canvas height and hands it to
 * createLayoutAnimations. That method returns margin, width and height animators, unstarted, for
 * the caller to play together. Target sizes are content sizes: the background drawable's padding
 * is added on top of them. Only the height animator asks for layout on each frame.
 */
package com.telvitec.rube.animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Property;
import android.view.View;
import android.view.ViewGroup;

import com.telvitec.rube.book.Dimens;
import com.telvitec.rube.view.CanvasView;

import java.util.ArrayList;
import java.util.List;

public class LayoutAnimations {

    private final static Property<ViewGroup.LayoutParams, Integer> heightProperty =
            Property.of(ViewGroup.LayoutParams.class, int.class, "height");

    private final static Property<ViewGroup.LayoutParams, Integer> widthProperty =
            Property.of(ViewGroup.LayoutParams.class, int.class, "width");

    private final static Property<ViewGroup.MarginLayoutParams, Integer> topMarginProperty =
            Property.of(ViewGroup.MarginLayoutParams.class, int.class, "topMargin");

    /**
     * Returns the background's top plus bottom padding, or 0 when the view has no background.
     */
    public static int paddingHeight(Drawable background) {
        if (background != null) {
            Rect paddingRect = new Rect();
            background.getPadding(paddingRect);
            return paddingRect.top + paddingRect.bottom;
        }
        return 0;
    }

    public static List<Animator> createCenteredAnimations(View view, int finalWidth, int finalHeight) {
        // Free vertical space left on the canvas by the padded content. For example, a canvas
        // height of 1000, a final height of 600 and padding of 40 leave 360.
        int targetTopMargin = CanvasView.canvasSize.y - finalHeight - paddingHeight(view.getBackground());
        // Half the free space, less dp20, so the view sits a little above centre; 360 gives 180 -
        // dp20, and negative results clamp to 0.
        targetTopMargin = Math.max(targetTopMargin / 2 - Dimens.dp20, 0);
        return createLayoutAnimations(view, finalWidth, finalHeight, targetTopMargin);
    }

    public static List<Animator> createLayoutAnimations(View view, int width, int height, int topMargin) {
        List<Animator> out = new ArrayList<>(10);
        // The cast requires the parent to use margin layout params; any other kind throws
        // ClassCastException.
        ViewGroup.MarginLayoutParams lp
                = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        out.add(ObjectAnimator.ofInt(lp, topMarginProperty, topMargin));

        Rect targetPadding = new Rect();
        Drawable background = view.getBackground();
        if (background != null) {
            background.getPadding(targetPadding);
        }
        // Puts real pixels into lp before the animator reads its start value, so it doesn't start
        // from a constant such as MATCH_PARENT (-1).
        lp.width = view.getMeasuredWidth();
        out.add(ObjectAnimator.ofInt(lp, widthProperty, width + targetPadding.right + targetPadding.left));

        lp.height = view.getMeasuredHeight();
        ObjectAnimator heightAnimator = ObjectAnimator.ofInt(
                lp,
                heightProperty,
                height + targetPadding.bottom + targetPadding.top
        );
        // This listener makes each height step call requestLayout, which also applies the margin
        // and width already written into the same lp.
        heightAnimator.addUpdateListener(new RequestLayoutListener(view));
        out.add(heightAnimator);

        return out;
    }

    /**
     * Asks the view for a new layout so that values written into its layout params take effect.
     */
    private static class RequestLayoutListener implements ValueAnimator.AnimatorUpdateListener {
        private final View view;

        public RequestLayoutListener(View view) {
            this.view = view;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            view.requestLayout();
        }
    }
}
