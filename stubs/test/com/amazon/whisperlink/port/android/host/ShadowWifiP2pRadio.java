/*
 * Host stand-in (test only): the Wi-Fi P2P radio, a Robolectric shadow of
 * android.net.wifi.p2p.WifiP2pManager. Robolectric's ShadowWifiP2pManager, kept as the base,
 * handles initialize, connect, requestConnectionInfo and requestGroupInfo; this adds the peer and
 * DNS-SD calls, removeGroup leaves the group, and a run can drop the channel. The peers and the TXT records of other devices come from the run
 * (setPeers, deliverTxtRecord), and the local services the code announces can be read back
 * (getLocalServices). Callbacks run on the looper of the last initialized channel, as the
 * base class does.
 */
package com.amazon.whisperlink.port.android.host;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.ChannelListener;
import android.net.wifi.p2p.WifiP2pManager.DnsSdServiceResponseListener;
import android.net.wifi.p2p.WifiP2pManager.DnsSdTxtRecordListener;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.util.ReflectionHelpers;

@Implements(WifiP2pManager.class)
public class ShadowWifiP2pRadio extends ShadowWifiP2pManager {

	private static Radio radio;

	/**
	 * What the radio holds. Robolectric resets only its own shadows between tests, so a test with
	 * a new application gets a new radio.
	 */
	private static class Radio {
		final Object application = RuntimeEnvironment.getApplication();
		Handler handler;
		ChannelListener channelListener;
		WifiP2pDeviceList peers = new WifiP2pDeviceList();
		DnsSdServiceResponseListener serviceListener;
		DnsSdTxtRecordListener txtListener;
		final List<WifiP2pServiceInfo> localServices = new ArrayList<WifiP2pServiceInfo>();
		final List<WifiP2pServiceRequest> serviceRequests = new ArrayList<WifiP2pServiceRequest>();
	}

	private static synchronized Radio radio() {
		if (radio == null || radio.application != RuntimeEnvironment.getApplication()) {
			radio = new Radio();
		}
		return radio;
	}

	/**
	 * Sets the devices the radio sees; requestPeers answers with them.
	 */
	public static synchronized void setPeers(WifiP2pDeviceList list) {
		radio().peers = new WifiP2pDeviceList(list);
	}

	/**
	 * A peer's DNS-SD answer, e.g. fullDomain "sid._amzn-wplay._tcp.local.": the service response
	 * listener gets the instance name and type, then the TXT record listener gets the record. As on
	 * a device, answers arrive only while the listeners are set and a service request is
	 * outstanding; returns whether it was delivered.
	 */
	public static synchronized boolean deliverTxtRecord(final String fullDomain,
			final Map<String, String> record, final WifiP2pDevice device) {
		Radio r = radio();
		final DnsSdServiceResponseListener servListener = r.serviceListener;
		final DnsSdTxtRecordListener recordListener = r.txtListener;
		if (r.handler == null || recordListener == null || r.serviceRequests.isEmpty()) {
			return false;
		}
		r.handler.post(new Runnable() {
			@Override
			public void run() {
				if (servListener != null) {
					int dot = fullDomain.indexOf('.');
					servListener.onDnsSdServiceAvailable(fullDomain.substring(0, dot),
							fullDomain.substring(dot + 1), device);
				}
				recordListener.onDnsSdTxtRecordAvailable(fullDomain, record, device);
			}
		});
		return true;
	}

	/**
	 * The framework drops the last initialized channel: its listener, if any, hears of it.
	 */
	public static synchronized void disconnectChannel() {
		final ChannelListener listener = radio().channelListener;
		if (listener != null) {
			post(new Runnable() {
				@Override
				public void run() {
					listener.onChannelDisconnected();
				}
			});
		}
	}

	/**
	 * The local DNS-SD services now announced: full domain name to TXT record.
	 */
	public static synchronized Map<String, Map<String, String>> getLocalServices() {
		Map<String, Map<String, String>> services = new LinkedHashMap<String, Map<String, String>>();
		for (WifiP2pServiceInfo info : radio().localServices) {
			// Each query is "bonjour <name, type, version> <data>"; type 0010 with version 01
			// is the TXT record.
			for (String query : info.getSupplicantQueryList()) {
				String[] part = query.split(" ");
				if (part.length == 3 && part[1].endsWith("001001")) {
					services.put(domainName(hex(part[1].substring(0, part[1].length() - 6))),
							txtRecord(hex(part[2])));
				}
			}
		}
		return services;
	}

	@Implementation
	@Override
	protected Channel initialize(Context context, Looper looper, ChannelListener listener) {
		synchronized (ShadowWifiP2pRadio.class) {
			radio().handler = new Handler(looper);
			radio().channelListener = listener;
		}
		return super.initialize(context, looper, listener);
	}

