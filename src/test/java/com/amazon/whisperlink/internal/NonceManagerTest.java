package com.amazon.whisperlink.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.whisperlink.transport.NonceException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NonceManagerTest {
	/**
	 * One day in milliseconds, 86,400,000.
	 */
	private static final long DAY = 24L * 3600 * 1000;
	private final NonceManager manager = new NonceManager();
	/**
	 * One base time for the whole test, so the relative times below stay exact.
	 */
	private final long now = System.currentTimeMillis();

	private long nonce(int increment, long time) {
		return manager.new Nonce(increment, time).serializeNonce();
	}

	private int increment(long nonce) {
		return manager.new Nonce(nonce).increment;
	}

	/** The error level of the NonceException that checkNonce throws; fails when it accepts. */
	private int refused(String device, boolean iCreated, long nonce) {
		try {
			manager.checkNonce(device, iCreated, nonce);
		} catch (NonceException e) {
			return e.getErrorLevel();
		}
		fail("accepted " + manager.new Nonce(nonce));
		return -1;
	}

	@Test
	public void createdNoncesStepAwayFromZeroPerDeviceAndRole() {
		int first = increment(manager.createNonce("a", true));
		// The first created increment lies in 1..65536 and then goes up by 1. Received ones lie in
		// -65536..-1 and go down by 1.
		assertTrue(first >= 1 && first <= 65536);
		assertEquals(first + 1, increment(manager.createNonce("a", true)));
		int received = increment(manager.createNonce("a", false));
		assertTrue(received <= -1 && received >= -65536);
		assertEquals(received - 1, increment(manager.createNonce("a", false)));

		// A nonce seen from the peer that lies ahead of the clock: a new one would be smaller.
		manager.checkNonce("b", false, nonce(5, now + DAY));
		try {
			manager.createNonce("b", true);
			fail();
		} catch (NonceException expected) {
		}
	}

	@Test
	public void checkRefusesWrongSignsReplaysAndOutOfOrderNonces() {
		// The sign must fit the role. A positive nonce is refused when iCreated is true, and a
		// negative one when it is false.
		assertEquals(0, refused("a", true, nonce(3, now)));
		assertEquals(0, refused("a", false, nonce(-3, now)));

		manager.checkNonce("a", false, nonce(10, now - 20000));
		manager.checkNonce("a", false, nonce(11, now - 10000));
		manager.checkNonce("a", false, nonce(20, now));
		// Replaying an older nonce is a hacking attempt.
		assertEquals(2, refused("a", false, nonce(11, now - 10000)));
		// Between two stored nonces in time, the increment must lie between theirs too.
		assertEquals(0, refused("a", false, nonce(30, now - 5000)));
		assertEquals(0, refused("a", false, nonce(9, now - 5000)));
		manager.checkNonce("a", false, nonce(15, now - 5000));
		// Older than every stored nonce, or too far beyond the newest.
		assertEquals(0, refused("a", false, nonce(1, now - 60000)));
		assertEquals(0, refused("a", false, nonce(21, now + 120 * DAY)));

		// Received nonces count down.
		manager.checkNonce("b", true, nonce(-10, now - 10000));
		manager.checkNonce("b", true, nonce(-12, now));
		assertEquals(0, refused("b", true, nonce(-9, now - 5000)));

		// A full table of nonces from one time slot is refused; a later slot pushes that slot out.
		for (int i = 1; i <= NonceManager.MAX_NONCE_ENTRIES; i++) {
			manager.checkNonce("c", false, nonce(i, now));
		}
		// Error level 1 is for a full table, 2 for a replay, and 0 for every other refusal.
		assertEquals(1, refused("c", false, nonce(1000, now)));
		manager.checkNonce("c", false, nonce(1000, now + 10000));
		// The -0 s slot was dropped, so 999 at that time is now older than every stored nonce.
		assertEquals(0, refused("c", false, nonce(999, now)));

		// Forgetting the device forgets its nonces.
		manager.removeNonces("a");
		// The same nonce that was refused as a replay above is now taken.
		manager.checkNonce("a", false, nonce(11, now - 10000));
	}
}
