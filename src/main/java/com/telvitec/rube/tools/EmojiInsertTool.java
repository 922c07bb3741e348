/*
 * Runs a tool panel whose buttons post events, open the emoji picker or switch to the shape
 * layout, and which shows four recently used emoji. The constructor reads the recent ids from
 * preferences and loads any missing frames in the background into a static cache that every
 * instance shares. onViewReady then shows whatever frames that cache holds at that moment.
 * Choosing an emoji, either from the dialog or from a recent slot, moves its id to the front of
 * the list, saves the list, and posts the chosen frame on the event bus.
 */
package com.telvitec.rube.tools;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telvitec.rube.Messages.Frame;
import com.telvitec.rube.R;
import com.telvitec.rube.book.AppState;
import com.telvitec.rube.book.Dimens;
import com.telvitec.rube.emoji.EmojiDrawable;
import com.telvitec.rube.emoji.EmojiLoader;
import com.telvitec.rube.emoji.EmojiPickerDialog;
import com.telvitec.rube.emoji.EmojiRenderer;
import com.telvitec.rube.morph.ShapeChooser;
import com.telvitec.rube.overlay.ScrimDrawable;
import com.telvitec.rube.util.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EmojiInsertTool extends HotspotToolView implements EmojiPickerDialog.OnEmojiSelectedListener {

    /**
     * These are used when preferences hold fewer than four saved ids; each entry is the code point
     * at the start of its emoji string.
     */
    private static final Integer[] DEFAULT_EMOJI = {
            Character.codePointAt("😀", 0), // 1F600
            Character.codePointAt("😈", 0), // 1F608
            Character.codePointAt("💜", 0), // 1F49C
            Character.codePointAt("🎈", 0), // 1F388
    };

    /**
     * Holds frames keyed by emoji id; it is static so frames loaded for one instance serve later
     * ones, and onEmojiSelected removes ids that fall off the recent list.
     */
    private static final SparseArray<Frame> emojiCache = new SparseArray<>(4);

    /**
     * Index i of these three arrays describes the same one of the four recent slots.
     */
    private final ImageView[] recentViews = new ImageView[4];
    private final EmojiDrawable[] recentLoaders = new EmojiDrawable[4];
    private final int[] recentIds = new int[4];

    public EmojiInsertTool(Context context) {
        super(context, R.layout.tool_insert);
        // The saved value is the comma-joined id list that onEmojiSelected writes.
        String[] saved = AppState.getPrefs().getString("recent_emoji", "").split(",");

        // Fewer than four comma-separated entries falls back to the defaults; with four or more,
        // only the first four are parsed.
        if (saved.length < 4) {
            for (int i = 0; i < 4; i++)
                recentIds[i] = DEFAULT_EMOJI[i];
        } else {
            for (int i = 0; i < 4; i++)
                recentIds[i] = Integer.valueOf(saved[i]);
        }

        // Ids of 0 mark empty slots and are never loaded, and ids already in the shared cache are
        // skipped.
        ArrayList<Integer> missing = new ArrayList<>();
        for (int id : recentIds)
            if (id != 0 && emojiCache.get(id) == null)
                missing.add(id);

        if (!missing.isEmpty()) {
            // The task only fills the shared cache when it finishes; slots already bound are not
            // refreshed, so the frames appear at the next onViewReady.
            new EmojiLoader.LoadEmojiTask(context) {
                @Override
                protected void onPostExecute(ArrayList<Frame> result) {
                    for (Frame frame : result)
                        emojiCache.put(frame.kind, frame);
                }
            }.execute(missing.toArray(new Integer[missing.size()]));
        }
    }

    @Override
    ToolResult hitTestView(View child) {
        ToolResult result;

        child.setPressed(false);

        switch (child.getId()) {
            case R.id.screenshot:
                EventBus.post(11);
                result = ToolResult.none;
                break;
            case R.id.image:
            case R.id.camera:
            case R.id.text:
                // The payload pairs the tapped id with no frame, whereas onEmojiSelected pairs
                // R.id.emoji with the chosen frame.
                EventBus.post(9, Pair.create(child.getId(), null));
                result = ToolResult.close;
                break;
            case R.id.emoji:
                new EmojiPickerDialog(context, this).show();
                result = ToolResult.none;
                break;
            case R.id.shapes:
                // Returns a result that carries the shape layout; once that layout is active, a
                // ShapeChooser is built on it with the replacement callback.
                result = new ToolResult(R.layout.tool_shape) {
                    @Override
                    public void onActivate(View view, Runnable onToolReplaced) {
                        new ShapeChooser(view, onToolReplaced);
                    }
                };
                break;
            default:
                // Recent slots carry their Frame as a tag set in onViewReady; a slot whose frame
                // was not cached yet has a null tag and ends in keepOpen.
                if (child.getTag() instanceof Frame) {
                    onEmojiSelected((Frame) child.getTag());
                    result = ToolResult.none;
                } else {
                    result = ToolResult.keepOpen;
                }
                break;
        }
        return result;
    }

    @Override
    public void attachAnimations(View anchor, List<Animator> anims) {
        super.attachAnimations(anchor, anims);

        anchor.setPressed(false);

        // The anchor shrinks to 60% while the panel is attached, and detachAnimations scales it
        // back to 1.
        anims.add(ObjectAnimator.ofFloat(anchor, View.SCALE_X, 0.6f));
        anims.add(ObjectAnimator.ofFloat(anchor, View.SCALE_Y, 0.6f));
    }

    @Override
    public void onEmojiSelected(Frame frame) {
        // Rebuilds the list with the chosen id first. For recent [A,B,C,D], choosing C gives
        // [C,A,B,D]. Choosing a new E gives [E,A,B,C,D]; D's frame is then dropped from the cache
        // and the list is cut to [E,A,B,C].
        List<Integer> newIds = new ArrayList<>();
        for (int id : recentIds)
            newIds.add(id);
        int currentIndex = newIds.indexOf(frame.kind);
        if (currentIndex == -1) {
            newIds.add(0, frame.kind);
        } else {
            newIds.remove(currentIndex);
            newIds.add(0, frame.kind);
        }
        if (newIds.size() > 4) {
            for (int i = 4; i < newIds.size(); i++)
                emojiCache.remove(newIds.get(i));
            newIds = newIds.subList(0, 4);
        }
        // Caching the chosen frame lets the front slot show it at the next onViewReady without a
        // load.
        emojiCache.put(frame.kind, frame);

        // The list always has exactly four entries here, so every slot is overwritten.
        Arrays.fill(recentIds, 0);
        for (int i = 0; i < newIds.size(); i++)
            recentIds[i] = newIds.get(i);

        // The list is stored in the same comma-joined form that the constructor parses.
        AppState.getPrefs().edit().putString("recent_emoji", TextUtils.join(",", newIds)).apply();

        EventBus.post(9, Pair.create(R.id.emoji, frame));
    }

    @Override
    public void detachAnimations(List<Animator> anims) {
        super.detachAnimations(anims);

        anims.add(ObjectAnimator.ofFloat(anchorView, View.SCALE_X, 1f));
        anims.add(ObjectAnimator.ofFloat(anchorView, View.SCALE_Y, 1f));
    }

    @Override
    void onInflate() {
        // The scrim is given 96dp converted to pixels.
        rootView.setBackground(new ScrimDrawable(96 * Dimens.density));

        ViewGroup recentContainer = (ViewGroup) findView(R.id.emoji_recent_list);

        EmojiRenderer renderer = new EmojiRenderer();
        int bitmapSize = context.getResources().getDimensionPixelSize(R.dimen.emoji_insert_bitmap_size);
        // The recent container's first four children must be ImageViews; each gets its own
        // EmojiDrawable, and all four share one renderer and one bitmap size.
        for (int i = 0; i < 4; i++) {
            recentLoaders[i] = new EmojiDrawable(bitmapSize, renderer);
            recentViews[i] = (ImageView) recentContainer.getChildAt(i);
            recentViews[i].setImageDrawable(recentLoaders[i]);
        }
    }

    @Override
    void onViewReady() {
        super.onViewReady();

        // Reads the shared cache on every showing, so frames loaded since the last showing appear
        // now. An id missing from the cache binds null to both the drawable and the tag. This
        // method uses the views and drawables created in onInflate.
        for (int i = 0; i < 4; i++) {
            Frame lastUsed = emojiCache.get(recentIds[i]);
            recentLoaders[i].setEmoji(lastUsed);
            recentViews[i].setTag(lastUsed);
        }
    }
}
