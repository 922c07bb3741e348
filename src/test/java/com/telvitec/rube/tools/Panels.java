/*
 * Base for the panel tests: it starts MainActivity before every test and sends synthetic touches
 * through the real window of a view, so taps work inside dialogs and popups too. It uses native
 * graphics, so the canvas bitmap and saved page files hold real pixels. The helpers pair up: tap
 * and press to act, idle, finishTasks and waitFor to let looper, AsyncTask or background work
 * catch up, and pixel, saved and near to check the result.
 */
package com.telvitec.rube.tools;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.telvitec.rube.MainActivity;
import com.telvitec.rube.book.BookManager;
import com.telvitec.rube.coop.P2pShadow;
import com.telvitec.rube.insert.ImageInsertDialog;
import com.telvitec.rube.view.CanvasView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Starts MainActivity and drives it with taps through its windows, as a finger would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {IconToastShadow.class, P2pShadow.class, PictureShadow.class})
public abstract class Panels {
	// Kept so subclasses can send further intents to the running activity through newIntent.
	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle();
	}

	// Advances the main looper's clock by 500 ms and runs everything due, so short delays and
	// animations finish too.
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** Lets the AsyncTasks started so far finish and deliver their results. */
	static void finishTasks() throws Exception {
		// SERIAL_EXECUTOR runs tasks one at a time in order, so this no-op finishes only after
		// every task queued before it; get throws a TimeoutException after 10 seconds.
		FutureTask<Void> last = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(last);
		last.get(10, TimeUnit.SECONDS);
		idle();
	}

	// Retries up to 1000 times, 10 ms of real sleep plus 500 ms of looper time each, for work
	// running off the main looper, then fails the test if the condition is still false.
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	// Waits until the latest dialog is an ImageInsertDialog and returns it.
	ImageInsertDialog placing() throws InterruptedException {
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof ImageInsertDialog);
		return (ImageInsertDialog) ShadowDialog.getLatestDialog();
	}

	void tap(int id) {
		tap(activity.findViewById(id));
	}

	static void tap(View v) {
		press(v, 0, 0, 0);
	}

	/** Presses the middle of v, holds, moves by (dx, dy) and lifts, through v's window. */
	static void press(View v, float dx, float dy, long holdMs) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// The middle of v in window coordinates, e.g. a 100 x 40 view at (20, 300) gives (70,
		// 320).
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		View window = v.getRootView();
		long t = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The hold advances the looper between down and move, so a holdMs of 1000 lets a
		// long-press fire; 0 makes a plain tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		idle();
	}

	// Reads the static bitmap CanvasView draws into, in canvas pixels rather than window
	// coordinates.
	static int pixel(int x, int y) {
		return CanvasView.sharedBitmap.getPixel(x, y);
	}

	/** A pixel of the current page as its file holds it (0 while unreadable). */
	static int saved(int x, int y) {
		try {
			byte[] png = Files.readAllBytes(BookManager.getCurrentPageFile().toPath());
			return BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(x, y);
		} catch (Exception e) {
			// Any failure, such as a half-written file or a failed decode, gives 0; that is
			// transparent black, so it never equals a drawn opaque colour.
			return 0;
		}
	}

	// Alpha is ignored; each of red, green and blue may differ by at most 11, so 0xFFFF0000 and
	// 0xFFF50505 are near.
	static boolean near(int a, int b) {
		return Math.abs(Color.red(a) - Color.red(b)) < 12 && Math.abs(Color.green(a) - Color.green(b)) < 12
				&& Math.abs(Color.blue(a) - Color.blue(b)) < 12;
	}

	// Writes a solid w x h PNG into file and returns it; the parent folder must already exist.
	static File picture(File file, int w, int h, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
