/*
 * Checks that MainActivity opens an address in a viewer and finishes: the site_url string when
 * nothing is saved, otherwise the address saved from the settings.
 */
package com.ru426.android.smart_url_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.EditTextPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void opensSiteUrlWhenNoUrlIsSaved() {
		Activity activity = Robolectric.setupActivity(MainActivity.class);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(activity.getString(R.string.site_url), opened.getDataString());
		// The activity ends itself once the viewer is started.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void opensTheUrlSavedFromTheSettings() {
		preferenceActivity settings = Robolectric.setupActivity(preferenceActivity.class);
		@SuppressWarnings("deprecation")
		EditTextPreference url = (EditTextPreference) settings.findPreference(settings.getString(R.string.open_url_key));
		SettingsTest.type(url, "www.example.org/news");

		Activity activity = Robolectric.setupActivity(MainActivity.class);
		assertEquals("http://www.example.org/news", shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
