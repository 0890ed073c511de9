package de.eq3.cbcs.devicedescription;

/**
 * Describes one channel of a device by its channel type.
 */
public class ChannelDescription
{
	/**
	 * The channel's index is its position in the device description's list.
	 */
	private final ChannelTypeDescription channelTypeDescription;

	public ChannelDescription(final ChannelTypeDescription channelTypeDescription)
	{
		this.channelTypeDescription = channelTypeDescription;
	}

	public ChannelTypeDescription getChannelTypeDescription()
	{
		return this.channelTypeDescription;
	}
}
