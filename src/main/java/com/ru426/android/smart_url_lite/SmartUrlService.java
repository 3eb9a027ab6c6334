/*
 * Drives a home-screen app widget: each widget tap reaches onStart as a start intent whose action
 * names the tapped view. The method rebuilds the widget's RemoteViews, reacts to that action and
 * pushes the result to every WidgetProvider instance. Image taps hide or restore rows, text taps
 * open FragmentTabsPager, and the refresh tap checks the stored token, clears the database and
 * constructs the two refresh objects. onConfigurationChanged instead asks WidgetProvider to redraw
 * all its widget ids, and the service cannot be bound, so it works only through start requests.
 */
package com.ru426.android.smart_url_lite;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

public class SmartUrlService extends Service {
	
	/**
	 * Actions for the five text rows and the refresh button; each is set on an intent aimed at
	 * this service, and onStart compares the incoming action to these.
	 */
	private final String WIDGET_CLICK_ACTION_00 = "WIDGET_CLICK_ACTION_00";
	private final String WIDGET_CLICK_ACTION_01 = "WIDGET_CLICK_ACTION_01";
	private final String WIDGET_CLICK_ACTION_02 = "WIDGET_CLICK_ACTION_02";
	private final String WIDGET_CLICK_ACTION_03 = "WIDGET_CLICK_ACTION_03";
	private final String WIDGET_CLICK_ACTION_04 = "WIDGET_CLICK_ACTION_04";
	private final String WIDGET_CLICK_ACTION_RF = "WIDGET_CLICK_ACTION_RF";

	/**
	 * Actions for the five image buttons; taps on images 00 to 03 hide their own row, while 04
	 * brings rows back as traced below.
	 */
	private final String IMG_CLICK_ACTION_00 = "IMG_CLICK_ACTION_00";
	private final String IMG_CLICK_ACTION_01 = "IMG_CLICK_ACTION_01";
	private final String IMG_CLICK_ACTION_02 = "IMG_CLICK_ACTION_02";
	private final String IMG_CLICK_ACTION_03 = "IMG_CLICK_ACTION_03";
	private final String IMG_CLICK_ACTION_04 = "IMG_CLICK_ACTION_04";

