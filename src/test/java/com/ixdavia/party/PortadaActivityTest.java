/*
 * Checks that the launch screen's login and signup buttons both start LoginActivity and differ
 * only in the IsRegisterScreen extra. The extra picks the screen's layout: login mode has the
 * lost-password row and no country field, and signup mode has the reverse.
 */
package com.ixdavia.party;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PortadaActivityTest {

	@Test
	public void loginAndSignupButtonsOpenLoginActivityInTheirModes() {
		PortadaActivity portada = Robolectric.buildActivity(PortadaActivity.class).setup().get();

		Intent login = AppTesting.click(portada, R.id.buttonLogin);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// The default is true, so a missing extra fails this check; the signup check uses false as
		// its default for the same reason.
		assertFalse(login.getBooleanExtra("IsRegisterScreen", true));
		LoginActivity loginScreen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		assertNotNull(loginScreen.findViewById(R.id.layoutLost));
		assertNull(loginScreen.findViewById(R.id.editCountry));

		Intent signup = AppTesting.click(portada, R.id.buttonSignup);
		assertEquals(LoginActivity.class.getName(), signup.getComponent().getClassName());
		assertTrue(signup.getBooleanExtra("IsRegisterScreen", false));
		LoginActivity signupScreen = Robolectric.buildActivity(LoginActivity.class, signup).setup().get();
		assertNotNull(signupScreen.findViewById(R.id.editCountry));
		assertNull(signupScreen.findViewById(R.id.layoutLost));
	}
}
