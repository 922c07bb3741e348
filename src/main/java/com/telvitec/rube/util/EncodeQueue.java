/*
 * Runs file decodes, page saves and ordered replies one after another on a single shared
 * background thread. A message with what -2 decodes an image file into a request and replies to
 * the current handler. A message with what -1 carries a prebuilt reply, forwarded only after
 * everything queued before it has run. Any other what is a page index whose bitmap is saved as
 * PNG. Replies use the caller's order number as their what.
 */
package com.telvitec.rube.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Pair;

import com.telvitec.rube.Logger;
import com.telvitec.rube.book.BookManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class EncodeQueue extends HandlerThread implements Handler.Callback {

    /**
     * Single shared instance; getInstance creates it on the first call, and later calls only
     * replace the reply handler.
     */
    private static EncodeQueue instance = null;

    private final Handler queue;
    private Handler handler;

    private EncodeQueue(Handler handler) {
        super("CanvasEncodeQueue");

        this.handler = handler;

        start();
        queue = new Handler(getLooper(), this);
    }

    public static EncodeQueue getInstance(Handler handler) {
        if (instance == null) {
            instance = new EncodeQueue(handler);
        } else {
            // Replies already wrapped by enqueueRequest keep the handler they were built with;
            // decode replies go to whichever handler is set when the decode finishes.
            instance.handler = handler;
        }
        return instance;
    }

    /**
     * Wraps the reply to the handler so that it arrives only after work queued earlier on this
     * thread is done.
     */
    public void enqueueRequest(int order, EncodeRequest request) {
        Message msg = Message.obtain(handler, order, request);
        queue.obtainMessage(-1, msg).sendToTarget();
    }

    public void enqueueFile(int order, File file, EncodeRequest request) {
        // Only the newest pending file decode is kept; older ones that have not started yet are
        // dropped.
        queue.removeMessages(-2);
        request.file = file;
        queue.obtainMessage(-2, order, 0, request).sendToTarget();
    }

    public void enqueueSave(Bitmap bitmap) {
        // Keeps one pending save per page: a newer save for the same page index replaces an older
        // unprocessed one, and arg1 records the bitmap's generation id at this moment.
        int index = BookManager.getPageIndex();
        queue.removeMessages(index);
        Message.obtain(queue, index, bitmap.getGenerationId(), 0, Pair.create(BookManager.getCurrentPageFile(), bitmap)).sendToTarget();
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == -2) {
            EncodeRequest request = (EncodeRequest) msg.obj;

            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Reads the whole file into memory before decoding.
                IoUtils.copy(new FileInputStream(request.file), baos);

                byte[] data = baos.toByteArray();
                // A null decode throws on getWidth and is caught below, so it also ends as a null
                // bitmap.
                request.bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                // A bitmap of 2 pixels or fewer on either side is treated as no image.
                request.bitmap = request.bitmap.getWidth() > 2 && request.bitmap.getHeight() > 2 ? request.bitmap : null;

            } catch (Throwable t) {
                Logger.logError(t);
                request.bitmap = null;
            }

            Message.obtain(handler, msg.arg1, request).sendToTarget();
        } else if (msg.what == -1) {
            ((Message) msg.obj).sendToTarget();
        } else {
            Pair<File, Bitmap> pair = (Pair<File, Bitmap>) msg.obj;
            Bitmap bmp = pair.second;
            // Skips the save if the bitmap has been modified since it was queued.
            if (bmp.getGenerationId() == msg.arg1) {
                File file = pair.first;

                FileOutputStream fos = null;

                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);

                    // Checked again after compressing, because the bitmap may have been modified
                    // while it was being compressed.
                    if (bmp.getGenerationId() == msg.arg1) {
                        byte[] data = baos.toByteArray();
                        fos = new FileOutputStream(file);
                        fos.write(data);
                    } else {
                        Logger.log("Generation id changed while compressing. Ignoring save");
                    }
                } catch (Throwable throwable) {
                    Logger.logError(throwable);
                } finally {
                    IoUtils.closeQuietly(fos);
                }
            } else {
                Logger.log("Generation id mismatch. Ignoring save");
            }
        }

        return true;
    }

    /**
     * Shared between caller and queue: enqueueFile sets file, the decode sets bitmap, and the
     * remaining fields are not touched here.
     */
    public static final class EncodeRequest {
        public int transition = 0;
        public boolean loaded = false;
        public boolean failed = false;
        public Bitmap bitmap = null;
        public CanvasDrawable drawable = null;
        File file = null;
    }
}
