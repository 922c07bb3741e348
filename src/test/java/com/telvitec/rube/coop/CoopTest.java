/*
 * Tests cooperative drawing over Wi-Fi Direct, with the radio faked by P2pShadow and connection
 * broadcasts sent by hand; each test starts with the pairing panel open. Friends are played by
 * real sockets on loopback port 4545. When this tablet hosts, the test connects to it; when it
 * joins, the test listens and accepts. Each side writes a Handshake, then reads the other's. After
 * that, one-byte codes frame the messages: 100 a page bitmap, 102 a polyline, 103 an undo, and
 * after a 200 the host keeps one connection fewer. CoopManager's static state is reset after every
 * test.
 */
package com.telvitec.rube.coop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.telvitec.rube.MainActivity;
import com.telvitec.rube.R;
import com.telvitec.rube.dialog.Screen;
import com.telvitec.rube.book.AppState;
import com.telvitec.rube.book.BookManager;
import com.telvitec.rube.model.PolylineElement;
import com.telvitec.rube.util.IoUtils;
import com.telvitec.rube.view.CanvasView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** This tablet and its friends' tablets, which the test plays over 127.0.0.1:4545. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = P2pShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoopTest {
	/**
	 * Sockets and server sockets a test opened, closed after each test.
	 */
	private final List<Closeable> open = new ArrayList<>();
	private Screen screen;
	private MainActivity activity;

	/** Animations end at once, as the connecting animation would never end. */
	@Before
	public void openPairingPanel() {
		ValueAnimator.setDurationScale(0);
		screen = new Screen();
		activity = screen.activity;
		// More then Connect opens the pairing panel whose code and orientation the first test
		// checks.
		screen.tap(R.id.toolbar_more, R.id.btn_connect);
	}

	@After
	public void closeAll() throws IOException {
		// Only an active manager is shut down; CoopManager's static state is reset either way, so
		// it does not leak into the next test.
		if (ConnectionManager.isActive()) ConnectionManager.getInstance().shutdown();
		CoopManager.reset(activity);
		for (Closeable c : open) c.close();
	}

	@Test
	public void hostSendsThePageToAFriend() throws Exception {
		assertTrue(Screen.belowTheBar(activity.findViewById(R.id.title)));
		String code = ((TextView) activity.findViewById(R.id.msg_device_code)).getText().toString();
		// Four digits with no leading zero.
		assertTrue(code.matches("[1-9][0-9]{3}"));
		// Pairing locks the orientation; it is unlocked once a friend connects.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());
		Friend friend = host("Friend 1");
		// The host gives its first friend id 2; the friend sent id 0 as a joiner.
		assertEquals(2, friend.peer.id);
		// The page the friend receives must equal the host's shared canvas, compared as ARGB_8888.
		assertTrue(friend.page.sameAs(CanvasView.sharedBitmap.copy(Bitmap.Config.ARGB_8888, false)));
		await(() -> activity.findViewById(R.id.view_flipper) == null);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_connected).getVisibility());
		assertEquals("Friend 1", ConnectionManager.title);
	}

	@Test
	public void receiverGetsTheFriendsPageAsANewPage() throws Exception {
		// Listening on loopback 4545 here plays the host that this tablet connects to after
		// picking the discovered friend.
		ServerSocket server = new ServerSocket(4545, 50, InetAddress.getLoopbackAddress());
		open.add(server);
		server.setSoTimeout(10000);
		// Starts discovery; P2pShadow posts the friend's record, so idling lists it with code
		// 4321.
		activity.findViewById(R.id.btn_alternate).performClick();
		Screen.idle();
		ListView list = activity.findViewById(R.id.device_list);
		View row = list.getChildAt(0);
		assertEquals("4321", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		// Page index before joining, to check that the received page is added after it.
		int page = BookManager.getPageIndex();
		list.performItemClick(row, 0, 0);
		// Not the group owner, so this tablet connects to the owner address, which is loopback.
		wifiConnected(false);
		// The test sends id 2 as host and must read id 0 back.
		Friend host = new Friend(server.accept(), "Host", 2);
		assertEquals(0, host.peer.id);
		await(() -> CoopManager.connection instanceof Socket);
		// A later connected broadcast must neither replace nor drop the existing socket.
		wifiConnected(false); // a later broadcast, such as a group info update
		assertTrue(CoopManager.connection instanceof Socket);
		Bitmap blue = Bitmap.createBitmap(CanvasView.canvasSize.x, CanvasView.canvasSize.y, Bitmap.Config.ARGB_8888);
		blue.eraseColor(Color.BLUE);
		// Code 100 and a bitmap: the tablet must add the page as a new page and close the panel.
		host.out.write(100);
		IoUtils.writeBitmap(blue, host.out);
		host.out.flush();
		await(() -> activity.findViewById(R.id.view_flipper) == null
				&& CanvasView.sharedBitmap.getPixel(1, 1) == Color.BLUE);
		assertEquals(page + 1, BookManager.getPageIndex());
	}

	@Test
	public void friendsLineIsDrawnAndLocalStrokeAndUndoGoOut() throws Exception {
		Friend friend = host("Friend 1");
		// The friend draws a full-width red line at mid-height; its centre pixel must turn red.
		int y = CanvasView.canvasSize.y / 2;
		friend.sendLine(y);
		await(() -> CanvasView.sharedBitmap.getPixel(CanvasView.canvasSize.x / 2, y) == Color.RED);
		stroke();
		// A local stroke goes out as 102 plus a polyline on layer 0, read back with layer ids
		// unchanged.
		assertEquals(102, friend.in.read());
		assertEquals(0, new PolylineElement().read(friend.in, layer -> layer).layer);
		activity.findViewById(R.id.toolbar_undo).performClick();
		Screen.idle();
		// Undo goes out as 103 followed by a char 0.
		assertEquals(103, friend.in.read());
		assertEquals(0, friend.in.readChar());
	}

	@Test
	public void hostRelaysAndOneFriendLeavingKeepsTheOther() throws Exception {
		Friend first = host("Friend 1"), second = join("Friend 2");
		// The second friend gets the next id, 3.
		assertEquals(3, second.peer.id);
		first.sendLine(10);
		assertEquals(102, second.in.read());
		// The host relays the first friend's line to the second on layer 2, the first friend's id.
		assertEquals(2, new PolylineElement().read(second.in, layer -> layer).layer);
		// After a 200 from the first friend, the host drops it; strokes still reach the second
		// friend, and the title becomes its name.
		first.out.write(200);
		first.out.flush();
		await(() -> ConnectionManager.getInstance().connections.size() == 1);
		stroke();
		assertEquals(102, second.in.read());
		assertEquals("Friend 2", ConnectionManager.title);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_connected).getVisibility());
	}

	@Test
	public void connectedPanelListsFriendsAndDisconnectsOneOrAll() throws Exception {
		Friend first = host("Friend 1"), second = join("Friend 2");
		await(() -> ConnectionManager.getInstance().connections.size() == 2
				&& activity.findViewById(R.id.toolbar_connected).isShown());
		screen.tap(R.id.toolbar_connected, R.id.btn_manage_connection);
		ListView list = activity.findViewById(android.R.id.list);
		for (int i = 0; i < 2; i++) {
			TextView name = list.getChildAt(i).findViewById(android.R.id.text1);
			assertEquals("Friend " + (i + 1), name.getText().toString());
			// Each name is tinted with the palette entry at its friend's id, 2 and 3.
			assertEquals(AppState.PaletteStore.getPalette()[i + 2], name.getCompoundDrawableTintList().getDefaultColor());
		}
		TextView code = activity.findViewById(R.id.msg_device_code);
		assertTrue(Screen.belowTheBar(code));
		assertEquals(CoopManager.deviceCode, code.getText().toString());
		list.getChildAt(0).findViewById(R.id.btn_disconnect).performClick();
		// -1 means the host closed that friend's socket.
		assertEquals(-1, first.in.read());
		await(() -> list.getChildCount() == 1);
		((ViewGroup) list.getParent()).getChildAt(2).performClick(); // Disconnect all
		await(() -> activity.findViewById(android.R.id.list) == null);
		assertEquals(-1, second.in.read());
		assertFalse(ConnectionManager.isActive());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_more).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.toolbar_connected).getVisibility());
		// Disconnecting all ends the session, restores the normal toolbar and shows the
		// disconnected toast.
		assertEquals(activity.getString(R.string.msg_disconnected), ShadowToast.getTextOfLatestToast());
	}

	/** A friend's tablet speaking the protocol on one socket, after the handshake. */
	private class Friend {
		final DataInputStream in;
		final DataOutputStream out;
		/**
		 * The handshake read back from the tablet.
		 */
		final Handshake peer = new Handshake();
		/**
		 * Set only by join, from the page the host sends first.
		 */
		Bitmap page;

		/**
		 * Writes this side's handshake first, then reads the tablet's.
		 */
		Friend(Socket socket, String name, int id) throws IOException {
			open.add(socket);
			socket.setSoTimeout(10000);
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
			Handshake self = new Handshake();
			self.deviceName = name;
			self.id = id;
			self.write(out);
			peer.read(in);
		}

		void sendLine(int y) throws IOException {
			PolylineElement line = new PolylineElement();
			line.strokeWidth = 20;
			line.color = Color.RED;
			line.width = (short) CanvasView.canvasSize.x;
			line.height = (short) CanvasView.canvasSize.y;
			// Three points as x,y pairs: from the left edge to the right edge at y, with the last
			// point repeated.
			line.points = new short[]{0, (short) y, line.width, (short) y, line.width, (short) y};
			out.write(102);
			line.write(out);
			out.flush();
		}
	}

	/** This tablet hosts: the group forms and the first friend joins. */
	private Friend host(String name) throws Exception {
		// As group owner, the tablet listens on 4545 for friends.
		wifiConnected(true);
		return join(name);
	}

	private Friend join(String name) throws Exception {
		Socket socket = null;
		// Retries every 10 ms until the tablet listens; after about 500 refusals the error is
		// rethrown.
		for (int i = 0; socket == null; i++) {
			try {
				socket = new Socket(InetAddress.getLoopbackAddress(), 4545);
			} catch (ConnectException e) {
				if (i > 500) throw e;
				Thread.sleep(10);
			}
		}
		// A joining friend sends id 0; the host assigns the real one.
		Friend friend = new Friend(socket, name, 0);
		// The host first sends its page: code 100, then the bitmap.
		assertEquals(100, friend.in.read());
		friend.page = IoUtils.readBitmap(friend.in);
		return friend;
	}

	private void wifiConnected(boolean owner) {
		WifiP2pInfo info = new WifiP2pInfo();
		info.groupFormed = true;
		info.isGroupOwner = owner;
		info.groupOwnerAddress = InetAddress.getLoopbackAddress();
		// The info is stored for CoopManager's channel before the broadcast tells the app that the
		// connection changed.
		shadowOf(activity.getSystemService(WifiP2pManager.class)).setConnectionInfo(CoopManager.channel, info);
		activity.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
				.putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
						NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true)));
		// Lets the app's receiver and the work it posts run.
		Screen.idle();
	}

	private void stroke() {
		View canvas = activity.findViewById(R.id.canvas);
		// A drag from (10,10) to (90,90) makes one stroke.
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 90, 90, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 90, 90, 0));
		Screen.idle();
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 1000 rounds of idle and a 10 ms sleep, about ten seconds, before failing.
		for (int i = 0; i < 1000; i++) {
			Screen.idle();
			if (done.getAsBoolean()) return;
			Thread.sleep(10);
		}
		fail();
	}
}
