package com.ru426.android.smart_url_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import twitter4j.Status;
import twitter4j.Twitter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DeviceShadows.WidgetManager.class, DeviceShadows.Context.class })
public class WidgetTest {

	static final long THREE_HOURS = 3 * 60 * 60 * 1000;
	@Rule
	public StandIn standIn = new StandIn();
	Application app;
	Twitter alice;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		alice = StandIn.user("alice");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("user_name", "alice").commit();
	}

	/** Places a widget; Robolectric runs WidgetProvider.onUpdate for it. */
	static int place() {
		return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
				.createWidget(WidgetProvider.class, R.layout.appwidget);
	}

	static View view(int widget) {
		return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(widget);
	}

	static String text(View view, String name) {
		int id = view.getResources().getIdentifier(name, "id", view.getContext().getPackageName());
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** The alarm that onUpdate set: RTC at the next multiple of 3 h. */
	ShadowAlarmManager.ScheduledAlarm nextAlarm() {
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		long now = System.currentTimeMillis();
		assertEquals(AlarmManager.RTC, alarm.getType());
		assertEquals(0, alarm.getTriggerAtMs() % THREE_HOURS);
		assertTrue(alarm.getTriggerAtMs() > now && alarm.getTriggerAtMs() <= now + THREE_HOURS);
		return alarm;
	}

	@Test
	public void refreshUpdatesThePlacedWidgetWithFiveRows() throws Exception {
		Twitter bob = StandIn.user("bob");
		Status[] posted = new Status[6];
		for (int i = 0; i < 6; i++) {
			posted[i] = (i % 2 == 0 ? alice : bob).updateStatus("tweet " + i);
		}
		StandIn.keepToken(alice);
		int widget = place();
		assertEquals(SmartUrlService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		nextAlarm();

		new TwitterRefleshAll(app);
		StandIn.await(() -> text(view(widget), "widget_tv_00").equals("tweet 5"));
		for (int row = 0; row < 5; row++) {
			Status status = posted[5 - row];
			assertEquals(status.getUser().getScreenName(), text(view(widget), "tw_user_0" + row));
			assertEquals(status.getText(), text(view(widget), "widget_tv_0" + row));
			assertEquals(String.valueOf(status.getCreatedAt()), text(view(widget), "tw_time_0" + row));
		}
		assertEquals(SmartUrlService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		nextAlarm();

		// A later update draws the pictures that the refresh kept, and needs no download for them.
		standIn.stub.stop();
		ImageView icon = (ImageView) view(place()).findViewById(R.id.tw_img_00);
		assertNotNull(((BitmapDrawable) icon.getDrawable()).getBitmap());
	}

	@Test
	public void alarmRefreshesBothTimelinesAndSetsTheNext() throws Exception {
		Status mine = alice.updateStatus("from the alarm");
		StandIn.keepToken(alice);
		place();
		alarms().fireAlarm(nextAlarm());
		StandIn.await(() -> StandIn.broadcast("TwitterRefleshAll") && StandIn.broadcast("TwitterRefleshHomeAll"));
		assertEquals(RefreshTest.row(mine), RefreshTest.rows(app, "tw_summary").get(0));
		assertEquals(RefreshTest.row(mine), RefreshTest.rows(app, "home_tw_summary").get(0));
		nextAlarm();
	}

	@Test
	public void alarmWithoutTokenAsksToSignIn() {
		place();
		alarms().fireAlarm(nextAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.error05), ShadowToast.getTextOfLatestToast());
		Intent signIn = shadowOf(app).getNextStartedActivity();
		assertEquals(TwitterActivity.class.getName(), signIn.getComponent().getClassName());
	}
}
