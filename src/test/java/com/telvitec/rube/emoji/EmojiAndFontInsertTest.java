/*
 * Exercises the Insert panel's emoji picker and the text tool's font list through Screen. Each
 * test opens the panel from the tool bar and drives the dialog it shows. It then checks the grid's
 * adapter, the bitmaps drawn in its cells, the recent-emoji preference or the font spinner. The
 * picker dialog and its grid are fetched again after each opening, because reopening shows a new
 * dialog. inserted holds the last message the event bus hands the listener registered in start.
 */
package com.telvitec.rube.emoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.telvitec.rube.Messages.Frame;
import com.telvitec.rube.Messages.Page;
import com.telvitec.rube.R;
import com.telvitec.rube.book.AppState;
import com.telvitec.rube.book.FontManager;
import com.telvitec.rube.dialog.Screen;
import com.telvitec.rube.insert.ImageInsertDialog;
import com.telvitec.rube.util.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The Insert panel as the tool bar opens it: the emoji picker, its search and the recent slots. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmojiAndFontInsertTest {
	private Screen screen;
	private Pair<Integer, Frame> inserted;
	private EmojiPickerDialog picker;
	private GridView grid;

	@Before
	@SuppressWarnings("unchecked")
	public void start() {
		screen = new Screen();
		// Keeps only the latest message, cast without checks to a Pair of button id and Frame.
		EventBus.register((event, data) -> inserted = (Pair<Integer, Frame>) data, 9);
	}

	private void openPicker() {
		screen.tap(R.id.toolbar_insert, R.id.emoji);
		picker = (EmojiPickerDialog) ShadowDialog.getLatestDialog();
		grid = picker.findViewById(R.id.grid);
	}

	private int position(int kind) {
		ListAdapter adapter = grid.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (((Frame) adapter.getItem(i)).kind == kind) return i;
		// Returns -1 when no cell holds the kind.
		return -1;
	}

	private Set<Integer> shownKinds() {
		Set<Integer> kinds = new HashSet<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			kinds.add(((Frame) grid.getAdapter().getItem(i)).kind);
		return kinds;
	}

	private static int middle(Bitmap bitmap) {
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	private static int top(View view) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		return at[1];
	}

	/**
	 * Walks the loader's flat item list one category at a time: indices[c] is how many items
	 * category c has, and first is their running offset. With counts 3 and 5, the second category
	 * covers items 3 to 7.
	 */
	@Test
	public void pickerShowsEachCategoryUnderItsHeader() {
		openPicker();
		Page page = EmojiLoader.loadEmojiData(screen.activity);
		ViewGroup headers = picker.findViewById(R.id.headers);
		int first = 0;
		for (int category = 0; category < page.indices.length; category++) {
			View header = headers.getChildAt(category);
			int position = position(page.items[first].kind);
			assertEquals(1f, header.getAlpha(), 0);
			// Each category starts a fresh grid row, and its header sits directly on top of that
			// row.
			assertEquals(0, position % grid.getNumColumns());
			assertEquals(top(header) + header.getHeight(), top(grid.getChildAt(position)));
			for (int i = 0; i < page.indices[category]; i++) {
				Frame frame = page.items[first + i];
				// Reads the child at the adapter position, so all cells must be laid out and
				// unscrolled.
				View cell = grid.getChildAt(position + i);
				assertEquals(frame.kind, ((Frame) grid.getAdapter().getItem(position + i)).kind);
				Bitmap shown = ((BitmapDrawable) ((ImageView) cell).getDrawable()).getBitmap();
				// The cell's centre pixel must equal the kind of the frame's first item, which the
				// renderer uses as a colour.
				assertEquals(frame.items[0].kind, middle(shown));
			}
			first += page.indices[category];
		}
	}

	@Test
	public void searchFindsByKeywordOrByTheEmojiAndABlankQueryShowsAllAgain() throws Exception {
		openPicker();
		int all = grid.getAdapter().getCount();
		SearchView search = picker.findViewById(R.id.search_view);
		search.setIconified(false);
		// A query with a leading space still matches by keyword, and searching hides the category
		// headers.
		search.setQuery(" Balloon", false);
		// Filtering is awaited because the adapter may change only after later main-looper work.
		Screen.await(() -> shownKinds().equals(Set.of(0x1F388)));
		assertEquals(View.GONE, picker.findViewById(R.id.headers).getVisibility());
		search.setQuery("\uD83C\uDF81", false);
		Screen.await(() -> shownKinds().equals(Set.of(0x1F381)));
		search.setQuery(" ", false);
		// There is no await here, so a blank query must bring back the full count and the headers
		// at once.
		assertEquals(all, grid.getAdapter().getCount());
		assertEquals(View.VISIBLE, picker.findViewById(R.id.headers).getVisibility());
	}

	@Test
	public void pickPostsItsFrameAndPutsItFirstInTheRecentSlots() throws Exception {
		openPicker();
		int position = position(0x1F381);
		grid.performItemClick(grid.getChildAt(position), position, position);
		Screen.idle();
		assertEquals(R.id.emoji, (int) inserted.first);
		assertEquals(0x1F381, inserted.second.kind);
		// Recent emoji are stored as decimal kinds, newest first; 127873 is 0x1F381.
		assertEquals("127873,128512,128520,128156", AppState.getPrefs().getString("recent_emoji", ""));

		ImageInsertDialog placing = (ImageInsertDialog) ShadowDialog.getLatestDialog();
		assertTrue(placing.isShowing());
		// The placing dialog's private bitmap, and later the first recent slot, must both show the
		// picked emoji, judged by the centre pixel.
		assertEquals(0xFF33AAAA, middle((Bitmap) Screen.field(placing.findViewById(R.id.display_view), "bitmap")));
		placing.dismiss();
		Screen.idle();
		screen.open(R.id.toolbar_insert);
		ImageView slot = (ImageView) ((ViewGroup) screen.activity.findViewById(R.id.emoji_recent_list)).getChildAt(0);
		Bitmap shown = Bitmap.createBitmap(slot.getWidth(), slot.getHeight(), Bitmap.Config.ARGB_8888);
		slot.draw(new Canvas(shown));
		assertEquals(0xFF33AAAA, middle(shown));

		// The Insert panel is still open from the open call above, so pressing the hotspot reopens
		// the picker.
		screen.press(screen.activity.findViewById(R.id.emoji));
		picker = (EmojiPickerDialog) ShadowDialog.getLatestDialog();
		grid = picker.findViewById(R.id.grid);
		position = position(0x1F600);
		grid.performItemClick(grid.getChildAt(position), position, position);
		Screen.idle();
		assertEquals(0x1F600, inserted.second.kind);
		// 128512 (0x1F600) was already in the list, so it moves to the front without a duplicate
		// and the list keeps four entries.
		assertEquals("128512,127873,128520,128156", AppState.getPrefs().getString("recent_emoji", ""));
	}

	/**
	 * A font file dropped into files/fonts is listed after Roboto, under its file name, which here
	 * has no extension.
	 */
	@Test
	public void textToolListsRobotoAndAFontInstalledUnderFilesFontsEachWithItsTypeface() throws Exception {
		File fonts = new File(screen.activity.getFilesDir(), "fonts");
		fonts.mkdirs();
		Files.copy(screen.activity.getAssets().open("roboto.ttf"), new File(fonts, "Test Sans").toPath());
		screen.tap(R.id.toolbar_insert, R.id.text);
		Spinner spinner = ShadowDialog.getLatestDialog().findViewById(R.id.font_spinner);
		// The spinner's adapter arrives later, so it is awaited rather than read at once.
		Screen.await(() -> spinner.getAdapter() != null);
		SpinnerAdapter list = spinner.getAdapter();
		assertEquals("Roboto", list.getItem(0).toString());
		assertEquals("Test Sans", list.getItem(1).toString());
		Typeface roboto = ((TextView) list.getView(0, null, spinner)).getTypeface();
		Typeface installed = ((TextView) list.getView(1, null, spinner)).getTypeface();
		// Roboto's row must reuse FontManager's default instance, while the copied file yields a
		// different one.
		assertSame(FontManager.getInstance(screen.activity).getDefaultTypeface(), roboto);
		assertNotNull(installed);
		assertNotSame(roboto, installed);
	}

	@Test
	public void aFontFileCutShortIsPassedOverAndTheListStillLoads() throws Exception {
		File fonts = new File(screen.activity.getFilesDir(), "fonts");
		fonts.mkdirs();
		byte[] roboto = screen.activity.getAssets().open("roboto.ttf").readAllBytes();
		// Only the first 1000 bytes of the font are written, which leaves an unreadable file.
		Files.write(new File(fonts, "Cut Sans").toPath(), Arrays.copyOf(roboto, 1000));
		screen.tap(R.id.toolbar_insert, R.id.text);
		Spinner spinner = ShadowDialog.getLatestDialog().findViewById(R.id.font_spinner);
		Screen.await(() -> spinner.getAdapter() != null);
		assertEquals("Roboto", spinner.getAdapter().getItem(0).toString());
		// The truncated file still takes the second row with an empty label, and Roboto keeps the
		// first.
		assertEquals("", spinner.getAdapter().getItem(1).toString());
	}
}
