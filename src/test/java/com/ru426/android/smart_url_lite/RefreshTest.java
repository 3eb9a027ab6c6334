/*
 * Drives TwitterRefleshAll and TwitterRefleshHomeAll under the StandIn rule and reads the tables
 * they write. Each refresh stores statuses in a summary table and one id in a sid table, then
 * broadcasts its action; an open tab reloads on that broadcast and toasts. Tests therefore wait
 * for the broadcast and the toast count before reading the database. setUp makes the tables, lets
 * the tabs finish their first loads, then clears the toasts.
 */
package com.ru426.android.smart_url_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import twitter4j.Status;
import twitter4j.Twitter;

@RunWith(RobolectricTestRunner.class)
public class RefreshTest {

	@Rule
	public StandIn standIn = new StandIn();
	FragmentTabsPager activity;

	@Before
	public void setUp() throws Exception {
		// The tables are made before the tabs' loaders open the database from their own threads.
		new MyDBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().close();
		activity = Robolectric.setupActivity(FragmentTabsPager.class);
		// After the tabs' first loads, every toast is the test's own.
		StandIn.awaitTabs(activity);
		ShadowToast.reset();
	}

	/**
	 * True once count toasts have shown, "Timeline refreshed" among them: a tab shows it when the
	 * reload that a refresh broadcast started has delivered, so the test may end.
	 */
	static boolean toasted(int count) {
		// Exact equality: once more toasts than count have shown, the check never matches again.
		return ShadowToast.shownToastCount() == count
				&& ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.data_refleshed));
	}

	/** Each row as name|tweet|time|img|sid, in table order. */
	static List<String> rows(Context activity, String table) {
		SQLiteDatabase db = new MyDBHelper(activity).getReadableDatabase();
		Cursor c = db.query(table, new String[] { "name", "tweet", "time", "img", "sid" }, null, null, null, null, null);
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) {
			// Every column is read as text, so time is the exact string the refresh stored.
			rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3) + "|" + c.getString(4));
		}
		c.close();
		db.close();
		return rows;
	}

	/**
	 * Builds the same text from a Status that rows builds from a stored row, so equal strings mean
	 * exactly these values were stored.
	 */
	static String row(Status status) {
		return status.getUser().getScreenName() + "|" + status.getText() + "|" + status.getCreatedAt() + "|"
				+ status.getUser().getProfileImageURL() + "|" + status.getId();
	}

	static long storedId(Context activity, String table) {
		SQLiteDatabase db = new MyDBHelper(activity).getReadableDatabase();
		Cursor c = db.query(table, new String[] { "sid" }, null, null, null, null, null);
		// Exactly one row: the refresh keeps a single sid rather than one per status.
		assertEquals(1, c.getCount());
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		db.close();
		return id;
	}

	@Test
	public void homeTimelineFillsTwSummary() throws Exception {
		Twitter alice = StandIn.user("alice");
		// Both users post, but alice's token reads the home timeline, which then holds both
		// statuses with bob's later one first, as the expected order shows.
		Status first = alice.updateStatus("first from alice");
		Status second = StandIn.user("bob").updateStatus("then bob");
		StandIn.keepToken(alice);

		new TwitterRefleshAll(activity);
		StandIn.await(() -> StandIn.broadcast("TwitterRefleshAll") && toasted(1));
		List<String> expected = new ArrayList<String>();
		expected.add(row(second));
		expected.add(row(first));
		assertEquals(expected, rows(activity, "tw_summary"));
		// The stored sid is the id of first, the last row in the table.
		assertEquals(first.getId(), storedId(activity, "tw_sid"));
	}

	@Test
	public void refreshWithoutTokenAsksToSignIn() {
		// Without a kept token the refresh stops at once: the error05 toast, the sign-in activity,
		// and no broadcast.
		new TwitterRefleshAll(activity);
		assertEquals(activity.getString(R.string.error05), ShadowToast.getTextOfLatestToast());
		assertEquals(TwitterActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertFalse(StandIn.broadcast("TwitterRefleshAll"));
	}

	@Test
	public void ownTimelineFillsHomeTwSummaryWithThatUserAlone() throws Exception {
		Twitter alice = StandIn.user("alice");
		Status mine = alice.updateStatus("mine");
		StandIn.user("bob").updateStatus("not mine");
		StandIn.keepToken(alice);
		// The own timeline is read for the user_name preference, which keeps bob's status out.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("user_name", "alice").commit();

		new TwitterRefleshHomeAll(activity);
		StandIn.await(() -> StandIn.broadcast("TwitterRefleshHomeAll") && toasted(1));
		List<String> expected = new ArrayList<String>();
		expected.add(row(mine));
		assertEquals(expected, rows(activity, "home_tw_summary"));
		assertEquals(mine.getId(), storedId(activity, "tw_sid_home"));
	}

	@Test
	public void emptyTimelinesStillBroadcastAndLeaveTheTablesEmpty() throws Exception {
		StandIn.keepToken(StandIn.user("newcomer"));
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("user_name", "newcomer").commit();
		new TwitterRefleshAll(activity);
		new TwitterRefleshHomeAll(activity);
		// Empty timelines still broadcast; two toasts mean both tabs reloaded.
		StandIn.await(() -> StandIn.broadcast("TwitterRefleshAll") && StandIn.broadcast("TwitterRefleshHomeAll") && toasted(2));
		assertTrue(rows(activity, "tw_summary").isEmpty());
		assertTrue(rows(activity, "home_tw_summary").isEmpty());
	}

	@Test
	public void refreshErrorsShowTheirMessageAndStillBroadcast() throws Exception {
		StandIn.keepToken(StandIn.user("alice"));
		// A user_name with no account makes the own-timeline refresh fail; its error04 toast and
		// the reload toast make two.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("user_name", "nobody").commit();
		new TwitterRefleshHomeAll(activity);
		StandIn.await(() -> StandIn.broadcast("TwitterRefleshHomeAll") && toasted(2));
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.error04)));

		standIn.stub.stop();
		// With standIn.stub stopped the home refresh fails with error03; the count reaches four
		// because toasts are not reset between the two parts.
		new TwitterRefleshAll(activity);
		StandIn.await(() -> StandIn.broadcast("TwitterRefleshAll") && toasted(4));
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.error03)));
	}
}
