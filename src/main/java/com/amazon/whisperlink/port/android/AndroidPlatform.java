/*
 * All state is static, and start, stop and onNetworkChange are synchronized on the class, so they
 * never interleave. start builds in a fixed order: the platform object, its features, the
 * channels, the registrar, the server, the routes read from the running channels, the explorers,
 * and last the network receiver. If the server fails to start, stop undoes what exists and the
 * exception is rethrown. stop tears down the receiver, the explorers, the server and the channels,
 * in that order, then clears the static platform so a later start builds everything anew.
 */
package com.amazon.whisperlink.port.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;

import com.amazon.whisperlink.android.util.DeviceUtil;
import com.amazon.whisperlink.core.android.explorers.AndroidWifiP2pExplorer;
import com.amazon.whisperlink.core.android.explorers.JmdnsExplorer;
import com.amazon.whisperlink.core.android.explorers.util.NetworkUtil;
import com.amazon.whisperlink.core.platform.AuthDataStorageProvider;
import com.amazon.whisperlink.core.platform.AuthenticationFeatures;
import com.amazon.whisperlink.core.platform.DefaultSystemService;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.AuthDaemonExternalService;
import com.amazon.whisperlink.internal.AuthDaemonInternalService;
import com.amazon.whisperlink.internal.AuthenticationData;
import com.amazon.whisperlink.internal.DeviceRegistrar;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.internal.NonceManager;
import com.amazon.whisperlink.platform.AccountInfoProvider;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.port.android.feature.AndroidApplicationContext;
import com.amazon.whisperlink.port.android.transport.TInetSocketFactory;
import com.amazon.whisperlink.port.android.transport.TLocalSocketFactory;
import com.amazon.whisperlink.port.android.transport.TWFDSocketFactory;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory;
import com.amazon.whisperlink.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.thrift.transport.TTransportException;

/**
 * Starts the WhisperLink platform on an Android context, one per process, and stops it. The start
 * sets up the features (the context, authentication with records in SharedPreferences and no
 * account), the channels ("unx"; "inet" when there is a Wi-Fi or Ethernet address; "wfd" where
 * Wi-Fi P2P exists), the local device (its uuid kept in SharedPreferences, its routes from the
 * channels), the two authentication services on a WPServer, the registrar, and the explorers
 * (mDNS; Wi-Fi P2P with "wfd"), which announce the device and search. While it runs, network
 * changes are handed on: Wi-Fi P2P on or off to the "wfd" channel, Wi-Fi or Ethernet connected or
 * not to the explorers of "inet".
 */
public class AndroidPlatform {
	private static final String TAG = "AndroidPlatform";
	private static final String PREFERENCES = "whisperlink";
	private static final String AUTH_PREFERENCES = "whisperlink.auth";
	private static final String UUID_KEY = "uuid";

	private static PlatformCoreManager platform;
	private static WPServer server;
	private static final List<Explorer> explorers = new ArrayList<Explorer>();
	private static BroadcastReceiver networkReceiver;

	private AndroidPlatform() {
	}

