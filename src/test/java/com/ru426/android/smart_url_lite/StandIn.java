package com.ru426.android.smart_url_lite;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import twitter.TwitterStub;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationContext;

/** Runs the Twitter stand-in for each test, where twitter4j.properties points, and signs users in to it. */
public class StandIn extends ExternalResource {

	TwitterStub stub;

	@Override
	protected void before() throws Exception {
		Properties properties = new Properties();
		properties.load(StandIn.class.getResourceAsStream("/twitter4j.properties"));
		stub = TwitterStub.start(URI.create(properties.getProperty("twitter4j.restBaseURL")).getPort());
	}

	@Override
	protected void after() {
		stub.stop();
	}

	/** Approves the authorise page as screenName and gives the callback it redirects to. */
	static Uri approve(String authorizationUrl, String screenName) throws Exception {
		HttpURLConnection page = (HttpURLConnection) new URL(authorizationUrl + "&screen_name=" + screenName).openConnection();
		page.setInstanceFollowRedirects(false);
		Uri callback = Uri.parse(page.getHeaderField("Location"));
		page.disconnect();
		return callback;
	}

	/** A user who signed in elsewhere, with the client that posts as them. */
	static Twitter user(String screenName) throws Exception {
		OAuthAuthorization oauth = new OAuthAuthorization(ConfigurationContext.getInstance());
		oauth.setOAuthConsumer("test", "test");
		RequestToken request = oauth.getOAuthRequestToken("Callback://CallBackActivity");
		Uri callback = approve(request.getAuthorizationURL(), screenName);
		AccessToken token = oauth.getOAuthAccessToken(request, callback.getQueryParameter("oauth_verifier"));
		Twitter twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer("test", "test");
		twitter.setOAuthAccessToken(token);
		return twitter;
	}

	/** Signs the app in as that user, as CallBackActivity keeps the token. */
	static void keepToken(Twitter user) throws Exception {
		SQLiteDatabase db = new MyDBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		AccessToken token = user.getOAuthAccessToken();
		db.execSQL("insert into tw_token(token,tokensecret) values (?,?);", new Object[] { token.getToken(), token.getTokenSecret() });
		db.close();
	}

	/** Runs the main looper until the condition holds; the app's loaders work on their own threads. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		awaitOffMain(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return condition.getAsBoolean();
		});
	}

	/** Waits until the condition holds without running the main looper: what it waits for must not need it. */
	static void awaitOffMain(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Runs the main looper until both tabs of FragmentTabsPager have delivered their first load. */
	static void awaitTabs(FragmentActivity tabs) throws InterruptedException {
		for (int position = 0; position < 2; position++) {
			Fragment tab = tabs.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
			await(() -> !tab.getLoaderManager().hasRunningLoaders());
		}
	}

	static boolean broadcast(String action) {
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}
}
