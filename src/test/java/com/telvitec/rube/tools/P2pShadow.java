package com.telvitec.rube.tools;

import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

/** Robolectric's manager throws on addLocalService; the pairing panel calls it when shown. */
@Implements(WifiP2pManager.class)
public class P2pShadow extends ShadowWifiP2pManager {
	@Implementation
	protected void addLocalService(WifiP2pManager.Channel channel, WifiP2pServiceInfo info,
			WifiP2pManager.ActionListener listener) {
	}
}
