/*
 * Refreshes Config's cached IPv4 address whenever this receiver gets a broadcast. It then posts
 * Device.EventConnectivity.CHANGED on the default EventBus so that subscribers see the change.
 */
package com.galrolia.trackpad.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galrolia.trackpad.shared.L;
import com.galrolia.trackpad.shared.NetworkUtil;

import de.greenrobot.event.EventBus;

public class NetworkStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		L.i("NetworkStateReceiver.onReceive()");
		Config.myIp(NetworkUtil.getMyIpV4Address(true));
		EventBus.getDefault().post(Device.EventConnectivity.CHANGED);
	}

}
