/*
 * Fills the ListView inside a given view with CastRouteManager's usable routes and handles taps on
 * them. A tap on an enabled route either connects it directly or selects it through MediaRouter,
 * whose selection callback then starts casting. The caller's onSelected is run afterwards. While a
 * ConnectionManager session is active, a warning view is shown, since CastService shuts that
 * session down when it starts.
 */
package com.telvitec.rube.cast;

import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telvitec.rube.R;
import com.telvitec.rube.coop.ConnectionManager;

public class DeviceListAdapter extends ArrayAdapter<MediaRouter.RouteInfo> implements
        AdapterView.OnItemClickListener {

    private final LayoutInflater inflater;
    private final Runnable onSelected;

    public DeviceListAdapter(View mountView, Runnable onSelected) {
        // Resource id 0 is passed because getView inflates its own row layout.
        super(mountView.getContext(), 0);

        inflater = LayoutInflater.from(mountView.getContext());
        this.onSelected = onSelected;

        // A snapshot taken at construction; routes discovered later are not added to this adapter.
        addAll(CastRouteManager.getInstance().getRoutes());

        ListView list = mountView.findViewById(android.R.id.list);
        list.setAdapter(this);
        list.setOnItemClickListener(this);

        if (ConnectionManager.isActive()) {
            mountView.findViewById(R.id.msg_disconnect_warning).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returning false makes ListView ask isEnabled for each row, so disabled routes cannot be
     * clicked.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cast_device_list_item, parent, false);
        }

        MediaRouter.RouteInfo route = getItem(position);

        TextView main = convertView.findViewById(android.R.id.text1);
        TextView description = convertView.findViewById(android.R.id.text2);

        main.setText(route.getName());

        String secondary = route.getDescription();
        // Clearing as well as hiding matters because a recycled row may still hold the previous
        // route's description.
        if (TextUtils.isEmpty(secondary)) {
            description.setVisibility(View.GONE);
            description.setText("");
        } else {
            description.setVisibility(View.VISIBLE);
            description.setText(secondary);
        }

        convertView.setEnabled(route.isEnabled());
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItem(position).isEnabled();
    }

    /**
     * Taps on disabled routes do nothing and leave onSelected uncalled.
     */
    @Override
    public void onItemClick(AdapterView<?> p, View view, int position, long id) {
        MediaRouter.RouteInfo route = getItem(position);

        if (route.isEnabled()) {
            if (CastRouteManager.isLegacyRoute(route)) {
                CastRouteManager.getInstance().connect(route);
            } else {
                route.select();
            }

            onSelected.run();
        }
    }
}
