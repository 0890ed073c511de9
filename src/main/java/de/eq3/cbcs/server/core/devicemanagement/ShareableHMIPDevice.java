/*
 * Represents a device bound to one access point and one device type. Its channel list is built
 * once at construction from the type's channel descriptions. ID, access point and type are fixed,
 * the list itself is handed out by getChannels and can be changed through it, and the config
 * pending flag is the one field with a setter.
 */
package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicedescription.ChannelDescription;
import de.eq3.cbcs.devicedescription.DeviceDescription;
import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicemanagement.Channel;

import io.vertx.core.shareddata.Shareable;

import java.util.ArrayList;
import java.util.List;

/**
 * A device of an access point, with one channel per channel description of its type.
 */
public class ShareableHMIPDevice implements Shareable
{
	private final String id;
	private final ShareableHMIPAccessPoint accessPoint;
	private final DeviceType deviceType;
	private final List<Channel> channels = new ArrayList<>();
	private boolean deviceConfigPending;

	public ShareableHMIPDevice(final String id, final ShareableHMIPAccessPoint accessPoint, final DeviceType deviceType)
	{
		this.id = id;
		this.accessPoint = accessPoint;
		this.deviceType = deviceType;

		// Only the number of descriptions matters here: each one yields an empty Channel, so a
		// type with three descriptions gives channels 0 to 2.
		for (final ChannelDescription channelDescription : deviceType.getDeviceDescription().getChannelDescriptionList())
		{
			this.channels.add(new Channel());
		}
	}

	public String getID()
	{
		return this.id;
	}

	public ShareableHMIPAccessPoint getAccessPoint()
	{
		return this.accessPoint;
	}

	public DeviceType getDeviceType()
	{
		return this.deviceType;
	}

	public DeviceDescription getDeviceDescription()
	{
		return this.deviceType.getDeviceDescription();
	}

	public List<Channel> getChannels()
	{
		return this.channels;
	}

	public Channel getChannel(final int channelIndex)
	{
		// Indexes straight into the list, so an index outside 0 to size minus 1 throws
		// IndexOutOfBoundsException.
		return this.channels.get(channelIndex);
	}

	public boolean isDeviceConfigPending()
	{
		return this.deviceConfigPending;
	}

	public void setDeviceConfigPending(final boolean deviceConfigPending)
	{
		this.deviceConfigPending = deviceConfigPending;
	}
}
