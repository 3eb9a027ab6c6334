/*
 * Settings screen built from the preference XML, whose open-URL and account entries are set up
 * through GeneralMethod, the account entry together with a confirmation dialog. Its options menu
 * hides three items and leaves two that switch to MainActivity or FragmentTabsPager and close this
 * screen.
 */
package com.ru426.android.smart_url_lite;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

@SuppressWarnings("deprecation")
public class preferenceActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	
	/**
	 * Passed to setDialogText; nothing in this class changes it.
	 */
	Boolean flag = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference);
		MyDBHelper dbHelper = new MyDBHelper(preferenceActivity.this);
		// The database handle is not used further in onCreate and is closed at its end.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// preference
		EditTextPreference ou = (EditTextPreference) findPreference(getString(R.string.open_url_key));
		EditTextPreference ta = (EditTextPreference) findPreference(getString(R.string.tw_account_key));

		// The dialog texts are given to gm before setDialog builds the dialog for this activity,
		// and the built dialog is then passed along with the account preference.
		GeneralMethod gm = new GeneralMethod();
		/* Dialog */
		gm.setDialogText(getString(R.string.ac_dialog_title), 
						getString(R.string.ac_dialog_summery), 	
						getString(R.string.ac_dialog_yes),
						getString(R.string.ac_dialog_no), flag);
		AlertDialog alertDialog = gm.setDialog(this);
		/*-Preference-*/
		gm.setPreference(ou, R.string.site_url, getBaseContext());
		gm.setPreference(ta, R.string.tw_account_summary, getBaseContext(), alertDialog);

		db.close();	
	}
	  
	//メニューの生成
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    //メニューの要素を追加
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu_option, menu);
	    return true;
	}
	  
	//メニュー選択時のイベント処理
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    //選択されたメニュー要素のIDを引数にswitchする
	    switch (item.getItemId()) {
	        case R.id.app_exe:
	        	Intent j = new Intent(getApplication(), MainActivity.class);
	            startActivity(j);
	            finish();
	            break;
	        case R.id.list_show:
	        	Intent k = new Intent(getApplication(), FragmentTabsPager.class);
	            startActivity(k);
	            finish();
        }
        // true is returned for every item, including ones the switch does not match.
        return true;
	}
	  
	//不要なメニュー項目を隠す
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    super.onPrepareOptionsMenu(menu);
	    // Hides the preference, save and cancel entries of the inflated menu before each display.
	    menu.findItem(R.id.menu_pref).setVisible(false);
	    menu.findItem(R.id.menu_save).setVisible(false);
		menu.findItem(R.id.app_cancel).setVisible(false);
		return true;
	}
	
	@Override
	public boolean onPreferenceChange(Preference pref, Object newValue) {
	
		// Returning false tells the framework to discard the new value, so any preference this
		// listener is attached to keeps its old value.
		return false;
	}
	
}
