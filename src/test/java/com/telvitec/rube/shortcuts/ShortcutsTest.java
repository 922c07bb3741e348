/*
 * Drives the screenshot and camera shortcuts through Robolectric, from the MainActivity trigger to
 * the pages and broadcasts they leave behind. The screenshot path runs MainActivity, then the
 * ScreenshotActivity prompt, then ScreenshotService. The service watches a fake media provider,
 * MediaRows, which the test feeds with PNG files from writeImage. Every test reads app-wide state
 * that earlier calls in the same test leave behind: shared preferences, started services and
 * activities, toasts and BookManager's current book.
 */
package com.telvitec.rube.shortcuts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.telvitec.rube.MainActivity;
import com.telvitec.rube.R;
import com.telvitec.rube.ScreenshotPlugin;
import com.telvitec.rube.ScreenshotService;
import com.telvitec.rube.book.AppState;
import com.telvitec.rube.book.BookManager;
import com.telvitec.rube.coop.ConnectionManager;
import com.telvitec.rube.prefs.ScreenshotPrefs;
import com.telvitec.rube.util.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShortcutsTest {
	/**
	 * The application all shadows are queried through: started services, broadcasts and granted
	 * permissions.
	 */
	final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Runs every message already due on the main looper without moving its clock; posted events
	 * and provider change notifications are delivered here.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void screenshotPromptTurnsItselfOffAndStartsTheService() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// After event 11 is posted and the looper idled, MainActivity has started an activity for
		// result; the prompt is built from that very intent, so it runs as the real launch would.
		EventBus.post(11);
		idle();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		ScreenshotActivity prompt = Robolectric.buildActivity(ScreenshotActivity.class, request.intent).setup().get();
		// Granted before the click, so the test follows the path where the permission is already
		// held.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		CheckBox box = prompt.findViewById(R.id.chk_confirm);
		box.setChecked(false);
		// The button row is taken as the last child of the checkbox's parent; the next line checks
		// that child 1 of that row really is "OK" before clicking it.
		ViewGroup root = (ViewGroup) box.getParent(), buttons = (ViewGroup) root.getChildAt(root.getChildCount() - 1);
		assertEquals("OK", ((Button) buttons.getChildAt(1)).getText().toString());
		buttons.getChildAt(1).performClick();
		// An unchecked box must store false; the default of true would make this fail if nothing
		// had been written.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("screenshot_prompt", true));
		assertEquals(ScreenshotService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(prompt.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(prompt).getResultCode());
		// MainActivity finishes only once the prompt's result reaches it, so this hand-back
		// completes the round trip.
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertTrue(main.isFinishing());
	}

	@Test
	public void deniedPermissionToastsAndFinishes() {
		// With the prompt switched off beforehand, the activity skips the dialog and the test can
		// go straight to the permission answer.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("screenshot_prompt", false).commit();
		ScreenshotActivity activity = Robolectric.buildActivity(ScreenshotActivity.class).setup().get();
		// Request code 1 with a denied grant must end in a toast and finish, with no service
		// started.
		activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(app.getString(R.string.msg_screenshot_need_permission), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(app).getNextStartedService());
	}

	/** Stands in for the media store: image rows with _data paths. */
	public static class MediaRows extends ContentProvider {
		/**
		 * Absolute file paths served as the single _data column of image rows, in the order they
		 * were added.
		 */
		final List<String> paths = new ArrayList<>();
		/**
		 * Every path a delete was asked for, whether or not it was present, so the test can check
		 * exactly what the service removed.
		 */
		final List<String> deleted = new ArrayList<>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The cursor takes the caller's projection but each row holds one value, so only
			// single-column queries are served.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (String path : paths) {
				// The first selection argument is treated as a LIKE pattern with its '%' stripped
				// and matched as a prefix: for "/x/shots/%" only paths under /x/shots/ come back.
				// The selection text itself is ignored.
				if (path.startsWith(args[0].replace("%", ""))) cursor.addRow(new Object[] {path});
			}
			return cursor;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Returns 1 only when the path was listed, so a second delete of the same path reports
			// 0.
			deleted.add(args[0]);
			return paths.remove(args[0]) ? 1 : 0;
		}

		void add(File file) {
			paths.add(file.getAbsolutePath());
			// Notifies observers of the external images URI the way the real media store would,
			// then idles so any ContentObserver in the service runs before add returns.
			getContext().getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
			idle();
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * Writes a 30 x 20 opaque PNG, creating parent folders as needed, and returns the same file so
	 * calls can be chained into add.
	 */
	static File writeImage(File file) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	@Test
	public void newScreenshotBecomesAPageAndTheServiceStops() throws Exception {
		// Registered under the "media" authority, so resolver calls on MediaStore URIs reach this
		// provider instead of Robolectric's default.
		MediaRows media = Robolectric.setupContentProvider(MediaRows.class);
		ShadowContentResolver.registerProviderInternal("media", media);
		File folder = ScreenshotPrefs.directoryFor("");
		// Added before the service exists, so this file is already present when watching starts.
		media.add(writeImage(new File(folder, "old.png")));
		ServiceController<ScreenshotService> controller = Robolectric.buildService(ScreenshotService.class).create();
		ScreenshotService service = controller.get();
		List<Object> shared = new ArrayList<>();
		// Collects only the event codes seen for 22; the test later expects exactly one.
		EventBus.register((event, data) -> shared.add(event), 22);

		// A file outside the folder and a repeat of old.png must not make a page or start an
		// activity; the page count stays at 1.
		media.add(writeImage(new File(folder.getParentFile(), "elsewhere.png")));
		media.add(writeImage(new File(folder, "old.png")));
		assertEquals(1, BookManager.getCurrent().pages.size());
		assertNull(shadowOf(app).getNextStartedActivity());

		File shot = writeImage(new File(folder, "shot.png"));
		byte[] bytes = Files.readAllBytes(shot.toPath());
		media.add(shot);
		Intent started = null;
		// The shot is handled off the main looper, so this polls up to 200 times, 10 ms of real
		// sleep plus an idle each, about two seconds, until MainActivity is started.
		for (int i = 0; i < 200 && started == null; i++) {
			Thread.sleep(10);
			idle();
			started = shadowOf(app).getNextStartedActivity();
		}
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(2, BookManager.getCurrent().pages.size());
		// The new page must hold the screenshot byte for byte, so the file is copied and not
		// re-encoded.
		assertArrayEquals(bytes, Files.readAllBytes(BookManager.getCurrentPageFile().toPath()));
		// Only shot.png is removed from the media store; old.png and elsewhere.png stay.
		assertEquals(List.of(shot.getAbsolutePath()), media.deleted);
		assertEquals(List.of(22), shared);
		// The service stops itself after one screenshot; destroy below then sends the closing
		// broadcast.
		assertTrue(shadowOf(service).isStoppedBySelf());
		controller.destroy();
		List<Boolean> states = new ArrayList<>();
		// Collects the state extra of every state-changed broadcast; create and destroy must give
		// true and then false, in that order.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ("com.telvitec.pc.ACTION_STATE_CHANGED".equals(intent.getAction())) states.add(intent.getBooleanExtra("state", false));
		}
		assertEquals(List.of(true, false), states);
	}

	@Test
	public void pluginStartsAndStopsTheService() {
		ScreenshotPlugin plugin = new ScreenshotPlugin();
		// A set-state broadcast with state true starts ScreenshotService, and state false stops
		// it.
		plugin.onReceive(app, new Intent("com.telvitec.pc.ACTION_SET_STATE").putExtra("state", true));
		assertEquals(ScreenshotService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		plugin.onReceive(app, new Intent("com.telvitec.pc.ACTION_SET_STATE").putExtra("state", false));
		assertEquals(ScreenshotService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void cameraShortcutHandsThePhotoToMainActivity() throws Exception {
		// Setup alone makes CameraActivity ask for a capture; the output extra is a document URI
		// built from the cache file's absolute path.
		CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
		ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
		File cache = AppState.getCacheFile(false);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		assertEquals(DocumentsContract.buildDocumentUri("com.telvitec.rube.storageprovider.documents",
				cache.getAbsolutePath()), capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		writeImage(cache);
		// The capture result carries an empty Intent; the photo is read from the cache file
		// written just above, not from the result data.
		shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
		Intent insert = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), insert.getComponent().getClassName());
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals(Uri.fromFile(cache), insert.getData());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cameraShortcutRefusesDuringCoop() {
		// Once a ConnectionManager is constructed with true, the shortcut shows the coop error
		// toast, finishes, and starts no capture.
		new ConnectionManager(true);
		CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
		assertEquals(app.getString(R.string.msg_error_shortcut_coop), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}
}
