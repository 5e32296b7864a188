/*
 * Runs the login flow against a ReplacementServer that holds one user with 7 free plays.
 * LoginActivity is built from the intent that PortadaActivity's login button starts. A good login
 * fills AppState and the settings, finishes both screens and opens HomeActivity. Wrong credentials
 * get a message dialog, and a blank password or a missing network get a warning without any server
 * request. Dialog texts come from AppTesting.clickForMessage, which waits for a new alert to
 * appear.
 */
package com.ixdavia.party;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixdavia.common.AppState;
import com.ixdavia.server.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	ReplacementServer server;
	PortadaActivity portada;

	@Before
	public void setUp() throws Exception {
		server = AppTesting.startServer();
		// addUser returns the stored user record; its free plays are set so the test can see them
		// copied into AppState.
		server.addUser("alice", "alice@mail.example", "secret1").freePlays = 7;
		portada = Robolectric.buildActivity(PortadaActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	LoginActivity openLogin() {
		// Building from the button's intent gives LoginActivity the same extras it gets in the
		// app.
		return Robolectric.buildActivity(LoginActivity.class, AppTesting.click(portada, R.id.buttonLogin)).setup().get();
	}

	@Test
	public void goodLoginOpensHome() throws Exception {
		final LoginActivity login = openLogin();
		// The spaces around the name are expected to be trimmed, since the stored username is the
		// bare name.
		AppTesting.setText(login, R.id.editUser, " alice ");
		AppTesting.setText(login, R.id.editPass, "secret1");
		login.findViewById(R.id.buttonContinue).performClick();
		// Login finishes asynchronously, so waitFor idles the looper until the activity is
		// finishing.
		AppTesting.waitFor(() -> login.isFinishing());

		assertTrue(AppState.loggedIn);
		assertEquals("alice", AppState.username);
		assertEquals(server.users.get("alice").id, AppState.userId);
		assertEquals(7, AppState.freePlays);
		// A successful login sets the login type to "2" and leaves profileA empty.
		assertEquals("2", AppState.loginType);
		assertEquals("alice", AppState.currentUser.username);
		assertEquals("", AppState.profileA);
		SharedPreferences settings = AppTesting.settings();
		assertEquals("alice", settings.getString("rk_username", null));
		assertEquals("secret1", settings.getString("rk_password", null));
		assertEquals(AppState.userId, settings.getString("rk_userid", null));
		// No push registration has happened yet, so an empty id is stored.
		assertEquals("", settings.getString("c2dm_registrationId", null));
		// A successful login also finishes the launch screen.
		assertTrue(portada.isFinishing());

		Intent home = shadowOf(login).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		HomeActivity homeScreen = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
		assertEquals("Logged in as alice", ((TextView) homeScreen.findViewById(R.id.textUser)).getText().toString());
	}

	@Test
	public void refusedLogins() throws Exception {
		LoginActivity login = openLogin();

		// wrong password, then an unknown user
		AppTesting.setText(login, R.id.editUser, "alice");
		AppTesting.setText(login, R.id.editPass, "secret2");
		assertEquals(login.getString(R.string.loginincorrect), AppTesting.clickForMessage(login, R.id.buttonContinue));
		AppTesting.setText(login, R.id.editUser, "bob");
		assertEquals(login.getString(R.string.loginincorrect), AppTesting.clickForMessage(login, R.id.buttonContinue));
		assertFalse(AppState.loggedIn);
		assertNull(AppTesting.settings().getString("rk_username", null));
		// Snapshot of the request count; the checks below compare against it to show that no call
		// was made.
		int requests = server.requests;

		// empty password: no server call
		AppTesting.setText(login, R.id.editPass, "  ");
		assertEquals(login.getString(R.string.usernamepasswordempty), AppTesting.clickForMessage(login, R.id.buttonContinue));
		assertEquals(requests, server.requests);

		// no network: a warning, no server call
		ConnectivityManager connectivity = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info, the app sees no connection.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		AppTesting.setText(login, R.id.editPass, "secret1");
		assertEquals(login.getString(R.string.nointernet2), AppTesting.clickForMessage(login, R.id.buttonContinue));
		assertEquals(requests, server.requests);
		assertFalse(login.isFinishing());

		// the lost password row opens its page
		Intent lost = AppTesting.click(login, R.id.layoutLost);
		// The page address ends with the current language.
		String url = "http://www.singalong.example/android/lostpw.php?language=" + AppState.language;
		assertEquals(url, lost.getStringExtra("url"));
		assertEquals(6, lost.getIntExtra("type", 0));
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, lost).setup().get();
		// WebViewActivity makes the WebView the first child of its content view.
		WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(url, shadowOf(webView).getLastLoadedUrl());
	}
}
