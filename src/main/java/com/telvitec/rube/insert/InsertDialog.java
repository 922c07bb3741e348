/*
 * Base class for dialogs that let the user drag, pinch-scale and twist a preview before placing it
 * on the canvas. Touch input builds a temporary touch matrix. That matrix is folded into the base
 * matrix, and into running scale and rotation totals, whenever the set of tracked fingers changes
 * or the gesture ends. Subclasses supply both matrices, the display view and buildResult.
 * Accepting shifts the base matrix by the canvas scroll offset, adds the built element to the
 * canvas and fades the dialog out, and showing and dismissing each post an event on the event bus.
 */
package com.telvitec.rube.insert;

import android.content.DialogInterface;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.telvitec.rube.R;
import com.telvitec.rube.util.EventBus;
import com.telvitec.rube.util.WindowDialog;
import com.telvitec.rube.model.DrawElement;
import com.telvitec.rube.view.CanvasView;
import com.telvitec.rube.view.TwoFingerScrollView;

public abstract class InsertDialog<T extends View> extends WindowDialog implements DialogInterface.OnDismissListener, View.OnClickListener, View.OnTouchListener {
    /**
     * Anchor of the primary finger for the current touch matrix, re-read whenever the set of
     * pointers changes.
     */
    private final PointF downPoint = new PointF();
    private final PointF secondDownPoint = new PointF();

    private int primaryPointerId, secondaryPointerId;
    private boolean singleTouch = true;
    private float initialDistance;
    private double initialAngle;

    private final PointF currentPoint = new PointF();
    private final PointF currentSecondPoint = new PointF();
    private final PointF delta = new PointF();

    /**
     * Values of the gesture in progress; totalScale and totalRotation accumulate them across
     * gestures and are read by subclasses.
     */
    private float scaleFactor = 1, rotationAngle = 0;
    float totalScale = 1, totalRotation = 0;
    final Handler handler;

    /**
     * Both are assigned in the subclass constructor: the base holds the committed placement, the
     * touch matrix the live gesture.
     */
    Matrix baseMatrix;
    Matrix touchMatrix;

    private final CanvasView canvasView;
    final T displayView;
    final View acceptButton, controlsView, infoView;

    public InsertDialog(CanvasView canvasView, int layoutId) {
        super(canvasView.getContext(), R.style.InsertDialogTheme);
        setContentView(layoutId);

        acceptButton = findViewById(R.id.btn_accept);
        acceptButton.setOnClickListener(this);

        setOnDismissListener(this);
        controlsView = findViewById(R.id.extra_controls);

        this.canvasView = canvasView;
        displayView = findViewById(R.id.display_view);
        displayView.setOnTouchListener(this);

        handler = new Handler();
        infoView = findViewById(R.id.txt_info);
    }

    /**
     * Returns the area of the path's bounding box, not of the path itself, and fills bounds with
     * that box.
     */
    static float computeArea(Path path, RectF bounds) {
        path.computeBounds(bounds, true);
        return Math.abs(bounds.width()*bounds.height());
    }

    private static void vectorBetween(PointF p1, PointF p2, PointF output) {
        output.set(p2.x-p1.x, p2.y-p1.y);
    }

    /**
     * Post-concatenating applies the gesture after the existing placement, so the base becomes
     * touch·base, and then the touch state is cleared.
     */
    private void commitTransform() {
        baseMatrix.postConcat(touchMatrix);
        totalRotation += rotationAngle;
        totalScale *= scaleFactor;
        resetTransform();
    }

    private void resetTransform() {
        rotationAngle = 0;
        scaleFactor = 1;
        touchMatrix.reset();
    }

    protected void showInfoHint() {
        // After eight seconds the hint fades to half opacity, then two seconds later it fades out
        // completely.
        infoView.animate().setStartDelay(8000).alpha(0.5f).setDuration(400).withEndAction(new Runnable() {
            @Override
            public void run() {
                infoView.animate().setStartDelay(2000).alpha(0).setDuration(800);
            }
        });
    }

    void readPointer(MotionEvent event, int index, PointF output) {
        output.set(event.getX(index), event.getY(index));
    }

    abstract DrawElement buildResult();

    void hideControls() {
        acceptButton.setClickable(false);
        controlsView.animate().alpha(0);
    }

