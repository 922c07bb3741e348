/*
 * Covers the insert panel's emoji, gallery, camera, text and screenshot entries, plus shared and
 * inserted pictures sent to MainActivity. Each entry is driven through Panels taps and then
 * checked on the canvas pixels, saved page files or events. Picture results are answered through
 * request and answer, which hand a file URI back as the activity result, and placing waits for the
 * ImageInsertDialog those results open.
 */
package com.telvitec.rube.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.telvitec.rube.R;
import com.telvitec.rube.book.AppState;
import com.telvitec.rube.book.BookManager;
import com.telvitec.rube.book.FontManager;
import com.telvitec.rube.coop.ConnectionManager;
import com.telvitec.rube.insert.ImageInsertDialog;
import com.telvitec.rube.model.LabelElement;
import com.telvitec.rube.shortcuts.ScreenshotActivity;
import com.telvitec.rube.util.EventBus;
import com.telvitec.rube.view.CanvasView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class InsertPanelTest extends Panels {
	/**
	 * JUnit runs Panels.start before this method, so the activity exists. Pending AsyncTasks are
	 * drained first so the panel opens on a fully loaded screen.
	 */
	@Before
	public void open() throws Exception {
		finishTasks();
		tap(R.id.toolbar_insert);
	}

	/**
	 * Taps the entry and returns the intent it started for a result; if the tap started nothing,
	 * the intent lookup throws a NullPointerException.
	 */
	Intent request(int id) {
		tap(id);
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	/**
	 * A null picture sends a result with no data, as the camera does when it writes to its output
	 * extra.
	 */
	void answer(Intent request, File picture) {
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
				picture == null ? null : new Intent().setData(Uri.fromFile(picture)));
	}

	@Test
	public void recentEmojiIsPlacedDrawnSavedAndUndone() throws Exception {
		// Child 1 of the recent list is tapped; the stored list must then start with these two
		// codes, so the tapped emoji moves to the front.
		tap(((ViewGroup) activity.findViewById(R.id.emoji_recent_list)).getChildAt(1));
		assertTrue(AppState.getPrefs().getString("recent_emoji", "").startsWith("128520,128512,"));

		// Pressing the display view and moving it by (30, 40) drags the emoji off centre, so it
		// should land 30 px right of and 40 px below the view's centre.
		View display = placing().findViewById(R.id.display_view);
		press(display, 30, 40, 0);
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_accept));
		// If the display view is 320 x 480, the emoji is expected at (190, 280), while (130, 210)
		// stays white.
		int x = display.getWidth() / 2 + 30, y = display.getHeight() / 2 + 40;
		int drawn = pixel(x, y);
		assertNotEquals(Color.WHITE, drawn);
		assertEquals(Color.WHITE, pixel(x - 60, y - 70));
		// Page saving is asynchronous; saved returns 0 while the file cannot be read, so this
		// waits until the saved pixel equals the drawn one.
		waitFor(() -> saved(x, y) == drawn);

		tap(R.id.toolbar_undo);
		assertEquals(Color.WHITE, pixel(x, y));
	}

	@Test
	public void galleryPictureIsPlacedAndFitted() throws Exception {
		Intent request = request(R.id.image);
		assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
		assertEquals("image/*", request.getType());
		// A 40 x 20 red PNG, twice as wide as tall, whose fit shows up along the canvas's left
		// edge.
		answer(request, picture(new File(activity.getCacheDir(), "p.png"), 40, 20, Color.RED));

		View accept = placing().findViewById(R.id.btn_accept);
		// A one-second hold on accept opens a popup menu instead of accepting; the fit action is
		// picked from it before the real tap.
		press(accept, 0, 0, 1000);
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_fit_max_size, 0);
		tap(accept);
		// Once fitted to the maximum size, the 2:1 picture reaches the canvas's left edge at half
		// its height.
		assertTrue(near(Color.RED, pixel(1, CanvasView.canvasSize.y / 2)));
	}

	@Test
	public void cameraWritesTheCacheFileThatIsThenPlaced() throws Exception {
		Intent request = request(R.id.camera);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
		File cache = AppState.getCacheFile(false);
		assertEquals(DocumentsContract.buildDocumentUri("com.telvitec.rube.storageprovider.documents",
				cache.getAbsolutePath()), request.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// The camera writes to the cache file itself, so the file is filled in before the result
		// comes back with no data.
		picture(cache, 1000, 1000, Color.BLUE);
		answer(request, null);

		tap(placing().findViewById(R.id.btn_accept));
		assertTrue(near(Color.BLUE, pixel(1, 1)));
	}

	@Test
	public void unreadablePictureIsReported() throws Exception {
		File bad = new File(activity.getCacheDir(), "bad.png");
		// Three bytes that no image decoder accepts, so loading must fail with the toast and no
		// placing dialog.
		Files.write(bad.toPath(), new byte[] {1, 2, 3});
		answer(request(R.id.image), bad);
		waitFor(() -> "The image could not be loaded".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog() instanceof ImageInsertDialog);
	}

	@Test
	public void textIsDrawnInThePickedFontAndStrokeColour() throws Exception {
		File fonts = new File(activity.getFilesDir(), "fonts");
		fonts.mkdirs();
		// Copies a bundled font into files/fonts under the name the app should list; the label
		// must later carry that name and a typeface other than the default.
		try (InputStream in = activity.getAssets().open("roboto.ttf")) {
			Files.copy(in, new File(fonts, "Lato").toPath());
		}
		List<Object> added = new ArrayList<>();
		// Records the data of every event 24, which here is the LabelElement the text dialog
		// produces.
		EventBus.register((event, data) -> added.add(data), 24);
		tap(R.id.text);
		// The text entry loads its font list in an AsyncTask, so tasks are drained before the
		// dialog is read.
		finishTasks();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.input)).setText("Hello");
		((Spinner) dialog.findViewById(R.id.font_spinner)).setSelection(0);
		idle();
		tap(dialog.findViewById(R.id.btn_accept));
		tap(dialog.findViewById(R.id.btn_accept));

		LabelElement label = (LabelElement) added.get(0);
		assertEquals("Lato", label.fontName);
		assertNotNull(label.typeface);
		assertNotSame(FontManager.getInstance(activity).getDefaultTypeface(), label.typeface);
		assertEquals("Lato", AppState.getPrefs().getString("last_used_font", ""));
		// Counts canvas pixels within 12 per channel of the stroke colour; more than 20 such
		// pixels show the text was inked in that colour.
		int stroke = AppState.StrokeSettings.getStrokeColor(), inked = 0;
		for (int x = 0; x < CanvasView.canvasSize.x; x++) {
			for (int y = 0; y < CanvasView.canvasSize.y; y++) {
				if (near(stroke, pixel(x, y))) inked++;
			}
		}
		assertTrue(inked > 20);
	}

	@Test
	public void screenshotResultFinishesTheMainScreen() {
		Intent request = request(R.id.screenshot);
		assertEquals(ScreenshotActivity.class.getName(), request.getComponent().getClassName());
		answer(request, null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sentAndInsertedPicturesOpenOnNewPagesUnlessCoopIsActive() throws Exception {
		// One 1000 x 1000 green picture used both for a send (EXTRA_STREAM) and for an insert
		// (data URI).
		Uri uri = Uri.fromFile(picture(new File(activity.getCacheDir(), "s.png"), 1000, 1000, Color.GREEN));
		// A shared picture opens a new page, index 1, and waits in the placing dialog until
		// accepted.
		controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri));
		assertEquals(1, BookManager.getPageIndex());
		tap(placing().findViewById(R.id.btn_accept));
		assertTrue(near(Color.GREEN, pixel(CanvasView.canvasSize.x / 2, CanvasView.canvasSize.y / 2)));

		// An inserted picture also opens a new page, index 2, but is placed without a dialog, so
		// the test only waits for the pixel.
		controller.newIntent(new Intent(Intent.ACTION_INSERT, uri));
		assertEquals(2, BookManager.getPageIndex());
		waitFor(() -> near(Color.GREEN, pixel(1, 1)));

		// With a ConnectionManager constructed, both intents must leave the page count at 3.
		new ConnectionManager(false);
		controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri));
		controller.newIntent(new Intent(Intent.ACTION_INSERT, uri));
		assertEquals(3, BookManager.getCurrent().pages.size());
	}
}
