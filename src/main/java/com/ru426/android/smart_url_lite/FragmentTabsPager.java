/*
 * Shows two list fragments in a ViewPager under a TabHost whose tabs hold empty views, so the tab
 * strip only selects pages. onCreate adds the tabs, gives the pager an adapter that builds
 * ListLoader's fragment for page 0 and ListLoaderHome's for page 1, then wires a listener each way
 * so that a tab change moves the pager and a swipe moves the tab. Tab index and page index stay
 * equal because the tabs are added in the same order as the adapter's positions.
 */
package com.ru426.android.smart_url_lite;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TabHost;

/**
 * The two timelines in tabs: the home timeline (tw_summary) and the account's own timeline
 * (home_tw_summary). The tabs and the ViewPager follow each other.
 */
public class FragmentTabsPager extends FragmentActivity {

	TabHost mTabHost;
	ViewPager mViewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_tabs_pager);

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		// setup() must run before addTab when the TabHost is found by id rather than through a
		// TabActivity.
		mTabHost.setup();
		mViewPager = (ViewPager) findViewById(R.id.pager);

		final Context context = this;
		TabHost.TabContentFactory empty = new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				// The pager shows the page; the tab itself only needs an empty view.
				return new View(context);
			}
		};
		// The order of these two calls fixes the tab indexes: "home" is 0 and "user" is 1,
		// matching the adapter's positions.
		mTabHost.addTab(mTabHost.newTabSpec("home").setIndicator(getString(R.string.home)).setContent(empty));
		mTabHost.addTab(mTabHost.newTabSpec("user").setIndicator(getString(R.string.tw_account_title)).setContent(empty));

		mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				if (position == 0) {
					return new ListLoader.AppListFragment();
				}
				return new ListLoaderHome.AppListFragment();
			}

			@Override
			public int getCount() {
				return 2;
			}
		});

		// Each listener calls the other's setter; the loop ends because selecting the tab or page
		// already shown fires no further change.
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				mViewPager.setCurrentItem(mTabHost.getCurrentTab());
			}
		});
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				mTabHost.setCurrentTab(position);
			}
		});
	}
}
