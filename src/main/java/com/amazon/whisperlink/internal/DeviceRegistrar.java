/*
 * Three maps keyed by uuid are kept in step: devices holds merged copies, explorers holds the
 * identifiers of the explorers that found each device, and services holds descriptions by sid.
 * deviceFound fills the first two, serviceFound accepts only devices already present, and
 * deviceLost drops all three together. Every method that reads or changes these maps holds the
 * lock on this object. The local device comes from WhisperLinkUtil and its services from
 * PlatformCoreManager, and hashServiceMap is filled only by addSelfToHashServiceMap.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The platform's registrar and discovery store: the devices the explorers find, by uuid, with the
 * explorers that found them and their services; and the public services of the local device. A
 * device found by several explorers keeps the routes of each, and is gone when the last of them
 * loses it.
 */
public class DeviceRegistrar implements RegistrarService, DescriptionProvider, DiscoveryStore {
	private static final String TAG = "DeviceRegistrar";

	private final Map<String, Device> devices = new HashMap<String, Device>();
	/**
	 * A device stays known while any identifier remains in its set.
	 */
	private final Map<String, Set<String>> explorers = new HashMap<String, Set<String>>();
	/**
	 * A second serviceFound with the same sid replaces the first.
	 */
	private final Map<String, Map<String, Description>> services = new HashMap<String, Map<String, Description>>();
	/** The public services of a device, by the snapshot hash it announces. */
	private final Map<String, List<Description>> hashServiceMap = new HashMap<String, List<Description>>();

	@Override
	public DiscoveryStore getDiscoveryStore() {
		return this;
	}

	@Override
	public synchronized void deviceFound(Explorer explorer, Device device) {
		// Devices without a uuid and the local device are never stored.
		if (device == null || device.uuid == null || WhisperLinkUtil.isLocalDevice(device)) {
			return;
		}
		Device known = devices.get(device.uuid);
		Device found = copy(device);
		// Known routes are taken first, then the new ones over them, so a channel reported again
		// gets its new route and the others stay. For example, known {inet:A, bt:B} plus found
		// {inet:C} gives {inet:C, bt:B}.
		if (known != null && known.routes != null) {
			Map<String, Route> routes = new HashMap<String, Route>(known.routes);
			routes.putAll(found.routes);
			found.routes = routes;
		}
		devices.put(device.uuid, found);
		Set<String> foundBy = explorers.get(device.uuid);
		if (foundBy == null) {
			foundBy = new HashSet<String>();
			explorers.put(device.uuid, foundBy);
		}
		foundBy.add(explorer.getExplorerIdentifier());
		Log.debug(TAG, "Device found by " + explorer.getExplorerIdentifier() + ": " + found);
	}

	@Override
	public synchronized void deviceLost(Explorer explorer, Device device) {
		Device known = device == null ? null : devices.get(device.uuid);
		if (known == null) {
			return;
		}
		// The explorer's channels lose their routes; for example, the mDNS explorer removes
		// "inet".
		for (String channel : explorer.getAssociatedTransportIdentifiers()) {
			known.routes.remove(channel);
		}
		// Never null here, since devices and explorers gain and lose a uuid together.
		Set<String> foundBy = explorers.get(device.uuid);
		foundBy.remove(explorer.getExplorerIdentifier());
		// The device and its services go when no explorer still has it or no route is left.
		if (foundBy.isEmpty() || known.routes.isEmpty()) {
			devices.remove(device.uuid);
			explorers.remove(device.uuid);
			services.remove(device.uuid);
		}
		Log.debug(TAG, "Device lost by " + explorer.getExplorerIdentifier() + ": " + device.uuid);
	}

	@Override
	public synchronized void serviceFound(Explorer explorer, Description description, Device device) {
		// Services of a device not yet found are dropped, so the device must be reported first.
		if (device == null || !devices.containsKey(device.uuid)) {
			return;
		}
		Map<String, Description> found = services.get(device.uuid);
		if (found == null) {
			found = new HashMap<String, Description>();
			services.put(device.uuid, found);
		}
		found.put(description.sid, description);
	}

