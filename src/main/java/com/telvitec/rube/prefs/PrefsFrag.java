/*
 * Shows the general settings screen, whose preferences are inflated from the general_prefs XML
 * resource when the fragment is created.
 */
package com.telvitec.rube.prefs;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.telvitec.rube.R;

public class PrefsFrag extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.general_prefs);
    }
}
