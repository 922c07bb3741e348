/*
 * Reads the gzip-compressed all_emojis raw resource into a Page message. LoadEmojiTask repeats
 * this off the UI thread and keeps only the Frames whose kind is among the requested categories.
 */
package com.telvitec.rube.emoji;

import android.content.Context;
import android.os.AsyncTask;

import com.google.protobuf.nano.MessageNano;
import com.telvitec.rube.Logger;
import com.telvitec.rube.Messages.Frame;
import com.telvitec.rube.Messages.Page;
import com.telvitec.rube.R;
import com.telvitec.rube.util.IoUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPInputStream;

/** Loads the embedded emoji page. */
public class EmojiLoader {
    /** Loads the emojis that belong to the given categories. */
    public static class LoadEmojiTask extends AsyncTask<Integer, Void, ArrayList<Frame>> {
        private final Context context;

        public LoadEmojiTask(Context context) {
            this.context = context;
        }

        /**
         * Reloads and decodes the whole page on every call and keeps items in page order; with no
         * categories the set is empty and so is the result.
         */
        protected ArrayList<Frame> filterByCategory(Integer... categories) {
            ArrayList<Frame> results = new ArrayList<>();
            Set<Integer> categorySet = new HashSet<>(Arrays.asList(categories));
            Page emojiPage = EmojiLoader.loadEmojiData(context);
            for (Frame item : emojiPage.items) {
                if (categorySet.contains(item.kind)) {
                    results.add(item);
                }
            }
            return results;
        }

        @Override
        protected ArrayList<Frame> doInBackground(Integer[] params) {
            return filterByCategory(params);
        }
    }

    /**
     * A read or parse failure is logged rather than thrown, so callers always get a Page, possibly
     * empty or partly merged.
     */
    public static Page loadEmojiData(Context context) {
        Page emojiPage = new Page();
        // Try-with-resources closes the gzip stream, and with it the raw resource stream.
        try (GZIPInputStream inputStream = new GZIPInputStream(context.getResources().openRawResource(R.raw.all_emojis))) {
            byte[] allData = IoUtils.readAll(inputStream);
            MessageNano.mergeFrom(emojiPage, allData);
        } catch (IOException ex) {
            Logger.logError(ex);
        }
        return emojiPage;
    }
}
