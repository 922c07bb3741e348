/*
 * Fakes the Wi-Fi Direct manager so the app's pairing flow runs without hardware. Every service
 * call reports success to its listener. Discovering services posts, on the main looper, a TXT
 * record from one device named Friend whose device_code is 4321. The TXT listener comes from
 * setDnsSdResponseListeners, so that call must come before discoverServices, or the posted
 * callback meets a null listener. Connection info is still served by the base shadow, which
 * CoopTest fills before its broadcasts.
 */
package com.telvitec.rube.coop;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.DnsSdServiceResponseListener;
import android.net.wifi.p2p.WifiP2pManager.DnsSdTxtRecordListener;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.Collections;

/** The device's Wi-Fi Direct: service calls succeed, and discovery finds a friend advertising 4321. */
@Implements(WifiP2pManager.class)
public class P2pShadow extends ShadowWifiP2pManager {
	/**
	 * From the last setDnsSdResponseListeners call; the service response listener is ignored.
	 */
	private DnsSdTxtRecordListener txtListener;

	private static void ok(ActionListener listener) {
		// A call made without a listener just succeeds silently.
		if (listener != null) listener.onSuccess();
	}

	@Implementation
	protected void addLocalService(Channel c, WifiP2pServiceInfo info, ActionListener l) {
		ok(l);
	}

	@Implementation
	protected void addServiceRequest(Channel c, WifiP2pServiceRequest request, ActionListener l) {
		ok(l);
	}

	@Implementation
	protected void removeServiceRequest(Channel c, WifiP2pServiceRequest request, ActionListener l) {
		ok(l);
	}

	@Implementation
	protected void clearServiceRequests(Channel c, ActionListener l) {
		ok(l);
	}

	@Implementation
	protected void clearLocalServices(Channel c, ActionListener l) {
		ok(l);
	}

	@Implementation
	protected void cancelConnect(Channel c, ActionListener l) {
		ok(l);
	}

	@Implementation
	protected void stopPeerDiscovery(Channel c, ActionListener l) {
		ok(l);
	}

	@Implementation
	protected void setDnsSdResponseListeners(Channel c, DnsSdServiceResponseListener s, DnsSdTxtRecordListener t) {
		txtListener = t;
	}

	@Implementation
	protected void discoverServices(Channel c, ActionListener l) {
		ok(l);
		WifiP2pDevice friend = new WifiP2pDevice();
		friend.deviceName = "Friend";
		friend.deviceAddress = "02:00:00:00:00:01";
		// Posted instead of called, so the record arrives after discoverServices returns and only
		// once the test idles the main looper.
		new Handler(Looper.getMainLooper()).post(() -> txtListener.onDnsSdTxtRecordAvailable(
				"_rube_connect._presence._tcp.local.", Collections.singletonMap("device_code", "4321"), friend));
	}
}
