/*
 * Checks the new-page dialog opened from More: a colour icon, a ruled style and the repeat button
 * each add a page, whose pixels are read through Screen. The choice is saved in new_page_prefs,
 * with last_type_used 0 for a colour, 1 for a style and 2 for a game, plus last_used_value;
 * page_style_prefs holds spacing and line colour. The repeat test seeds those prefs directly and
 * expects the repeat button to rebuild a colour or style page without the dialog, but to open the
 * dialog on a game's saved options.
 */
package com.telvitec.rube.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvitec.rube.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewPageDialogTest {
	private Screen screen;

	@Before
	public void start() {
		screen = new Screen();
	}

	private NewPageDialog openDialog() {
		screen.tap(R.id.toolbar_more, R.id.btn_new);
		// The dialog the More tap just showed.
		return (NewPageDialog) ShadowDialog.getLatestDialog();
	}

	private SharedPreferences prefs(String name) {
		return screen.activity.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	@Test
	public void colourIconMakesAPageOfThatColour() throws Exception {
		View icon = ((ViewGroup) openDialog().findViewById(R.id.color_list)).getChildAt(2);
		// An icon's tag is an int array whose element 1 is its colour.
		int colour = ((int[]) icon.getTag())[1];
		icon.performClick();
		Bitmap page = screen.page(1);
		// Both a corner and the right edge must show the colour as Screen.onPage renders it.
		assertEquals(Screen.onPage(colour), page.getPixel(1, 1));
		assertEquals(Screen.onPage(colour), page.getPixel(page.getWidth() - 1, page.getHeight() / 2));
		// A colour choice saves type 0 with the colour as value.
		assertEquals(0, prefs("new_page_prefs").getInt("last_type_used", -1));
		assertEquals(colour, prefs("new_page_prefs").getInt("last_used_value", 0));
	}

	@Test
	public void styleMakesARuledPageWithTheChosenSpacingAndColour() throws Exception {
		NewPageDialog dialog = openDialog();
		((ViewGroup) dialog.findViewById(R.id.style_list)).getChildAt(0).performClick();
		((SeekBar) dialog.findViewById(R.id.seekBar_spacing)).setProgress(8);
		((ViewGroup) dialog.findViewById(R.id.page_color_list)).getChildAt(2).performClick();
		dialog.findViewById(R.id.btn_create_page).performClick();
		Bitmap page = screen.page(1);
		// mdpi: lines every 8 dp times spacing 3, the first at half a step; a hairline on row
		// boundary y inks rows y - 1 and y
		for (int y = 0; y < page.getHeight(); y++) {
			int pixel = page.getPixel(page.getWidth() / 2, y);
			// 8 dp times 3 gives 24 px at mdpi; the first line sits at 12 and inks rows 11 and 12,
			// so every 24-row period inks rows 11 and 12, next 35 and 36.
			assertEquals("row " + y, y % 24 == 11 || y % 24 == 12, pixel != Color.WHITE);
			// Inked rows must be shades of the chosen red.
			if (pixel != Color.WHITE) Screen.assertTint(0xFFCC0000, pixel);
		}
		assertEquals(3f, prefs("page_style_prefs").getFloat("spacing", 0), 0);
		assertEquals(0xFFCC0000, prefs("page_style_prefs").getInt("color", 0));
		assertEquals(1, prefs("new_page_prefs").getInt("last_type_used", -1));
		// A style choice saves type 1 with value 0.
		assertEquals(0, prefs("new_page_prefs").getInt("last_used_value", -1));
	}

	@Test
	public void repeatButtonMakesTheLastColourOrStyleAtOnceAndOpensTheLastPuzzlesOptions() throws Exception {
		// commit writes synchronously, so the next tap reads these values.
		prefs("new_page_prefs").edit().putInt("last_type_used", 0).putInt("last_used_value", 0xFF669900).commit();
		screen.tap(R.id.toolbar_more, R.id.btn_new_short);
		assertEquals(Screen.onPage(0xFF669900), screen.page(1).getPixel(5, 5));

		prefs("new_page_prefs").edit().putInt("last_type_used", 1).putInt("last_used_value", 0).commit();
		prefs("page_style_prefs").edit().putFloat("spacing", 1).putInt("color", 0xFF0099CC).commit();
		screen.tap(R.id.toolbar_more, R.id.btn_new_short);
		Bitmap page = screen.page(2);
		// Spacing 1 gives an 8 px step with the first line at 4, inking rows 3 and 4; row 8 falls
		// between lines and stays white.
		Screen.assertTint(0xFF0099CC, page.getPixel(5, 4));
		assertEquals(Color.WHITE, page.getPixel(5, 8));

		prefs("new_page_prefs").edit().putInt("last_type_used", 2).putInt("last_used_value", 1)
				.putString("game_values_1", "2,1").commit();
		screen.tap(R.id.toolbar_more, R.id.btn_new_short);
		NewPageDialog dialog = (NewPageDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.game_options).getVisibility());
		assertEquals("Loop", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		assertEquals(2, ((SeekBar) ((ViewGroup) dialog.findViewById(R.id.game_options)).getChildAt(2)).getProgress());
		assertEquals(1, ((Spinner) dialog.findViewById(R.id.combo)).getSelectedItemPosition());
	}
}
