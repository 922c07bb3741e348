/*
 * Shows a small waiting dialog while an image is decoded off the UI thread, then hands the bitmap
 * to an insert dialog. A 1×1 view inside the dialog reports the hardware canvas's bitmap size
 * limits on its first draw. The background task waits up to one second for that report before
 * scaling the image to fit those limits. Dismissing the dialog cancels the task.
 */
package com.telvitec.rube.insert;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.telvitec.rube.Logger;
import com.telvitec.rube.R;
import com.telvitec.rube.book.AppState;
import com.telvitec.rube.book.ToastHelper;
import com.telvitec.rube.util.WindowDialog;
import com.telvitec.rube.view.CanvasView;

public class ImageLoadDialog extends WindowDialog implements DialogInterface.OnDismissListener {
    final ImageLoadTask loadTask;
    final CanvasView canvasView;
    final boolean fillMode;
    private boolean autoFit;

    /**
     * Defaults kept when the canvas is not hardware accelerated or the report does not arrive in
     * time.
     */
    float maxBitmapWidth = 2048, maxBitmapHeight = 2048;
    boolean canvasReady = false;

    class ImageLoadTask extends AsyncTask<Uri, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Uri... uri) {
            return loadBitmap(uri);
        }

        protected Bitmap loadBitmap(Uri... uri) {
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uri[0]);
                // Waits on the task object, which onCanvasReady notifies under the same lock; the
                // one-second timeout lets loading go on with the default limits.
                synchronized (loadTask) {
                    if (!canvasReady) {
                        loadTask.wait(1000);
                    }
                }
                // Example: a 4000×3000 image with 2048 limits gives min(0.512, 0.683) = 0.512, so
                // it is resized to 2048×1536.
                float scale = Math.min(maxBitmapWidth/bitmap.getWidth(), maxBitmapHeight/bitmap.getHeight());

                if (bitmap == null) {
                    return null;
                } else if (this.isCancelled() || bitmap.getWidth() < 2 || bitmap.getHeight() < 2) {
                    bitmap.recycle();
                    return null;
                } else if (scale < 1) {
                    Bitmap resized = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
                    bitmap.recycle();
                    return resized;
                } else {
                    return bitmap;
                }
            } catch (Exception | OutOfMemoryError e) {
                Logger.logError(e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            onBitmapLoaded(result);
        }

        /**
         * Runs on the UI thread after a load that was not cancelled. It closes this dialog first,
         * then shows either the failure toast or an insert dialog with its options menu enabled.
         */
        protected void onBitmapLoaded(Bitmap bitmap) {
            dismiss();

            AppState.getCacheFile(true);
            if (bitmap == null) {
                ToastHelper.showLongToast(R.string.msg_image_load_failed);
            } else {
                ImageInsertDialog dialog = new ImageInsertDialog(canvasView, bitmap, fillMode, true);
                // With auto-fit, the insert dialog accepts the placement itself right after its
                // first layout.
                if (autoFit) dialog.enableAutoAccept();
                dialog.show();
            }
        }
    }

    public ImageLoadDialog(Context context, boolean fillMode, Uri sourceUri, CanvasView canvasView) {
        super(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
        this.canvasView = canvasView;

        setContentView(R.layout.image_load_dialog);

        ViewGroup root = findViewById(R.id.dialog_root);
        // Measured unconstrained so the window width matches the content's natural width.
        root.measure(0, 0);
        getWindow().setLayout(root.getMeasuredWidth(), WindowManager.LayoutParams.WRAP_CONTENT);

        this.fillMode = fillMode;
        loadTask = new ImageLoadTask();
        loadTask.execute(sourceUri);

        setOnDismissListener(this);

        // Its only behaviour is forwarding its first draw canvas to onCanvasReady, which reads the
        // bitmap limits from it.
        root.addView(new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                onCanvasReady(canvas);
            }
        }, new FrameLayout.LayoutParams(1, 1));
    }

    public ImageLoadDialog enableAutoFit() {
        autoFit = true;
        return this;
    }

    void onCanvasReady(Canvas canvas) {
        if (canvas.isHardwareAccelerated()) {
            maxBitmapHeight = canvas.getMaximumBitmapHeight();
            maxBitmapWidth = canvas.getMaximumBitmapWidth();
        }
        canvasReady = true;
        synchronized (loadTask) {
            loadTask.notify();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Cancelling with interruption stops a load in progress and keeps onPostExecute from
        // opening the insert dialog.
        loadTask.cancel(true);
    }
}