    void showControls() {
        acceptButton.setClickable(true);
        controlsView.animate().alpha(1);
    }

    void invalidateDisplay() {
        displayView.invalidate();
    }

    @Override
    public void onClick(View v) {
        // The display works in screen coordinates while the canvas may be scrolled inside its
        // parent, so the scroll offset is added to place the result in canvas coordinates.
        if (canvasView.getParent() instanceof TwoFingerScrollView) {
            TwoFingerScrollView scrollView = (TwoFingerScrollView)canvasView.getParent();
            baseMatrix.postTranslate(scrollView.getScrollX(), scrollView.getScrollY());
        }
        canvasView.addCommand(buildResult());

        // Listeners are removed so a second tap cannot add the result again and touches cannot
        // move it while the view fades out before dismissal.
        acceptButton.setOnLongClickListener(null);
        acceptButton.setOnClickListener(null);
        displayView.setOnTouchListener(null);
        displayView.animate().alpha(0).withEndAction(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        EventBus.post(2, null);
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            // A new gesture starts single-finger from a clean touch matrix, with the controls
            // hidden until it ends.
            case MotionEvent.ACTION_DOWN:
                readPointer(event, 0, downPoint);
                singleTouch = true;
                primaryPointerId = event.getPointerId(0);
                hideControls();
                resetTransform();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The drag so far is committed so the two-finger matrix starts from the primary
                // finger's current position.
                commitTransform();

                singleTouch = false;
                readPointer(event, event.findPointerIndex(primaryPointerId), downPoint);
                int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                secondaryPointerId = event.getPointerId(pointerIndex);
                readPointer(event, pointerIndex, secondDownPoint);

                vectorBetween(downPoint, secondDownPoint, currentPoint);
                initialDistance = currentPoint.length();
                // The distance and angle between the two fingers at this moment are the reference
                // for later scaling and rotation.
                initialAngle = Math.atan2(currentPoint.y, currentPoint.x);
                break;
            case MotionEvent.ACTION_MOVE:
                readPointer(event, event.findPointerIndex(primaryPointerId), currentPoint);
                if (singleTouch) {
                    touchMatrix.setTranslate(currentPoint.x - downPoint.x, currentPoint.y - downPoint.y);
                } else {
                    readPointer(event, event.findPointerIndex(secondaryPointerId), currentSecondPoint);
                    vectorBetween(currentPoint, currentSecondPoint, delta);
                    // Example: fingers that started 100 pixels apart horizontally and are now 200
                    // apart vertically give a scale of 2 and a rotation of 90 degrees.
                    scaleFactor = delta.length() / initialDistance;
                    rotationAngle = (float)((Math.atan2(delta.y, delta.x)-initialAngle)*180/Math.PI);

                    // Rotation and scale pivot on the primary finger's anchor, then the whole
                    // result follows that finger's movement.
                    touchMatrix.setRotate(rotationAngle, downPoint.x, downPoint.y);
                    touchMatrix.postScale(scaleFactor, scaleFactor, downPoint.x, downPoint.y);
                    touchMatrix.postTranslate(currentPoint.x - downPoint.x, currentPoint.y - downPoint.y);
                }
                invalidateDisplay();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                int upId = event.getPointerId(pointerIndex);
                // Only a tracked finger lifting changes state. The transform is committed, and the
                // highest-index remaining pointer becomes the new primary, anchored at its current
                // position.
                if (upId == primaryPointerId || upId == secondaryPointerId) {
                    commitTransform();

                    singleTouch = true;

                    for (int i = event.getPointerCount() - 1; i >= 0; --i) {
                        if (i != pointerIndex) {
                            primaryPointerId = event.getPointerId(i);
                            break;
                        }
                    }
                    readPointer(event, event.findPointerIndex(primaryPointerId), downPoint);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Falls through to the cancel case to show the controls; a cancel alone skips the
                // commit, so its in-progress touch transform is discarded.
                commitTransform();
                invalidateDisplay();
            case MotionEvent.ACTION_CANCEL:
                showControls();
                resetTransform();
                break;
        }
        // Every event is consumed so the view keeps receiving the rest of the gesture.
        return true;
    }

    @Override
    public void show() {
        EventBus.post(1);
        super.show();
    }
}
