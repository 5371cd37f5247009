/*
 * Runs the full-screen trackpad surface: it attaches a TouchListener to the trackpad view, shows
 * status in an InfoView, and redraws touch visuals on a timer while resumed. While resumed it gets
 * EventBus events on the main thread, reporting lost connectivity and host staleness, and
 * finishing with a result once the service is DISCONNECTED. onStart applies display settings from
 * Config and logs them through Metrics, and onStop logs the session totals. A screen-off receiver
 * lives from onCreate to onDestroy, and the options menu opens the help and settings screens.
 */
package com.galrolia.trackpad.client.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.galrolia.trackpad.client.App;
import com.galrolia.trackpad.client.Config;
import com.galrolia.trackpad.client.Device;
import com.galrolia.trackpad.client.R;
import com.galrolia.trackpad.client.service.TrackpadService;
import com.galrolia.trackpad.client.util.Metrics;
import com.galrolia.trackpad.client.util.TrackpadSessionMetrics;
import com.galrolia.trackpad.client.views.InfoView;
import com.galrolia.trackpad.client.views.trackpad.ITrackpadDrawer;
import com.galrolia.trackpad.client.views.trackpad.TouchListener;
import com.galrolia.trackpad.client.views.trackpad.TrackpadBackground;
import com.galrolia.trackpad.shared.L;

import de.greenrobot.event.EventBus;

