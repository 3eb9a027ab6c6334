/*
 * Checks the preference listeners of preferenceActivity: a URL and an account name are each stored
 * under their key and shown as the summary, malformed input toasts a warning, an accepted account
 * name opens a dialog whose OK starts TwitterActivity, and the list_show menu item opens the
 * timelines.
 */
package com.ru426.android.smart_url_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	preferenceActivity activity;
	SharedPreferences prefs;

	/** What the preference's dialog does on OK: ask the listener, then store the text. */
	static void type(EditTextPreference preference, String text) {
		// A false return leaves the stored text unchanged, as rejecting in the real dialog does.
		if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, text)) {
			preference.setText(text);
		}
	}

	EditTextPreference preference(int key) {
		return (EditTextPreference) activity.findPreference(activity.getString(key));
	}

	@Before
	public void setUp() {
		activity = Robolectric.setupActivity(preferenceActivity.class);
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
	}

	@Test
	public void urlLandsInDefaultUrlAndSummary() {
		EditTextPreference url = preference(R.string.open_url_key);
		type(url, "https://example.org/a");
		assertEquals("https://example.org/a", prefs.getString("default_url", null));
		assertEquals("https://example.org/a", url.getSummary());
		// No toast at all: a valid URL is accepted silently.
		assertEquals(null, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fullWidthUrlShowsTheAlert() {
		// Full-width letters fail the URL check, which toasts match_alert_txt.
		type(preference(R.string.open_url_key), "ｅｘａｍｐｌｅ.org");
		assertEquals(activity.getString(R.string.match_alert_txt), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void accountNameLandsInUserNameAndOpensTheAuthoriseDialog() {
		EditTextPreference account = preference(R.string.tw_account_key);
		type(account, "alice");
		assertEquals("alice", prefs.getString("user_name", null));
		assertEquals("alice", account.getSummary());

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The button's listener runs through a message on the main looper, so the looper is idled
		// before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(TwitterActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void accountGivenAsUrlIsWarned() {
		// A profile address in place of a bare name toasts account_alert_txt.
		type(preference(R.string.tw_account_key), "http://twitter.com/alice");
		assertEquals(activity.getString(R.string.account_alert_txt), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuListShowOpensTheTimelines() {
		shadowOf(activity).clickMenuItem(R.id.list_show);
		assertEquals(FragmentTabsPager.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Opening the timelines also finishes the settings screen.
		assertTrue(activity.isFinishing());
	}
}
