/*
 * Searches the emoji frames for a lowercased query in the background. It returns each frame whose
 * kind equals a code point in the query, or whose kind is listed under a keyword that contains the
 * query. Keywords come from a gzip raw resource read as repeated records: a readUTF string, then
 * int kinds ending at a 0 delimiter.
 */
package com.telvitec.rube.emoji;

import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.telvitec.rube.Logger;
import com.telvitec.rube.Messages;
import com.telvitec.rube.R;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

public class EmojiSearchTask extends AsyncTask<String, Void, HashSet<Messages.Frame>> {

    private final Context context;
    private final Messages.Frame[] emojis;

    public EmojiSearchTask(Context context, Messages.Frame[] emojis) {
        this.context = context;
        this.emojis = emojis;
    }

    protected HashSet<Messages.Frame> search(String... params) {
        String query = params[0].toLowerCase(Locale.ENGLISH);

        // Preload emoji data into a map for quick access
        SparseArray<Messages.Frame> emojiMap = new SparseArray<>();
        for (Messages.Frame emoji : emojis) {
            emojiMap.put(emoji.kind, emoji);
        }

        // Find matching emojis for characters within the query
        HashSet<Messages.Frame> matchingEmojis = new HashSet<>();
        for (int i = query.length() - 1; i >= 0; i--) {
            int charCode = query.codePointAt(i);
            Messages.Frame emoji = emojiMap.get(charCode);
            if (emoji != null) {
                matchingEmojis.add(emoji);
            }
        }

        try (DataInputStream dis = new DataInputStream(
                new GZIPInputStream(context.getResources().openRawResource(R.raw.emoji_keys)))) {
            // An empty query matches every keyword, since contains("") is always true, so every
            // listed kind that has a frame is added.
            while (!isCancelled()) {
                boolean matchQuery = dis.readUTF().contains(query);
                int emojiKind;

                // Read kinds until a delimiter (0) is found
                while ((emojiKind = dis.readInt()) != 0) {
                    if (matchQuery) {
                        Messages.Frame emoji = emojiMap.get(emojiKind);
                        if (emoji != null) {
                            matchingEmojis.add(emoji);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Reading past the last record throws EOFException, which is the normal way out of the
            // read loop and so is not logged.
            if (!(e instanceof EOFException)) {
                Logger.logError(e);
            }
        }

        return matchingEmojis;
    }

    @Override
    protected HashSet<Messages.Frame> doInBackground(String... params) {
        return search(params);
    }

}
