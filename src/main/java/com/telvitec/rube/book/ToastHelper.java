/*
 * Keeps at most one toast on screen. Every show path goes through showToastView, which cancels the
 * previous toast, places the new one at bottom center and remembers it for later cancelling.
 */
package com.telvitec.rube.book;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.telvitec.rube.R;

public final class ToastHelper {

    private static Toast currentToast;

    public static void cancelToast() {
        if (currentToast != null) {
            currentToast.cancel();
            currentToast = null;
        }
    }

    public static void showLongToast(int resId) {
        showToast(resId, Toast.LENGTH_LONG);
    }

    /**
     * Uses the application context, so no Activity is needed.
     */
    public static void showToast(int resId, int duration) {
        Toast toast = Toast.makeText(AppState.getContext(), resId, duration);
        showToastView(toast);
    }

    public static void showIconToast(Context context, int resId) {
        Toast toast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
        // Finds the message TextView in the standard toast layout and puts the connected icon
        // before the text.
        TextView messageTextView = toast.getView().findViewById(android.R.id.message);
        messageTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_connected, 0, 0, 0);
        messageTextView.setCompoundDrawablePadding(context.getResources()
                .getDimensionPixelSize(R.dimen.toast_icon_padding));

        showToastView(toast);
    }

    public static void showToastView(Toast toast) {
        cancelToast();
        // Lifts the toast 8 dp above the bottom, which is 24 px at density 3. The offset depends
        // on Dimens.density, which AppState.init sets.
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, (int) (8 * Dimens.density));
        toast.show();
        currentToast = toast;
    }

    public static void showShortToast(int resId) {
        showToast(resId, Toast.LENGTH_SHORT);
    }
}
