/*
 * Walks the OAuth sign-in from the settings screen through TwitterActivity and CallBackActivity
 * under the StandIn rule, then checks the failure paths. TwitterActivity gets a request token,
 * opens the authorise page in a browser and finishes. CallBackActivity takes the callback URI,
 * stores the access token in tw_token, sets the access_token preference, starts both refreshes and
 * opens the timelines. The request token passes between the two activities in the static
 * TwitterActivity._oauth.
 */
package com.ru426.android.smart_url_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Rule
	public StandIn standIn = new StandIn();

	@SuppressWarnings("deprecation")
	@Test
	public void signsInFromTheSettingsAndOpensTheTimelines() throws Exception {
		StandIn.user("alice").updateStatus("alice was here before");

		preferenceActivity settings = Robolectric.setupActivity(preferenceActivity.class);
		SettingsTest.type((EditTextPreference) settings.findPreference(settings.getString(R.string.tw_account_key)), "alice");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent signIn = shadowOf(settings).getNextStartedActivity();

		TwitterActivity twitter = Robolectric.buildActivity(TwitterActivity.class, signIn).setup().get();
		Intent browser = shadowOf(twitter).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(twitter.isFinishing());

		// StandIn.approve gives the callback URI this authorise page yields once alice approves;
		// the assert pins the callback address the app expects.
		Intent callback = new Intent(Intent.ACTION_VIEW, StandIn.approve(browser.getDataString(), "alice"));
		assertTrue(callback.getDataString().startsWith("Callback://CallBackActivity?"));
		CallBackActivity activity = Robolectric.buildActivity(CallBackActivity.class, callback).setup().get();

		SQLiteDatabase db = new MyDBHelper(activity).getReadableDatabase();
		Cursor tokens = db.query("tw_token", new String[] { "token" }, null, null, null, null, null);
		// Exactly one token row is stored for the signed-in account.
		assertEquals(1, tokens.getCount());
		tokens.moveToFirst();
		assertTrue(tokens.getString(0).startsWith("1-"));
		tokens.close();
		db.close();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("access_token", false));

		// The wait covers the finish and the home-timeline broadcast; the own-timeline broadcast
		// is then asserted without waiting.
		StandIn.await(() -> activity.isFinishing() && StandIn.broadcast("TwitterRefleshAll"));
		assertTrue(StandIn.broadcast("TwitterRefleshHomeAll"));
		Intent tabs = shadowOf(activity).getNextStartedActivity();
		assertEquals(FragmentTabsPager.class.getName(), tabs.getComponent().getClassName());
	}

	@Test
	public void signInFailuresSayWhyAndFinish() throws Exception {
		// The request token is gone, as when the app was restarted between the two steps.
		TwitterActivity._oauth = null;
		// With no request token the verifier cannot be exchanged: error01, then finish.
		CallBackActivity expired = callback("Callback://CallBackActivity?oauth_verifier=lost");
		assertEquals(expired.getString(R.string.error01), ShadowToast.getTextOfLatestToast());
		assertTrue(expired.isFinishing());

		Intent browser = shadowOf(Robolectric.setupActivity(TwitterActivity.class)).getNextStartedActivity();
		// The oauth_token comes from a real authorise URL so the request matches, but the verifier
		// is wrong: error04.
		CallBackActivity refused = callback("Callback://CallBackActivity?oauth_token="
				+ Uri.parse(browser.getDataString()).getQueryParameter("oauth_token") + "&oauth_verifier=wrong");
		assertEquals(refused.getString(R.string.error04), ShadowToast.getTextOfLatestToast());
		assertTrue(refused.isFinishing());

		// With standIn.stub stopped, TwitterActivity gets no request token: error03, finish, and
		// no browser.
		standIn.stub.stop();
		TwitterActivity offline = Robolectric.setupActivity(TwitterActivity.class);
		assertEquals(offline.getString(R.string.error03), ShadowToast.getTextOfLatestToast());
		assertTrue(offline.isFinishing());
		assertNull(shadowOf(offline).getNextStartedActivity());
	}

	static CallBackActivity callback(String uri) {
		return Robolectric.buildActivity(CallBackActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get();
	}

	@Test
	public void callbackWithoutUriShowsError() {
		// Started with no data URI, the callback toasts error02.
		CallBackActivity activity = Robolectric.setupActivity(CallBackActivity.class);
		assertEquals(activity.getString(R.string.error02), ShadowToast.getTextOfLatestToast());
	}
}
