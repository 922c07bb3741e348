/*
 * Supplies Toast.getView with a TextView that has the id android.R.id.message when none is set,
 * building it once and then returning the same view. Tests can then read the toast's text view,
 * for example its compound drawables.
 */
package com.telvitec.rube.tools;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** Gives a toast the message view it has on a device at target 28 (none under Robolectric). */
@Implements(Toast.class)
public class IconToastShadow extends ShadowToast {
	@Implementation
	@Override
	protected View getView() {
		// The view is set only when missing, so a view the app set itself is returned unchanged.
		if (super.getView() == null) {
			TextView message = new TextView(RuntimeEnvironment.getApplication());
			message.setId(android.R.id.message);
			setView(message);
		}
		return super.getView();
	}
}
