/*
 * Full-screen drawing surface. Touches become live strokes or shape stamps, and each finished
 * gesture is drawn into an off-screen page bitmap. The gesture is then recorded in the static undo
 * history, posted on EventBus and queued for saving through EncodeQueue. Page loads and new pages
 * come back as EncodeRequests on the handler; handleMessage may animate them with the PageFlipView
 * before applyRequest repaints the page. Other components drive the view through the EventBus
 * codes registered in onAttachedToWindow. While CastService runs, stroke starts and moves are also
 * encoded as byte packets and dispatched under code 27.
 */
package com.telvitec.rube.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

import com.telvitec.rube.Logger;
import com.telvitec.rube.R;
import com.telvitec.rube.book.AppState;
import com.telvitec.rube.book.BookManager;
import com.telvitec.rube.book.Dimens;
import com.telvitec.rube.book.ToastHelper;
import com.telvitec.rube.cast.CastService;
import com.telvitec.rube.cast.ImageServer;
import com.telvitec.rube.coop.ConnectionManager;
import com.telvitec.rube.model.DrawElement;
import com.telvitec.rube.model.PathNode;
import com.telvitec.rube.model.PathStamp;
import com.telvitec.rube.model.PolylineElement;
import com.telvitec.rube.model.PolylineNode;
import com.telvitec.rube.model.VectorTextElement;
import com.telvitec.rube.morph.PathParser;
import com.telvitec.rube.morph.ShapeChooser;
import com.telvitec.rube.util.BitmapExtractor;
import com.telvitec.rube.util.CanvasDrawable;
import com.telvitec.rube.util.EncodeQueue;
import com.telvitec.rube.util.EventBus;
import com.telvitec.rube.util.UndoHistory;
import com.telvitec.rube.util.ViewUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

public class CanvasView extends View implements Handler.Callback, EventBus.Listener {
	/**
	 * stores all active strokes
	 */
	private final SparseArray<PathNode> activeStrokes = new SparseArray<>();
	/**
	 * list of all strokes whose pointer has been lifted, but which are still shown until the gesture ends
	 */
	private final List<PathNode> finishedStrokes = new ArrayList<>();
	/**
	 * supports undo
	 */
	public static final UndoHistory history = new UndoHistory();
	/**
	 * the stroke paint
	 */
	private final Paint paint = new Paint();
	/**
	 * the fill paint
	 */
	private final Paint fillPaint;
	/**
	 * handler used with renderQueue for communication
	 */
	private final Handler handler;
	/**
	 * the screen size (updated in onMeasure)
	 */
	private static final Point screenSize = new Point();
	/**
	 * the canvas size (updated in onSizeChanged)
	 */
	public static final Point canvasSize = new Point();
	/**
	 * queue for loading and saving pages; results arrive in handleMessage
	 */
	private EncodeQueue renderQueue;
	/**
	 * stores the drawing
	 */
	private Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
	/**
	 * the current drawing bitmap, exposed to other classes
	 */
	public static Bitmap sharedBitmap;
	/**
	 * draws onto our bitmap
	 */
	private Canvas canvas = new Canvas(bitmap);
	/**
	 * is the user currently touching the screen
	 */
	private boolean touching;
	/**
	 * were the strokes cleared during the current gesture - reset by a new stroke
	 */
	private boolean cleared;
	/**
	 * the currently selected shape
	 */
	private Path shapePath;
	/**
	 * The shape string from event 12; it is parsed into shapePath and stored in the
	 * VectorTextElement committed in shape mode.
	 */
	private String shapeName;
	/**
	 * Holds half the paint's stroke width, as set in event 3, and is handed to PathNode.draw.
	 */
	private float strokeWidth;
	/**
	 * shows page transitions over the canvas
	 */
	PageFlipView flipper = null;
	/**
	 * Maps Android pointer ids to the per-gesture stroke numbers sent in cast packets;
	 * strokeCounter is the last number handed out.
	 */
	private final SparseIntArray pointerIndices = new SparseIntArray();
	private int strokeCounter = 0;

	/**
	 * If set to true touches stamp shapePath instead of drawing lines
	 */
	private boolean shapeMode = false;

