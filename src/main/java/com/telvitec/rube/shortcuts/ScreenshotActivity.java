/*
 * Starts ScreenshotService after an optional explanation screen and the WRITE_EXTERNAL_STORAGE
 * permission check. When the "screenshot_prompt" preference is false, onCreate goes straight to
 * the permission step under a translucent theme. Otherwise it shows the prompt layout, whose OK
 * and Cancel buttons call onOkClick and onCancelClick. Both the direct grant path and
 * onRequestPermissionsResult end in startScreenshotService, which sets RESULT_OK and finishes.
 */
package com.telvitec.rube.shortcuts;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.telvitec.rube.R;
import com.telvitec.rube.ScreenshotService;

public class ScreenshotActivity extends Activity {

	/**
	 * When the permission is already held, the service starts at once; otherwise the answer
	 * arrives in onRequestPermissionsResult under request code 1.
	 */
	private void requestStoragePermission() {
		if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED) {
			startScreenshotService();
		} else {
			requestPermissions(new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE
			}, 1);
		}
	}

	private void startScreenshotService() {
		startService(new Intent(this, ScreenshotService.class));
		// RESULT_OK is set only here; every other exit keeps RESULT_CANCELED or the default
		// result.
		setResult(RESULT_OK);
		finish();
	}

	public void onCancelClick(View v) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing preference counts as true, so the prompt appears until the user turns it off.
		if (!prefs.getBoolean("screenshot_prompt", true)) {
			setTheme(android.R.style.Theme_Translucent_NoTitleBar);
			requestStoragePermission();
		} else {
			// Makes cancelling the prompt report RESULT_CANCELED explicitly.
			setResult(RESULT_CANCELED);
			setContentView(R.layout.screenshot_info_prompt);
		}
	}

	public void onOkClick(View v) {
		// Leaving the checkbox unchecked writes false, so later launches skip the prompt.
		if (!((CheckBox) findViewById(R.id.chk_confirm)).isChecked()) {
			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("screenshot_prompt", false).apply();
		}
		requestStoragePermission();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only one result for request code 1 is handled; an empty result array or any other code
		// is ignored here.
		if (requestCode == 1 && grantResults.length == 1) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startScreenshotService();
			} else {
				Toast.makeText(this, R.string.msg_screenshot_need_permission, Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}
}
