/*
 * Refreshes the locally stored timeline of the user whose screen name is saved in preferences. The
 * constructor reads the access token from tw_token, configures a twitter4j client with it and the
 * consumer key pair from string resources, then registers a loader through the inner
 * refleshActivity. The loader fetches that user's timeline on a background thread, refills the
 * home table through MyDBHelper's Home methods, caches each author's picture and keeps the id of
 * the last status in tw_sid_home. Each delivered result broadcasts a "TwitterRefleshHomeAll"
 * action with a message and asks WidgetProvider to update its widgets.
 */
package com.ru426.android.smart_url_lite;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.net.URL;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class TwitterRefleshHomeAll{

	/**
	 * Opened by the constructor and shared with the loader, which writes rows through this same
	 * handle from its background thread.
	 */
	MyDBHelper helper;
	SQLiteDatabase db;
	/**
	 * token_c holds the tw_token row read in the constructor; token_sid is assigned only in
	 * loadInBackground and is null before the first load.
	 */
	Cursor token_c;
	Cursor token_sid;

	String tk;
	String tks;

	Twitter tw;
	
	AccessToken at;
	
	/**
	 * Static, so every instance shares the pair last read from resources.
	 */
	static public String consumerKey;
	static public String consumerSecret;

    public Context con;
    
    /**
     * Id read from tw_sid_home at load time, or null when that table has no row.
     */
    public Long long_sid;

	/**
	 * Last status of the most recent fetch; it is the loader's result and the value onStartLoading
	 * redelivers.
	 */
	public twitter4j.Status sid;
	
	
	/**
	 * Needs a stored token: with no row in tw_token it shows an error, opens TwitterActivity and
	 * starts no loader. Otherwise the context is kept in con for the loader's preferences,
	 * strings, toasts and broadcasts.
	 */
	public TwitterRefleshHomeAll(final Context context) {
		Log.i("TwitterReflesh", "start");

		helper = new MyDBHelper(context);
		db = helper.getWritableDatabase();
		Boolean gotoflag = false;
		token_c = db.query("tw_token", new String[] {
				"token", "tokensecret"}, null, null, null, null, null);
		token_c.moveToFirst();
		// On an empty table getString throws CursorIndexOutOfBoundsException, which is how the
		// missing-token case is detected.
		try {
			tk = token_c.getString(0);
			tks = token_c.getString(1);
			gotoflag = true;
		} catch (CursorIndexOutOfBoundsException ex) {
			Log.v("db error", "db error");
			token_c.close();
			db.close();
            Toast.makeText(context.getApplicationContext(), context.getString(R.string.error05), Toast.LENGTH_LONG).show();
			Intent intent = new Intent(context,TwitterActivity.class);
			context.startActivity(intent);
			return;
		}

		if(gotoflag){

		tw = new TwitterFactory().getInstance();
		at = new AccessToken(tk,tks);

		consumerKey = context.getString(R.string.consumerKey);
		consumerSecret = context.getString(R.string.consumerSecret);

		tw.setOAuthConsumer(consumerKey, consumerSecret);
		tw.setOAuthAccessToken(at);

		con = context;
		
	    // Constructing refleshActivity initialises loader 0, and its onCreateLoader starts the
	    // fetch.
	    new refleshActivity(context);
		}

	}
	
	/**
	 * Closes the cursors and database, then returns the held status; token_sid must already be
	 * set, so this can only follow a load.
	 */
	public twitter4j.Status getStatus(Context context) {
		token_sid.close();
		token_c.close();
		db.close();
		return sid;
	}	
	
	public void setStatus(twitter4j.Status _sid) {
		token_sid.close();
		token_c.close();
		db.close();
		sid = _sid;
	}	
	
	
	/**
	 * Carries the loader callbacks; finishing or resetting the loader closes the shared cursors
	 * and database.
	 */
	private class refleshActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<twitter4j.Status>{
		final Context context;
		refleshActivity(final Context _context) {
			context = _context;
			LoaderManager lmgr = getSupportLoaderManager();
			lmgr.initLoader(0, null, this);
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public Loader<twitter4j.Status> onCreateLoader(int arg0, Bundle arg1) {
			// forceLoad at creation starts the background fetch without waiting for
			// onStartLoading.
			twLoader tL = new twLoader(context);
			tL.forceLoad();
			return tL;
		}

		@Override
		public void onLoadFinished(Loader<twitter4j.Status> arg0, twitter4j.Status  arg1) {
			Log.i("refleshActivity", "onLoadFinished");
			token_sid.close();
			token_c.close();
			db.close();
		}

		@Override
		public void onLoaderReset(Loader<twitter4j.Status> arg0) {
			token_sid.close();
			token_c.close();
			db.close();
		}
	}
	
	/**
	 * Runs the fetch off the main thread using the client, helper and database of the enclosing
	 * instance, and reports each result by broadcast.
	 */
	public class twLoader extends AsyncTaskLoader<twitter4j.Status> {
		
		
		public twLoader(Context context) {
			super(context);
		
		}
		
 	@Override
	public twitter4j.Status loadInBackground() {
		Log.i("TwitterReflesh", "loadInBackground");
		final Context context = con;
		
		try {
		// An empty tw_sid_home table throws on getLong, which the catch turns into a null id.
		token_sid = db.query("tw_sid_home", new String[] {
            "sid" }, null, null, null, null, null);
		token_sid.moveToFirst();
		long_sid = token_sid.getLong(0);
        } catch (CursorIndexOutOfBoundsException ex){
        	long_sid = null;
        }
		
		// always reload the whole timeline
		long_sid = null;
		
		// The screen name is read from the default shared preferences under "user_name"; when it
		// is unset an empty string is passed to the request.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		try{
			ResponseList<twitter4j.Status> homeTl;
            // With a stored id the paged request asks only for older statuses: a stored 500 gives
            // a max id of 499. Without one the user's whole timeline is fetched and onClearHome
            // empties the table before rows are inserted again.
            if (long_sid != null) {
				Paging paging = new Paging();
				paging.setMaxId(long_sid - 1);
            	homeTl = tw.getUserTimeline(sp.getString("user_name", ""),paging);
            } else {
            	homeTl = tw.getUserTimeline(sp.getString("user_name", ""));
            	helper.onClearHome(db);
            }
			// The helper's fields act as scratch slots: each status overwrites them, and
			// onInsertHome receives them with the status id as text.
			for(twitter4j.Status homeStatus : homeTl){
            	helper.userName =homeStatus.getUser().getScreenName();
            	helper.Tweet = homeStatus.getText();
            	helper.Tw_time = homeStatus.getCreatedAt();
            	helper.Tw_img = homeStatus.getUser().getProfileImageURL();
            	String Tw_id = Long.toString(homeStatus.getId());
            	URL imageUrl = null;
            	try {
            		imageUrl = new URL(helper.Tw_img + "");
                } catch (MalformedURLException e2) {
                	e2.printStackTrace();
                }
            // A user without a usable picture address gets none. Pictures are keyed by screen
            // name, so a later status by the same user replaces the earlier picture.
            ImageCache.setImage(helper.userName, ImageCache.download(imageUrl));
            helper.onInsertHome(db,
	                	helper.userName,
	        			helper.Tweet,
	        			helper.Tw_time,
	        			helper.Tw_img,
	        			Tw_id);
			}
			
        	// The last element of the returned list, when there is one, becomes the result and the
        	// stored id; an empty timeline leaves sid null and the table as it was.
        	if (!homeTl.isEmpty()) {
        	sid = homeTl.get(homeTl.size()-1);
            // An existing row is updated where it matches the old id; otherwise the table is
            // emptied and given one new row, so it keeps a single id.
            if (long_sid != null) {
            	db.execSQL("update tw_sid_home set sid ='" + sid.getId() +
                		"' where sid =" + token_sid.getLong(0) + ";");
            } else {
            	db.execSQL("delete from tw_sid_home;");
            	db.execSQL("insert into tw_sid_home (sid) values ('" + sid.getId() + "');");
            }
        	}
		} catch (TwitterException _te) {
        	_te.printStackTrace();
        	// A network failure and any other API error get separate messages.
        	// The loader's thread has no looper, so the message is shown from the main thread.
        	final boolean network = _te.isCausedByNetworkIssue();
        	new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
        	if(network){
        		Toast.makeText(context.getApplicationContext(), context.getString(R.string.error03), Toast.LENGTH_LONG).show();
        	}else{
        		Toast.makeText(context.getApplicationContext(), context.getString(R.string.error04), Toast.LENGTH_LONG).show();
        	}
        	}});
        	token_sid.close();
        	token_c.close();
			db.close();
        }
		token_sid.close();
		token_c.close();
		db.close();

		// sid is a field, so a run that fails or gets an empty list returns what an earlier run
		// left, or null.
		return sid;
	}
		
		
	/**
	 * Sends both broadcasts on every delivery but passes the result on only while started, so
	 * onLoadFinished runs just for a started loader.
	 */
	@Override
	public void deliverResult(twitter4j.Status data){
	Log.i("TwitterReflesh", "deliverResult");
        
    // Receivers of the "TwitterRefleshHomeAll" action get the localized done message under the
    // extra "message".
    Intent intent = new Intent();
    intent.putExtra("message", con.getString(R.string.data_refleshed));
    intent.setAction("TwitterRefleshHomeAll");
    con.sendBroadcast(intent);
    
    // Sends ACTION_APPWIDGET_UPDATE to WidgetProvider with the ids of all its placed widgets so
    // each one redraws.
    ComponentName thisWidget = new ComponentName(getContext(),
            WidgetProvider.class);
    AppWidgetManager manager = AppWidgetManager.getInstance(getContext());
    int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);
    Intent widgetintent = new Intent(getContext(), WidgetProvider.class);
    widgetintent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    widgetintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
	getContext().sendBroadcast(widgetintent);
		
		if(isStarted()){
          super.deliverResult(data);
		}
		
		token_sid.close();
		token_c.close();
		db.close();

		intent.removeExtra("message");

	}
	
    /**
     * A held status is delivered at once; a new load runs when content changed or nothing is held
     * yet, so the first start always fetches.
     */
    @Override
    protected void onStartLoading(){
    	if (sid != null) {
      	  deliverResult(sid);
        }
    	if (takeContentChanged() || sid == null) {
    	   forceLoad();
        }
    }
    
    @Override
    protected void onStopLoading(){
      super.onStopLoading();
      cancelLoad();
      token_sid.close();
      token_c.close();
      db.close();
    }
    /**
     * After stopping, the held status is released and cleared, so the next start loads again.
     */
    @Override
    protected void onReset(){
    	super.onReset();
    	onStopLoading();
        if (sid != null) {
        	onReleaseResources(sid);
            sid = null;
        }
        token_sid.close();
        token_c.close();
        db.close();
    }
    
    /**
     * Besides closing the cursors and database, sends the same widget update as deliverResult.
     */
    protected void onReleaseResources(twitter4j.Status data){
        token_sid.close();
        token_c.close();
        db.close();
        ComponentName thisWidget = new ComponentName(getContext(),
                WidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(getContext());
        int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);
        Intent intent = new Intent(getContext(), WidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		getContext().sendBroadcast(intent);
    }
	}
	}
