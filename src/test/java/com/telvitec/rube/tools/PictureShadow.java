/*
 * Decodes the real image behind the URI, so inserted pictures keep their size and colour in the
 * canvas checks. Panels installs this shadow.
 */
package com.telvitec.rube.tools;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

/** Robolectric's getBitmap returns a blank 100 x 100 stand-in; this one decodes the picture. */
@Implements(MediaStore.Images.Media.class)
public class PictureShadow {
	@Implementation
	protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
		// The stream is closed even when decoding fails; BitmapFactory returns null for data it
		// cannot decode, such as the three-byte file in InsertPanelTest.
		try (InputStream in = resolver.openInputStream(uri)) {
			return BitmapFactory.decodeStream(in);
		}
	}
}
