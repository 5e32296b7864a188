/*
 * JmDNS first reports a service by name and type only, so serviceAdded asks the JmdnsManager to
 * resolve it, and the result comes back through serviceResolved. That method splits the name,
 * builds the device and description from the TXT record with AndroidMdnsUtil, and stores the
 * device in discovered under the full service name. serviceRemoved looks up that same key, so a
 * service is reported lost only if it resolved into a usable device and the cache has not been
 * cleared since.
 */
package com.amazon.whisperlink.core.android.explorers;

import com.amazon.whisperlink.core.android.explorers.util.AndroidMdnsUtil;
import com.amazon.whisperlink.internal.DescriptionProvider;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.net.Inet4Address;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * Resolves the WhisperLink services JmDNS finds and reports the resolved ones, with an "inet"
 * route to their address and port, to the description provider. The devices found are kept by
 * service name, so a removed service reports its device lost.
 */
public class JmdnsServiceListener implements ServiceListener {
	private static final String TAG = "JmdnsServiceListener";
	private final Explorer explorer;
	private final JmdnsManager jmdnsManager;
	private final DescriptionProvider descriptionProvider;
	/**
	 * A concurrent map, so JmDNS callbacks and clearDiscoveredCache can touch it without a lock.
	 */
	private final Map<String, Device> discovered = new ConcurrentHashMap<String, Device>();

	public JmdnsServiceListener(Explorer explorer, JmdnsManager jmdnsManager, DescriptionProvider descriptionProvider) {
		this.explorer = explorer;
		this.jmdnsManager = jmdnsManager;
		this.descriptionProvider = descriptionProvider;
	}

	@Override
	public void serviceAdded(ServiceEvent event) {
		// An added event has no address or TXT record yet; nothing is reported until the resolve
		// arrives.
		jmdnsManager.resolve(event.getType(), event.getName(), null);
	}

	@Override
	public void serviceRemoved(ServiceEvent event) {
		// remove returns null for a name never resolved, already removed or cleared, so each
		// stored device is reported lost at most once.
		Device device = discovered.remove(event.getName());
		if (device != null) {
			descriptionProvider.deviceLost(explorer, device);
		}
	}

	@Override
	public void serviceResolved(ServiceEvent event) {
		ServiceInfo info = event.getInfo();
		// Pattern.quote is needed because "|" alone is a regex alternation. For example,
		// "sid|uuid|hash|3" splits into four parts: name[0] is the sid and name[1] is the uuid.
		String[] name = info.getName().split(Pattern.quote(AndroidMdnsUtil.NAME_SEPARATOR));
		Inet4Address[] addresses = info.getInet4Addresses();
		// Drops names without a uuid part, services with no IPv4 address, and this device's own
		// announcements.
		if (name.length < 2 || addresses.length == 0 || WhisperLinkUtil.isLocalDevice(name[1])) {
			return;
		}
		Map<String, String> txt = new HashMap<String, String>();
		for (String key : Collections.list(info.getPropertyNames())) {
			txt.put(key, info.getPropertyString(key));
		}
		AndroidMdnsRecord record = new AndroidMdnsRecord(name[0]);
		Route route = new Route();
		// Only the first IPv4 address is used.
		route.setIpv4(addresses[0].getHostAddress());
		route.setUnsecurePort(info.getPort());
		Device device = AndroidMdnsUtil.populateDevice(txt, "inet", route, record);
		Description description = AndroidMdnsUtil.populateService(txt, record);
		if (device == null || description == null) {
			Log.info(TAG, "Unusable text record of " + info.getName());
			return;
		}
		// Stored only after both parses succeed, and the device is reported before its service, as
		// the provider expects.
		discovered.put(info.getName(), device);
		descriptionProvider.deviceFound(explorer, device);
		descriptionProvider.serviceFound(explorer, description, device);
	}

	public void clearDiscoveredCache() {
		// After this, removals of already found services report nothing.
		discovered.clear();
	}
}
