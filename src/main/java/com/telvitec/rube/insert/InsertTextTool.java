/*
 * Runs a two-step dialog for placing a text label on the canvas. The user first types text and
 * picks a font, then switches to a placement preview where the inherited matrices position, scale
 * and rotate it. The editing flag selects the step: onClick advances from typing to the preview,
 * onBackPressed steps back, and showModeControls swaps the visible controls each time. The font
 * list comes from FontManager, either at once or later through onFontsLoaded, and the spinner's
 * selection sets selectedFont. buildResult turns the preview state into a LabelElement and records
 * the chosen font name as the last used one.
 */
package com.telvitec.rube.insert;

import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvitec.rube.PrefActivity;
import com.telvitec.rube.R;
import com.telvitec.rube.book.AppState;
import com.telvitec.rube.book.FontManager;
import com.telvitec.rube.model.DrawElement;
import com.telvitec.rube.model.LabelElement;
import com.telvitec.rube.prefs.FontsFrag;
import com.telvitec.rube.view.CanvasView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class InsertTextTool extends InsertDialog<MatrixTextView> implements
    AdapterView.OnItemSelectedListener, FontManager.FontListener
{
  /**
   * Initialized after the super constructor returns and before the rest of this constructor's body
   * runs.
   */
  final EditText inputText = findViewById(R.id.input);
  private final Spinner fontSpinner;
  private FontAdapter fontAdapter;
  private final FontManager fontManager;

  /**
   * Starts as Roboto with a null typeface, so buildLabel has a font name even before the spinner
   * delivers a selection.
   */
  private FontItem selectedFont;
  private boolean editing;

  public InsertTextTool(final CanvasView owner) {
    super(owner, R.layout.dialog_insert_text);
    // The preview's post-matrix becomes the base transform that buildLabel maps the text origin
    // through, and its pre-matrix is handed over as touchMatrix.
    baseMatrix = displayView.postMatrix;
    touchMatrix = displayView.preMatrix;

    editing = true;
    showModeControls();

    fontSpinner = findViewById(R.id.font_spinner);
    fontSpinner.setOnItemSelectedListener(this);

    fontManager = FontManager.getInstance(owner.getContext());
    selectedFont = new FontItem("Roboto", null);

    // registerListener returns the fonts if they are already loaded; null means they are not, so
    // the spinner stays hidden until onFontsLoaded is called back.
    HashMap<String, Typeface> fontList = fontManager.registerListener(this);
    if (fontList == null) {
      fontSpinner.setVisibility(View.INVISIBLE);
    } else {
      onFontsLoaded(fontList);
    }
  }

  /**
   * Shows either the typing controls or the placement preview, according to editing, and shows or
   * hides the soft keyboard to match.
   */
  private void showModeControls() {
    final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
        Context.INPUT_METHOD_SERVICE);

    if (editing) {
      findViewById(R.id.input_controls).setVisibility(View.VISIBLE);

      // Focus and the keyboard are requested 200 ms later through the handler rather than at once.
      handler.postDelayed(new Runnable() {
        @Override public void run() {
          inputText.requestFocus();
          imm.showSoftInput(inputText, InputMethodManager.SHOW_IMPLICIT);
        }
      }, 200);

      displayView.setVisibility(View.INVISIBLE);
      controlsView.setVisibility(View.GONE);
      controlsView.animate().cancel();
    } else {
      findViewById(R.id.input_controls).setVisibility(View.GONE);
      imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);

      displayView.setVisibility(View.VISIBLE);
      controlsView.setVisibility(View.VISIBLE);
      showInfoHint();
    }
  }

  @Override public void onFontsLoaded(HashMap<String, Typeface> typefaces) {
    ArrayList<FontItem> fonts = new ArrayList<>();
    for (Map.Entry<String, Typeface> entry : typefaces.entrySet()) {
      fonts.add(new FontItem(entry.getKey(), entry.getValue()));
    }
    Collections.sort(fonts);
    fontAdapter = new FontAdapter(getContext());
    fontAdapter.addAll(fonts);
    fontSpinner.setVisibility(View.VISIBLE);

    fontSpinner.setAdapter(fontAdapter);
    final String font = AppState.getPrefs().getString("last_used_font", "Roboto");
    // getPosition matches by font name only, because FontItem.equals compares names, so a bare
    // item with a null typeface finds the loaded entry.
    fontSpinner.setSelection(fontAdapter.getPosition(new FontItem(font, null)));

    // The more-fonts entry is appended after sorting and after the selection is made, so it always
    // sits last in the list.
    fontAdapter.add(new FontItem("", null, true));
  }

  @Override DrawElement buildResult() {
    return buildLabel();
  }

  LabelElement buildLabel() {
    LabelElement label = new LabelElement();
    // Width and height are the canvas size cast to short; the text size is the base dimension
    // times the preview's accumulated scale.
    label.width = (short) CanvasView.canvasSize.x;
    label.height = (short) CanvasView.canvasSize.y;
    label.text = inputText.getText().toString();
    label.color = AppState.StrokeSettings.getStrokeColor();
    label.textSize = getContext().getResources().getDimension(R.dimen.insert_text_size) * totalScale;
    label.rotation = totalRotation;
    label.fontName = selectedFont.name;
    label.typeface = selectedFont.typeface;

    // The text origin is mapped into canvas space through baseMatrix and then rotated by the
    // negative of totalRotation about the origin, so x and y are stored in the label's unrotated
    // frame; with totalRotation 90, a mapped point (10, 0) becomes (0, -10).
    float[] position = new float[] { displayView.textX, displayView.textY };
    baseMatrix.mapPoints(position);
    Matrix undoRotation = new Matrix();
    undoRotation.postRotate(-totalRotation);
    undoRotation.mapPoints(position);
    label.x = position[0];
    label.y = position[1];

    // Stored so that the next onFontsLoaded preselects this font.
    AppState.getPrefs().edit().putString("last_used_font", selectedFont.name).apply();

    return label;
  }

  @Override public void onBackPressed() {
    if (!editing) {
      editing = true;
      showModeControls();
    } else {
      super.onBackPressed();
    }
  }

  /**
   * The first click in typing mode copies the chosen typeface and text into the preview and
   * switches to placement; later clicks go to the dialog's own handling.
   */
  @Override public void onClick(View v) {
    if (editing) {
      editing = false;
      displayView.textPaint.setTypeface(selectedFont.typeface);
      displayView.setText(inputText.getText().toString());
      showModeControls();
    } else {
      super.onClick(v);
    }
  }

  /**
   * Picking the trailing more entry closes this dialog and opens the preferences screen at the
   * fonts page instead of changing the input's typeface.
   */
  @Override public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
    selectedFont = fontAdapter.getItem(pos);
    if (selectedFont.isMoreEntry) {
      dismiss();
      Context context = getContext();
      context.startActivity(new Intent(context, PrefActivity.class)
          .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, FontsFrag.class.getName())
          .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_TITLE, R.string.lbl_fonts));
    } else {
      inputText.setTypeface(selectedFont.typeface);
    }
  }

  @Override public void onNothingSelected(AdapterView<?> adapterView) {}

  /**
   * Spinner adapter that draws each font name in its own typeface.
   */
  private static class FontAdapter extends ArrayAdapter<FontItem> {
    public FontAdapter(Context context) {
      super(context,
          android.R.layout.simple_spinner_item, android.R.id.text1);
      setDropDownViewResource(R.layout.font_snipper_dropdown_item);
    }

    /**
     * The dropdown row for the more entry hides the name and shows the layout's more view, and
     * other rows do the reverse; both branches set both visibilities because rows may be recycled
     * through convertView.
     */
    @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
      FontItem item = getItem(position);
      View view = super.getDropDownView(position, convertView, parent);
      TextView txt = view.findViewById(android.R.id.text1);
      View moreContent = view.findViewById(R.id.more);
      if (item.isMoreEntry) {
        txt.setVisibility(View.GONE);
        moreContent.setVisibility(View.VISIBLE);
      } else {
        txt.setTypeface(item.typeface);
        txt.setVisibility(View.VISIBLE);
        moreContent.setVisibility(View.GONE);
      }
      return view;
    }

    /**
     * The collapsed spinner view is the plain simple_spinner_item TextView, so it is cast directly
     * and given the item's typeface.
     */
    @Override public View getView(int position, View convertView, ViewGroup parent) {
      FontItem item = getItem(position);
      View view = super.getView(position, convertView, parent);
      TextView txt = (TextView) view;
      txt.setTypeface(item.typeface);
      return txt;
    }
  }

  /**
   * Font entry keyed by name. equals and compareTo look only at the name, so sorting is
   * case-sensitive lexicographic: "Roboto" sorts before "arial" because 'R' is 82 and 'a' is 97.
   * toString supplies the text that ArrayAdapter shows.
   */
  private static class FontItem implements Comparable {
    final String name;
    final Typeface typeface;
    final boolean isMoreEntry;

    FontItem(String name, Typeface typeface) {
      this(name, typeface, false);
    }

    FontItem(String name, Typeface typeface, boolean isMoreEntry) {
      this.name = name;
      this.typeface = typeface;
      this.isMoreEntry = isMoreEntry;
    }

    public int compareName(FontItem other) {
      return name.compareTo(other.name);
    }

    @Override public int compareTo(Object o) {
      return compareName((FontItem) o);
    }

    @Override public boolean equals(Object o) {
      return o instanceof FontItem && ((FontItem) o).name.equals(name);
    }

    @Override public String toString() {
      return name;
    }
  }
}
