package com.ru426.android.smart_url_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import twitter.TwitterStub;
import twitter4j.Twitter;

@RunWith(RobolectricTestRunner.class)
public class TwActionTest {

	@Rule
	public StandIn standIn = new StandIn();
	Twitter alice;

	@Before
	public void setUp() throws Exception {
		alice = StandIn.user("alice");
	}

	TwAction start(Intent intent) throws Exception {
		StandIn.keepToken(alice);
		return Robolectric.buildActivity(TwAction.class, intent).setup().get();
	}

	static String text(TwAction activity) {
		return ((EditText) activity.findViewById(R.id.text01)).getText().toString();
	}

	boolean sent(String text) {
		try {
			return alice.getUserTimeline("alice").size() == 1 && alice.getUserTimeline("alice").get(0).getText().equals(text);
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void countsAndSendsATweet() throws Exception {
		TwAction activity = start(new Intent().putExtra("btnNo", "btn01"));
		assertEquals("140", AboutTest.text(activity, R.id.textview_remain_status_length));
		((EditText) activity.findViewById(R.id.text01)).setText("hello stand-in");
		assertEquals("126", AboutTest.text(activity, R.id.textview_remain_status_length));

		activity.findViewById(R.id.btn01).performClick();
		assertEquals(activity.getString(R.string.twa_toast01), ShadowToast.getTextOfLatestToast());
		// The tweet goes out from the worker thread, while the main thread is left alone.
		StandIn.awaitOffMain(() -> sent("hello stand-in"));
		StandIn.await(() -> activity.isFinishing());
	}

	@Test
	public void aFailedSendSaysWhyAndKeepsTheText() throws Exception {
		TwAction activity = start(new Intent().putExtra("btnNo", "btn01"));
		((EditText) activity.findViewById(R.id.text01)).setText("not sent yet");
		standIn.stub.stop();
		activity.findViewById(R.id.btn01).performClick();
		StandIn.await(() -> ShadowToast.showedToast(activity.getString(R.string.error03)));
		assertFalse(activity.isFinishing());
		assertEquals("not sent yet", text(activity));
	}

	@Test
	public void emptyTextPostsNothingAndCancelFinishes() throws Exception {
		TwAction activity = start(new Intent().putExtra("btnNo", "btn01"));
		activity.findViewById(R.id.btn01).performClick();
		assertTrue(activity.isFinishing());
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, alice.getHomeTimeline().size());

		TwAction cancelled = start(new Intent().putExtra("btnNo", "btn01"));
		cancelled.findViewById(R.id.btn02).performClick();
		assertTrue(cancelled.isFinishing());
	}

	@Test
	public void quotesTheTweet() throws Exception {
		TwAction activity = start(new Intent().putExtra("btnNo", "btn02").putExtra("id", "7").putExtra("tweet", "RT @bob: nice"));
		assertEquals("RT @bob: nice", text(activity));
		activity.findViewById(R.id.btn01).performClick();
		StandIn.await(() -> sent("RT @bob: nice") && activity.isFinishing());
	}

	@Test
	public void sendsADirectMessage() throws Exception {
		StandIn.user("bob");
		TwAction activity = start(new Intent().putExtra("btnNo", "btn03").putExtra("user", "bob"));
		assertEquals("@bob ", text(activity));
		((EditText) activity.findViewById(R.id.text01)).append("lunch?");
		activity.findViewById(R.id.btn01).performClick();
		StandIn.await(() -> standIn.stub.directMessages().size() == 1 && activity.isFinishing());
		TwitterStub.Post message = standIn.stub.directMessages().get(0);
		assertEquals("alice", message.from.screenName);
		assertEquals("bob", message.to.screenName);
		assertEquals("@bob lunch?", message.text);
	}

	@Test
	public void withoutTokenAsksToSignIn() {
		TwAction activity = Robolectric.buildActivity(TwAction.class, new Intent().putExtra("btnNo", "btn01")).setup().get();
		assertEquals(activity.getString(R.string.error05), ShadowToast.getTextOfLatestToast());
		assertEquals(TwitterActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
