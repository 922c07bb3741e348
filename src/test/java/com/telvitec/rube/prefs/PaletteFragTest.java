/*
 * Tests the palette list in settings and its editor. Palettes are stored as one flat list of
 * colours under color_palette, five per row, so THREE holds three rows. Each test starts from
 * THREE with the palette screen open; editor, back and done open the editor, leave it, and press
 * its done action.
 */
package com.telvitec.rube.prefs;

import static com.telvitec.rube.prefs.PrefActivityTest.idle;
import static com.telvitec.rube.prefs.PrefActivityTest.open;
import static com.telvitec.rube.prefs.PrefActivityTest.settings;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import com.telvitec.rube.PrefActivity;
import com.telvitec.rube.R;
import com.telvitec.rube.book.AppState;
import com.telvitec.rube.util.GameValues;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PaletteFragTest {
	private static final int[] THREE = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
	private PrefActivity prefs;
	private PaletteFrag palettes;

	@Before
	public void openPalettes() {
		// Stored before the activity starts, so the screen lists these three rows.
		AppState.PaletteStore.setPalette(THREE);
		prefs = settings();
		palettes = (PaletteFrag) open(prefs, 1);
	}

	private static int[] stored() {
		return GameValues.parseInts(AppState.getPrefs().getString("color_palette", ""), -1);
	}

	private int rows() {
		return ((ListView) palettes.getView().findViewById(android.R.id.list)).getCount();
	}

	@Test
	public void removeThenUndoRestoresAndDropReorders() {
		palettes.remove(1);
		// Removing row 1 drops its five colours, 6 to 10, and the action button then restores them
		// in place.
		assertArrayEquals(new int[]{1, 2, 3, 4, 5, 11, 12, 13, 14, 15}, stored());
		assertEquals(2, rows());
		palettes.getView().findViewById(R.id.action_button).performClick();
		assertArrayEquals(THREE, stored());
		assertEquals(3, rows());

		palettes.drop(0, 2);
		// drop(0, 2) moves the first row's colours, 1 to 5, behind the other two rows.
		assertArrayEquals(new int[]{6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 1, 2, 3, 4, 5}, stored());
	}

	private Fragment editor(Runnable opener) {
		opener.run();
		idle();
		// The newly shown fragment is expected at index 0.
		return prefs.getFragmentManager().getFragments().get(0);
	}

	/** Robolectric's Activity.onBackPressed only finishes; a device pops the editor. */
	private void back() {
		prefs.getFragmentManager().popBackStackImmediate();
		idle();
	}

	private boolean done() {
		return prefs.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.done));
	}

	@Test
	public void editorAddsRefusesADuplicateAndEditsInPlace() {
		MenuItem add = new RoboMenuItem(R.id.add);
		assertTrue(editor(() -> palettes.onOptionsItemSelected(add)) instanceof PaletteEditorFrag);
		assertTrue(done());
		// Done leaves the activity finishing under Robolectric, so back pops the editor by hand.
		assertTrue(prefs.isFinishing());
		back();
		int[] added = stored();
		// The new palette adds five colours: 15 + 5 = 20 values and a fourth row.
		assertEquals(20, added.length);
		assertEquals(4, rows());

		Fragment editor = editor(() -> palettes.onOptionsItemSelected(add));
		// Adding the same default palette again is refused: done returns false, a toast names the
		// error, and the editor stays open with nothing stored.
		assertFalse(done());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_palette_exists),
				ShadowToast.getTextOfLatestToast());
		assertTrue(editor.isVisible());
		assertArrayEquals(added, stored());
		back();

		ListView list = palettes.getView().findViewById(android.R.id.list);
		editor = editor(() -> list.performItemClick(null, 1, 1));
		((EditText) editor.getView().findViewById(R.id.hexedit)).setText("123456");
		assertTrue(done());
		int[] edited = Arrays.copyOf(added, 20);
		// Editing row 1 sets index 9, its last colour, to the typed hex with full alpha.
		edited[9] = 0xFF123456;
		assertArrayEquals(edited, stored());
	}
}
