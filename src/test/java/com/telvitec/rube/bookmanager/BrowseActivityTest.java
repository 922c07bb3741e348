/*
 * Drives BrowseActivity along the path a user takes. Book 1's pages and config.json are written to
 * disk, the app loads the last book, and the toolbar's Browse button yields the intent that starts
 * the activity. The tests cover the page grid, thumbnail loading and eviction, drag reordering,
 * delete with undo, and creating, renaming and deleting books. They also cover the document
 * provider, and most checks read config.json or files on disk.
 */
package com.telvitec.rube.bookmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvitec.rube.BrowseActivity;
import com.telvitec.rube.R;
import com.telvitec.rube.book.AppState;
import com.telvitec.rube.book.Book;
import com.telvitec.rube.book.BookManager;
import com.telvitec.rube.dialog.Screen;
import com.telvitec.rube.util.BitmapListLoader;
import com.telvitec.rube.util.EventBus;
import com.telvitec.rube.util.FrameFiles;
import com.telvitec.rube.view.BitmapView;
import com.telvitec.rube.view.DragGridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w330dp-h480dp")
public class BrowseActivityTest {
	/**
	 * One colour per page, so browse can write at most 5 pages and each thumbnail can be matched
	 * to its page.
	 */
	static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN};
	File books, book1;
	BrowseActivity activity;
	DragGridView grid;

	static void writePage(File file, int color) throws Exception {
		// A solid 40 by 60 image, so any pixel of its thumbnail shows the page colour.
		Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String config(File dir) throws Exception {
		return new String(Files.readAllBytes(new File(dir, "config.json").toPath()));
	}

	@Before
	public void writeBooks() throws Exception {
		books = Book.getBooksDir(RuntimeEnvironment.getApplication());
		book1 = new File(books, "Book 1");
		book1.mkdirs();
		new File(books, "Book 2").mkdirs();
		writePage(new File(new File(books, "Book 2"), "0.png"), Color.BLACK);
	}

	/** Writes the pages of Book 1, loads it as a new start would, and opens the Browse button's screen. */
	void browse(int pages) throws Exception {
		StringBuilder list = new StringBuilder();
		for (int i = 0; i < pages; i++) {
			writePage(new File(book1, i + ".png"), COLORS[i]);
			// For 3 pages the list becomes "0,1,2".
			list.append(i == 0 ? "" : ",").append(i);
		}
		Files.write(new File(book1, "config.json").toPath(),
				("{\"page\":0,\"page_list\":\"" + list + "\"}").getBytes());
		BookManager.loadLast();
		Screen screen = new Screen();
		screen.tap(R.id.toolbar_more, R.id.btn_browse);
		Intent intent = shadowOf(screen.activity).getNextStartedActivity();
		assertEquals(BrowseActivity.class.getName(), intent.getComponent().getClassName());
		activity = Robolectric.buildActivity(BrowseActivity.class, intent).setup().get();
		// One second of looper time lets the activity finish its startup posts before the grid is
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		grid = activity.findViewById(R.id.grid);
	}

	@Test
	public void gridShowsEachPageAndATapOpensIt() throws Exception {
		browse(3);
		// Thumbnails load on another thread, so the loop waits up to 200 rounds of 20 ms and idles
		// each round so results reach the views.
		for (int i = 0; i < 200 && !thumbnailsLoaded(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals(3, grid.getChildCount());
		for (int i = 0; i < 3; i++) {
			Bitmap thumbnail = ((BitmapView) grid.getChildAt(i).findViewById(R.id.bitmap_view)).getBitmap();
			assertEquals(COLORS[i], thumbnail.getPixel(2, 2));
		}
		List<Integer> events = new ArrayList<>();
		// Listens only for events 5 and 28, and the tap must raise 28 before 5.
		EventBus.register((event, data) -> events.add(event), 5, 28);
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		idle();
		// Tapping cell 1 makes page index 1 current in the saved config.
		assertTrue(config(book1).contains("\"page\":1"));
		assertEquals(List.of(28, 5), events);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The activity closes itself after the tap, once a second of looper time has passed.
		assertTrue(activity.isFinishing());
	}

	boolean thumbnailsLoaded() {
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (((BitmapView) grid.getChildAt(i).findViewById(R.id.bitmap_view)).getBitmap() == null) return false;
		}
		return true;
	}

	@Test
	public void aThumbnailLoadedAfterItsCellScrolledOnIsStillEvicted() throws Exception {
		List<Integer> pages = new ArrayList<>();
		for (int i = 0; i < 40; i++) {
			writePage(new File(book1, i + ".png"), Color.RED);
			pages.add(i);
		}
		// 40 red pages behind one reused cell, as when a single cell is scrolled through the whole
		// book.
		BitmapListLoader loader = new BitmapListLoader(1, new FrameFiles(book1, pages));
		BitmapView cell = new BitmapView(RuntimeEnvironment.getApplication(), null);
		BitmapView probe = new BitmapView(RuntimeEnvironment.getApplication(), null);
		loader.setKey(cell, 0);
		while (!loader.getLooper().getQueue().isIdle()) Thread.sleep(1);
		for (int i = 1; i < 40; i++) {
			loader.setKey(cell, i);
			// From i = 17 on, each page's load is awaited before the next key is set.
			if (i > 16) Screen.await(() -> cell.getBitmap() != null);
		}
		loader.setKey(probe, 0);
		// No bitmap right after setKey means page 0 is no longer held by the loader after the
		// later loads.
		assertNull(probe.getBitmap());
		loader.shutdown();
	}

	void drag(int action, float x, float y) {
		grid.dispatchDragEvent(DragEvent.obtain(action, x, y, 0, 0, 0, 0, null, null, null, null, true));
	}

	@Test
	public void dropAtTheRightEdgeMovesThePageToTheEndOfItsRow() throws Exception {
		browse(5);
		assertEquals(4, grid.getNumColumns());
		grid.onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		// The last pixel column of the first row, halfway down its cells.
		float x = grid.getWidth() - 1, y = grid.getChildAt(0).getHeight() / 2f;
		drag(DragEvent.ACTION_DRAG_STARTED, 0, 0);
		drag(DragEvent.ACTION_DRAG_LOCATION, x, y);
		drag(DragEvent.ACTION_DROP, x, y);
		drag(DragEvent.ACTION_DRAG_ENDED, x, y);
		// Page 0 lands at the end of the first row, so 0,1,2,3,4 becomes 1,2,3,0,4, and the
		// current page follows it to index 3.
		assertEquals("{\"page\":3,\"page_list\":\"1,2,3,0,4\"}", config(book1));
	}

	/**
	 * Depth-first search that returns the first view accepted by match, the root included, or
	 * null.
	 */
	static View find(View root, java.util.function.Predicate<View> match) {
		if (match.test(root)) return root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), match);
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void deletingSelectedPagesKeepsBackupsUntilUndo() throws Exception {
		browse(3);
		grid.getChildAt(0).findViewById(R.id.select_handle).performClick();
		grid.getChildAt(2).findViewById(R.id.select_handle).performClick();
		View cell = grid.getChildAt(0);
		// The handle sits above the thumbnail in z order, so it is drawn over it.
		assertTrue(cell.findViewById(R.id.select_handle).getZ() > cell.findViewById(R.id.bitmap_view).getZ());
		idle();
		// The Delete action is found by its text anywhere in the window's views.
		View delete = find(activity.getWindow().getDecorView(),
				v -> v instanceof TextView && "Delete".contentEquals(((TextView) v).getText()));
		delete.performClick();
		idle();
		// Deleted pages are renamed with a trailing _ instead of removed, so undo can bring them
		// back.
		assertTrue(new File(book1, "0.png_").exists() && new File(book1, "2.png_").exists());
		assertFalse(new File(book1, "0.png").exists() || new File(book1, "2.png").exists());
		// Only page id 1 is left, at index 0.
		assertEquals("{\"page\":0,\"page_list\":\"1\"}", config(book1));
		TextView message = activity.findViewById(R.id.description_text);
		assertEquals("2 pages deleted", message.getText().toString());
		activity.findViewById(R.id.action_button).performClick();
		idle();
		assertTrue(new File(book1, "0.png").exists() && new File(book1, "2.png").exists());
		// After undo, page id 1 is back at index 1 and the current page still points at it.
		assertEquals("{\"page\":1,\"page_list\":\"0,1,2\"}", config(book1));
		assertEquals(3, grid.getAdapter().getCount());
	}

	@Test
	public void undoAfterSwitchingBooksLeavesTheOtherBookAlone() throws Exception {
		browse(3);
		grid.getChildAt(0).findViewById(R.id.select_handle).performClick();
		idle();
		find(activity.getWindow().getDecorView(),
				v -> v instanceof TextView && "Delete".contentEquals(((TextView) v).getText())).performClick();
		idle();
		// The switch to Book 2 happens before undo, and the undo must leave Book 2 without a
		// config.json.
		activity.getActionBar().setSelectedNavigationItem(names().indexOf("Book 2"));
		idle();
		activity.findViewById(R.id.action_button).performClick();
		idle();
		assertFalse(new File(books, "Book 2/config.json").exists());
		// The grid now shows Book 2's single page.
		assertEquals(1, grid.getAdapter().getCount());
	}

	Spinner spinner() {
		// The first Spinner in the window, which here is the action bar's book list.
		return (Spinner) find(activity.getWindow().getDecorView(), v -> v instanceof Spinner);
	}

	List<String> names() {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < spinner().getCount(); i++) names.add((String) spinner().getItemAtPosition(i));
		return names;
	}

	/**
	 * Opens the name dialog from a menu item. With a name it types the name and presses OK; with
	 * null it leaves the dialog open.
	 */
	AlertDialog nameDialog(int menuItem, String name) {
		shadowOf(activity).clickMenuItem(menuItem);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (name != null) ok(dialog, name);
		return dialog;
	}

	static void ok(AlertDialog dialog, String name) {
		((EditText) dialog.findViewById(R.id.book_name)).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void booksAreCreatedRenamedAndDeleted() throws Exception {
		browse(1);
		// A valid name closes the dialog, creates the folder and selects the new book.
		assertFalse(nameDialog(R.id.new_book, "Book 3").isShowing());
		assertTrue(new File(books, "Book 3").isDirectory());
		assertEquals("Book 3", spinner().getSelectedItem());
		assertTrue(names().containsAll(List.of("Book 1", "Book 2", "Book 3")));

		AlertDialog dialog = nameDialog(R.id.edit_book, "Book 1");
		EditText edit = dialog.findViewById(R.id.book_name);
		// Renaming to an existing book shows the error and keeps the dialog open.
		assertEquals(activity.getString(R.string.error_book_exists), edit.getError().toString());
		assertTrue(dialog.isShowing());
		// Keeping the book's current name is accepted and closes the dialog.
		ok(dialog, "Book 3");
		assertFalse(dialog.isShowing());

		nameDialog(R.id.edit_book, "Book 4");
		// Renaming moves the folder and keeps the renamed book selected.
		assertFalse(new File(books, "Book 3").exists());
		assertTrue(new File(books, "Book 4").isDirectory());
		List<String> names = names();
		int shown = names.indexOf("Book 4");
		assertEquals(shown, spinner().getSelectedItemPosition());

		// With no name typed, the neutral Delete button deletes the book shown.
		nameDialog(R.id.edit_book, null).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		names.remove("Book 4");
		assertEquals(names, names());
		// The selection stays at the same index, or moves to the last one when the deleted book
		// was last.
		assertEquals(names.get(Math.min(shown, names.size() - 1)), spinner().getSelectedItem());
		// The folder is removed in the background, so the test polls for up to 4 seconds.
		for (int i = 0; i < 200 && new File(books, "Book 4").exists(); i++) Thread.sleep(20);
		assertFalse(new File(books, "Book 4").exists());
	}

	@Test
	public void providerTakesTheCameraPhotoAndSharesTheCurrentPage() throws Exception {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		String authority = "com.telvitec.rube.storageprovider.documents";
		File cache = AppState.getCacheFile(true);
		// Writes through the provider into the file from AppState.getCacheFile(true), using its
		// path as the document id.
		try (OutputStream out = resolver.openOutputStream(DocumentsContract.buildDocumentUri(authority, cache.getPath()))) {
			out.write(new byte[] {1, 2, 3});
		}
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(cache.toPath()));

		writePage(new File(book1, "0.png"), Color.RED);
		File page = BookManager.getCurrentPageFile();
		Uri uri = DocumentsContract.buildDocumentUri(authority, page.getAbsolutePath());
		// Reading the current page through its URI gives the file's exact bytes.
		try (InputStream in = resolver.openInputStream(uri)) {
			assertArrayEquals(Files.readAllBytes(page.toPath()), in.readAllBytes());
		}
		// A single-document query reports the file's name, PNG type and size.
		try (Cursor row = resolver.query(uri, null, (Bundle) null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals("0.png", row.getString(row.getColumnIndex(Document.COLUMN_DISPLAY_NAME)));
			assertEquals("image/png", row.getString(row.getColumnIndex(Document.COLUMN_MIME_TYPE)));
			assertEquals(page.length(), row.getLong(row.getColumnIndex(Document.COLUMN_SIZE)));
		}
		// Listing the books dir yields only folders, here Book 1 and Book 2.
		try (Cursor list = resolver.query(DocumentsContract.buildChildDocumentsUri(authority,
				books.getAbsolutePath()), null, (Bundle) null, null)) {
			List<String> names = new ArrayList<>();
			while (list.moveToNext()) {
				assertEquals(Document.MIME_TYPE_DIR, list.getString(list.getColumnIndex(Document.COLUMN_MIME_TYPE)));
				names.add(list.getString(list.getColumnIndex(Document.COLUMN_DISPLAY_NAME)));
			}
			// Sorted because the file system listing has no fixed order.
			names.sort(null);
			assertEquals(List.of("Book 1", "Book 2"), names);
		}
	}
}
