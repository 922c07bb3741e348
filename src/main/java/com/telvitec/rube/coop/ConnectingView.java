/*
 * Animated waiting indicator: two tablet icons, one at each end of the padded width, with snails
 * crawling from the left one to the right one. While the view is visible, a Handler creates a new
 * Snail every 2267 ms. Each Snail's AnimatorSet fades in, crawls in six steps, fades out, and then
 * removes the Snail from the list. The custom Property objects write alpha and progress into the
 * Snail and invalidate the view, so each frame is repainted. onMeasure computes the fields that
 * onDraw and the snails share: bounds, tabletX, tabletY and travel.
 */
package com.telvitec.rube.coop;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;

import com.telvitec.rube.R;

import java.util.ArrayList;
import java.util.List;

public class ConnectingView extends View implements Handler.Callback {

    /**
     * ObjectAnimator drives the Snail fields through this Property; the setter invalidates so the
     * new value gets drawn.
     */
    private final Property<Snail, Integer> alphaProperty = new Property<Snail, Integer>(Integer.TYPE, "alpha") {
        @Override
        public Integer get(Snail object) {
            return object.alpha;
        }

        @Override
        public void set(Snail object, Integer value) {
            object.alpha = value;
            invalidate();
        }
    };
    private final Property<Snail, Float> progressProperty = new Property<Snail, Float>(Float.TYPE, "progress") {
        @Override
        public Float get(Snail object) {
            return object.progress;
        }

        @Override
        public void set(Snail object, Float value) {
            object.progress = value;
            invalidate();
        }
    };
    private ArrayList<Snail> snails = new ArrayList<>();
    private final Rect bounds = new Rect();
    /**
     * Handler(Callback) uses the looper of the thread that constructs the view, so spawning,
     * animation callbacks and drawing share one thread.
     */
    private final Handler handler = new Handler(this);
    private final Drawable tabletDrawable;
    private float paddingLeft, tabletX, tabletY, travel;

    private class Snail extends AnimatorListenerAdapter {
        private final AnimatorSet animatorSet;
        /**
         * mutate() gives each snail its own drawable state, so setting one snail's alpha does not
         * change the others.
         */
        private final Drawable drawable = getContext().getDrawable(R.drawable.ic_snail).mutate();
        int alpha = 0;
        float progress = 0;

        public Snail() {
            // Uses the bounds from the last measure; onMeasure updates snails that already exist.
            drawable.setBounds(bounds);
            List<Animator> list = new ArrayList<>();

            // Fade in the snail to alpha 255
            list.add(ObjectAnimator.ofInt(this, alphaProperty, 255).setDuration(500));

            // Make the snail crawl to the other tablet in six steps, one after another
            float nextProgress = 0;
            for(int i = 0; i < 6; i++) {
                // Step i ends at (i+1)/6 of the travel, so the sixth step reaches the right
                // tablet.
                nextProgress += 1F / 6F;
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this, progressProperty, nextProgress);
                objectAnimator.setDuration(840);
                // Only the very first snail, created while the list is still empty, starts
                // crawling right after fading in. Its total time is 500 + 6*840 + 5*430 + 430 +
                // 500 = 8620 ms; later snails take 9050 ms, so up to four are on screen at once
                // with a 2267 ms spawn interval.
                if (i > 0 || !snails.isEmpty()) objectAnimator.setStartDelay(430);
                list.add(objectAnimator);
            }

            // Fade out the snail to alpha 0
            ObjectAnimator alphaAnimator = ObjectAnimator.ofInt(this, alphaProperty, 0);
            alphaAnimator.setDuration(500).setStartDelay(430);
            list.add(alphaAnimator);

            animatorSet = new AnimatorSet();
            animatorSet.playSequentially(list);

            // Attached to the fade-out only, so a snail leaves the list once its whole sequence
            // has ended.
            alphaAnimator.addListener(this);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            snails.remove(this);
        }
    }

    public ConnectingView(Context context) {
        this(context, null);
    }

    public ConnectingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConnectingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        tabletDrawable = context.getDrawable(R.drawable.ic_tablet).mutate();
        // Mutated so the gray tint does not affect other users of the drawable.
        tabletDrawable.setTint(context.getColor(R.color.gray));
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The Message is ignored, which lets onVisibilityAggregated call this directly with null.
        Snail snail = new Snail();
        snails.add(snail);
        snail.animatorSet.start();
        // Schedule the next snail
        handler.sendEmptyMessageDelayed(1, 2267);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // The origin moves to the right tablet first.
        canvas.translate(tabletX, tabletY);

        // Draw both tablets
        tabletDrawable.draw(canvas);
        // Moves back by travel to the left padding edge, where the second tablet goes and every
        // snail starts.
        canvas.translate(-travel, 0);
        tabletDrawable.draw(canvas);

        // Draw the snails
        for (Snail snail : snails) {
            snail.drawable.setAlpha(snail.alpha);
            // Progress 0 sits at the left tablet and 1 at the right one; for example, travel 600
            // and progress 0.5 give an offset of 300 px.
            float dx = travel * snail.progress;
            canvas.translate(dx, 0);
            snail.drawable.draw(canvas);
            canvas.translate(-dx, 0);
        }

        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int horPadding = getPaddingLeft() + getPaddingRight();
        int vertPadding = getPaddingTop() + getPaddingBottom();
        int innerWidth = getMeasuredWidth() - horPadding;
        int innerHeight = getMeasuredHeight() - vertPadding;

        // Fits a square icon into the height and a quarter of the width; for example, an inner
        // size of 800x150 gives min(150, 200) = 150.
        int iconSize = Math.min(innerHeight, innerWidth / 4);
        tabletDrawable.setBounds(0, 0, iconSize, iconSize);

        // Center the two drawables vertically
        tabletY = getPaddingTop() + (innerHeight - iconSize) / 2;

        // The first tablet sits at the left edge, the second one at the right edge
        paddingLeft = getPaddingLeft();
        // Measured from the right padding edge, so the right tablet touches the right padding.
        tabletX = getMeasuredWidth() - getPaddingRight() - iconSize;

        // Insets the snail by a quarter of the icon on each side; an icon of 150 gives an inset of
        // 37 and a 76 px snail.
        int snailPadding = iconSize / 4;
        bounds.set(snailPadding, snailPadding, iconSize - snailPadding, iconSize - snailPadding);

        // Update the snails that are already crawling
        for (Snail snail : snails) {
            snail.drawable.setBounds(bounds);
        }

        // Calculate how much distance the snail has to travel horizontally
        travel = tabletX - paddingLeft;
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        if (isVisible) {
            // Clears any pending spawn, so repeated visibility changes never run two spawn chains.
            handler.removeMessages(1);
            // Start one snail right away
            handleMessage(null);
        } else {
            // Stop all running animations
            for (Snail snail : new ArrayList<>(snails)) {
                // Loops over a copy so that end callbacks which remove snails cannot disturb the
                // iteration.
                snail.animatorSet.cancel();
            }
            snails.clear();
            // Without this, hidden views would keep spawning snails every 2267 ms.
            handler.removeMessages(1);
        }
    }
}
