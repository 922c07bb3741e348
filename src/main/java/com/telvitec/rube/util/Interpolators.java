/*
 * Loads the platform fast-out-slow-in interpolator with the application context on first use, and
 * returns that same instance on every later call.
 */
package com.telvitec.rube.util;

import android.animation.TimeInterpolator;
import android.view.animation.AnimationUtils;

import com.telvitec.rube.book.AppState;

public class Interpolators {

    private static TimeInterpolator fastOutSlowIn;

    public static TimeInterpolator getFastOutSlowIn() {
        if (fastOutSlowIn == null) {
            fastOutSlowIn = AnimationUtils.loadInterpolator(AppState.getContext(),
                    android.R.interpolator.fast_out_slow_in);
        }
        return fastOutSlowIn;
    }
}
