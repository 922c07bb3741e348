/*
 * Runs a service for as long as casting to the route held by CastRouteManager lasts. On creation
 * it shuts down any active ConnectionManager session, starts an ImageServer, opens a CastChannel
 * to the route and subscribes to EventBus events. Drawing events redraw the served image and push
 * status JSON over the channel, and rotation events are saved and forwarded. A Handler reruns
 * run(), which paints a thumbnail of the shared canvas into the notification icon and promotes the
 * service to the foreground; after that first success, pending reruns are cancelled. The static
 * flags are shared with ImageServer's client threads and BitmapLoadTask.
 */
package com.telvitec.rube.cast;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;

import com.telvitec.rube.Logger;
import com.telvitec.rube.MainActivity;
import com.telvitec.rube.R;
import com.telvitec.rube.cast.session.CastChannel;
import com.telvitec.rube.cast.session.CastConnection;
import com.telvitec.rube.cast.session.SocketCastThread;
import com.telvitec.rube.coop.ConnectionManager;
import com.telvitec.rube.util.BitmapExtractor;
import com.telvitec.rube.util.EventBus;
import com.telvitec.rube.view.CanvasView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class CastService extends Service implements EventBus.Listener, Runnable {

    /**
     * running is true only between a successful onCreate and onDestroy. firstFrameSent flips once
     * per session, when the first image is delivered. lastRotation mirrors the saved
     * "last_rotation" preference.
     */
    public static boolean running = false;
    public static boolean firstFrameSent = false;
    public static boolean lastRotation = false;

    private ImageServer server;

    private Bitmap frameBitmap;
    private Canvas frameCanvas;

    private CastChannel session;
    private Notification notification;
    private Handler handler;

    private SharedPreferences prefs;
    private BitmapLoadTask loadTask;

    /**
     * Triggered by the notification's stop action, which broadcasts an intent limited to this
     * package.
     */
    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopSelf();
        }
    };

    /**
     * Returns at once while session is null, which is the case when onCreate found no route. Event
     * 22 redraws the served image and sends status JSON; 22 and 19 both end by scheduling run()
     * after 2000 ms, while 20, 21, 23 and 24 schedule it after 5000 ms. Each event queues another
     * rerun, and run clears them all once it succeeds.
     */
    @Override
    public void onEvent(int eventId, Object payload) {
        if (session == null) {
            return;
        }

        switch (eventId) {
            case 19:
                break;

            case 20:
            case 21:
            case 23:
            case 24:
                handler.postDelayed(this, 5000);
                return;

            case 22:
                server.drawFrame((Bitmap) payload);
                session.send(server.getStatusJson());
                break;

            case 26:
                try {
                    lastRotation = BitmapExtractor.toBoolean(payload, false);
                    // Saved before sending, so the next session's onCreate starts from this value.
                    prefs.edit().putBoolean("last_rotation", lastRotation).apply();
                    session.send(new JSONObject().put("type", 2)
                            .put("rotate", lastRotation).toString());
                } catch (JSONException e) {
                    Logger.logError(e);
                }
                return;

            default:
                return;
        }
        handler.postDelayed(this, 2000);
    }

    /**
     * Reads "url" from the command JSON and ignores a missing or empty one. Any running download
     * is cancelled first, so only the newest request posts its bitmap. Malformed JSON is logged,
     * not thrown.
     */
    public void loadImage(String commandJson) {
        try {
            String url = new JSONObject(commandJson).optString("url");
            if (!TextUtils.isEmpty(url)) {
                if (loadTask != null) {
                    loadTask.cancel(true);
                }

                loadTask = new BitmapLoadTask();
                loadTask.execute(url);
            }
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    /**
     * With includeImage, it replays events 22 and 26 through onEvent: a null frame redraws from
     * the shared canvas, and the status and rotation are resent. Otherwise it sends only a type 1
     * message with the current image URL.
     */
    public void sendState(boolean includeImage) {
        if (includeImage) {
            onEvent(22, null);
            onEvent(26, lastRotation);
        } else {
            try {
                String statusJson = new JSONObject()
                        .put("type", 1)
                        .put("url", server.getUrl())
                        .toString();
                session.send(statusJson);
            } catch (Exception e) {
                Logger.logError(e);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (ConnectionManager.isActive()) {
            ConnectionManager.getInstance().shutdown();
        }

        // The receiver, handler and server are created before the route check because onDestroy
        // uses all three even when the service stops at once for lack of a route.
        registerReceiver(stopReceiver, new IntentFilter("com.telvitec.rube.cast.STOP"));

        handler = new Handler();

        MediaRouter.RouteInfo route = CastRouteManager.getInstance().getRoute();
        server = new ImageServer(this);

        if (route == null) {
            stopSelf();
        } else {
            running = true;
            firstFrameSent = false;

            prefs = getSharedPreferences("cast_prefs", MODE_PRIVATE);
            lastRotation = prefs.getBoolean("last_rotation", false);
            EventBus.post(25);
            // The route is passed in as stored by CastRouteManager.connect.
            session = CastRouteManager.isLegacyRoute(route) ? new SocketCastThread(this)
                    : new CastConnection(route, this);

            try {
                server.start();
                // Events are registered only after the port binds. On a bind failure, stopSelf is
                // requested before any drawing event can reach this service.
                EventBus.register(this, 22, 26, 23, 24, 21, 20, 19);
            } catch (IOException e) {
                Logger.logError(e);
                stopSelf();
            }

            // The thumbnail is a square 80 dp wide, for example 240 px at density 3.0.
            int size = (int) (80 * getResources().getDisplayMetrics().density);
            frameBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
            frameCanvas = new Canvas(frameBitmap);

            // Android O and later require a notification channel id in the builder.
            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(this, "cast_channel")
                    : new Notification.Builder(this);
            notification = builder.setSmallIcon(R.drawable.ic_cast_off)
                    .setLargeIcon(frameBitmap)
                    .setContentTitle(getText(R.string.app_name))
                    .setContentText(getString(R.string.msg_casting_to, route.getName()))
                    .setContentIntent(PendingIntent.getActivity(this, 0,
                            new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT))
                    .addAction(R.drawable.ic_cancel, getText(R.string.lbl_stop_cast),
                            PendingIntent.getBroadcast(this, 0,
                                    new Intent("com.telvitec.rube.cast.STOP")
                                            .setPackage(getPackageName()), 0))
                    .build();

            // First attempt to draw the thumbnail and go to the foreground. If the shared canvas
            // bitmap does not exist yet, event-driven reruns try again.
            run();
        }
    }

    @Override
    public void onDestroy() {
        // Cleared first so that other classes reading the flag stop treating the cast as live
        // while teardown proceeds.
        running = false;

        if (session != null) {
            session.disconnect();
        }

        handler.removeCallbacks(this);
        EventBus.post(25);
        server.stop();
        EventBus.unregister(this);

        unregisterReceiver(stopReceiver);

        // Reselects the default route so the router's selection matches the stopped service.
        CastRouteManager.getInstance().clearRoute();

        if (frameBitmap != null) {
            frameBitmap.recycle();
        }
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        super.onDestroy();
    }

    /**
     * Scales so the shorter side of the shared bitmap fills the thumbnail and the longer side is
     * centred. For a 1200x800 source, minDimension is 800, ratio is 240/800 = 0.3, and the bitmap
     * is drawn at x = (800-1200)/2 = -200, y = 0, cropping 200 source pixels per side. Only a
     * successful draw leads to startForeground and cancels the queued reruns.
     */
    @Override
    public void run() {
        if (CanvasView.sharedBitmap != null && !frameBitmap.isRecycled()) {
            int minDimension = Math.min(CanvasView.sharedBitmap.getWidth(),
                    CanvasView.sharedBitmap.getHeight());
            float ratio = frameBitmap.getWidth() / (float) minDimension;
            frameCanvas.save(Canvas.MATRIX_SAVE_FLAG);
            frameCanvas.scale(ratio, ratio);
            frameCanvas.drawBitmap(CanvasView.sharedBitmap,
                    (minDimension - CanvasView.sharedBitmap.getWidth()) / 2,
                    (minDimension - CanvasView.sharedBitmap.getHeight()) / 2, null);
            frameCanvas.restore();

            startForeground(3, notification);
            handler.removeCallbacks(this);
        }
    }

    /**
     * Static, so it holds no reference to the service; results go out through EventBus. A failed
     * download or decode is logged and yields null. In that case event 19 is skipped, but the
     * first-frame flag is still set once.
     */
    static class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            try (InputStream input = new URL(params[0]).openConnection().getInputStream()) {
                return BitmapFactory.decodeStream(input);
            } catch (Exception e) {
                Logger.logError(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                EventBus.post(19, bitmap);
            }
            if (!firstFrameSent) {
                firstFrameSent = true;
                EventBus.post(25);
            }
        }
    }
}
