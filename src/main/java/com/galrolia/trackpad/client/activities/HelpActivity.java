/*
 * Shows the help pages as three action bar tabs, each a support-library HelpFragment found by its
 * tag in TAGS. Selecting a tab saves its index in Config, then adds that tab's fragment on first
 * use or reattaches it. Leaving a tab detaches its fragment, so only the selected one has a view.
 * The options menu and the saved index both pick tabs by position, so TAGS, TITLES and the menu's
 * order must agree.
 */
package com.galrolia.trackpad.client.activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;

import com.galrolia.trackpad.client.App;
import com.galrolia.trackpad.client.Config;
import com.galrolia.trackpad.client.R;
import com.galrolia.trackpad.client.views.help.HelpFragment;

/**
 * Help pages in three action bar tabs (Connecting, Gestures, About), each a HelpFragment found by
 * its tag. The last tab shown is kept in Config.helpLastTabIndex.
 */
public class HelpActivity extends FragmentActivity implements ActionBar.TabListener
{
	/**
	 * Indexed by tab position: TAGS[i] and TITLES[i] describe tab i, and the menu handler's 0, 1
	 * and 2 rely on this order.
	 */
	private static final String[] TAGS = { HelpFragment.TAG_CONNECT, HelpFragment.TAG_GESTURES, HelpFragment.TAG_ABOUT };
	private static final int[] TITLES = { R.string.help_tab_connecting, R.string.help_tab_gestures, R.string.help_tab_about };

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		for (int i = 0; i < TAGS.length; i++) {
			// Adding with setSelected false keeps the first tab's fragment from being added before
			// the saved tab is restored below.
			actionBar.addTab(actionBar.newTab().setText(TITLES[i]).setTabListener(this), false);
		}
		// Selecting the saved tab calls onTabSelected, which shows its fragment.
		actionBar.setSelectedNavigationItem(Config.helpLastTabIndex());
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
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.help, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.help_connect) getActionBar().setSelectedNavigationItem(0);
		else if (item.getItemId() == R.id.help_gestures) getActionBar().setSelectedNavigationItem(1);
		else if (item.getItemId() == R.id.help_about) getActionBar().setSelectedNavigationItem(2);
		else return super.onOptionsItemSelected(item);
		return true;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction unused)
	{
		Config.helpLastTabIndex(tab.getPosition());
		FragmentManager manager = getSupportFragmentManager();
		String tag = TAGS[tab.getPosition()];
		Fragment fragment = manager.findFragmentByTag(tag);
		if (fragment == null)
			manager.beginTransaction().add(android.R.id.content, new HelpFragment(), tag).commit();
		else
			manager.beginTransaction().attach(fragment).commit();
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction unused)
	{
		// Detaching instead of removing keeps the fragment in the manager, so reselecting the tab
		// finds it by tag and only rebuilds its view.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAGS[tab.getPosition()]);
		if (fragment != null)
			getSupportFragmentManager().beginTransaction().detach(fragment).commit();
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction unused) {}
}
