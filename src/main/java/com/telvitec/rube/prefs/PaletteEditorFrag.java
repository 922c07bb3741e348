/*
 * Edits one five-color palette in the palette store and saves it when the done menu item is
 * picked. onViewCreated connects the hex text field, the brightness slider and the circle palette
 * through one shared HSV listener list. It also reads the "edit" argument: a palette number to
 * replace, or -1 to add a new palette. The store holds all palettes as one flat int array with
 * five colors per palette, so each save writes a copy of that array with five slots overwritten or
 * appended.
 */
package com.telvitec.rube.prefs;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.telvitec.rube.R;
import com.telvitec.rube.book.AppState;
import com.telvitec.rube.book.ToastHelper;
import com.telvitec.rube.color.BrightnessSliderView;
import com.telvitec.rube.color.CirclePaletteView;
import com.telvitec.rube.color.HexColorWatcher;
import com.telvitec.rube.color.HsvListenerList;

import java.util.Arrays;

/** Allows user to set the colors of a color palette */
public class PaletteEditorFrag extends Fragment {
    private CirclePaletteView circlePalette;
    /**
     * Palette number being replaced, or -1 when adding.
     */
    private int editIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.color_editor, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.palette_editor, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.done) {
            // If the view was never created there is nothing to save, but the screen still closes.
            if (circlePalette != null) {
                final int[] newColors = new int[5];
                for (int i = 0; i < 5; ++i) {
                    newColors[i] = circlePalette.swatches[i].getColor();
                }

                final int[] allColors = AppState.PaletteStore.getPalette();
                int[] destColors;
                int destPos;
                if (editIndex >= 0) {
                    destColors = Arrays.copyOf(allColors, allColors.length);
                    // Example: editIndex 2 overwrites slots 10 to 14 of the copy.
                    destPos = 5 * editIndex;
                } else {
                    boolean dupFound = false;
                    int i = 0;
                    // Walks the flat array one palette at a time; the inner loop advances i by
                    // five, so each pass compares one stored palette with the new colors.
                    while (i < allColors.length) {
                        boolean allMatch = true;
                        for (int j = 0; j < 5; ++j) {
                            allMatch &= allColors[i++] == newColors[j];
                        }
                        if (allMatch) {
                            ToastHelper.showShortToast(
                                    R.string.error_palette_exists);
                            dupFound = true;
                            break;
                        }
                    }
                    if (dupFound) {
                        // Returning false keeps the editor open so the colors can be changed.
                        return false;
                    }
                    // Grows the copy by five slots, which the loop below fills at the old end.
                    destColors = Arrays.copyOf(allColors, allColors.length + 5);
                    destPos = allColors.length;
                }
                for (int i = 0; i < newColors.length; ++i) {
                    destColors[destPos++] = newColors[i];
                }
                AppState.PaletteStore.setPalette(destColors);
            }
            getActivity().onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final HsvListenerList hsvListeners = new HsvListenerList();
        new HexColorWatcher(view.findViewById(R.id.hexedit),
                hsvListeners);
        ((BrightnessSliderView) view.findViewById(R.id.slider))
                .setManager(hsvListeners);
        editIndex = getArguments().getInt("edit", -1);
        circlePalette = view.findViewById(R.id.palette);
        circlePalette.attach(view.findViewById(R.id.preview_list),
                hsvListeners, editIndex);
    }
}
