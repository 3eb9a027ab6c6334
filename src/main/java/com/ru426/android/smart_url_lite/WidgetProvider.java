/*
 * Home-screen widget that shows up to five stored timeline entries and keeps them fresh on a
 * three-hour alarm. onUpdate reads the tw_summary table, fills the numbered row views, starts
 * SmartUrlService and arms the alarm; if the table cannot be queried it shows an alert text
 * instead. The alarm broadcast comes back to onReceive, which calls onClear on the database
 * helper, checks that a token pair is stored, runs both timeline refreshes and re-arms the alarm,
 * so the cycle repeats until no token is found.
 */
package com.ru426.android.smart_url_lite;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.net.URL;

public class WidgetProvider extends AppWidgetProvider {
	
	/**
	 * Action string set on the alarm intent in setAlarm and matched in onReceive, so the broadcast
	 * the alarm fires is told apart from the framework's widget broadcasts.
	 */
	private static final String ACTION_START_MY_ALARM = "ACTION_START_MY_ALARM";
	private final long interval;
	
	public WidgetProvider() {
		// Three hours in milliseconds, 3 × 60 × 60 × 1000 = 10,800,000; setAlarm uses it both as
		// the period and as the grid the alarm times are aligned to.
		interval = 3 * 60 * 60 * 1000;
	}
	
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Log.v("HelloAndroidWidget", "onUpdate");
        
