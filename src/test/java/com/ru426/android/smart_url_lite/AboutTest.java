/*
 * Opens the settings screen's third preference and checks that About shows the app name, a version
 * line made from the package's versionName, and the about text.
 */
package com.ru426.android.smart_url_lite;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	@Test
	public void settingsOpenAboutWithNameVersionAndText() throws Exception {
		preferenceActivity settings = Robolectric.setupActivity(preferenceActivity.class);
		@SuppressWarnings("deprecation")
		Intent entry = settings.getPreferenceScreen().getPreference(2).getIntent();
		About about = Robolectric.buildActivity(About.class, entry).setup().get();
		assertEquals(About.class.getName(), entry.getComponent().getClassName());
		String versionName = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
		assertEquals("1.0", versionName);
		assertEquals(about.getString(R.string.app_name), text(about, R.id.app_name));
		assertEquals("version 1.0", text(about, R.id.version));
		assertEquals(about.getString(R.string.about), text(about, R.id.text));
	}

	/**
	 * Also used by other tests to read a TextView's text by id.
	 */
	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
