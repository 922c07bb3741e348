/*
 * A foreground service that waits for a new image to appear in MediaStore under a configured
 * directory and turns it into the current book page. onCreate snapshots the existing image paths,
 * registers the observer and a stop receiver, and shows an ongoing notification whose tap
 * broadcasts the stop action. The first unseen image file goes to handleNewScreenshot. There it is
 * moved or copied to BookManager's page file and decoded off the main thread. The bitmap is then
 * handed to CanvasView, MainActivity is relaunched and the service stops itself. ScreenshotPlugin
 * is told the running state on create and on destroy.
 */
package com.telvitec.rube;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.telvitec.rube.book.BookManager;
import com.telvitec.rube.prefs.ScreenshotPrefs;
import com.telvitec.rube.util.EventBus;
import com.telvitec.rube.util.IoUtils;
import com.telvitec.rube.view.CanvasView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.HashSet;
import java.util.Set;

public class ScreenshotService extends Service {
    /**
     * Set by the first handled image. A later detection while it is set stops the service instead
     * of adding another page.
     */
    private boolean capturing;
    private ScreenshotObserver observer;

    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            context.stopService(new Intent(context, ScreenshotService.class));
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        capturing = false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        File directory = ScreenshotPrefs.directoryFor(prefs.getString("screenshot_dir", ""));
        directory.mkdirs();

        // The observer reads the existing paths in its constructor, before it is registered.
        // Images already present therefore never count as new.
        observer = new ScreenshotObserver(directory);
        this.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, "screenshot_channel");
        } else {
            builder = new Notification.Builder(this);
        }

        // Registered before the notification is shown. Tapping the notification broadcasts the
        // same action, limited to this package by setPackage, and stopReceiver catches it.
        this.registerReceiver(stopReceiver, new IntentFilter("com.telvitec.ps.STOP_SCREENSHOT"));
        startForeground(11, builder.setSmallIcon(R.drawable.ic_stroke).setContentTitle(getString(R.string.msg_screenshot_notification))
                .setContentText(getString(R.string.msg_touch_to_cancel)).setContentIntent(
                        PendingIntent.getBroadcast(this, 0, new Intent("com.telvitec.ps.STOP_SCREENSHOT")
                                .setPackage(getPackageName()), 0)).setOngoing(true)
                                .setTicker(getText(R.string.lbl_screenshot_ticker)).build());
        ScreenshotPlugin.broadcastState(this, true);
    }

    @Override
    public void onDestroy() {
        // Undoes both registrations made in onCreate, then reports the stopped state.
        this.getContentResolver().unregisterContentObserver(this.observer);
        this.unregisterReceiver(this.stopReceiver);
        ScreenshotPlugin.broadcastState(this, false);
        super.onDestroy();
    }

    /**
     * The suffix test is case-sensitive, so a path ending in .PNG is rejected.
     */
    static boolean isImageFile(String path) {
        String[] imageExtensions = {".png", ".jpg", ".jpeg"};
        for (String e : imageExtensions) {
            if (path.endsWith(e)) {
                return true;
            }
        }
        return false;
    }

    void handleNewScreenshot(final File screenshot) {
        if (capturing) {
            stopSelf();
            return;
        }
        capturing = true;
        
        // addPage runs before getCurrentPageFile, so target is the file of the page just added.
        BookManager.addPage();
        final File target = BookManager.getCurrentPageFile();
        
        // A rename is tried first. If it returns false, the bytes are copied with
        // FileChannel.transferTo, and any copy error is only logged.
        if (!screenshot.renameTo(target)) {
            FileInputStream input = null;
            FileOutputStream output = null;
            try {
                input = new FileInputStream(screenshot);
                output = new FileOutputStream(target);

                FileChannel inChannel = input.getChannel();
                FileChannel outChannel = output.getChannel();

                inChannel.transferTo(0, inChannel.size(), outChannel);
            } catch (IOException e) {
                Logger.logError(e);
            } finally {
                IoUtils.closeQuietly(input);
                IoUtils.closeQuietly(output);
            }
        }

        new AsyncTask<Void, Void, Bitmap>() {
            protected Bitmap decodeBitmap(Void... params) {
                Bitmap bitmap;

                // Decoding returns null while the file is unreadable. Up to three tries run, with
                // a one-second sleep after each null, then a final try follows. That makes at most
                // four decodes over about three seconds, and the result may still be null.
                for (int attempt = 0; attempt < 3; attempt += 1) {
                    bitmap = BitmapFactory.decodeFile(target.getAbsolutePath());

                    if (bitmap != null) {
                        return bitmap;
                    } else {
                        try {
                            Thread.sleep(1000);
                        } catch(InterruptedException e) {
                            Logger.logError(e);
                        }
                    }
                }

                return BitmapFactory.decodeFile(target.getAbsolutePath());
            }

            // Runs on the main thread through onPostExecute. setBase receives the bitmap even when
            // it is null, while sharedBitmap keeps its previous value in that case.
            protected void showBitmap(Bitmap bitmap) {
                CanvasView.history.setBase(bitmap);

                if (bitmap != null) {
                    CanvasView.sharedBitmap = bitmap;
                }

                // NEW_TASK is needed to start an activity from a service context. CLEAR_TASK
                // together with it replaces any existing task of MainActivity.
                ScreenshotService.this.startActivity(
                        new Intent(ScreenshotService.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                EventBus.post(22);
                ScreenshotService.this.stopSelf();
            }

            @Override
            protected Bitmap doInBackground(Void... args) {
                return decodeBitmap(args);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                showBitmap(result);
            }
        }.execute();

        // Runs right after the decode task is started, not after it finishes, and deletes the
        // MediaStore row for the original path.
        getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data = ?",
                new String[] { screenshot.getAbsolutePath() });
    }

    private class ScreenshotObserver extends ContentObserver {
        private final File directory;
        /**
         * Paths present when the observer was built. It is never added to later.
         */
        private final Set<String> knownPaths;

        public ScreenshotObserver(File directory) {
            // The Handler binds to the looper of the creating thread, the service's main thread,
            // so onChange and handleNewScreenshot run there.
            super(new Handler());
            this.directory = directory;
            this.knownPaths = new HashSet<>();
            Cursor cursor = this.queryImages();

            while (cursor.moveToNext()) {
                knownPaths.add(cursor.getString(0));
            }

            cursor.close();
        }

        /**
         * Selects the _data path of each image whose path starts with the directory, using LIKE
         * with a trailing %.
         */
        private Cursor queryImages() {
            return getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_data"},
            "_data LIKE ?", new String[]{this.directory.getAbsolutePath() + "%"}, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // The uri is ignored, and every change re-queries the whole directory. At most one new
            // file is handled per call, and the cursor is closed before it is handed off.
            Cursor cursor = this.queryImages();

            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (TextUtils.isEmpty(path) || !ScreenshotService.isImageFile(path) || this.knownPaths.contains(path)) {
                    continue;
                }

                File file = new File(path);
                if (file.exists() && file.isFile()) {
                    cursor.close();
                    handleNewScreenshot(file);
                    return;
                }
            }

            cursor.close();
        }
    }
}
