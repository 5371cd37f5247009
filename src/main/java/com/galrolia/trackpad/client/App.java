/*
 * Sets up logging, device data and configuration when the process starts, and owns the binding to
 * TrackpadService. Other code reaches it through the static instance(), asks for the service with
 * startServiceIfNecessary and reads it through service(), which stays null until the binding
 * callback delivers it. onAppExiting starts a 350 ms timer that unbinds and stops the service.
 * Calling startServiceIfNecessary before the timer fires cancels it.
 */
package com.galrolia.trackpad.client;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Debug;
import android.os.IBinder;

import com.galrolia.trackpad.client.service.TrackpadService;
import com.galrolia.trackpad.client.util.AndroidLogger;
import com.galrolia.trackpad.client.util.Metrics;
import com.galrolia.trackpad.shared.L;

import de.greenrobot.event.EventBus;

import java.util.Timer;
import java.util.TimerTask;

public class App extends Application {
	
	// ------------------------CREATION / DEATH STUFF-----------------------

    public static App instance() {
        // Holds the object stored in onCreate and is null before that runs, so anything that calls
        // this during startup depends on the assignment order in onCreate.
        return _instance;
    }
    
    @Override
    public void onCreate() {
	    L.logger(new AndroidLogger());
	    L.i("=================================");
	    L.i("App.onCreate()");
	    L.i("=================================");
        
        // Must come before Config.init, which reads App.instance() for the preferences, the
        // package name and the display metrics.
        _instance = this;

		Device.init();
		Config.init();
        
        if (Debug.isDebuggerConnected()) {
	        Metrics.setDryRunTrue();
        }
    }
	
    private static App _instance;

	/**
	 * These flags live only in memory: each new process starts them at true, and nothing here
	 * saves them.
	 */
	private boolean _hasNeverConnected = true;
	public boolean hasNeverConnected() { return _hasNeverConnected; }
	public void clearHasNeverConnected() { _hasNeverConnected = false; }
	
	private boolean _firstTimeTouchActivity = true;
	public boolean firstTimeTouchActivity() { return _firstTimeTouchActivity; }
	public void clearFirstTimeTouchActivity() { _firstTimeTouchActivity = false; }
	
	private boolean _firstTimeLandingActivity = true;
	public boolean firstTimeLandingActivity() { return _firstTimeLandingActivity; }
	public void clearFirstTimeLandingActivity() { _firstTimeLandingActivity = false; }
	
	public void foregroundActivity(Activity activity) {
		_foregroundActivity = activity;
	}
	private Activity _foregroundActivity;
	
	// ---------------------------TRACKPAD SERVICE-------------------------------
	
	private TrackpadService _service;
	private boolean _isUdpServiceBound;
	/**
	 * Unbinds first, then tells the service to shut down. Clearing both fields lets a later
	 * startServiceIfNecessary bind afresh. When reached from onAppExiting, this runs on the
	 * Timer's thread.
	 */
	private void killService() {
		L.i("App.killService()");
    	if (_isUdpServiceBound) {
	    	unbindService(_udpServiceConnection);
	    	_isUdpServiceBound = false;
    	}
    	if (_service != null) {
    		_service.kill();
    		_service.stopSelf();
	    	_service = null;
    	}
	}
	
	/**
	 * Binds to the trackpad service unless already bound
	 */
	public void startServiceIfNecessary() {
		// Cancelling the pending exit timer stops a quick return from killing the service that is
		// about to be used again.
		if (_exitTimer != null) _exitTimer.cancel();
		if (!_isUdpServiceBound) {
			Intent intent = new Intent(this, TrackpadService.class);
	    	// The flag takes bindService's result, so a failed bind leaves it false and the next
	    	// call tries again. _service stays null until onServiceConnected runs.
	    	_isUdpServiceBound = getApplicationContext().bindService(intent, _udpServiceConnection, BIND_AUTO_CREATE);
		}
	}
	
	/**
	 * Returns null before the connection callback, after onServiceDisconnected, and after
	 * killService.
	 */
	public TrackpadService service() { return _service; }
	
	private ServiceConnection _udpServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			L.i("App.ServiceConnection.onServiceConnected()");
			// The cast only works when the binder is the service's in-process LocalBinder.
			TrackpadService.LocalBinder binder = (TrackpadService.LocalBinder) service;
			_service = binder.getService();
			// Announce the initial disconnected state
        	EventBus.getDefault().post(new TrackpadService.Event(TrackpadService.EventType.STATE_CHANGED_TO_DISCONNECTED));
		}
    	@Override
		public void onServiceDisconnected(ComponentName className) {
    		L.i("App.ServiceConnection.onServiceDisconnected()");
    		_service = null;
		}
	};
	
	// ----------------------------MISC STUFF--------------------------------
	
	private Timer _exitTimer;

	public void onAppExiting() {
		// Kills the service after a short delay, unless startServiceIfNecessary comes first
		final Timer timer = _exitTimer = new Timer();
		// Runs once after 350 ms. The task's own timer.cancel() then ends the Timer thread.
		timer.schedule(
	        new TimerTask() {
	            @Override
	            public void run() {
	        		killService();
	        		timer.cancel();
	            }
	        }, 
	        350
		);
	}
}
