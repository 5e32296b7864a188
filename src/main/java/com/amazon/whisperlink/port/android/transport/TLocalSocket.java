/*
 * Thrift transport over an Android LocalSocket in two roles. A client is created with a service
 * name and connected by open. A server side wraps a socket that is already accepted and sets up
 * its streams in the constructor. init gives the socket a 500 ms timeout, and read and write retry
 * an IOException whose message is "Try again" until numReads retries are used up, so the overall
 * timeout is roughly numReads times 500 ms. close clears the open flag, flushes, closes the
 * streams and then the socket.
 */
package com.amazon.whisperlink.port.android.transport;

import android.content.pm.PackageManager;
import android.net.Credentials;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.port.android.feature.AndroidApplicationContext;
import com.amazon.whisperlink.util.Log;

import java.io.IOException;

import org.apache.thrift.transport.TIOStreamTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Android implementation of the thrift Socket. Creates instances of
 * LocalSocket
 */
public class TLocalSocket extends TIOStreamTransport {

    // Tag for Logging purposes
    private static final String TAG = "TLocalSocket";

    protected LocalSocket socket_;

    /**
     * Retry limit derived from the timeout by integer division: 2000 ms gives 4, 1200 ms gives 2.
     * A timeout under 500 ms gives 0, which places no limit on retries.
     */
    protected int numReads;

    /**
     * Local socket name that a client connects to in open; for accepted sockets it is the server's
     * name.
     */
    protected String service;

    /**
     * True only for sockets made by the two-argument constructor. It decides whether the streams
     * are set up now or in open.
     */
    protected boolean isClient;

    /**
     * Volatile so that isOpen and read on another thread see the false written by close.
     */
    private volatile boolean open;

    // Socket timeout in milliseconds. A read or write that times out is
    // retried until the overall timeout is used up.
    public final static int DEFAULT_TIMEOUT_BLOCK = 500;

    private final static int SEND_BUFFER_SIZE = 64 * 1024;

    private final static int RECEIVE_BUFFER_SIZE = 64 * 1024;

    /**
     * Creates a client socket for the given server. The socket is connected
     * by open().
     *
     * @throws TTransportException if there is an error setting up the streams
     */
    public TLocalSocket(String server, int timeout) throws TTransportException {
        this(server, new LocalSocket(), timeout, true);
    }

    /**
     * Constructor that takes an already created socket.
     *
     * @param server Server socket Name.
     * @param socket Already created socket object
     * @throws TTransportException if there is an error setting up the streams
     */
    public TLocalSocket(String server, LocalSocket socket, int timeout) throws TTransportException {
        this(server, socket, timeout, false);
    }

    public TLocalSocket(String server, LocalSocket socket, int timeout,
            boolean isClient) throws TTransportException {
        socket_ = socket;
        // Example: a 1200 ms timeout gives numReads 2, so a read may wait through three 500 ms
        // blocks, about 1.5 s, before failing.
        numReads = timeout / DEFAULT_TIMEOUT_BLOCK;
        this.service = server;
        this.isClient = isClient;
        // An accepted socket is already connected, so it is configured and marked open at once.
        if (!isClient) {
            init();
            open = true;
        } else {
            open = false;
        }
    }

    /**
     * A failure to set the timeout or buffers is only logged. A failure to get the streams closes
     * the socket and throws NOT_OPEN.
     */
    private void init() throws TTransportException {
        try {
            socket_.setSoTimeout(DEFAULT_TIMEOUT_BLOCK);
            socket_.setSendBufferSize(SEND_BUFFER_SIZE);
            socket_.setReceiveBufferSize(RECEIVE_BUFFER_SIZE);
        } catch (IOException iox) {
            Log.warning(TAG, "Could not configure socket.", iox);
        }

        try {
            inputStream_ = socket_.getInputStream();
            outputStream_ = socket_.getOutputStream();
        } catch (IOException iox) {
            close();
            throw new TTransportException(TTransportException.NOT_OPEN, iox);
        }
    }

    /**
     * Checks whether the socket is connected.
     */
    public boolean isOpen() {
        return open;
    }

