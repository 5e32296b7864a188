/*
 * Wraps an Android LocalServerSocket bound to a service name as a Thrift server transport. The
 * constructor creates the bound socket. acceptImpl blocks in accept and wraps each accepted
 * LocalSocket in a server-side TLocalSocket that carries the client timeout. close, and interrupt
 * through it, first connect a throwaway client so a blocked accept returns, then close the server
 * socket and clear the field. After that, acceptImpl either returns null for the connection that
 * woke it or throws NOT_OPEN on later calls.
 */
package com.amazon.whisperlink.port.android.transport;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.amazon.whisperlink.util.Log;

import java.io.IOException;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Android implementation of the thrift ServerSocket.
 * Creates instances of LocalSocket
 */
public class TLocalServerSocket extends TServerTransport {

    // Tag for Logging purposes
    private static final String TAG = "TLocalServerSocket";

    /**
     * Set only by the constructor and cleared by close; acceptImpl treats null as a closed server.
     */
    private LocalServerSocket serverSocket_ = null;

    /**
     * Handed to every accepted TLocalSocket, which divides it by its 500 ms block to get a retry
     * count.
     */
    private int clientTimeout_ = 0;

    public TLocalServerSocket(final String servicename, int clientTimeout)
            throws TTransportException {
        super();
        Log.debug(TAG, "creating server socket");

        if (servicename == null) {
            throw new NullPointerException("service name cannot be null.");
        }

        clientTimeout_ = clientTimeout;

        try {
            serverSocket_ = new LocalServerSocket(servicename);
        } catch (IOException ioe) {
            serverSocket_ = null;
            ioe.printStackTrace();
            throw new TTransportException("Could not create ServerSocket on '"
                    + servicename + "'.");
        }
    }

    /**
     * Nothing to do here, because the constructor already created the listening socket.
     */
    public void listen() {
    }

    // Connects to the server socket first so that a pending accept returns,
    // then closes the server socket
    public void close() {
        if (serverSocket_ != null) {
            try {
                LocalSocketAddress addrs = serverSocket_.getLocalSocketAddress();
                LocalSocket temp = new LocalSocket();
                temp.connect(addrs);
                temp.close();
                if(null != serverSocket_){
                    serverSocket_.close();
                } else{
                    Log.error(TAG, "Server socket interrupted, server socket is null");
                }
            } catch (IOException e) {
                Log.error(TAG, "Could not close server socket.", e);
            } finally {
               // Cleared even when closing fails, so a second close does nothing and acceptImpl
               // sees the server as closed.
               serverSocket_ = null;
            }
        }
    }

    @Override
    public void interrupt() {
        // Interrupting and closing are the same operation, so a blocked accept is woken by the
        // throwaway connection in close.
        this.close();
    }

    protected TLocalSocket acceptImpl() throws TTransportException {
        // A local copy, so the name lookup after accept still works if close clears the field
        // meanwhile.
        LocalServerSocket server = serverSocket_;
        if (server == null) {
            throw new TTransportException(TTransportException.NOT_OPEN,
                    "No underlying server socket.");
        }
        try {
            LocalSocket ret = server.accept();
            if (null == serverSocket_) {
                // The server socket was closed while waiting for a connection.
                return null;
            }
            // The three-argument constructor marks the socket as server side, so its streams are
            // set up and it is open on return.
            return new TLocalSocket(server.getLocalSocketAddress().getName(), ret, clientTimeout_);
        } catch (IOException iox) {
            throw new TTransportException(iox);
        }
    }
}
