/*
 * Drives MainActivity with raw touches and key events on a 320 x 480 screen, then reads the canvas
 * bitmap and the saved page PNG. It covers strokes, undo, the width dial, the colour grid, stamped
 * shapes, page turns and pages or elements drawn for the other orientation. book writes page files
 * before the activity starts, and settle has to run after every action, because saves and loads
 * pass through a separate encode looper.
 */
package com.telvitec.rube.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvitec.rube.MainActivity;
import com.telvitec.rube.R;
import com.telvitec.rube.book.Book;
import com.telvitec.rube.book.BookManager;
import com.telvitec.rube.dialog.Screen;
import com.telvitec.rube.model.PolylineElement;
import com.telvitec.rube.util.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** The main screen driven by touches: a 320 x 480 px portrait canvas at density 1. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class DrawingTest {
	private static final int WHITE = Color.WHITE;
	private MainActivity activity;
	/**
	 * The time of the last ACTION_DOWN, reused for the moves and the up that follow so they form
	 * one gesture.
	 */
	private long downTime;

	private void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
	}

	/** Runs posted events, animations and the page queue (saves and loads) to the end. */
	private void settle() {
		// Two rounds, because main-looper work can hand off to the encode looper and that looper's
		// results come back to the main looper; the last idle delivers the final round.
		for (int i = 0; i < 2; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
			// Only the looper on the thread named CanvasEncodeQueue is run by hand; others are
			// left alone.
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (looper.getThread().getName().equals("CanvasEncodeQueue")) shadowOf(looper).idle();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Events go through the activity, so the view hierarchy routes them as a real touch at window
	 * coordinates; each event is recycled after dispatch.
	 */
	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) downTime = now;
		MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
		activity.dispatchTouchEvent(event);
		event.recycle();
	}

	/** One finger through the given window points. */
	private void drag(float... xy) {
		// Needs at least one x,y pair; with a single pair no moves are sent and the up lands where
		// the down did, which is how tap works.
		touch(MotionEvent.ACTION_DOWN, xy[0], xy[1]);
		for (int i = 2; i < xy.length; i += 2) touch(MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
		touch(MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
		settle();
	}

	/**
	 * dx, dy are offsets inside the view, so a tap can hit a single cell of a grid or bar.
	 */
	private void tap(View view, int dx, int dy) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		drag(at[0] + dx, at[1] + dy);
	}

	private void tap(int id) {
		View view = activity.findViewById(id);
		tap(view, view.getWidth() / 2, view.getHeight() / 2);
	}

	private void back() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
	}

	/**
	 * Canvas pixels equal window pixels here because the canvas fills the 320 x 480 screen at
	 * density 1.
	 */
	private static int shown(int x, int y) {
		return CanvasView.sharedBitmap.getPixel(x, y);
	}

	/**
	 * Decodes the current page file from disk, so it shows what the last save wrote, not the
	 * screen.
	 */
	private static int saved(int x, int y) throws IOException {
		byte[] png = Files.readAllBytes(BookManager.getCurrentPageFile().toPath());
		return BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(x, y);
	}

	/**
	 * The preference file where the stroke width, colour and highlight settings are read from.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("general_prefs", Context.MODE_PRIVATE);
	}

	/** Page files of "Book 1", each one solid colour, before the app opens the book. */
	private static void book(int width, int height, int... colors) throws IOException {
		File dir = new File(Book.getBooksDir(RuntimeEnvironment.getApplication()), "Book 1");
		// Builds the page_list value, e.g. "0,1" for two colours, matching the files 0.png and
		// 1.png.
		StringBuilder list = new StringBuilder("0");
		for (int i = 0; i < colors.length; i++) {
			Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			page.eraseColor(colors[i]);
			try (FileOutputStream out = new FileOutputStream(new File(dir, i + ".png"))) {
				page.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			if (i > 0) list.append(',').append(i);
		}
		try (FileOutputStream out = new FileOutputStream(new File(dir, "config.json"))) {
			out.write(("{\"page\": 0, \"page_list\": \"" + list + "\"}").getBytes());
		}
		// Makes BookManager read the book again, so the activity started afterwards opens these
		// pages.
		BookManager.loadLast();
	}

	@Test
	public void strokeIsShownAndSavedAndUndoBringsBackTheBlankPage() throws IOException {
		start();
		View undo = activity.findViewById(R.id.toolbar_undo);
		assertEquals(View.INVISIBLE, undo.getVisibility());

		// A horizontal stroke along y = 300 from x = 40 to 280, through the middle point 160.
		drag(40, 300, 160, 300, 280, 300);
		assertNotEquals(WHITE, shown(160, 300));
		assertNotEquals(WHITE, saved(160, 300));
		// 20 px below the stroke stays white, so the stroke is narrower than that.
		assertEquals(WHITE, saved(160, 320));
		assertEquals(View.VISIBLE, undo.getVisibility());

		// Undoing the only stroke makes undo invisible again and clears both the screen and the
		// saved file.
		tap(R.id.toolbar_undo);
		assertEquals(WHITE, shown(160, 300));
		assertEquals(WHITE, saved(160, 300));
		assertEquals(View.INVISIBLE, undo.getVisibility());
		assertEquals("Undo", ShadowToast.getTextOfLatestToast());
	}

	/** Presses the dial's centre-top and turns through the given 18-degree steps, clockwise. */
	private void dial(int... steps) {
		int[] at = new int[2];
		activity.findViewById(R.id.img_seek).getLocationInWindow(at);
		// The dial is taken to be 144 px across with its centre at (72, 72), so the press at (72,
		// 22) is 50 px above the centre.
		touch(MotionEvent.ACTION_DOWN, at[0] + 72, at[1] + 22);
		for (int step : steps) {
			// Each step aims at the middle of its 18-degree sector, clockwise from the top: step 1
			// is 27 degrees, near (94.7, 27.5) in the dial's own coordinates.
			double angle = Math.toRadians(step * 18 + 9);
			touch(MotionEvent.ACTION_MOVE, at[0] + 72 + (float) (50 * Math.sin(angle)),
					at[1] + 72 - (float) (50 * Math.cos(angle)));
		}
		touch(MotionEvent.ACTION_UP, at[0] + 72, at[1] + 22);
		settle();
	}

	/**
	 * Draws the view into a fresh bitmap of its current size so two renders can be compared pixel
	 * for pixel.
	 */
	private static Bitmap render(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void dialAndColourPanelSetTheNextStroke() {
		start();
		tap(R.id.toolbar_stroke);
		View seek = activity.findViewById(R.id.img_seek);
		Bitmap before = render(seek);
		// One step on and back: the width and its preview are those the panel opened with.
		dial(1, 0);
		assertEquals(5, prefs().getInt("stroke_width", 0));
		assertTrue(before.sameAs(render(seek)));
		// A half turn clockwise from the top: ten 18-degree steps.
		dial(1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
		assertEquals(15, prefs().getInt("stroke_width", 0));
		dial(1, 2, 3);
		assertEquals(8, prefs().getInt("stroke_width", 0));
		assertEquals("8", ((TextView) activity.findViewById(R.id.txt_seek)).getText().toString());
		back();

		// The colour grid opens over the bar: black is cell 1, the highlighter cells 3 and 4.
		View color = activity.findViewById(R.id.toolbar_color);
		tap(R.id.toolbar_color);
		tap(color, 72, 24);
		tap(R.id.toolbar_color);
		tap(color, 192, 24);
		back();
		assertEquals(Color.BLACK, prefs().getInt("stroke_color", 0));
		assertTrue(prefs().getBoolean("stroke_highlight", false));

		// Drawn after the panels are closed, so it uses the width, colour and highlight just
		// stored.
		drag(40, 300, 280, 300);
		// Black at alpha 0x77 over white, 8 px wide.
		for (int y : new int[] { 300, 303 }) {
			// Black at alpha 0x77 (119) over white gives 255 - 119 = 136 per channel, inside the
			// 120 to 160 window.
			int grey = Color.red(shown(160, y));
			assertTrue(grey > 120 && grey < 160);
		}
		// Six pixels below the centre line is already outside the stroke.
		assertEquals(WHITE, shown(160, 306));
	}

	@Test
	public void shapeChosenInThePanelIsStampedUntilEnd() {
		start();
		tap(R.id.toolbar_insert);
		tap(R.id.shapes);
		GridView grid = activity.findViewById(R.id.grid);
		assertTrue(Screen.belowTheBar(grid.getChildAt(0)));
		// The tap lands 20 px into cell 1; the insert button then gives way to the shape button
		// until End is pressed.
		tap(grid.getChildAt(1), 20, 20); // the square
		assertEquals(View.GONE, activity.findViewById(R.id.toolbar_insert).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_shape).getVisibility());

		// The drag spans (100, 150) to (200, 250); the left edge at x = 100 and bottom edge at y =
		// 250 are inked, but the centre (150, 200) is not, so the square is stamped as an outline.
		drag(100, 150, 150, 200, 200, 250);
		assertNotEquals(WHITE, shown(100, 200));
		assertNotEquals(WHITE, shown(150, 250));
		assertEquals(WHITE, shown(150, 200));

		tap(R.id.toolbar_shape);
		tap(R.id.btn_end);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_insert).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.toolbar_shape).getVisibility());
		// After End the same drag is a plain stroke: the diagonal is inked at (150, 400) and (100,
		// 400) stays white.
		drag(100, 350, 150, 400, 200, 450);
		assertNotEquals(WHITE, shown(150, 400));
		assertEquals(WHITE, shown(100, 400));
	}

	@Test
	public void moreTurnsPagesAndBackClosesThePanelFirst() throws IOException {
		// Two pages, blue and red, with the book opening on page 0.
		book(320, 480, Color.BLUE, Color.RED);
		start();
		assertEquals(Color.BLUE, shown(10, 10));

		tap(R.id.toolbar_more);
		tap(R.id.btn_next);
		assertEquals(Color.RED, shown(10, 10));

		tap(R.id.toolbar_more);
		// Back closes the open more panel first: its prev button leaves the hierarchy and the
		// activity keeps running.
		back();
		assertNull(activity.findViewById(R.id.btn_prev));
		assertFalse(activity.isFinishing());

		tap(R.id.toolbar_more);
		tap(R.id.btn_prev);
		assertEquals(Color.BLUE, shown(10, 10));
		// With no panel open, back finishes the activity.
		back();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pageAndElementOfTheOtherOrientationFillTheCanvas() throws IOException {
		// A 400 x 100 landscape page must cover every corner and the centre of the portrait
		// canvas.
		book(400, 100, Color.RED);
		start();
		for (int[] p : new int[][] { { 0, 0 }, { 319, 0 }, { 0, 479 }, { 319, 479 }, { 160, 240 } }) {
			assertEquals(Color.RED, shown(p[0], p[1]));
		}

		// A line across the middle of a 400 x 100 page from another device, as coop delivers it.
		PolylineElement line = new PolylineElement();
		line.width = 400;
		line.height = 100;
		// A horizontal line at half the page's height; the checks below expect it on the canvas as
		// a vertical line through x = 160, halfway across 320, from top to bottom.
		line.points = new short[] { 0, 50, 400, 50, 400, 50 };
		line.color = Color.BLUE;
		line.strokeWidth = 4;
		line.local = false;
		EventBus.post(21, line);
		settle();
		for (int y : new int[] { 2, 240, 477 }) {
			assertEquals(Color.BLUE, shown(160, y));
		}
	}

	@Test
	public void contentNarrowerButTallerThanTheScrollerKeepsItsPlace() {
		TwoFingerScrollView scroller = new TwoFingerScrollView(RuntimeEnvironment.getApplication());
		// The child is 200 wide and 1000 tall in a 320 x 480 scroller: narrower than it, but
		// taller.
		scroller.addView(new View(scroller.getContext()), new RelativeLayout.LayoutParams(200, 1000));
		scroller.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		// Measuring alone must leave the scroll at the origin on both axes.
		assertEquals(0, scroller.getScrollX());
		assertEquals(0, scroller.getScrollY());
	}
}
