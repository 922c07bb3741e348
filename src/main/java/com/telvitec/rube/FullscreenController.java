/*
 * Keeps an activity's window in immersive fullscreen and lets event-bus messages change that. The
 * constructor registers for events 15 and 17 and applies the immersive flags at once. Event 15
 * turns immersive mode on or off, and event 17 locks or frees the screen orientation. Whenever the
 * status bar comes back, the controller posts event 16. unregister removes the bus registration.
 */
package com.telvitec.rube;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.View;

import com.telvitec.rube.util.BitmapExtractor;
import com.telvitec.rube.util.EventBus;

public class FullscreenController implements View.OnSystemUiVisibilityChangeListener, EventBus.Listener {
    private final Activity activity;
    private final View decorView;

    public FullscreenController(Activity activity) {
        this.activity = activity;
        this.decorView = activity.getWindow().getDecorView();

        EventBus.register(this, 15, 17);

        applyImmersiveMode();
    }

    private void applyImmersiveMode() {
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE);
        // The listener is attached only while immersive. restoreSystemUi detaches it before
        // changing flags, so its own flag change never posts event 16.
        decorView.setOnSystemUiVisibilityChangeListener(this);
    }

    private void restoreSystemUi() {
        decorView.setOnSystemUiVisibilityChangeListener(null);
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    public void unregister() {
        EventBus.unregister(this);
    }

    @Override
    public void onEvent(int eventId, Object argument) {
        if (eventId == 15) {
            boolean enable = BitmapExtractor.toBoolean(argument, true);
            if (enable) {
                applyImmersiveMode();
            } else {
                restoreSystemUi();
            }
        } else if (eventId == 17) {
            boolean locked = BitmapExtractor.toBoolean(argument, false);
            int orientation;
            if (locked) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED;
            } else {
                orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            }
            activity.setRequestedOrientation(orientation);
        }
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // Only a cleared FULLSCREEN bit counts, as when the user reveals the bars. Other
        // visibility changes post nothing.
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            EventBus.post(16);
        }
    }
}
