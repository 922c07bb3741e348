/*
 * Turns a list of page ids into grid cells whose thumbnails come from a BitmapListLoader reading a
 * FrameFiles store. getView sizes each BitmapView to the current thumbnail size and hands the view
 * and its page id to the loader. The select handle passes its position to the shared click
 * listener through its tag. setStore and release replace or stop the loader.
 */
package com.telvitec.rube.bookmanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.telvitec.rube.R;
import com.telvitec.rube.util.BitmapListLoader;
import com.telvitec.rube.util.FrameFiles;
import com.telvitec.rube.view.BitmapView;

/**
 * Page ids of one book as thumbnail cells. Each cell's select handle carries its position as tag
 * and reports clicks to the listener.
 */
public class BookPagesAdapter extends ArrayAdapter<Integer> {

    private final LayoutInflater inflater;
    private final View.OnClickListener listener;
    private BitmapListLoader loader;
    private int thumbnailWidth, thumbnailHeight;

    public BookPagesAdapter(Context context, FrameFiles store, View.OnClickListener listener) {
        // Resource 0 is never used, because getView inflates its own layout.
        super(context, 0);
        inflater = LayoutInflater.from(context);
        this.listener = listener;
        loader = new BitmapListLoader(4, store);
    }

    /**
     * Until this is called both sizes are 0, so cells are laid out with zero size.
     */
    public void setThumbnailSize(int width, int height) {
        thumbnailWidth = width;
        thumbnailHeight = height;
    }

    /**
     * Page ids repeat across books, so a new store with clearCache also gets a new loader.
     */
    public void setStore(FrameFiles store, boolean clearCache) {
        if (clearCache) {
            loader.shutdown();
            loader = new BitmapListLoader(4, store);
        } else {
            loader.setSource(store);
        }
    }

    public void release() {
        loader.shutdown();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.book_page_item, parent, false);
        }
        BitmapView bitmapView = convertView.findViewById(R.id.bitmap_view);
        bitmapView.getLayoutParams().width = thumbnailWidth;
        bitmapView.getLayoutParams().height = thumbnailHeight;
        // Also runs for recycled views, so each cell is rebound to the page id now at its
        // position.
        loader.setKey(bitmapView, getItem(position));

        View handle = convertView.findViewById(R.id.select_handle);
        // The tag is rewritten on every bind, so a recycled handle never reports its old position.
        handle.setTag(position);
        handle.setOnClickListener(listener);
        return convertView;
    }
}
