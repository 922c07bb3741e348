/*
 * Runs a floating toolbar whose buttons expand into tool panels. A touch on a button picks its
 * ToolView from the view tag keyed by R.layout.view_toolbar. A tap opens that tool's panel; a drag
 * past the button opens it and streams positions to the tool until release, and the hitTest result
 * then goes to showTool. showTool, collapse and dismissPanel reshape the bar through
 * playAnimations and clear state through resetTool, while AnimationEndListener removes the old
 * panel afterwards. setContentScroller must be called before the first collapse, since resetTool
 * dereferences the scroller.
 */
package com.telvitec.rube.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.telvitec.rube.R;
import com.telvitec.rube.animation.LayoutAnimations;
import com.telvitec.rube.book.AppState;
import com.telvitec.rube.book.Dimens;
import com.telvitec.rube.book.ToastHelper;
import com.telvitec.rube.cast.CastService;
import com.telvitec.rube.coop.ConnectionManager;
import com.telvitec.rube.morph.ShapeChooser;
import com.telvitec.rube.tools.CastingToolView;
import com.telvitec.rube.tools.ColorToolView;
import com.telvitec.rube.tools.ConnectedToolView;
import com.telvitec.rube.tools.EmojiInsertTool;
import com.telvitec.rube.tools.MoreTool;
import com.telvitec.rube.tools.StrokeTool;
import com.telvitec.rube.tools.ToolResult;
import com.telvitec.rube.tools.ToolView;
import com.telvitec.rube.util.BitmapExtractor;
import com.telvitec.rube.util.EventBus;
import com.telvitec.rube.util.Interpolators;
import com.telvitec.rube.util.LongPressListener;

import java.util.List;

public class ToolBarView extends FrameLayout implements Handler.Callback, View.OnTouchListener, EventBus.Listener, TwoFingerScrollView.OnTouchUpListener {

