/*
 * Covers the "more" panel and the toolbar buttons that replace it. It checks the activities
 * started from browse, settings and share, the four-digit connect code, and the cast list built
 * from MediaRouter routes. It also posts events directly to the bus to check what they do to the
 * toolbar and the canvas. Every test opens the panel through tap from Panels.
 */
package com.telvitec.rube.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.DocumentsContract;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.cast.CastMediaControlIntent;

import com.telvitec.rube.BrowseActivity;
import com.telvitec.rube.PrefActivity;
import com.telvitec.rube.R;
import com.telvitec.rube.book.BookManager;
import com.telvitec.rube.cast.CastService;
import com.telvitec.rube.coop.CoopManager;
import com.telvitec.rube.model.BitmapElement;
import com.telvitec.rube.util.EventBus;
import com.telvitec.rube.view.CanvasView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MorePanelTest extends Panels {
	/**
	 * The panel is reopened every time, because its buttons are only present while it is showing.
	 */
	void more(int id) {
		tap(R.id.toolbar_more);
		tap(id);
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	String started() {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * Adds a cast-category route to the app's MediaRouter and idles, so views listening for routes
	 * have updated before the route is returned.
	 */
	MediaRouter.RouteInfo route() {
		MediaRouter.RouteInfo route = MediaRouter.getInstance(activity).addRoute("Living room", null, CastMediaControlIntent.categoryForCast("YOUR_CAST_APP_ID"));
		idle();
		return route;
	}

	@Test
	public void browseSettingsAndShareStartTheirActivities() {
		more(R.id.btn_browse);
		Intent browse = shadowOf(activity).getNextStartedActivity();
		assertEquals(BrowseActivity.class.getName(), browse.getComponent().getClassName());
		// Both extras are expected at 0, so the sum is 0; if both were missing, the defaults would
		// give -2.
		assertEquals(0, browse.getIntExtra("scrollX", -1) + browse.getIntExtra("scrollY", -1));

		more(R.id.btn_settings);
		assertEquals(PrefActivity.class.getName(), started());

		more(R.id.btn_share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/png", send.getType());
		// Shares the current page file as a PNG through a document URI built from its absolute
		// path, wrapped in a chooser.
		assertEquals(DocumentsContract.buildDocumentUri("com.telvitec.rube.storageprovider.documents",
				BookManager.getCurrentPageFile().getAbsolutePath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void connectShowsACodeToTellAFriend() {
		more(R.id.btn_connect);
		assertTrue(activity.findViewById(R.id.msg_device_code).isShown());
		// Four digits with a non-zero first digit, 1000 to 9999, and the same string as
		// CoopManager.deviceCode.
		assertTrue(text(R.id.msg_device_code).matches("[1-9]\\d{3}"));
		assertEquals(CoopManager.deviceCode, text(R.id.msg_device_code));
	}

	@Test
	public void castIsOfferedOnlyWithARouteAndOpensTheDeviceList() {
		tap(R.id.toolbar_more);
		// Without a route the cast button is disabled; back then closes the panel before the route
		// is added.
		assertFalse(activity.findViewById(R.id.btn_cast).isEnabled());
		activity.onBackPressed();
		route();

		more(R.id.btn_cast);
		ListView list = activity.findViewById(android.R.id.list);
		assertEquals("Living room", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText());
		tap(list.getChildAt(0));
		assertEquals(CastService.class.getName(),
				shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void castAndConnectedButtonsTakeTheirTurnInPlaceOfMore() {
		// Selecting the route and setting CastService.running before event 25 makes the toolbar
		// show cast in place of more, with the route's name as the client.
		route().select();
		CastService.running = true;
		EventBus.post(25);
		idle();
		assertEquals(View.GONE, activity.findViewById(R.id.toolbar_more).getVisibility());
		tap(R.id.toolbar_cast);
		assertEquals("Living room", text(R.id.txt_client_name));

		activity.onBackPressed();
		CastService.running = false;
		EventBus.post(25);
		// With casting off again, event 18 with data 1 leaves the connected button as the only one
		// of the three visible.
		EventBus.post(18, 1);
		idle();
		assertEquals(View.GONE, activity.findViewById(R.id.toolbar_more).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.toolbar_cast).getVisibility());
		tap(R.id.toolbar_connected);
		assertTrue(activity.findViewById(R.id.btn_disconnect).isShown());
	}

	@Test
	public void friendsPageElementAndUndoReachTheCanvas() throws Exception {
		Bitmap page = Bitmap.createBitmap(32, 47, Bitmap.Config.ARGB_8888);
		page.eraseColor(Color.GREEN);
		// A 32 x 47 green bitmap sent as event 19 replaces the page, moves to index 1 and fills
		// the canvas.
		EventBus.post(19, page);
		waitFor(() -> near(Color.GREEN, pixel(1, 1)));
		assertEquals(1, BookManager.getPageIndex());

		BitmapElement element = new BitmapElement();
		element.bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		element.bitmap.eraseColor(Color.RED);
		// The red element is stretched to the whole canvas and shifted by 10 px, so (15, 15) falls
		// inside it.
		element.width = (short) CanvasView.canvasSize.x;
		element.height = (short) CanvasView.canvasSize.y;
		element.translateX = element.translateY = 10;
		element.layer = 2;
		element.local = false;
		EventBus.post(21, element);
		idle();
		assertTrue(near(Color.RED, pixel(15, 15)));

		// Event 20 with layer 2 removes the element, so the green underneath shows again and an
		// "Undo" toast appears.
		EventBus.post(20, 2);
		idle();
		assertTrue(near(Color.GREEN, pixel(15, 15)));
		assertEquals("Undo", ShadowToast.getTextOfLatestToast());
		// The toast's view is a TextView only because of IconToastShadow; the app adds an icon as
		// its start compound drawable.
		assertNotNull(((TextView) ShadowToast.getLatestToast().getView()).getCompoundDrawablesRelative()[0]);
	}
}
