/*
 * Tests the token exchange between two devices over the inet channel's TLS. The first test runs
 * Example in a second JVM as device A; a reader thread collects its output and find matches lines
 * in it. From this process, device B, it then checks through the internal auth service that A's
 * record, token, shared secret and key store agree. The second test points AuthenticationData at a
 * TLS Thrift server run on a thread here, whose answer is set through a one-element array before
 * each call, and checks the exact AuthorizationException message of each refusal. await is the
 * common polling loop, bounded by a deadline.
 */
package com.amazon.whisperlink.port.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.amazon.whisperlink.Example;
import com.amazon.whisperlink.LoopbackWifi;
import com.amazon.whisperlink.core.platform.AuthenticationFeatures;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.AuthDaemonExternalService;
import com.amazon.whisperlink.internal.AuthDaemonInternalService;
import com.amazon.whisperlink.internal.AuthenticationData;
import com.amazon.whisperlink.internal.NonceManager;
import com.amazon.whisperlink.platform.authentication.DeviceAuthenticationRecord;
import com.amazon.whisperlink.service.AuthDaemonExternal;
import com.amazon.whisperlink.service.AuthDaemonInternal;
import com.amazon.whisperlink.service.AuthParameters;
import com.amazon.whisperlink.service.AuthResultCode;
import com.amazon.whisperlink.service.AuthToken;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.ReturnAuthParameters;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.service.Security;
import com.amazon.whisperlink.transport.AuthorizationException;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory.SSLKeys;
import com.amazon.whisperlink.transport.TransportOptions;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.EncryptionUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransport;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Two devices authenticate each other over the inet channel's TLS. This process is device B; device
 * A is a second process running the example, which finds B over mDNS on 127.0.0.1 and gets a token
 * for B's amzn.auth.ex.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationExchangeTest {
	/**
	 * Uuid of the device that startFakePeer poses as; its fingerprint is computed with it.
	 */
	private static final String FAKE_UUID = "fa4e0000000000000000000000000000";

	@After
	public void tearDown() {
		AndroidPlatform.stop();
	}

	@Test
	public void peerProcessAuthenticatesWithThisDevice() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		LoopbackWifi.connect(context);
		PlatformCoreManager platform = AndroidPlatform.start(context);
		// B's uuid, which A's printed token and auth lines name.
		String me = platform.getLocalDevice().uuid;
		// Short: the peer's local socket files are made under it.
		File peerTmp = Files.createTempDirectory("peer").toFile();
		// One deadline for every wait on the peer, the same 60 seconds the peer is told to run.
		long deadline = System.currentTimeMillis() + 60000;
		Process peer = startPeer(peerTmp);
		try {
			StringBuffer output = new StringBuffer();
			// Read on its own thread so output keeps arriving while the test waits; find scans the
			// whole buffer each time.
			readInBackground(peer.getInputStream(), output);
			// Groups: A's uuid, then the hashed secret and nonce of the token A got for B.
			String a = find(output, "This device: Device\\(uuid:(\\w+)", deadline).group(1);
			Matcher printed = find(output, "Token for " + me + ": AuthToken\\(hashedSecret:(\\S+), nonce:(-?\\d+)\\)", deadline);
			// \b on both sides so only B's uuid at exactly level 0 matches.
			find(output, "Authenticated devices \\(uuid=level\\): \\{.*\\b" + me + "=0\\b", deadline);

			Connection<AuthDaemonInternal.Iface> connection = new Connection<AuthDaemonInternal.Iface>(
					WhisperLinkUtil.getLocalDevice(false), AuthDaemonInternalService.SERVICE_DESCRIPTION,
					new AuthDaemonInternal.Client.Factory());
			try {
				AuthDaemonInternal.Iface authDaemon = connection.connect();
				// B lists A at level 0 as well.
				assertEquals(Integer.valueOf(0), authDaemon.getCurrentAuths().get(a));
				// The record reaches storage asynchronously, so it is polled until present.
				DeviceAuthenticationRecord record = await(() -> storedRecords().get(a), deadline);
				// B's stored record for A is flagged as created here.
				assertTrue(record.createdLocally);
				// A's token holds here: made with the shared secret, its nonce from a record A did
				// not create.
				AuthToken token = new AuthToken(printed.group(1), Long.parseLong(printed.group(2)));
				// checkToken returns a Thrift struct, so the result codes are compared by value; 5
				// is the version passed.
				assertEquals(AuthResultCode.SUCCESS.getValue(), authDaemon.checkToken(token, "amzn.auth.ex", a, 5).result.getValue());

				// A token of B for A comes from the record, without a new exchange.
				Device device = await(() -> known(platform, a), deadline);
				// The expected hash is the HMAC over B's and A's uuids, in that order, with the
				// token's nonce and the stored secret as key.
				AuthToken mine = authDaemon.getToken(AuthDaemonExternalService.SERVICE_DESCRIPTION, device, false);
				assertEquals(EncryptionUtil.hmacEncrypt(new String[] {me, a}, mine.nonce, record.secret.getBytes("UTF-8")),
						mine.hashedSecret);
				// The stored secret is unchanged after getToken, so no new exchange replaced it.
				assertEquals(record.secret, storedRecords().get(a).secret);

				// The keys of the two TLS certificates; A's is the one in the key store A made
				// under its files dir, which a later start reads with the same password.
				TExternalCommunicationChannelFactory inet = platform.getExternalChannel("inet");
				// Connects to A's inet route with 10 s timeouts.
				TTransport tls = inet.getSecureTransport(new TransportOptions(device.routes.get("inet"), 10000, 10000));
				SSLKeys keys = inet.getPublicKeys(tls);
				tls.close();
				// Different keys: each side shows its own certificate.
				assertNotEquals(keys.getLocalPublicKey(), keys.getRemotePublicKey());
				File keyStores = await(() -> keyStoresOf(peerTmp), deadline);
				// A's trust store lies beside its key store.
				assertTrue(new File(keyStores, "TrustStore.ks").isFile());
				KeyStore store = KeyStore.getInstance("BKS");
				try (InputStream in = new FileInputStream(new File(keyStores, "KeyStore.ks"))) {
					// The password KeyStoreGenerator gives for this context opens A's store.
					store.load(in, KeyStoreGenerator.getPassword(context).toCharArray());
				}
				assertEquals(keys.getRemotePublicKey(),
						EncryptionUtil.base64Encode(store.getCertificate("wpmain").getPublicKey().getEncoded()));
			} finally {
				connection.close();
			}
		} finally {
			// A plain destroy first, then destroyForcibly if the peer has not ended within 10 s.
			peer.destroy();
			if (!peer.waitFor(10, TimeUnit.SECONDS)) {
				peer.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
			}
			try (Stream<Path> files = Files.walk(peerTmp.toPath())) {
				// Reverse order deletes files before the directories that hold them.
				files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
	}

	@Test
	public void peerWithWrongFingerprintOrSecretIsRefused() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		LoopbackWifi.connect(context);
		PlatformCoreManager platform = AndroidPlatform.start(context);
		// One slot the fake peer's handler reads on each call; the test changes it between calls.
		String[] answer = new String[1];
		TServerSocket fakePeer = startFakePeer(answer);
		try {
			// A separate AuthenticationData, not the one the platform's services use.
			AuthenticationData authData = new AuthenticationData(new NonceManager());
			Device fake = device(FAKE_UUID, fakePeer.getServerSocket().getLocalPort());
			answer[0] = "wrong fingerprint";
			assertRefused(authData, AuthDaemonExternalService.SERVICE_DESCRIPTION, fake, "Invalid secret exchange");
			answer[0] = "wrong guest secret";
			assertRefused(authData, AuthDaemonExternalService.SERVICE_DESCRIPTION, fake, "Illegal returned secret");
			// This device's own secure port: both ends show the same key.
			Device self = device("5e1f0000000000000000000000000000", platform.getLocalDevice().routes.get("inet").getSecurePort());
			assertRefused(authData, AuthDaemonExternalService.SERVICE_DESCRIPTION, self, "Unable to create unique SSL transport");
			// Service level encryption, unlike the channel's, is refused.
			Description encrypted = new Description();
			encrypted.sid = "encrypted";
			encrypted.security = Security.SERVICE_ENCRYPTION.getValue();
			assertRefused(authData, encrypted, fake, "Cannot create SERVICE_ENCRYPTION token in this version.");
			// No refusal left a level behind.
			assertTrue(authData.getCurrentLevels().isEmpty());
		} finally {
			fakePeer.close();
		}
	}

	private static void assertRefused(AuthenticationData authData, Description service, Device device, String message) {
		try {
			authData.getTokenForDevice(service, device, false, null);
			fail("A token despite: " + message);
		} catch (TException e) {
			// A failure on the connection to the peer comes wrapped.
			Throwable refusal = e instanceof AuthorizationException ? e : e.getCause();
			// The refusal's text is the assertion message, so an unexpected exception is shown.
			assertTrue(String.valueOf(refusal), refusal instanceof AuthorizationException);
			assertEquals(message, refusal.getMessage());
		}
	}

	private static Device device(String uuid, int securePort) {
		Route route = new Route();
		route.setIpv4("127.0.0.1");
		route.setSecurePort(securePort);
		Device device = new Device();
		device.uuid = uuid;
		// A device with only an inet route, giving just its address and secure port.
		device.routes = Collections.singletonMap("inet", route);
		return device;
	}

	/**
	 * The example in a second JVM with this one's classpath and Robolectric settings, its temporary
	 * files (and so its files dir) under tmp; it ends by itself after 60 seconds.
	 */
	private static Process startPeer(File tmp) throws IOException {
		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		// Limits the child's JIT to its first tier.
		command.add("-XX:TieredStopAtLevel=1");
		for (String name : System.getProperties().stringPropertyNames()) {
			// Passes on every robolectric.* property and maven.repo.local unchanged.
			if (name.startsWith("robolectric.") || name.equals("maven.repo.local")) {
				command.add("-D" + name + "=" + System.getProperty(name));
			}
		}
		// java.io.tmpdir under tmp puts the child's temporary files, and so its files dir, where
		// keyStoresOf later looks; JUnitCore runs Example as a test class.
		command.addAll(Arrays.asList("-Dexample.seconds=60", "-Djava.io.tmpdir=" + tmp,
				"-cp", System.getProperty("java.class.path"), "org.junit.runner.JUnitCore", Example.class.getName()));
		// Error output is merged into standard output, so one reader sees both.
		return new ProcessBuilder(command).redirectErrorStream(true).start();
	}

	private static void readInBackground(InputStream stream, StringBuffer output) {
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(stream, "UTF-8"))) {
				// Ends when the stream ends, that is when the peer exits; an IOException on a
				// closed stream is ignored.
				for (String line; (line = in.readLine()) != null; ) {
					output.append(line).append('\n');
				}
			} catch (IOException e) {
				// the peer ended
			}
		});
		// A daemon, so a reader still blocked does not keep the JVM alive.
		reader.setDaemon(true);
		reader.start();
	}

	private static Matcher find(StringBuffer output, String regex, long deadline) throws Exception {
		Pattern pattern = Pattern.compile(regex);
		try {
			return await(() -> {
				Matcher matcher = pattern.matcher(output.toString());
				// Searches the whole output from the start on each call and returns the matcher
				// itself so the caller can read its groups.
				return matcher.find() ? matcher : null;
			}, deadline);
		} catch (AssertionError e) {
			// On timeout, the pattern and all output so far replace the plain "Timed out".
			throw new AssertionError("Not printed by the peer: " + regex + "\n" + output);
		}
	}

	private static <T> T await(Callable<T> value, long deadline) throws Exception {
		// The first call comes at once; null means not yet. Example: a value on the third call
		// returns after two 200 ms sleeps. The deadline is asserted before each sleep, and an
		// exception from call ends the wait at once.
		for (T result = value.call(); ; result = value.call()) {
			if (result != null) {
				return result;
			}
			assertTrue("Timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(200);
		}
	}

	private static Map<String, DeviceAuthenticationRecord> storedRecords() {
		// Every stored record from the platform's storage provider, keyed by device uuid.
		return PlatformCoreManager.getPlatform().getFeature(AuthenticationFeatures.class).getAuthDataStorageProvider().getAllEntries();
	}

	private static Device known(PlatformCoreManager platform, String uuid) throws TException {
		// Null while the device is unknown, so await keeps trying.
		for (Device device : platform.getRegistrar().getKnownDevices(null)) {
			if (uuid.equals(device.uuid)) {
				return device;
			}
		}
		return null;
	}

	private static File keyStoresOf(File peerTmp) throws IOException {
		try (Stream<Path> files = Files.walk(peerTmp.toPath())) {
			// The directory of the first KeyStore.ks under files/keystores, or null while A has
			// not written one yet.
			return files.filter(path -> path.endsWith(Paths.get("files", "keystores", "KeyStore.ks")))
					.map(path -> path.getParent().toFile()).findFirst().orElse(null);
		}
	}

	/**
	 * The amzn.auth.ex of a device FAKE_UUID on 127.0.0.1, over TLS with a key of its own. It answers
	 * with a shared secret and the right fingerprint, but the fingerprint is wrong when answer[0] is
	 * "wrong fingerprint", and a guest-level secret it adds is wrong when it is "wrong guest secret".
	 */
	private static TServerSocket startFakePeer(String[] answer) throws Exception {
		AuthDaemonExternal.Processor<AuthDaemonExternal.Iface> processor = new AuthDaemonExternal.Processor<AuthDaemonExternal.Iface>(
				new AuthDaemonExternal.Iface() {
					public ReturnAuthParameters authDevice(AuthParameters params, Device device) throws TException {
						// A fresh NonceManager on each call, so every exchange gets a nonce for
						// the caller's uuid as if none were made before.
						long cnonce = new NonceManager().createNonce(device.uuid, true);
						Map<String, String> levels = new HashMap<String, String>();
						String fingerprint;
						try {
							// HMAC over the caller's uuid and FAKE_UUID with the nonce and
							// "secret" as key, the same form B's check of A's token uses.
							fingerprint = EncryptionUtil.hmacEncrypt(new String[] {device.uuid, FAKE_UUID}, cnonce, "secret".getBytes("UTF-8"));
						} catch (UnsupportedEncodingException e) {
							throw new TException(e);
						}
						if (answer[0].equals("wrong fingerprint")) {
							// The prefix makes the fingerprint fail to match.
							fingerprint = "x" + fingerprint;
						} else {
							// Otherwise an extra level "100" with the value "wrong" is returned;
							// with a right fingerprint, this secret is the one refused.
							levels.put("100", "wrong");
						}
						return new ReturnAuthParameters(levels, cnonce, "secret", fingerprint);
					}
				});
		TServerSocket server = new TServerSocket(ownTlsServerSocket());
		Thread thread = new Thread(() -> {
			// Runs until the test closes the socket in finally; accept then fails with a
			// TException and the loop ends.
			while (!server.getServerSocket().isClosed()) {
				try {
					TTransport client = server.accept();
					TBinaryProtocol protocol = new TBinaryProtocol(client);
					// The client writes a sid before the call; it is read and dropped so the
					// processor sees the call itself.
					protocol.readString(); // the sid
					processor.process(protocol, protocol);
					client.close();
				} catch (TException e) {
					// closed
				}
			}
		});
		// A daemon, so a thread blocked in accept does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
		return server;
	}

	private static SSLServerSocket ownTlsServerSocket() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		X509V3CertificateGenerator certificate = new X509V3CertificateGenerator();
		certificate.setSerialNumber(BigInteger.ONE);
		certificate.setIssuerDN(new X509Name("CN=fake"));
		certificate.setSubjectDN(new X509Name("CN=fake"));
		certificate.setPublicKey(pair.getPublic());
		certificate.setNotBefore(new Date());
		// Valid for one hour from now.
		certificate.setNotAfter(new Date(System.currentTimeMillis() + 3600000));
		certificate.setSignatureAlgorithm("SHA256WithRSA");
		char[] password = "fake".toCharArray();
		KeyStore store = KeyStore.getInstance("JKS");
		store.load(null);
		// Self-signed: issuer and subject are the same, and it is signed with the pair's own
		// private key.
		store.setKeyEntry("fake", pair.getPrivate(), password, new Certificate[] {certificate.generate(pair.getPrivate())});
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		// The key is this fake's own, while trust comes from the platform's
		// SecurityManagerFactory.
		tls.init(keys.getKeyManagers(), SecurityManagerFactory.getInstance().getTrustManagers(), null);
		SSLServerSocket socket = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		// The client shows its certificate, as to the inet channel's server.
		socket.setNeedClientAuth(true);
		return socket;
	}
}
