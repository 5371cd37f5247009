/*
 * Checks the help screen: choosing an action-bar tab or the about menu item shows the matching
 * help fragment with its page loaded into a web view. The last chosen page is stored, so a newly
 * built activity selects it again. The page helper idles the main looper, asserts the fragment is
 * visible and returns the data loaded into its web view.
 */
package com.galrolia.trackpad.client.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.galrolia.trackpad.client.App;
import com.galrolia.trackpad.client.Config;
import com.galrolia.trackpad.client.R;
import com.galrolia.trackpad.client.views.help.HelpFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	private static String page(HelpActivity activity, String tag) {
		// Runs the queued main-looper work first, so a fragment switch started by a tab or menu
		// selection has taken effect before the lookup.
		shadowOf(Looper.getMainLooper()).idle();
		Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
		assertTrue(fragment.isVisible());
		WebView web = (WebView) fragment.getView().findViewById(R.id.help_fragment_webview);
		// Returns the data last passed to the web view's load call, as the shadow records it;
		// nothing is rendered.
		return shadowOf(web).getLastLoadData().data;
	}

	@Test
	public void tabsShowPagesAndLastTabReopens() {
		// Resets the stored tab so the activity starts on the connect page whatever an earlier run
		// left behind.
		Config.helpLastTabIndex(0);
		HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
		assertTrue(page(activity, HelpFragment.TAG_CONNECT).length() > 0);

		activity.getActionBar().selectTab(activity.getActionBar().getTabAt(1));
		assertTrue(page(activity, HelpFragment.TAG_GESTURES).contains("Gestures"));
		assertFalse(activity.getSupportFragmentManager().findFragmentByTag(HelpFragment.TAG_CONNECT).isVisible());

		shadowOf(activity).clickMenuItem(R.id.help_about);
		String about = page(activity, HelpFragment.TAG_ABOUT);
		assertTrue(about.contains("Trackpad v1.0"));
		assertTrue(about.contains(App.instance().getString(R.string.help_freeprompt)));
		// No "[VERSION" marker may be left unreplaced in the about page.
		assertFalse(about.contains("[VERSION"));

		HelpActivity reopened = Robolectric.buildActivity(HelpActivity.class).setup().get();
		// Index 2 is the page the about menu item selected; a fresh activity must restore it from
		// the stored config.
		assertEquals(2, reopened.getActionBar().getSelectedNavigationIndex());
		page(reopened, HelpFragment.TAG_ABOUT);
	}
}
