/*
 * Provides Thrift client and server transports over Wi-Fi Direct and turns Wi-Fi Direct connection
 * events into per-peer results. initialize must run first: it creates the
 * WifiDirectConnectionManager, registers the factory as that manager's listener and creates the
 * listener list, which start, stop and the connected callback depend on. Server transports bind
 * port 0 and record the port the OS picks, and getLocalConnInfo places those ports in the local
 * route built from the p2p0 MAC address. When the manager reports a connection, connected reads
 * the group info and completes each registered ConnectedListener with a peer IP or a failure;
 * ConnListener is a waitable listener that holds that result.
 */
package com.amazon.whisperlink.port.android.transport;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.ConnectionInfoListener;
import android.net.wifi.p2p.WifiP2pManager.GroupInfoListener;
import android.os.Build;

import com.amazon.whisperlink.android.util.DeviceUtil;
import com.amazon.whisperlink.android.util.RouteUtil;
import com.amazon.whisperlink.platform.PasswordProvider;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.transport.TCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory.SSLKeys;
import com.amazon.whisperlink.transport.TransportFeatures;
import com.amazon.whisperlink.transport.TransportOptions;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.TransportUtil;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * 
 * An external {@link TCommunicationChannelFactory} to support Wi-Fi Direct connection. It starts {@link WifiDirectConnectionManager} to 
 * set up Wi-Fi Direct P2P connection. The port number for the
 * created server socket will be 0. It means OS will choose the port that is available. 
 */

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class TWFDSocketFactory implements WifiDirectConnectionManager.WFDListener, TExternalCommunicationChannelFactory {

	final public static String COMM_CHANNEL_ID = "wfd";
	private static final String TAG = "TWFDSocketFactory";
	/**
	 * Number of attempts passed to DeviceUtil.getWFDClientIpAddrFromMacAddr when a client IP is
	 * resolved from its MAC address.
	 */
	private static final int RETRIES = 4;
	private static final String CONN_LISTENER = "_ConnListener";
	private static final int PRIORITY = 2;
	public final static String P2P0_INTERFACE = "p2p0";
	public final static String P2P_P2P0_INTERFACE = "p2p-p2p0";	
	/**
	 * Cached local route, built once by getLocalConnInfo; it stays null until a p2p0 interface
	 * with a non-empty MAC address is found.
	 */
	private Route deviceAddress;
	protected WifiDirectConnectionManager mManager;	
	/**
	 * Guards start so that mManager.start runs only once until stop clears the flag; it is read
	 * and written under the mManager lock.
	 */
	private volatile boolean mSocketFactoryStarted = false;
	/**
	 * Listeners waiting for a connection result, keyed by target MAC; every access is made while
	 * holding the factory's monitor.
	 */
	protected List<ConnectedListener> connectedListeners;
	private PasswordProvider serverPasswordProvider;
	/**
	 * Stays -1 until a server transport has been created and its OS-assigned port has been read
	 * back.
	 */
	private int secureServerSocketPort = -1;
	private int serverSocketPort = -1;

	@Override
	public String getCommunicationChannelId() {
		return COMM_CHANNEL_ID;
	}

	public TServerTransport getSecureServerTransport() {
		// Reset before binding so that, if socket creation throws, the field holds -1 and not the
		// port of an earlier socket.
		secureServerSocketPort = -1;
		TServerSocket socket = TransportUtil.getTCPServerSocket(0, 0, null, serverPasswordProvider);		
		secureServerSocketPort = socket.getServerSocket().getLocalPort();
		return socket;
	}

	/**
	 * Binds an unsecured server socket to port 0 and records the port the OS chose, for example
	 * 45123, so the local route can advertise it.
	 */
	public TServerTransport getServerTransport() {
		serverSocketPort = -1;
		TServerSocket socket = TransportUtil.getTCPServerSocket(0);
		serverSocketPort = socket.getServerSocket().getLocalPort();
		return socket;
	}
	
	

	/**
	 * Connects to the peer's secure port taken from the route; the call fails fast when no route
	 * is given.
	 */
	public TTransport getSecureTransport(TransportOptions options) throws TTransportException {
		if (options == null || options.getConnInfo() == null) {
			throw new org.apache.thrift.transport.TTransportException("No transport options specified");
		}

		return getSocket(options.getConnInfo(), options.getConnectTimeout(), options.getReadTimeout(), options.getConnInfo().getSecurePort());
	}

	@Override
	public SSLKeys getPublicKeys(TTransport sslTransport) {
		// Returns keys for certificate authentication. Returns null since, Certificate authentication will not be used for
		// this Factory.
		return null;
	}
		
	public TTransport getTransport(TransportOptions options) throws TTransportException {
		if (options == null || options.getConnInfo() == null) {
			throw new org.apache.thrift.transport.TTransportException("No transport options specified");
		}

		// Same as getSecureTransport, except that it uses the route's unsecure port.
		return getSocket(options.getConnInfo(), options.getConnectTimeout(), options.getReadTimeout(), options.getConnInfo().getUnsecurePort());
	}

	/**
	 * The socket is addressed by the peer's hardware (MAC) address, not by an IP, and receives
	 * this factory as well.
	 */
	private TWFDSocket getSocket(Route conn, int connectTimeout, int readTimeout, int port) {
		Log.debug(TAG, "device route for socket=" + conn);
		return new TWFDSocket(conn.getHardwareAddr(), port, this, connectTimeout, readTimeout);
	}
	
	public Route getLocalConnInfo() {

		// The local route is built from the MAC address of the Wi-Fi Direct interface.
		if (deviceAddress == null) {
			try {
				// Only the first supported interface with a non-empty MAC address is used; if none
				// is found, deviceAddress stays null and the search runs again on the next call.
				for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
					String name = intf.getName();
					if (supportInterface(name)) {
						Log.debug(TAG, "interface name=" + name);
						String externalAddress = DeviceUtil.getMacAddress(intf.getHardwareAddress());
						if (!StringUtil.isEmpty(externalAddress)) {
							deviceAddress = RouteUtil.createRouteWithMacAddr(externalAddress);
							// The ports are copied once, when the route is built. Server
							// transports should therefore exist before the first call; otherwise
							// the cached route keeps -1 for both ports.
							deviceAddress.setSecurePort(secureServerSocketPort);
							deviceAddress.setUnsecurePort(serverSocketPort);
							break;
						}
					}
				}
			} catch (Exception e) {
				Log.error(TAG, "Can't find local address", e);
			}
		}
		return deviceAddress;
	}


	@Override
	public Route getRouteFromConnectionMetadata(String metadata, TTransport transport) {
		// no op
		return null;
	}

	/**
	 * Null listeners and duplicates (by equals) are ignored, so a listener is notified at most
	 * once per callback pass.
	 */
	public synchronized void addConnectedListener(ConnListener listener) {
		if (listener != null && !connectedListeners.contains(listener)) {
			connectedListeners.add(listener);
		}
	}

	public synchronized void removeConnectedListenner(ConnListener listener) {
		connectedListeners.remove(listener);
	}

	@Override
	public void deviceUpdated(WifiP2pDevice device) {
		// no-op
	}


	/**
	 * Delegates to start or stop; start does nothing while the factory is already started, but
	 * stop always reaches the manager.
	 */
	public synchronized void setEnabled(boolean enabled) {
		if (enabled) {
			start();
		} else {
			stop();
		}
	}

	/**
	 * Runs only when a listener is registered. It asks for connection info, then group info, and
	 * completes each listener. Example: listeners for MACs A and B, and this device is a client
	 * whose group owner is A; A receives the owner's IP and B receives connectionFailed.
	 */
	@Override
	public synchronized void connected(boolean isConnected, String ipAddress) {
		if (connectedListeners.size() != 0) {
			final WifiP2pManager manager;
			final Channel channel;
			// Reads the manager and channel under the same lock that start and stop use, so they
			// are not read while the manager is being started or stopped.
			synchronized (mManager) {
				manager = mManager.getManager();
				channel = mManager.getChannel();
			}
			manager.requestConnectionInfo(channel, new ConnectionInfoListener() {

				@Override
				public void onConnectionInfoAvailable(final WifiP2pInfo info) {
					// The group owner's address is the only IP known at this point; on a client
					// device it is the address given to the matching listener.
					if (info.groupFormed) {
						final String ipAddress = info.groupOwnerAddress.getHostAddress();
						Log.debug(TAG, "group owner ip address=" + ipAddress);
						manager.requestGroupInfo(channel, new GroupInfoListener() {

							@Override
							public void onGroupInfoAvailable(WifiP2pGroup group) {
								// A client device can reach only the group owner, so only the
								// listener whose MAC equals the owner's MAC succeeds.
								if (!group.isGroupOwner()) {
									Log.debug(TAG, "current device is not group owner" + ", group owner=" + group.getOwner().deviceAddress);
									String target = group.getOwner().deviceAddress;
									synchronized (TWFDSocketFactory.this) {
										for (ConnectedListener listenner : connectedListeners) {
											if (!StringUtil.isEmpty(target) && target.equals(listenner.getMacAddress())) {
												listenner.connected(ipAddress);
											} else {
												listenner.connectionFailed();
											}
										}
									}
								} else {
									Log.debug(TAG, "current device is group owner");
									// On the group owner, the connected clients' MACs are gathered
									// into a set; a listener succeeds only if its MAC is in that
									// set.
									Set<String> members = new HashSet<String>();
									for (WifiP2pDevice device : group.getClientList()) {
										members.add(device.deviceAddress);
									}
									Log.debug(TAG, "group members=" + members);

									synchronized (TWFDSocketFactory.this) {
										for (ConnectedListener listenner : connectedListeners) {
											if (!members.isEmpty() && members.contains(listenner.getMacAddress())) {
												// The client's IP is not part of the group info, so
												// it is resolved from the MAC address with up to
												// RETRIES attempts.
												String ip = DeviceUtil.getWFDClientIpAddrFromMacAddr(listenner.getMacAddress(), RETRIES);												
												listenner.connected(ip);
											} else {												
												listenner.connectionFailed();
											}
										}
									}
								}
							}

						});
					} else {
						// No group was formed, so every registered listener is failed.
						synchronized (TWFDSocketFactory.this) {
							for (ConnectedListener listenner : connectedListeners) {
								listenner.connectionFailed();
							}
						}
					}
				}

			});
		}
	}

	@Override
	public void peersAvailable(WifiP2pDeviceList peers) {
		// no-op
	}

	@Override
	public void initialize(Object ctx, PasswordProvider serverPasswordProvider) throws InstantiationException {

		// Throws ClassCastException if ctx is not an Android Context.
		Context context = (Context) ctx;

		mManager = new WifiDirectConnectionManager(context);
		mManager.addListener(this);
		// Created after the manager is set up; addConnectedListener and connected use this list,
		// so initialize must be called before them.
		connectedListeners = new ArrayList<ConnectedListener>();
		this.serverPasswordProvider = serverPasswordProvider;
	}

	@Override
	public void start() {
		synchronized (mManager) {
			// mManager must already exist; synchronizing on a null mManager throws
			// NullPointerException, so initialize has to come first.
			if (!mSocketFactoryStarted) {
				mManager.start();
				mSocketFactoryStarted = true;
			}
		}
	}

	@Override
	public void stop() {
		synchronized (mManager) {
			// Unlike start, stop does not check the flag, so each call reaches the manager.
			mManager.stop();
			mSocketFactoryStarted = false;
		}
	}

	public WifiDirectConnectionManager getCommunicationManager() {
		return mManager;
	}

	@Override
	public void onNetworkConnected() {
		start();
	}

	@Override
	public void onNetworkDisconnected() {
		stop();
	}

	@Override
	public boolean isAvailableOnSleep() {
		return false;
	}

	@Override
	public String getConnectionMetadata(Route route) {
		// Not implemented yet
		return null;
	}

	@Override
	public boolean supportInterface(String interfaceName) {
		// Null or empty names return false; only "p2p0" matches, ignoring case.
		return StringUtil.isEmpty(interfaceName) ? false : interfaceName.equalsIgnoreCase(P2P0_INTERFACE);
	}

	@Override
	public boolean isChannelReady() {		
		return false;
	}

	@Override
	public TransportFeatures getTransportFeatures() {
		// Built lazily on first use with priority 2 and then reused; compareTo orders factories by
		// these features.
		if (mFeatures == null) {
			mFeatures = new TransportFeatures();
			mFeatures.setPriority(PRIORITY);
		}
		return mFeatures;
	}

	private TransportFeatures mFeatures;
	@Override
	public int compareTo(TCommunicationChannelFactory commChFact) {
		return this.getTransportFeatures().compareTo(commChFact.getTransportFeatures());
	}
	
	@Override
	public Route parseRoute(String uriString) throws TTransportException {

		throw new TTransportException("Operation not yet implemented");
	}

	@Override
	public String getLocalTransportConnInfo(TTransport transport) throws TTransportException {

		throw new TTransportException("Operation not yet implemented");
	}
	
	@Override
	public boolean isDiscoverable() {
		return true;
	}

	/**
	 * 
	 * An interface to define callback functions for {@link TWFDSocketFactory}
	 */

	interface ConnectedListener {
		void connected(String ipAddress);
		
		void connectionFailed();
		
		String getMacAddress();
		
		String getTargetIpAddr();
	}

	/**
	 * 
	 * An implementation of {@link ActionListener} to detect Wi-Fi Direct connection success and failure
	 */
	public static class ConnListener implements ActionListener, ConnectionInfoListener, GroupInfoListener, ConnectedListener {

		/**
		 * Set by connected or by onGroupInfoAvailable; it is null until a connection to the target
		 * succeeds.
		 */
		private String mTargetIpAddr;
		private final String mTargetMacAddr;	
		/**
		 * Waiters holding this object's monitor are woken through notifyAll each time the result
		 * is settled.
		 */
		private boolean connected;
		private final WifiDirectConnectionManager manager;
		/**
		 * Group owner IP saved in onConnectionInfoAvailable; onGroupInfoAvailable uses it when the
		 * target is the group owner, so the connection info must arrive first.
		 */
		private String mGroupOwnerIpAddr;
		
		public ConnListener(String targetDevice, WifiDirectConnectionManager manager) {
			mTargetMacAddr = targetDevice;
			this.manager = manager;
			connected = false;
			mTargetIpAddr = null;
		}

		/**
		 * It checks if the device is connected successfully or not.
		 * 
		 * @return true if the target device is connected
		 */
		public synchronized boolean isConnected() {
			return connected;
		}

		@Override
		public synchronized void onSuccess() {
			// The connection result is reported through the connection and group info callbacks.
		}

		@Override
		public synchronized void onFailure(int reason) {
			// A failed connect request marks the listener as not connected and wakes any thread
			// waiting on it.
			connected = false;
			notifyAll();
		}	

		@Override
		public synchronized void connected(String ipAddress) {
			// The IP is stored before connected becomes true and before waiters are woken, so a
			// woken thread sees both values.
			mTargetIpAddr = ipAddress;
			connected = true;
			notifyAll();
		}

		@Override
		public synchronized void connectionFailed() {
			connected = false;
			notifyAll();
		}	

		@Override
		public synchronized void onGroupInfoAvailable(WifiP2pGroup group) {
			if (group.isGroupOwner()) {
				Log.debug(TAG, "current device is group owner");
				// The client list is copied before searching. If the target is not found,
				// connected keeps its previous value, but waiters are still woken.
				List<WifiP2pDevice> clientList = new ArrayList<WifiP2pDevice>(group.getClientList());
				for (WifiP2pDevice client : clientList) {
					Log.debug(TAG, "device mac=" + client.deviceAddress);
					if (mTargetMacAddr.equals(client.deviceAddress)) {
						// The IP is looked up from the MAC, with up to RETRIES (4) attempts.
						mTargetIpAddr = DeviceUtil.getWFDClientIpAddrFromMacAddr(mTargetMacAddr, RETRIES);					
						Log.debug(TAG, "found target device=" + mTargetMacAddr + ", target ip address=" + mTargetIpAddr);
						connected = true;
						break;
					}
				}
			} else {
				Log.debug(TAG, "current device is not group owner" + ", target mac=" + mTargetIpAddr + ", group ownerMac="
						+ group.getOwner().deviceAddress);
				// When the group owner is some other device, this returns without notifyAll, so
				// waiters stay blocked until a later callback.
				if (!mTargetMacAddr.equals(group.getOwner().deviceAddress)) {
					return;
				}
				Log.debug(TAG, "target mac is group owner mac=" + mTargetIpAddr);
				// The target is the group owner, so its IP is the owner address saved from the
				// connection info.
				mTargetIpAddr = mGroupOwnerIpAddr;
				connected = true;
			}
			notifyAll();
		}

		@Override
		public String getMacAddress() {
			return mTargetMacAddr;
		}

		@Override
		public void onConnectionInfoAvailable(WifiP2pInfo info) {
			Log.debug(TAG + CONN_LISTENER, "conenctionInfoAvailable: groupOwner=" + info.groupOwnerAddress + "isOwner="
					+ info.isGroupOwner);
			final WifiP2pManager manager;
			final Channel channel;
			// Copies the WifiP2pManager and channel under the manager's lock before making the
			// request.
			synchronized (this.manager) {
				manager = this.manager.getManager();
				channel = this.manager.getChannel();
			}
			synchronized (this) {
				if (info.groupFormed) {				
					// The owner IP is saved first so that onGroupInfoAvailable, which this
					// listener receives next, can use it.
					mGroupOwnerIpAddr = info.groupOwnerAddress.getHostAddress();
					
					/* get group info and try to find out current device is group owner or not. If current device is not group owner,
					 * all the target devices should use group owner ip address */
					manager.requestGroupInfo(channel, this);
				} else {
					// No group was formed, so the listener is marked not connected and waiters are
					// woken.
					connected = false;
					notifyAll();
				}
			}
		}

		/**
		 * Returns null until a successful result has set the target IP.
		 */
		@Override
		public String getTargetIpAddr() {
			return mTargetIpAddr;
		}
	}

}
