/*
 * Runs a Wi-Fi P2P pairing screen in two roles that share the static CoopManager channel and
 * connection. When the view is attached it advertises: it publishes a DNS-SD record with a random
 * four-digit code and creates a group, and once a connection broadcast arrives the group owner
 * starts a ListenerThread. The alternate button switches to discovery. Found codes are listed, and
 * picking one connects, after which the connection info starts a ConnectThread to the owner.
 * EventBus events 29 and 19 end the flow through onDone. Detaching unregisters everything and
 * resets shared state unless a page arrived.
 */
package com.telvitec.rube.coop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.ConnectionInfoListener;
import android.net.wifi.p2p.WifiP2pManager.DnsSdTxtRecordListener;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Looper;
import android.view.View;
import android.view.View.OnAttachStateChangeListener;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.telvitec.rube.Logger;
import com.telvitec.rube.R;
import com.telvitec.rube.cast.CastRouteManager;
import com.telvitec.rube.cast.CastService;
import com.telvitec.rube.util.BitmapExtractor;
import com.telvitec.rube.util.EventBus;
import com.telvitec.rube.util.EventBus.Listener;

import java.util.Collections;
import java.util.Map;
import java.util.Random;

/** Initiates a local network connection with a peer. */
public class PairingController extends BroadcastReceiver implements ActionListener, ConnectionInfoListener,
        DnsSdTxtRecordListener, OnAttachStateChangeListener, OnClickListener, OnItemClickListener, Listener {
    /**
     * Run when pairing completes: on event 19, or on event 29 while still in sender mode.
     */
    private final Runnable onDone;
    private final Context context;
    private final View rootView;
    private final ViewFlipper viewFlipper;
    private final WifiP2pManager wifiP2pManager;

    /**
     * Pending discovery request, kept so clearServiceRequest can remove it once a device is
     * picked; null when none is pending.
     */
    private WifiP2pDnsSdServiceRequest serviceRequest;
    /**
     * Null until startDiscovery creates it; onDnsSdTxtRecordAvailable adds found devices to it.
     */
    private ArrayAdapter<DeviceEntry> deviceAdapter;
    private final TextView titleView;
    /**
     * Starts true because attaching the view always begins advertising; startDiscovery clears it.
     * This makes connection info start a client instead of a server and changes how event 29 is
     * handled.
     */
    private boolean isSenderMode = true;
    /**
     * Set only in onEvent when pairing finishes; onViewDetachedFromWindow reads it to decide
     * whether to tear down the shared connection state.
     */
    private boolean pageReceived = false;
    private final TextView progressText;

    /**
     * Hooks attach and detach so advertising starts only while the view is in a window; the
     * alternate button leads to startDiscovery.
     */
    public PairingController(View rootView, Runnable onDone) {
        this.context = rootView.getContext();
        this.onDone = onDone;
        this.rootView = rootView;
        rootView.addOnAttachStateChangeListener(this);

        findView(R.id.btn_alternate).setOnClickListener(this);
        wifiP2pManager = context.getSystemService(WifiP2pManager.class);
        titleView = findView(R.id.title);
        viewFlipper = findView(R.id.view_flipper);
        progressText = findView(R.id.progress_msg);
    }

    private <T extends View> T findView(int id) {
        return rootView.findViewById(id);
    }

    /**
     * Context.unregisterReceiver throws when this receiver is not registered, so catching lets
     * every path call this without tracking whether registerStateReceiver ran.
     */
    private void unregisterReceiver() {
        try {
            context.unregisterReceiver(this);
        } catch (Exception e) {
            // Already unregistered
        }
    }

    /**
     * A non-owner only reaches onFailure, which just logs. The instanceof check stops repeated
     * connection broadcasts from replacing a running ListenerThread.
     */
    private void startServerIfOwner(WifiP2pInfo info) {
        if (!info.isGroupOwner) {
            onFailure(420);
        } else if (!(CoopManager.connection instanceof ListenerThread)) {
            // Broadcasts stop mattering once the listener exists; from here the code waits for
            // event 29.
            unregisterReceiver();
            EventBus.register(this, new int[]{29});
            ListenerThread listenerThread = new ListenerThread();
            CoopManager.connection = listenerThread;
            listenerThread.start();
        }
    }

    /** Listens for Wi-Fi P2P connection changes. */
    private void registerStateReceiver() {
        context.registerReceiver(this,
                new IntentFilter(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
    }

    /**
     * Connects to the group owner's address from the connection info and publishes the thread in
     * the same CoopManager.connection slot that startServerIfOwner checks.
     */
    private void startClient(WifiP2pInfo info) {
        // As for the owner, later connection broadcasts must not start a second connection.
        unregisterReceiver();
        EventBus.unregister(this);
        EventBus.register(this, new int[]{29});

        ConnectThread connectThread = new ConnectThread(info.groupOwnerAddress);
        CoopManager.connection = connectThread;
        connectThread.start();
    }

    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info) {
        // Null info is ignored; the role flag alone picks server or client.
        if (info != null) {
            if (isSenderMode) {
                startServerIfOwner(info);
            } else {
                startClient(info);
            }
        }
    }

    /** When we call WifiP2pManager.discoverServices(), this gets called for each DNS_SD advertisement. */
    @Override
    public void onDnsSdTxtRecordAvailable(String fullDomain, Map<String, String> record, WifiP2pDevice device) {
        // Only records carrying device_code are listed, the key that startAdvertising publishes;
        // DeviceEntry takes the code from the record and the name and address from the device.
        if (record.containsKey("device_code")) {
            deviceAdapter.add(new DeviceEntry(device, record.get("device_code")));
        }
    }

    /**
     * Shared failure callback for every WifiP2pManager action and for the non-owner case; it only
     * logs, so the screen stays on its current page.
     */
    @Override
    public void onFailure(int reason) {
        Logger.log("Something failed");
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View itemView, int pos, long rowId) {
        // Push-button WPS setup to the chosen device's address; no PIN is entered.
        DeviceEntry item = deviceAdapter.getItem(pos);
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = item.deviceAddress;
        config.wps.setup = WpsInfo.PBC;

        // Discovery requests are removed before connecting. Page 2 shows progress, labelled with
        // the first non-empty value of code, name and address.
        clearServiceRequest();
        viewFlipper.setDisplayedChild(2);
        titleView.setText(R.string.msg_connecting);
        progressText.setText(context.getString(R.string.msg_pinging,
                BitmapExtractor.firstNonEmpty(item.deviceCode, item.deviceName, item.deviceAddress)));
        // Registered before connect so the connection-changed broadcast reaches onReceive, which
        // with isSenderMode false ends in startClient.
        registerStateReceiver();
        wifiP2pManager.connect(CoopManager.channel, config, this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION:
                // Connection info is requested only when the NetworkInfo extra reports connected,
                // so disconnect broadcasts do nothing.
                if (((NetworkInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO)).isConnected()) {
                    wifiP2pManager.requestConnectionInfo(CoopManager.channel, this);
                }
        }
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        // Event 17 is posted true here and false on detach. An active cast route is disconnected
        // before advertising starts.
        EventBus.post(17, true);
        if (CastService.running) {
            CastRouteManager.getInstance().disconnect();
        }
        startAdvertising();
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        // Cleanup runs on every detach, but shared connection state survives when pageReceived is
        // set, leaving a finished pairing's connection in place.
        EventBus.post(17, false);
        unregisterReceiver();
        EventBus.unregister(this);
        if (!pageReceived) {  // Don't cancel the network sharing, we received the page already.
            CoopManager.reset(context);
            if (ConnectionManager.isActive()) {
                ConnectionManager.getInstance().shutdown();
            }
        }
    }

    @Override
    public void onEvent(int type, Object data) {
        // Event 19 always finishes. Event 29 finishes only in sender mode; in receiver mode it
        // swaps the subscription to event 19 and keeps waiting for the page.
        switch (type) {
            case 19:
                pageReceived = true;
                onDone.run();
                break;
            case 29:
                if (isSenderMode) {
                    pageReceived = true;
                    onDone.run();
                } else {
                    EventBus.unregister(this);
                    EventBus.register(this, new int[]{19});
                    progressText.setText(R.string.msg_receiving_page);
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        startDiscovery();
    }

    /**
     * Switches to receiver mode. Any advertising state is reset and a fresh channel replaces the
     * one from startAdvertising, because every later P2P call goes through CoopManager.channel.
     */
    private void startDiscovery() {
        unregisterReceiver();
        isSenderMode = false;
        viewFlipper.setDisplayedChild(1);
        titleView.setText(R.string.msg_nearby_devices);

        CoopManager.reset(context);
        CoopManager.channel = wifiP2pManager.initialize(context.getApplicationContext(), Looper.getMainLooper(), null);

        ListView listView = findView(R.id.device_list);
        listView.setVisibility(View.VISIBLE);
        listView.setOnItemClickListener(this);
        listView.setEmptyView(findView(R.id.device_list_empty));

        // The TXT-record listener is set before discoverServices so records reach
        // onDnsSdTxtRecordAvailable; the instance name and type match those advertised in
        // startAdvertising.
        wifiP2pManager.setDnsSdResponseListeners(CoopManager.channel, null /* DnsSdService */, this);
        serviceRequest = WifiP2pDnsSdServiceRequest.newInstance("_rube_connect", "_presence._tcp");
        wifiP2pManager.addServiceRequest(CoopManager.channel, serviceRequest, this);
        wifiP2pManager.discoverServices(CoopManager.channel, this);
        // The channel was created on the main looper, so discovery callbacks cannot run before
        // this main-thread method returns and the adapter exists.
        deviceAdapter = new DeviceAdapter(context);
        listView.setAdapter(deviceAdapter);
    }

    /** Starts trying to send the page. */
    private void startAdvertising() {
        // Clears any earlier pairing state so advertising always starts from a new channel.
        CoopManager.reset(context);
        if (ConnectionManager.isActive()) {
            ConnectionManager.getInstance().shutdown();
        }
        CoopManager.channel = wifiP2pManager.initialize(context.getApplicationContext(), Looper.getMainLooper(), null);
        // 1000 + nextInt(9000) spans 1000..9999, so the code is always four digits; for example, a
        // draw of 0 gives "1000" and 8999 gives "9999".
        CoopManager.deviceCode = Integer.toString(1000 + new Random().nextInt(9000));
        ((TextView) findView(R.id.msg_device_code)).setText(CoopManager.deviceCode);

        // Add a service that has code->thing info.
        registerStateReceiver();
        WifiP2pDnsSdServiceInfo serviceInfo = WifiP2pDnsSdServiceInfo.newInstance(
                "_rube_connect", "_presence._tcp", Collections.singletonMap("device_code", CoopManager.deviceCode));
        wifiP2pManager.addLocalService(CoopManager.channel, serviceInfo, this);
        wifiP2pManager.createGroup(CoopManager.channel, this);
    }

    /**
     * Does nothing when no request is pending; nulling the field keeps a second call from removing
     * the request again.
     */
    private void clearServiceRequest() {
        if (serviceRequest != null) {
            wifiP2pManager.removeServiceRequest(CoopManager.channel, serviceRequest, this);
            serviceRequest = null;
        }
    }

    /** Used to identify each pairable device. */
    private static class DeviceEntry implements Comparable {
        public final String deviceAddress;
        public final String deviceName;
        public final String deviceCode;

        DeviceEntry(WifiP2pDevice device, String deviceCode) {
            this.deviceAddress = device.deviceAddress;
            this.deviceName = device.deviceName;
            this.deviceCode = deviceCode;
        }

        /**
         * Lexical string order, so for example "1234" sorts before "987".
         */
        public int compareByCode(DeviceEntry another) {
            return deviceCode.compareTo(another.deviceCode);
        }

        @Override
        public int compareTo(Object o) {
            return compareByCode((DeviceEntry) o);
        }

        @Override
        public String toString() {
            return deviceCode;
        }
    }

    /**
     * Row layout with two text views: text1 gets the code through toString, and getView fills
     * text2 with "name / address".
     */
    private static class DeviceAdapter extends ArrayAdapter<DeviceEntry> {
        public DeviceAdapter(Context context) {
            super(context, R.layout.connected_device_item, android.R.id.text1);
        }

        @Override
        public View getView(int position, View itemView, ViewGroup parent) {
            itemView = super.getView(position, itemView, parent);
            DeviceEntry item = getItem(position);
            TextView subText = itemView.findViewById(android.R.id.text2);
            subText.setText(item.deviceName + " / " + item.deviceAddress);
            return itemView;
        }
    }
}
