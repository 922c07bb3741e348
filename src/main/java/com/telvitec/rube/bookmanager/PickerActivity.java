/*
 * Picker screen that takes all its behaviour from BrowseActivity and adds nothing.
 */
package com.telvitec.rube.bookmanager;

import com.telvitec.rube.BrowseActivity;

public class PickerActivity extends BrowseActivity {
}
