/*
 * Launches the system camera to write a photo into a cache file, then hands the result to
 * MainActivity as an ACTION_INSERT intent. onCreate starts the capture only on a fresh start, and
 * only while ConnectionManager reports no active connection. The capture target is passed as a
 * documents URI built from the cache file path. onActivityResult prefers the URI the camera
 * returns and falls back to that same cache file.
 */
package com.telvitec.rube.shortcuts;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.widget.Toast;

import com.telvitec.rube.MainActivity;
import com.telvitec.rube.R;
import com.telvitec.rube.book.AppState;
import com.telvitec.rube.coop.ConnectionManager;

import java.io.File;

public class CameraActivity extends Activity {
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled capture or a finishing activity skips the hand-off but still reaches finish
		// below.
		if (!isFinishing() && resultCode == Activity.RESULT_OK) {
			// Capture apps may return no intent, or one without data, when EXTRA_OUTPUT was
			// supplied, so a missing URI is not treated as a failure here.
			Uri path = (data == null ? null : data.getData());
			if (path == null) {
				// The file is used only if the capture actually created it; otherwise nothing is
				// forwarded.
				File file = AppState.getCacheFile(false);
				if (file.exists()) {
					path = Uri.fromFile(file);
				}
			}
			if (path != null) {
				// The read grant flag passes access to the captured URI on to MainActivity.
				startActivity(new Intent(this, MainActivity.class)
						.setData(path).setAction(Intent.ACTION_INSERT)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_FORWARD_RESULT
								| Intent.FLAG_GRANT_READ_URI_PERMISSION));
			}
		}
		// Runs on every path, so this activity never outlives a single capture attempt.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A non-null bundle means the activity was recreated while the camera was open, so the
		// capture is not launched a second time.
		if (savedInstanceState == null) {
			if (ConnectionManager.isActive()) {
				Toast.makeText(this, R.string.msg_error_shortcut_coop, Toast.LENGTH_SHORT).show();
				finish();
			} else {
				// The authority string must match the app's documents provider that resolves this
				// path.
				Uri uri = DocumentsContract.buildDocumentUri(
						"com.telvitec.rube.storageprovider.documents", AppState.getCacheFile(true).getAbsolutePath());
				startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
						.putExtra(MediaStore.EXTRA_OUTPUT, uri)
						.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), 2);
			}
		}
	}
}
