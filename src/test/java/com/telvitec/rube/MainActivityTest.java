/*
 * Starts MainActivity under Robolectric and checks what a first launch leaves behind. It covers
 * the app context, the current page in Book 1, the notification channel, the device name taken
 * from a Wi-Fi P2P broadcast, a laid-out canvas and the visible toolbar buttons.
 */
package com.telvitec.rube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.view.View;

import com.telvitec.rube.book.AppState;
import com.telvitec.rube.book.BookManager;
import com.telvitec.rube.coop.CoopManager;
import com.telvitec.rube.view.CanvasView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startsWithTheCurrentPageAndTheToolBar() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the work the activity posted to the main thread during setup.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(AppState.getContext() == RuntimeEnvironment.getApplication());
		assertTrue(BookManager.getCurrentPageFile().getPath().contains("Book 1"));
		NotificationManager notifications = activity.getSystemService(NotificationManager.class);
		assertNotNull(notifications.getNotificationChannel("cast_channel"));
		WifiP2pDevice device = new WifiP2pDevice();
		device.deviceName = "Tablet";
		device.deviceAddress = "02:00:00:00:00:01";
		activity.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
				.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, device));
		// The broadcast receiver runs on the main looper, so the name is set only after this idle.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Tablet", CoopManager.deviceName);
		CanvasView canvas = activity.findViewById(R.id.canvas);
		// A width above 0 shows the canvas has gone through layout.
		assertTrue(canvas.getWidth() > 0);
		for (int id : new int[]{R.id.toolbar_color, R.id.toolbar_stroke, R.id.toolbar_insert,
				R.id.toolbar_more}) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
	}
}
