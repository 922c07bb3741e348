/*
 * Shows the licenses HTML page bundled in the app assets inside this fragment's web view.
 */
package com.telvitec.rube.prefs;

import android.os.Bundle;
import android.webkit.WebViewFragment;

public class LicensesFrag extends WebViewFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getWebView().loadUrl("file:///android_asset/licenses.html");
    }
}
