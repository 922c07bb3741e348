/*
 * Binds a layout that shows this device's code and the list of connected friends. While the view
 * is attached, it posts event 17 with true and subscribes to event 18; on detach it posts 17 with
 * false and unsubscribes. Event 18 carries the connection count: zero runs the onDisconnect
 * callback, and any other value reloads the list from the ConnectionManager singleton.
 */
package com.telvitec.rube.coop;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telvitec.rube.R;
import com.telvitec.rube.util.BitmapExtractor;
import com.telvitec.rube.util.EventBus;

/**
 * Panel shown while a connection is running, listing the connected devices
 */
public class ConnectedPanel implements View.OnAttachStateChangeListener, View.OnClickListener, EventBus.Listener {

    private final View view;
    private final Context context;
    private final Runnable onDisconnect;
    private final FriendAdapter adapter;

    public ConnectedPanel(View view, Runnable onDisconnect) {
        context = view.getContext();
        this.onDisconnect = onDisconnect;
        this.view = view;
        this.view.addOnAttachStateChangeListener(this);
        findView(R.id.btn_disconnect).setOnClickListener(this);
        adapter = new FriendAdapter(context);
        // getInstance() is null when no session runs, so the list starts empty then.
        if(ConnectionManager.isActive()) {
            adapter.addAll(ConnectionManager.getInstance().connections);
        }
        ((ListView) findView(android.R.id.list)).setAdapter(adapter);
        ((TextView) findView(R.id.msg_device_code)).setText(CoopManager.deviceCode);
    }

    private View findView(int resId) {
        return view.findViewById(resId);
    }

    @Override
    public void onEvent(int message, Object data) {
        // No friends left
        if(BitmapExtractor.toInt(data, 0) == 0) {
            // ConnectionManager.shutdown posts 0 here, so this runs when the session ends for any
            // reason.
            onDisconnect.run();
        } else {
            // Rebuilt from the manager's list instead of patched, since the event carries only the
            // count.
            adapter.clear();
            adapter.addAll(ConnectionManager.getInstance().connections);
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btn_disconnect:
                // Ends the whole session with every friend, not just one of them.
                ConnectionManager.getInstance().shutdown();
                break;
        }
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        EventBus.post(17, true);
        EventBus.register(this, 18);
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        // The panel stops tracking attach state after its first detach, so a later reattach does
        // not subscribe again.
        view.removeOnAttachStateChangeListener(this);
        EventBus.post(17, false);
        EventBus.unregister(this);
    }


}
