/*
 * Shows the rows of the home_tw_summary table as a list, loaded off the main thread by a
 * support-library loader. The activity adds AppListFragment once; the fragment starts
 * AppListLoader, which counts the rows, builds one AppEntry per row it keeps (each entry reopens
 * the database to read its own row and icon), and hands the list to AppListAdapter.
 * RefleshReceiver, created on the loader's first start, turns "TwitterRefleshHome" and
 * "TwitterRefleshHomeAll" broadcasts into onContentChanged, which reloads a started loader at once
 * or flags a stopped one for its next start. The static Listcnt and allflag are shared by fragment
 * and loader: the refresh menu item sets allflag so the release after the next delivery also
 * updates the home-screen widgets. Tapping a row opens ListContent with that row's text, user,
 * time and id.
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

public class ListLoaderHome extends FragmentActivity {
	/**
	 * Shared by all loaders: 0, which a new loader sets, makes the next load read every row; each
	 * load adds 20, so from the second load on it exceeds 20 and the toast shows.
	 */
	public static int Listcnt = 0;
	static twitter4j.Status sid;
	/**
	 * While true, a released result updates the widgets, which resets it to false.
	 */
	static public boolean allflag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentManager fm = getSupportFragmentManager();
		// Create the list fragment and add it as our sole content.
		if (fm.findFragmentById(android.R.id.content) == null) {
			// After a configuration change the fragment manager restores the earlier fragment into
			// android.R.id.content, so this add runs only on a fresh start and the list is never
			// added twice.
			AppListFragment list = new AppListFragment();
			fm.beginTransaction().add(android.R.id.content, list).commit();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public static class AppListFragment extends ListFragment implements
			LoaderManager.LoaderCallbacks<List<AppEntry>> {

		AppListAdapter mAdapter;

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			setEmptyText(getString(R.string.no_data));
			setHasOptionsMenu(true);
			mAdapter = new AppListAdapter(getActivity());
			setListAdapter(mAdapter);
			// The list stays hidden behind the progress view until onLoadFinished shows it.
			setListShown(false);
			// On a configuration change initLoader reuses the existing loader and its cached
			// result instead of calling onCreateLoader, so Listcnt is not reset then.
			getLoaderManager().initLoader(0, null, this);

		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			MenuItem item;
			// The ids Menu.FIRST, 4 and 3 are the ones onOptionsItemSelected switches on.
			item = menu.add(0, Menu.FIRST, 0,
					getString(R.string.list_data_reflesh));
			item.setIcon(R.drawable.ic_menu_refresh);

			item = menu.add(0, 4, 0, getString(R.string.send_tw));
			item.setIcon(R.drawable.bird);

			item = menu.add(0, 3, 0, getString(R.string.app_exe_str));
			item.setIcon(R.drawable.ic_media_play);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {

			switch (item.getItemId()) {
			case Menu.FIRST:
				// The spinner shown here is hidden by the next onLoadFinished, and allflag makes
				// the release that follows that delivery update the widgets.
				new TwitterRefleshHomeAll(getActivity());
				getActivity().setProgressBarIndeterminateVisibility(true);
				allflag = true;
				break;
			case 2:
				getActivity().setProgressBarIndeterminateVisibility(true);
				break;
			case 3:
				Intent mainIntent = new Intent(getActivity(), MainActivity.class);
				startActivity(mainIntent);
				break;
			case 4:
				Intent twIntent = new Intent(getActivity(), 
						TwAction.class);
				twIntent.putExtra("btnNo", "btn01");
				startActivity(twIntent);
				break;
			}
			// True is returned for every id, handled or not, so no selection is passed on.
			return true;
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			Log.i("LoaderCustom", "Item clicked: " + id);

			AppEntry item = mAdapter.getItem(position);
			// ListContent gets this order under ITEMS: tweet, user, time, id; the time already has
			// the GMT+09:00 text removed by getTime.
			String[] items = {item.getTweet(), item.getUser(),
					item.getTime(), item.getId()};
			
			Intent intent = new Intent(getActivity(), ListContent.class);
			intent.putExtra("ITEMS", items);
			startActivity(intent);
		}

		@Override
		public Loader<List<AppEntry>> onCreateLoader(int id, Bundle args) {
			// The id and args are ignored; the constructor sets Listcnt back to 0, so this
			// loader's first load reads every row.
			return new AppListLoader(getActivity());
		}

		@Override
		public void onLoadFinished(Loader<List<AppEntry>> loader,
				List<AppEntry> data) {
			// Replaces the rows shown with those of this load.
			mAdapter.setData(data);

			// The list fades in only while the fragment is resumed; otherwise it appears at once.
			if (isResumed()) {
				setListShown(true);
			} else {
				setListShownNoAnimation(true);
			}
			mAdapter.notifyDataSetChanged();
			getActivity().setProgressBarIndeterminateVisibility(false);
			if (Listcnt > 20) {
				Toast.makeText(
						getActivity(),
						getActivity().getString(R.string.data_refleshed),
						Toast.LENGTH_SHORT).show();
			}
			final ListView list = getListView();
			// Remember the top position once the list is scrolled to its end.
			list.setOnScrollListener(new AbsListView.OnScrollListener() {
				// This counter belongs to one listener, so at most one position is stored per
				// load; the next onLoadFinished installs a fresh listener with cnt at 0.
				public int cnt = 0;
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// True when the last item is on screen, e.g. 5 visible rows from index 15 of
					// 20 items.
					if ((totalItemCount == firstVisibleItem + visibleItemCount)) {
						if (setpos && cnt == 0) {
							topPosition = list.getFirstVisiblePosition();
							// Before any row is laid out there is no child 0; nothing is stored
							// and the next scroll event tries again.
							if (list.getChildAt(0) != null) {
								topPositionY = list.getChildAt(0).getTop();
								setpos = false;
								cnt++;
							}
						}
					} else {
						// Moving away from the end arms the capture, so the position is stored the
						// next time the end comes into view.
						setpos = true;
					}
				}

				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
				}
			});
			Log.i("LoaderCustom", "ListView cnt: " + list.getCount());
		}

		@Override
		public void onLoaderReset(Loader<List<AppEntry>> loader) {
			// Clears the rows so nothing from the reset loader stays on screen.
			mAdapter.setData(null);
		}

		/**
		 * Starts false, so the end must be left once before a position is captured.
		 */
		boolean setpos = false;
		int topPosition = 0;
		int topPositionY = 0;
	}

	public static class AppListLoader extends AsyncTaskLoader<List<AppEntry>> {

		/**
		 * Last result, redelivered by onStartLoading without a new query.
		 */
		List<AppEntry> mApps;
		/**
		 * Made on the first start and unregistered in onReset, so a loader has at most one.
		 */
		RefleshReceiver mRefleshReceiver;

		public AppListLoader(Context context) {
			super(context);
			Listcnt = 0;
			Log.i("AppListLoader", "constractor");
		}

		@Override
		public List<AppEntry> loadInBackground() {
			Log.i("AppListLoader", "loadInBackground start");
			Context context = getContext();
			MyDBHelper helper = new MyDBHelper(context);
			SQLiteDatabase db = helper.getReadableDatabase();
			// This cursor only supplies the row count; each AppEntry runs its own query for the
			// values.
			Cursor c = db.query("home_tw_summary", new String[] { "name",
					"tweet", "time", "img" }, null, null, null, null, null);
			int cnt = c.getCount();
			Log.i("c.getCount()2", cnt + "");
			List<AppEntry> entries = new ArrayList<AppEntry>(cnt);
			AppEntry entry;
			int start = 0;
			// After the first load only the last 20 rows are read.
			if (Listcnt == 0) {
				start = 0;
			} else {
				// E.g. 55 rows on a later load gives start 35 and reads rows 35 to 54; with 12
				// rows Math.max keeps start at 0.
				start = Math.max(0, cnt - 20);
			}
			for (int i = start; i < cnt; i++) {
				// Each entry opens the database and queries the table again, so a load does one
				// query per row kept.
				entry = new AppEntry(context, i);
				entries.add(entry);
			}
			// Grows by 20 after each load, whatever number of rows was read.
			Listcnt = Listcnt + 20;
			Log.i("AppListLoader", "loadInBackground end");
			c.close();
			db.close();

			return entries;

		}

		@Override
		public void deliverResult(List<AppEntry> apps) {
			if (isReset()) {
				if (apps != null) {
					onReleaseResources(apps);
				}
			}
			mApps = apps;

			// A stopped loader keeps the result in mApps for onStartLoading to deliver later.
			if (isStarted()) {
				super.deliverResult(apps);
			}

			// super.deliverResult runs onLoadFinished; this release, which may update the widgets
			// and clears allflag, comes after it.
			if (apps != null) {
				onReleaseResources(apps);
			}
			Log.i("AppListLoader", "deliverResult");
		}

		@Override
		protected void onStartLoading() {
			if (mApps != null) {
				// Shows the cached rows at once; a reload may still follow below.
				deliverResult(mApps);
			}

			if (mRefleshReceiver == null) {
				mRefleshReceiver = new RefleshReceiver(this);
				Log.i("AppListLoader", "mRefleshReceiver");
			}

			// takeContentChanged is true when a broadcast arrived while stopped; mApps is null
			// before the first load.
			if (takeContentChanged() || mApps == null) {
				forceLoad();
				Log.i("AppListLoader", "forceLoad");
			}
		}

		@Override
		protected void onStopLoading() {
			// A load already running ends in the background and its result goes to onCanceled, not
			// to the fragment.
			cancelLoad();
		}

		@Override
		public void onCanceled(List<AppEntry> apps) {
			super.onCanceled(apps);

			onReleaseResources(apps);
		}

		@Override
		protected void onReset() {
			super.onReset();

			// Stopping first cancels any load in progress before the cached result and the
			// receiver are dropped.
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
		 * Nothing is freed here: when allflag is set the widgets are updated, and the flag is
		 * cleared on every call, so a refresh updates the widgets once.
		 */
		protected void onReleaseResources(List<AppEntry> apps) {
			Log.i("AppListLoader", "onReleaseResources");
			if (allflag == true) {
				Log.i("AppListLoader", "allflag update");
				ComponentName thisWidget = new ComponentName(getContext(),
						WidgetProvider.class);

				AppWidgetManager manager = AppWidgetManager
						.getInstance(getContext());
				int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);
				// Calls the provider's onUpdate directly with every widget id placed, rather than
				// through a broadcast.
				WidgetProvider provider = new WidgetProvider();
				provider.onUpdate(getContext(), manager, appWidgetIds);
			}
			allflag = false;
		}
	}

	public static class AppListAdapter extends ArrayAdapter<AppEntry> {
		private final LayoutInflater mInflater;

		public AppListAdapter(Context context) {
			// getView inflates list_item_icon_text itself, so this layout id is not used for the
			// rows.
			super(context, android.R.layout.simple_list_item_2);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Every refresh rewrites the whole table, so each load replaces the rows shown; a null list,
		 * as onLoaderReset gives, leaves none.
		 */
		public void setData(List<AppEntry> data) {
			clear();
			if (data != null) {
				for (AppEntry appEntry : data) {
					add(appEntry);
				}
			}
		}

		// Populate new items in the list.
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			// A recycled row view is refilled instead of inflating a new one.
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
			((ImageView) view.findViewById(R.id.icon)).setImageBitmap(item.getImage());

			return view;
		}
	}

	public static class AppEntry {
		/**
		 * Static, so it holds the context of whichever entry was built last.
		 */
		public static Context con = null;
		MyDBHelper helper;
		SQLiteDatabase db;
		/**
		 * Open only during the constructor; it is closed once the fields are copied.
		 */
		Cursor c;
		private String TTweet, Ttime, Tuser, Tid;
		private Bitmap Timage;

		public AppEntry(Context context, int item) {
			con = context;
			helper = new MyDBHelper(context);
			db = helper.getReadableDatabase();
			c = db.query("home_tw_summary", new String[] { "name", "tweet",
					"time", "img", "sid" }, null, null, null, null, null);
			// item comes from the loader's loop, below the row count it read.
			c.moveToPosition(item);
			setItemString();
			setItemImage();
			c.close();
			db.close();
		}

		void setItemString() {
			// Indexes follow the projection above: 0 name, 1 tweet, 2 time, 3 img, 4 sid.
			Tuser = c.getString(0);
			TTweet = c.getString(1);
			Ttime = c.getString(2);
			Tid = c.getString(4);
		}

		void setItemImage() {
			// The cache is keyed by user name, so every row of one user shows the same icon and
			// only the first needs a download.
			Timage = ImageCache.getImage(Tuser);
			if (Timage == null) {
				URL imageUrl = null;
				try {
					// A bad URL or failed download leaves the row without an icon.
					imageUrl = new URL(c.getString(3));
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
				Timage = ImageCache.download(imageUrl);
			}
			// Stores the bitmap under the user name whether it came from the cache or the
			// download.
			ImageCache.setImage(Tuser, Timage);
		}

		String getUser() {
			return this.Tuser;
		}

		String getTweet() {
			return this.TTweet;
		}

		String getTime() {
			// The field itself is rewritten, so later calls return the stripped text and repeating
			// the replace changes nothing.
			Ttime = Ttime.replace("GMT+09:00", "");
			return this.Ttime;
		}

		String getId() {
			return this.Tid;
		}

		Bitmap getImage() {
			return this.Timage;
		}
	}

	public static class RefleshReceiver extends BroadcastReceiver {
		final AppListLoader mLoader;

		public RefleshReceiver(AppListLoader loader) {
			mLoader = loader;

			IntentFilter filter = new IntentFilter();
			filter.addAction("TwitterRefleshHome");
			mLoader.getContext().registerReceiver(this, filter);
			IntentFilter filterall = new IntentFilter();
			filterall.addAction("TwitterRefleshHomeAll");
			mLoader.getContext().registerReceiver(this, filterall);
		} // end RefleshReceiver()

		@Override
		public void onReceive(Context context, Intent intent) {
			mLoader.onContentChanged();
			Log.i("AppListLoader", "onReceive! ");
		}
	}
}
