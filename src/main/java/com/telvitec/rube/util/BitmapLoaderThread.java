/*
 * Loads bitmaps by integer id on its own background looper and hands them to targets on the thread
 * that constructed it. Callers bind targets to ids with setKey, which either delivers a cached
 * bitmap at once or delivers null and queues a load. The loader thread calls load and posts the
 * result back to putBitmap, which caches it and delivers it to every target still bound to that
 * id. Per-id reference counts decide which entries eviction may drop, oldest first. Message codes
 * are the ids themselves, with -1 reserved for shutdown.
 */
package com.telvitec.rube.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.telvitec.rube.Logger;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

public abstract class BitmapLoaderThread<T> extends HandlerThread implements Handler.Callback {

    protected boolean stopped = false;

    /**
     * The number of ids lruOrder should hold; putBitmap trims the order when it grows beyond this.
     */
    private final int maxSize;
    protected final BitmapFactory.Options options;

    /**
     * Sentinel returned by cache lookups for absent ids, so an absent entry can be told apart from
     * a stored null, which marks a failed load.
     */
    private final Bitmap placeholder;

    private final Handler uiHandler;
    private final Handler loadHandler;

    private final SparseArray<Bitmap> cache = new SparseArray<>();
    /**
     * Weak keys let targets be garbage-collected without being unbound; refCounts holds how many
     * targets are bound to each id.
     */
    private final Map<T, Integer> mapping = new WeakHashMap<>();
    private final SparseIntArray refCounts = new SparseIntArray();
    /**
     * Ids ordered from least to most recently bound; eviction walks it from the front.
     */
    private final LinkedList<Integer> lruOrder = new LinkedList<>();

    public BitmapLoaderThread(String name, int maxSize) {
        super(name);

        this.maxSize = maxSize;

        // This handler is created on the constructing thread, so that thread needs a Looper, and
        // all results are posted there.
        uiHandler = new Handler();

        // The thread must be started before getLooper can return the looper that the load handler
        // runs on.
        start();

        loadHandler = new Handler(getLooper(), this);

        placeholder = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);

        options = new BitmapFactory.Options();
    }

    /**
     * Walks the order oldest first and drops only ids that no target references, until amount
     * entries have been counted. Recycled bitmaps always count, and stored nulls count only when
     * deleteNulls is set. Ids with no cache entry leave the order without counting.
     */
    private void evictCache(int amount, boolean deleteNulls) {
        for (Iterator<Integer> iter = lruOrder.iterator(); iter.hasNext() && amount > 0; ) {
            int id = iter.next();
            if (refCounts.get(id) <= 0) {
                iter.remove();
                Bitmap cached = cache.get(id, placeholder);
                cache.remove(id);
                if (!placeholder.equals(cached)) {
                    if (cached != null) {
                        amount--;
                        cached.recycle();
                    } else if (deleteNulls) {
                        amount--;
                    }
                }
            }
        }
    }

    public void shutdown() {
        if (!stopped) {
            stopped = true;
            // Drops pending loads; the -1 message then recycles every cached bitmap and quits the
            // looper.
            loadHandler.removeCallbacksAndMessages(null);
            loadHandler.sendEmptyMessage(-1);
        }
    }

    abstract void deliver(T target, Bitmap bitmap);

    /**
     * Reached on the UI thread through the post in handleMessage. After shutdown, the result is
     * recycled instead of cached.
     */
    synchronized void putBitmap(int id, Bitmap bitmap) {
        if (stopped) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            return;
        }

        // For example, with maxSize 16 and 18 ids in the order, up to two unreferenced entries are
        // evicted before the new one is added.
        if (lruOrder.size() > maxSize) {
            evictCache(lruOrder.size() - maxSize, true);
        }

        cache.put(id, bitmap);
        // A load can end after its id lost its references and left the order, as in fast
        // scrolling; the id goes back at the newest end so its bitmap can still be evicted.
        if (!lruOrder.contains(id)) {
            lruOrder.add(id);
        }

        // Every target still bound to this id receives the bitmap, which is null after a failed
        // load.
        for (Map.Entry<T, Integer> entry : mapping.entrySet()) {
            if (entry.getValue() != null && entry.getValue().equals(id)) {
                deliver(entry.getKey(), bitmap);
            }
        }
    }

    /**
     * Binds target to key, or unbinds it when key is null; setting the same key again does
     * nothing.
     */
    public synchronized void setKey(T target, Integer key) {
        Integer previous = mapping.get(target);
        if (!Objects.equals(previous, key)) {
            mapping.put(target, key);

            if (previous != null) {
                int prevCount = refCounts.get(previous) - 1;
                // When no target needs the previous id any more, its pending load is cancelled;
                // the count never drops below zero.
                if (prevCount <= 0) {
                    prevCount = 0;
                    loadHandler.removeMessages(previous);
                }

                refCounts.put(previous, prevCount);
            }

            if (key != null) {
                refCounts.put(key, refCounts.get(key) + 1);

                Bitmap cached = cache.get(key, placeholder);
                // If the key is not cached, the target is cleared with null and a load is sent at
                // once. A stored null counts as cached and is delivered as it is, so a failed load
                // is not retried here.
                if (placeholder.equals(cached)) {
                    deliver(target, null);
                    loadHandler.sendEmptyMessage(key);
                } else {
                    deliver(target, cached);
                }

                // Moves the key to the newest end of the order.
                lruOrder.remove(key);
                lruOrder.add(key);
            }
        }
    }

    /**
     * Queues a load for an uncached id after 500 ms, first evicting up to two unreferenced bitmaps
     * to make room. Ids already cached, including failed ones, are skipped.
     */
    synchronized void scheduleLoad(final int id) {
        if (stopped)
            return;

        Bitmap bitmap = cache.get(id, placeholder);

        if (!placeholder.equals(bitmap))
            return;

        evictCache(2, false);

        loadHandler.sendEmptyMessageDelayed(id, 500);
    }

    abstract Bitmap load(int id);

    @Override
    public final boolean handleMessage(Message msg) {
        if (msg.what == -1) {
            for (int i = cache.size() - 1; i >= 0; --i) {
                Bitmap bitmap = cache.valueAt(i);
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
            quit();
        } else {
            final int what = msg.what;

            Bitmap bitmap = null;

            try {
                bitmap = load(what);
            } catch (OutOfMemoryError e) {
                Logger.logError(e);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        scheduleLoad(what);
                    }
                });
                return true;
            } catch (Exception e) {
                // A failed load is delivered as a null bitmap
            }

            final Bitmap result = bitmap;

            // The result, which may be null, goes back to putBitmap on the UI thread.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    putBitmap(what, result);
                }
            });
        }
        return true;
    }
}
