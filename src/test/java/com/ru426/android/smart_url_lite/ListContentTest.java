/*
 * Opens ListContent with the ITEMS array that a list row sends, then checks its text views, the
 * quote and message buttons, and both choices of the share dialog.
 */
package com.ru426.android.smart_url_lite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ListContentTest {

	static final String TWEET = "see http://a.example/x and then https://b.example/y?z=1 too";
	ListContent activity;

	@Before
	public void setUp() {
		// ITEMS order is tweet, user, time, id; the tweet holds two URLs amid plain words for the
		// copy test.
		Intent intent = new Intent().putExtra("ITEMS", new String[] { TWEET, "bob", "Mon Dec 14 10:00:00 GMT 2026", "1042" });
		activity = Robolectric.buildActivity(ListContent.class, intent).setup().get();
	}

	Intent click(int button) {
		activity.findViewById(button).performClick();
		// Returns the intent the click started, or null if it started none.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void showsTheTweetAndOpensQuoteAndMessage() {
		assertEquals(TWEET, AboutTest.text(activity, R.id.text));
		assertEquals("bob", AboutTest.text(activity, R.id.tw_user));
		assertEquals("Mon Dec 14 10:00:00 GMT 2026", AboutTest.text(activity, R.id.tw_time));

		// btn02 quotes the tweet, passing TwAction its id and text; btn03 messages the user
		// instead.
		Intent quote = click(R.id.btn02);
		assertEquals(TwAction.class.getName(), quote.getComponent().getClassName());
		assertEquals("btn02", quote.getStringExtra("btnNo"));
		assertEquals("1042", quote.getStringExtra("id"));
		assertEquals(TWEET, quote.getStringExtra("tweet"));

		Intent message = click(R.id.btn03);
		assertEquals("btn03", message.getStringExtra("btnNo"));
		assertEquals("bob", message.getStringExtra("user"));
	}

	@Test
	public void sharesTheText() {
		activity.findViewById(R.id.btn04).performClick();
		// Item 0 of the share dialog sends the tweet text through a chooser.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(TWEET, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void copiesTheUrlsOneALine() {
		activity.findViewById(R.id.btn04).performClick();
		// Item 1 copies each URL in the tweet, each followed by a newline, and leaves out the
		// other words; the trailing " too" is not taken into the second URL.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("http://a.example/x\nhttps://b.example/y?z=1\n", clipboard.getText().toString());
	}
}
