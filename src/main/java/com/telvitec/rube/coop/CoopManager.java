/*
 * Static state shared by the coop classes: this device's code, name and address, the socket of the
 * connection in progress, and the Wi-Fi P2P channel. reset() cancels the pending P2P connect,
 * clears local services and service requests, removes the group, stops peer discovery and closes
 * the stored connection; ConnectionManager.shutdown calls it. registerDeviceReceiver keeps the
 * name and address updated from this-device-changed broadcasts.
 */
package com.telvitec.rube.coop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

import com.telvitec.rube.util.BitmapExtractor;
import com.telvitec.rube.util.IoUtils;

import java.io.Closeable;

/**
 * Holds the Wi-Fi P2P state and this device's info
 */

public class CoopManager {

    /**
     * Handshake copies the name and address when it is created, so they must be set before a
     * connection starts.
     */
    public static String deviceCode = "", deviceName = "", deviceAddress = "";

    /**
     * ConnectThread sets this to its connected socket.
     */
    public static Closeable connection;

    public static WifiP2pManager.Channel channel;

    public static void reset(Context context) {
        if(channel != null) {
            WifiP2pManager wifiP2pManager = context.getSystemService(WifiP2pManager.class);
            // Every call passes a null listener, so the results of the P2P teardown are ignored.
            wifiP2pManager.cancelConnect(channel, null);
            wifiP2pManager.clearLocalServices(channel, null);
            wifiP2pManager.clearServiceRequests(channel, null);
            wifiP2pManager.removeGroup(channel, null);
            wifiP2pManager.stopPeerDiscovery(channel, null);
            // Set to null so a repeated reset skips the P2P teardown.
            channel = null;
        }
        IoUtils.closeQuietly(connection);
        connection = null;
    }

    public static void registerDeviceReceiver(Context context) {
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                deviceName = BitmapExtractor.firstNonEmpty(CoopManager.deviceName, device.deviceName);
                deviceAddress = BitmapExtractor.firstNonEmpty(CoopManager.deviceAddress, device.deviceAddress);
            }
        }, new IntentFilter(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION));
    }
}
