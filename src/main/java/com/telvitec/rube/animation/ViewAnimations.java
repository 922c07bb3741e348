/*
 * Adds alpha and vertical-offset animators for a view to the caller's list without starting them.
 * The in-animations first put the view into its hidden state, 15 dp up and fully transparent, and
 * then animate it back to rest. The out-animations animate from wherever the view is toward that
 * same state.
 */
package com.telvitec.rube.animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

import com.telvitec.rube.book.Dimens;

import java.util.List;

public class ViewAnimations {

    public static void slideInWithFade(View view, List<Animator> out) {
        // Density converts 15 dp to pixels; the view starts this far above its resting place.
        view.setTranslationY(-15 * Dimens.density);
        out.add(
                ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0)
        );
        fadeIn(view, out);
    }

    public static void fadeIn(View view, List<Animator> out) {
        view.setAlpha(0);
        out.add(ObjectAnimator.ofFloat(view, View.ALPHA, 1));
    }

    public static void slideOutWithFade(View view, List<Animator> out) {
        out.add(
                ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, -15 * Dimens.density)
        );
        fadeOut(view, out);
    }

    public static void fadeOut(View view, List<Animator> out) {
        out.add(ObjectAnimator.ofFloat(view, View.ALPHA, 0));
    }


}
