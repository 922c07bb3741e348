/*
 * Items are drawn in list order over a white RGB_565 bitmap, and their estimated sizes are summed
 * against a KB budget. When a new item does not fit, the oldest items are painted into the bitmap
 * and released, so they stay visible but leave the history. resize creates the bitmap and canvas
 * that setBase, add and drawTo draw on. Each change posts event 8; events 21, 20 and 19 add an
 * item, undo one, or shut the connection down.
 */
package com.telvitec.rube.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.telvitec.rube.coop.ConnectionManager;
import com.telvitec.rube.model.DrawElement;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Keeps recent drawing steps as undoable items over a base bitmap.
 */
public class UndoHistory implements EventBus.Listener {

	private final LinkedList<DrawElement> items = new LinkedList<>();
	/**
	 * Count of items with local set; canUndo is true only while it is above zero.
	 */
	private int localCount;
	/**
	 * Budget in KB for items; it starts at the default cache size and resize lowers it by the
	 * bitmap's own size.
	 */
	private int maxKb;
	private int usedKb;
	private Bitmap bitmap;
	private Canvas canvas;

	public UndoHistory() {
		maxKb = IoUtils.getDefaultCacheSize();
	}

	public void setBase(Bitmap bitmap) {
		clear();
		if (bitmap != null && this.canvas != null) {
			ViewUtils.drawFitted(canvas, bitmap);
		}
	}

	public void drawTo(Canvas canvas) {
		ViewUtils.drawFitted(canvas, bitmap);
		for (DrawElement item : items) {
			item.draw(canvas);
		}
	}

	public void add(DrawElement item) {
		int freeKb = maxKb - usedKb;
		int itemSize = item.estimateSizeKb();
		// Evicts oldest first until the new item fits. With maxKb 1000, usedKb 950 and a 120 KB
		// item, only 50 KB are free, so old items go until at least 120 KB are free; if the list
		// empties first, the item is added anyway.
		if (freeKb < itemSize) {
			Iterator<DrawElement> it = items.iterator();
			while (freeKb < itemSize && it.hasNext()) {
				DrawElement curItem = it.next();
				curItem.draw(canvas);
				curItem.release();
				it.remove();
				int sizeOfItem = curItem.estimateSizeKb();
				freeKb += sizeOfItem;
				usedKb -= sizeOfItem;

				// localCount must track the number of local items.
				if (curItem.local) {
					localCount--;
				}
			}
			System.gc();
		}
		usedKb += itemSize;
		items.addLast(item);
		if (item.local) {
			localCount++;
		}
		EventBus.post(8);
	}

	public boolean resize(int newWidth, int newHeight) {
		if (bitmap != null) {
			// A same size or a swapped-orientation size keeps the current content and returns
			// false.
			if ((bitmap.getWidth() == newWidth && bitmap.getHeight() == newHeight)
				|| (bitmap.getWidth() == newHeight && bitmap.getHeight() == newWidth)) {
				return false;
			}
			bitmap.recycle();
		}
		clear();
		bitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.RGB_565);
		canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		maxKb = IoUtils.getDefaultCacheSize() - bitmap.getAllocationByteCount() / 1024;
		usedKb = 0;
		return true;
	}

	/**
	 * Searches from newest to oldest. local=true removes the newest local item on any layer.
	 * local=false removes the newest received item on the given layer. Returns false if none
	 * matches.
	 */
	public boolean undo(boolean local, int layer) {
		ListIterator<DrawElement> it = items.listIterator(items.size());
		while (it.hasPrevious()) {
			DrawElement item = it.previous();
			if (item.local == local && (local || item.layer == layer)) {
				it.remove();
				usedKb -= item.estimateSizeKb();
				if (local) {
					localCount--;
				}
				item.release();
				System.gc();
				EventBus.post(8);
				return true;
			}
		}
		return false;
	}

	public boolean canUndo() {
		return localCount > 0;
	}

	public void clear() {
		for (DrawElement item : items) {
			item.release();
		}
		items.clear();
		localCount = 0;
		usedKb = 0;
		System.gc();
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.eraseColor(Color.WHITE);
		}
		EventBus.post(8);
	}

	@Override
	public void onEvent(int event, Object data) {
		switch (event) {
			case 21:
				add((DrawElement) data);
				break;
			case 20:
				// data must be a boxed Integer layer; only a received item on that layer is
				// undone.
				int layer = (int) data;
				undo(false, layer);
				break;
			case 19:
				if (ConnectionManager.isActive()) {
					ConnectionManager.getInstance().shutdown();
				}
				break;
		}
	}
}
