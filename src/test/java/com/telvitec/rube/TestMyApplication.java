/*
 * Clears the app's static fields one by one, then runs the normal start. Private fields are
 * reached through get and set, and public ones are assigned directly. super.onCreate runs only
 * after every reset, so startup sees the cleared state.
 */
package com.telvitec.rube;

import android.util.SparseArray;

import com.telvitec.rube.book.AppState;
import com.telvitec.rube.book.BookManager;
import com.telvitec.rube.book.FontManager;
import com.telvitec.rube.cast.CastRouteManager;
import com.telvitec.rube.cast.CastService;
import com.telvitec.rube.coop.ConnectionManager;
import com.telvitec.rube.coop.CoopManager;
import com.telvitec.rube.morph.ShapeChooser;
import com.telvitec.rube.tools.EmojiInsertTool;
import com.telvitec.rube.util.EventBus;
import com.telvitec.rube.view.CanvasView;

import java.lang.reflect.Field;

/**
 * Robolectric makes this application in place of MyApplication for every test. Statics live as
 * long as the sandbox, so the app's static state is cleared first, as a new process would have it.
 */
public class TestMyApplication extends MyApplication {
	@Override
	public void onCreate() {
		set(AppState.class, "application", null);
		set(AppState.PaletteStore.class, "paletteCache", null);
		set(BookManager.class, "current", null);
		set(FontManager.class, "instance", null);
		set(CastRouteManager.class, "instance", null);
		set(ConnectionManager.class, "instance", null);
		set(android.support.v7.media.MediaRouter.class, "instance", null);
		set(com.google.android.gms.cast.Cast.class, "client", null);
		com.google.android.gms.cast.Cast.receiver = null;
		com.google.android.gms.cast.Cast.running = false;
		((SparseArray<?>) get(EventBus.class, "listeners")).clear();
		set(EventBus.class, "mainHandler", null);
		CoopManager.connection = null;
		CoopManager.channel = null;
		CanvasView.history.clear();
		CanvasView.history.resize(1, 2); // a fresh canvas even when the last test left 1 x 1
		CanvasView.history.resize(1, 1); // a new size: the next canvas loads its page
		CanvasView.sharedBitmap = null;
		CanvasView.canvasSize.set(0, 0);
		ShapeChooser.selectedShape = null;
		((SparseArray<?>) get(EmojiInsertTool.class, "emojiCache")).clear();
		CastService.running = false;
		CastService.firstFrameSent = false;
		CastService.lastRotation = false;
		super.onCreate();
	}

	/**
	 * Reads a static field, private or not. A missing field becomes an AssertionError, so a
	 * renamed field fails the test instead of being passed over.
	 */
	static Object get(Class<?> type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Works like get but writes. Because null is passed as the target, it works only on static
	 * fields.
	 */
	static void set(Class<?> type, String name, Object value) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
