package com.telvitec.rube.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.telvitec.rube.util.EventBus;

/**
 * A {@link RelativeLayout} which leaves touch events to its child and scrolls its content
 * while two fingers are on the screen at the same time.
 */
public class TwoFingerScrollView extends RelativeLayout implements EventBus.Listener {

    /**
     * Saves state on rotation.
     */
    public static class SavedState extends BaseSavedState {

        /**
         * Required by Parcelable so the framework can rebuild a SavedState from the parcel written
         * by writeToParcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>()
        {
            @Override
            public SavedState createFromParcel(Parcel in)
            {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };

        /** Values to be saved. */
        int scrollX = 0, scrollY = 0;
        boolean wasLandscape = false;

        /**
         * @param in from on which to init
         */
        private SavedState(Parcel in) {
            super(in);
            // Fields must be read in exactly the order writeToParcel writes them: scrollX,
            // scrollY, then the landscape flag.
            scrollX = in.readInt();
            scrollY = in.readInt();
            // The flag travels as an int, 1 for landscape and 0 otherwise.
            wasLandscape = in.readInt() != 0;
        }

        /**
         * @param superState from which to init
         */
        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(scrollX);
            out.writeInt(scrollY);
            out.writeInt(wasLandscape ? 1 : 0);
        }
    }

    /**
     * Notified on touch up.
     */
    public interface OnTouchUpListener {
        void onTouchUp();
    }

    /** Tracks the last seen location of the first finger. */
    private final PointF lastTouch = new PointF();

    /** True if we are currently using two fingers to scroll, false otherwise. */
    private boolean twoFingerScrolling;

    /** True if there is sufficient content to require scrolling, false otherwise. */
    private boolean scrollable;

    /** True if app was in landscape at the last measure, false otherwise. */
    private boolean landscape;

    /** Total number of fingers on the screen at this time. */
    private int pointerCount;

    /** The largest values of X and Y that should be allowed for scrolling. */
    private final Point maxScroll = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);

    /** True if this view takes all touch events itself instead of the child. */
    private boolean forwarding;

    /** For notification of touch up during forwarding. */
    private OnTouchUpListener listener;

    /**
     * @return true if we should start scrolling with two fingers, false otherwise
     */
    private boolean beginTwoFingerScroll(MotionEvent ev) {
        // Returns true only on the change from under two fingers to two or more, and then records
        // the first finger's position. This keeps a new scroll from jumping by the distance moved
        // since the last scroll.
        boolean wasTwoFingerScrolling = twoFingerScrolling;
        twoFingerScrolling = pointerCount >= 2;
        if (twoFingerScrolling && !wasTwoFingerScrolling) {
            lastTouch.set(ev.getX(), ev.getY());
            return true;
        } else {
            return false;
        }
    }

    /**
     * @return true if the device is currently in landscape, false otherwise
     */
    private boolean isLandscape() {
        Resources r = getContext().getApplicationContext().getResources();
        return r.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    public void onEvent(int event, Object data) {
        // 28: request to reset the scroll position
        if (event == 28) {
            scrollTo(0, 0);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Pairs with the unregister in onDetachedFromWindow, so events are only taken while
        // attached.
        EventBus.register(this, new int[] { 28 });
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.unregister(this);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (forwarding) {
            return true;
        } else if (!scrollable) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture always starts with exactly one finger, which clears any stale
                // count.
                pointerCount = 1;
                return false;
            case MotionEvent.ACTION_POINTER_DOWN:
                ++pointerCount;
                // Returning true here takes the gesture from the child once a second finger lands.
                return beginTwoFingerScroll(ev);
            case MotionEvent.ACTION_POINTER_UP:
                --pointerCount;
                return false;
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // With no child, nothing scrolls and the limit collapses to 0,0.
        scrollable = false;
        maxScroll.set(0, 0);
        if (getChildCount() > 0) {
            View child = getChildAt(0);
            scrollable =
                    getMeasuredWidth() < child.getMeasuredWidth()
                    || getMeasuredHeight() < child.getMeasuredHeight();
            // For example, a 480 wide view with an 800 wide child allows scrollX from 0 to 320;
            // a child smaller than the view on an axis allows no scroll there.
            maxScroll.set(
                    Math.max(0, child.getMeasuredWidth() - getMeasuredWidth()),
                    Math.max(0, child.getMeasuredHeight() - getMeasuredHeight()));
        }
        landscape = isLandscape();
        // Re-clamps the current scroll, since a new size can shrink the allowed range.
        setScrollX(Math.min(maxScroll.x, Math.max(getScrollX(), 0)));
        setScrollY(Math.min(maxScroll.y, Math.max(getScrollY(), 0)));
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof SavedState) {
            SavedState ss = (SavedState) state;
            int x, y;
            // After rotation, width and height trade places, so the saved offsets are swapped to
            // match.
            if (isLandscape() == ss.wasLandscape) {
                x = ss.scrollX;
                y = ss.scrollY;
            } else {
                x = ss.scrollY;
                y = ss.scrollX;
            }
            // Just in case device rotated.
            setScrollX(Math.min(maxScroll.x, Math.max(x, 0)));
            setScrollY(Math.min(maxScroll.y, Math.max(y, 0)));
            super.onRestoreInstanceState(ss.getSuperState());
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState ss = new SavedState(super.onSaveInstanceState());
        ss.scrollX = getScrollX();
        ss.scrollY = getScrollY();
        // Stores the orientation seen at the last measure, not a fresh query.
        ss.wasLandscape = landscape;
        return ss;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (forwarding) {
            // Only the lift of the last finger notifies the listener.
            if (ev.getAction() == MotionEvent.ACTION_UP && listener != null) {
                listener.onTouchUp();
            }
            return true;
        } else if (!scrollable) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (twoFingerScrolling) {
                    // For example, lastTouch.x 200 and a move to 150 raise scrollX by 50, so
                    // content follows the finger.
                    int newX = getScrollX() + (int)(lastTouch.x - ev.getX());
                    int newY = getScrollY() + (int)(lastTouch.y - ev.getY());
                    newX = Math.min(maxScroll.x, Math.max(newX, 0));
                    newY = Math.min(maxScroll.y, Math.max(newY, 0));
                    setScrollX(newX);
                    setScrollY(newY);
                    // Moving the reference point on each move makes every delta incremental.
                    lastTouch.set(ev.getX(), ev.getY());
                }
                // Consumed even without scrolling, so later moves keep arriving here.
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                ++pointerCount;
                return beginTwoFingerScroll(ev);
            case MotionEvent.ACTION_POINTER_UP:
                --pointerCount;
                // Lifting one of the fingers re-checks the count. Dropping below two stops
                // scrolling, and a later second finger resets the reference point.
                return beginTwoFingerScroll(ev);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The gesture is over, so the count and the scrolling state are cleared.
                pointerCount = 0;
                twoFingerScrolling = false;
                return true;
        }
        return false;
    }

    /**
     * Enable or disable forwarding
     *
     * @param forward true if this view should take all touch events instead of its child
     * @param listener will be notified on touch up when we are forwarding
     */
    public void setForwarding(boolean forward, OnTouchUpListener listener) {
        forwarding = forward;
        this.listener = listener;
    }

    /**
     * @return true if we are forwarding touch events
     */
    public boolean isForwarding() {
        return forwarding;
    }

    public TwoFingerScrollView(Context context) {
        super(context);
    }

    public TwoFingerScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwoFingerScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
