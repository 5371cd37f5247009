/*
 * Checks Device.hasConnectivity against the shadow ConnectivityManager's active network, and
 * NetworkUtil.getWifiBroadcastAddress against a shadow DhcpInfo.
 */
package com.galrolia.trackpad.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import midatia.appropriated.NetworkUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {

	@Test
	public void hasConnectivityFollowsActiveNetwork() {
		ConnectivityManager cm = (ConnectivityManager) App.instance().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(Device.hasConnectivity());
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
		// A network still CONNECTING reports isConnected false, so it counts as no connectivity.
		assertFalse(Device.hasConnectivity());
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(Device.hasConnectivity());
	}

	@Test
	public void wifiBroadcastAddressFromDhcpOrNull() {
		WifiManager wifi = (WifiManager) App.instance().getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = new DhcpInfo();
		shadowOf(wifi).setDhcpInfo(dhcp);
		// A fresh DhcpInfo has ipAddress 0, which getWifiBroadcastAddress treats as Wi-Fi with no
		// address.
		assertNull(NetworkUtil.getWifiBroadcastAddress(App.instance()));
		dhcp.ipAddress = 0x0100007f; // 127.0.0.1, first octet in the lowest byte
		dhcp.netmask = 0x000000ff;   // 255.0.0.0
		// Traced: ip & mask is 0x7f and ~mask is 0xffffff00, so the broadcast int is 0xffffff7f.
		// Taking its bytes from the lowest gives 127, 255, 255, 255.
		assertEquals("127.255.255.255", NetworkUtil.getWifiBroadcastAddress(App.instance()).getHostAddress());
	}
}
