/*
 * Starts or stops ScreenshotService on two broadcast actions, and a static helper broadcasts the
 * plugin's on/off state keyed by this class's name under "varID".
 */
package com.telvitec.rube;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenshotPlugin extends BroadcastReceiver {

	public static final void broadcastState(Context context, boolean activeState) {
		context.sendBroadcast(new Intent("com.telvitec.pc.ACTION_STATE_CHANGED")
				.putExtra("varID", ScreenshotPlugin.class.getName()).putExtra("state", activeState));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.telvitec.pc.ACTION_SET_STATE".equals(intent.getAction())) {
			// A missing state extra reads as false, so it stops the service rather than starting
			// it.
			if (intent.getBooleanExtra("state", false)) {
				context.startService(new Intent(context, ScreenshotService.class));
			} else {
				context.stopService(new Intent(context, ScreenshotService.class));
			}
		} else if ("com.telvitec.ps.STOP_SCREENSHOT".equals(intent.getAction())) {
			context.stopService(new Intent(context, ScreenshotService.class));
		}
	}

}
