/*
 * Drives the launcher screen from the service's state. updateViews shows exactly one of the
 * connect, connecting/scanning and connected layouts, and it enables Connect and Scan only when
 * there is a network and a service. Button clicks validate the typed address and port, save them
 * in Config, and call the service's connect, scan, cancel or disconnect. While resumed, the
 * activity is registered on EventBus, and each connectivity or service event redraws the views. A
 * CONNECTED event opens TrackpadActivity for a result, and a host-disconnect result or event shows
 * a warning in the InfoView.
 */
package com.galrolia.trackpad.client.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galrolia.trackpad.client.App;
import com.galrolia.trackpad.client.Config;
import com.galrolia.trackpad.client.Device;
import com.galrolia.trackpad.client.R;
import com.galrolia.trackpad.client.service.TrackpadService;
import com.galrolia.trackpad.client.views.InfoView;

import de.greenrobot.event.EventBus;

import java.net.InetAddress;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * Launcher screen: the connect form (IP, port, Connect, Scan), the connecting/scanning view with
 * Cancel, and the connected view with Disconnect and Resume. Opens TrackpadActivity once connected.
 */
public class LandingActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_landing);
		// Started before any button can be pressed; App.instance().service() may still be null,
		// which updateViews allows for by keeping the buttons disabled.
		App.instance().startServiceIfNecessary();

		_layoutConnect = findViewById(R.id.landing_layout_connect);
		_layoutConnecting = findViewById(R.id.landing_layout_connecting);
		_layoutConnected = findViewById(R.id.landing_layout_connected);
		_ipText = (EditText) findViewById(R.id.landing_edittext_serverip);
		_portText = (EditText) findViewById(R.id.landing_edittext_port);
		_connectButton = (Button) findViewById(R.id.landing_button_connect);
		_scanButton = (Button) findViewById(R.id.landing_button_scan);
		_noConnView = findViewById(R.id.landing_no_conn);
		_connectingText = (TextView) findViewById(R.id.landing_textview_connecting);
		_connectingAddressText = (TextView) findViewById(R.id.landing_textview_connecting_address);
		_connectedAddressText = (TextView) findViewById(R.id.landing_textview_connected_address);
		_infoView = (InfoView) findViewById(R.id.landing_infoview);

		// The fields start from the last values saved in Config, which onConnectClick and
		// onScanClick write only after validation passes.
		_ipText.setText(Config.addressViewText());
		_portText.setText(Config.portViewText());

		_connectButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { onConnectClick(); }
		});
		_scanButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { onScanClick(); }
		});
		findViewById(R.id.landing_button_cancelconnect).setOnClickListener(new View.OnClickListener() {
			// One Cancel serves both connecting and scanning, since updateViews shows the same
			// layout for both states.
			@Override public void onClick(View v) { App.instance().service().cancelConnectingOrScanning(); }
		});
		findViewById(R.id.landing_button_disconnect).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { App.instance().service().disconnectFromHost(); }
		});
		findViewById(R.id.landing_button_resume).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { openTrackpad(); }
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Events arrive only between onResume and onPause, so updateViews runs right after
		// registering to catch any state change made while paused.
		EventBus.getDefault().register(this);
		updateViews();
		// The intro tip shows once, as App's flag is cleared before the tip is shown.
		if (App.instance().firstTimeLandingActivity()) {
			App.instance().clearFirstTimeLandingActivity();
			_infoView.update(0, R.string.landing_info_intro, null);
		}
		if (Config.versionUpdatedFlag()) {
			Config.clearVersionUpdatedFlag();
			new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_update_title)
				.setMessage(R.string.dialog_update_copy)
				.setPositiveButton(R.string.dialog_update_buttonok, null)
				.show();
		}
	}

	@Override
	protected void onPause()
	{
		EventBus.getDefault().unregister(this);
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// isFinishing tells a real exit apart from a destroy for a configuration change, so App
		// hears of exiting only in the first case.
		if (isFinishing())
			App.instance().onAppExiting();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.landing, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.action_settings)
			startActivity(new Intent(this, PrefsActivity.class));
		else if (item.getItemId() == R.id.action_help)
			startActivity(new Intent(this, HelpActivity.class));
		else
			return super.onOptionsItemSelected(item);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Expects a result intent whose action is "host_disconnected"; the request code is not
		// checked, and a missing intent shows nothing.
		if (data != null && "host_disconnected".equals(data.getAction()))
			_infoView.update(R.drawable.icon_bang_light, R.string.landing_info_hostdiscon, null);
	}

	public void onEventMainThread(Device.EventConnectivity event)
	{
		updateViews();
	}

	public void onEventMainThread(TrackpadService.Event event)
	{
		updateViews();
		switch (event.type) {
			case STATE_CHANGED_TO_CONNECTING:
				_infoView.update(0, R.string.landing_info_connecting_tip, null);
				break;
			case STATE_CHANGED_TO_SCANNING:
				_infoView.update(0, R.string.landing_info_scanning_tip, null);
				break;
			// Reaching CONNECTED clears the tip and opens the trackpad at once, so a connect from
			// the form goes straight to the trackpad screen.
			case STATE_CHANGED_TO_CONNECTED:
				_infoView.update(0, null, null);
				openTrackpad();
				break;
			case STATE_CHANGED_TO_DISCONNECTED_BY_HOST:
				_infoView.update(R.drawable.icon_bang_light, R.string.landing_info_hostdiscon, null);
				break;
			case PROTOCOL_MISMATCH:
				// The extra is read as a Boolean that is true when the host is behind, which picks
				// the dialog's wording.
				showMismatchDialog((Boolean) event.extra);
				break;
			default:
				break;
		}
	}

	// --------------------------------------------------------------------------------------------

	private void onConnectClick()
	{
		String ip = _ipText.getText().toString().trim();
		int port = readPort();
		// Only a dotted IPv4 literal passes, so host names and IPv6 addresses are refused before
		// anything is saved.
		if (!InetAddressUtils.isIPv4Address(ip)) {
			_infoView.update(R.drawable.icon_bang_light, "Enter the host's IP address, like 192.168.1.20", null);
			return;
		}
		if (port < 0)
			return;
		Config.addressViewText(ip);
		Config.portViewText(Integer.toString(port));
		try {
			// A true return leaves the rest to the service's state events. A false return, or any
			// exception such as one from InetAddress.getByName, falls through to the error
			// message.
			if (App.instance().service().connect(InetAddress.getByName(ip), port))
				return;
		} catch (Exception e) {}
		_infoView.update(R.drawable.icon_bang_light, "Could not open the connection on port " + port, null);
	}

	private void onScanClick()
	{
		int port = readPort();
		if (port < 0)
			return;
		Config.portViewText(Integer.toString(port));
		// A true return leaves the screen to the SCANNING event; false shows the scan failure tip.
		if (!App.instance().service().scan(port))
			_infoView.update(R.drawable.icon_bang_light, R.string.landing_info_scanfailed, null);
	}

	/** The port typed, or -1 after showing why it is refused. The receive port, one above, must fit in a short. */
	private int readPort()
	{
		int port = -1;
		try {
			// Empty or non-numeric text leaves port at -1, which the range check below refuses
			// like any other bad number.
			port = Integer.parseInt(_portText.getText().toString().trim());
		} catch (NumberFormatException e) {}
		// Example: 32766 passes, giving a receive port of 32767, the largest short; 32767 is
		// refused because 32768 would not fit.
		if (port < 1 || port > Short.MAX_VALUE - 1) {
			_infoView.update(R.drawable.icon_bang_light, "Enter a port number from 1 to 32766", null);
			return -1;
		}
		return port;
	}

	private void openTrackpad()
	{
		// Request code 1 makes onActivityResult run when the trackpad finishes.
		startActivityForResult(new Intent(this, TrackpadActivity.class), 1);
	}

	private void showMismatchDialog(boolean isHostOlder)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// When the host is behind, the dialog only explains. Otherwise it offers an update through
		// an ACTION_VIEW intent for the link in R.string.googleplay_url, plus a cancel button.
		if (isHostOlder) {
			builder.setTitle(R.string.dialog_protocolmismatch_hostbehind_title)
				.setMessage(R.string.dialog_protocolmismatch_hostbehind_message)
				.setPositiveButton(R.string.dialog_protocolmismatch_hostbehind_buttonok, null);
		} else {
			builder.setTitle(R.string.dialog_protocolmismatch_clientbehind_title)
				.setMessage(R.string.dialog_protocolmismatch_clientbehind_message)
				.setPositiveButton(R.string.dialog_protocolmismatch_clientbehind_buttonupdate, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.googleplay_url))));
					}
				})
				.setNegativeButton(R.string.dialog_protocolmismatch_clientbehind_buttoncancel, null);
		}
		builder.show();
	}

	/** Shows the part of the screen that the service's state calls for. */
	private void updateViews()
	{
		TrackpadService service = App.instance().service();
		// A null service counts as DISCONNECTED, so the connect form shows, but canConnect keeps
		// its buttons disabled.
		TrackpadService.State state = service == null ? TrackpadService.State.DISCONNECTED : service.state();
		_layoutConnect.setVisibility(state == TrackpadService.State.DISCONNECTED ? View.VISIBLE : View.GONE);
		_layoutConnecting.setVisibility(state == TrackpadService.State.CONNECTING || state == TrackpadService.State.SCANNING ? View.VISIBLE : View.GONE);
		_layoutConnected.setVisibility(state == TrackpadService.State.CONNECTED ? View.VISIBLE : View.GONE);

		boolean canConnect = Device.hasConnectivity() && service != null;
		_connectButton.setEnabled(canConnect);
		_scanButton.setEnabled(canConnect);
		// The no-connection notice depends on the network alone, while the buttons also need a
		// service.
		_noConnView.setVisibility(Device.hasConnectivity() ? View.GONE : View.VISIBLE);

		String address = Config.sendAddress() == null ? "" : Config.sendAddress().getHostAddress() + " : " + Config.sendPort();
		_connectingText.setText(state == TrackpadService.State.SCANNING ? R.string.landing_connecting_scanning : R.string.landing_connecting_connecting);
		_connectingAddressText.setText(address);
		// The connected view puts the host's name, when the service has one, on its own line above
		// the address.
		String host = service == null || service.receiveHostName() == null ? "" : service.receiveHostName() + "\n";
		_connectedAddressText.setText(host + address);
	}

	private View _layoutConnect;
	private View _layoutConnecting;
	private View _layoutConnected;
	private EditText _ipText;
	private EditText _portText;
	private Button _connectButton;
	private Button _scanButton;
	private View _noConnView;
	private TextView _connectingText;
	private TextView _connectingAddressText;
	private TextView _connectedAddressText;
	private InfoView _infoView;
}
