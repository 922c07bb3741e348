/*
 * Gives multi-choice list listeners a default onPrepareActionMode that returns false, telling the
 * framework the menu was not changed.
 */
package com.telvitec.rube.util;

import android.view.ActionMode;
import android.view.Menu;
import android.widget.AbsListView;

public abstract class PageSelectionListener implements AbsListView.MultiChoiceModeListener {

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }
}
