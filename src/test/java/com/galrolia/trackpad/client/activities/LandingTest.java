/*
 * Drives the landing screen against a LoopbackHost, which receives the app's UDP messages and can
 * answer, ping or send host messages. Each test opens the activity from the launcher intent, fills
 * the IP and port fields and clicks buttons. It then checks both which layout is visible (connect,
 * connecting, connected, no connection) and what reached the host: connect pings, a disconnect
 * carrying the session id, or nothing at all for refused input. connectAndOpenTrackpad and
 * answerAndOpenTrackpad make up the handshake that several tests build on.
 */
package com.galrolia.trackpad.client.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galrolia.trackpad.client.App;
import com.galrolia.trackpad.client.Config;
import com.galrolia.trackpad.client.LoopbackHost;
import com.galrolia.trackpad.client.R;
import com.galrolia.trackpad.client.service.TrackpadService;
import com.galrolia.trackpad.shared.Codes;
import com.galrolia.trackpad.shared.MessageUtil;

import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class LandingTest {

	/**
	 * Created fresh before each test and closed after it, so no socket or service state carries
	 * into the next test.
	 */
	private LoopbackHost _host;
	private LandingActivity _landing;

	@Before
	public void openFromLauncher() throws Exception {
		_host = new LoopbackHost();
		Intent launch = App.instance().getPackageManager().getLaunchIntentForPackage(App.instance().getPackageName());
		// Asserts that the launcher entry resolves to LandingActivity, so each test starts where a
		// user would.
		assertEquals(LandingActivity.class.getName(), launch.getComponent().getClassName());
		_landing = _host.open(LandingActivity.class, launch);
	}

	@After
	public void close() {
		_host.close();
	}

	private void connect(String ip, String port) {
		((EditText) _landing.findViewById(R.id.landing_edittext_serverip)).setText(ip);
		((EditText) _landing.findViewById(R.id.landing_edittext_port)).setText(port);
		// The click runs the activity's own input checks, so an empty IP or an out-of-range port
		// ends up in the info view rather than on the network.
		_landing.findViewById(R.id.landing_button_connect).performClick();
	}

	private boolean shows(int layoutId) {
		return _landing.findViewById(layoutId).getVisibility() == View.VISIBLE;
	}

	private String info() {
		// The info text view sits inside the landing_infoview layout, so it is found through that
		// view.
		return ((TextView) _landing.findViewById(R.id.landing_infoview).findViewById(R.id.landing_info_textview)).getText().toString();
	}

	/** Connect, the host's reply, the trackpad opening. */
	private Intent connectAndOpenTrackpad() throws Exception {
		connect("127.0.0.1", Integer.toString(LoopbackHost.PORT));
		assertTrue(shows(R.id.landing_layout_connecting));
		return answerAndOpenTrackpad();
	}

	private Intent answerAndOpenTrackpad() throws Exception {
		// Replies to the pending connect ping with protocol byte 1, the value under which the app
		// goes on to connect; newerHostProtocolAsksForUpdate answers 2 instead.
		_host.answer((byte) 1);
		// The reply arrives asynchronously, so the connected layout is polled for with
		// LoopbackHost.await instead of being checked at once.
		assertTrue(LoopbackHost.await(() -> shows(R.id.landing_layout_connected)));
		// The trackpad is started for a result, so the landing screen can learn why it closed;
		// hostDisconnectShowsInfo feeds that result back.
		ShadowActivity.IntentForResult started = shadowOf(_landing).getNextStartedActivityForResult();
		assertEquals(TrackpadActivity.class.getName(), started.intent.getComponent().getClassName());
		return started.intent;
	}

	@Test
	public void connectOpensTrackpadAndDisconnectSendsMessage() throws Exception {
		connectAndOpenTrackpad();
		short session = _host.service.sessionId();
		_landing.findViewById(R.id.landing_button_disconnect).performClick();
		// Waits up to 3000 ms for the disconnect message, which must carry the session id the
		// service used while connected.
		ByteBuffer message = _host.receive(Codes.CLIENT_DISCONNECT, 3000);
		assertTrue(MessageUtil.decodeClientDisconnect(session, message));
		assertTrue(shows(R.id.landing_layout_connect));
		// Connecting again at once: the first ping goes out then, and the next a second later.
		connect("127.0.0.1", Integer.toString(LoopbackHost.PORT));
		assertNotNull(_host.receive(Codes.CLIENT_CONNECT, 500));
		assertNotNull(_host.receive(Codes.CLIENT_CONNECT, 1500));
	}

	@Test
	public void refusedInputSendsNothing() throws Exception {
		connect("", Integer.toString(LoopbackHost.PORT));
		assertTrue(info().startsWith("Enter the host's IP"));
		// 70000 is above 65535, the highest UDP port, so it is refused just like the empty IP.
		connect("127.0.0.1", "70000");
		assertTrue(info().startsWith("Enter a port"));
		// 500 ms without any CLIENT_CONNECT shows that neither refused attempt sent a ping.
		assertNull(_host.receive(Codes.CLIENT_CONNECT, 500));
		assertEquals(TrackpadService.State.DISCONNECTED, _host.service.state());
		assertTrue(shows(R.id.landing_layout_connect));
	}

	@Test
	public void hostDisconnectShowsInfo() throws Exception {
		Intent trackpadIntent = connectAndOpenTrackpad();
		TrackpadActivity trackpad = _host.open(TrackpadActivity.class, trackpadIntent);
		_host.send(MessageUtil.encodeHostDisconnected(_host.service.sessionId()));
		assertTrue(LoopbackHost.await(trackpad::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(trackpad).getResultCode());
		// Delivers the trackpad's result intent to the landing activity by hand, as
		// onActivityResult would receive it.
		shadowOf(_landing).receiveResult(trackpadIntent, Activity.RESULT_OK, shadowOf(trackpad).getResultIntent());
		assertEquals(_landing.getString(R.string.landing_info_hostdiscon), info());
		assertTrue(shows(R.id.landing_layout_connect));
	}

	@Test
	public void newerHostProtocolAsksForUpdate() throws Exception {
		connect("127.0.0.1", Integer.toString(LoopbackHost.PORT));
		_host.answer((byte) 2);
		assertTrue(LoopbackHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(_landing.getString(R.string.dialog_protocolmismatch_clientbehind_title), dialog.getTitle().toString());
		assertTrue(shows(R.id.landing_layout_connect));
	}

	@Test
	public void scanFailsWithoutWifiAddressThenConnectsByBroadcast() throws Exception {
		DhcpInfo dhcp = new DhcpInfo();
		// The DhcpInfo has no address set yet, and with it the scan must fail and send nothing.
		shadowOf((WifiManager) _landing.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		((EditText) _landing.findViewById(R.id.landing_edittext_port)).setText(Integer.toString(LoopbackHost.PORT));
		_landing.findViewById(R.id.landing_button_scan).performClick();
		assertEquals(_landing.getString(R.string.landing_info_scanfailed), info());
		assertEquals(TrackpadService.State.DISCONNECTED, _host.service.state());
		assertNull(_host.receive(Codes.CLIENT_CONNECT, 500));

		dhcp.ipAddress = 0x0100007f; // 127.0.0.1, first octet in the lowest byte
		dhcp.netmask = 0x000000ff;   // 255.0.0.0
		_landing.findViewById(R.id.landing_button_scan).performClick();
		assertTrue(shows(R.id.landing_layout_connecting));
		assertEquals("127.255.255.255", Config.sendAddress().getHostAddress());
		answerAndOpenTrackpad();
	}

	@Test
	public void cancelStopsConnecting() throws Exception {
		connect("127.0.0.1", Integer.toString(LoopbackHost.PORT));
		// Waits for the first ping, so that cancel interrupts a connect already under way.
		assertNotNull(_host.receive(Codes.CLIENT_CONNECT, 3000));
		_landing.findViewById(R.id.landing_button_cancelconnect).performClick();
		assertTrue(shows(R.id.landing_layout_connect));
		assertEquals(TrackpadService.State.DISCONNECTED, _host.service.state());
		_host.gesture(); // pings already sent
		// 1500 ms spans the one-second ping interval, so a ping still scheduled after cancel would
		// be caught here.
		assertNull(_host.receive(Codes.CLIENT_CONNECT, 1500));
	}

	@Test
	public void connectAndScanFollowTheNetwork() {
		ConnectivityManager cm = (ConnectivityManager) _landing.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (boolean online : new boolean[] { false, true }) {
			// A null active network stands for offline; the loop checks offline first, then that
			// coming back online hides the notice and enables both buttons again.
			shadowOf(cm).setActiveNetworkInfo(!online ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
			_landing.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			// The connectivity broadcast is handled on the main looper, so the looper is drained
			// before the views are checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(!online, shows(R.id.landing_no_conn));
			assertEquals(online, _landing.findViewById(R.id.landing_button_connect).isEnabled());
			assertEquals(online, _landing.findViewById(R.id.landing_button_scan).isEnabled());
		}
	}
}
