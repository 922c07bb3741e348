/*
 * Lets the user place a bitmap or a rendered emoji on the canvas, then turns the placement into a
 * cropped bitmap element. The base matrix holds the committed placement and the touch matrix holds
 * the gesture in progress; the parent class folds the touch matrix into the base when a gesture
 * ends. After the first layout the image is scaled and centred. An optional long-press menu can
 * refit or straighten it by rebuilding the base matrix. On accept, the image outline is mapped
 * through the base matrix and clipped to the canvas size, and the smaller of two bounding boxes
 * decides whether the crop is stored rotated.
 */
package com.telvitec.rube.insert;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.telvitec.rube.Messages;
import com.telvitec.rube.R;
import com.telvitec.rube.emoji.EmojiRenderer;
import com.telvitec.rube.model.BitmapElement;
import com.telvitec.rube.model.DrawElement;
import com.telvitec.rube.view.CanvasView;

public class ImageInsertDialog extends InsertDialog<MatrixBitmapView> implements View.OnLongClickListener, ViewTreeObserver.OnGlobalLayoutListener, PopupMenu.OnMenuItemClickListener {
    /**
     * When true, the first layout scales the image to cover the whole view; otherwise it fits at
     * three quarters of the view.
     */
    private final boolean fillMode;
    private final Point imageSize;
    /**
     * Created only when the bitmap constructor gets autoFit, and its presence decides whether
     * long-press is enabled.
     */
    private PopupMenu optionsMenu;
    private boolean autoAccept;
    /**
     * Non-null only from the emoji constructor; crops then redraw the emoji through the matrices
     * instead of drawing the view.
     */
    private final Messages.Frame emojiSpec;

    public ImageInsertDialog(CanvasView canvasView, Bitmap bitmap, boolean fillMode, boolean autoFit) {
        super(canvasView, R.layout.dialog_insert_img);
        imageSize = new Point(bitmap.getWidth(), bitmap.getHeight());
        emojiSpec = null;
        displayView.setBitmap(bitmap);
        this.fillMode = fillMode;
        // The view applies preMatrix after postMatrix, so a point maps as touch(base(p)), matching
        // how commitTransform post-concatenates the touch matrix onto the base.
        baseMatrix = displayView.postMatrix;
        touchMatrix = displayView.preMatrix;

        if (autoFit) {
            ((TextView) infoView).setText(getContext().getString(R.string.msg_adjust_image) + "\n" + getContext().getString(R.string.msg_longpress_options));
            acceptButton.setOnLongClickListener(this);

            optionsMenu = new PopupMenu(getContext(), acceptButton);
            optionsMenu.getMenuInflater().inflate(R.menu.image_options, optionsMenu.getMenu());
            optionsMenu.setOnMenuItemClickListener(this);
        }
    }

    public ImageInsertDialog(CanvasView canvasView, Messages.Frame emojiSpec) {
        super(canvasView, R.layout.dialog_insert_img);
        Resources res = canvasView.getResources();
        int size = res.getDimensionPixelSize(R.dimen.emoji_bitmap_size);
        imageSize = new Point(size, size);
        displayView.setBitmap(new EmojiRenderer().renderEmoji(size, emojiSpec));
        fillMode = false;
        this.emojiSpec = emojiSpec;
        baseMatrix = displayView.postMatrix;
        touchMatrix = displayView.preMatrix;
    }

