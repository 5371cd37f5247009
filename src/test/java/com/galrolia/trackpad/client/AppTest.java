/*
 * Smoke test under Robolectric. It binds a real TrackpadService, then checks that the landing
 * screen opens on the connect form with port 6660. It also checks that the trackpad activity's
 * layout holds its trackpad, background and info views.
 */
package com.galrolia.trackpad.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.view.View;

import com.galrolia.trackpad.client.activities.LandingActivity;
import com.galrolia.trackpad.client.activities.TrackpadActivity;
import com.galrolia.trackpad.client.service.TrackpadService;
import com.galrolia.trackpad.client.views.InfoView;
import com.galrolia.trackpad.client.views.trackpad.TrackpadBackground;
import com.galrolia.trackpad.client.views.trackpad.TrackpadViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Test
	public void appStartsWithLandingAndTrackpadLayout() {
		assertNotNull(App.instance());
		TrackpadService service = Robolectric.setupService(TrackpadService.class);
		// The service's binder is handed to the shadow application because Robolectric does not
		// start a bound service by itself.
		Shadows.shadowOf(App.instance()).setComponentNameAndServiceForBindService(
				new ComponentName(App.instance(), TrackpadService.class), service.onBind(null));
		// setup runs create, start and resume, so onResume's updateViews has already chosen the
		// layout checked below.
		LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
		assertEquals(View.VISIBLE, landing.findViewById(R.id.landing_layout_connect).getVisibility());
		assertEquals("6660", ((android.widget.EditText) landing.findViewById(R.id.landing_edittext_port)).getText().toString());

		// Only create runs, which is enough for setContentView to inflate the views checked below.
		TrackpadActivity trackpad = Robolectric.buildActivity(TrackpadActivity.class).create().get();
		assertTrue(trackpad.findViewById(R.id.trackpad) instanceof TrackpadViewGroup);
		assertTrue(trackpad.findViewById(R.id.trackpad_bg) instanceof TrackpadBackground);
		assertTrue(trackpad.findViewById(R.id.touchpad_infoview) instanceof InfoView);
	}
}
