/*
 * Runs FragmentTabsPager under Robolectric against rows written straight into the database through
 * MyDBHelper. It checks that each tab lists its own table, that tabs and pager move together, that
 * a row click and the compose menu item start the right activities, and that refreshes replace the
 * lists. Tests that need an account create it with StandIn.user and keep its token before the
 * screen opens. Pages are found by the tag FragmentPagerAdapter gives them: "android:switcher:",
 * the pager id and the position.
 */
package com.ru426.android.smart_url_lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import twitter4j.Twitter;

@RunWith(RobolectricTestRunner.class)
public class FragmentTabsPagerTest {

	@Rule
	public StandIn standIn = new StandIn();

	/** Idles the main looper until the list has rows; the loaders read the database on their own thread. */
	static ListView rows(ListFragment fragment, int count) throws InterruptedException {
		// The adapter is null until the first load delivers, so it is checked first; the wait
		// stops at count or more rows, and the assertion then demands exactly count.
		StandIn.await(() -> fragment.getListAdapter() != null && fragment.getListAdapter().getCount() >= count);
		ListView list = fragment.getListView();
		assertEquals(count, list.getAdapter().getCount());
		return list;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void showsEachTableInItsTabAndOpensARow() throws Exception {
		URL picture = new File("src/main/res/drawable/bird.png").toURI().toURL();
		Date time = new Date(1700000000000L);
		MyDBHelper helper = new MyDBHelper(org.robolectric.RuntimeEnvironment.getApplication());
		SQLiteDatabase db = helper.getWritableDatabase();
		helper.onInsert(db, "alice", "hello from home", time, picture, "11");
		// The row with a null picture must still be listed, since rows(home, 2) expects both home
		// rows.
		helper.onInsert(db, "nopicture", "a row whose picture address is not a URL", time, null, "12");
		helper.onInsertHome(db, "bob", "my own tweet", time, picture, "22");
		db.close();

		FragmentTabsPager activity = Robolectric.setupActivity(FragmentTabsPager.class);
		TabHost tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
		assertEquals(activity.getString(R.string.tw_account_title),
				shadowOf(shadowOf(tabs).getSpecByTag("user")).getIndicatorLabel());
		// Selecting tab 1 must move the pager through the tab listener; tab 0 is then selected
		// again so the home page is current.
		tabs.setCurrentTab(1);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(1, pager.getCurrentItem());
		tabs.setCurrentTab(0);
		ListFragment home = (ListFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":0");
		ListFragment own = (ListFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":1");
		assertEquals(ListLoader.AppListFragment.class, home.getClass());
		assertEquals(ListLoaderHome.AppListFragment.class, own.getClass());

		ListView homeList = rows(home, 2);
		View row = homeList.getAdapter().getView(0, null, homeList);
		assertEquals("alice", text(row, R.id.tw_user));
		assertEquals("hello from home", text(row, R.id.text));
		// The time column shows the stored Date as Date.toString gives it, so the expected text is
		// built the same way.
		assertEquals(String.valueOf(time), text(row, R.id.tw_time));
		ListView ownList = rows(own, 1);
		assertEquals("bob", text(ownList.getAdapter().getView(0, null, ownList), R.id.tw_user));

		// A row click starts ListContent with ITEMS in the order tweet, name, time, sid.
		shadowOf(homeList).performItemClick(0);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(ListContent.class.getName(), detail.getComponent().getClassName());
		assertArrayEquals(new String[] { "hello from home", "alice", String.valueOf(time), "11" },
				detail.getStringArrayExtra("ITEMS"));

		// The menu item with id 4 opens TwAction for composing, marked btnNo "btn01".
		shadowOf(activity).clickMenuItem(4);
		Intent compose = shadowOf(activity).getNextStartedActivity();
		assertEquals(TwAction.class.getName(), compose.getComponent().getClassName());
		assertEquals("btn01", compose.getStringExtra("btnNo"));
	}

	@Test
	public void refreshesReplaceTheListsAndAReopenedScreenReadsEveryRow() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Twitter alice = StandIn.user("alice");
		StandIn.keepToken(alice);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("user_name", "alice").commit();
		URL picture = new File("src/main/res/drawable/bird.png").toURI().toURL();
		MyDBHelper helper = new MyDBHelper(app);
		SQLiteDatabase db = helper.getWritableDatabase();
		// Each tweet is posted for alice and also inserted into both tables, so each table holds
		// two rows before the refresh.
		for (int i = 0; i < 2; i++) {
			alice.updateStatus("tweet " + i);
			helper.onInsert(db, "alice", "tweet " + i, new Date(), picture, "1");
			helper.onInsertHome(db, "alice", "tweet " + i, new Date(), picture, "1");
		}
		ActivityController<FragmentTabsPager> screen = Robolectric.buildActivity(FragmentTabsPager.class).setup();
		// Waits for the tabs' first loads so that the toasts counted next come only from the two
		// refreshes.
		StandIn.awaitTabs(screen.get());
		ShadowToast.reset();

		new TwitterRefleshAll(screen.get());
		new TwitterRefleshHomeAll(screen.get());
		StandIn.await(() -> RefreshTest.toasted(2));
		for (int position = 0; position < 2; position++) {
			ListFragment tab = (ListFragment) screen.get().getSupportFragmentManager()
					.findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
			// Two rows, not four, after the refresh: the refreshed rows replaced the two inserted
			// ones.
			assertEquals(2, tab.getListAdapter().getCount());
		}

		screen.pause().stop().destroy();
		// Destroying the screen must have unregistered both refresh receivers.
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent("TwitterRefleshAll")).isEmpty());
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent("TwitterRefleshHomeAll")).isEmpty());

		// Twenty more rows make 22 in tw_summary, so the reopened home tab must read every row.
		for (int i = 0; i < 20; i++) {
			helper.onInsert(db, "alice", "older " + i, new Date(), picture, "1");
		}
		db.close();
		FragmentTabsPager reopened = Robolectric.setupActivity(FragmentTabsPager.class);
		rows((ListFragment) reopened.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0"), 22);
		StandIn.awaitTabs(reopened);
	}

	@Test
	public void menuRefreshReloadsTheHomeTab() throws Exception {
		Twitter alice = StandIn.user("alice");
		alice.updateStatus("fresh from the stand-in");
		StandIn.keepToken(alice);
		FragmentTabsPager activity = Robolectric.setupActivity(FragmentTabsPager.class);
		ListFragment home = (ListFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":0");
		StandIn.awaitTabs(activity);

		// The menu item with id 1 refreshes; the home list then holds the one status alice posted.
		shadowOf(activity).clickMenuItem(1);
		ListView list = rows(home, 1);
		assertEquals("fresh from the stand-in", text(list.getAdapter().getView(0, null, list), R.id.text));
	}
}
