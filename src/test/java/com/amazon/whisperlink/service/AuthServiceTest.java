/*
 * Runs a Thrift AuthService processor on a loopback socket in a background thread and calls it
 * from a client over TBinaryProtocol. connect opens the server socket, starts a thread that
 * accepts one connection and processes calls until process returns false or the socket fails, then
 * opens the client transport. close shuts the client and the server socket and checks the thread
 * ends. The stub service records the device and description it receives and returns a fixed
 * result, so a test can check both the reply and what reached the service.
 */
package com.amazon.whisperlink.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AuthServiceTest {
	/**
	 * The stub returns this same object on every call; equals on the reply checks that the whole
	 * struct was written and read back intact.
	 */
	private final AuthResult answer = new AuthResult(AuthResultCode.NOT_AUTHORIZED, 2);
	/**
	 * Set inside the stub on the server thread before the reply is written, so both are set once
	 * authorize returns on the client.
	 */
	private Device seenDevice;
	private Description seenDescription;
	private ServerSocket serverSocket;
	private Thread server;
	private TSocket transport;
	private TProtocol protocol;

	@Before
	public void connect() throws Exception {
		AuthService.Iface iface = (device, description) -> {
			seenDevice = device;
			seenDescription = description;
			return answer;
		};
		// Port 0 lets the OS pick a free port, which is read back with getLocalPort; the socket is
		// bound to loopback only, with a backlog of 1.
		serverSocket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		server = new Thread(() -> {
			// Accepts a single connection; try-with-resources closes it when the loop ends.
			try (Socket socket = serverSocket.accept()) {
				TProtocol serverProtocol = new TBinaryProtocol(new TSocket(socket));
				AuthService.Processor<AuthService.Iface> processor = new AuthService.Processor<AuthService.Iface>(iface);
				// Each process call handles one message, so the loop serves every call on the
				// connection until it returns false or a read fails once the client hangs up.
				while (processor.process(serverProtocol, serverProtocol)) {
				}
			} catch (Exception closed) {
				// the client hung up
			}
		});
		server.start();
		// The 5000 ms timeout makes a stuck server fail the test instead of blocking it forever.
		transport = new TSocket("127.0.0.1", serverSocket.getLocalPort(), 5000);
		transport.open();
		protocol = new TBinaryProtocol(transport);
	}

	@After
	public void close() throws Exception {
		// Closing the client first makes the server's read fail and end its loop; closing
		// serverSocket also unblocks accept if no connection was ever made.
		transport.close();
		serverSocket.close();
		server.join(5000);
		// join waits at most 5 s, so this catches a server thread that never stopped.
		assertFalse(server.isAlive());
	}

	@Test
	public void authorizeReturnsTheServiceResult() {
		Device device = new Device();
		device.uuid = "device-1";
		device.friendlyName = "Phone";
		Description description = new Description();
		description.sid = "party.service";

		// The factory builds a client that uses the test protocol for both input and output.
		AuthResult result = new AuthService.Client.Factory().getClient(protocol).authorize(device, description);

		assertEquals(answer, result);
		assertEquals(device, seenDevice);
		assertEquals(description, seenDescription);
	}

	@Test
	public void unknownMethodIsAnsweredWithUnknownMethod() throws Exception {
		// The call is written by hand so that a method the client lacks can be sent; seqid 7 lets
		// the test match the reply to this call.
		protocol.writeMessageBegin(new TMessage("revoke", TMessageType.CALL, 7));
		protocol.writeStructBegin(new TStruct("revoke_args"));
		protocol.writeFieldBegin(new TField("id", TType.STRING, (short) 1));
		protocol.writeString("device-1");
		protocol.writeFieldEnd();
		protocol.writeFieldStop();
		protocol.writeStructEnd();
		protocol.writeMessageEnd();
		transport.flush();

		// The processor answers with an EXCEPTION message whose body is a TApplicationException
		// struct, read here.
		TMessage reply = protocol.readMessageBegin();
		TApplicationException x = TApplicationException.read(protocol);
		protocol.readMessageEnd();

		assertEquals(TMessageType.EXCEPTION, reply.type);
		assertEquals(7, reply.seqid);
		assertEquals(TApplicationException.UNKNOWN_METHOD, x.getType());
		assertEquals("Invalid method name: 'revoke'", x.getMessage());
		// The unknown call's arguments were skipped, so the connection still serves calls.
		assertEquals(answer, new AuthService.Client.Factory().getClient(protocol).authorize(new Device(), new Description()));
	}
}
