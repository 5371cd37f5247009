/*
 * Checks the preferences screen's speed slider dialog and its scroll-fling switch. Pressing OK on
 * the slider and clicking the switch change the preferences, and Config holds the new values once
 * the activity is paused. Cancel leaves both the preference's progress and Config's speed
 * multiplier as they were. openSlider clicks the preference, lets the main looper show the dialog,
 * and sets the seek bar before the caller presses a button.
 */
package com.galrolia.trackpad.client.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galrolia.trackpad.client.Config;
import com.galrolia.trackpad.client.R;

import midatia.appropriated.SeekBarDialogPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private static AlertDialog openSlider(PrefsActivity activity, SeekBarDialogPreference pref, int progress) {
		pref.performClick(activity.getPreferenceScreen());
		// Lets the work queued by the click run, so the dialog and its seek bar exist before they
		// are read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) pref.getDialog();
		((SeekBar) dialog.findViewById(R.id.seek_bar)).setProgress(progress);
		return dialog;
	}

	@Test
	public void sliderOkAndSwitchChangeConfigWhenLeft() {
		ActivityController<PrefsActivity> controller = Robolectric.buildActivity(PrefsActivity.class).setup();
		PrefsActivity activity = controller.get();
		SeekBarDialogPreference speed = (SeekBarDialogPreference) activity.findPreference("pref_speed_mult");
		assertEquals(Config.PREF_SPEEDMULT_DEFAULT, speed.getProgress());

		// Seek bar progress counts from the minimum, so max minus min puts the slider at its top
		// value; it is labelled "2.0x" and must become Config.SPEED_MAX once saved.
		AlertDialog dialog = openSlider(activity, speed, speed.getMaxProgress() - speed.getMinProgress());
		assertEquals("2.0x", ((TextView) dialog.findViewById(R.id.text_progress)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Fling starts switched on; clicking the switch below turns it off, which also disables
		// the dependent decay slider.
		assertTrue(Config.useScrollFling());
		activity.findPreference("pref_scrollfling_onoff").performClick(activity.getPreferenceScreen());
		assertFalse(((CheckBoxPreference) activity.findPreference("pref_scrollfling_onoff")).isChecked());
		assertFalse(activity.findPreference("pref_scrollfling_decay_mult").isEnabled());

		// Config is read only after pause, since the changes are expected to reach it when the
		// screen is left.
		controller.pause();
		assertEquals(Config.SPEED_MAX, Config.speedMultiplier(), 0.001f);
		assertFalse(Config.useScrollFling());
	}

	@Test
	public void sliderCancelChangesNothing() {
		ActivityController<PrefsActivity> controller = Robolectric.buildActivity(PrefsActivity.class).setup();
		PrefsActivity activity = controller.get();
		SeekBarDialogPreference speed = (SeekBarDialogPreference) activity.findPreference("pref_speed_mult");
		float before = Config.speedMultiplier();

		// Progress 0 moves the slider to its minimum, which Cancel must then discard.
		openSlider(activity, speed, 0).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		controller.pause();
		// Robolectric resets shared preferences between tests, so the speed preference still has
		// its default here after the cancel.
		assertEquals(Config.PREF_SPEEDMULT_DEFAULT, speed.getProgress());
		assertEquals(before, Config.speedMultiplier(), 0.001f);
	}
}
