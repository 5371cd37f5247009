/*
 * Shows the settings screen inflated from R.xml.preferences and keeps each on/off toggle paired
 * with the slider it governs, so a toggle's change listener enables or disables that slider. On
 * each onStart, update() copies the current Config values into the widgets, converting stored
 * values into each slider's progress range. On each onPause, Config.updateFromPrefs() pulls the
 * edited preferences back into Config. While resumed, the activity is also registered with App as
 * the foreground activity.
 */
package com.galrolia.trackpad.client.activities;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;

import com.galrolia.trackpad.client.App;
import com.galrolia.trackpad.client.Config;
import com.galrolia.trackpad.client.R;
import com.galrolia.trackpad.client.util.Metrics;

import midatia.appropriated.SeekBarDialogPreference;
import midatia.util.MathUtil;

public class PrefsActivity extends PreferenceActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);

		// add listeners etc here...
		
		_speedPref = (SeekBarDialogPreference) findPreference("pref_speed_mult");
		
		// The listener below reads _accelRatePref, which is only assigned further down; this works
		// because the listener fires on user changes, after onCreate has finished.
		_accelOnOff = findPreference("pref_accel_onoff");
		_accelOnOff.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				// Checkbox and switch preferences deliver their new value as a Boolean.
				boolean value = (Boolean) newValue;
				_accelRatePref.setEnabled(value);
				// Returning true lets the preference store the new value; false would reject the
				// change.
				return true;
			}
		});
		
		_accelRatePref = (SeekBarDialogPreference) findPreference("pref_accel_logbase_mult");
		
		_pointerFlingOnOff = findPreference("pref_pointer_fling_onoff");
		_pointerFlingOnOff.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				boolean value = (Boolean) newValue;
				_pointerFlingRatePref.setEnabled(value);
				return true;
			}
		});
		
		// Assigned after the toggle's listener is attached, just like the other two sliders.
		_pointerFlingRatePref = (SeekBarDialogPreference) findPreference("pref_pointer_fling_decay_mult");
		
		_scrollFlingOnOff = findPreference("pref_scrollfling_onoff");
		_scrollFlingOnOff.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				boolean value = (Boolean) newValue;
				_scrollFlingRatePref.setEnabled(value);
				return true;
			}
		});
		
		_scrollFlingRatePref = (SeekBarDialogPreference) findPreference("pref_scrollfling_decay_mult");
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// Paired with Metrics.activityStop in onStop.
		Metrics.activityStart(this);
		// Runs on every start, so the widgets show Config's values even if Config changed while
		// this screen was hidden.
		update();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		App.instance().foregroundActivity(this);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		App.instance().foregroundActivity(null);
		// Called after leaving the foreground, so values edited on this screen reach Config before
		// other screens read them.
		Config.updateFromPrefs();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		Metrics.activityStop(this);
	}
	
	/**
	 * SwitchPreference exists only from API 14; the annotation tells lint the switch branch is
	 * intended.
	 */
	@TargetApi(14)
	private void update()
	{
		float value = MathUtil.map(Config.speedMultiplier(), Config.SPEED_MIN, Config.SPEED_MAX, _speedPref.getMinProgress(), _speedPref.getMaxProgress());
		// setProgress takes an int, so the mapped float is rounded first, for example 49.6 becomes
		// 50.
		int speedMultProg = Math.round(value);
		_speedPref.setProgress(speedMultProg);
		
		// Only _accelOnOff is tested for its type, yet all three toggles are cast on that basis,
		// so the XML must use the same type for all of them or the casts throw ClassCastException.
		if (_accelOnOff instanceof CheckBoxPreference)  {
			((CheckBoxPreference) _accelOnOff).setChecked(Config.useAccel());
			((CheckBoxPreference) _pointerFlingOnOff).setChecked(Config.usePointerFling());
			((CheckBoxPreference) _scrollFlingOnOff).setChecked(Config.useScrollFling());
			
			// setChecked does not go through the change listeners, so each slider's enabled state
			// is set explicitly from its toggle.
			_accelRatePref.setEnabled(((CheckBoxPreference) _accelOnOff).isChecked());
			_pointerFlingRatePref.setEnabled(((CheckBoxPreference) _pointerFlingOnOff).isChecked());
			_scrollFlingRatePref.setEnabled(((CheckBoxPreference) _scrollFlingOnOff).isChecked());
		}
		else {
			((SwitchPreference) _accelOnOff).setChecked(Config.useAccel());
			((SwitchPreference) _pointerFlingOnOff).setChecked(Config.usePointerFling());
			((SwitchPreference) _scrollFlingOnOff).setChecked(Config.useScrollFling());

			_accelRatePref.setEnabled(((SwitchPreference) _accelOnOff).isChecked());
			_pointerFlingRatePref.setEnabled(((SwitchPreference) _pointerFlingOnOff).isChecked());
			_scrollFlingRatePref.setEnabled(((SwitchPreference) _scrollFlingOnOff).isChecked());
		}
		
		// The source range is passed high-to-low (max, then min), while the progress range is passed
		// low-to-high.
		value = MathUtil.map(Config.accelLogBase(), Config.ACCEL_LOGBASE_MAX, Config.ACCEL_LOGBASE_MIN, _accelRatePref.getMinProgress(), _accelRatePref.getMaxProgress());
		// Because the source range is reversed, a log base at ACCEL_LOGBASE_MAX lands on the
		// slider's minimum progress and one at ACCEL_LOGBASE_MIN lands on its maximum.
		value = Math.round(value);
		_accelRatePref.setProgress((int) value);
		
		// The two decay values use the usual min-to-max order, unlike the acceleration slider
		// above.
		value = MathUtil.map(Config.pointerFlingDecay(), Config.POINTER_FLING_DECAY_MIN, Config.POINTER_FLING_DECAY_MAX, _pointerFlingRatePref.getMinProgress(), _pointerFlingRatePref.getMaxProgress());
		value = Math.round(value);
		_pointerFlingRatePref.setProgress((int) value);
		
		value = MathUtil.map(Config.scrollFlingDecay(), Config.SCROLL_FLING_DECAY_MIN, Config.SCROLL_FLING_DECAY_MAX, _scrollFlingRatePref.getMinProgress(), _scrollFlingRatePref.getMaxProgress());
		value = Math.round(value);
		_scrollFlingRatePref.setProgress((int) value);
	}
	/**
	 * Set in onCreate, then read by update() and by the toggle listeners.
	 */
	private SeekBarDialogPreference _speedPref;
	
	private Preference _accelOnOff;
	private SeekBarDialogPreference _accelRatePref;

	private Preference _pointerFlingOnOff;
	private SeekBarDialogPreference _pointerFlingRatePref;

	private Preference _scrollFlingOnOff;
	private SeekBarDialogPreference _scrollFlingRatePref;

}
