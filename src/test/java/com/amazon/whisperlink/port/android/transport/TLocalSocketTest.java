/*
 * Exercises the "unx" internal channel on a platform started over loopback Wi-Fi before each test
 * and stopped after it. One test runs a full auth-service session through a Connection to the
 * local device: a token is issued, checked, listed, revoked and checked again, and a log entry
 * shows which package the service saw. The other uses raw transports from the internal channel
 * factory. It checks that a secure server pairs only with a secure client, that bytes arrive, that
 * both ends read END_OF_FILE after a close, and that closing the server releases a blocked accept.
 */
package com.amazon.whisperlink.port.android.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.amazon.whisperlink.LoopbackWifi;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.AuthDaemonInternalService;
import com.amazon.whisperlink.port.android.AndroidPlatform;
import com.amazon.whisperlink.service.AuthDaemonInternal;
import com.amazon.whisperlink.service.AuthResult;
import com.amazon.whisperlink.service.AuthResultCode;
import com.amazon.whisperlink.service.AuthToken;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Apps on one device reach local services over the "unx" channel (local sockets, here
 * over the host stand-in ShadowLocalSocketImpl).
 */
@RunWith(RobolectricTestRunner.class)
public class TLocalSocketTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Kept for the local device uuid and the internal channel factory.
	 */
	private PlatformCoreManager platform;

	@Before
	public void start() throws Exception {
		// Wi-Fi is connected before the platform starts.
		LoopbackWifi.connect(context);
		platform = AndroidPlatform.start(context);
	}

	@After
	public void stop() {
		// Stops the platform so each test starts from a fresh one.
		AndroidPlatform.stop();
	}

	@Test
	public void appCallsTheAuthServiceOverUnx() throws Exception {
		Description in = AuthDaemonInternalService.SERVICE_DESCRIPTION;
		String self = platform.getLocalDevice().uuid;
		// getLocalDevice(false) targets this device, and the next assertion shows the connection
		// then picks the "unx" channel.
		Connection<AuthDaemonInternal.Iface> connection = new Connection<AuthDaemonInternal.Iface>(
				WhisperLinkUtil.getLocalDevice(false), in, new AuthDaemonInternal.Client.Factory());
		try {
			AuthDaemonInternal.Iface auth = connection.connect();
			assertEquals("unx", connection.getWhisperLinkTransport().getChannel());
			assertTrue(auth.getCurrentAuths().isEmpty());
			AuthToken token = auth.getTokenForInternalRoute(in);
			// Checking the issued token for this device's uuid succeeds with 1337, and the same
			// value is then listed under that uuid.
			assertEquals(new AuthResult(AuthResultCode.SUCCESS, 1337), auth.checkToken(token, in.sid, self, 1));
			assertEquals(Collections.singletonMap(self, 1337), auth.getCurrentAuths());
			assertTrue(auth.revokeToken(self));
			// After revocation the same token finds no record and gives 0.
			assertEquals(new AuthResult(AuthResultCode.NO_AUTHORIZATION_RECORD, 0), auth.checkToken(token, in.sid, self, 1));
			assertTrue(auth.getCurrentAuths().isEmpty());
		} finally {
			// Closing in finally releases the connection even when an assertion above fails.
			connection.close();
		}
		// The service took the caller's package from the local socket's peer.
		boolean seen = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AuthenticationData")) {
			// With |= any matching entry is enough: it must start with the method name and end
			// with ':' plus this app's package name.
			seen |= item.msg.startsWith("getTokenForInternalRoute:") && item.msg.endsWith(":" + context.getPackageName());
		}
		assertTrue(seen);
	}

	/**
	 * readAll fills exactly length bytes or throws, so a short stream shows up as an exception
	 * rather than a partial buffer.
	 */
	private static byte[] read(TTransport transport, int length) throws TTransportException {
		byte[] buf = new byte[length];
		transport.readAll(buf, 0, length);
		return buf;
	}

	/**
	 * Passes only when a one-byte read throws END_OF_FILE; a successful read reaches fail(), and
	 * any other exception type fails the equality check.
	 */
	private static void assertEndOfFile(TTransport transport) {
		try {
			read(transport, 1);
			fail();
		} catch (TTransportException e) {
			assertEquals(TTransportException.END_OF_FILE, e.getType());
		}
	}

	@Test
	public void secureNamesCloseAndReadsAfterClose() throws Exception {
		TInternalCommunicationChannelFactory unx = platform.getInternalChannel();
		// The cast is needed because acceptImpl, used below, is called on TLocalServerSocket; both
		// clients below use the same name and port.
		final TLocalServerSocket server = (TLocalServerSocket) unx.getSecureServerTransport("party.test", 2000);
		try {
			// The secure server is reached only by a secure client.
			try {
				unx.getTransport("party.test", 2000).open();
				fail();
			} catch (TTransportException expected) {
			}
			TTransport client = unx.getSecureTransport("party.test", 2000);
			client.open();
			// Accepted after the client's open has returned, so the pending connection is already
			// there.
			TTransport accepted = server.accept();
			client.write(new byte[] {1, 2, 3});
			client.flush();
			assertArrayEquals(new byte[] {1, 2, 3}, read(accepted, 3));

			// A closed socket, and the peer of one, read END_OF_FILE.
			client.close();
			assertEndOfFile(client);
			assertEndOfFile(accepted);
			accepted.close();

			// Closing the server wakes a pending accept: it gives null or, when it runs ahead of
			// close, the wake-up connection, which is closed already.
			FutureTask<TLocalSocket> pending = new FutureTask<TLocalSocket>(server::acceptImpl);
			Thread accepting = new Thread(pending);
			accepting.start();
			// Polls up to 500 times at 10 ms (about 5 s) until the accepting thread's stack shows
			// it blocked inside ServerSocketChannelImpl.accept. The extra 50 ms sleep makes it
			// less likely that close runs first; if the stack never shows up, the test carries on
			// anyway.
			for (int i = 0; i < 500 && !Arrays.toString(accepting.getStackTrace()).contains("ServerSocketChannelImpl.accept"); i++) {
				Thread.sleep(10);
			}
			Thread.sleep(50);
			server.close();
			// The 5 s timeout turns an accept that is never woken into a TimeoutException.
			TLocalSocket woken = pending.get(5, TimeUnit.SECONDS);
			if (woken != null) {
				assertEndOfFile(woken);
				woken.close();
			}
			try {
				// Once closed, the server refuses accept with NOT_OPEN rather than blocking.
				server.accept();
				fail();
			} catch (TTransportException e) {
				assertEquals(TTransportException.NOT_OPEN, e.getType());
			}
		} finally {
			// The body has already closed the server when it succeeds, so this second close must
			// be harmless.
			server.close();
		}
	}
}
