/*
 * Resolves the activity class and intent from system properties, then lets Robolectric run the
 * activity through setup and two seconds of looper time. It then draws the decor view into an ARGB
 * bitmap and saves it as PNG. The NATIVE graphics mode makes the drawing produce real pixels, and
 * start.out can change the output path.
 */
package com.telvitec.rube;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start: launches MainActivity (or -Dstart.activity=<class>, with -Dstart.action and
 * -Dstart.data for its intent) under Robolectric and writes a PNG of its window to
 * target/start.png. Run by the README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMain {
	@Test
	public void start() throws Exception {
		Class<?> type = Class.forName(System.getProperty("start.activity", MainActivity.class.getName()));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
		// Without start.action the action is set to null, so the intent carries no action.
		intent.setAction(System.getProperty("start.action"));
		if (System.getProperty("start.data") != null) {
			intent.setData(Uri.parse(System.getProperty("start.data")));
		}
		@SuppressWarnings("unchecked")
		Activity activity = Robolectric.buildActivity((Class<Activity>) type, intent).setup().get();
		// Advances looper time so that work posted with a delay of up to two seconds has run
		// before the snapshot.
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		View window = activity.getWindow().getDecorView();
		// createBitmap rejects a width or height of 0, so setup must already have laid out the
		// window.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File out = new File(System.getProperty("start.out", "target/start.png"));
		try (FileOutputStream stream = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("Wrote " + out.getAbsolutePath());
	}
}
