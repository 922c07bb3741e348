/*
 * A dialog preference that lets the user choose the screenshot folder by browsing directories, and
 * persists the chosen absolute path as a string. An empty persisted value means the Screenshots
 * folder inside the public Pictures directory; directoryFor resolves it and the summary shows it.
 * The dialog opens only with write access to external storage. It lists the current folder's
 * parent and its readable subfolders, a tap moves into that folder, and a positive close saves the
 * path shown in pathView. When state is saved, the displayed path is kept as a pending path, and
 * the next dialog binding starts from it.
 */
package com.telvitec.rube.prefs;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telvitec.rube.PrefActivity;

import java.io.File;

public class ScreenshotPrefs extends DialogPreference implements
        AdapterView.OnItemClickListener {

    private FileListAdapter adapter;

    /**
     * Path restored from saved state; the next onBindDialogView uses it once, then clears it.
     */
    private String pendingPath;

    /**
     * Non-null only while the dialog view is bound; it shows the folder being browsed, and its
     * text is the value saved on a positive close.
     */
    private TextView pathView;

    public ScreenshotPrefs(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSummary(directoryFor(getPersistedString("")).getAbsolutePath());
    }

    public static File directoryFor(String path) {
        return TextUtils.isEmpty(path) ? new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), "Screenshots")
                : new File(path);
    }

    private void listDirectory(File directory) {
        // Creates the folder first so the default Screenshots path can be listed even before it
        // exists; if listing still fails, the dialog keeps showing the previous folder.
        directory.mkdirs();
        final File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        if (pathView != null) {
            pathView.setText(directory.getAbsolutePath());
        }
        adapter.clear();
        // Row 0 is the parent, or the folder itself at a filesystem root, and the adapter labels
        // that row "..".
        adapter.add(directory.getParentFile() != null ? directory
                .getParentFile() : directory);
        for (File file : files) {
            // Only readable subdirectories are listed; plain files are left out.
            if (file.isDirectory() && file.canRead()) {
                adapter.add(file);
            }
        }
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        pathView = view.findViewById(android.R.id.text1);
        adapter = new FileListAdapter(getContext());
        listDirectory(pendingPath == null ? directoryFor(getPersistedString(""))
                : new File(pendingPath));
        pendingPath = null;
        final ListView list = view.findViewById(android.R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    @Override
    public void onClick() {
        // Without write permission the dialog doesn't open; a PrefActivity host is asked to
        // request it, and any other host gets no response.
        if (getContext().checkSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            super.onClick();
        } else if (getContext() instanceof PrefActivity) {
            ((PrefActivity) getContext()).requestStoragePermission(this);
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // A negative close leaves the persisted path and summary unchanged.
        if (positiveResult && pathView != null) {
            final String newVal = pathView.getText().toString();
            setSummary(newVal);
            persistString(newVal);
        }
        // Clearing it makes onSaveInstanceState store no selection once the dialog is gone.
        pathView = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        final File file = adapter.getItem(position);
        listDirectory(file);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only onSaveInstanceState writes a Bundle here; any other state goes straight to the
        // superclass.
        if (!(state instanceof Bundle)) {
            super.onRestoreInstanceState(state);
            return;
        }
        final Bundle instanceState = (Bundle) state;
        pendingPath = instanceState.getString("selection");
        super.onRestoreInstanceState(instanceState.getParcelable("super"));
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // Wraps the superclass state only while the dialog view is bound, adding the currently
        // browsed path under "selection".
        if (pathView != null) {
            final Bundle instanceState = new Bundle();
            instanceState.putParcelable("super", superState);
            instanceState.putString("selection", pathView.getText().toString());
            return instanceState;
        }
        return superState;
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        setSummary(directoryFor(getPersistedString("")).getAbsolutePath());
    }

    private static class FileListAdapter extends ArrayAdapter<File> {
        public FileListAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final TextView view = (TextView) super.getView(position,
                    convertView, parent);
            // Position 0 holds the parent entry that listDirectory adds first.
            if (position == 0) {
                view.setText("..");
            } else {
                view.setText(getItem(position).getName());
            }
            return view;
        }
    }
}
