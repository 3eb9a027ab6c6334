/*
 * Opens the URL saved under the default_url preference in a viewing activity and then closes
 * itself, falling back to the site_url resource when no address is set.
 */
package com.ru426.android.smart_url_lite;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class MainActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String url = sp.getString("default_url", "");
		
		url = GeneralMethod.ck_input_url(url, MainActivity.this);
		if (url.equals("http://")) {
			url = getResources().getString(R.string.site_url);
		}
		Uri uri = Uri.parse(url);
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(i);
		this.finish();
	}
}
