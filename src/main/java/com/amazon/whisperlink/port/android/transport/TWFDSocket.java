/*
 * Thrift transport that reaches a peer by its Wi-Fi Direct MAC address. open requires Wi-Fi Direct
 * to be enabled and registers a ConnListener with the factory. It then asks for connection info if
 * a connection exists, or asks to connect to the MAC otherwise. It waits up to 20 s on the
 * listener's monitor and then opens a TSocket to the peer IP and port. read, write and flush go to
 * that TSocket. close closes it, asks the platform to remove the P2P group and unregisters the
 * listener.
 */
package com.amazon.whisperlink.port.android.transport;

import android.annotation.TargetApi;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;

import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;

import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Thrift transport over Wi-Fi Direct. Connects to the remote device and
 * wraps a TSocket to its IP address.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class TWFDSocket extends TTransport {

    /**
     * Null until open gets a peer address. While it is null, read returns -1 and write and flush
     * do nothing.
     */
    protected TSocket socket;
    private int port;
    private final int connectTimeout;
    /**
     * Passed to the TSocket created in open.
     */
    private int readTimeout;
    private TWFDSocketFactory factory;
    private String macAddress = null;
    private static final String TAG = "TWFDSocket";
    /**
     * Upper bound in milliseconds on how long open waits for the listener to report a connection.
     */
    private static final int CONNECT_TIMEOUT = 20000;
    private WifiDirectConnectionManager mManager;
    /**
     * Replaced on every open and unregistered from the factory in tearDownSocket.
     */
    private TWFDSocketFactory.ConnListener connectionListener;

    public TWFDSocket() {
        connectTimeout = 0;
    }

    public TWFDSocket(String macAddr, int port, TWFDSocketFactory factory, int connectTimeout,
            int readTimeout) {
        this.port = port;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.macAddress = macAddr;
        this.factory = factory;
        // The connection manager is shared through the factory; its channel and manager are read
        // while holding its lock.
        mManager = factory.getCommunicationManager();
    }

    /**
     * Affects only a socket already open. The value is not stored, so a later open still uses the
     * constructor's readTimeout.
     */
    public void setReadTimeout(int readTimeout) {
        if (socket != null) {
            socket.setTimeout(readTimeout);
        }
    }

    /**
     * Checks whether the socket is connected.
     */
    public boolean isOpen() {
        return ((socket != null) && (socket.isOpen()));
    }

    /**
     * Closes the socket.
     */
    public void close() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
        // The group is removed and the listener unregistered even when no socket was ever opened.
        tearDownSocket();
    }

    protected void tearDownSocket() {
        WifiP2pManager.Channel channel;
        WifiP2pManager manager;
        // Channel and manager are read together under the shared lock so they belong to the same
        // state.
        synchronized (mManager) {
            channel = mManager.getChannel();
            manager = mManager.getManager();
        }
        // Group removal is asynchronous, and its outcome is only logged.
        manager.removeGroup(channel, new WifiP2pManager.ActionListener() {

            @Override
            public void onSuccess() {
                Log.debug(TAG, "removing group success");

            }

            @Override
            public void onFailure(int reason) {
                Log.debug(TAG, "removing group failed");
            }
        });
        if (connectionListener != null) {
            factory.removeConnectedListenner(connectionListener);
        }
    }

    /**
     * Connects the socket, creating a new socket object and setting up the
     * streams.
     */
    public void open() throws TTransportException {
        boolean isEnabled = mManager.isEnabled();
        if (!isEnabled) {
            throw new TTransportException("Wifi Direct is not enabled.");
        }
        // Registered with the factory before the connect request, so that connection callbacks can
        // reach it.
        connectionListener = new TWFDSocketFactory.ConnListener(macAddress, factory.mManager);
        WifiP2pManager.Channel channel;
        WifiP2pManager manager;
        factory.addConnectedListener(connectionListener);
        synchronized (mManager) {
            channel = mManager.getChannel();
            manager = mManager.getManager();
        }
        // An existing connection only needs its info requested; otherwise a connect to the MAC is
        // started, and the listener gets the result either way.
        if (mManager.isConnected()) {
            Log.debug(TAG, "is connected already");
            manager.requestConnectionInfo(channel, connectionListener);
        } else {
            // else need to make a connection.
            Log.debug(TAG, "not conencted, need to make a connection");
            manager.connect(channel,
                    WifiDirectConnectionManager.getConfig(macAddress),
                    connectionListener);
        }
        // The wait is recomputed from a fixed deadline, so wakeups and interrupts do not extend
        // it. Waking after 5000 ms leaves 15000 ms; an interrupt is logged and the wait continues.
        synchronized (connectionListener) {
            long deadline = System.currentTimeMillis() + CONNECT_TIMEOUT;
            long remaining = CONNECT_TIMEOUT;
            while (!connectionListener.isConnected() && remaining > 0) {
                try {
                    connectionListener.wait(remaining);
                } catch (InterruptedException e) {
                    Log.error(TAG, "Interrupted waiting for connect", e);
                }
                remaining = deadline - System.currentTimeMillis();
            }
        }
        // A timeout without a connection becomes a transport exception.
        if (!connectionListener.isConnected()) {
            throw new TTransportException("Failed to connect to remote Wifi Direct device!");
        }
        String ipAddr = connectionListener.getTargetIpAddr();
        Log.debug(TAG, "target Ip address to connect to=" + ipAddr);
        // With an empty address no socket is created, open returns without error and isOpen stays
        // false.
        if (!StringUtil.isEmpty(ipAddr)) {
            socket = new TSocket(ipAddr, port, readTimeout);
        }
        if (socket != null) {
            socket.open();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see org.apache.thrift.transport.TTransport#read(byte[], int, int)
     */
    public int read(byte[] buf, int off, int len) throws TTransportException {
        // Returns -1 when there is no socket.
        int bytes = -1;
        if (socket != null) {
            bytes = socket.read(buf, off, len);
        }
        return bytes;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.apache.thrift.transport.TTransport#write(byte[], int, int)
     */
    public void write(byte[] buf, int off, int len) throws TTransportException {
        if (socket != null) {
            socket.write(buf, off, len);
        }
        return;
    }

    public void flush() throws TTransportException {
        if (socket != null) {
            socket.flush();
        }
    }

}
