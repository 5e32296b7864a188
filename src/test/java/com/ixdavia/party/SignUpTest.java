/*
 * Drives the sign-up and login screens under Robolectric against an in-memory replacement server.
 * Before each test a server is started through AppTesting and seeded with one account, "alice".
 * The launcher activity is then built, and the sign-up screen is opened from the intent that its
 * sign-up button starts. goodSignupThenLogin checks everything a successful registration leaves
 * behind, then logs in with the new account. refusedSignups checks the privacy link, client-side
 * validation, the server's refusals and the per-install registration limit.
 */
package com.ixdavia.party;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ixdavia.common.AppState;
import com.ixdavia.server.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
	ReplacementServer server;
	PortadaActivity portada;

	@Before
	public void setUp() throws Exception {
		server = AppTesting.startServer();
		server.addUser("alice", "alice@mail.example", "secret1");
		// Kept in a field because openSignup clicks its button and the successful test waits for
		// it to finish as well.
		portada = Robolectric.buildActivity(PortadaActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	LoginActivity openSignup() {
		// AppTesting.click returns the intent the click started, so the sign-up LoginActivity gets
		// whatever extras the launcher put on it.
		return Robolectric.buildActivity(LoginActivity.class, AppTesting.click(portada, R.id.buttonSignup)).setup().get();
	}

	static void fill(LoginActivity signup, String username, String email, String password) {
		AppTesting.setText(signup, R.id.editUser, username);
		AppTesting.setText(signup, R.id.editEmail, email);
		AppTesting.setText(signup, R.id.editPass, password);
	}

	@Test
	public void goodSignupThenLogin() throws Exception {
		final LoginActivity signup = openSignup();
		fill(signup, "bob_2", " bob@mail.example", "pw2");
		((SpinnerGeneric) signup.findViewById(R.id.editCountry)).setSelection(2);
		signup.findViewById(R.id.buttonContinue).performClick();
		// Registration runs asynchronously, so the test polls until both the sign-up screen and
		// the launcher have finished.
		AppTesting.waitFor(() -> signup.isFinishing() && portada.isFinishing());

		ReplacementServer.User bob = server.users.get("bob_2");
		assertEquals("bob@mail.example", bob.email);
		// The spinner was set to position 2, and the server must receive country "3".
		assertEquals("3", bob.country);
		assertEquals("en", bob.language);
		assertTrue(AppState.loggedIn);
		assertEquals("bob_2", AppState.username);
		assertEquals("2", AppState.loginType);
		assertEquals(bob.id, AppState.userId);
		SharedPreferences settings = AppTesting.settings();
		assertEquals("bob_2", settings.getString("rk_username", null));
		assertEquals("pw2", settings.getString("rk_password", null));
		assertEquals(bob.id, settings.getString("rk_userid", null));
		// The per-install counter goes from its default 0 to 1.
		assertEquals(1, settings.getInt("numRegistrations", 0));
		assertEquals("[PFX]sign_up[SFX] (LoginActivity)", ShadowLog.getLogsForTag("Analytics").get(0).msg);
		assertEquals("fb_mobile_complete_registration", ShadowLog.getLogsForTag("AppEventsLogger").get(0).msg);
		Intent home = shadowOf(signup).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());

		// the new account logs in
		AppState.loggedIn = false;
		// Clearing the session first means the asserts below can only pass if the login itself
		// filled it in again.
		AppState.username = "";
		// Built with no intent, unlike openSignup, so this is the plain login screen.
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		AppTesting.setText(login, R.id.editUser, "bob_2");
		AppTesting.setText(login, R.id.editPass, "pw2");
		login.findViewById(R.id.buttonContinue).performClick();
		AppTesting.waitFor(() -> login.isFinishing());
		assertTrue(AppState.loggedIn);
		assertEquals("bob_2", AppState.username);
		assertEquals(bob.id, AppState.userId);
	}

	@Test
	public void refusedSignups() throws Exception {
		final LoginActivity signup = openSignup();

		Intent privacy = AppTesting.click(signup, R.id.layoutTextoPrivacy);
		assertEquals("http://www.singalong.example/help/privacy.php?android=1&language=" + AppState.language,
				privacy.getStringExtra("url"));
		assertEquals(4, privacy.getIntExtra("type", 0));

		// invalid input: one message joining every error, no server call
		String longEmail = "a b@" + "x".repeat(54) + ".com";
		// The e-mail is 62 characters long (4 + 54 + 4) and contains a space. Together with "a!"
		// and an empty password, the screen must show five messages joined in this order, with no
		// regko3.
		fill(signup, "a!", longEmail, "");
		assertEquals(signup.getString(R.string.regko1) + signup.getString(R.string.regko2)
				+ signup.getString(R.string.regko4) + signup.getString(R.string.regko5)
				+ signup.getString(R.string.regko6), AppTesting.clickForMessage(signup, R.id.buttonContinue));
		fill(signup, "bob", "bob@mail..example", "pw");
		assertEquals(signup.getString(R.string.regko3), AppTesting.clickForMessage(signup, R.id.buttonContinue));
		// No request reached the server, so both rejections happened on the device.
		assertEquals(0, server.requests);

		// name taken, e-mail taken
		fill(signup, "Alice", "other@mail.example", "pw");
		assertEquals(signup.getString(R.string.usernametaken), AppTesting.clickForMessage(signup, R.id.buttonContinue));
		fill(signup, "carol", "ALICE@mail.example", "pw");
		assertEquals(signup.getString(R.string.emailtaken), AppTesting.clickForMessage(signup, R.id.buttonContinue));
		// Neither refused attempt created an account.
		assertEquals(1, server.users.size());

		// five registrations on this install: the dialog closes, nothing is registered
		AppTesting.settings().edit().putInt("numRegistrations", 5).commit();
		fill(signup, "carol", "carol@mail.example", "pw");
		signup.findViewById(R.id.buttonContinue).performClick();
		// Taken right after the click, so this is the waiting dialog the attempt opened.
		final Dialog waiting = ShadowDialog.getLatestDialog();
		AppTesting.waitFor(() -> !waiting.isShowing());
		assertEquals(1, server.users.size());
		// A refused attempt must not increase the counter.
		assertEquals(5, AppTesting.settings().getInt("numRegistrations", 0));
		assertNull(shadowOf(signup).getNextStartedActivity());
		assertFalse(signup.isFinishing());

		Intent login = AppTesting.click(signup, R.id.buttonLogin);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// Going to login drops the register flag and finishes the sign-up screen.
		assertFalse(login.hasExtra("IsRegisterScreen"));
		assertTrue(signup.isFinishing());
	}
}
