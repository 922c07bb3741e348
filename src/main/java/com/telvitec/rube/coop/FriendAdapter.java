/*
 * ArrayAdapter over ConnectionWriter items that shows each friend's title through toString. It
 * tints each row's icon with the palette color at the friend's localId. Each row's disconnect
 * button carries its connection as a tag.
 */
package com.telvitec.rube.coop;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telvitec.rube.R;
import com.telvitec.rube.book.AppState;

/**
 * List adapter for the connected friends
 */

public class FriendAdapter extends ArrayAdapter<ConnectionWriter> implements View.OnClickListener {

    public FriendAdapter(Context context) {
        super(context, R.layout.connected_friend_item, android.R.id.text1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = super.getView(position, convertView, parent);
        ConnectionWriter connection = getItem(position);
        TextView textView = convertView.findViewById(android.R.id.text1);
        // The palette index is localId: 2 to 9 on a server and 0 on a client.
        textView.setCompoundDrawableTintList(ColorStateList.valueOf(AppState.PaletteStore.getPalette()[connection.localId]));
        View btnDisconnect = convertView.findViewById(R.id.btn_disconnect);
        // Set on every bind, because recycled rows otherwise keep the tag of a previous friend.
        btnDisconnect.setTag(connection);
        btnDisconnect.setOnClickListener(this);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Null when the button was never bound to a row.
        ConnectionWriter connection = (ConnectionWriter) v.getTag();
        if(connection != null) {
            // The list is refreshed through the friends-changed event
            connection.disconnect();
        }
    }
}
