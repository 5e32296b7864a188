/*
 * Host stand-in (test only): a Robolectric shadow of android.net.LocalSocketImpl, the engine of
 * LocalServerSocket and LocalSocket, over Java's UNIX-domain socket channels. Robolectric cannot
 * create local sockets ("socket not created"). Android names live in the abstract namespace of
 * one device; here one JVM is one device, and each name is a socket file in a folder of its own.
 */
package com.amazon.whisperlink.port.android.host;

import android.net.Credentials;
import android.net.LocalSocketAddress;
import android.os.Process;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketOptions;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowLocalSocketImpl {

	// System property holding this JVM's socket folder, shared by every Robolectric sandbox.
	private static final String FOLDER_PROPERTY = "localsocket.folder";

	private ServerSocketChannel server;
	private SocketChannel channel;
	private Path boundPath;
	// Selectors of the threads now waiting, woken by close.
	private final Set<Selector> waiting = new HashSet<Selector>();
	private volatile boolean closed;
	// SO_TIMEOUT in milliseconds, 0 meaning wait without limit, as on Android.
	private volatile int timeout;
	private InputStream in;
	private OutputStream out;

	@Implementation
	protected void create(int sockType) throws IOException {
		// The channel is opened by bind or connect, which know whether it serves or connects.
	}

	@Implementation
	protected void bind(LocalSocketAddress endpoint) throws IOException {
		Path path = pathOf(endpoint);
		ServerSocketChannel ch = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
		try {
			ch.bind(UnixDomainSocketAddress.of(path));
		} catch (IOException e) {
			ch.close();
			throw e;
		}
		path.toFile().deleteOnExit();
		server = ch;
		boundPath = path;
	}

	@Implementation
	protected void listen(int backlog) throws IOException {
		// bind has already started listening.
		if (server == null) {
			throw new IOException("socket not created");
		}
	}

	@Implementation
	protected void accept(@ClassName("android.net.LocalSocketImpl") Object s) throws IOException {
		if (server == null) {
			throw new IOException("socket not created");
		}
		// A blocking accept takes a connection as it arrives, so one made just before close is
		// still returned; close wakes it with an exception.
		SocketChannel accepted;
		try {
			accepted = server.accept();
		} catch (ClosedChannelException e) {
			throw new IOException("socket closed", e);
		}
		ShadowLocalSocketImpl other = Shadow.extract(s);
		other.attach(accepted);
	}

	@Implementation
	protected void connect(LocalSocketAddress address, int connectTimeout) throws IOException {
		if (closed) {
			throw new IOException("socket not created");
		}
		SocketChannel ch = SocketChannel.open(StandardProtocolFamily.UNIX);
		try {
			ch.connect(UnixDomainSocketAddress.of(pathOf(address)));
		} catch (IOException e) {
			ch.close();
			throw new IOException("Connection refused", e);
		}
		attach(ch);
	}

	private void attach(SocketChannel ch) throws IOException {
		ch.configureBlocking(false);
		channel = ch;
	}

	@Implementation
	protected InputStream getInputStream() throws IOException {
		if (channel == null) {
			throw new IOException("socket not created");
		}
		synchronized (this) {
			if (in == null) {
				in = new InputStream() {
					@Override
					public int read() throws IOException {
						byte[] b = new byte[1];
						return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
					}

					@Override
					public int read(byte[] b, int off, int len) throws IOException {
						return readChannel(ByteBuffer.wrap(b, off, len));
					}

					@Override
					public void close() throws IOException {
						ShadowLocalSocketImpl.this.close();
					}
				};
			}
			return in;
		}
	}

	@Implementation
	protected OutputStream getOutputStream() throws IOException {
		if (channel == null) {
			throw new IOException("socket not created");
		}
		synchronized (this) {
			if (out == null) {
				out = new OutputStream() {
					@Override
					public void write(int b) throws IOException {
						write(new byte[] {(byte) b}, 0, 1);
					}

					@Override
					public void write(byte[] b, int off, int len) throws IOException {
						writeChannel(ByteBuffer.wrap(b, off, len));
					}

					@Override
					public void close() throws IOException {
						ShadowLocalSocketImpl.this.close();
					}
				};
			}
			return out;
		}
	}

	private int readChannel(ByteBuffer buf) throws IOException {
		while (true) {
			int n;
			try {
				n = channel.read(buf);
			} catch (ClosedChannelException e) {
				throw new IOException("socket closed", e);
			}
			if (n != 0 || !buf.hasRemaining()) {
				return n;
			}
			await(SelectionKey.OP_READ);
		}
	}

	private void writeChannel(ByteBuffer buf) throws IOException {
		while (buf.hasRemaining()) {
			try {
				if (channel.write(buf) > 0) {
					continue;
				}
			} catch (ClosedChannelException e) {
				throw new IOException("socket closed", e);
			}
			await(SelectionKey.OP_WRITE);
		}
	}

	/**
	 * Waits until the channel is ready for the operation. A thread interrupt does not end the wait,
	 * as on Android; a timeout ends it with "Try again" (EAGAIN), a close with "socket closed".
	 */
	private void await(int op) throws IOException {
		int millis = timeout;
		long deadline = System.currentTimeMillis() + millis;
		boolean interrupted = false;
		Selector sel = Selector.open();
		try {
			synchronized (this) {
				if (closed) {
					throw new IOException("socket closed");
				}
				waiting.add(sel);
			}
			channel.register(sel, op);
			while (true) {
				interrupted |= Thread.interrupted();
				long wait = 0;
				if (millis > 0) {
					wait = deadline - System.currentTimeMillis();
					if (wait <= 0) {
						throw new IOException("Try again");
					}
				}
				if (sel.select(wait) > 0) {
					return;
				}
				if (closed) {
					throw new IOException("socket closed");
				}
			}
		} catch (ClosedChannelException | ClosedSelectorException e) {
			throw new IOException("socket closed", e);
		} finally {
			synchronized (this) {
				waiting.remove(sel);
			}
			sel.close();
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}
	}

	@Implementation
	protected void close() throws IOException {
		synchronized (this) {
			if (closed) {
				return;
			}
			closed = true;
			for (Selector sel : waiting) {
				sel.wakeup();
			}
		}
		if (channel != null) {
			channel.close();
		}
		if (server != null) {
			server.close();
			Files.deleteIfExists(boundPath);
		}
	}

	@Implementation
	protected void shutdownInput() throws IOException {
		if (channel == null) {
			throw new IOException("socket not created");
		}
		channel.shutdownInput();
	}

	@Implementation
	protected void shutdownOutput() throws IOException {
		if (channel == null) {
			throw new IOException("socket not created");
		}
		channel.shutdownOutput();
	}

	@Implementation
	protected Object getOption(int optID) throws IOException {
		if (closed) {
			throw new IOException("socket not created");
		}
		switch (optID) {
			case SocketOptions.SO_TIMEOUT:
				return timeout;
			case SocketOptions.SO_SNDBUF:
				return channel == null ? 0 : channel.getOption(StandardSocketOptions.SO_SNDBUF);
			case SocketOptions.SO_RCVBUF:
				return channel == null ? 0 : channel.getOption(StandardSocketOptions.SO_RCVBUF);
			default:
				throw new IOException("Unknown option: " + optID);
		}
	}

	@Implementation
	protected void setOption(int optID, Object value) throws IOException {
		if (closed) {
			throw new IOException("socket not created");
		}
		switch (optID) {
			case SocketOptions.SO_TIMEOUT:
				timeout = (Integer) value;
				break;
			// Before bind or connect there is no channel, so buffer sizes set then are dropped,
			// and getOption gives 0. On Android, create has already opened the socket, so these
			// apply.
			case SocketOptions.SO_SNDBUF:
				if (channel != null) {
					channel.setOption(StandardSocketOptions.SO_SNDBUF, (Integer) value);
				}
				break;
			case SocketOptions.SO_RCVBUF:
				if (channel != null) {
					channel.setOption(StandardSocketOptions.SO_RCVBUF, (Integer) value);
				}
				break;
			default:
				throw new IOException("Unknown option: " + optID);
		}
	}

	/**
	 * Both ends of a local socket run in this process, so the peer is this process: its pid, and
	 * the app's uid, which is also an app's group id.
	 */
	@Implementation
	protected Credentials getPeerCredentials() throws IOException {
		if (channel == null) {
			throw new IOException("socket not created");
		}
		return new Credentials(Process.myPid(), Process.myUid(), Process.myUid());
	}

	private static Path pathOf(LocalSocketAddress address) throws IOException {
		// A name-based UUID keeps any name a valid and short file name.
		String file = UUID.nameUUIDFromBytes((address.getNamespace() + "/" + address.getName())
				.getBytes(StandardCharsets.UTF_8)).toString();
		return folder().resolve(file);
	}

	private static Path folder() throws IOException {
		synchronized (System.getProperties()) {
			String folder = System.getProperty(FOLDER_PROPERTY);
			if (folder == null) {
				File dir = Files.createTempDirectory("ls").toFile();
				dir.deleteOnExit();
				folder = dir.getPath();
				System.setProperty(FOLDER_PROPERTY, folder);
			}
			return Paths.get(folder);
		}
	}
}
