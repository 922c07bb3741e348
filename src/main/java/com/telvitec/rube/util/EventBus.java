package com.telvitec.rube.util;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide registry of listeners keyed by event id. Posted events are delivered on the main
 * thread.
 */
public class EventBus {
	private static final SparseArray<List<Listener>> listeners = new SparseArray<>();
	private static final Object lock = new Object();
	private static Handler mainHandler;

	public interface Listener {
		void onEvent(int event, Object data);
	}

	/**
	 * Adding a listener that is already registered for an event has no effect for that event.
	 */
	public static void addListener(Listener listener, int ... events) {
		synchronized (lock) {
			for (int event : events) {
				List<Listener> eventList = listeners.get(event);
				if (eventList == null) {
					eventList = new ArrayList<>();
				}
				if (!eventList.contains(listener)) {
					eventList.add(listener);
					listeners.put(event, eventList);
				}
			}
		}
	}

	/**
	 * Removes the listener from every event. Lists left empty stay in the map.
	 */
	public static void removeListener(Listener listener) {
		synchronized (lock) {
			for (int i = listeners.size() - 1; i >= 0; i--) {
				List<Listener> eventList = listeners.valueAt(i);
				eventList.remove(listener);
			}
		}
	}

	public static void post(int event) { postEvent(event); }
	public static void post(int event, Object data) { postEventWithData(event, data); }
	public static void postWithData(int event, Object data) { postEventWithData(event, data); }
	public static void dispatch(int event) { dispatchToListeners(event, null); }
	public static void dispatch(int event, Object data) { dispatchToListeners(event, data); }
	public static void register(Listener listener, int ... events) { addListener(listener, events); }
	public static void subscribe(Listener listener, int[] events) { addListener(listener, events); }
	public static void unregister(Listener listener) { removeListener(listener); }
	public static void unsubscribe(Listener listener) { removeListener(listener); }

	public static void postEvent(int event) {
		postEventWithData(event, null);
	}

	/**
	 * Delivery is always deferred through the main looper, even when posting from the main thread.
	 */
	public static void postEventWithData(final int event, final Object data) {
		synchronized (lock) {
			if (mainHandler == null) {
				mainHandler = new Handler(Looper.getMainLooper());
			}
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				dispatchToListeners(event, data);
			}
		});
	}

	/**
	 * Runs synchronously on the caller's thread while holding the lock.
	 */
	public static void dispatchToListeners(int event, Object data) {
		synchronized (lock) {
			List<Listener> eventList = listeners.get(event);
			if (eventList != null) {
				for (Listener listener : new ArrayList<>(eventList)) {
					listener.onEvent(event, data);
				}
			}
		}
	}
}
