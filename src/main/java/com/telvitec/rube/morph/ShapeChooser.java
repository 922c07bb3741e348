/*
 * Shows a grid previewing every built-in PathParser spec and reports the user's choice. Tapping a
 * cell stores its spec in static selectedShape, posts event 12 with it and runs the done callback.
 * The end button is shown only when a shape is already selected; it clears the selection, posts
 * event 13 and runs the callback.
 */
package com.telvitec.rube.morph;

import android.content.Context;
import android.graphics.Path;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.telvitec.rube.R;
import com.telvitec.rube.util.EventBus;
import com.telvitec.rube.view.ShapeView;

public class ShapeChooser implements View.OnClickListener, AdapterView.OnItemClickListener {
	private final Runnable onDone;
	private final GridView grid;
	private final ShapeAdapter adapter;
	/**
	 * Static, so the choice outlives this chooser; whether it is null decides if the end button
	 * appears.
	 */
	public static String selectedShape;

	public ShapeChooser(View view, Runnable doneRunnable) {
		this.onDone = doneRunnable;
		grid = view.findViewById(R.id.grid);
		adapter = new ShapeAdapter(view.getContext());
		for (String spec : PathParser.specs) {
			// parse caches by spec, so reopening the chooser reuses the same Paths.
			adapter.add(PathParser.parse(spec));
		}
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(this);
		View endButton = view.findViewById(R.id.btn_end);
		if (selectedShape == null) {
			endButton.setVisibility(View.GONE);
		} else {
			endButton.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) { // End tool
		selectedShape = null;
		EventBus.post(13);
		onDone.run();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter was filled from specs in order, so a grid position is also an index into
		// specs.
		selectedShape = PathParser.specs[position];
		EventBus.post(12, selectedShape);
		onDone.run();
	}

	private static class ShapeAdapter extends ArrayAdapter<Path> {
		private final LayoutInflater inflater;

		public ShapeAdapter(Context context) {
			super(context, R.layout.tool_shape_item);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Recycled views are reused; the cast relies on the layout's root being a ShapeView.
			if (convertView == null) {
				view = inflater.inflate(R.layout.tool_shape_item, parent, false);
			}

			((ShapeView) view).setPath(getItem(position));
			return view;
		}
	}
}
