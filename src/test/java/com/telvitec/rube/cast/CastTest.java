/*
 * Drives casting end to end under Robolectric. A fake media route is added and picked from the
 * cast chooser, then the started CastService is built by hand. Every message the app sends to the
 * receiver is captured in `sent` through the `Cast.receiver` hook. Tests check those JSON
 * messages, fetch the page PNG over HTTP on port 8032, and upgrade a plain socket to a WebSocket
 * to read and write binary frames. The last steps check that stopping from the notification closes
 * the port. Helpers pump the paused main looper between steps, because the app posts work there
 * while its servers answer on their own threads.
 */
package com.telvitec.rube.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.media.MediaRouter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.telvitec.rube.MainActivity;
import com.telvitec.rube.R;
import com.telvitec.rube.cast.session.SocketCastThread;
import com.telvitec.rube.dialog.Screen;
import com.telvitec.rube.model.PolylineElement;
import com.telvitec.rube.util.EventBus;
import com.telvitec.rube.view.CanvasView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPendingIntent;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CastTest {
	/**
	 * Namespace used by the last test to hand the app a message as if it came from the receiver.
	 */
	private static final String NS = "urn:x-cast:com.telvitec.rube.cast";
	/**
	 * Every message the app sends to the receiver, in send order; the lambda set in addRoute fills
	 * it.
	 */
	private final List<String> sent = new ArrayList<>();
	/**
	 * Set by startCast or by the last test. closePort destroys it only while CastService.running,
	 * so a test that already destroyed it is not destroyed twice.
	 */
	private ServiceController<CastService> service;
	private Socket socket;

	@After
	public void closePort() throws IOException {
		// Closing the client and a still-running service frees port 8032 before the next test; the
		// rotate test shows that destroying the service closes that port.
		if (socket != null) socket.close();
		if (CastService.running) service.destroy();
	}

	private static void idle() {
		// Runs the main-looper tasks that are due within the next second, including delayed ones.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 500 times at 20 ms, about ten seconds, idling the main looper each round so
		// results posted there by worker threads land; the final assert fails the test if the
		// condition never held.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static void touch(View v, int action, float x, float y) {
		// Down time, event time and meta state are all 0; only the action and position matter to
		// the views.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		v.dispatchTouchEvent(event);
		event.recycle();
	}

	private MediaRouter.RouteInfo addRoute() {
		// Sends each outgoing cast message into `sent` instead of to a device; the namespace is
		// dropped.
		Cast.receiver = (namespace, message) -> sent.add(message);
		// The route's control category is the cast one, so the app's cast button and chooser offer
		// it.
		return MediaRouter.getInstance(RuntimeEnvironment.getApplication())
				.addRoute("Living room", "TV", CastMediaControlIntent.categoryForCast("YOUR_CAST_APP_ID"));
	}

	/** More → Cast → the offered device; the system's part, creating the service, is done here. */
	private MainActivity startCast(Screen screen) {
		MainActivity activity = screen.activity;
		addRoute();
		// Lets the route's addition reach the app, so the More panel's cast button is enabled.
		idle();
		screen.open(R.id.toolbar_more);
		View castButton = activity.findViewById(R.id.btn_cast);
		assertTrue(castButton.isEnabled());
		screen.press(castButton);
		ListView list = activity.findViewById(android.R.id.list);
		// The chooser's first row must be the route added above.
		assertEquals("Living room", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
		shadowOf(list).performItemClick(0);
		idle();
		// Robolectric only records startService, so the service is built and created here from the
		// very intent the app sent.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(CastService.class.getName(), started.getComponent().getClassName());
		service = Robolectric.buildService(CastService.class, started).create();
		// Lets the service's start-up work on the main looper run, so the receiver launch messages
		// reach `sent`.
		idle();
		return activity;
	}

	private static void stroke(MainActivity activity) {
		View canvas = activity.findViewById(R.id.canvas);
		// A drag from (100,100) through (150,150) to (200,200) makes one stroke.
		touch(canvas, MotionEvent.ACTION_DOWN, 100, 100);
		touch(canvas, MotionEvent.ACTION_MOVE, 150, 150);
		touch(canvas, MotionEvent.ACTION_UP, 200, 200);
		idle();
	}

	/** A WebSocket client on /socket, returned once the server reads from it. */
	private DataInputStream openSocket() throws Exception {
		// Threads alive before connecting, so the wait below counts only a ChannelListener thread
		// started after this connection.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		socket = new Socket("127.0.0.1", 8032);
		// A ten-second read timeout makes a missing frame fail the test instead of hanging it.
		socket.setSoTimeout(10000);
		// A minimal upgrade request with a fixed key, so the expected Accept header is fixed too.
		socket.getOutputStream().write(("GET /socket HTTP/1.1\r\nHost: 127.0.0.1:8032\r\nUpgrade: websocket\r\n"
				+ "Connection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n\r\n").getBytes());
		InputStream in = socket.getInputStream();
		StringBuilder head = new StringBuilder();
		while (head.indexOf("\n\r\n") < 0) head.append((char) in.read());
		assertTrue(head.toString(), head.toString().startsWith("HTTP/1.1 101"));
		// The Accept header must be the last header and match the value the WebSocket standard
		// derives from the key sent above.
		assertTrue(head.toString().endsWith("\r\nSec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n\r\n"));
		waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> t.getName().equals("ChannelListener") && !before.contains(t)));
		// Wraps the same stream, so the next read starts at the first frame.
		return new DataInputStream(in);
	}

	/**
	 * Writes one client frame as the WebSocket standard requires: FIN plus binary opcode (0x82),
	 * the mask bit set on the length byte, the four mask bytes, then the payload with each byte
	 * XORed by mask[i % 4].
	 */
	private void sendMasked(byte[] payload) throws IOException {
		OutputStream out = socket.getOutputStream();
		byte[] mask = {0x11, 0x22, 0x33, 0x44};
		out.write(0x82);
		// Up to 125 bytes fit the 7-bit field; 126 means a 16-bit big-endian length follows. For
		// example, 204 bytes are sent as 0xFE, 0x00, 0xCC.
		if (payload.length < 126) {
			out.write(0x80 | payload.length);
		} else {
			out.write(0x80 | 126);
			out.write(payload.length >> 8);
			out.write(payload.length);
		}
		out.write(mask);
		for (int i = 0; i < payload.length; i++) out.write(payload[i] ^ mask[i % 4]);
	}

	@Test
	public void castsThePageAndStrokesFromMore() throws Exception {
		Screen screen = new Screen();
		// Drawing before casting puts ink on the page, which the red-pixel check below relies on.
		stroke(screen.activity);
		MainActivity activity = startCast(screen);

		// once the receiver app has launched it has the page, and the saved rotation
		assertTrue(sent.contains("{\"type\":2,\"rotate\":false}"));
		// The first type-0 message carries the page url and its width.
		JSONObject status = new JSONObject(sent.stream().filter(m -> m.startsWith("{\"type\":0")).findFirst().get());
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8032"
				+ new URL(status.getString("url")).getPath()).openConnection();
		assertEquals("image/png", connection.getContentType());
		Bitmap page = BitmapFactory.decodeStream(connection.getInputStream());
		assertEquals(status.getInt("w"), page.getWidth());
		int[] pixels = new int[page.getWidth() * page.getHeight()];
		page.getPixels(pixels, 0, page.getWidth(), 0, 0, page.getWidth(), page.getHeight());
		boolean red = false;
		// Any strongly red, weakly blue pixel counts as the stroke's ink.
		for (int pixel : pixels) red |= Color.red(pixel) > 200 && Color.blue(pixel) < 60;
		assertTrue(red);

		DataInputStream in = openSocket();
		// A stroke drawn after the socket opens must be pushed to it.
		stroke(activity);
		int head, type;
		// Reads server frames, which are unmasked, in either length form, skipping frames until
		// one whose payload starts with int 2; that frame must be FIN binary.
		do {
			head = in.readUnsignedByte();
			int length = in.readUnsignedByte();
			byte[] payload = new byte[length == 126 ? in.readUnsignedShort() : length];
			in.readFully(payload);
			type = ByteBuffer.wrap(payload).getInt();
		} while (type != 2);
		assertEquals(0x82, head);
	}

	@Test
	public void rotateAndStopFromTheCastControls() throws Exception {
		Screen screen = new Screen();
		MainActivity activity = startCast(screen);
		// This toolbar button is shown while casting and gone once the service ends.
		View castButton = activity.findViewById(R.id.toolbar_cast);
		assertEquals(View.VISIBLE, castButton.getVisibility());
		screen.open(R.id.toolbar_cast);
		assertEquals("Living room", ((TextView) activity.findViewById(R.id.txt_client_name)).getText().toString());

		screen.press(activity.findViewById(R.id.btn_rotate));
		// Rotate flips the saved false to true, sends it, and stores it under last_rotation.
		assertEquals("{\"type\":2,\"rotate\":true}", sent.get(sent.size() - 1));
		assertTrue(activity.getSharedPreferences("cast_prefs", 0).getBoolean("last_rotation", false));

		Notification notification = shadowOf(service.get()).getLastForegroundNotification();
		ShadowPendingIntent content = shadowOf(notification.contentIntent);
		// The content intent must update in place and must not carry the multiple-task flag.
		assertEquals(PendingIntent.FLAG_UPDATE_CURRENT, content.getFlags());
		assertEquals(0, content.getSavedIntent().getFlags() & Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		// The notification's first action stops casting: the service stops itself, and the test
		// then destroys it as the system would.
		notification.actions[0].actionIntent.send();
		idle();
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		idle();
		assertEquals(View.GONE, castButton.getVisibility());
		// A refused connection proves the server on 8032 has closed.
		try {
			new Socket("127.0.0.1", 8032).close();
			fail();
		} catch (ConnectException expected) {
		}
	}

	@Test
	public void socketChannelAnswersTheReceiverAfterItsFirstLine() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the call to the development server
		// The channel should start listening on 8055; the loop below retries until a connection
		// succeeds.
		SocketCastThread channel = new SocketCastThread(new CastService());
		waitFor(() -> {
			try {
				// The socket is kept in the field so closePort closes it.
				if (socket == null) socket = new Socket("127.0.0.1", 8055);
			} catch (IOException e) {
				// not listening yet
			}
			return socket != null;
		});
		socket.setSoTimeout(10000);
		// Only the first request line is sent; the channel must answer after that line alone.
		socket.getOutputStream().write("GET /receiver HTTP/1.1\r\n".getBytes());
		channel.send("hi");
		InputStream in = socket.getInputStream();
		// An unmasked text frame: 0x81 is FIN plus text, then length 2, then the first byte of
		// "hi".
		assertEquals(0x81, in.read());
		assertEquals(2, in.read());
		assertEquals('h', in.read());
		channel.disconnect();
	}

	@Test
	public void receiverContentBecomesEvents() throws Exception {
		// A known all-blue 200x100 shared page lets the image fetched at the end be checked by
		// colour.
		CanvasView.canvasSize.set(200, 100);
		CanvasView.sharedBitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.RGB_565);
		CanvasView.sharedBitmap.eraseColor(Color.BLUE);
		CastRouteManager.getInstance();
		addRoute().select();
		idle();
		// Built without an intent, unlike in startCast.
		service = Robolectric.buildService(CastService.class).create();
		idle();
		Map<Integer, Object> events = new HashMap<>();
		// Records the last data posted for event ids 19, 20 and 21.
		EventBus.register((event, data) -> events.put(event, data), 19, 20, 21);

		openSocket();
		// 200 bytes of points: the frame length takes the 16-bit form
		PolylineElement element = new PolylineElement();
		// Layer 7 goes out but 0 must come back, so the app does not keep the sender's layer.
		element.layer = 7;
		element.points = new short[100];
		// A nonzero marker checks that the points arrive in place.
		element.points[3] = 4;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The leading int is the message type; 2 marks an element.
		out.writeInt(2);
		element.write(out);
		sendMasked(bytes.toByteArray());
		// Type 5 with the int 3, expected back as event 20 with data 3.
		sendMasked(new byte[]{0, 0, 0, 5, 0, 0, 0, 3});
		waitFor(() -> events.containsKey(20));
		assertEquals(0, ((PolylineElement) events.get(21)).layer);
		assertEquals(4, ((PolylineElement) events.get(21)).points[3]);
		assertEquals(3, events.get(20));

		// Delivers a receiver message naming the latest image url; the app fetches the image and
		// posts the bitmap as event 19, whose centre must be the blue set above.
		Cast.send(NS, "{\"url\":\"http://127.0.0.1:8032/img/latest\"}");
		waitFor(() -> events.containsKey(19));
		Bitmap image = (Bitmap) events.get(19);
		assertEquals(Color.BLUE, image.getPixel(image.getWidth() / 2, image.getHeight() / 2));
	}
}
