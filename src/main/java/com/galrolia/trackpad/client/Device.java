package com.galrolia.trackpad.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Device state that the activities ask about: whether a network is connected.
 */
public class Device {

	/** Posted on EventBus by NetworkStateReceiver when the network changes. */
	public enum EventConnectivity {
		CHANGED
	}

	private static ConnectivityManager _connectivityManager;

	public static void init() {
		_connectivityManager = (ConnectivityManager) App.instance().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/** True while the system reports a connected network. */
	public static boolean hasConnectivity() {
		NetworkInfo info = _connectivityManager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