	/**
	 * Starts the platform, or gives the one running.
	 */
	public static synchronized PlatformCoreManager start(Context context) throws TTransportException {
		// Repeat calls return the same instance without touching the context passed in.
		if (platform != null) {
			return platform;
		}
		// The same application context object is later used by stop to unregister the receiver,
		// through the AndroidApplicationContext feature.
		final Context app = context.getApplicationContext();
		Device device = new Device();
		// The uuid is read from SharedPreferences, so it stays the same across runs.
		device.uuid = getUuid(app);
		device.friendlyName = Build.MODEL;
		// Starts empty and is filled only after the server has started.
		device.routes = new HashMap<String, Route>();
		// This must be assigned before addChannel runs, because addChannel adds to the static
		// platform field.
		platform = new PlatformCoreManager(app.getPackageName(), device);
		platform.addFeature(AndroidApplicationContext.class, new AndroidApplicationContext() {
			@Override
			public Context getAndroidContext() {
				return app;
			}
		});
		// Each is made once, and every call to the feature's getters returns the same one.
		final AccountInfoProvider accounts = new NoAccountInfoProvider();
		final AuthDataStorageProvider storage = new PreferencesAuthDataStorageProvider(app, AUTH_PREFERENCES);
		platform.addFeature(AuthenticationFeatures.class, new AuthenticationFeatures() {
			@Override
			public AccountInfoProvider getAccountInfoProvider() {
				return accounts;
			}

			@Override
			public AuthDataStorageProvider getAuthDataStorageProvider() {
				return storage;
			}
		});
		// Published before anything can fail; a failed server start clears it again through stop.
		PlatformManager.setPlatformManager(platform);

		platform.setInternalChannel(new TLocalSocketFactory());
		// The "inet" channel is considered only once, here; a later network change does not add it
		// to this run.
		if (DeviceUtil.getLocalWlanOrEthernetIPAddress() != null) {
			addChannel(new TInetSocketFactory(), app);
		}
		// The "wfd" channel is considered only when the system gives a Wi-Fi P2P service.
		if (app.getSystemService(Context.WIFI_P2P_SERVICE) != null) {
			addChannel(new TWFDSocketFactory(), app);
		}
		DeviceRegistrar registrar = new DeviceRegistrar();
		platform.setRegistrar(registrar);

		AuthenticationData authData = new AuthenticationData(new NonceManager());
		// Both authentication services share one AuthenticationData, and with it one NonceManager.
		server = new WPServer(Arrays.<DefaultSystemService>asList(new AuthDaemonExternalService(authData), new AuthDaemonInternalService(authData)));
		try {
			server.start();
		} catch (TTransportException e) {
			// At this point there are no explorers and no receiver, so stop only stops the server
			// and the channels and clears the platform.
			stop();
			throw e;
		}
		// Routes are read after the server has started, because the inet channel gives no route
		// until its server socket exists; a channel that gives null gets no entry.
		for (TExternalCommunicationChannelFactory channel : platform.getExternalChannels()) {
			Route route = channel.getLocalConnInfo();
			if (route != null) {
				// Routes are keyed by channel id, for example "inet".
				device.routes.put(channel.getCommunicationChannelId(), route);
			}
		}

		explorers.add(new JmdnsExplorer(app));
		// The P2P explorer exists only when the "wfd" channel survived addChannel.
		if (platform.getExternalChannel(TWFDSocketFactory.COMM_CHANNEL_ID) != null) {
			explorers.add(new AndroidWifiP2pExplorer());
		}
		for (Explorer explorer : explorers) {
			// Starting announces the local device.
			explorer.start(registrar, registrar, null);
			explorer.search(true);
		}
		// Made after everything else is running; its callbacks wait on the class lock while start
		// or stop holds it.
		networkReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onNetworkChange(context, intent);
			}
		};
		IntentFilter filter = new IntentFilter(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		app.registerReceiver(networkReceiver, filter);
		Log.info(TAG, "Started device " + device);
		return platform;
	}

	/**
	 * Example: the first run makes a random 36-character UUID string, removes its 4 dashes to get
	 * 32 characters, and stores that; later runs read the same value back.
	 */
	private static String getUuid(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String uuid = preferences.getString(UUID_KEY, null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString().replace("-", "");
			// commit writes synchronously, so the uuid is stored before start goes on.
			preferences.edit().putString(UUID_KEY, uuid).commit();
		}
		return uuid;
	}

	/**
	 * Adds the channel when it initializes and starts, else leaves it out.
	 */
	private static void addChannel(TExternalCommunicationChannelFactory channel, Context context) {
		try {
			// Every channel gets the application context and no password provider.
			channel.initialize(context, null);
			channel.start();
			platform.addExternalChannel(channel);
		} catch (InstantiationException | RuntimeException e) {
			Log.warning(TAG, "Channel " + channel.getCommunicationChannelId() + " left out", e);
		}
	}

	private static synchronized void onNetworkChange(Context context, Intent intent) {
		// Broadcasts that arrive after stop are ignored.
		if (platform == null) {
			return;
		}
		if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(intent.getAction())) {
			TExternalCommunicationChannelFactory wfd = platform.getExternalChannel(TWFDSocketFactory.COMM_CHANNEL_ID);
			// Without a "wfd" channel there is nothing to tell.
			if (wfd == null) {
				return;
			}
			// A missing extra defaults to disabled, so it counts as off.
			if (intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED) == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
				wfd.onNetworkConnected();
			} else {
				wfd.onNetworkDisconnected();
			}
			return;
		}
		// Any other action, that is a connectivity change, is read from the current Wi-Fi or
		// Ethernet state, not from the intent.
		boolean connected = NetworkUtil.isWifiOrEthernetConnected(context);
		for (Explorer explorer : explorers) {
			// Only explorers that list "inet" among their transport identifiers are told.
			if (Arrays.asList(explorer.getAssociatedTransportIdentifiers()).contains(TInetSocketFactory.COMM_CHANNEL_ID)) {
				if (connected) {
					explorer.onNetworkConnected(TInetSocketFactory.COMM_CHANNEL_ID);
				} else {
					explorer.onNetworkDisconnected(TInetSocketFactory.COMM_CHANNEL_ID);
				}
			}
		}
	}

	/**
	 * Stops handing on network changes, stops the explorers, the server and the channels, and
	 * clears the platform.
	 */
	public static synchronized void stop() {
		// Calling stop with no running platform does nothing, so it may be called more than once.
		if (platform == null) {
			return;
		}
		// The receiver is null when start failed at server.start, before it was registered.
		if (networkReceiver != null) {
			platform.getFeature(AndroidApplicationContext.class).getAndroidContext().unregisterReceiver(networkReceiver);
			networkReceiver = null;
		}
		for (Explorer explorer : explorers) {
			explorer.stop(true);
		}
		// Cleared so that a later start does not find the old explorers in the static list.
		explorers.clear();
		if (server != null) {
			server.stop();
			server = null;
		}
		// The channels are stopped after the server.
		for (TExternalCommunicationChannelFactory channel : platform.getExternalChannels()) {
			channel.stop();
		}
		PlatformManager.setPlatformManager(null);
		platform = null;
	}
}