	@Override
	public void onStart(Intent intent, int startId) {
		// A null intent does nothing, so no widget update is sent for it either.
		if(intent!=null){
			super.onStart(intent, startId);
			// 動作設定
			Intent ints00 = new Intent();
			ints00.setAction(WIDGET_CLICK_ACTION_00);
			Intent ints01 = new Intent();
			ints01.setAction(WIDGET_CLICK_ACTION_01);
			Intent ints02 = new Intent();
			ints02.setAction(WIDGET_CLICK_ACTION_02);
			Intent ints03 = new Intent();
			ints03.setAction(WIDGET_CLICK_ACTION_03);
			Intent ints04 = new Intent();
			ints04.setAction(WIDGET_CLICK_ACTION_04);
			Intent intsRF = new Intent();
			intsRF.setAction(WIDGET_CLICK_ACTION_RF);
			Intent Imgints00 = new Intent();
			Imgints00.setAction(IMG_CLICK_ACTION_00);
			Intent Imgints01 = new Intent();
			Imgints01.setAction(IMG_CLICK_ACTION_01);
			Intent Imgints02 = new Intent();
			Imgints02.setAction(IMG_CLICK_ACTION_02);
			Intent Imgints03 = new Intent();
			Imgints03.setAction(IMG_CLICK_ACTION_03);
			Intent Imgints04 = new Intent();
			Imgints04.setAction(IMG_CLICK_ACTION_04);
	
			// All eleven use request code 0 and flags 0, so the system would treat intents that
			// differ only in extras as one PendingIntent; the distinct actions are what keep each
			// tap target separate.
			PendingIntent pendingIntent_00 = PendingIntent.getService(this, 0, ints00, 0);
			PendingIntent pendingIntent_01 = PendingIntent.getService(this, 0, ints01, 0);
			PendingIntent pendingIntent_02 = PendingIntent.getService(this, 0, ints02, 0);
			PendingIntent pendingIntent_03 = PendingIntent.getService(this, 0, ints03, 0);
			PendingIntent pendingIntent_04 = PendingIntent.getService(this, 0, ints04, 0);
			PendingIntent pendingIntent_RF = PendingIntent.getService(this, 0, intsRF, 0);
			PendingIntent ImgpendingIntent_00 = PendingIntent.getService(this, 0, Imgints00, 0);
			PendingIntent ImgpendingIntent_01 = PendingIntent.getService(this, 0, Imgints01, 0);
			PendingIntent ImgpendingIntent_02 = PendingIntent.getService(this, 0, Imgints02, 0);
			PendingIntent ImgpendingIntent_03 = PendingIntent.getService(this, 0, Imgints03, 0);
			PendingIntent ImgpendingIntent_04 = PendingIntent.getService(this, 0, Imgints04, 0);
	
			// The views are built from scratch on every start, so the click handlers are
			// reattached each time the widget is pushed at the end.
			RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.appwidget);
			remoteViews.setOnClickPendingIntent(R.id.tw_img_00, ImgpendingIntent_00);
			remoteViews.setOnClickPendingIntent(R.id.tw_img_01, ImgpendingIntent_01);
			remoteViews.setOnClickPendingIntent(R.id.tw_img_02, ImgpendingIntent_02);
			remoteViews.setOnClickPendingIntent(R.id.tw_img_03, ImgpendingIntent_03);
			remoteViews.setOnClickPendingIntent(R.id.tw_img_04, ImgpendingIntent_04);
			remoteViews.setOnClickPendingIntent(R.id.widget_rf, pendingIntent_RF);
			remoteViews.setOnClickPendingIntent(R.id.widget_tv_00, pendingIntent_00);
			remoteViews.setOnClickPendingIntent(R.id.widget_tv_01, pendingIntent_01);
			remoteViews.setOnClickPendingIntent(R.id.widget_tv_02, pendingIntent_02);
			remoteViews.setOnClickPendingIntent(R.id.widget_tv_03, pendingIntent_03);
			remoteViews.setOnClickPendingIntent(R.id.widget_tv_04, pendingIntent_04);
	
	/// アプリケーションウィジェットをクリックしたとき押された方の行を隠す
			if (IMG_CLICK_ACTION_00.equals(intent.getAction())) {
				Log.v("HelloAndroidWidget", "IMG_CLICK_ACTION_00");
				remoteViews.setViewVisibility(R.id.widget_ll_00,View.GONE);
			}
			if (IMG_CLICK_ACTION_01.equals(intent.getAction())) {
				remoteViews.setViewVisibility(R.id.widget_ll_01,View.GONE);
			}
			if (IMG_CLICK_ACTION_02.equals(intent.getAction())) {
				remoteViews.setViewVisibility(R.id.widget_ll_02,View.GONE);
			}
			if (IMG_CLICK_ACTION_03.equals(intent.getAction())) {
				remoteViews.setViewVisibility(R.id.widget_ll_03,View.GONE);
			}
			// Later calls on the same view win, so this tap ends with rows 00 to 03 visible and
			// row 04 hidden.
			if (IMG_CLICK_ACTION_04.equals(intent.getAction())) {
				remoteViews.setViewVisibility(R.id.widget_ll_00,View.VISIBLE);
				remoteViews.setViewVisibility(R.id.widget_ll_01,View.VISIBLE);
				remoteViews.setViewVisibility(R.id.widget_ll_02,View.VISIBLE);
				remoteViews.setViewVisibility(R.id.widget_ll_03,View.VISIBLE);
				remoteViews.setViewVisibility(R.id.widget_ll_04,View.VISIBLE);
				
				remoteViews.setViewVisibility(R.id.widget_ll_04,View.GONE);
			}
			
	/// アプリケーションウィジェットをクリックしたとき画面を起動
			// start 0
			if (WIDGET_CLICK_ACTION_00.equals(intent.getAction())) {
				// FLAG_ACTIVITY_NEW_TASK is required because a Service is not an activity context;
				// all five text rows open this same screen with no extras.
				Intent i = new Intent(this, FragmentTabsPager.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            	startActivity(i);
			}
			// start 1
			if (WIDGET_CLICK_ACTION_01.equals(intent.getAction())) {
				Intent i = new Intent(this, FragmentTabsPager.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            	startActivity(i);
			}
			// start 2
			if (WIDGET_CLICK_ACTION_02.equals(intent.getAction())) {
				Intent i = new Intent(this, FragmentTabsPager.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            	startActivity(i);
			}
			// start 3
			if (WIDGET_CLICK_ACTION_03.equals(intent.getAction())) {
				Intent i = new Intent(this, FragmentTabsPager.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            	startActivity(i);
			}
			// start 4
			if (WIDGET_CLICK_ACTION_04.equals(intent.getAction())) {
				Intent i = new Intent(this, FragmentTabsPager.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            	startActivity(i);
			}
			// 更新ボタン
			if (WIDGET_CLICK_ACTION_RF.equals(intent.getAction())) {
				MyDBHelper helper = new MyDBHelper(this);
				SQLiteDatabase db = helper.getWritableDatabase();
				Cursor token_c = db.query("tw_token", new String[] {"token","tokensecret"},null , null, null, null, null);
				token_c.moveToFirst();
				Boolean b = false;
				try {
					// An empty tw_token table leaves the cursor before any row, so this read
					// throws and the catch path runs instead of setting b.
					token_c.getString(0);
					b = true;
				}catch (CursorIndexOutOfBoundsException e) {
					Log.v("db error","db error");
					Toast.makeText(getApplicationContext(),getString(R.string.error05),Toast.LENGTH_LONG).show();
                	// Without a stored token the user is sent to the login screen and the method
                	// returns early, so the widget is not pushed for this tap.
                	Intent i = new Intent(this, TwitterActivity.class);//TwitterActivity
    				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    				startActivity(i);
					token_c.close();
					db.close();
					return;
				}
				if(b){
					Log.v("HelloAndroidWidget", "WIDGET_CLICK_ACTION_RF");
					// While the refresh runs, row 05 is shown in place of rows 00 to 04.
					remoteViews.setViewVisibility(R.id.widget_ll_05,View.VISIBLE);
					remoteViews.setViewVisibility(R.id.widget_ll_00,View.GONE);
					remoteViews.setViewVisibility(R.id.widget_ll_01,View.GONE);
					remoteViews.setViewVisibility(R.id.widget_ll_02,View.GONE);
					remoteViews.setViewVisibility(R.id.widget_ll_03,View.GONE);
					remoteViews.setViewVisibility(R.id.widget_ll_04,View.GONE);
	
					// The database is cleared through the helper before the two refresh objects
					// are constructed with this service as their context.
					helper.onClear(db);	
					new TwitterRefleshAll(this);//更新
					new TwitterRefleshHomeAll(this);//更新
				}
				token_c.close();
				db.close();
			}
	
	/// アプリケーションウィジェットを更新する
			ComponentName thisWidget = new ComponentName(this,WidgetProvider.class);
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			manager.updateAppWidget(thisWidget, remoteViews);
		}
	}
	/**
	 * 画面の向きや大きさが変更された時のイベントメソッド
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
		ComponentName thisWidget = new ComponentName(this,WidgetProvider.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		// Collects every widget id of WidgetProvider and sends them in an explicit update
		// broadcast, so the provider redraws all of them after a rotation or size change.
		int[] mAppWidgetIds = manager.getAppWidgetIds(thisWidget);// 変更されたウィジドIDの配列を作成
		Intent intent = new Intent(this, WidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, mAppWidgetIds);
		sendBroadcast(intent);
	}
	@Override
	public IBinder onBind(Intent intent) {

		// Returning null means clients cannot bind; the service is used only through start
		// requests.
		return null;
	}
	
	


}
