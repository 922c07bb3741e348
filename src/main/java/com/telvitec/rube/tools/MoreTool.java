/*
 * Shows a panel for connection setup, casting and sharing the current page; every other button is
 * handled by ButtonToolView. Connection and cast taps return a ToolResult that swaps in another
 * layout and builds its controller on it, while share starts a system chooser directly. On each
 * showing, previous and next are enabled from BookManager, and cast is enabled only while a cast
 * route is connected.
 */
package com.telvitec.rube.tools;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.LinearLayout;

import com.telvitec.rube.R;
import com.telvitec.rube.book.BookManager;
import com.telvitec.rube.book.Dimens;
import com.telvitec.rube.cast.CastRouteManager;
import com.telvitec.rube.cast.DeviceListAdapter;
import com.telvitec.rube.coop.PairingController;
import com.telvitec.rube.overlay.ScrimDrawable;

import java.util.List;

public class MoreTool extends ButtonToolView {

    /**
     * Holds the previous, next and browse buttons, in that order, found in onInflate.
     */
    private final View[] buttons = new View[3];

    public MoreTool(Context context) {
        super(context, R.layout.tool_more);
    }

    @Override
    ToolResult hitTestView(View child) {
        child.setPressed(false);
        ToolResult result;

        switch (child.getId()) {
            case R.id.btn_connect:
                // Swaps to the connection setup layout and hands it to PairingController together
                // with the replacement callback.
                result = new ToolResult(R.layout.tool_setup_connection) {
                    @Override
                    public void onActivate(View view, Runnable onToolReplaced) {
                        new PairingController(view, onToolReplaced);
                    }
                };
                break;
            case R.id.btn_cast:
                // Swaps to the cast device list layout, which DeviceListAdapter then drives.
                result = new ToolResult(R.layout.cast_device_list) {
                    @Override
                    public void onActivate(View view, Runnable onToolReplaced) {
                        new DeviceListAdapter(view, onToolReplaced);
                    }
                };
                break;
            case R.id.btn_share:
                // Shares the current page file as a document URI under the storage provider
                // authority, typed image/png.
                Uri uri = DocumentsContract.buildDocumentUri("com.telvitec.rube.storageprovider.documents",
                        BookManager.getCurrentPageFile().getAbsolutePath());

                // The chooser title comes from the share label string; the URI uses the file's
                // absolute path as its document id.
                context.startActivity(Intent.createChooser(
                        new Intent(Intent.ACTION_SEND)
                                .putExtra(Intent.EXTRA_STREAM, uri)
                                .setType("image/png"), context.getString(R.string.lbl_share)));

                result = ToolResult.none;
                break;
            default:
                // Any other button, including previous, next and browse, goes to ButtonToolView.
                result = super.hitTestView(child);
                break;
        }
        return result;
    }

    @Override
    public void attachAnimations(View anchor, List<Animator> anims) {
        super.attachAnimations(anchor, anims);

        anchor.setPressed(false);

        // The anchor shrinks to 70% while the panel is attached and returns to full size in
        // detachAnimations.
        anims.add(ObjectAnimator.ofFloat(anchor, View.SCALE_X, 0.7f));
        anims.add(ObjectAnimator.ofFloat(anchor, View.SCALE_Y, 0.7f));
    }

    @Override
    public void detachAnimations(List<Animator> anims) {
        super.detachAnimations(anims);

        anims.add(ObjectAnimator.ofFloat(anchorView, View.SCALE_X, 1f));
        anims.add(ObjectAnimator.ofFloat(anchorView, View.SCALE_Y, 1f));
    }

    @Override
    void onInflate() {
        // The scrim is given 192dp converted to pixels, twice the value the emoji panel uses.
        rootView.setBackground(new ScrimDrawable(192 * Dimens.density));

        ((LinearLayout) rootView).setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

        buttons[0] = findView(R.id.btn_prev);
        buttons[1] = findView(R.id.btn_next);
        buttons[2] = findView(R.id.btn_browse);
    }

    @Override
    void onViewReady() {
        super.onViewReady();

        // These are set again on every showing, because the book position and the cast connection
        // can change between showings.
        setButtonEnabled(buttons[0], BookManager.hasPrevious());
        setButtonEnabled(buttons[1], BookManager.hasNext());
        setButtonEnabled(findView(R.id.btn_cast), CastRouteManager.getInstance().isConnected());
    }
}
