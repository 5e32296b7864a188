package com.amazon.whisperlink.core.platform;

import com.amazon.whisperlink.internal.RegistrarService;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The running WhisperLink platform: this application's id, the local device, the channels, the
 * registrar and the services hosted here.
 */
public class PlatformCoreManager extends PlatformManager {
	private final String appId;
	private final Device localDevice;
	/**
	 * Volatile so a channel set on one thread is seen by readers on others without locking.
	 */
	private volatile TInternalCommunicationChannelFactory internalChannel;
	/**
	 * Keyed by channel id. Adding a channel whose id is already present replaces the earlier one.
	 */
	private final Map<String, TExternalCommunicationChannelFactory> externalChannels = new ConcurrentHashMap<String, TExternalCommunicationChannelFactory>();
	private volatile RegistrarService registrar;
	/**
	 * Copy-on-write, so snapshot copies can be taken while services are added or removed on other
	 * threads.
	 */
	private final List<Description> localServices = new CopyOnWriteArrayList<Description>();

	public PlatformCoreManager(String appId, Device localDevice) {
		this.appId = appId;
		this.localDevice = localDevice;
	}

	/**
	 * The running platform, or null when none is set or it is not a PlatformCoreManager.
	 */
	public static PlatformCoreManager getPlatformManager() {
		PlatformManager manager = PlatformManager.getPlatformManager();
		// Also null when the running platform is some other PlatformManager.
		return manager instanceof PlatformCoreManager ? (PlatformCoreManager) manager : null;
	}

	/**
	 * Same result as getPlatformManager.
	 */
	public static PlatformCoreManager getPlatform() {
		return getPlatformManager();
	}

	public String getAppId() {
		return appId;
	}

	/**
	 * The local device itself (not a copy); its routes are filled in as the channels open.
	 */
	public Device getLocalDevice() {
		return localDevice;
	}

	public TInternalCommunicationChannelFactory getInternalChannel() {
		return internalChannel;
	}

	public void setInternalChannel(TInternalCommunicationChannelFactory channel) {
		internalChannel = channel;
	}

	public void addExternalChannel(TExternalCommunicationChannelFactory channel) {
		externalChannels.put(channel.getCommunicationChannelId(), channel);
	}

	/**
	 * The external channel with this id, or null.
	 */
	public TExternalCommunicationChannelFactory getExternalChannel(String id) {
		return externalChannels.get(id);
	}

	public List<TExternalCommunicationChannelFactory> getExternalChannels() {
		// A new list each call; changing it does not change the registered channels.
		return new ArrayList<TExternalCommunicationChannelFactory>(externalChannels.values());
	}

	/**
	 * The registrar, or null before one is set.
	 */
	public RegistrarService getRegistrar() {
		return registrar;
	}

	public void setRegistrar(RegistrarService registrar) {
		this.registrar = registrar;
	}

	public void addLocalService(Description description) {
		localServices.add(description);
	}

	public void removeLocalService(Description description) {
		localServices.remove(description);
	}

	/**
	 * The services hosted in this process.
	 */
	public List<Description> getLocalServices() {
		// A new list each call; changing it does not change the hosted services.
		return new ArrayList<Description>(localServices);
	}
}
