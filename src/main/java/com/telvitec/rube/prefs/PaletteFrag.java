/*
 * Lists the stored color palettes and lets the user reorder them by dragging, remove them with an
 * undo bar, and open the editor to change or add one. reloadPalettes splits the flat store array
 * into five-color rows, and savePalettes flattens the adapter back into the store after every
 * remove or move. currentColors mirrors what the fragment last read or wrote, and onEvent compares
 * it with the store so the list reloads only when the stored array differs. The fragment is its
 * own Runnable, serving as the undo action of the toast bar.
 */
package com.telvitec.rube.prefs;

import android.app.Fragment;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.mobeta.android.dslv.DragSortListView;
import com.telvitec.rube.R;
import com.telvitec.rube.book.AppState;
import com.telvitec.rube.util.EventBus;
import com.telvitec.rube.view.ActionableToastBar;

import java.util.Arrays;

public class PaletteFrag extends Fragment implements AdapterView.OnItemClickListener, DragSortListView.RemoveListener,
        DragSortListView.DropListener, EventBus.Listener, Runnable {
    /**
     * Store contents from just before the last removal, written back by run.
     */
    private int[] undoColors;
    private ActionableToastBar toastBar;
    private DragSortListView paletteList;
    private int[] currentColors;
    private PaletteAdapter paletteAdapter;

    private void reloadPalettes() {
        currentColors = AppState.PaletteStore.getPalette();
        paletteAdapter.clear();
        for (int i = 0; i < currentColors.length; i += 5) {
            final int[] colors = Arrays.copyOfRange(currentColors, i, i + 5);
            paletteAdapter.add(colors);
        }
        // Removal is allowed only while more than two palettes exist. Example: with three rows
        // removal is on, and after one removal it turns off.
        paletteList.setRemoveEnabled(paletteAdapter.getCount() > 2);
    }

    private void savePalettes() {
        final int[] paletteColors = new int[paletteAdapter.getCount() * 5];
        int destPos = 0;
        for (int i = 0; i < paletteAdapter.getCount(); ++i) {
            final int[] srcColors = paletteAdapter.getItem(i);
            for (int j = 0; j < srcColors.length; ++j) {
                paletteColors[destPos++] = srcColors[j];
            }
        }
        // Updated before writing, so a later onEvent finds the store equal to it and does not
        // reload.
        currentColors = paletteColors;
        AppState.PaletteStore.setPalette(paletteColors);
    }

    // a palette was removed from the list
    @Override
    public void remove(int which) {
        undoColors = currentColors;
        paletteAdapter.remove(paletteAdapter.getItem(which));
        // Passes this fragment as the bar's action, so that action calls run.
        toastBar.show(getText(R.string.msg_palette_removed), this);
        savePalettes();
        paletteList.setRemoveEnabled(paletteAdapter.getCount() > 2);
    }

    @Override
    public void onEvent(int id, Object data) {
        if (!Arrays.equals(currentColors, AppState.PaletteStore.getPalette())) {
            reloadPalettes();
        }
    }

    // a palette was moved within the list
    @Override
    public void drop(int from, int to) {
        final int[] tmp = paletteAdapter.getItem(from);
        paletteAdapter.remove(tmp);
        paletteAdapter.insert(tmp, to);
        // Hides the undo bar, since its snapshot was taken before this move.
        toastBar.hide();
        savePalettes();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.color_list, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.color_palette_frag, container, false);
    }

    @Override
    public void onDestroyView() {
        EventBus.unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        final Bundle args = new Bundle();
        // The editor overwrites palette number position, that is slots 5 × position through 5 ×
        // position + 4 of the store.
        args.putInt("edit", position);
        ((PreferenceActivity) getActivity()).startPreferencePanel(
                PaletteEditorFrag.class.getName(), args, R.string.lbl_edit_palette,
                "", null, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.add) {
            ((PreferenceActivity) getActivity()).startPreferencePanel(
                    PaletteEditorFrag.class.getName(), new Bundle(),
                    R.string.lbl_add_palette, "", null, 0);
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        toastBar.hide();
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        paletteList = getView().findViewById(
                android.R.id.list);
        paletteList.setDropListener(this);
        paletteList.setRemoveListener(this);
        paletteList.setOnItemClickListener(this);

        paletteAdapter = new PaletteAdapter(getActivity());
        reloadPalettes();
        paletteList.setAdapter(paletteAdapter);

        toastBar = getView().findViewById(R.id.toast_bar);

        // Listens only for event id 4; onDestroyView unregisters it.
        EventBus.register(this, new int[]{4});
    }

    @Override
    public void run() {
        toastBar.hide();
        // Restores the snapshot through the store; the store then differs from currentColors, so
        // the next onEvent reloads the list.
        if (undoColors != null) {
            // undo remove
            AppState.PaletteStore.setPalette(undoColors);
        }
    }
}
