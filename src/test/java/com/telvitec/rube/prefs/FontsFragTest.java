/*
 * Drives the Fonts settings screen against a local FontServer. openFonts points FontManager.cssUrl
 * at the server, opens header 2 and polls until the list adapter exists. tap clicks a row, then
 * polls while the download's progress dialog shows, since the download runs on a real thread. Rows
 * are read by asking the adapter for fresh views, and the server is closed after each test.
 */
package com.telvitec.rube.prefs;

import static com.telvitec.rube.prefs.PrefActivityTest.idle;
import static com.telvitec.rube.prefs.PrefActivityTest.open;
import static com.telvitec.rube.prefs.PrefActivityTest.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import com.telvitec.rube.R;
import com.telvitec.rube.book.FontManager;
import com.telvitec.rube.stubs.FontServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FontsFragTest {
	private final File openSans = new File(RuntimeEnvironment.getApplication().getFilesDir(), "fonts/Open Sans");
	private FontServer server;
	private FontsFrag fonts;

	/** Opens Fonts with the font service at a loopback stand-in knowing the given families. */
	private void openFonts(String... families) throws Exception {
		// FontManager.cssUrl is static, so the address set here stays until something sets it
		// again.
		server = new FontServer(0, "src/main/assets/roboto.ttf", families);
		FontManager.cssUrl = "http://127.0.0.1:" + server.getPort() + "/css";
		fonts = (FontsFrag) open(settings(), 2);
		// Polls up to 1000 rounds of 10 ms, about ten seconds, and the test goes on either way.
		for (int i = 0; i < 1000 && fonts.getListAdapter() == null; i++) {
			Thread.sleep(10);
			idle();
		}
	}

	@After
	public void closeServer() throws Exception {
		server.close();
	}

	private View row(int position) {
		ListView list = fonts.getListView();
		return list.getAdapter().getView(position, null, list);
	}

	private String header(int position) {
		return ((TextView) row(position)).getText().toString();
	}

	private boolean installed(int position) {
		// The installed state is the row's second child, which must be Checkable.
		return ((Checkable) ((ViewGroup) row(position)).getChildAt(1)).isChecked();
	}

	/** Taps a row; a download runs on a real thread behind a progress dialog. */
	private void tap(int position) throws InterruptedException {
		fonts.getListView().performItemClick(null, position, position);
		idle();
		Dialog progress = ShadowDialog.getLatestDialog();
		// A null or already closed dialog skips the wait.
		for (int i = 0; i < 1000 && progress != null && progress.isShowing(); i++) {
			Thread.sleep(10);
			idle();
		}
	}

	private static String toast(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void tapDownloadsIntoMyFontsAndTapAgainRemoves() throws Exception {
		openFonts();
		// The expected layout is the My Fonts header at 0, one row under it, the All fonts header
		// at 2, and row 3 as the first downloadable family, not installed.
		assertEquals(toast(R.string.lbl_my_fonts), header(0));
		assertEquals(toast(R.string.lbl_all_fonts), header(2));
		assertFalse(installed(3));

		tap(3);
		assertTrue(openSans.length() > 0);
		// The download moves the family under My Fonts at row 2 and pushes the All fonts header to
		// 3.
		assertTrue(installed(2));
		assertEquals(toast(R.string.lbl_all_fonts), header(3));

		tap(2);
		assertFalse(openSans.exists());
		assertEquals(toast(R.string.msg_font_removed), ShadowToast.getTextOfLatestToast());
		assertEquals(toast(R.string.lbl_all_fonts), header(2));
		assertFalse(installed(3));
	}

	@Test
	public void failingServerShowsTheDownloadError() throws Exception {
		// The server is given only Lato, so downloading row 3 fails, leaves no Open Sans file and
		// keeps the list as it was.
		openFonts("Lato");
		tap(3);
		assertEquals(toast(R.string.msg_error_downloading_font), ShadowToast.getTextOfLatestToast());
		assertFalse(openSans.exists());
		assertEquals(toast(R.string.lbl_all_fonts), header(2));
	}
}