	@Override
	public void searchComplete(Explorer explorer) {
		Log.debug(TAG, "Search complete: " + explorer.getExplorerIdentifier());
	}

	/**
	 * The known devices, the local one first, that match the filter (its sid among their services,
	 * its device's uuid); a null filter matches all. Each is a copy.
	 */
	@Override
	public synchronized List<Device> getKnownDevices(DescriptionFilter filter) {
		List<Device> known = new ArrayList<Device>();
		Device local = WhisperLinkUtil.getLocalDevice(true);
		if (local != null && matches(filter, local, localServices(false))) {
			known.add(local);
		}
		for (Device device : devices.values()) {
			Map<String, Description> found = services.get(device.uuid);
			// A device with no services matches only a filter without a sid.
			if (matches(filter, device, found == null ? new ArrayList<Description>() : found.values())) {
				known.add(copy(device));
			}
		}
		return known;
	}

	private static boolean matches(DescriptionFilter filter, Device device, Iterable<Description> deviceServices) {
		if (filter == null) {
			return true;
		}
		// The uuid is checked first, then the sid; a filter with neither matches every device.
		if (filter.device != null && filter.device.uuid != null && !filter.device.uuid.equals(device.uuid)) {
			return false;
		}
		if (filter.sid == null) {
			return true;
		}
		for (Description description : deviceServices) {
			if (filter.sid.equals(description.sid)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The application serving a local service: this platform's; null for a sid not served here.
	 */
	@Override
	public String getAppId(String sid) {
		PlatformCoreManager platform = PlatformCoreManager.getPlatform();
		// With no platform the list is empty, so platform is never dereferenced while null.
		for (Description description : localServices(false)) {
			if (description.sid.equals(sid)) {
				return platform.getAppId();
			}
		}
		return null;
	}

	@Override
	public List<Description> getPublicServicesOnLocalDevice() {
		return localServices(true);
	}

	private static List<Description> localServices(boolean publicOnly) {
		List<Description> local = new ArrayList<Description>();
		PlatformCoreManager platform = PlatformCoreManager.getPlatform();
		if (platform != null) {
			for (Description description : platform.getLocalServices()) {
				// publicOnly leaves out AccessLevel.LOCAL services.
				if (!publicOnly || description.accessLevel != AccessLevel.LOCAL.getValue()) {
					local.add(description);
				}
			}
		}
		return local;
	}

	@Override
	public void disableAllDevices(Explorer explorer) {
		List<Device> found = new ArrayList<Device>();
		// Devices are collected under the lock, and deviceLost takes the lock again for each one;
		// a device lost in between is found missing and skipped.
		synchronized (this) {
			for (Map.Entry<String, Set<String>> entry : explorers.entrySet()) {
				if (entry.getValue().contains(explorer.getExplorerIdentifier())) {
					found.add(devices.get(entry.getKey()));
				}
			}
		}
		for (Device device : found) {
			deviceLost(explorer, device);
		}
	}

	/**
	 * 8 hex digits of the sids and versions of the public local services, which change when they
	 * change.
	 */
	@Override
	public String getLocalSnapshotHash() {
		// The TreeMap sorts by sid, so the hash does not depend on list order. For example, {a=1,
		// b=2} is hashed as a string and printed as eight hex digits, with a negative hash printed
		// in two's complement; for a repeated sid the last version counts.
		Map<String, Short> versions = new TreeMap<String, Short>();
		for (Description description : getPublicServicesOnLocalDevice()) {
			versions.put(description.sid, Short.valueOf(description.getVersion()));
		}
		return String.format("%08x", Integer.valueOf(versions.toString().hashCode()));
	}

	@Override
	public synchronized void addSelfToHashServiceMap() {
		// Entries for earlier hashes are kept.
		hashServiceMap.put(getLocalSnapshotHash(), getPublicServicesOnLocalDevice());
	}

	private static Device copy(Device device) {
		Device copy = new Device(device);
		// Stored copies always have a routes map, so deviceFound and deviceLost use it without
		// null checks.
		if (copy.routes == null) {
			copy.routes = new HashMap<String, Route>();
		}
		return copy;
	}
}
