/*
 * Stand-in for DragSortListView (com.mobeta.android.dslv), which can't be had here: a row dragged
 * by its handle (child 0) is dropped where the finger leaves it, and while removing is enabled a
 * sideways fling removes a row.
 */
package com.mobeta.android.dslv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

public class DragSortListView extends ListView {

    public interface RemoveListener {
        void remove(int which);
    }

    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener dropListener;
    private RemoveListener removeListener;
    private boolean removeEnabled;
    private final GestureDetector detector;
    private final int slop;
    private View row;
    private int from;
    private float downX, downY;
    private boolean dragging, swiping, flung;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                flung = Math.abs(vx) > Math.abs(vy);
                return flung;
            }
        });
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        removeListener = listener;
    }

    public void setRemoveEnabled(boolean enabled) {
        removeEnabled = enabled;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        detector.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            from = pointToPosition((int) downX, (int) downY);
            row = from == INVALID_POSITION ? null : getChildAt(from - getFirstVisiblePosition());
            dragging = swiping = flung = false;
            if (row instanceof ViewGroup) {
                Rect handle = new Rect();
                ((ViewGroup) row).getChildAt(0).getHitRect(handle);
                dragging = handle.contains((int) downX - row.getLeft(), (int) downY - row.getTop());
            }
        } else if (action == MotionEvent.ACTION_MOVE && removeEnabled && row != null
                && !dragging && !swiping) {
            float dx = Math.abs(ev.getX() - downX);
            if (dx > slop && dx > Math.abs(ev.getY() - downY)) {
                swiping = true;
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
            }
        }
        if (!dragging && !swiping) {
            return super.dispatchTouchEvent(ev);
        }
        if (action == MotionEvent.ACTION_MOVE) {
            if (dragging) {
                row.setTranslationY(ev.getY() - downY);
                row.setTranslationZ(slop);
            } else {
                row.setTranslationX(ev.getX() - downX);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            row.setTranslationX(0);
            row.setTranslationY(0);
            row.setTranslationZ(0);
            boolean up = action == MotionEvent.ACTION_UP;
            if (up && dragging) {
                int to = positionAt(ev.getY());
                if (to != from) {
                    dropListener.drop(from, to);
                }
            } else if (up && flung && removeEnabled) {
                removeListener.remove(from);
            }
            dragging = swiping = false;
        }
        return true;
    }

    /**
     * Only visible rows count and the list never scrolls while dragging, so a row drops at most
     * onto the last visible one; DragSortListView scrolls when a drag nears its edges.
     */
    private int positionAt(float y) {
        int i = 0;
        while (i < getChildCount() - 1 && y >= getChildAt(i).getBottom()) {
            i++;
        }
        return getFirstVisiblePosition() + i;
    }
}
