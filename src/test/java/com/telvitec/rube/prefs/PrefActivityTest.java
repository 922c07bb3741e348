/*
 * Tests PrefActivity's header list and the screen each header opens, and holds the helpers the
 * other settings tests import. settings starts the activity with a plain intent, open clicks a
 * header by position and returns the fragment shown, and idle runs posted main-thread work.
 * SCREENS lists the fragment classes in header order, so positions 0 to 3 give PrefsFrag,
 * PaletteFrag, FontsFrag and LicensesFrag.
 */
package com.telvitec.rube.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.telvitec.rube.PrefActivity;
import com.telvitec.rube.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PrefActivityTest {
	static final Class<?>[] SCREENS = {PrefsFrag.class, PaletteFrag.class, FontsFrag.class, LicensesFrag.class};

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static PrefActivity start(Intent intent) {
		PrefActivity activity = Robolectric.buildActivity(PrefActivity.class, intent).setup().get();
		// Runs what setup posted to the main looper before the activity is returned.
		idle();
		return activity;
	}

	/** Starts PrefActivity as the Settings button does and taps a header. */
	static Fragment open(PrefActivity prefs, int header) {
		// Takes an activity that is already started, clicks the header at that position and
		// returns the first fragment the manager holds.
		ListView headers = prefs.getListView();
		headers.performItemClick(null, header, header);
		idle();
		return prefs.getFragmentManager().getFragments().get(0);
	}

	static PrefActivity settings() {
		return start(new Intent(RuntimeEnvironment.getApplication(), PrefActivity.class));
	}

	@Test
	public void eachHeaderOpensItsScreen() {
		PrefActivity prefs = settings();
		// The header count must match SCREENS exactly, so a new header needs an entry there.
		assertEquals(SCREENS.length, prefs.getListView().getAdapter().getCount());
		for (int i = 0; i < SCREENS.length; i++) {
			Fragment screen = open(prefs, i);
			assertEquals(SCREENS[i], screen.getClass());
			assertTrue(screen.getView().isShown());
			prefs.onBackPressed();
		}
	}

	@Test
	public void moreFontsIntentOpensFontsDirectly() {
		// EXTRA_SHOW_FRAGMENT names the fragment class to show first, and
		// EXTRA_SHOW_FRAGMENT_TITLE gives its title as a string resource.
		PrefActivity prefs = start(new Intent(RuntimeEnvironment.getApplication(), PrefActivity.class)
				.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, FontsFrag.class.getName())
				.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_TITLE, R.string.lbl_fonts));
		assertTrue(prefs.getFragmentManager().getFragments().get(0) instanceof FontsFrag);
		// The header list is hidden when a fragment is started directly.
		assertFalse(prefs.getListView().isShown());
		assertEquals(prefs.getString(R.string.lbl_fonts), prefs.getTitle().toString());
	}

	@Test
	public void folderPickerNavigatesIntoAFolderAndSavesIt() {
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File trips = new File(pictures, "Trips");
		assertTrue(trips.mkdirs());
		PrefActivity prefs = settings();
		PrefsFrag general = (PrefsFrag) open(prefs, 0);
		general.getListView().performItemClick(null, 0, 0);
		assertNull(ShadowDialog.getLatestDialog());
		// With no storage permission yet, no dialog appears and a request with code 3 goes out;
		// granting it and replaying the result opens the picker.
		assertEquals(3, shadowOf(prefs).getLastRequestedPermission().requestCode);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		prefs.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[]{PackageManager.PERMISSION_GRANTED});
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		TextView path = picker.findViewById(android.R.id.text1);
		ListView folders = picker.findViewById(android.R.id.list);
		assertEquals(new File(pictures, "Screenshots").getPath(), path.getText().toString());
		// The picker opens at Pictures/Screenshots with a single entry, and clicking that entry
		// leads up to Pictures.
		assertEquals(1, folders.getAdapter().getCount());

		folders.performItemClick(null, 0, 0);
		assertEquals(pictures.getPath(), path.getText().toString());
		// Index 0 is the way up, so the search for Trips starts at 1; entries are File objects
		// compared with equals.
		for (int i = 1; i < folders.getAdapter().getCount(); i++) {
			if (trips.equals(folders.getAdapter().getItem(i))) folders.performItemClick(null, i, i);
		}
		assertEquals(trips.getPath(), path.getText().toString());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The positive button stores the path under screenshot_dir and shows it as the preference
		// summary.
		assertEquals(trips.getPath(), PreferenceManager.getDefaultSharedPreferences(prefs).getString("screenshot_dir", ""));
		assertEquals(trips.getPath(), general.findPreference("screenshot_dir").getSummary());
	}

	@Test
	public void licencesPageLoadsLicensesHtml() throws Exception {
		LicensesFrag licences = (LicensesFrag) open(settings(), 3);
		assertEquals("file:///android_asset/licenses.html", shadowOf(licences.getWebView()).getLastLoadedUrl());
		// Opening the asset throws if licenses.html is missing, so the URL check is backed by a
		// real file.
		licences.getActivity().getAssets().open("licenses.html").close();
	}
}