    /**
     * Connects the socket and sets up the streams.
     */
    public void open() throws TTransportException {
        // A second open fails with ALREADY_OPEN rather than reconnecting.
        if (open) {
            throw new TTransportException(TTransportException.ALREADY_OPEN,
                    "Socket already connected.");
        }
        try {
            LocalSocketAddress addrs = new LocalSocketAddress(service);
            socket_.connect(addrs);
            // The open flag follows the real connection state; if the socket is not connected it
            // is closed and NOT_OPEN is thrown.
            open = socket_.isConnected();

            if (!open) {
                close();
                throw new TTransportException(TTransportException.NOT_OPEN,
                        "Unable to connect to client socket");
            }

            // The streams and timeout are taken only after the connect succeeds.
            init();

        } catch (IOException iox) {
            close();
            throw new TTransportException(TTransportException.NOT_OPEN, iox);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see org.apache.thrift.transport.TTransport#read(byte[], int, int)
     */
    public int read(byte[] buf, int off, int len) throws TTransportException {
        // With no stream, a socket that is not open reports END_OF_FILE, and one still marked open
        // reports NOT_OPEN.
        if (inputStream_ == null) {
            if (!open)
                throw new TTransportException(TTransportException.END_OF_FILE, "Socket was closed already");

            throw new TTransportException(TTransportException.NOT_OPEN,
                    "Cannot read from null inputStream");
        }

        // Counts failed attempts that were retried.
        int numTries = 0;

        while (true) {
            try {
                // Return immediately on success; throw on EOF.
                int bytesRead = inputStream_.read(buf, off, len);
                if (bytesRead < 0) {
                    throw new TTransportException(TTransportException.END_OF_FILE);
                }

                return bytesRead;

            } catch (IOException iox) {
                // Only a "Try again" message is retried, and only while retries remain. With
                // numReads 4, failures at counts 0 to 3 are retried and the fifth failure throws.
                // Any other IOException ends the read as END_OF_FILE.
                if (((0 != numReads) && (numTries >= numReads))
                        || !(iox.getMessage().trim().equals("Try again"))) {
                    Log.debug(TAG, "EOF reached after reading " + numReads
                            + " times.");

                    throw new TTransportException(TTransportException.END_OF_FILE,
                            iox.getMessage(), iox);
                }
            } catch (NullPointerException e) {
                Log.error(TAG, "TLocalSocket is closed, and input stream is null");
                throw new TTransportException(TTransportException.END_OF_FILE);
            }

            numTries++;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see org.apache.thrift.transport.TTransport#write(byte[], int, int)
     */
    public void write(byte[] buf, int off, int len) {
        try {
            if (outputStream_ == null) {
                throw new TTransportException(TTransportException.NOT_OPEN,
                        "Cannot write to null outputStream");
            }

            int numTries = 0;
            while (true) {
                try {
                    // Return immediately on success.
                    outputStream_.write(buf, off, len);
                    return;
                } catch (IOException iox) {
                    // Same retry rule as read, but the message is compared without trimming.
                    // Exhausted retries or any other error throw NOT_OPEN, which is passed on
                    // unchecked.
                    if (((0 != numReads) && (numTries >= numReads))
                            || !(iox.getMessage().equals("Try again"))) {
                        throw new TTransportException(TTransportException.NOT_OPEN, iox);
                    }
                } catch (NullPointerException e) {
                    Log.error(TAG, "TLocalSocket is closed, and output stream is null");
                    throw new TTransportException(TTransportException.NOT_OPEN);
                }

                numTries++;
            }
        } catch (TTransportException tx) {
            // write declares no checked exceptions, so the exception is passed on unchanged
            throw TLocalSocket.<RuntimeException>throwUnchecked(tx);
        }
    }

    /**
     * Closes the socket.
     */
    public void close() {
        // Cleared first so other threads see the socket as closed while it is being torn down.
        open = false;
        try {
            if (outputStream_ != null) {
                flush();
            }
        } catch (Exception e2) {
            // A TTransportException from flush is only logged; any other exception passes on.
            if (!(e2 instanceof TTransportException)) {
                throw (RuntimeException) e2;
            }
            Log.warning(TAG, "Failed to flush stream", e2);
        }

        // Closes the input and output streams before the socket itself.
        super.close();

        if (socket_ != null) {
            try {
                socket_.close();
            } catch (IOException iox) {
                Log.warning(TAG, "Could not close socket.", iox);
            }
        }
    }

    /**
     * Maps the peer's process uid from the socket credentials to a package name through the
     * application's PackageManager. It returns null when no package matches or any step throws.
     */
    public String getPeerAppId() {
        try {
            PackageManager packageManager = PlatformManager.getPlatformManager().
                    getFeature(AndroidApplicationContext.class).getAndroidContext().
                    getPackageManager();
            Credentials credentials = socket_.getPeerCredentials();
            String[] packageNames = packageManager.getPackagesForUid(credentials.getUid());
            if (packageNames != null && packageNames.length > 0) {
                // A uid can own several packages; only the first listed is returned.
                return packageNames[0];
            } else {
                Log.error(TAG, "Unable to get peer package name on LocalSocket");
            }
        } catch (Exception e) {
            Log.error(TAG, "Unable to get peer credentials or name for uid on LocalSocket", e);
        }
        return null;
    }

    /**
     * The unchecked cast to T is erased, so a checked exception is thrown from a method that
     * declares none. The RuntimeException return type only lets callers write throw; the method
     * never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
