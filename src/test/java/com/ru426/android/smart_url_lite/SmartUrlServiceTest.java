/*
 * Places a widget with WidgetTest.place, starts SmartUrlService with the actions its views send,
 * then reads the placed widget's views. Image taps hide a row, the text tap opens the timelines as
 * a new task, and the refresh tap shows the loading row and runs both refreshes. DeviceShadows
 * lets an update addressed to the provider reach the placed widget and allows the widget's
 * implicit service intents.
 */
package com.ru426.android.smart_url_lite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import twitter4j.Status;
import twitter4j.Twitter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DeviceShadows.WidgetManager.class, DeviceShadows.Context.class })
public class SmartUrlServiceTest {

	@Rule
	public StandIn standIn = new StandIn();
	Application app;
	int widget;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		widget = WidgetTest.place();
	}

	/** Starts the service as a tap does, and leaves the main looper alone until the test idles it. */
	@SuppressWarnings("deprecation")
	void tap(String action) {
		Robolectric.setupService(SmartUrlService.class).onStart(new Intent(action), 1);
	}

	int visibility(int row) {
		return WidgetTest.view(widget).findViewById(row).getVisibility();
	}

	@Test
	public void imageHidesItsRowAndTextOpensTheTimelines() {
		tap("IMG_CLICK_ACTION_01");
		// Image 01 hides row 01 alone while row 00 stays visible; each image action hides its own
		// row, as 04 does.
		assertEquals(View.GONE, visibility(R.id.widget_ll_01));
		assertEquals(View.VISIBLE, visibility(R.id.widget_ll_00));
		tap("IMG_CLICK_ACTION_04");
		assertEquals(View.GONE, visibility(R.id.widget_ll_04));

		tap("WIDGET_CLICK_ACTION_02");
		Intent tabs = shadowOf(app).getNextStartedActivity();
		assertEquals(FragmentTabsPager.class.getName(), tabs.getComponent().getClassName());
		// The service starts the activity from a non-activity context, which needs
		// FLAG_ACTIVITY_NEW_TASK; the mask tests that bit alone.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, tabs.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	@Test
	public void refreshShowsLoadingAndRefreshesTwSummary() throws Exception {
		Twitter alice = StandIn.user("alice");
		Status status = alice.updateStatus("refreshed by the widget");
		StandIn.keepToken(alice);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("user_name", "alice").commit();
		tap("WIDGET_CLICK_ACTION_RF");
		// Right after the tap, loading row 05 shows in place of row 00, before the refresh
		// completes.
		assertEquals(View.VISIBLE, visibility(R.id.widget_ll_05));
		assertEquals(View.GONE, visibility(R.id.widget_ll_00));
		// The widget's refresh runs both refreshes, so both broadcasts are awaited before the
		// first tw_summary row is compared.
		StandIn.await(() -> StandIn.broadcast("TwitterRefleshAll") && StandIn.broadcast("TwitterRefleshHomeAll"));
		assertEquals(RefreshTest.row(status), RefreshTest.rows(app, "tw_summary").get(0));
	}

	@Test
	public void refreshWithoutTokenAsksToSignIn() {
		tap("WIDGET_CLICK_ACTION_RF");
		assertEquals(app.getString(R.string.error05), ShadowToast.getTextOfLatestToast());
		assertEquals(TwitterActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tapsOnThePlacedWidgetSendTheIntents() {
		// One tap first gives the placed widget views with click intents; clearing then leaves
		// only the services started by the clicks below.
		tap("IMG_CLICK_ACTION_00");
		shadowOf(app).clearStartedServices();
		int[] views = { R.id.tw_img_01, R.id.widget_tv_02, R.id.widget_rf };
		String[] actions = { "IMG_CLICK_ACTION_01", "WIDGET_CLICK_ACTION_02", "WIDGET_CLICK_ACTION_RF" };
		for (int i = 0; i < views.length; i++) {
			WidgetTest.view(widget).findViewById(views[i]).performClick();
			assertEquals(actions[i], shadowOf(app).getNextStartedService().getAction());
		}
	}
}
