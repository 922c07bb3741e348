/*
 * Shows the preference screens as a header list loaded from an XML resource, and only allows
 * fragments that those headers name. A screenshot preference fragment can ask this activity for
 * the storage write permission. The activity remembers that fragment and calls its onClick once
 * the permission is granted.
 */
package com.telvitec.rube;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.WindowManager;

import com.telvitec.rube.prefs.ScreenshotPrefs;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity has a header-list, and launches an <code>Intent</code>
 * to load the appropriate fragment.
 */
public class PrefActivity extends PreferenceActivity {
    private static final int REQ_STORAGE=3;

    /**
     * Stays null until requestStoragePermission runs. While it is null, permission results are
     * ignored.
     */
    private ScreenshotPrefs screenshotPrefs=null;

    @TargetApi(Build.VERSION_CODES.M)
    public void requestStoragePermission(ScreenshotPrefs frag) {
        screenshotPrefs=frag;
        requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},REQ_STORAGE);
    }

    /**
     * Rebuilds the header list on every check, so a fragment class missing from the headers
     * resource is rejected. A null name never matches.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only fragments declared in the headers are allowed.
        List<Header> headers=new ArrayList<>();
        onBuildHeaders(headers);
        for (Header header : headers) {
            if (fragmentName!=null && fragmentName.equals(header.fragment)) return true;
        }
        return false;
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.prefs,target);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[],int[] grantResults) {
        // A denial, or a cancelled request that returns an empty grantResults array, leaves the
        // fragment untouched.
        if (requestCode==REQ_STORAGE && grantResults.length==1 &&
                grantResults[0]==PackageManager.PERMISSION_GRANTED && screenshotPrefs!=null) {
            screenshotPrefs.onClick();
        }
    }
}
