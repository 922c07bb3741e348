/*
 * Checks the two delivery modes of EventBus and whether a listener can change its own registration
 * during a dispatch. Registrations go through static methods, so each test unregisters its
 * listeners before it ends to keep them from later events.
 */
package com.telvitec.rube.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {
	/**
	 * Records deliveries in order as "event:data" strings or as plain markers.
	 */
	private final List<String> received = new ArrayList<>();

	@Test
	public void postWaitsForTheMainLooperAndDispatchDeliversAtOnce() {
		EventBus.Listener listener = (event, data) -> received.add(event + ":" + data);
		EventBus.register(listener, 901, 902);
		// post queues its delivery on the main looper, while dispatch calls listeners at once, so
		// "now" arrives first even though it was sent second.
		EventBus.post(901, "later");
		EventBus.dispatch(902, "now");
		assertEquals(List.of("902:now"), received);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("902:now", "901:later"), received);
		EventBus.unregister(listener);
	}

	@Test
	public void listenerMayResubscribeInsideOnEvent() {
		EventBus.Listener self = new EventBus.Listener() {
			@Override
			public void onEvent(int event, Object data) {
				received.add("self");
				// Unregistering and re-registering from inside onEvent must neither skip other nor
				// throw; self is now only on 904, so the second 903 reaches other alone.
				EventBus.unregister(this);
				EventBus.register(this, new int[]{904});
			}
		};
		EventBus.Listener other = (event, data) -> received.add("other");
		EventBus.register(self, new int[]{903});
		EventBus.register(other, 903);
		EventBus.dispatch(903);
		EventBus.dispatch(903);
		assertEquals(List.of("self", "other", "other"), received);
		EventBus.unregister(self);
		EventBus.unregister(other);
	}
}
