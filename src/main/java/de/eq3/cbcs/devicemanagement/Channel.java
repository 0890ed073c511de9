package de.eq3.cbcs.devicemanagement;

import java.util.ArrayList;
import java.util.List;

/**
 * A channel of a device with the link partners it is linked to.
 */
public class Channel
{
	/**
	 * Mutable and returned as is; HMIPDeviceSerializer.read fills it in stream order without
	 * checking for duplicates.
	 */
	private final List<LinkPartner> linkPartners = new ArrayList<>();

	public List<LinkPartner> getLinkPartners()
	{
		return this.linkPartners;
	}

	/**
	 * @param deviceId ID of the partner's device.
	 * @param channelIndex Index of the partner's channel.
	 * @return The matching link partner, or null if the channel is not linked to it.
	 */
	public LinkPartner getLinkPartner(final String deviceId, final int channelIndex)
	{
		// Matches on both device ID and channel index; the first match is returned.
		for (final LinkPartner linkPartner : this.linkPartners)
		{
			if (linkPartner.getDeviceId().equals(deviceId) && linkPartner.getChannelIndex() == channelIndex)
			{
				return linkPartner;
			}
		}
		return null;
	}
}
