/*
 * Shows a searchable, sectioned list of fonts where a tap installs or removes a font.
 * onFontsLoaded builds allItems as a "my fonts" header, every loaded typeface, an "all fonts"
 * header, then every remaining name from the font manager. filterFonts copies a subset into
 * visibleItems, and rebuildList sorts that subset, recomputes fast-scroll sections into the shared
 * sectionIndexes array and refills the adapter. Both the menu's sort choice and the install state
 * of a clicked item flow back through rebuildList. onViewCreated must run first, since it creates
 * fontStore, fontCache and fontAdapter, which every later step uses.
 */
package com.telvitec.rube.prefs;

import android.app.ListFragment;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.telvitec.rube.R;
import com.telvitec.rube.book.FontManager;
import com.telvitec.rube.book.ToastHelper;
import com.telvitec.rube.util.FontDownloadTask;
import com.telvitec.rube.util.FontPreviewLoader;
import com.telvitec.rube.view.CheckedImageView;
import com.telvitec.rube.view.FontNameView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class FontsFrag extends ListFragment implements SearchView.OnCloseListener,
        SearchView.OnQueryTextListener, FontManager.FontListener {
    /**
     * Master list in the order built by onFontsLoaded; only that method adds or removes entries,
     * while clicks change item kind and installed flags in place.
     */
    private final ArrayList<FontItem> allItems = new ArrayList<>();
    /**
     * The rows currently shown, always taken from allItems; rebuildList sorts it in place and
     * copies it into the adapter.
     */
    private final ArrayList<FontItem> visibleItems = new ArrayList<>();
    FontManager fontStore;
    private FontPreviewLoader fontCache;
    /**
     * Set from the options menu; rebuildList also checks its class to choose numbered ranks or
     * initial letters as section labels.
     */
    private Comparator<FontItem> sortComparator = new PopularityComparator();
    private FontListAdapter fontAdapter;
    /**
     * Lets rebuildList find where the installed group ends; a filtered list never contains it,
     * because filterFonts drops both header kinds.
     */
    private FontItem allFontsItem;
    /**
     * Maps each row position to its section number for the fast scroller. It is sized to allItems,
     * so it also covers any shorter filtered list, and the adapter holds the same array by
     * reference.
     */
    private int[] sectionIndexes;

    /**
     * The query arrives already lower-cased by the SearchView callbacks, so matching it against
     * English lower-cased labels ignores case. An empty or null query restores every item; a
     * non-empty one keeps only font rows whose label contains it, so both headers disappear while
     * searching.
     */
    private void filterFonts(final String query) {
        visibleItems.clear();
        if (TextUtils.isEmpty(query)) {
            visibleItems.addAll(allItems);
        } else {
            for (FontItem fi : allItems) {
                if (fi.kind != 0 && fi.kind != 2
                        && fi.label.toLowerCase(Locale.ENGLISH)
                                .contains(query)) {
                    visibleItems.add(fi);
                }
            }
        }
        rebuildList();
    }

    /**
     * Needs sectionIndexes from onFontsLoaded and fontAdapter from onViewCreated, so it can only
     * run once both exist.
     */
    void rebuildList() {
        // Both comparators order by kind first, so the my-fonts header, installed fonts, the
        // all-fonts header and other fonts stay in that order whichever secondary key is active.
        Collections.sort(visibleItems, sortComparator);

        final ArrayList<SectionHeader> sections = new ArrayList<>();
        // When the all-fonts header is visible, everything up to and including it becomes a single
        // "#" section at position 0, and ranking or lettering starts on the row after it.
        int start = visibleItems.indexOf(allFontsItem);
        if (start >= 0) {
            final SectionHeader sh = new SectionHeader("#", 0);
            sections.add(sh);
            start += 1;
        } else {
            start = 0;
        }

        // Splits the rows after the header into at most 10 equal ranks. Example: header at index 3
        // and 104 rows give start 4, rowCount 100, and sections 1..10 at 4, 14, ..., 94. Fewer
        // than 10 rows give one section per row.
        if (sortComparator instanceof PopularityComparator) {
            final int rowCount = visibleItems.size() - start;
            final int sectionCount = Math.min(10, rowCount);
            for (int i = 0; i < sectionCount; ++i) {
                final String name = Integer.toString(i + 1);
                final SectionHeader sh = new SectionHeader(name, i * rowCount
                        / sectionCount + start);
                sections.add(sh);
            }
        } else {
            // Opens a section at each change of first character, compared exactly, so "a" and "A"
            // start separate sections. Example: from start 4, labels Abel, Arvo and Bitter give
            // section A at 4 and B at 6.
            final int end = visibleItems.size();
            char prevInitial = 0;
            for (int i = start; i < end; ++i) {
                final char initial = (visibleItems.get(i).label.charAt(0));
                if (initial != prevInitial) {
                    final String name = Character.toString(initial);
                    final SectionHeader sh = new SectionHeader(name, i);
                    sections.add(sh);
                    prevInitial = initial;
                }
            }
        }

        // Each section claims positions from its own start up to the next section's start, and the
        // last one runs to the end of the array. Example: sections at 0 and 4 with a 10-slot array
        // fill slots 0 to 3 with 0 and slots 4 to 9 with 1.
        final int sectionCount = sections.size();
        for (int i = 0; i < sectionCount; ++i) {
            final int startIndex = sections.get(i).position;
            final int endIndex = i + 1 < sectionCount ? sections.get(i + 1).position
                    : sectionIndexes.length;
            Arrays.fill(sectionIndexes, startIndex, endIndex, i);
        }

        fontAdapter.sectionForPosition = sectionIndexes;
        fontAdapter.sections = sections.toArray(new SectionHeader[sections
                .size()]);
        // The adapter is refilled from visibleItems, replacing all of its previous rows.
        fontAdapter.clear();
        fontAdapter.addAll(visibleItems);
    }

    @Override
    public void onFontsLoaded(HashMap<String, Typeface> allLoaded) {
        // The map holds the typefaces already available. Each key becomes an installed row whose
        // index is its position in fontNames, or -1 when the name isn't in that array.
        allItems.clear();
        allItems.add(new FontItem(getActivity().getString(R.string.lbl_my_fonts), 0,
                0));
        final List<String> fontList = Arrays.asList(fontStore.fontNames);
        for (String fn : allLoaded.keySet()) {
            allItems.add(new FontItem(fn, fontList.indexOf(fn),
                    1, true));
        }
        allFontsItem = new FontItem(getActivity().getString(R.string.lbl_all_fonts), 0,
                2);
        allItems.add(allFontsItem);
        // Names present in the map are skipped here, so no font appears in both groups.
        for (int i = 0; i < fontStore.fontNames.length; ++i) {
            if (!allLoaded.containsKey(fontStore.fontNames[i])) {
                final FontItem item = new FontItem(fontStore.fontNames[i], i,
                        3);
                allItems.add(item);
            }
        }

        // Allocated only here, since only this method changes the size of allItems.
        sectionIndexes = new int[allItems.size()];
        visibleItems.clear();
        visibleItems.addAll(allItems);
        rebuildList();
        setListAdapter(fontAdapter);
        getListView().setFastScrollEnabled(true);
        getListView().setFastScrollAlwaysVisible(true);
    }

    @Override
    public boolean onClose() {
        // A null query counts as empty, so closing the search view shows every item again;
        // returning false keeps the SearchView's default close handling.
        filterFonts(null);
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.font_list, menu);
        // Checks whichever sort entry matches the current comparator; onOptionsItemSelected
        // invalidates the menu so this runs again after a change.
        menu.findItem(R.id.menu_sort_popularity).setChecked(
                sortComparator instanceof PopularityComparator);
        menu.findItem(R.id.menu_sort_alpha).setChecked(
                sortComparator instanceof AlphaComparator);
        final SearchView searchView = (SearchView) menu
                .findItem(R.id.search).getActionView();
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
    }

    @Override
    public void onDestroy() {
        // Shuts down the preview loader that onViewCreated created, before the fragment is
        // destroyed.
        fontCache.shutdown();
        super.onDestroy();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        final FontItem item = fontAdapter.getItem(position);
        // Jumps row drawables straight to their current state, so the check mark shows the new
        // state without animating from the old one.
        l.jumpDrawablesToCurrentState();
        // An installed font is removed at once and moved to the other-fonts group by its kind
        // change; rebuildList re-sorts it there.
        if (item.installed) {
            fontStore.deleteFont(item.label);
            item.installed = false;
            item.kind = 3;
            rebuildList();
            ToastHelper.showShortToast(R.string.msg_font_removed);
        } else {
            // Otherwise the typeface is fetched by a background task, and the item is marked
            // installed only after the callback has checked the result.
            new FontDownloadTask(getActivity(), R.string.msg_downloading_font, false) {
                protected Typeface downloadTypeface(Void... params) {
                    return fontStore.getTypeface(item.label);
                }

                public void onTypefaceDownloaded(Typeface result) {
                    // Both a null result and the manager's default typeface count as failure, so
                    // the item keeps kind 3 and the error toast is shown.
                    if (result == null || result == fontStore.getDefaultTypeface()) {
                        ToastHelper
                                .showShortToast(R.string.msg_error_downloading_font);
                    } else {
                        item.installed = true;
                        item.kind = 1;
                        rebuildList();
                    }
                }

                // the task is used as a raw type, so results and params arrive untyped
                @Override
                public void onResult(Object result) {
                    onTypefaceDownloaded((Typeface) result);
                }

                @Override
                protected Object doInBackground(Object[] params) {
                    return downloadTypeface((Void[]) params);
                }
            }.execute(new Void[0]);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_sort_alpha:
            // Changing the comparator re-sorts the visible rows and switches section labels
            // between initials and ranks; invalidating the menu refreshes the check marks.
            sortComparator = new AlphaComparator();
            rebuildList();
            getActivity().invalidateOptionsMenu();
            return true;
        case R.id.menu_sort_popularity:
            sortComparator = new PopularityComparator();
            rebuildList();
            getActivity().invalidateOptionsMenu();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Lower-cases with the English locale to match how filterFonts lower-cases labels;
        // returning false lets the SearchView apply its default behaviour.
        filterFonts(newText.toLowerCase(Locale.ENGLISH));
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returns true to mark the submit as handled here.
        filterFonts(query.toLowerCase(Locale.ENGLISH));
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);

        final Context ctx = view.getContext();
        setEmptyText(ctx.getText(R.string.msg_no_font));

        fontStore = FontManager.getInstance(ctx);
        // cancel prior font loads
        if (fontCache != null) {
            fontCache.shutdown();
        }
        // The adapter gets this loader, so rows bound after this point load their previews through
        // it.
        fontCache = new FontPreviewLoader();
        fontAdapter = new FontListAdapter(ctx, fontCache);

        // When the manager already has the typefaces it returns them and the list is built at
        // once; a null result leaves the list empty until onFontsLoaded is called back through the
        // registered listener.
        final HashMap<String, Typeface> typefaces = fontStore.registerListener(
                this);
        if (typefaces != null) {
            onFontsLoaded(typefaces);
        }
    }

    /**
     * Orders by kind, then puts the item with index 0 first within its kind, then sorts the rest
     * by label with String.compareTo, which is case-sensitive and places uppercase letters before
     * lowercase ones.
     */
    static final class AlphaComparator implements Comparator<FontItem> {
        @Override
        public int compare(FontItem lhs, FontItem rhs) {
            if (lhs.kind != rhs.kind) {
                return lhs.kind - rhs.kind;
            }
            if (lhs.index == 0 || rhs.index == 0) {
                // Example: lhs index 0 and rhs index 5 give Boolean.compare(false, true), which is
                // negative, so lhs sorts first.
                return Boolean.compare(rhs.index == 0, lhs.index == 0);
            }
            return lhs.label.compareTo(rhs.label);
        }
    }

    /**
     * One row of the list; both headers reuse this class with index 0.
     */
    private static final class FontItem {
        final String label;
        /**
         * Position in the manager's fontNames array, or -1 for an installed font not in it;
         * previews are keyed by it, and the value 0 disables the row and its check box.
         */
        final int index;
        // 0: "my fonts" header, 1: installed font, 2: "all fonts" header, 3: other font
        int kind;
        /**
         * True only for kind 1 rows; clicks toggle it together with kind.
         */
        boolean installed;

        FontItem(String label, int index, int kind) {
            this(label, index, kind, false);
        }

        FontItem(String label, int index, int kind, boolean installed) {
            this.label = label;
            this.index = index;
            this.kind = kind;
            this.installed = installed;
        }
    }

    /**
     * Serves two row layouts, plus the SectionIndexer data that rebuildList writes into
     * sectionForPosition and sections.
     */
    private static class FontListAdapter extends ArrayAdapter<FontItem>
            implements SectionIndexer {
        static final int TYPE_HEADER = 1;
        static final int TYPE_FONT = 0;

        int[] sectionForPosition;
        SectionHeader[] sections;
        private final FontPreviewLoader fontLoader;
        private final LayoutInflater inflater;

        public FontListAdapter(Context context, FontPreviewLoader fontLoader) {
            super(context, 0);
            this.inflater = LayoutInflater.from(context);
            this.fontLoader = fontLoader;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Some rows are disabled, namely both headers and the font at index 0, as isEnabled
            // decides.
            return false;
        }

        @Override
        public int getItemViewType(int position) {
            final FontItem item = getItem(position);
            // Headers map to TYPE_HEADER and fonts to TYPE_FONT, so ListView only passes getView a
            // recycled view of the matching layout.
            return item.kind != 0
                    && item.kind != 2 ? TYPE_FONT
                    : TYPE_HEADER;
        }

        @Override
        public int getPositionForSection(int section) {
            return sections[section].position;
        }

        @Override
        public int getSectionForPosition(int position) {
            return sectionForPosition[position];
        }

        @Override
        public Object[] getSections() {
            return sections;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final FontItem item = getItem(position);
            final boolean isEntry = item.kind != 0
                    && item.kind != 2;
            final View view;
            if (isEntry) {
                view = convertView == null ? inflater.inflate(
                        R.layout.font_list_item, parent, false) : convertView;
                final ViewGroup grp = (ViewGroup) view;
                final FontNameView fntView = (FontNameView) grp.getChildAt(0);
                // Keys the preview by font index, so a recycled row is pointed at the font it now
                // shows.
                fontLoader.setKey(fntView, Integer.valueOf(item.index));
                fntView.setText(item.label);
                final CheckedImageView checkBox = (CheckedImageView) grp
                        .getChildAt(1);
                // The font at index 0 of fontNames shows a disabled check box, matching isEnabled.
                checkBox.setEnabled(item.index != 0);
                checkBox.setChecked(item.installed);
            } else {
                view = convertView == null ? inflater.inflate(
                        R.layout.list_item_header, parent, false) : convertView;
                final TextView tv = (TextView) view;
                tv.setText(item.label);
            }
            return view;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public boolean isEnabled(int position) {
            // Both headers are built with index 0, so this disables them along with the first
            // listed font.
            return getItem(position).index != 0;
        }
    }

    /**
     * Orders by kind, then by ascending position in fontNames; installed fonts missing from that
     * array have index -1 and sort first in their group.
     */
    static final class PopularityComparator implements Comparator<FontItem> {
        @Override
        public int compare(FontItem lhs, FontItem rhs) {
            return lhs.kind != rhs.kind ? lhs.kind - rhs.kind : lhs.index
                    - rhs.index;
        }
    }

    private static final class SectionHeader {

        private final String text;
        final int position;

        public SectionHeader(String text, int position) {
            this.text = text;
            this.position = position;
        }

        @Override
        public String toString() {
            // The fast scroller displays each section by this text.
            return text;
        }
    }
}
