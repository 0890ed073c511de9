package de.eq3.cbcs.devicemanagement;

/**
 * The channel of another device that a channel is linked to.
 */
public class LinkPartner
{
	private final String deviceId;
	private final int channelIndex;

	/**
	 * Compared field by field in Channel.getLinkPartner and isLinkOf, not with equals.
	 */
	public LinkPartner(final String deviceId, final int channelIndex)
	{
		this.deviceId = deviceId;
		this.channelIndex = channelIndex;
	}

	public String getDeviceId()
	{
		return this.deviceId;
	}

	public int getChannelIndex()
	{
		return this.channelIndex;
	}
}
