/*
 * Sends push registration and push message broadcasts to the app's receivers and checks the
 * effects: a notification is posted, the payload and its time are saved in settings, and
 * registration ids are forwarded to the replacement server and stored. Each test gets a fresh
 * ReplacementServer from AppTesting.startServer, which also clears the logged-in user, and stops
 * it afterwards. broadcast runs the main looper so the receivers have finished before any
 * assertion.
 */
package com.ixdavia.party;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.ixdavia.common.AppState;
import com.ixdavia.server.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class C2DMReceiversTest {
	ReplacementServer server;
	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		server = AppTesting.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	void broadcast(Intent intent) {
		// A receiver only matches if its filter lists every category on the intent; idling the
		// looper runs the queued onReceive calls.
		app.sendBroadcast(intent.addCategory("com.ixdavia.party"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Passing null for either value lets a test model an error-only reply or a reply without an
	 * error.
	 */
	static Intent registration(String id, String error) {
		return new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", id)
				.putExtra("error", error);
	}

	@Test
	public void messagePostsNotificationAndKeepsPayload() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		long start = System.currentTimeMillis();
		broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload", "first"));
		// The first message posts its notification under id 0.
		Notification notification = shadowOf(nm).getNotification(0);
		assertEquals(R.drawable.ic_push, notification.icon);
		assertEquals("Sing Along", notification.tickerText);
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		// a tap opens the launcher screen
		assertEquals(PortadaActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		SharedPreferences settings = AppTesting.settings();
		assertEquals("first", settings.getString("c2dm_message", null));
		long firstTime = settings.getLong("c2dm_messageTime", 0);
		assertTrue(firstTime >= start);

		broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload", "second"));
		// The second message reuses that notification, so the count stays at 1 while the stored
		// payload changes.
		assertEquals(1, shadowOf(nm).size());
		assertEquals("second", settings.getString("c2dm_message", null));
		// Greater-or-equal because both messages can fall within the same millisecond.
		assertTrue(settings.getLong("c2dm_messageTime", 0) >= firstTime);
	}

	@Test
	public void registrationIdGoesToServer() {
		// anonymous: empty user id and the device's language
		broadcast(registration("reg-1", null));
		// pushIds maps each registration id to the user id sent with it, which is empty for an
		// anonymous user.
		assertEquals("", server.pushIds.get("reg-1"));
		assertEquals("reg-1", AppTesting.settings().getString("c2dm_registrationId", null));

		// logged in: the user's id
		AppState.userId = "42";
		// startServer resets userId before the next test, so setting it here does not leak.
		broadcast(registration("reg-2", null));
		assertEquals("42", server.pushIds.get("reg-2"));
		assertEquals("reg-2", AppTesting.settings().getString("c2dm_registrationId", null));
	}

	@Test
	public void refusedRegistrations() {
		// the server refuses an empty id: nothing stored
		broadcast(registration("", null));
		// requests counts server calls: 1 shows that the empty id was sent and refused, and
		// nothing was saved.
		assertEquals(1, server.requests);
		assertTrue(server.pushIds.isEmpty());
		assertFalse(AppTesting.settings().contains("c2dm_registrationId"));

		// only an error: nothing sent
		broadcast(registration(null, "SERVICE_NOT_AVAILABLE"));
		// Still 1: a broadcast that carries only an error makes no request.
		assertEquals(1, server.requests);
		assertFalse(AppTesting.settings().contains("c2dm_registrationId"));
	}
}
