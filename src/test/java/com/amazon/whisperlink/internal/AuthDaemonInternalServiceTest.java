/*
 * Exercises AuthDaemonInternalService and AuthenticationData inside a platform started for each
 * test on loopback Wi-Fi. Tokens come from getTokenForInternalRoute and are checked with
 * checkToken against this device's uuid, while trusted records are made directly on authData.
 * Records reach storage on a worker thread, so awaitStorage runs before they are read back through
 * a new AuthenticationData, and again before the platform stops.
 */
package com.amazon.whisperlink.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.amazon.whisperlink.LoopbackWifi;
import com.amazon.whisperlink.port.android.AndroidPlatform;
import com.amazon.whisperlink.service.AuthResult;
import com.amazon.whisperlink.service.AuthResultCode;
import com.amazon.whisperlink.service.AuthToken;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.util.ThreadUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app in the platform's process calls the token service directly (no current
 * transport). The start keeps its own service to itself, so the app's service is made over the
 * started platform, as a restart would make it.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthDaemonInternalServiceTest {
	/**
	 * The internal auth service's own description; its sid is the one checkToken accepts here.
	 */
	private static final Description IN = AuthDaemonInternalService.SERVICE_DESCRIPTION;
	/**
	 * Local device uuid, the device the internal-route tokens are for.
	 */
	private String self;
	private AuthenticationData authData;
	private AuthDaemonInternalService service;

	@Before
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		LoopbackWifi.connect(context);
		self = AndroidPlatform.start(context).getLocalDevice().uuid;
		// Made after start, each with its own NonceManager; the service shares this instance, so
		// records created on authData show in its getCurrentAuths.
		authData = new AuthenticationData(new NonceManager());
		service = new AuthDaemonInternalService(authData);
	}

	@After
	public void stop() throws Exception {
		awaitStorage();
		AndroidPlatform.stop();
	}

	/** Waits until the records written so far are in the storage (one worker thread, in order). */
	private static void awaitStorage() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		ThreadUtils.runInWorker(done::countDown);
		// Fails if the queued task has not run within 5 s.
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	private static AuthResult result(AuthResultCode code, int level) {
		return new AuthResult(code, level);
	}

	private static Device device(String uuid) {
		Device device = new Device();
		device.uuid = uuid;
		return device;
	}

	@Test
	public void tokenIsCheckedUntilRevoked() throws Exception {
		assertTrue(service.getCurrentAuths().isEmpty());
		AuthToken token = service.getTokenForInternalRoute(IN);
		// A successful check gives the record's level and lists self in getCurrentAuths.
		assertEquals(result(AuthResultCode.SUCCESS, 1337), service.checkToken(token, IN.sid, self, 1));
		assertEquals(Collections.singletonMap(self, 1337), service.getCurrentAuths());

		// The record is kept: after a restart the same token still checks.
		awaitStorage();
		// New objects that see only what storage holds: the token still checks because the record
		// was read back.
		AuthDaemonInternalService restarted = new AuthDaemonInternalService(new AuthenticationData(new NonceManager()));
		assertEquals(result(AuthResultCode.SUCCESS, 1337), restarted.checkToken(token, IN.sid, self, 1));

		assertTrue(service.revokeToken(self));
		// A second revoke finds no record and returns false.
		assertFalse(service.revokeToken(self));
		// After revoking, the same token fails with NO_AUTHORIZATION_RECORD and level 0.
		assertEquals(result(AuthResultCode.NO_AUTHORIZATION_RECORD, 0), service.checkToken(token, IN.sid, self, 1));
		assertTrue(service.getCurrentAuths().isEmpty());
		awaitStorage();
		assertTrue(new AuthenticationData(new NonceManager()).getCurrentLevels().isEmpty());
	}

	@Test
	public void badTokensFailTheirCheck() throws Exception {
		// A sid no local service has, a version under the service's minimum.
		AuthToken token = service.getTokenForInternalRoute(IN);
		// Both failures come back as UNKNOWN_FAILURE with level 0.
		assertEquals(result(AuthResultCode.UNKNOWN_FAILURE, 0), service.checkToken(token, "amzn.none", self, 1));
		assertEquals(result(AuthResultCode.UNKNOWN_FAILURE, 0),
				service.checkToken(token, AuthDaemonExternalService.SERVICE_DESCRIPTION.sid, self, 4));

		// Only the newest token handed out counts: an older one is refused.
		AuthToken older = service.getTokenForInternalRoute(IN);
		AuthToken newest = service.getTokenForInternalRoute(IN);
		assertEquals(result(AuthResultCode.SUCCESS, 1337), service.checkToken(newest, IN.sid, self, 1));
		assertEquals(result(AuthResultCode.INVALID_NONCE, 0), service.checkToken(older, IN.sid, self, 1));

		// An altered secret revokes the record.
		AuthToken forged = service.getTokenForInternalRoute(IN);
		// Any change to the hash makes it stop matching.
		forged.hashedSecret = "A" + forged.hashedSecret;
		assertEquals(result(AuthResultCode.INVALID_AUTHORIZATION_RECORD, 0), service.checkToken(forged, IN.sid, self, 1));
		// The failed check removed the record itself, not just refused the token.
		assertTrue(service.getCurrentAuths().isEmpty());
	}

	@Test
	public void trustedRecordsAreKeptUntilRevokedByLevel() throws Exception {
		// A null device and a device with a null uuid are both refused with
		// IllegalArgumentException.
		for (Device bad : new Device[] {null, device(null)}) {
			try {
				authData.createTrustedAuthRecord(100, bad);
				fail();
			} catch (IllegalArgumentException expected) {
			}
		}
		try {
			// Level 500 for "guest" is refused, while 100 for the same uuid is accepted below.
			authData.createTrustedAuthRecord(500, device("guest"));
			fail();
		} catch (IllegalArgumentException expected) {
		}
		// A record for this device's own uuid throws nothing but is not listed.
		authData.createTrustedAuthRecord(1337, device(self));
		assertTrue(authData.getCurrentLevels().isEmpty());

		Map<String, Integer> levels = new HashMap<String, Integer>();
		levels.put("guest", 100);
		levels.put("home", 1000);
		levels.put("account", 1337);
		for (Map.Entry<String, Integer> level : levels.entrySet()) {
			authData.createTrustedAuthRecord(level.getValue(), device(level.getKey()));
		}
		assertEquals(levels, service.getCurrentAuths());
		awaitStorage();
		assertEquals(levels, new AuthenticationData(new NonceManager()).getCurrentLevels());

		// Records up to the level are revoked, higher ones kept.
		assertEquals(2, authData.revokeAll(1000));
		assertEquals(Collections.singletonMap("account", 1337), service.getCurrentAuths());
		awaitStorage();
		assertEquals(Collections.singletonMap("account", 1337), new AuthenticationData(new NonceManager()).getCurrentLevels());
	}
}
