/*
 * Draws emoji Frames as trees of Stroke commands on a 45x45 design grid scaled to the target size.
 * A Stroke with closed set is a group: ys may hold a transform, xs a clip path, and its children
 * are drawn recursively inside a save/restore. Any other Stroke is a leaf whose xs encodes a path
 * drawn filled or outlined in the color held in kind. One Canvas, Path and Paint are reused on
 * every call, so calls on one instance must not overlap.
 */
package com.telvitec.rube.emoji;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;

import com.telvitec.rube.Messages.Frame;
import com.telvitec.rube.Messages.Stroke;

import java.util.Arrays;

/** Renders emoji frames to a Canvas. */
public class EmojiRenderer {
    /**
     * Rebound to the target bitmap for each drawEmojiTo call and released afterwards.
     */
    private final Canvas canvas;
    /**
     * Rebuilt by buildPath for every leaf and clip.
     */
    private final Path path;
    private final Paint paint;

    public EmojiRenderer() {
        canvas = new Canvas();
        path = new Path();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Round caps and joins on every stroke.
        paint.setStrokeMiter(10f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /** Converts the path data to a Path, which Android can draw. */
    private void buildPath(float[] commandData) {
        path.reset();
        for (int i = 0; i < commandData.length;) {
            switch ((int) commandData[i++]) {
                case 0: // move to
                    path.moveTo(commandData[i++], commandData[i++]);
                    break;
                case 2: // line to
                    path.lineTo(commandData[i++], commandData[i++]);
                    break;
                case 4: // quad to
                    path.quadTo(commandData[i++], commandData[i++],
                            commandData[i++], commandData[i++]);
                    break;
                case 3: // cubic to
                    path.cubicTo(commandData[i++], commandData[i++],
                            commandData[i++], commandData[i++],
                            commandData[i++], commandData[i++]);
                    break;
                case 1: // close
                    path.close();
                    break;
                default:
                    throw new RuntimeException("Invalid command " + commandData[--i]);
            }
        }
    }

    /** Shorthand for drawing a fresh bitmap. */
    public Bitmap renderEmoji(int size, Frame emoji) {
        // Square ARGB bitmap; size must be positive for createBitmap.
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        drawEmojiTo(emoji, result);
        return result;
    }

    /** Draws the contents of the emoji into the given bitmap, after clearing it. */
    public void drawEmojiTo(Frame emoji, Bitmap bitmap) {
        canvas.setBitmap(bitmap);
        // CLEAR mode makes every pixel transparent whatever color is passed.
        canvas.drawColor(-1, PorterDuff.Mode.CLEAR);
        drawEmoji(emoji, canvas, bitmap.getWidth(), bitmap.getHeight());
        // Make sure canvas doesn't hold on to a destroyed or recycled bitmap.
        canvas.setBitmap(null);
    }

    /** Draws an emoji frame onto a {@link android.graphics.Canvas}. */
    public void drawEmoji(Frame emoji, Canvas targetCanvas, int width, int height) {
        int saveCount = targetCanvas.save();
        // Coordinates use a 45-unit grid; on a 90x90 bitmap both axes scale by 2.
        targetCanvas.scale(width / 45f, height / 45f);
        for (Stroke command : emoji.items) {
            drawCommand(command, targetCanvas);
        }
        targetCanvas.restoreToCount(saveCount);
    }

    public void drawCommand(Stroke stroke, Canvas targetCanvas) {
        if (stroke.closed) {
            // Offset group, draw sub-commands
            int saveCount = targetCanvas.save();
            if (stroke.ys != null && stroke.ys.length > 0) {
                // copyOf pads with zeros, or truncates, to nine values, and the last is forced to
                // 1. Six values a..f thus fill the first two rows over a third row of 0,0,1,
                // giving an affine transform.
                float[] matrixValues = Arrays.copyOf(stroke.ys, 9);
                matrixValues[8] = 1;
                Matrix transformMatrix = new Matrix();
                transformMatrix.setValues(matrixValues);
                targetCanvas.concat(transformMatrix);
            }
            if (stroke.xs != null && stroke.xs.length > 0) {
                buildPath(stroke.xs);
                // The clip and transform apply only to this group's children and are undone by
                // restoreToCount.
                targetCanvas.clipPath(path);
            }
            // Draw the children
            for (Stroke command : stroke.children) {
                drawCommand(command, targetCanvas);
            }
            targetCanvas.restoreToCount(saveCount);
        } else {
            buildPath(stroke.xs);
            // visible selects an outline of the given weight; otherwise the path is filled. kind
            // is used directly as the ARGB color.
            if (stroke.visible) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(stroke.weight);
            } else {
                paint.setStyle(Paint.Style.FILL);
            }
            paint.setColor(stroke.kind);
            targetCanvas.drawPath(path, paint);
        }
    }
}
