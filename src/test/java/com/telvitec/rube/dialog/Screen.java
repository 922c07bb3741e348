/*
 * Drives the main activity under Robolectric as a finger would and reads back what it draws.
 * Touches go to the centre of a tool-bar button or, through the panel that owns it, to a hotspot.
 * Each touch ends by idling the main looper, so posted work has run before the caller looks. page
 * uses await to wait until the book shows the requested page and its file on disk is a complete
 * PNG, then checks the drawn canvas against that file.
 */
package com.telvitec.rube.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.telvitec.rube.MainActivity;
import com.telvitec.rube.R;
import com.telvitec.rube.book.BookManager;
import com.telvitec.rube.view.ToolBarView;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The main screen as a user drives it: tool-bar panels, and the page the canvas shows. */
public class Screen {
	public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

	public Screen() {
		idle();
	}

	public static void idle() {
		// idleFor also moves the looper's clock on by a second, so delayed posts run too; await
		// uses plain idle, which runs only tasks already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Taps a tool-bar button, which opens its panel. */
	public void open(int buttonId) {
		View button = activity.findViewById(buttonId);
		touch(button, button.getWidth() / 2f, button.getHeight() / 2f);
	}

	/** Taps a tool-bar button, then the hotspot with the given id in the panel it opens. */
	public void tap(int buttonId, int hotspotId) {
		open(buttonId);
		press(activity.findViewById(hotspotId));
	}

	/** Whether the view starts below the tool bar's own buttons, on screen. */
	public static boolean belowTheBar(View view) {
		View button = view.getRootView().findViewById(R.id.toolbar_color);
		int[] at = new int[2], bar = new int[2];
		view.getLocationOnScreen(at);
		button.getLocationOnScreen(bar);
		return at[1] >= bar[1] + button.getHeight();
	}

	/** Taps a hotspot in the open panel. */
	public void press(View hotspot) {
		View panel = hotspot;
		// Climbs to the view whose parent is the ToolBarView, so the hotspot must lie inside one.
		while (!(panel.getParent() instanceof ToolBarView))
			panel = (View) panel.getParent();
		int[] at = new int[2], origin = new int[2];
		hotspot.getLocationOnScreen(at);
		panel.getLocationOnScreen(origin);
		// The panel resolves the hit, so the hotspot centre is given in panel coordinates: a 40×40
		// hotspot at screen (130, 250) in a panel at (100, 200) is touched at (50, 70).
		touch(panel, at[0] - origin[0] + hotspot.getWidth() / 2f, at[1] - origin[1] + hotspot.getHeight() / 2f);
	}

	private static void touch(View view, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** Waits for the canvas to show page index and save it; returns the page it shows. */
	public Bitmap page(int index) throws Exception {
		// One-slot array so the await lambda can hand back the bytes it read.
		byte[][] png = new byte[1][];
		await(() -> BookManager.getPageIndex() == index && saved(png));
		View canvas = activity.findViewById(R.id.canvas);
		Bitmap shown = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
		canvas.draw(new Canvas(shown));
		int[] a = pixels(shown), b = pixels(BitmapFactory.decodeByteArray(png[0], 0, png[0].length));
		assertEquals(a.length, b.length);
		// Blue, green and red (shifts 0, 8 and 16) may each differ by 2 levels, and alpha is not
		// compared.
		for (int i = 0; i < a.length; i++)
			for (int shift = 0; shift < 24; shift += 8)
				assertEquals("saved as shown", a[i] >> shift & 0xff, b[i] >> shift & 0xff, 2);
		return shown;
	}

	/** True once the current page's file is a whole PNG (ends with IEND's CRC). */
	private static boolean saved(byte[][] png) {
		try {
			png[0] = Files.readAllBytes(BookManager.getCurrentPageFile().toPath());
		} catch (IOException e) {
			// A file that is not there yet counts as unsaved, so await keeps polling.
			return false;
		}
		int n = png[0].length;
		return n > 8 && png[0][n - 4] == (byte) 0xAE && png[0][n - 3] == 0x42 && png[0][n - 2] == 0x60
				&& png[0][n - 1] == (byte) 0x82;
	}

	/** Idles the main looper until done, while background threads work. */
	public static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean()) {
			// Fails after 60 seconds of wall time; the sleep gives background threads real time,
			// and the idle then runs what they posted before done is asked again.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static int[] pixels(Bitmap bitmap) {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return pixels;
	}

	/** The colour as the page (RGB 565) holds it. */
	public static int onPage(int colour) {
		Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
		// Round-tripping through a 1×1 RGB 565 bitmap gives the colour after that format's
		// rounding.
		bitmap.eraseColor(colour);
		return bitmap.getPixel(0, 0);
	}

	/** Asserts that pixel is colour blended over white. */
	public static void assertTint(int colour, int pixel) {
		int[] c = {Color.red(colour), Color.green(colour), Color.blue(colour)};
		int[] p = {Color.red(pixel), Color.green(pixel), Color.blue(pixel)};
		int most = 0;
		for (int i = 1; i < 3; i++)
			if (c[i] < c[most]) most = i;
		// most is the colour's darkest channel, the one a blend moves furthest. For colour (55,
		// 155, 205) and pixel (155, 205, 230), red is darkest and cover = 100 / 200 = 0.5. Green
		// is then expected at 255 − 0.5·100 = 205 and blue at 230, each within 12.
		float cover = (255f - p[most]) / (255 - c[most]);
		for (int i = 0; i < 3; i++)
			assertEquals(Integer.toHexString(pixel), 255 - cover * (255 - c[i]), p[i], 12);
	}

	/** True where the page has ink within the box. */
	public static boolean ink(Bitmap page, float left, float top, float right, float bottom) {
		// Casting truncates left and top, and the box must lie inside the bitmap, as getPixel
		// rejects points outside it.
		for (int y = (int) top; y < bottom; y++)
			for (int x = (int) left; x < right; x++)
				if (page.getPixel(x, y) != Color.WHITE) return true;
		return false;
	}

	public static Object field(Object owner, String name) throws ReflectiveOperationException {
		// getDeclaredField sees only fields declared on the runtime class itself, not inherited
		// ones.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
