package com.ru426.android.smart_url_lite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class CallBackActivity extends Activity {

	private static ProgressDialog waitDialog;
	/**
	 * Access token obtained in onCreate, read when the Twitter instance is set up and when
	 * tw_token is rewritten.
	 */
	AccessToken token;
	RefleshReceiver receiver;
	/**
	 * Public static, filled from string resources in onCreate just before being passed to
	 * setOAuthConsumer.
	 */
	public static String consumerKey;
    public static String consumerSecret;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.callback);
		
		// The spinner stays up until RefleshReceiver, or a sign-in that gets no token, dismisses
		// it. It is static so the receiver can clear it.
		waitDialog = new ProgressDialog(this);
	    waitDialog.setMessage(getString(R.string.ac_dialog_loading));
	    waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    waitDialog.show();
	    
	    Boolean onBack = false;
	    
		Intent intent = getIntent();
		
		Uri uri = intent.getData();
		Context context = getBaseContext();
		
		// Registered before any branch, so every exit path has a receiver to unregister:
		// finishWithoutToken on failure, onReceive on success.
		receiver = new RefleshReceiver(this);
		
		// Only a redirect URI with this prefix is handled. A null URI or any other one falls to
		// the error02 toast in the else branch.
		if (uri != null && uri.toString().startsWith("Callback://CallBackActivity")) {
			String verifier = uri.getQueryParameter("oauth_verifier");
			
			
			try {
				Log.i("callback", "trystart");
				try {
				// TwitterActivity._oauth and _req are static fields. A null there surfaces as the
				// NullPointerException caught below, which ends the sign-in with error01.
				token = TwitterActivity._oauth.getOAuthAccessToken(TwitterActivity._req, verifier);
				} catch (NullPointerException e) {
					Toast.makeText(getApplicationContext(), getString(R.string.error01), Toast.LENGTH_LONG).show();
					finishWithoutToken();
					return;
				}
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("access_token", true);
				
				editor.commit();
			} catch (TwitterException e) {
				e.printStackTrace();
				// A TwitterException caused by the network shows error03; any other shows error04.
				Toast.makeText(getApplicationContext(), getString(e.isCausedByNetworkIssue() ? R.string.error03 : R.string.error04), Toast.LENGTH_LONG).show();
				finishWithoutToken();
				return;
			}
	            
	            Twitter tw = new TwitterFactory().getInstance();
	            // A new Twitter instance gets the consumer key and secret from resources plus the
	            // fresh access token's key and secret.
	            AccessToken at = new AccessToken(token.getToken(),token.getTokenSecret());
	            consumerKey = getString(R.string.consumerKey);
	            consumerSecret = getString(R.string.consumerSecret);
	            tw.setOAuthConsumer(consumerKey, consumerSecret);
	            tw.setOAuthAccessToken(at);
	         
	            
	         // SQLクラス MyDBHelperのインスタンス生成
	            Log.i("callback", "dbstart");
				MyDBHelper helper = new MyDBHelper(context);
			
			    /** データベース オブジェクト   */
			    SQLiteDatabase db = helper.getWritableDatabase();
			    
			    try {
			    	// The helper's clear runs first, then all rows are deleted, so after the
			    	// insert tw_token holds just this pair. A SQLiteException only toasts, and the
			    	// read-back below decides whether to continue.
			    	helper.onClear(db);
			    	db.execSQL("delete from tw_token;");
			    	db.execSQL("insert into tw_token(token,tokensecret) values (?,?);", new Object[] { token.getToken(), token.getTokenSecret() });
			    	
			    } catch (SQLiteException e) {
			    	e.printStackTrace();
			    	Toast.makeText(getApplicationContext(), getString(R.string.error02), Toast.LENGTH_LONG).show();
			    }
			    
			    //SQL SELECT文 データ取得
			    
				Cursor tokens = null;
				
				// Reading the first row checks that the insert landed. On an empty table getString
				// throws CursorIndexOutOfBoundsException, which leaves onBack false.
				try {
					tokens = db.query(
			                 "tw_token", 
			                new String[] { "token", "tokensecret" }, 
			                null, null, null, null, null
			              );
					
					tokens.moveToFirst();
					tokens.getString(0);
					tokens.getString(1);
					onBack = true;
					tokens.close();
				} catch (CursorIndexOutOfBoundsException e) {
					onBack = false;
					
					tokens.close();
					db.close();
				}
	    
				
				
				// With a stored token both refresh tasks start, and the spinner stays up until the
				// home refresh's broadcast reaches RefleshReceiver.
				if (onBack == true) {
					new TwitterRefleshAll(context);
					new TwitterRefleshHomeAll(context);
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.error02), Toast.LENGTH_LONG).show();
					tokens.close();
					db.close();
					finishWithoutToken();
				}
			    
	        tokens.close();
		    db.close();
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.error02), Toast.LENGTH_LONG).show();
			finishWithoutToken();
        }
		
		
			
	}
	
	/**
	 * Ends a sign-in that got no token: the spinner goes, and so does the receiver that waited for
	 * the refresh.
	 */
	void finishWithoutToken() {
		waitDialog.dismiss();
		waitDialog = null;
		unregisterReceiver(receiver);
		finish();
	}

	 @Override
    protected void onDestroy() {
        super.onDestroy();
        
    }
	
	/**
	 * Declared as a non-static inner class, so unregisterReceiver, startActivity and finish act on
	 * the enclosing CallBackActivity.
	 */
	public class RefleshReceiver extends BroadcastReceiver {
		
		
		
		public RefleshReceiver(CallBackActivity cba) {
			
			IntentFilter filter = new IntentFilter();
			filter.addAction("TwitterRefleshHomeAll");
			// Listens on the base context for the action string TwitterRefleshHomeAll.
			cba.getBaseContext().registerReceiver(this, filter);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			
			// When the broadcast arrives, the spinner goes, the receiver unregisters itself, and
			// the activity opens FragmentTabsPager and closes.
			waitDialog.dismiss();
			waitDialog = null;
			unregisterReceiver(this);
		    Intent i = new Intent(context, FragmentTabsPager.class);
			
		    startActivity(i);
		    
		    finish();
		}
	}


	

	
	
}
