/*
 * Lets the user reorder grid items by long-pressing a cell and dragging it with the platform
 * drag-and-drop. DragAdapter wraps the given ArrayAdapter and sets a touch listener on every cell,
 * so downPoint holds where the cell was grabbed; onItemLongClick then starts the drag with a
 * DragShadow held at that point. As location events arrive, updateDragTarget scrolls near the
 * edges, finds the slot under the finger and slides the cells between source and target to open a
 * gap. On drop the item is moved in the ArrayAdapter and animateDropBack glides the cell into
 * place after layout, and each drag end calls saveOrder on the hosting BrowseActivity.
 */
package com.telvitec.rube.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.telvitec.rube.BrowseActivity;
import com.telvitec.rube.R;
import com.telvitec.rube.book.Dimens;

public class DragGridView extends GridView implements View.OnTouchListener,
        AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener {

	/**
	 * Adapter position of the long-pressed item; it stays fixed during the drag while
	 * targetPosition moves.
	 */
	private int dragPosition;

	final PointF downPoint = new PointF();
	/**
	 * Last drag location, replayed by onScrollStateChanged because location events are ignored
	 * while the grid scrolls.
	 */
	private final PointF lastPoint = new PointF();

	/**
	 * 8 dp rounded to whole pixels, e.g. density 2.625 gives 21.5, cast to 21.
	 */
	private final int scrollStep = (int) (8 * Dimens.density + 0.5f);

	// scrolling state of the view we are targeting for dragging
	private int scrollState;

	private DragAdapter adapter;

	/**
	 * Adapter position the dragged item would land on; set at drag start and by updateDragTarget,
	 * read by the drop and by animateDropBack.
	 */
	int targetPosition;

	public DragGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The duration is 150 ms per cell width travelled, e.g. 300 px on a 200 px cell takes 225 ms.
	 */
	private void animateTo(View view, float tx, float ty, long startDelay) {
		float currentX = view.getTranslationX();
		float currentY = view.getTranslationY();
		if (currentX == tx && currentY == ty)
			view.animate().cancel();
		else {
			float distance = PointF.length(tx - currentX, ty - currentY);
			view.animate().translationX(tx).translationY(ty)
					.setDuration((long) (150.0f * distance / view.getWidth()))
					.setStartDelay(startDelay);
		}
	}

	private void updateDragTarget(float x, float y) {
		// scroll the view if dragging at the top or bottom of the grid
		float cellTop = y - downPoint.y;
		// y minus the grab offset is the dragged cell's top in grid coordinates. Above the grid it
		// scrolls up; if the cell's bottom, taken with the first child's height, passes the grid's
		// height, it scrolls down. Each scroll moves scrollStep with zero duration.
		if (cellTop < 0)
			smoothScrollBy(-scrollStep, 0);
		else if (getChildAt(0).getHeight() + y - downPoint.y > getHeight())
			smoothScrollBy(scrollStep, 0);

		int newTarget = positionAt(x, y);
		// An invalid position keeps the previous target, so dragging over empty space changes
		// nothing.
		if (newTarget != targetPosition && newTarget != AdapterView.INVALID_POSITION) {
			targetPosition = newTarget;

			int firstVisibleIndex = getFirstVisiblePosition();
			int from = newTarget - firstVisibleIndex;
			int childCount = getChildCount();
			int to = dragPosition - firstVisibleIndex;
			int step;
			// from and to become child indices of the range between target and source, with from
			// <= to, and step points from each moved cell toward the source. E.g. source 2, target
			// 5, first visible 0 give from 2, to 5, step -1, so cells 3 to 5 slide onto the slots
			// of 2 to 4.
			if (to < from) {
				from = to;
				to = newTarget - firstVisibleIndex;
				step = -1;
			} else
				step = 1;
			// from top to bottom
			for (int i = 0; i < childCount; ++i) {
				View child = getChildAt(i);
				// Cells outside the range go back to their home slots, undoing shifts from an
				// earlier target.
				if (i < from || i > to) {
					animateTo(child, 0, 0, 0);
				} else if (i == dragPosition - firstVisibleIndex) {
					child.setAlpha(0.0f); // hide dragged cell
				} else {
					View neighborView = getChildAt(i + step);
					// A neighbour that is not among the children leaves this cell's translation as
					// it was.
					if (neighborView != null) {
						float translationX = neighborView.getLeft() - child.getLeft();
						float translationY = neighborView.getTop() - child.getTop();
						animateTo(child, translationX, translationY, 0);
					}
				}
			}
		}
	}

	private int positionAt(float x, float y) {
		int columns = getNumColumns();

		// look up the position path to see if there is an item linking there
		View child = getChildAt(0);
		// Row is measured from the first child's top, which can be negative after scrolling: top
		// -30, height 200 and y 370 give row 2. The row is clamped at 0 and the column to
		// 0..columns-1.
		int row = Math.max((int) (y - child.getTop()) / child.getHeight(), 0);
		int column = Math.max(Math.min(columns - 1, (int) ((x - getPaddingLeft()) / getColumnWidth())), 0);

		// E.g. 3 columns, row 2, column 1 and first visible 6 give 13; a result outside
		// 0..getCount()-1 is invalid.
		int position = row * columns + column + getFirstVisiblePosition();
		if (position >= 0 && position < getCount())
			return position;
		else
			return AdapterView.INVALID_POSITION;
	}

	public void enableLongClick() {
		setOnItemLongClickListener(this);
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View view, MotionEvent event) {
		// Coordinates are relative to the touched cell, since this listener is set on each cell;
		// returning false leaves click and long-press handling to the grid.
		downPoint.set(event.getX(), event.getY());
		return false;
	}

	// when a drop action has finished, animate the item to its final position
	public void animateDropBack(final float x, final float y) {
		// The drop point minus the grab offset is where the shadow's cell top-left sat in grid
		// coordinates.
		final float dx = x - downPoint.x;
		final float dy = y - downPoint.y;
		
		// animate after the layout pass has finished
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removed at once so the animation runs only on the first layout, the one that
				// follows the adapter change.
				getViewTreeObserver().removeOnGlobalLayoutListener(this);
				int targetIndex = targetPosition - getFirstVisiblePosition();
				View child = getChildAt(targetIndex);
				if (child != null) {
					// The translation starts the new cell where the shadow was dropped before it
					// slides to its slot; a target off screen gives no child and no animation.
					child.setTranslationX(dx - child.getLeft());
					child.setTranslationY(dy - child.getTop());
					child.animate().translationX(0).translationY(0).alpha(1.0f).setDuration(100);
				}
			}
		});
	}

	@Override
	public boolean onDragEvent(DragEvent event) {
		switch (event.getAction()) {
		case DragEvent.ACTION_DRAG_STARTED:
			targetPosition = dragPosition;
			// The long-pressed cell is hidden so that only the shadow shows it.
			getChildAt(targetPosition - getFirstVisiblePosition()).setAlpha(0.0f); // hide dragged cell
			// The scroll listener is set only for the length of the drag and is cleared at drag
			// end.
			setOnScrollListener(this);
			scrollState = SCROLL_STATE_IDLE;
			break;
		case DragEvent.ACTION_DRAG_LOCATION:
			// Targets are not updated while scrolling, because child positions are moving;
			// onScrollStateChanged catches up afterwards.
			if (scrollState == SCROLL_STATE_IDLE)
				updateDragTarget(event.getX(), event.getY());
			lastPoint.set(event.getX(), event.getY());
			break;
		case DragEvent.ACTION_DROP:
			// Removing and reinserting at the target shifts the items between them by one. With no
			// move the data is only refreshed, so getView resets translations and alpha.
			if (dragPosition != targetPosition) {
				Object item = adapter.arrayAdapter.getItem(dragPosition);
				adapter.arrayAdapter.remove(item);
				adapter.arrayAdapter.insert(item, targetPosition);
			} else
				adapter.arrayAdapter.notifyDataSetChanged();
			animateDropBack(event.getX(), event.getY());
			break;
		case DragEvent.ACTION_DRAG_ENDED:
			// A drop that was not handled leaves the data as it was, and the refresh puts shifted
			// and hidden cells back.
			if (!event.getResult())
				adapter.arrayAdapter.notifyDataSetChanged();
			((BrowseActivity) getContext()).saveOrder();
			setOnScrollListener(null);
			break;
		default:
		}

		// Returning true keeps this view receiving the drag's later events.
		return true;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		dragPosition = position;
		// Starts with no clip data and with dragPosition as the local state; the shadow is held at
		// the grab point.
		view.startDrag(null, new DragShadow(view), dragPosition, 0);
		return true;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

    /**
     * The shadow covers only the cell's BitmapView: a white rectangle with a shadow as wide as
     * that view's elevation, then its bitmap drawn through its matrix, offset to where it sits in
     * the cell. Each cell must contain R.id.bitmap_view.
     */
    private class DragShadow extends DragShadowBuilder {

        public DragShadow(View view) {
            super(view);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            View view = getView();
            if (view != null) {
                BitmapView bitmapView = view.findViewById(R.id.bitmap_view);
                canvas.save();
                canvas.translate(bitmapView.getLeft(), bitmapView.getTop());
                Paint paint = new Paint();
                paint.setColor(Color.WHITE);
                paint.setShadowLayer(bitmapView.getElevation(), 0, 0, 0x66000000);
                canvas.drawRect(0, 0, bitmapView.getMeasuredWidth(), bitmapView.getMeasuredHeight(), paint);
                Bitmap bitmap = bitmapView.getBitmap();
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, bitmapView.matrix, null);
                }
                canvas.restore();
            }
        }

        @Override
        public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
            super.onProvideShadowMetrics(shadowSize, shadowTouchPoint);
            // Keeps the shadow under the finger at the same spot where the cell was grabbed.
            shadowTouchPoint.set((int) downPoint.x, (int) downPoint.y);
        }
    }

	/**
	 * Wraps the adapter with no headers or footers. setAdapter fails with a ClassCastException
	 * unless the adapter is an ArrayAdapter, whose remove and insert move the items.
	 */
	private class DragAdapter extends HeaderViewListAdapter {

        final ArrayAdapter arrayAdapter;

        public DragAdapter(ListAdapter adapter) {
			super(null, null, adapter);
            arrayAdapter = (ArrayAdapter) adapter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			// Recycled cells may still carry a drag translation, a running animation or zero
			// alpha, so each cell is reset before reuse.
			view.animate().cancel();
			view.setTranslationX(0.0f);
			view.setTranslationY(0.0f);
			view.setAlpha(1.0f);
			view.setOnTouchListener(DragGridView.this);
			return view;
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
		// Runs on every scroll state change, including when scrolling stops, and updates the
		// target from the last location, since location events were skipped meanwhile.
		updateDragTarget(lastPoint.x, lastPoint.y);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		this.adapter = new DragAdapter(adapter);
		super.setAdapter(this.adapter);
	}
}
