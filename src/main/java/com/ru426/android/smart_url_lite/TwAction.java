package com.ru426.android.smart_url_lite;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/**
 * Compose screen for a new status, a prefilled status, or a direct message, chosen by the "btnNo"
 * extra.
 */
public class TwAction extends Activity implements TextWatcher {
	Integer remain;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tw_action);
		final TextView tv = (TextView) findViewById(R.id.textview_remain_status_length);
		final EditText et = (EditText) findViewById(R.id.text01);
		et.addTextChangedListener(this);

		// Remaining count shown to the user. With 12 characters typed it shows 128, and past 140
		// it goes negative, e.g. 150 gives -10.
		remain = 140 - et.getText().length();

		tv.setText(Integer.toString(remain));
		final Button btn = (Button) findViewById(R.id.btn01);
		final Button btn2 = (Button) findViewById(R.id.btn02);
		//DBからアクセストークンを取得してTwitterインスタンスへ設定
		final SQLiteDatabase db = (new MyDBHelper(TwAction.this)).getWritableDatabase();
        String tk;
        String tks;
        final Cursor token = db.query("tw_token", new String[] {"token","tokensecret"},null , null, null, null, null);
    	token.moveToFirst();
		
		Boolean b = false;
		// An empty tw_token table leaves no current row, so getString throws and the user is sent
		// to authorize instead.
		try {
			tk = token.getString(0);
			b = true;
		}catch (CursorIndexOutOfBoundsException e) {
			Log.v("db error","db error");
			token.close();
			db.close();
        	Toast.makeText(getApplicationContext(),getString(R.string.error05),Toast.LENGTH_LONG).show();
        	Intent i = new Intent(TwAction.this, TwitterActivity.class);
        	startActivity(i);
            finish();
			return;
		}
		if(b){
			// Both columns are read before the cursor and database are closed.
			tk = token.getString(0);
			tks = token.getString(1);
			
        	db.close();
        	token.close();
			
        	final Twitter tw = (new TwitterFactory()).getInstance();
    		
    		AccessToken at = new AccessToken(
    				tk,
    				tks);
    		String consumerKey = getString(R.string.consumerKey);
    		String consumerSecret = getString(R.string.consumerSecret);

    		tw.setOAuthConsumer(consumerKey, consumerSecret);
    		tw.setOAuthAccessToken(at);
    	
		
		//大元からデータ取得
		Bundle bundle = getIntent().getExtras();
		// btn01 posts a new status, btn02 starts from the given tweet text, and btn03 sends a
		// direct message to user with "@user " prefilled and the caret at the end.
		final String btnNo = bundle.getString("btnNo");
		String tweet = bundle.getString("tweet");
		final String user = bundle.getString("user");
		
		//回転に対応
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
		    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}
		
		if(btnNo.equals("btn02")){
			et.setText(tweet);
		}//tweet文をコピー
		if(btnNo.equals("btn03")){
			et.setText("@"+user+" ");
			et.setSelection(et.getText().length());
		}
		//実行、取消ボタン追加
		btn.setOnClickListener(new OnClickListener() {
			// Created while onCreate runs, so work posted here runs on the main thread.
			final Handler handler = new Handler(); 
			/**
			 * Called from the worker thread once Twitter has answered. On the main thread the screen
			 * closes after a send; after an error it says why and keeps the text for another try.
			 */
			void answered(final TwitterException error) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (error == null) {
							finish();
						} else {
							Toast.makeText(getApplicationContext(), error.isCausedByNetworkIssue() ? R.string.error03 : R.string.error04, Toast.LENGTH_LONG).show();
							btn.setEnabled(true);
						}
					}
				});
			}
			public void onClick(View v) {
				// Read on the main thread, for the worker threads below.
				final String text = et.getText().toString();
				try{
				if(btnNo.equals("btn01")){
					// Only btn01 rejects empty text: the screen closes and nothing is sent. The
					// finally block still runs, so the toast shows.
					if(et.getText().toString().equals("")){
						finish();
						return;
					}
					// The worker thread makes the Twitter call, then hands the answer to the main
					// thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								tw.updateStatus(text);
								answered(null);
							} catch (TwitterException e) {
								e.printStackTrace();
								answered(e);
							}
						}
					}).start();
					Log.v("updateStatus",et.getText().toString());
				}
				if(btnNo.equals("btn02")){
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								tw.updateStatus(text);
								answered(null);
							} catch (TwitterException e) {
								e.printStackTrace();
								answered(e);
							}
						}
					}).start();
					Log.v("retweet updateStatus",et.getText().toString());
				}//retweetを送信
				if(btnNo.equals("btn03")){
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								tw.sendDirectMessage(user,text);
								answered(null);
							} catch (TwitterException e) {
								e.printStackTrace();
								answered(e);
							}
						}
					}).start();
					Log.v("sendDirectMessage",et.getText().toString());
				}//DMを送信
				}finally{
				// Shown as soon as the work is queued, before the request completes, so it does
				// not indicate success. The screen closes once Twitter has taken it, and until
				// then the button stays off, so one tap sends once.
				Toast.makeText(TwAction.this.getBaseContext(), R.string.twa_toast01,Toast.LENGTH_SHORT).show();
				btn.setEnabled(false);
				}
			}
		});
		btn2.setOnClickListener(new OnClickListener() {
			public void onClick(View v){
				finish();
			}
		});
		}
	}
	
	

	public void afterTextChanged(Editable s) {
		final TextView tv = (TextView) findViewById(R.id.textview_remain_status_length);
		final EditText et = (EditText) findViewById(R.id.text01);
		remain = 140 - et.getText().length();
		tv.setText(Integer.toString(remain));
	}
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}
}
