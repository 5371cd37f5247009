/*
 * Tracks whether the activity sits between onResume and onPause, and registers it with the App
 * singleton as the foreground activity, clearing that on pause.
 */
package com.galrolia.trackpad.client.activities;

import android.app.Activity;

import com.galrolia.trackpad.client.App;

public class BaseActivity extends Activity
{
	@Override
	protected void onResume()
	{
		super.onResume();
		_isInForeground = true;
		App.instance().foregroundActivity(this);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		_isInForeground = false;
		App.instance().foregroundActivity(null);
	}
	
	public boolean isInForeground()
	{
		return _isInForeground;
	}
	protected boolean _isInForeground;
}
