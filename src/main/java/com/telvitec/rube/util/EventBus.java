/*
 * Process-wide publish/subscribe keyed by integer event ids, with all listener lists in one static
 * SparseArray guarded by a single lock. post queues delivery on the main thread through a lazily
 * created Handler, while dispatch delivers at once on the calling thread. Listeners stay held
 * until unregister is called.
 */
package com.telvitec.rube.util;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class EventBus {
	private static final SparseArray<List<Listener>> listeners = new SparseArray<>();
	private static final Object lock = new Object();
	private static Handler mainHandler;

	public interface Listener {
		void onEvent(int event, Object data);
	}

	public static void register(Listener listener, int ... events) {
		synchronized (lock) {
			for (int event : events) {
				List<Listener> eventList = listeners.get(event);
				if (eventList == null) {
					eventList = new ArrayList<>();
				}
				// Registering the same listener twice for an id is ignored, so it is called once
				// per event.
				if (!eventList.contains(listener)) {
					eventList.add(listener);
					listeners.put(event, eventList);
				}
			}
		}
	}

	public static void unregister(Listener listener) {
		synchronized (lock) {
			for (int i = listeners.size() - 1; i >= 0; i--) {
				List<Listener> eventList = listeners.valueAt(i);
				eventList.remove(listener);
			}
		}
	}

	public static void post(int event) {
		post(event, null);
	}

	public static void post(final int event, final Object data) {
		synchronized (lock) {
			if (mainHandler == null) {
				mainHandler = new Handler(Looper.getMainLooper());
			}
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				dispatch(event, data);
			}
		});
	}

	public static void dispatch(int event) {
		dispatch(event, null);
	}

	/**
	 * Runs synchronously on the caller's thread while holding the lock.
	 */
	public static void dispatch(int event, Object data) {
		synchronized (lock) {
			List<Listener> eventList = listeners.get(event);
			if (eventList != null) {
				// Iterating a copy lets a listener register or unregister during its callback, and
				// because Java monitors are reentrant that does not block on this thread.
				for (Listener listener : new ArrayList<>(eventList)) {
					listener.onEvent(event, data);
				}
			}
		}
	}
}
