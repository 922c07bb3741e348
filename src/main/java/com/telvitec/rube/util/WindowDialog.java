/*
 * A Dialog that posts event 17 with true when its window attaches and with false when it detaches.
 */
package com.telvitec.rube.util;

import android.app.Dialog;
import android.content.Context;

public class WindowDialog extends Dialog {

    public WindowDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.post(17, true);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.post(17, false);
    }
}