		MyDBHelper dbHelper = new MyDBHelper(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String[] columns = { "name", "tweet", "time", "img", "sid" };
		Boolean flag;
		// check whether the summary table exists
		try{
			// Querying the table throws SQLiteException when it does not exist yet, which selects
			// the alert branch below; the probe cursor is closed at once.
			db.query("tw_summary", columns , null, null, null, null, null).close();
			flag = true;
		} catch (SQLiteException e) {
			flag =  false;
		}
		
       if(flag) {
    	   	   Cursor c = db.query("tw_summary", columns , null, null, null, null, null);
    	   	  int cntC = c.getCount();	   
    	   	  c.moveToFirst();
        	  RemoteViews rv = new RemoteViews(
                      context.getPackageName(), R.layout.appwidget);
		      // Only five rows fit the layout: view ids are looked up by name, e.g. row 2 uses
		      // tw_user_02, widget_tv_02, tw_img_02 and tw_time_02, and the loop stops after i ==
		      // 4 even if the cursor holds more rows.
		      for(int i = 0; i < cntC; i++) {
					String Uname = c.getString(0);
					String tweet = c.getString(1);
					//GMTを取り除く
					String Ttime = c.getString(2).replace("GMT+09:00", ""); 
					String name = "tw_user_0"+i;
					String twi = "widget_tv_0"+i;
					String img = "tw_img_0"+i;
					String time = "tw_time_0"+i;
					int userViewId = context.getResources().getIdentifier(name, "id", context.getPackageName());
					int tweetViewId = context.getResources().getIdentifier(twi, "id", context.getPackageName());
					int imgViewId = context.getResources().getIdentifier(img, "id", context.getPackageName());
					int timeViewId = context.getResources().getIdentifier(time, "id", context.getPackageName());
		    		rv.setTextViewText(userViewId, Uname);
		    		rv.setTextViewText(tweetViewId, tweet);
		    		rv.setTextViewText(timeViewId, Ttime);
					// The refreshes keep each user's picture before they update the widget, so only a
					// picture missing from the cache is downloaded here, on the main thread.
					Bitmap image = ImageCache.getImage(Uname);
					if (image == null) {
						URL imageUrl = null;
						try {
							// A malformed image URL is only logged, leaving imageUrl null for the
							// download call.
							imageUrl = new URL(c.getString(3));
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
						image = ImageCache.download(imageUrl);
					}
					rv.setImageViewBitmap(imgViewId, image);
					c.moveToNext();
					if(i==4) {
						c.close();
						db.close();
						break;
					}
		    	}
		    	
			    // Row containers 00 to 04 are shown and 05 hidden whatever the row count, so rows
			    // beyond the cursor keep the layout's own contents.
			    rv.setViewVisibility(R.id.widget_ll_05, View.GONE);
			    rv.setViewVisibility(R.id.widget_ll_00, View.VISIBLE);
			    rv.setViewVisibility(R.id.widget_ll_01, View.VISIBLE);
			    rv.setViewVisibility(R.id.widget_ll_02, View.VISIBLE);
			    rv.setViewVisibility(R.id.widget_ll_03, View.VISIBLE);
			    rv.setViewVisibility(R.id.widget_ll_04, View.VISIBLE);
			    c.close();
		        db.close();
		        appWidgetManager.updateAppWidget(appWidgetIds, rv);
		        
		        // The service is started and the alarm armed on every update that found the table,
		        // so each update also reschedules the next refresh.
		        Intent intent = new Intent(context, SmartUrlService.class);
				if(intent != null) {
					context.startService(intent);
					setAlarm(context);
				}
				
		    }else{
		    	RemoteViews rv = new RemoteViews(
	                      context.getPackageName(), R.layout.appwidget);
	    		String er1 = context.getString(
						R.string.widget_alert);
				// The alert text goes into the first tweet view of the same layout.
				rv.setTextViewText(R.id.widget_tv_00, er1);    	
	    		appWidgetManager.updateAppWidget(appWidgetIds, rv);
	    		Log.v("HelloAndroidWidget", "Nodata");
	    		db.close();
		 }
       db.close();
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		if (intent != null && intent.getAction().equals(ACTION_START_MY_ALARM)) {
			if (ACTION_START_MY_ALARM.equals(intent.getAction())) {
				Log.v("HelloAndroidWidget", "onReceive");
				MyDBHelper dbHelper = new MyDBHelper(context);
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				dbHelper.onClear(db);
				db.close();
				
				
				/* 現在の認証情報を取得 */
				MyDBHelper dbHelper1 = new MyDBHelper(context);
				SQLiteDatabase db1 = dbHelper1.getWritableDatabase();
				String[] columns1 = { "token", "tokensecret" };
				Cursor token_c = db1.query("tw_token", columns1, null, null, null, null,
						null);
				token_c.moveToFirst();
				try {
					// Reading the columns only tests that a row exists: on an empty table
					// moveToFirst leaves the cursor before any row and getString throws
					// CursorIndexOutOfBoundsException, which routes to the sign-in branch.
					token_c.getString(0);
					token_c.getString(1);
					
					// タイムラインの即時取得
					new TwitterRefleshAll(context);

					// タイムラインの即時取得
					new TwitterRefleshHomeAll(context);

				} catch (CursorIndexOutOfBoundsException e) {
					// no stored token
					token_c.close();
					db1.close();
					Toast.makeText(context.getApplicationContext(),
							context.getString(R.string.error05),
							Toast.LENGTH_LONG).show();
					// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver
					// context; the early return skips setAlarm, so the refresh cycle stops until a
					// later onUpdate arms it again.
					Intent i = new Intent(context, TwitterActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);
					
					return;
				}
				token_c.close();
				db1.close();
			}
			setAlarm(context);
		}
	}
	
    private void setAlarm(Context context) {
        Intent intent = new Intent(context, WidgetProvider.class);
        intent.setAction(ACTION_START_MY_ALARM);
        // Request code 0 and the same action give an equal PendingIntent each time, so a new alarm
        // replaces the pending one rather than adding another.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long triggerTime = System.currentTimeMillis() + 1;
        // Rounds up to the next multiple of interval in epoch time: if now + 1 = 25,000,000, the
        // remainder is 3,400,000 and 7,400,000 is added, giving 32,400,000; the + 1 makes a call
        // exactly on a boundary wait a full interval.
        triggerTime += interval - (triggerTime % interval);  // align to intervals
        // RTC alarms do not wake a sleeping device; the alarm is delivered when it next wakes.
        am.set(AlarmManager.RTC, triggerTime, pending);
    }

}
