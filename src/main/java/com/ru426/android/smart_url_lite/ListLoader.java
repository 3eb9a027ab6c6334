/*
 * Shows stored tweets from the tw_summary table in a list screen, and reloads them in the
 * background when a refresh broadcast arrives. The activity hosts AppListFragment, which starts
 * AppListLoader. The loader builds one AppEntry per table row, each reading its own row and icon,
 * and hands the list to AppListAdapter for display. RefleshReceiver, created by the loader, turns
 * the "TwitterReflesh" and "TwitterRefleshAll" broadcasts into a content change and so a new load.
 * The static Listcnt chooses between reading every row and reading the last 20, and the static
 * allflag makes the next delivery update the home-screen widgets.
 */
package com.ru426.android.smart_url_lite;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ListLoader extends FragmentActivity {

	/**
	 * Grows by 20 after each background load and is reset to 0 when a loader is built; 0 means the
	 * next load reads every row, any other value means only the last 20 rows, and a value above 20
	 * makes the finished load show a toast.
	 */
	public static int Listcnt = 0;
	static twitter4j.Status sid;
	/**
	 * Set by the refresh-all menu item and cleared in onReleaseResources, after the widgets are
	 * updated if it was set.
	 */
	public static boolean allflag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FragmentManager fm = getSupportFragmentManager();

		// After a configuration change the fragment manager restores the fragment itself, so one
		// is added only on a fresh start; without this check the list would be added a second
		// time.
		if (fm.findFragmentById(android.R.id.content) == null) {
			AppListFragment list = new AppListFragment();
			fm.beginTransaction().add(android.R.id.content, list).commit();
		}
	}

	public static class AppListFragment extends ListFragment implements
			LoaderManager.LoaderCallbacks<List<AppEntry>> {

		AppListAdapter mAdapter;
		boolean setpos = false;
		int topPosition = 0;
		int topPositionY = 0;

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			setEmptyText(getString(R.string.no_data));
			setHasOptionsMenu(true);

			mAdapter = new AppListAdapter(getActivity());
			setListAdapter(mAdapter);
			// The list stays in its progress state until onLoadFinished has data; initLoader with
			// id 0 reuses an existing loader of that id instead of building a new one.
			setListShown(false);
			getLoaderManager().initLoader(0, null, this);
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			menu.add(0, Menu.FIRST, 0, getString(R.string.list_data_reflesh)).setIcon(
					R.drawable.ic_menu_refresh);
			menu.add(0, 4, 0, getString(R.string.send_tw)).setIcon(
					R.drawable.bird);
			menu.add(0, 3, 0, getString(R.string.app_exe_str)).setIcon(
					R.drawable.ic_media_play);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			Intent mainIntent;
			Intent twIntent;
			switch (item.getItemId()) {
			case Menu.FIRST:
				// Menu.FIRST is the id given to the refresh item above; the spinner shown here is
				// hidden again by onLoadFinished.
				new TwitterRefleshAll(getActivity());
				getActivity().setProgressBarIndeterminateVisibility(true);
				// Triggers a widget update when the next delivery is released.
				allflag = true;
				break;
			case 2:
				getActivity().setProgressBarIndeterminateVisibility(true);
				break;
			case 3:
				mainIntent = new Intent(getActivity(), MainActivity.class);
				startActivity(mainIntent);
				break;
			case 4:
				twIntent = new Intent(getActivity(), TwAction.class);
				twIntent.putExtra("btnNo", "btn01");
				startActivity(twIntent);
				break;
			}
			return true;
		}

		/* (非 Javadoc)
		 * @see android.support.v4.app.ListFragment#onListItemClick(android.widget.ListView, android.view.View, int, long)
		 */
		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			Log.i("LoaderCustom", "Item clicked: " + id);
			// ListContent receives the array under "ITEMS" in the order tweet, user, time, id; the
			// time already has its "GMT+09:00" text removed by getTime.
			String[] items = new String[4];
			AppEntry ae = mAdapter.getItem(position);
			items[0] = ae.getTweet();
			items[1] = ae.getUser();
			items[2] = ae.getTime();
			items[3] = ae.getId();
			Intent in = new Intent(getActivity(), ListContent.class);
			in.putExtra("ITEMS", items);
			startActivity(in);
		}

		/*
		 * (非 Javadoc)
		 * @see
		 * android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader
		 * (int, android.os.Bundle)
		 */
		@Override
		public Loader<List<AppEntry>> onCreateLoader(int id, Bundle args) {

			return new AppListLoader(getActivity());
		}

		/*
		 * (非 Javadoc)
		 * @see
		 * android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished
		 * (android.support.v4.content.Loader, java.lang.Object)
		 */
		@Override
		public void onLoadFinished(Loader<List<AppEntry>> loader,
				List<AppEntry> data) {

			mAdapter.setData(data);

			// The list appears with an animation only when the fragment is resumed; otherwise it
			// is shown at once.
			if (isResumed()) {
				setListShown(true);
			} else {
				setListShownNoAnimation(true);
			}
			mAdapter.notifyDataSetChanged();
			getActivity().setProgressBarIndeterminateVisibility(false);

			// Example: the first load of a new loader leaves Listcnt at 20, so no toast; the next
			// load raises it to 40, so the toast appears.
			if (Listcnt > 20) {
				Toast.makeText(getActivity(),
						getActivity().getString(R.string.data_refleshed),
						Toast.LENGTH_SHORT).show();
			}

			final ListView list = getListView();
			// A new listener is set on each finished load, so its cnt starts again at 0 for every
			// load.
			list.setOnScrollListener(new AbsListView.OnScrollListener() {

				public int cnt = 0;

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// True when the last item is on screen, for example 10 items visible from
					// position 20 out of 30.
					if (totalItemCount == (firstVisibleItem + visibleItemCount)) {
						// A scroll away from the bottom sets setpos; the next return to the bottom
						// records the first visible row and its pixel offset, and cnt stops this
						// listener from recording again.
						if (setpos && cnt == 0) {
							topPosition = list.getFirstVisiblePosition();
							// getChildAt(0) is null while no rows are laid out, so the record
							// waits for a later scroll event.
							if (list.getChildAt(0) != null) {
								topPositionY = list.getChildAt(0).getTop();
								setpos = false;
								cnt++;
							}
						}
					} else {
						setpos = true;
					}
				}
			});
			Log.i("LoaderCustom", "ListView cnt: " + list.getCount());
		}

		/*
		 * (非 Javadoc)
		 * @see
		 * android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset
		 * (android.support.v4.content.Loader)
		 */
		@Override
		public void onLoaderReset(Loader<List<AppEntry>> loader) {
			// Empties the adapter so it keeps no entries from a loader that is gone.
			mAdapter.setData(null);

		}

	}

	/**
	 * 
	 *         リストのコンテントを保持します。
	 * 
	 */
	public static class AppEntry {

		MyDBHelper helper;
		SQLiteDatabase db;
		Cursor c;
		private String Tuser;
		private String TTweet;
		private String Ttime;
		private String Tid;
		private Bitmap Timage;
		public static Context con = null;

		/**
		 * Opens its own connection and reads row cnt (0-based) of tw_summary; cnt must be below
		 * the row count or reading the cursor fails, and both setters read the cursor, so they
		 * must run before it is closed.
		 */
		public AppEntry(Context context, int cnt) {
			// con is static, so it holds the context of the most recently built entry.
			con = context;
			helper = new MyDBHelper(context);
			db = helper.getReadableDatabase();
			c = db.query("tw_summary", new String[] { "name", "tweet",
					"time", "img", "sid" }, null, null, null, null, null);
			c.moveToPosition(cnt);
			setItemString();
			setItemImage();
			c.close();
			db.close();
		}

		void setItemString() {
			// Column indexes follow the projection: 0 name, 1 tweet, 2 time, 4 sid; index 3, the
			// image URL, is read by setItemImage.
			Tuser = c.getString(0);
			TTweet = c.getString(1);
			Ttime = c.getString(2);
			Tid = c.getString(4);
		}

		void setItemImage() {
			// Icons are cached by user name, so an image is downloaded only when the cache has
			// none for that name.
			Timage = ImageCache.getImage(Tuser);
			if (Timage == null) {
				URL imageUrl = null;
				try {
					imageUrl = new URL(c.getString(3));
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
				// A bad URL or failed download leaves the row without an icon.
				Timage = ImageCache.download(imageUrl);
			}
			// The bitmap is stored under the name on both paths, including one just taken from the
			// cache.
			ImageCache.setImage(Tuser, Timage);
		}

		String getUser() {
			return Tuser;
		}

		String getTweet() {
			return TTweet;
		}

		String getTime() {
			// The field itself is overwritten, which leaves later calls unchanged because the text
			// is already gone.
			Ttime = Ttime.replace("GMT+09:00", "");
			return Ttime;
		}

		String getId() {
			return Tid;
		}

		Bitmap getImage() {
			return Timage;
		}
	}

	/*
	 *         リストアダプタ。リストコンテントをセットします。 xmlレイアウトファイルに流し込みます。
	 */
	public static class AppListAdapter extends ArrayAdapter<AppEntry> {

		private final LayoutInflater mInflater;

		public AppListAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_2);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void setData(List<AppEntry> data) {
			// Every refresh rewrites the whole table, so each load replaces the entries shown.
			clear();
			if (data != null) {
				for (AppEntry appEntry : data) {
					add(appEntry);
				}
			}

		}

		/** Populate new items in the list. */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// A recycled row view is reused when the list offers one; a new row is inflated only
			// when it does not.
			if (convertView == null) {
				view = mInflater.inflate(R.layout.list_item_icon_text, parent,
						false);
			} else {
				view = convertView;
			}

			AppEntry item = getItem(position);
			((TextView) view.findViewById(R.id.text)).setText(item.getTweet());
			((TextView) view.findViewById(R.id.tw_user)).setText(item.getUser());
			((TextView) view.findViewById(R.id.tw_time)).setText(item.getTime());
			((ImageView) view.findViewById(R.id.icon))
					.setImageBitmap(item.getImage());
			return view;
		}
	}

	/*
	 *         エントリを生成してリストを返します。
	 */
	public static class AppListLoader extends AsyncTaskLoader<List<AppEntry>> {

		/**
		 * The last delivered list, kept so onStartLoading can hand it out again without a new
		 * query.
		 */
		List<AppEntry> mApps;
		RefleshReceiver mRefleshReceiver;

		public AppListLoader(Context context) {
			super(context);
			// A new loader, as a newly opened screen makes, reads every row on its first load.
			Listcnt = 0;
			Log.i("AppListLoader", "constractor");
		}

		/*
		 * (非 Javadoc)
		 * @see android.support.v4.content.AsyncTaskLoader#loadInBackground()
		 */
		@Override
		public List<AppEntry> loadInBackground() {
			Log.i("AppListLoader", "loadInBackground start");

			Context con = getContext();
			List<AppEntry> entries;
			MyDBHelper helper = new MyDBHelper(con);
			SQLiteDatabase db = helper.getReadableDatabase();
			// Only the row count is used from this cursor; each AppEntry queries its own row
			// again.
			Cursor cur = db.query("tw_summary", new String[] { "name",
					"tweet", "time", "img" }, null, null, null, null, null);
			int cnt = cur.getCount();
			Log.i("c.getCount(2)", String.valueOf(cnt));
			entries = new ArrayList<AppEntry>(cnt);

			int stt;
			int edt = cnt;
			// Example with 50 rows: a new loader reads rows 0 to 49; a later load reads rows 30 to
			// 49; with 12 rows a later load reads 0 to 11 because max keeps the start at 0.
			if (Listcnt == 0) {
				stt = 0;
			} else {

				stt = Math.max(0, cnt - 20);
			}

			for (int i = stt; i < edt; i++) {
				AppEntry entry = new AppEntry(con, i);
				entries.add(entry);
			}
			// Advances the counter so the next load takes the last-20 branch.
			Listcnt = Listcnt + 20;

			Log.i("AppListLoader", "loadInBackground end");
			cur.close();
			db.close();
			return entries;
		}

		/*
		 * (非 Javadoc)
		 * @see
		 * android.support.v4.content.Loader#deliverResult(java.lang.Object)
		 */
		@Override
		public void deliverResult(List<AppEntry> apps) {
			// A result that arrives after a reset is released; it is still stored, and because a
			// reset loader is not started it is not passed on.
			if (isReset()) {
				if (apps != null) {
					onReleaseResources(apps);
				}
			}
			mApps = apps;

			// Only a started loader passes the result on to onLoadFinished.
			if (isStarted()) {
				super.deliverResult(apps);
			}

			// Runs after every non-null delivery, once onLoadFinished has shown it.
			if (apps != null) {
				onReleaseResources(apps);
			}
			Log.i("AppListLoader", "deliverResult");
		}

		/*
		 * (非 Javadoc)
		 * @see android.support.v4.content.Loader#onStartLoading()
		 */
		@Override
		protected void onStartLoading() {
			// The cached list is handed out again at once, and a load is forced only when no list
			// is cached.
			if (mApps != null) {
				deliverResult(mApps);
			}

			// The receiver is built once per loader and lasts until onReset unregisters it.
			if (mRefleshReceiver == null) {
				mRefleshReceiver = new RefleshReceiver(this);
				Log.i("AppListLoader", "mRefleshReceiver");
			}

			if (mApps == null) {
				forceLoad();
				Log.i("AppListLoader", "forceLoad");
			}
		}

		/*
		 * (非 Javadoc)
		 * @see android.support.v4.content.AsyncTaskLoader#onStopLoading()
		 */
		@Override
		protected void onStopLoading() {
			// A running load is cancelled; its result then goes to onCanceled instead of to the
			// fragment.
			cancelLoad();
		}

		/*
		 * (非 Javadoc)
		 * @see
		 * android.support.v4.content.AsyncTaskLoader#onCanceled(java.lang.Object
		 * )
		 */
		@Override
		public void onCanceled(List<AppEntry> apps) {
			super.onCanceled(apps);
			onReleaseResources(apps);
		}

		/*
		 * (非 Javadoc)
		 * @see android.support.v4.content.Loader#onReset()
		 */
		@Override
		protected void onReset() {
			super.onReset();
			onStopLoading();
			if (mApps != null) {
				onReleaseResources(mApps);
				mApps = null;
			}
			// The receiver goes with the loader, so no broadcast reaches a loader that was reset.
			if (mRefleshReceiver != null) {
				getContext().unregisterReceiver(mRefleshReceiver);
				mRefleshReceiver = null;
			}
		}

		/**
		 * Frees nothing in the list; it runs the pending widget update when allflag is set and
		 * then clears the flag, so one refresh-all leads to one widget update even though this
		 * method is called from several places.
		 */
		protected void onReleaseResources(List<AppEntry> apps) {

			Log.i("AppListLoader", "onReleaseResources");
			if (allflag) {
				Log.i("AppListLoader", "allflag update");
				ComponentName thisWidget = new ComponentName(getContext(),
						WidgetProvider.class);
				AppWidgetManager appWidgetManager = AppWidgetManager
						.getInstance(getContext());
				int[] appWidgetIds = appWidgetManager
						.getAppWidgetIds(thisWidget);
				// Calls the provider's onUpdate directly, with every widget id of WidgetProvider,
				// outside any broadcast.
				new WidgetProvider().onUpdate(getContext(), appWidgetManager,
						appWidgetIds);
			}
			allflag = false;
		}
	}

	public static class RefleshReceiver extends BroadcastReceiver {

		final AppListLoader mLoader;

		/**
		 * コンストラクタ
		 * 
		 * @param loader
		 */
		public RefleshReceiver(AppListLoader loader) {
			mLoader = loader;
			IntentFilter filter = new IntentFilter();

			filter.addAction("TwitterReflesh");
			// The same receiver is registered under two filters; both actions lead to onReceive,
			// and the single unregisterReceiver call in onReset removes both registrations.
			mLoader.getContext().registerReceiver(this, filter);

			IntentFilter filterall = new IntentFilter();
			filterall.addAction("TwitterRefleshAll");
			mLoader.getContext().registerReceiver(this, filterall);
		}

		/*
		 * (非 Javadoc)
		 * @see
		 * android.content.BroadcastReceiver#onReceive(android.content.Context,
		 * android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Through the loader this forces a new load when it is started, or marks the content
			// as changed so a load follows on the next start.
			mLoader.onContentChanged();
			Log.i("AppListLoader", "onReceive! ");
		}

	}
}