    /**
     * These are the "what" codes of handler messages, not durations.
     */
    private static final int LONGPRESS_TIMEOUT = 1;
    private static final int ANIMATION_END = 2;
    private final RectF toolBounds = new RectF();
    private final ColorView colorView;
    private final Handler handler;
    private final ImageView castButton;
    /**
     * Handles touches inside an open panel in the panel's own coordinates. Returning false on
     * ACTION_DOWN with no current tool makes the rest of that gesture skip this listener.
     */
    private final View.OnTouchListener panelTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (currentTool == null) return false;
                    pointerId = event.getPointerId(0);
                    dragging = true;
                    currentTool.onPress(event.getX(0), event.getY(0));
                    break;
                case MotionEvent.ACTION_UP:
                    dragging = false;
                    ToolResult result = currentTool.hitTest(event.getX(), event.getY(), false);
                    // Passing animate = true makes a keepOpen result leave the panel open; after a
                    // button drag the same result collapses it.
                    showTool(result, true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    int idx = event.findPointerIndex(pointerId);
                    if (idx >= 0) {
                        currentTool.onPress(event.getX(idx), event.getY(idx));
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    collapse();
                    break;
            }
            return true;
        }
    };
    /**
     * Positions follow the ids array in the constructor: 0 stroke, 1 insert, 2 cast, 3 more, 4
     * connected, 5 shape, 6 undo. Later code indexes the array by these positions.
     */
    final ImageView buttons[];
    ToolView currentTool;
    int pointerId;
    /**
     * Added to raw screen coordinates during a drag, so the tool receives x measured from
     * colorView's left edge and y local to the pressed button.
     */
    private final Point touchOffset = new Point();
    private boolean faded = false;
    /**
     * Set when the long-press message fires; until the next ACTION_DOWN, onTouch ignores the
     * gesture, so its release does not also open a panel.
     */
    private boolean longPressFired = false;
    private AnimatorSet toolAnimator;
    private TwoFingerScrollView contentScroller;
    boolean dragging = false;
    private View toolView;
    /**
     * While true, onTouch declines button touches.
     */
    private boolean panelOpen = false;

    public ToolBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_toolbar, this, true);

        // 0.8 is the resting alpha, which collapse, dismissPanel and event 2 return to; panels
        // animate to 1.
        setAlpha(0.8f);

        colorView = findViewById(R.id.toolbar_color);
        colorView.setColor(AppState.StrokeSettings.getStrokeColor());
        attachTool(new ColorToolView(context), colorView);

        int[] ids = new int[] {
                R.id.toolbar_stroke,
                R.id.toolbar_insert,
                R.id.toolbar_cast,
                R.id.toolbar_more,
                R.id.toolbar_connected,
                R.id.toolbar_shape,
                R.id.toolbar_undo,
        };
        buttons = new ImageView[ids.length];
        for (int i = 0; i < ids.length; i++) {
            buttons[i] = findViewById(ids[i]);
        }

        attachTool(new StrokeTool(context), findViewById(R.id.toolbar_stroke));
        attachTool(new MoreTool(context), findViewById(R.id.toolbar_more));
        attachTool(new EmojiInsertTool(context), findViewById(R.id.toolbar_insert));

        handler = new Handler(this);
        castButton = findViewById(R.id.toolbar_cast);

        // Must come after castButton is assigned and buttons is filled, since updateButtons reads
        // both.
        updateButtons();

        // The shape button shows a custom panel through showTool instead of a dragged tool;
        // ShapeChooser gets the done runnable that dismisses it.
        buttons[5].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showTool(new ToolResult(R.layout.tool_shape) {
                    @Override
                    public void onActivate(View view, Runnable done) {
                        new ShapeChooser(view, done);
                    }
                }, true);
            }
        });
        buttons[5].setOnLongClickListener(new LongPressListener());
        buttons[6].setOnLongClickListener(new LongPressListener());
        buttons[6].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.post(7);
            }
        });
        // INVISIBLE rather than GONE keeps the undo button's slot; event 8 updates this later.
        buttons[6].setVisibility(CanvasView.history.canUndo() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Caps brightness, and raises saturation for coloured inputs. White (0, 0, 1) becomes grey (0,
     * 0, 0.4), and pure yellow (60, 1, 1) becomes (60, 1, 0.5).
     */
    private static int adjustColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        if (hsv[1] == 0) {
            hsv[2] = Math.min(hsv[2], 0.4f);
        } else {
            hsv[2] = Math.min(hsv[2], 0.5f);
            hsv[1] = Math.max(0.3f, hsv[1]);
        }
        return Color.HSVToColor(hsv);
    }

    /**
     * Requires currentTool to be set. The panel's layout height goes to LayoutAnimations together
     * with Dimens.dp240 and Dimens.dp20, and the tool adds its own animations relative to the
     * anchor button. The pending long press is cancelled because the press has become a tap or a
     * drag.
     */
    private void openPanel(View anchor) {
        toolView = currentTool.inflateView(this);

        List<Animator> animators =
                LayoutAnimations.createLayoutAnimations(this, Dimens.dp240, toolView.getLayoutParams().height, Dimens.dp20);
        animators.add(ObjectAnimator.ofFloat(this, ALPHA, 1));
        addView(toolView);
        currentTool.attachAnimations(anchor, animators);

        playAnimations(animators, null);

        toolView.setOnTouchListener(null);
        handler.removeMessages(LONGPRESS_TIMEOUT);
    }

    private void attachTool(ToolView tool, View view) {
        view.setTag(R.layout.view_toolbar, tool);
        view.setOnTouchListener(this);
    }

    /**
     * end() completes a running set and fires its listeners, so a previous panel is removed before
     * the new set starts. An empty list calls the callback at once with a null animation, which
     * AnimationEndListener never reads.
     */
    private void playAnimations(List<Animator> animators, Animator.AnimatorListener callback) {
        if (toolAnimator != null && toolAnimator.isRunning()) {
            toolAnimator.end();
            toolAnimator = null;
        }
        if (animators.isEmpty()) {
            if (callback != null) callback.onAnimationEnd(null);
        } else {
            toolAnimator = new AnimatorSet();
            toolAnimator.playTogether(animators);
            toolAnimator.setDuration(200);
            toolAnimator.setInterpolator(Interpolators.getFastOutSlowIn());
            if (callback != null) toolAnimator.addListener(callback);
            toolAnimator.start();
        }
    }

    /**
     * The end listener captures toolView before resetTool nulls it; swapping these calls would
     * leave the panel attached.
     */
    private void collapse() {
        List<Animator> animators =
                LayoutAnimations.createLayoutAnimations(this, Dimens.dp240, Dimens.dp48, Dimens.dp20);
        animators.add(ObjectAnimator.ofFloat(this, ALPHA, 0.8f));
        if (currentTool != null && currentTool.isInflated()) {
            currentTool.detachAnimations(animators);
        }
        playAnimations(animators, new AnimationEndListener(toolView, null));
        resetTool();
    }

    /**
     * Clears state only; the panel view itself is removed later by an AnimationEndListener.
     */
    private void resetTool() {
        if (toolView != null) toolView.setOnTouchListener(null);
        toolView = null;
        currentTool = null;
        panelOpen = false;
        contentScroller.setForwarding(false, null);
        handler.removeMessages(LONGPRESS_TIMEOUT);
    }

    /**
     * The three states are checked in order: connection active, then casting, then neither. Each
     * button gets its tool attached only once, guarded by the empty tag.
     */
    private void updateButtons() {
        if (ConnectionManager.isActive()) {
            castButton.setVisibility(GONE);
            buttons[4].setVisibility(VISIBLE);
            buttons[3].setVisibility(GONE);
            if (buttons[4].getTag(R.layout.view_toolbar) == null) {
                attachTool(new ConnectedToolView(getContext()), buttons[4]);
            }
        } else if (CastService.running) {
            castButton.setVisibility(VISIBLE);
            buttons[4].setVisibility(GONE);
            buttons[3].setVisibility(GONE);
            if (CastService.firstFrameSent) {
                castButton.setImageResource(R.drawable.ic_cast_on);
            } else {
                castButton.setImageResource(R.drawable.ic_cast_anim);
                ((Animatable) castButton.getDrawable()).start();
            }
            if (castButton.getTag(R.layout.view_toolbar) == null) {
                attachTool(new CastingToolView(getContext()), castButton);
            }
        } else {
            castButton.setVisibility(GONE);
            buttons[4].setVisibility(GONE);
            buttons[3].setVisibility(VISIBLE);
        }
    }

    @Override
    public void onEvent(int code, Object data) {
        switch (code) {
            // Codes 1 and 2 fade the bar only while no tool is open; faded makes onTouch decline
            // button touches.
            case 1:
                if (currentTool == null) {
                    animate().alpha(0f);
                    faded = true;
                }
                break;
            case 2:
                if (currentTool == null) {
                    animate().alpha(0.8f);
                    faded = false;
                }
                break;
            case 3:
                int color = AppState.StrokeSettings.getStrokeColor();

                colorView.setColor(color);

                // All seven buttons are tinted, hidden ones included, so they match once shown.
                ColorStateList csl = ColorStateList.valueOf(adjustColor(color));
                for (ImageView button : buttons) {
                    button.setImageTintList(csl);
                }
                break;

            case 4:
                if (currentTool != null && currentTool instanceof ColorToolView) {
                    collapse();
                }
                // Clearing the tag makes onTouch build a fresh ColorToolView on the next press.
                colorView.setTag(R.layout.view_toolbar, null);
                break;
            case 8:
                buttons[6].setVisibility(CanvasView.history.canUndo() ? View.VISIBLE : View.INVISIBLE);
                break;
            case 12:
                buttons[1].setVisibility(GONE);
                buttons[5].setVisibility(VISIBLE);
                break;
            case 13:
                buttons[1].setVisibility(VISIBLE);
                buttons[5].setVisibility(GONE);
                break;
            case 18:
                int sessionCount = BitmapExtractor.toInt(data, 0);
                // A positive count slides the more button right by its width and raises the
                // connected button from below; otherwise the moves run in reverse and a toast is
                // shown.
                if (sessionCount > 0) {
                    buttons[3].animate().translationXBy(buttons[3].getWidth()).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            buttons[3].setVisibility(GONE);
                        }
                    });
                    buttons[4].setVisibility(VISIBLE);
                    buttons[4].setTranslationY(buttons[3].getHeight());
                    buttons[4].animate().translationY(0);
                    if (buttons[4].getTag(R.layout.view_toolbar) == null) {
                        attachTool(new ConnectedToolView(getContext()), buttons[4]);
                    }
                } else {
                    buttons[4].animate().translationYBy(buttons[4].getHeight()).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            buttons[4].setVisibility(GONE);
                        }
                    });
                    buttons[3].setVisibility(VISIBLE);
                    buttons[3].setTranslationX(buttons[4].getWidth());
                    buttons[3].animate().translationX(0);
                    ToastHelper.showLongToast(R.string.msg_disconnected);
                }
                break;
            case 25:
                updateButtons();
                break;
        }
    }

    /**
     * none collapses the bar, and keepOpen collapses it only when animate is false. close shrinks
     * the bar at once without animation, and any other result inflates its layout as a centred
     * custom panel. Code 15 is posted with false when a panel opens and true when it closes.
     */
    void showTool(ToolResult toolResult, boolean animate) {
        if (toolResult == ToolResult.none) {
            collapse();
            EventBus.post(15, true);
        } else if (toolResult == ToolResult.keepOpen) {
            if (!animate) {
                collapse();
            }
        } else if (toolResult == ToolResult.close) {
            // currentTool must be non-null here, because its anchorView is read. The listener runs
            // from the handler on a later pass of the message loop, after resetTool, rather than
            // from an animation.
            setAlpha(0.8f);
            getLayoutParams().height = Dimens.dp48 + LayoutAnimations.paddingHeight(getBackground());
            AnimationEndListener callback = new AnimationEndListener(toolView, currentTool.anchorView);
            resetTool();
            handler.obtainMessage(ANIMATION_END, callback).sendToTarget();
        } else {
            // Captures the previous panel, which is removed only when the new panel's animation
            // ends.
            AnimationEndListener callback =
                new AnimationEndListener(toolView, currentTool == null ? null : currentTool.anchorView);
            resetTool();

            View v = LayoutInflater.from(getContext()).inflate(toolResult.code, this, false);
            toolResult.onActivate(v, new Runnable() {
                @Override
                public void run() {
                    dismissPanel();
                }
            });

            addView(v);
            ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
            // Each side is clamped to the canvas size minus Dimens.dp96. For example, a canvas
            // 1920 high with dp96 = 288 limits a requested height of 2000 to 1632.
            layoutParams.height = Math.min(CanvasView.canvasSize.y - Dimens.dp96, layoutParams.height);
            layoutParams.width = Math.min(CanvasView.canvasSize.x - Dimens.dp96, layoutParams.width);
            List<Animator> animators = LayoutAnimations.createCenteredAnimations(this, layoutParams.width, layoutParams.height);
            animators.add(ObjectAnimator.ofFloat(this, View.ALPHA, 1));
            playAnimations(animators, callback);
            // No touch-up listener is passed, unlike the tool panels opened from onTouch.
            contentScroller.setForwarding(true, null);
            panelOpen = true;
            toolView = v;

            EventBus.post(15, false);
        }
    }

    /**
     * Returns true when the press closed a tool panel or a custom panel.
     */
    public boolean onBackPressed() {
        if (contentScroller != null && contentScroller.isForwarding() && currentTool != null) {
            collapse();
            return true;
        } else {
            return dismissPanel();
        }
    }

    /**
     * Also fades the panel itself to 0; returns false when nothing was forwarding or no panel is
     * attached.
     */
    boolean dismissPanel() {
        if (contentScroller != null && contentScroller.isForwarding() && toolView != null) {
            List<Animator> animators =
                    LayoutAnimations.createLayoutAnimations(this, Dimens.dp240, Dimens.dp48, Dimens.dp20);
            animators.add(ObjectAnimator.ofFloat(this, ALPHA, 0.8f));
            animators.add(ObjectAnimator.ofFloat(toolView, ALPHA, 0f));
            playAnimations(animators, new AnimationEndListener(toolView, null));
            resetTool();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onTouchUp() {
        collapse();
        EventBus.post(15, true);
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            // Fires only for buttons with a content description; it unpresses the button,
            // collapses and delegates to LongPressListener.
            case LONGPRESS_TIMEOUT:
                View view = (View) message.obj;
                if (!TextUtils.isEmpty(view.getContentDescription())) {
                    view.setPressed(false);
                    collapse();
                    longPressFired = true;
                    new LongPressListener().onLongClick(view);
                }
                break;
            case ANIMATION_END:
                AnimationEndListener callback = (AnimationEndListener) message.obj;
                callback.onAnimationEnd(null);
                break;
        }
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.register(this, 3, 1, 2, 18, 4, 25, 12, 13, 8);
        // Applies the current stroke colour now rather than waiting for the next code 3.
        onEvent(3, null);

        if (ShapeChooser.selectedShape != null) {
            onEvent(12, ShapeChooser.selectedShape);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.unregister(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // An open panel or a faded bar makes the button decline the touch.
        if (faded || panelOpen) return false;
        if (longPressFired && event.getAction() != MotionEvent.ACTION_DOWN) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only a press whose first pointer has id 0 starts a tool.
                if (event.getPointerId(0) != 0) {
                    return false;
                } else {
                    currentTool = (ToolView) v.getTag(R.layout.view_toolbar);

                    // The color view's tool is recreated once its tag has been cleared.
                    if (currentTool == null && v == colorView) {
                        currentTool = new ColorToolView(getContext());
                        v.setTag(R.layout.view_toolbar, currentTool);
                    }

                    v.setPressed(true);

                    pointerId = event.getPointerId(0);
                    dragging = false;
                    toolBounds.set(0, 0, v.getWidth(), v.getHeight());
                    // A panel still attached, for example one still collapsing, is removed at
                    // once.
                    if (toolView != null) {
                        removeView(toolView);
                        toolView = null;
                    }

                    longPressFired = false;
                    handler.removeMessages(LONGPRESS_TIMEOUT);
                    // Only one long-press message is pending at a time; it fires after the system
                    // long-press timeout unless the press becomes a tap or a drag.
                    handler.sendMessageDelayed(handler.obtainMessage(LONGPRESS_TIMEOUT, v),
                            ViewConfiguration.getLongPressTimeout());
                }
                break;
            case MotionEvent.ACTION_UP:
                v.setPressed(false);
                if (dragging) {
                    // Ending a drag hit-tests with the same offset coordinates the tool saw while
                    // moving.
                    ToolResult result = currentTool.hitTest(event.getRawX() + touchOffset.x, event.getRawY() + touchOffset.y, true);
                    showTool(result, false);
                } else {
                    // A tap without a drag opens the panel and lets the panel's own listener
                    // handle further touches.
                    openPanel(v);
                    toolView.setOnTouchListener(panelTouchListener);
                    contentScroller.setForwarding(true, this);
                    panelOpen = true;

                    EventBus.post(15, false);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int idx = event.findPointerIndex(pointerId);
                if (idx < 0) {
                    return true;
                } else if (dragging) {
                    currentTool.onPress(event.getRawX() + touchOffset.x, event.getRawY() + touchOffset.y);
                } else {
                    float x = event.getX(idx), y = event.getY(idx);
                    if (!toolBounds.contains(x, y)) {
                        // Example: colorView at screen x 40 and the button at 200, with the finger
                        // at local (50, 10) and raw (250, 310). The offset is (50 - 250 - 40 +
                        // 200, 10 - 310) = (-40, -300), and raw + offset is (210, 10), that is 210
                        // px from colorView's left edge.
                        touchOffset.set((int) (x - event.getRawX()), (int) (y - event.getRawY()));

                        // -- offset is relative to toolbar --

                        // Adjust by color view location.
                        int[] loc = new int[2];
                        colorView.getLocationOnScreen(loc);
                        touchOffset.x -= loc[0];

                        // Adjust by current tool location.
                        v.getLocationOnScreen(loc);
                        touchOffset.x += loc[0];

                        // -- offset is now relative to tool view --
                        openPanel(v);
                        currentTool.onPress(event.getRawX() + touchOffset.x, event.getRawY() + touchOffset.y);
                        dragging = true;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                v.setPressed(false);
                handler.removeMessages(LONGPRESS_TIMEOUT);
                // Only a drag has a panel open that needs collapsing; a cancelled tap just clears
                // its long press.
                if (dragging) {
                    collapse();
                }
                break;
        }
        return true;
    }

    public void setContentScroller(TwoFingerScrollView contentScroller) {
        this.contentScroller = contentScroller;
    }

    /**
     * Removes the replaced panel and restores the anchor button's alpha, translationX and scale,
     * which tools may have changed while attaching animations.
     */
    private class AnimationEndListener extends AnimatorListenerAdapter {
        private final View removedView;
        private final View resetView;

        public AnimationEndListener(View removedView, View resetView) {
            this.removedView = removedView;
            this.resetView = resetView;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (removedView != null) {
                removeView(removedView);
            }
            if (resetView != null) {
                resetView.setAlpha(1);
                resetView.setTranslationX(0);
                resetView.setScaleX(1);
                resetView.setScaleY(1);
            }
        }
    }
}