	/**
	 * The channel is ignored, and the answer is whatever setPeers gave, even an empty list. On a
	 * device the list comes from peer discovery.
	 */
	@Implementation
	protected void requestPeers(Channel channel, final PeerListListener listener) {
		final WifiP2pDeviceList list;
		synchronized (ShadowWifiP2pRadio.class) {
			list = new WifiP2pDeviceList(radio().peers);
		}
		post(new Runnable() {
			@Override
			public void run() {
				listener.onPeersAvailable(list);
			}
		});
	}

	/**
	 * Leaves the group: afterwards the channel has no group info and its connection info tells
	 * of no group.
	 */
	@Implementation
	@Override
	protected void removeGroup(Channel channel, ActionListener listener) {
		setGroupInfo(channel, null);
		setConnectionInfo(channel, new WifiP2pInfo());
		super.removeGroup(channel, listener);
	}

	@Implementation
	protected void setDnsSdResponseListeners(Channel channel,
			DnsSdServiceResponseListener servListener, DnsSdTxtRecordListener recordListener) {
		synchronized (ShadowWifiP2pRadio.class) {
			radio().serviceListener = servListener;
			radio().txtListener = recordListener;
		}
	}

	@Implementation
	protected void addLocalService(Channel channel, WifiP2pServiceInfo info, ActionListener listener) {
		synchronized (ShadowWifiP2pRadio.class) {
			radio().localServices.add(info);
		}
		succeed(listener);
	}

	@Implementation
	protected void removeLocalService(Channel channel, WifiP2pServiceInfo info,
			ActionListener listener) {
		synchronized (ShadowWifiP2pRadio.class) {
			radio().localServices.remove(info);
		}
		succeed(listener);
	}

	@Implementation
	protected void clearLocalServices(Channel channel, ActionListener listener) {
		synchronized (ShadowWifiP2pRadio.class) {
			radio().localServices.clear();
		}
		succeed(listener);
	}

	@Implementation
	protected void addServiceRequest(Channel channel, WifiP2pServiceRequest request,
			ActionListener listener) {
		synchronized (ShadowWifiP2pRadio.class) {
			radio().serviceRequests.add(request);
		}
		succeed(listener);
	}

	@Implementation
	protected void removeServiceRequest(Channel channel, WifiP2pServiceRequest request,
			ActionListener listener) {
		synchronized (ShadowWifiP2pRadio.class) {
			radio().serviceRequests.remove(request);
		}
		succeed(listener);
	}

	@Implementation
	protected void clearServiceRequests(Channel channel, ActionListener listener) {
		synchronized (ShadowWifiP2pRadio.class) {
			radio().serviceRequests.clear();
		}
		succeed(listener);
	}

	/**
	 * This reports success but searches for nothing. Service answers come only from
	 * deliverTxtRecord, whereas on a device discovery queries nearby peers.
	 */
	@Implementation
	protected void discoverServices(Channel channel, ActionListener listener) {
		succeed(listener);
	}

	private static void succeed(final ActionListener listener) {
		if (listener != null) {
			post(new Runnable() {
				@Override
				public void run() {
					listener.onSuccess();
				}
			});
		}
	}

	private static synchronized void post(Runnable callback) {
		radio().handler.post(callback);
	}

	private static byte[] hex(String s) {
		byte[] bytes = new byte[s.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/**
	 * Reads a DNS name of length-prefixed labels that may end in a pointer into the fixed packet
	 * WifiP2pDnsSdServiceInfo compresses against.
	 */
	private static String domainName(byte[] b) {
		Map<String, String> packet = ReflectionHelpers.getStaticField(WifiP2pDnsSdServiceInfo.class,
				"sVmPacket");
		StringBuilder name = new StringBuilder();
		int i = 0;
		while (i < b.length && b[i] != 0) {
			int len = b[i] & 0xff;
			if ((len & 0xc0) == 0xc0) {
				String pointer = String.format("%02x%02x", len, b[i + 1] & 0xff);
				for (Map.Entry<String, String> entry : packet.entrySet()) {
					if (entry.getValue().equalsIgnoreCase(pointer)) {
						name.append(entry.getKey());
					}
				}
				break;
			}
			name.append(new String(b, i + 1, len, StandardCharsets.UTF_8)).append('.');
			i += len + 1;
		}
		return name.toString();
	}

	/**
	 * Reads TXT data: length-prefixed "key=value" strings.
	 */
	private static Map<String, String> txtRecord(byte[] b) {
		Map<String, String> record = new HashMap<String, String>();
		int i = 0;
		while (i < b.length) {
			int len = b[i] & 0xff;
			String entry = new String(b, i + 1, len, StandardCharsets.UTF_8);
			int eq = entry.indexOf('=');
			if (eq > 0) {
				record.put(entry.substring(0, eq), entry.substring(eq + 1));
			}
			i += len + 1;
		}
		return record;
	}
}