    /**
     * Returns null for a zero-width or zero-height box. Otherwise the output is the box size
     * rounded up, and the canvas is shifted so the box corner becomes the origin and turned back
     * by rotation, so a box given in the rotated frame comes out upright.
     */
    private BitmapElement cropBitmap(RectF box, float rotation) {
        if (box.width() == 0 || box.height() == 0) {
            return null;
        } else {
            Bitmap output = Bitmap.createBitmap((int)Math.ceil(Math.abs(box.width())), (int)Math.ceil(Math.abs(box.height())), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            canvas.translate(-box.left, -box.top);
            canvas.rotate(-rotation);
            // The emoji is redrawn at imageSize through the same touch and base matrices the view
            // uses, rather than copying the displayed bitmap.
            if (emojiSpec != null) {
                canvas.concat(touchMatrix);
                canvas.concat(baseMatrix);
                new EmojiRenderer().drawEmoji(emojiSpec, canvas, imageSize.x, imageSize.y);
            } else {
                displayView.draw(canvas);
            }

            BitmapElement element = new BitmapElement();
            element.bitmap = output;
            element.width = (short)CanvasView.canvasSize.x;
            element.height = (short)CanvasView.canvasSize.y;
            element.rotation = rotation;
            element.translateX = box.left;
            element.translateY = box.top;
            return element;
        }
    }

    /**
     * Rebuilds the base matrix from scratch: scale, rotate by whole quarter turns about the
     * origin, then shift so the rotated image is centred. Any dragged offset or free rotation is
     * discarded, and totalRotation is set rather than added. Example for one step, with image w by
     * h, scale s and view width W: a 90-degree turn maps (x, y) to (-y, x), so the image spans x
     * from -h·s to 0, and shifting by (W + h·s)/2 places it between (W - h·s)/2 and (W + h·s)/2.
     */
    private void rotateImage(int rotationSteps) {
        totalRotation = rotationSteps*90;

        float actualWidth = displayView.getWidth();
        float actualHeight = displayView.getHeight();

        baseMatrix.setScale(totalScale, totalScale);
        baseMatrix.postRotate(totalRotation);
        switch (rotationSteps) {
            case 0:
                baseMatrix.postTranslate((actualWidth - imageSize.x*totalScale)/2, (actualHeight - imageSize.y*totalScale)/2);
                break;
            case 1:
                baseMatrix.postTranslate((actualWidth + imageSize.y*totalScale)/2, (actualHeight - imageSize.x*totalScale)/2);
                break;
            case 2:
                baseMatrix.postTranslate((actualWidth + imageSize.x*totalScale)/2, (actualHeight + imageSize.y*totalScale)/2);
                break;
            case 3:
                baseMatrix.postTranslate((actualWidth - imageSize.y*totalScale)/2, (actualHeight + imageSize.x*totalScale)/2);
                break;
        }

        displayView.invalidate();
    }

    @Override
    DrawElement buildResult() {
        return buildBitmapElement();
    }

    @Override
    void hideControls() {
        super.hideControls();
        // Long-press opens the options menu, so it is off during a gesture and restored only when
        // that menu exists.
        acceptButton.setLongClickable(false);
    }

    @Override
    void showControls() {
        super.showControls();
        acceptButton.setLongClickable(optionsMenu != null);
    }

    /**
     * Only the base matrix is used, since the touch matrix is reset after every gesture. An empty
     * visible region gives null, and a region that is one rectangle, as with a quarter-turn
     * placement, is cropped unrotated.
     */
    BitmapElement buildBitmapElement() {
        Region screen = new Region(0, 0, CanvasView.canvasSize.x, CanvasView.canvasSize.y);

        Path boundary = new Path();
        boundary.addRect(0, 0, imageSize.x, imageSize.y, Path.Direction.CW);
        boundary.transform(baseMatrix);

        Region visibleRegion = new Region();
        visibleRegion.setPath(boundary, screen);

        BitmapElement result = null;
        if (visibleRegion.isEmpty()) {
            // Nothing to do
        } else if (visibleRegion.isRect()) {
            result = cropBitmap(new RectF(visibleRegion.getBounds()), 0);
        } else {
            // For other shapes, the clipped outline's screen-axis bounding box is compared with
            // its bounding box after turning it back by totalRotation. Example: an image tilted 30
            // degrees and fully on screen fits tighter in its own axes, so that box is cropped and
            // the element keeps the 30-degree rotation.
            Path clippedPath = visibleRegion.getBoundaryPath();
            RectF normalBox = new RectF();
            float normalArea = computeArea(clippedPath, normalBox);
            Matrix rotate = new Matrix();
            rotate.setRotate(-totalRotation);
            clippedPath.transform(rotate);

            RectF orthogonalBox = new RectF();
            if (computeArea(clippedPath, orthogonalBox) < normalArea) {
                result = cropBitmap(orthogonalBox, totalRotation);
            } else {
                result = cropBitmap(normalBox, 0);
            }
        }
        return result;
    }

    public void enableAutoAccept() {
        autoAccept = true;
        controlsView.setVisibility(View.GONE);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        displayView.bitmap.recycle();
        super.onDismiss(dialog);
    }

    @Override
    public void onGlobalLayout() {
        // Removed first so the initial fit runs only on the first layout after show registers the
        // listener.
        displayView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        float viewWidth = displayView.getWidth();
        float viewHeight = displayView.getHeight();
        float scale;
        if (fillMode) {
            // Fill takes the larger ratio so both sides cover the view; fit takes 75% of the
            // smaller ratio. Example: a 1000×800 view and a 2000×1000 image give 0.8 in fill mode
            // and 0.375 otherwise.
            scale = Math.max(viewHeight / imageSize.y, viewWidth / imageSize.x);
        } else {
            scale = 0.75f*Math.min(viewHeight / imageSize.y, viewWidth / imageSize.x);
        }
        // Capped at 1 so the image is never enlarged beyond its pixel size at the start.
        totalScale = (scale > 1) ? 1 : scale;
        rotateImage(0);

        // With auto-accept, the placement is committed straight after the initial fit, without
        // user input.
        if (autoAccept) onClick(acceptButton);
    }

    @Override
    public boolean onLongClick(View v) {
        if (optionsMenu != null) {
            optionsMenu.show();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Rounds the accumulated rotation to the nearest quarter turn and folds negative values
        // into 0..3. Example: -100 degrees gives round(-1.11) = -1, then (-1 % 4 + 4) % 4 = 3.
        int rotateStep = (Math.round(totalRotation/90)%4+4)%4;
        switch (menuItem.getItemId()) {
            case R.id.menu_fit_horizontal:
                // For odd steps the image lies on its side, so its on-screen width comes from its
                // height.
                float extentX = rotateStep%2 == 0 ? imageSize.x : imageSize.y;
                totalScale = displayView.getWidth() / extentX;
                rotateImage(rotateStep);
                return true;
            case R.id.menu_fit_vertical:
                float extentY = rotateStep%2 == 0 ? imageSize.y : imageSize.x;
                totalScale = displayView.getHeight() / extentY;
                rotateImage(rotateStep);
                return true;
            case R.id.menu_fit_max_size:
                PointF extents = rotateStep%2 == 0 ? new PointF(imageSize) : new PointF(imageSize.y, imageSize.x);
                totalScale = Math.min(displayView.getWidth() / extents.x, displayView.getHeight() / extents.y);
                rotateImage(rotateStep);
                return true;
            case R.id.menu_straighten:
                rotateImage(rotateStep);
                return true;
            default:
                return false;
        }
    }

    @Override
    public void show() {
        // Registered before showing so the first layout, when the view has a real size, triggers
        // the initial fit.
        displayView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        super.show();
        showInfoHint();
    }
}