public class TrackpadActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		L.i("TrackpadActivity.onCreate()");
		super.onCreate(savedInstanceState);
		
		_app = App.instance();
		// Registered here already, so App sees this activity as foreground from creation, before
		// BaseActivity.onResume does the same.
		_app.foregroundActivity(this);
		
		// Must come before setContentView so the translucent fullscreen theme applies to the
		// inflated layout.
		setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
		// With no window background and FLAG_SHOW_WALLPAPER, the system wallpaper shows through
		// behind the layout.
		getWindow().setBackgroundDrawable(null);
		setContentView(R.layout.activity_trackpad);

		_trackpad = findViewById(R.id.trackpad);
		_trackpadBg = (TrackpadBackground) findViewById(R.id.trackpad_bg);
		
		_touchListener = new TouchListener();
		// The trackpad view must implement ITrackpadDrawer; _drawRunnable makes the same cast.
		_touchListener.trackpadDrawer((ITrackpadDrawer) _trackpad);
		_trackpad.setOnTouchListener(_touchListener);
		
		_infoView = (InfoView) findViewById(R.id.touchpad_infoview);
		// SYSTEM_UI_FLAG_LOW_PROFILE needs API 11, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) _infoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

		IntentFilter filter;
		filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		// Paired with unregisterReceiver in onDestroy.
		this.registerReceiver(this._screenOffReceiver, filter);
	}
	
	@Override
	protected void onRestart() {
		L.i("TrackpadActivity.onRestart()");
		super.onRestart();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		Metrics.activityStart(this);
		// Per-session counters start here and are reported in onStop.
		TrackpadSessionMetrics.start();
		
		_app.foregroundActivity(this);
		
		_trackpadBg.showsWallpaper(Config.useWallpaper());
		
		if (Config.useLowBrightness()) {
			Window window = getWindow();
			WindowManager.LayoutParams layoutParams = window.getAttributes();
			// 0f requests the lowest brightness for this window only.
			layoutParams.screenBrightness = 0f;
			window.setAttributes(layoutParams);
		}
		
		if (Config.keepScreenOn()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		analyticsLogSettings();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Registered only while resumed, so events arriving while paused are not delivered here.
		EventBus.getDefault().register(this);
		
		if (_app.firstTimeTouchActivity()) {
			_app.clearFirstTimeTouchActivity();
			Toast.makeText(this, R.string.touch_firsttime_toast, Toast.LENGTH_LONG).show();
		}
		
		// Stale and no-longer-stale events sent while paused were missed, so the current staleness
		// is read directly from the service.
		if (_app.service().isHostStale())
			_infoView.update(R.drawable.icon_bang_light, "The host application is not responding", null);
		else
			_infoView.update(0, null, null);
				
		// Removing pending callbacks first stops two redraw loops from running at once, which
		// would double the redraw rate.
		_drawHandler.removeCallbacks(_drawRunnable);
		if (Config.useTouchVisuals())
			_drawRunnable.run();
	}
	
	@Override
	protected void onPause()
	{
		EventBus.getDefault().unregister(this);
		_drawHandler.removeCallbacks(_drawRunnable);
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		String stopInfo = "installId: " + Config.installId() + " | " + TrackpadSessionMetrics.makeInfoString();
		Metrics.event("trackpad", "stoptotals", stopInfo);
		Metrics.activityStop(this);
	}
	
	@Override
	protected void onDestroy()
	{
		// The field is initialised at construction, so this check passes whenever the activity was
		// created.
		if (this._screenOffReceiver != null)
			this.unregisterReceiver(this._screenOffReceiver);
		
		// Detached before dispose() so no touch reaches a disposed listener.
		_trackpad.setOnTouchListener(null);
		
		if (_touchListener != null)
			_touchListener.dispose();
		
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.trackpad, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Stays true for the two items handled here; any other item falls back to the superclass.
		boolean result = true;
		if (item.getItemId() == R.id.trackpad_menu_about) {
			Intent intent = new Intent(this, HelpActivity.class);
			startActivity(intent);
		}
		else if (item.getItemId() == R.id.trackpad_menu_settings) {
			startActivity(new Intent(this, PrefsActivity.class));
		}
		else
			result = super.onOptionsItemSelected(item);
		return result;
	}
	
	public void onEventMainThread(Device.EventConnectivity event)
	{
		// Acts only when connectivity is gone, and counts and shows the toast only while in the
		// foreground.
		if (Device.hasConnectivity() == false)
		{
			if (_isInForeground) {
				TrackpadSessionMetrics.numLostConn++;
				Toast.makeText(this, "Device lost connectivity", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	public void onEventMainThread(TrackpadService.Event event)
	{
		// Tests the service state rather than the event type, so any service event that arrives
		// while DISCONNECTED closes the trackpad. The result is RESULT_OK either way, with a
		// "host_disconnected" intent only when the host caused it.
		if (App.instance().service().state() == TrackpadService.State.DISCONNECTED)
		{
			Intent data = null; 
			if (event.type == TrackpadService.EventType.STATE_CHANGED_TO_DISCONNECTED_BY_HOST) {
				data = new Intent();
				data.setAction("host_disconnected");
			}
			setResult(RESULT_OK, data);
			finish();
			return;
		}
		
		if (event.type == TrackpadService.EventType.STALE)
		{
			// Counted for the session totals logged in onStop.
			TrackpadSessionMetrics.numHostNotResponding++;
			_infoView.update(R.drawable.icon_bang_light, "The host application is not responding", null);
		}
		else if (event.type == TrackpadService.EventType.NO_LONGER_STALE)
			_infoView.update(0, null, null);
	}
	
	private BroadcastReceiver _screenOffReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				Metrics.event("trackpad", "screenoff");
			}
		}
	};
	
	/**
	 * Created during construction on the main thread, so the redraw runnable runs on the main
	 * thread.
	 */
	private Handler _drawHandler = new Handler();
	private Runnable _drawRunnable = new Runnable() {
		@Override
		public void run() {
			// redraws roughly 60 times per second until callbacks are removed
			((ITrackpadDrawer) _trackpad).doDraw();
			// 1000/60 is integer division, so the delay is 16 ms, about 62 redraws per second.
			_drawHandler.postDelayed(this, 1000/60);
		}
	};
	
	/**
	 * Shows the host-not-responding warning, or nothing when update gets 0 and nulls.
	 */
	private InfoView _infoView;
	
	private App _app;
	
	private View _trackpad;
	private TrackpadBackground _trackpadBg;
	private TouchListener _touchListener;
	
	// --------------------------------------------------------------------------------------------
	
	private void analyticsLogSettings()
	{
		String s = ""; 
		s += "installId: " + Config.installId();
		s += " | useTouchVisuals: " + Config.useTouchVisuals();
		s += " | useWallpaper: " + Config.useWallpaper();
		s += " | speedMultiplier: " + Config.speedMultiplier();
		s += " | useAccel: " + Config.useAccel();
		s += " | accelLogBase: " + Config.accelLogBase();
		s += " | usePointerFling: " + Config.usePointerFling();
		s += " | pointerFlingDecay: " + Config.pointerFlingDecay();
		s += " | pxPerScrollTick: " + Config.pxPerScrollTick();
		s += " | useScrollFling: " + Config.useScrollFling();
		s += " | scrollFlingDecay: " + Config.scrollFlingDecay();
		s += " | moveThreshPx: " + Config.moveThreshPx();
		s += " | touchTimeout: " + Config.touchTimeout();
		s += " | keepScreenOn: " + Config.keepScreenOn();
		s += " | useLowBrightness: " + Config.useLowBrightness();
		s += " | pixelsPerMm: " + Config.pixelsPerMm();
		// Logged once per onStart, giving a snapshot of every setting that shapes this session.
		Metrics.event("trackpad", "startparams", s, null);
	}
}
