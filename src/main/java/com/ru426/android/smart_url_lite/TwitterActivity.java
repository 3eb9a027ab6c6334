/*
 * Starts the Twitter OAuth login: it reads the consumer key and secret from string resources, asks
 * twitter4j for a request token with a fixed callback, and opens the authorization page in another
 * activity before finishing.
 */
package com.ru426.android.smart_url_lite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import twitter4j.TwitterException;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationContext;

public class TwitterActivity extends Activity {
	// 認証用
	static public OAuthAuthorization _oauth;
	/**
	 * Public static fields, so the authorization and request token outlive this activity, which
	 * finishes right after launching the page.
	 */
	static public RequestToken _req;
	static public String consumerKey;
	static public String consumerSecret;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
  		consumerKey = getString(R.string.consumerKey);
  		consumerSecret = getString(R.string.consumerSecret);
  		
  		executeOauth();
  		
	}
	void executeOauth(){
		Configuration conf = ConfigurationContext.getInstance();
		_oauth = new OAuthAuthorization(conf);
		_oauth.setOAuthConsumer(consumerKey, consumerSecret);
		try {
			_req = _oauth.getOAuthRequestToken("Callback://CallBackActivity");
		} catch (TwitterException e) {
			e.printStackTrace();
			// Network failures show error03, other Twitter errors error04.
			Toast.makeText(getApplicationContext(), getString(e.isCausedByNetworkIssue() ? R.string.error03 : R.string.error04), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		String _uri=_req.getAuthorizationURL();
		startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(_uri)), 0);
		    
		finish();
		
	}
}