	public CanvasView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		// Copied after the stroke settings so the fill paint shares anti-aliasing, join and cap;
		// event 3 keeps both colors in sync.
		fillPaint = new Paint(paint);
		fillPaint.setStyle(Paint.Style.FILL);
		// Messages posted to this handler, including EncodeQueue results, arrive in handleMessage
		// on the looper of the thread that built the view.
		handler = new Handler(this);
	}

	private PathNode createStroke(float x, float y) {
		// In shape mode each pointer places a copy of shapePath at its start point instead of
		// starting a polyline.
		return shapeMode ? new PathStamp(x, y, shapePath) : new PolylineNode(x, y);
	}

	/**
	 * clears all active and finished strokes
	 */
	private void stop() {
		finishedStrokes.clear();
		activeStrokes.clear();
	}

	/**
	 * @param canvas the canvas to draw strokes onto
	 */
	private void drawStrokes(Canvas canvas) {
		// The same order, active strokes from the last index down and then finished strokes, is
		// used when the gesture is committed in onTouchEvent.
		for (int i = activeStrokes.size() - 1; i >= 0; i--) {
			activeStrokes.valueAt(i).draw(canvas, paint, fillPaint, strokeWidth);
		}

		for (PathNode node : finishedStrokes) {
			node.draw(canvas, paint, fillPaint, strokeWidth);
		}
	}

	/**
	 * Builds a cast packet with the int 6 followed by a PolylineElement holding the current paint,
	 * the stroke number as its layer, and the single start point. Coordinates are truncated to
	 * short. Any exception yields null, which is then dispatched as is.
	 */
	private byte[] encodeStroke(int id, float x, float y) {
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			PolylineElement path = new PolylineElement();
			path.captureFrom(this, paint);
			path.layer = id;
			path.points = new short[] { (short) x, (short) y };
			DataOutputStream data = new DataOutputStream(output);
			data.writeInt(6);
			path.write(data);
			return output.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	private void requestRender(EncodeQueue.EncodeRequest task) {
		// Every load goes through message code 1 and targets whatever page BookManager reports as
		// current.
		renderQueue.enqueueFile(1, BookManager.getCurrentPageFile(), task);
	}

	@Override
	public void onEvent(int code, Object data) {
		switch (code) {
			// transition 1 selects the fade-out of the old page in handleMessage.
			case 10: {
				// The page is added before the request is queued. loaded=true makes applyRequest
				// save the new page, and transition 1 fades out the old page.
				BookManager.addPage();
				// much the same as below
				EncodeQueue.EncodeRequest task = new EncodeQueue.EncodeRequest();
				task.transition = 1;
				task.loaded = true;
				task.failed = false;
				task.drawable = (CanvasDrawable) data;

				renderQueue.enqueueRequest(1, task);

				// With an active connection, a white RGB_565 copy at view size is rendered
				// separately and posted as code 22.
				if (ConnectionManager.isActive()) {
					Bitmap clientBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
					Canvas clientCanvas = new Canvas(clientBitmap);
					clientCanvas.drawColor(Color.WHITE);
					task.drawable.drawOnPage(clientCanvas);
					EventBus.post(22, clientBitmap);
				}
			}

				break;
			case 5: {
				EncodeQueue.EncodeRequest task = new EncodeQueue.EncodeRequest();
				// failed=true makes applyRequest post code 22 with the loaded bitmap; the
				// transition is read from the event data.
				task.failed = true;
				task.transition = BitmapExtractor.toInt(data, 0);
				requestRender(task);
			}
				break;
			case 19: {
				BookManager.addPage();
				// like above but the bitmap is passed in, not drawn
				EncodeQueue.EncodeRequest task = new EncodeQueue.EncodeRequest();
				task.transition = 1;
				task.loaded = true;
				task.failed = false;
				task.bitmap = (Bitmap) data;

				renderQueue.enqueueRequest(1, task);
			}
				break;
			case 21: {
				DrawElement command = (DrawElement) data;
				// Unlike addCommand, this path does not post code 24 again.
				command.draw(canvas);
				renderQueue.enqueueSave(bitmap);
				history.add(command);
				invalidate();
			}
				break;
			case 3: {
				int color = AppState.StrokeSettings.getStrokeColor();
				if (AppState.StrokeSettings.isStrokeHighlight()) {
					// The AND limits alpha to at most 0x77 and keeps RGB. For example, opaque red
					// 0xFFFF0000 becomes 0x77FF0000.
					color &= 0x77FFFFFF;
				}
				paint.setColor(color);
				fillPaint.setColor(color);
				// For example, density 2 and width 4 give a paint width of 8 and a stored
				// strokeWidth of 4.
				strokeWidth = Dimens.density * AppState.StrokeSettings.getStrokeWidth();
				paint.setStrokeWidth(strokeWidth);
				strokeWidth /= 2f;
			}
				break;
			case 12:
				shapeMode = true;
				shapeName = (String) data;
				shapePath = PathParser.parse(shapeName);
				break;
			case 13:
				shapeMode = false;
				shapePath = null;
				shapeName = null;
				break;
			case 7:
				// On success the page bitmap is rebuilt from history, saved, and code 23 is
				// posted; a failed undo changes nothing but the toast.
				if (history.undo(true, 0)) {
					history.drawTo(canvas);
					invalidate();
					renderQueue.enqueueSave(bitmap);
					EventBus.post(23);
					ToastHelper.showShortToast(R.string.lbl_undo);
				} else {
					ToastHelper.showShortToast(R.string.msg_undo_failed);
				}
				break;
			case 20:
				int id = (Integer) data;
				// Undo by the id in the event data; unlike event 7 it posts no code 23 and uses
				// the icon toast.
				if (history.undo(false, id)) {
					history.drawTo(canvas);
					invalidate();
					renderQueue.enqueueSave(bitmap);
					ToastHelper.showIconToast(getContext(), R.string.lbl_undo);
				} else {
					ToastHelper.showIconToast(getContext(), R.string.msg_undo_failed);
				}
				break;
			case 16:
				// Only acts mid-gesture. Live strokes are dropped without committing, and cleared
				// makes onTouchEvent ignore the rest of the gesture.
				if (touching) {
					cleared = true;
					stop();
					invalidate();
					EventBus.post(2);
					EventBus.post(27, ImageServer.FRAME_END);
				}
				break;
		}
	}

	public void addCommand(DrawElement command) {
		// A null command is ignored. Otherwise it is drawn, saved, shown and recorded, then posted
		// as code 24.
		if (command != null) {
			command.draw(canvas);
			renderQueue.enqueueSave(bitmap);
			invalidate();
			history.add(command);

			EventBus.post(24, command);
		}
	}

	/**
	 * applies the result of a request to the canvas
	 *
	 * @param response the request to handle
	 */
	void applyRequest(EncodeQueue.EncodeRequest response) {
		// The page is cleared to white first, because the fitted bitmap may not cover the whole
		// canvas.
		canvas.drawColor(Color.WHITE);
		if (response.bitmap != null) {
			ViewUtils.drawFitted(canvas, response.bitmap);
		}
		if (response.drawable != null) {
			response.drawable.drawOnPage(canvas);
		}
		// The composed page becomes the history base; it is saved only for requests marked loaded.
		history.setBase(bitmap);
		if (response.loaded) renderQueue.enqueueSave(bitmap);
		invalidate();
		if (response.failed) {
			EventBus.post(22, response.bitmap);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Only code 1 is handled; returning false for other codes lets the Handler process them
		// itself.
		if (msg.what == 1) {
			final EncodeQueue.EncodeRequest response = ((EncodeQueue.EncodeRequest) msg.obj);

			// This base is replaced again by the composed page once applyRequest runs.
			history.setBase(response.bitmap);

			// Without a flipper every request is applied at once, whatever transition it carries.
			switch (flipper == null ? 0 : response.transition) {
				case 1: {// fades the old page out
					Bitmap flippedBitmap;
					try {
						// The copy must be taken before applyRequest overwrites the page. If
						// memory runs out, the request is applied without animation.
						flippedBitmap = Bitmap.createBitmap(bitmap);
					} catch (OutOfMemoryError error) {
						Logger.logError(error);
						applyRequest(response);
						break;
					}
					flipper.setVisibility(VISIBLE);
					flipper.setAlpha(1f);
					flipper.setBitmap(flippedBitmap);
					applyRequest(response);

					// The old page fades out over the already updated canvas, and the flipper
					// bitmap is released when the fade ends.
					flipper.animate().alpha(0).setDuration(800).withEndAction(new Runnable() {
						public void run() {
							flipper.recycleBitmap();
							flipper.setVisibility(GONE);
						}
					});
				}

					break;
				case 2: { // fades in
					// Here the new page fades in over the old canvas, and the canvas is only
					// replaced when the fade ends. A missing bitmap fades in as blank white.
					Bitmap newBitmap = response.bitmap;
					if (newBitmap == null) {
						try {//create a blank white bitmap of the same size
							newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
							new Canvas(newBitmap).drawColor(Color.WHITE);
						} catch (OutOfMemoryError error) {
							Logger.logError(error);
							applyRequest(response);
							break;
						}
					} else {
						boolean newLandscape = newBitmap.getWidth() > newBitmap.getHeight();
						boolean thisLandscape = getWidth() > getHeight();
						// Uses the same orientation rule as BitmapView: rotate -90 for a landscape
						// view and 90 for a portrait view.
						if (newLandscape != thisLandscape) {
							Matrix matrix = new Matrix();
							if (thisLandscape) {
								matrix.setRotate(-90);
							} else {
								matrix.setRotate(90);
							}
							try {
								newBitmap = Bitmap.createBitmap(newBitmap, 0, 0, newBitmap.getWidth(),
										newBitmap.getHeight(), matrix, true);
							} catch (OutOfMemoryError error) {
								Logger.logError(error);
								applyRequest(response);
								break;
							}
						}
					}

					flipper.setVisibility(VISIBLE);
					flipper.setAlpha(0f);
					flipper.setBitmap(newBitmap);
					flipper.animate().alpha(1f).setDuration(800).withEndAction(new Runnable() {
						public void run() {
							flipper.setVisibility(GONE);
							applyRequest(response);
							flipper.recycleBitmap();
						}
					});
				}

					break;
				default: // immediate
					applyRequest(response);
			}
		}

		// Mirrors the check above, so only code 1 counts as consumed.
		return (msg.what == 1);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// renderQueue is set before registering, so event handlers that enqueue work never see it
		// null.
		renderQueue = EncodeQueue.getInstance(handler);

		EventBus.register(this, 3, 5, 7, 10, 16, 19, 21, 20, 12, 13);
		// While the view is attached it handles codes 19, 21 and 20 itself. On detach, history is
		// registered again for them if a connection is active.
		EventBus.unregister(history);
		// Applies the current stroke settings and any selected shape right away.
		onEvent(3, null);
		if (ShapeChooser.selectedShape != null)
			onEvent(12, ShapeChooser.selectedShape);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		EventBus.unregister(this);
		if (ConnectionManager.isActive()) {
			EventBus.register(history, 19, 21, 20);
		}
		// sharedBitmap is cleared only if it still points at this view's bitmap.
		if (bitmap == sharedBitmap) {
			sharedBitmap = null;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		canvas.drawBitmap(bitmap, 0, 0, null);
		// Live strokes are overlaid only during a gesture; committed ones are already in the
		// bitmap.
		if (touching) {
			drawStrokes(canvas);
		}
		canvas.restore();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measures to the display's real size and ignores the measure specs.
		getDisplay().getRealSize(screenSize);
		setMeasuredDimension(screenSize.x, screenSize.y);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w > 0 && h > 0) {
			// The bitmap is reallocated only when the size changes; the initial 1x1 placeholder is
			// replaced at the first layout. In every case the page is cleared and then either
			// reloaded or redrawn.
			if (bitmap.getWidth() != w || bitmap.getHeight() != h) {
				bitmap.recycle();
				bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
			}

			sharedBitmap = bitmap;
			canvas = new Canvas(bitmap);
			canvas.drawColor(Color.WHITE);
			canvasSize.x = w;
			canvasSize.y = h;

			// When resize returns true the page is reloaded from file; otherwise the history
			// is redrawn.
			if (history.resize(w, h)) {
				requestRender(new EncodeQueue.EncodeRequest());
			} else {
				history.drawTo(canvas);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// After event 16 cleared the gesture, every event is swallowed until UP or CANCEL ends it.
		if (cleared && touching) {
			touching = !(MotionEvent.ACTION_CANCEL == event.getActionMasked()
					|| MotionEvent.ACTION_UP == event.getActionMasked());
			return true;
		}

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_UP: {
				int index = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
						>> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				int pointerId = event.getPointerId(index);
				PathNode finished = activeStrokes.get(pointerId);
				if (finished != null) {
					finished.lineTo(event.getX(index), event.getY(index));
				}
				// commit all strokes of the gesture to the bitmap and the history
				drawStrokes(canvas);
				// Shape mode records the shape name so the stamps can be rebuilt; otherwise a
				// plain polyline is recorded.
				PolylineElement element;
				if (shapeMode) {
					element = new VectorTextElement(shapeName);
				} else {
					element = new PolylineElement();
				}
				element.captureFrom(this, paint);
				// A first pass counts points to size the array, and a second writes them in
				// drawing order; each writePoints returns the next free offset.
				int pointCount = 0;
				for (int i = activeStrokes.size() - 1; i >= 0; i--) {
					pointCount += activeStrokes.valueAt(i).pointCount();
				}
				for (PathNode node : finishedStrokes) {
					pointCount = node.pointCount() + pointCount;
				}
				element.points = new short[pointCount];
				int offset = 0;
				for (int i = activeStrokes.size() - 1; i >= 0; i--) {
					offset = activeStrokes.valueAt(i).writePoints(element.points, offset);
				}
				for (PathNode node : finishedStrokes) {
					offset = node.writePoints(element.points, offset);
				}
				history.add(element);
				EventBus.post(24, element);
				renderQueue.enqueueSave(bitmap);
			}
				// falls through
			case MotionEvent.ACTION_CANCEL:
				// Both UP and CANCEL clear the strokes, end the gesture and post codes 2 and 27
				// with FRAME_END; a CANCEL commits nothing.
				stop();
				touching = false;
				invalidate();
				EventBus.post(2);
				EventBus.post(27, ImageServer.FRAME_END);
				break;
			case MotionEvent.ACTION_POINTER_UP: {
				int index = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
						>> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				int pointerId = event.getPointerId(index);
				PathNode finished = activeStrokes.get(pointerId);
				if (finished != null) {
					finished.lineTo(event.getX(index), event.getY(index));
					// The lifted stroke stays visible and is committed with the rest when the last
					// pointer goes up.
					finishedStrokes.add(finished);
				}
				activeStrokes.remove(pointerId);
			}
				break;
			case MotionEvent.ACTION_MOVE: {
				// The packet starts with the int 7, written once, followed by three shorts per
				// moved stroke. For example, two moved pointers give 4 + 2 x 6 = 16 bytes. Strokes
				// whose lineTo returns false add nothing.
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				DataOutputStream data = new DataOutputStream(stream);
				boolean dirty = false;
				for (int i = event.getPointerCount() - 1; i >= 0; i--) {
					int pointerId = event.getPointerId(i);
					PathNode stroke = activeStrokes.get(pointerId);
					if (stroke != null && stroke.lineTo(event.getX(i), event.getY(i))
							&& CastService.running && !shapeMode) {
						try {
							if (!dirty) {
								data.writeInt(7);
							}
							data.writeShort(pointerIndices.get(pointerId));
							data.writeShort((short) stroke.x);
							data.writeShort((short) stroke.y);
							dirty = true;
						} catch (Exception ignored) {
							// shouldn't happen
						}
					}
				}
				if (dirty) {
					EventBus.dispatch(27, stream.toByteArray());
				}
			}

				invalidate();
				return true;
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				int index = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
						>> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				// ACTION_DOWN begins a new gesture, so earlier strokes are cleared before the
				// first stroke is stored.
				boolean firstPointer = (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN;
				int pointerId = event.getPointerId(index);
				if (firstPointer) {
					stop();
				}
				activeStrokes.put(pointerId, createStroke(event.getX(index), event.getY(index)));

				if (firstPointer) {
					touching = true;
					EventBus.post(1);
					EventBus.post(15, true);
					cleared = false;
					// Stroke numbers restart at 0 for each gesture.
					strokeCounter = 0;
					pointerIndices.clear();
				}

				// The first pointer gets number 0, and each later pointer gets the next number in
				// the order it touches down.
				if (CastService.running && !shapeMode) {
					if (firstPointer) {
						pointerIndices.put(pointerId, strokeCounter);
						EventBus.dispatch(27, encodeStroke(strokeCounter, event.getX(index), event.getY(index)));
					} else {
						strokeCounter++;
						pointerIndices.put(pointerId, strokeCounter);
						EventBus.dispatch(27, encodeStroke(strokeCounter, event.getX(index), event.getY(index)));
					}
				}
		}
		return true;
	}

	public void setFlipper(PageFlipView flipper) {
		this.flipper = flipper;
	}
}
