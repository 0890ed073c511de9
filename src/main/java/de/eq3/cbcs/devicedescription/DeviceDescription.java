package de.eq3.cbcs.devicedescription;

import java.util.List;

/**
 * Describes the channels of a device type, channel 0 first.
 */
public class DeviceDescription
{
	private final List<ChannelDescription> channelDescriptionList;

	public DeviceDescription(final ChannelDescription... channelDescriptions)
	{
		// List.of copies the array into an unmodifiable list and throws NullPointerException for a
		// null element.
		this.channelDescriptionList = List.of(channelDescriptions);
	}

	public List<ChannelDescription> getChannelDescriptionList()
	{
		return this.channelDescriptionList;
	}
}
