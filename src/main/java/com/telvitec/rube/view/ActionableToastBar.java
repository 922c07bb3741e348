/*
 * A bar that shows a message with one action button and hides itself 15 seconds after show. hide
 * and the delayed hideRunnable share the dismissed flag, so a manual dismissal or an action click
 * prevents a second hide. Its child views are looked up in onFinishInflate, so the bar must come
 * from XML inflation before show or hide is called.
 */
package com.telvitec.rube.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvitec.rube.R;

public class ActionableToastBar extends LinearLayout {
	/**
	 * Posted by show with a 15000 ms delay; it hides the bar only if nothing has dismissed it in
	 * the meantime.
	 */
	private final Runnable hideRunnable = new Runnable() {
		public void run() {
			if (!dismissed) {
				hide();
			}
		}
	};
	private final Handler hideHandler = new Handler();
	private TextView descriptionText;
	private View actionButton;

	/**
	 * Set by hide and cleared by show, so the pending timeout can tell a current message from one
	 * already closed.
	 */
	boolean dismissed = false;

	public ActionableToastBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ActionableToastBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		LayoutInflater.from(context).inflate(R.layout.toast_action_row, this, true);
	}

	public void hide() {
		dismissed = true;
		// Cancels any pending timeout so it cannot fire after this call or during a later show.
		hideHandler.removeCallbacks(hideRunnable);
		// An already hidden bar skips the fade, but dismissed is still set above.
		if (getVisibility() == VISIBLE) {
			descriptionText.setText("");
			actionButton.setOnClickListener(null);
			// The bar stays VISIBLE at alpha 0 until the fade ends, and only then becomes GONE.
			animate().alpha(0f).withEndAction(new Runnable() {
				public void run() {
					setVisibility(GONE);
				}
			});
		}
	}

	public void show(CharSequence text, final Runnable action) {
		// Removing the previous timeout gives each new message the full 15 seconds. For example, a
		// show at 10 s after one at 0 s hides at 25 s, not at 15 s.
		hideHandler.removeCallbacks(hideRunnable);
		actionButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The action runs before the bar hides; a null action would throw at click time.
				action.run();
				hide();
			}
		});
		descriptionText.setText(text);
		dismissed = false;
		setVisibility(VISIBLE);
		animate().alpha(1f);
		hideHandler.postDelayed(hideRunnable, 15000);
	}

	@Override
	public void onDetachedFromWindow() {
		hideHandler.removeCallbacks(hideRunnable);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The constructor inflates toast_action_row into this bar, so both children exist by the
		// time inflation finishes.
		descriptionText = findViewById(R.id.description_text);
		actionButton = findViewById(R.id.action_button);
	}
}
