/*
 * Runs the whole app inside Robolectric as an interactive session. main starts this class through
 * JUnit so the runner sets up the Android environment, and run opens the launcher activity, then
 * loops over commands read from stdin on a background thread. Each pass advances the main looper
 * to match real time and tracks activity starts and finishes in _activities and _intents. It also
 * prints the screen texts that appeared or vanished since the last pass. The session ends on quit,
 * at end of input, or when the last activity closes.
 */
package com.galrolia.trackpad.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;


import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import midatia.appropriated.SeekBarDialogPreference;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The app under Robolectric, driven by commands typed on stdin, one a line (the README's start
 * command; not a test, the test command does not run it). The main looper's clock keeps pace with
 * real time, and what changes on the screen is printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	public static void main(String[] args) {
		// JUnitCore lets a plain main run the test method under RobolectricTestRunner, which
		// builds the Android environment the app needs.
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures())
			failure.getException().printStackTrace();
		// The exit code is 0 only when run finished without failures.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private static final String COMMANDS = "commands: type ID TEXT, press ID, menu ID, back, wait MS, tap, twotap, "
			+ "move DX DY, drag DX DY, scroll DY, pref KEY VALUE, tab N, net off|on, screen, shot FILE, quit";

	/** The activities open, the top last, each with the intent that started it. */
	private final List<ActivityController<? extends Activity>> _activities = new ArrayList<ActivityController<? extends Activity>>();
	private final List<Intent> _intents = new ArrayList<Intent>();
	/**
	 * The screen lines printed last time, so step prints only changes; the screen command clears
	 * it to print everything again.
	 */
	private List<String> _shown = new ArrayList<String>();
	/**
	 * Compared by identity, so a new toast with the same text still prints.
	 */
	private CharSequence _toast;
	/**
	 * Taken at the same moment as _appStart, so step can work out how far the app clock lags real
	 * time.
	 */
	private long _realStart;
	private long _appStart;

	@Test
	public void run() throws Exception {
		// The real service is bound before the launcher opens, since LandingActivity asks App for
		// it as soon as it is created.
		LoopbackHost.bindService();
		// The emulated Wi-Fi is loopback, so a scan broadcasts to 127.255.255.255.
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f;
		dhcp.netmask = 0x000000ff;
		shadowOf((WifiManager) App.instance().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		// The device's own IP matches the emulated loopback Wi-Fi.
		Config.myIp((Inet4Address) InetAddress.getLoopbackAddress());
		open(App.instance().getPackageManager().getLaunchIntentForPackage(App.instance().getPackageName()));

		_realStart = System.nanoTime();
		_appStart = SystemClock.uptimeMillis();
		BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		// Reading stdin on its own thread keeps the looper moving while no line is typed; end of
		// input becomes quit.
		Thread reader = new Thread(() -> {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			try {
				for (String line; (line = in.readLine()) != null; ) lines.add(line);
			} catch (Exception e) {}
			lines.add("quit");
		});
		// As a daemon, a reader still blocked on stdin does not keep the JVM alive after run
		// returns.
		reader.setDaemon(true);
		reader.start();
		System.out.println(COMMANDS);
		while (!_activities.isEmpty()) {
			// The 10 ms poll paces the loop, so step runs about a hundred times a second even when
			// no command arrives.
			String line = lines.poll(10, TimeUnit.MILLISECONDS);
			if (line != null && line.trim().equals("quit")) break;
			if (line != null && !line.trim().isEmpty()) {
				try {
					// A limit of 3 keeps spaces inside the last word, so "type ID TEXT" can enter
					// text with spaces.
					command(line.trim().split("\\s+", 3));
				} catch (Exception e) {
					// A failing command only prints its exception, so a typo does not end the
					// session.
					System.out.println("! " + e);
				}
			}
			step();
		}
		// The service is killed once the loop ends, whether by quit or because the last activity
		// closed.
		if (App.instance().service() != null) App.instance().service().kill();
	}

	/** Runs the main looper up to now, follows the activities, and prints what changed. */
	private void step() {
		// Example: 500 ms of real time against 480 ms on the app clock leaves 20, so the looper
		// runs the tasks due in the next 20 ms. When the app clock is ahead, the negative value
		// idles for 0.
		long behind = (System.nanoTime() - _realStart) / 1000000 - (SystemClock.uptimeMillis() - _appStart);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, behind)));
		follow();
		if (_activities.isEmpty()) {
			System.out.println("the app has closed");
			return;
		}
		List<String> screen = screen();
		// Vanished lines are reported only while the same activity stays on screen, since the
		// first line names it; a new screen is printed whole.
		if (!_shown.isEmpty() && _shown.get(0).equals(screen.get(0)))
			for (String line : _shown)
				if (!screen.contains(line)) System.out.println("  (gone)" + line);
		for (String line : screen)
			if (!_shown.contains(line)) System.out.println(line);
		_shown = screen;
		CharSequence toast = ShadowToast.getTextOfLatestToast();
		if (toast != null && toast != _toast) System.out.println("toast: " + toast);
		_toast = toast;
	}

	private Activity top() {
		return _activities.get(_activities.size() - 1).get();
	}

	private void open(Intent intent) throws Exception {
		// The covered activity is paused and stopped, as the framework does before a new one
		// starts.
		if (!_activities.isEmpty()) _activities.get(_activities.size() - 1).pause().stop();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		_activities.add(Robolectric.buildActivity(type, intent).setup());
		_intents.add(intent);
	}

	/** Opens the activities that the top one starts, and closes it once it finishes, handing back its result. */
	private void follow() {
		ShadowActivity.IntentForResult started;
		// Each started intent is taken once from the top activity's shadow. Once it opens, the new
		// activity is the top, so anything it starts is picked up in this same loop.
		while (!_activities.isEmpty() && (started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
			// An intent with no component, such as a view-a-link intent, cannot be built here and
			// is only printed.
			if (started.intent.getComponent() == null) {
				System.out.println("opens " + started.intent.getAction() + " " + started.intent.getData());
				continue;
			}
			try {
				open(started.intent);
			} catch (Exception e) {
				System.out.println("! " + e);
			}
		}
		while (!_activities.isEmpty() && top().isFinishing()) {
			ShadowActivity finished = shadowOf(top());
			// The finished activity is stopped and destroyed and its intent popped, which keeps
			// both lists the same length.
			_activities.remove(_activities.size() - 1).pause().stop().destroy();
			Intent intent = _intents.remove(_intents.size() - 1);
			if (_activities.isEmpty()) return;
			// The result goes to the activity below as onActivityResult would receive it, and that
			// activity is then restarted and resumed; the loop repeats in case it has finished
			// too.
			shadowOf(top()).receiveResult(intent, finished.getResultCode(), finished.getResultIntent());
			_activities.get(_activities.size() - 1).restart().resume();
		}
	}

	private Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dismissed dialog can still be the latest one, so only a showing dialog counts.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** The current screen: the activity, its texts and those of a dialog, each with its view's id. */
	private List<String> screen() {
		List<String> lines = new ArrayList<String>();
		lines.add("screen: " + top().getClass().getSimpleName());
		texts(top().getWindow().getDecorView(), lines);
		if (dialog() != null) {
			lines.add("dialog:");
			texts(dialog().getWindow().getDecorView(), lines);
		}
		return lines;
	}

	private void texts(View view, List<String> lines) {
		// Hidden views and everything below them are skipped, so only what is on screen is listed.
		if (!view.isShown()) return;
		// Views without an id are listed with no name.
		String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) + ": " : "";
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			lines.add("  " + id + ((TextView) view).getText().toString().replace('\n', ' ') + (view.isEnabled() ? "" : " (off)"));
		if (view instanceof WebView && shadowOf((WebView) view).getLastLoadData() != null)
			lines.add("  " + id + shadowOf((WebView) view).getLastLoadData().data.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " "));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), lines);
	}

	private View find(String name) {
		int id = App.instance().getResources().getIdentifier(name, "id", App.instance().getPackageName());
		// Falls back to the platform's ids, so names like button1 reach dialog buttons.
		if (id == 0) id = App.instance().getResources().getIdentifier(name, "id", "android");
		// An open dialog is searched first, since it covers the activity.
		View view = dialog() != null ? dialog().findViewById(id) : null;
		if (view == null) view = top().findViewById(id);
		if (view == null) throw new IllegalArgumentException("no view " + name);
		return view;
	}

	private Finger finger() {
		// Each gesture gets a fresh Finger on the trackpad view, so it needs the trackpad screen
		// on top.
		return new Finger(top().findViewById(R.id.trackpad));
	}

	private void command(String[] words) throws Exception {
		switch (words[0]) {
			case "type": ((EditText) find(words[1])).setText(words.length > 2 ? words[2] : ""); break;
			case "press": find(words[1]).performClick(); break;
			case "menu":
				// Menu ids are looked up by name in the app package only.
				shadowOf(top()).clickMenuItem(App.instance().getResources().getIdentifier(words[1], "id", App.instance().getPackageName()));
				break;
			case "back":
				if (dialog() != null) dialog().cancel();
				else top().onBackPressed();
				break;
			case "wait":
				// The wait keeps calling step, so timed work runs and changes keep printing during
				// it.
				for (long end = System.currentTimeMillis() + Long.parseLong(words[1]); System.currentTimeMillis() < end; ) {
					Thread.sleep(10);
					step();
				}
				break;
			case "tap": finger().tap(); break;
			case "twotap": finger().twotap(); break;
			case "move": finger().move(Float.parseFloat(words[1]), Float.parseFloat(words[2])); break;
			case "drag": finger().drag(Float.parseFloat(words[1]), Float.parseFloat(words[2])); break;
			case "scroll": finger().scroll(Float.parseFloat(words[1])); break;
			case "pref": pref(words[1], words[2]); break;
			// Tab positions start at 0, in the order the activity added its tabs.
			case "tab": top().getActionBar().selectTab(top().getActionBar().getTabAt(Integer.parseInt(words[1]))); break;
			case "net": net(words[1].equals("on")); break;
			case "screen":
				_shown.clear();
				break;
			case "shot": shot(words[1]); break;
			default: System.out.println(COMMANDS);
		}
	}

	/** Sets a preference as the settings screen does: a slider through its dialog's OK, a switch by a click. */
	@SuppressWarnings("deprecation")
	private void pref(String key, String value) {
		PreferenceActivity activity = (PreferenceActivity) top();
		Preference preference = activity.findPreference(key);
		if (preference instanceof SeekBarDialogPreference) {
			SeekBarDialogPreference slider = (SeekBarDialogPreference) preference;
			// performClick opens the preference's dialog, and the idle lets pending main-looper
			// work run before the seek bar is looked up.
			slider.performClick(activity.getPreferenceScreen());
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = slider.getDialog();
			((SeekBar) dialog.findViewById(R.id.seek_bar)).setProgress(Integer.parseInt(value) - slider.getMinProgress());
			// button1 is the dialog's positive button, so the dialog closes as OK and stores the
			// value through setProgress if the change listener agrees.
			dialog.findViewById(android.R.id.button1).performClick();
		}
		else if (((TwoStatePreference) preference).isChecked() != value.equals("on"))
			preference.performClick(activity.getPreferenceScreen());
	}

	/** Switches the emulated network and sends the broadcast that the app listens for. */
	private void net(boolean on) {
		ConnectivityManager connectivity = (ConnectivityManager) App.instance().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is what Device.hasConnectivity reads as offline.
		shadowOf(connectivity).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		// The broadcast lets the app's receiver notice the change, as a real network switch would.
		App.instance().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling runs the receiver and the event handlers it triggers before Config is reset
		// below.
		shadowOf(Looper.getMainLooper()).idle();
		// The emulated Wi-Fi keeps its loopback address.
		Config.myIp((Inet4Address) InetAddress.getLoopbackAddress());
	}

	private void shot(String file) throws Exception {
		View window = dialog() != null ? dialog().getWindow().getDecorView() : top().getWindow().getDecorView();
		// Draws the open dialog, or else the activity window, at its laid-out size; NATIVE
		// graphics mode makes the drawing produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + file);
	}
}
