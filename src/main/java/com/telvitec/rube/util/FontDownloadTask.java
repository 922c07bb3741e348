/*
 * AsyncTask base that shows an indeterminate progress dialog from construction until the task
 * finishes or is cancelled; subclasses receive the result through onResult after the dialog
 * closes.
 */
package com.telvitec.rube.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

public abstract class FontDownloadTask<P, R> extends AsyncTask<P, Void, R> implements DialogInterface.OnCancelListener {

	private final ProgressDialog progressDialog;

	public FontDownloadTask(Context context, int msgId, boolean cancelable) {
		progressDialog = ProgressDialog.show(context, null, context.getText(msgId), true, cancelable, this);
	}

	public void onResult(R result) {
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Backing out of the dialog interrupts the task, and AsyncTask then calls onCancelled
		// instead of onPostExecute, so onResult is not called.
		cancel(true);
	}

	@Override
	protected void onCancelled() {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected final void onPostExecute(R result) {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		onResult(result);
	}

}
