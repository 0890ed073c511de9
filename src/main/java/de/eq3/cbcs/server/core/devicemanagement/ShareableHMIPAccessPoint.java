package de.eq3.cbcs.server.core.devicemanagement;

import io.vertx.core.shareddata.Shareable;

import java.util.HashMap;
import java.util.Map;

/**
 * An access point with its devices, kept in the shared access point map.
 */
public class ShareableHMIPAccessPoint implements Shareable
{
	private final String id;
	/**
	 * Keyed by device ID; getDevices returns this map itself, so changes through it affect the
	 * access point.
	 */
	private final Map<String, ShareableHMIPDevice> devices = new HashMap<>();

	public ShareableHMIPAccessPoint(final String id)
	{
		this.id = id;
	}

	public String getID()
	{
		return this.id;
	}

	/**
	 * Keeps the device under its ID, replacing one of the same ID.
	 * 
	 * @param device Device of this access point.
	 */
	public void addDevice(final ShareableHMIPDevice device)
	{
		this.devices.put(device.getID(), device);
	}

	public Map<String, ShareableHMIPDevice> getDevices()
	{
		return this.devices;
	}
}
