/*
 * Helpers for settings preferences and a sign-in prompt. One setPreference overload normalises
 * URLs with ck_input_url and saves default_url. The other checks names with ck_input_uwl, saves
 * user_name and shows a given dialog. setDialogText fills static fields that setDialog reads when
 * it builds its dialog, so setDialogText must be called first. The dialog's buttons read the
 * access_token flag to decide whether to open TwitterActivity, and zenkakuToHankaku turns
 * full-width digits and Latin letters into ASCII before the input checks.
 */
package com.ru426.android.smart_url_lite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.util.regex.Pattern;

public class GeneralMethod {
	
	/**
	 * Static, so they are shared by all instances; setDialogText writes them and setDialog reads
	 * them.
	 */
	public static String ad_Title;
	public static String ad_Mess;
	public static String ad_Yes;
	public static String ad_No;
	public static boolean ad_bool;

	public void setPreference(final EditTextPreference ep, int summ, final Context context) {
        // Existing text gets its normalised form as summary; with no text, the summ string
        // resource is shown instead.
        if (ep.getText() != null) {
        	ep.setSummary(ck_input_url(ep.getText(), context));
        } else {
             ep.setSummary(summ);
        }
        ep.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The summary shows the normalised URL, but the raw newValue is what goes into
				// default_url. Returning true lets the preference store the value as well.
				ep.setSummary(ck_input_url(newValue.toString(),context));
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("default_url", newValue.toString());
				
				Log.v("sum2", newValue.toString());
						
				editor.commit();
				return true;
			}
		});
	}
	
	public void setPreference(final EditTextPreference ep, int summ, final Context context, final AlertDialog alertDialog) {
		if (ep.getText() != null) {
            ep.setSummary(ck_input_uwl(ep.getText(), context));
        } else {
            ep.setSummary(summ);
       }
        ep.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				ep.setSummary(ck_input_uwl(newValue.toString(),context));
				
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("user_name", newValue.toString());
				editor.commit();
				// The dialog passed in is shown after every accepted change.
				alertDialog.show();
				
							
				
				return true;
			}
		});
	}
	
	public void setDialogText(String vlTitle, String vlMess, String vlYes, String vlNo, boolean vlBool) {
		ad_Title = vlTitle;
		ad_Mess = vlMess;
		ad_Yes = vlYes;
		ad_No = vlNo;
		ad_bool = vlBool;
	}
	
	public AlertDialog setDialog(final Context context) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		// アラートダイアログのタイトルを設定します
		alertDialogBuilder.setTitle(ad_Title);
		// アラートダイアログのメッセージを設定します
		alertDialogBuilder.setMessage(ad_Mess);
		// アラートダイアログの肯定ボタンがクリックされた時に呼び出されるコールバックリスナーを登録します
		alertDialogBuilder.setPositiveButton(ad_Yes, new DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialog, int which) {
				// If access_token is already true, only a toast appears; otherwise TwitterActivity
				// opens.
				Boolean is_access_token = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("access_token", false);
				
				if(is_access_token) {
					Toast.makeText(context, context.getString(R.string.ac_dialog_ed), Toast.LENGTH_SHORT).show();
				} else {
					Intent i = new Intent(context, TwitterActivity.class);
						
						context.startActivity(i);
				}
			}
		    
		});
		 
		alertDialogBuilder.setNegativeButton(ad_No, new DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialog, int which) {
					
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				
				// The default of true means an unset flag also opens TwitterActivity. Either way,
				// access_token is then written as true through ad_bool.
				if(sp.getBoolean("access_token", true)) {
					Intent i = new Intent(context, TwitterActivity.class);
				
					context.startActivity(i);
				}
				
					SharedPreferences.Editor editor = sp.edit();
					
					ad_bool = true;
					editor.putBoolean("access_token", ad_bool);
					editor.commit();
				
			}
		    
		    
		    
		});
		
		// アラートダイアログのキャンセルが可能かどうかを設定します
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		
		return alertDialog;
	}
	
	
	
	
	public static String ck_input_url(String vl, Context context) {
	     String value = vl;
	     
	     value = zenkakuToHankaku(value.toLowerCase());
	     Pattern pattern = Pattern.compile("\\s");
         value = pattern.matcher(value).replaceAll("");
         
         

	     if (value.matches("^https.*")){
	    	 value = value.replace("https://", "");
	    	 String vl1 = vl.replaceAll("(?i)https://", "");
	    	 if (!(value.equals(vl1))) {
	    		Toast.makeText(context, R.string.match_alert_txt,Toast.LENGTH_SHORT).show(); 
	    	 }
	    	 return "https://" + vl1;
	     } else {
	    	 value = value.replace("http://", "");
	    	 String vl1 = vl.replaceAll("(?i)http://", "");
	    	 if (!(value.equals(vl1))) {
	    		 Toast.makeText(context, R.string.match_alert_txt,Toast.LENGTH_SHORT).show(); 
	    	 }
	    	 return "http://" + vl1;
	     }
	     
		
	}
	
	
	/**
	 * Only warns: if the normalised input starts with http, a toast appears. The input is returned
	 * unchanged.
	 */
	public static String ck_input_uwl(String vl, Context context) {
		String value = vl;
		
		value = zenkakuToHankaku(value.toLowerCase());
		Pattern pattern = Pattern.compile("\\s");
        value = pattern.matcher(value).replaceAll("");
		
	    if (value.matches("^http.*")){
	    	 Toast.makeText(context, R.string.account_alert_txt,Toast.LENGTH_SHORT).show();
	     }
	     return vl;
	}
	
	/**
	 * utility method for convert Zenkaku to Hankaku characters
	 */
	private static String zenkakuToHankaku(String value) {
	    StringBuilder sb = new StringBuilder(value);
	    // Subtracting 0xFEE0 maps each of the three full-width ranges onto ASCII, so 0xFF21
	    // becomes 0x41. All other characters are left as they are.
	    for (int i = 0; i < sb.length(); i++) {
	        int c = sb.charAt(i);
	        // 0xFF10(char:０) – 0xFF19(char:９)
	        // 0xFF21(char:Ａ) – 0xFF3A(char:Ｚ)
	        // 0xFF41(char:ａ) – 0xFF5A(char:ｚ)
	        if((( c >= 0xFF10) && (c <= 0xFF19 )) || ((c >= 0xFF21) && (c<= 0xFF3A)) || ((c >= 0xFF41) && (c <= 0xFF5A))){
	            sb.setCharAt(i, (char)(c - 0xFEE0));
	        }
	    }
	    return sb.toString();
	}
	
	
	
   
}
