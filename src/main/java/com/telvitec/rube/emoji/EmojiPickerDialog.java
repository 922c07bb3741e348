/*
 * Pop-up grid of every emoji in the embedded page, with category header views laid over it. After
 * the first layout, placeholder cells are inserted so each category starts on a new row under a
 * blank row for its header, and onScroll moves the headers to follow those rows. A non-empty query
 * enters search mode: headers are hidden, the full list is snapshotted once into allEmojis, and an
 * EmojiSearchTask replaces the adapter contents with its results. Collapsing the search view or
 * clearing the query restores the snapshot. Tapping an emoji reports it to the listener and
 * dismisses.
 */
package com.telvitec.rube.emoji;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.View.OnLayoutChangeListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;

import com.telvitec.rube.Messages.Frame;
import com.telvitec.rube.Messages.Page;
import com.telvitec.rube.R;

import java.util.HashSet;

/** Pop-up for choosing which emoji to render. */
public class EmojiPickerDialog extends Dialog implements OnLayoutChangeListener,
        OnGlobalLayoutListener, OnScrollListener, OnItemClickListener, OnQueryTextListener {
    private final OnEmojiSelectedListener listener;
    private final EmojiAdapter emojiAdapter;
    private final GridView gridView;
    private final View[] headerViews;
    /**
     * Item count of each category in order; its length sets how many header views and positions
     * exist.
     */
    private final int[] headerCounts;
    /**
     * Adapter position where each category's blank header row begins, filled by onGlobalLayout;
     * index 0 stays 0 and onScroll never reads it.
     */
    private final int[] headerPositions;
    private final View searchContainer;
    private final ViewGroup headerContainer;
    private final SearchView searchView;
    private boolean isSearching = false;
    /**
     * Full adapter contents, placeholders included, captured on the first entry into search mode;
     * null before that.
     */
    private Frame[] allEmojis;
    private EmojiSearchTask searchTask;

    public EmojiPickerDialog(Context context, OnEmojiSelectedListener onEmojiSelectedListener) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);
        setContentView(R.layout.emoji_list_dialog);
        gridView = findViewById(R.id.grid);
        gridView.setEmptyView(findViewById(R.id.icon_empty_list));
        emojiAdapter = new EmojiAdapter(context);
        listener = onEmojiSelectedListener;

        // Decoded synchronously on the constructing thread.
        Page emojiPage = EmojiLoader.loadEmojiData(context);
        headerCounts = emojiPage.indices;
        headerContainer = findViewById(R.id.headers);
        headerViews = new View[headerCounts.length];
        // Header child i is paired with category i; getChildAt returns null past the last child,
        // so the layout needs one child per category.
        for (int i = 0; i < headerCounts.length; i++) {
            headerViews[i] = headerContainer.getChildAt(i);
        }
        headerPositions = new int[headerCounts.length];
        emojiAdapter.addAll(emojiPage.items);
        // The column count is only known after layout, so placeholder insertion waits for the
        // first global layout.
        gridView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        searchContainer = findViewById(R.id.search_view_container);
        searchView = searchContainer.findViewById(R.id.search_view);
        searchView.addOnLayoutChangeListener(this);
        searchView.setOnQueryTextListener(this);

        gridView.setOnScrollListener(this);
        gridView.setAdapter(emojiAdapter);
        gridView.setOnItemClickListener(this);
    }

    public interface OnEmojiSelectedListener {
        void onEmojiSelected(Frame emoji);
    }

    /** Disables the search box, shows the category headers. */
    private void exitSearchMode() {
        // Restores the snapshot, with its placeholders, and stops any pending search so it cannot
        // overwrite the restored list.
        if (isSearching) {
            isSearching = false;
            headerContainer.setVisibility(View.VISIBLE);
            emojiAdapter.clear();
            emojiAdapter.addAll(allEmojis);
            cancelSearch();
        }
    }

    /** Enables the search box, hides the category headers. */
    private void enterSearchMode() {
        if (!isSearching) {
            isSearching = true;
            headerContainer.setVisibility(View.GONE);
            // Captured only once, while the adapter still holds the padded full list; later
            // searches reuse it.
            if (allEmojis == null) {
                int itemCount = emojiAdapter.getCount();
                allEmojis = new Frame[itemCount];
                for (int i = 0; i < itemCount; i++) {
                    allEmojis[i] = emojiAdapter.getItem(i);
                }
            }
            // Search mode shows the snapshot without spacers until results arrive.
            emojiAdapter.clear();
            for (Frame allEmoji : allEmojis) {
                if (allEmoji != EmojiAdapter.PLACEHOLDER) {
                    emojiAdapter.add(allEmoji);
                }
            }
        }
    }

    private void cancelSearch() {
        if (searchTask != null) {
            // With cancel(true), onPostExecute is not called for this task, so stale results never
            // reach the adapter.
            searchTask.cancel(true);
            searchTask = null;
        }
    }

    @Override
    public void onDetachedFromWindow() {
        cancelSearch();
        super.onDetachedFromWindow();
    }

    @Override
    public void onGlobalLayout() {
        // Removed at once so placeholders are inserted a single time.
        gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // Add a few placeholders to skip to the next row.
        int columnCount = gridView.getNumColumns();
        // Per-insert change notifications are suppressed, with one notifyDataSetChanged after all
        // inserts.
        emojiAdapter.setNotifyOnChange(false);
        // headerPos is where the category before i ends. padding fills the rest of that row, then
        // one full row is left for the header. With 8 columns and 10 items in category 0: padding
        // (8-2)%8 = 6, 14 placeholders go in at 10..23, headerPositions[1] = 16, and category 1
        // starts at 24. With 16 items, padding is (8-0)%8 = 0, so only the header row is added.
        // headerCounts must have at least one entry.
        int headerPos = headerCounts[0];
        for (int i = 1; i < headerPositions.length; i++) {
            final int padding = (columnCount - headerPos % columnCount) % columnCount;  // Corrected for 0
            int placeholderCount = columnCount + padding;
            for (int j = 0; j < placeholderCount; j++) {
                emojiAdapter.insert(EmojiAdapter.PLACEHOLDER, headerPos);
            }
            headerPositions[i] = headerPos + placeholderCount - columnCount;
            headerPos += placeholderCount + headerCounts[i];
        }
        emojiAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Placeholders are disabled in the adapter, so only real emojis reach the listener.
        listener.onEmojiSelected(((EmojiAdapter) adapterView.getAdapter()).getItem(position));
        dismiss();
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The container's activated state follows whether the search view is expanded; collapsing
        // it leaves search mode.
        searchContainer.setActivated(!searchView.isIconified());
        if (searchView.isIconified()) {
            exitSearchMode();
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Trimmed and lowercased. enterSearchMode runs before the task is built because it fills
        // allEmojis, which the task receives.
        String query = newText.trim().toLowerCase();
        if (searchView.isIconified() || query.isEmpty()) {
            exitSearchMode();
        } else {
            enterSearchMode();
            cancelSearch();
            searchTask = new EmojiSearchTask(getContext(), allEmojis) {
                protected void showResults(HashSet<Frame> result) {
                    emojiAdapter.clear();
                    emojiAdapter.addAll(result);
                }

                @Override
                protected void onPostExecute(HashSet<Frame> result) {
                    showResults(result);
                }
            };
            searchTask.execute(new String[]{query});
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // False leaves submit handling to the SearchView.
        return false;
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // A header shows only once its row is on screen. It sticks at the top once the row has
        // scrolled past, and otherwise follows the bottom of that row's first cell.
        int lowest = firstVisibleItem + visibleItemCount;
        // Starts at 1 because header 0 needs no positioning. getChildAt takes an index among
        // visible children; with the first visible item at 10 and a header row at 16, it reads
        // child 6.
        for (int j = 1; j < headerPositions.length; j++) {
            if (lowest > headerPositions[j]) {
                headerViews[j].setAlpha(1.f);
                if (firstVisibleItem > headerPositions[j]) {
                    headerViews[j].setTranslationY(0);
                } else {
                    headerViews[j].setTranslationY(absListView.getChildAt(headerPositions[j] - firstVisibleItem).getBottom());
                }
            }
            else {
                headerViews[j].setAlpha(0.f);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
    }
}
