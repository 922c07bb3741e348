/*
 * Shows a name prompt as soon as it is constructed and routes its buttons back to a subclass. The
 * OK button is rewired after show so that onClick(View) asks onNameEntered and dismisses only on a
 * 0 result. Delete, when present, goes through onClick(DialogInterface, int) to onDelete. Because
 * the dialog is already showing, setInitialName works on a live field after construction.
 */
package com.telvitec.rube.bookmanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.telvitec.rube.R;

/**
 * Asks for a book name and shows itself at once. OK keeps the dialog open while onNameEntered
 * returns an error string id; Delete is shown only when enabled.
 */
public abstract class BookNameDialog implements DialogInterface.OnClickListener, View.OnClickListener {

    private final AlertDialog dialog;
    private final EditText nameEdit;

    public BookNameDialog(Context context, boolean deleteEnabled) {
        View view = LayoutInflater.from(context).inflate(R.layout.book_name_dialog, null);
        nameEdit = view.findViewById(R.id.book_name);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("Book name")
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null);
        if (deleteEnabled)
            builder.setNeutralButton("Delete", this);
        dialog = builder.show();
        // Set after show so that OK does not dismiss on its own.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(this);
    }

    /**
     * Returns 0 to close the dialog, or a string resource id shown as the error.
     */
    public abstract int onNameEntered(String name);

    /**
     * Does nothing unless overridden, and is only reached when deleteEnabled was true.
     */
    protected void onDelete() {
    }

    public void setInitialName(String name) {
        nameEdit.setText(name);
        // Selecting the text lets the first keystroke replace the whole name.
        nameEdit.selectAll();
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        onDelete();
    }

    @Override
    public void onClick(View v) {
        int result = onNameEntered(nameEdit.getText().toString());
        if (result == 0)
            dialog.dismiss();
        else
            nameEdit.setError(dialog.getContext().getString(result));
    }
}
