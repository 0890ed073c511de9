package de.eq3.cbcs.server.core.persistence;

import de.eq3.cbcs.devicemanagement.LinkPartner;

import java.util.HashMap;
import java.util.Map;

/**
 * The configuration values of the link of a device's channel to a link partner.
 */
public class PersistentDeviceLinkConfiguration
{
	private int channelIndex;
	/**
	 * The partner is stored as its two fields, not as a LinkPartner object.
	 */
	private String linkPartnerDeviceId;
	private int linkPartnerChannelIndex;
	private Map<String, Object> configurationValues;

	private PersistentDeviceLinkConfiguration()
	{
	}

	public PersistentDeviceLinkConfiguration(final int channelIndex, final LinkPartner linkPartner, final Map<String, Object> values)
	{
		this.channelIndex = channelIndex;
		this.linkPartnerDeviceId = linkPartner.getDeviceId();
		this.linkPartnerChannelIndex = linkPartner.getChannelIndex();
		// Copied, so later changes to the caller's map do not reach the stored values.
		this.configurationValues = new HashMap<>(values);
	}

	/**
	 * @param channelIndex Index of the device's channel.
	 * @param linkPartner Link partner of that channel.
	 * @return Whether this is the configuration of the link of that channel to that partner.
	 */
	public boolean isLinkOf(final int channelIndex, final LinkPartner linkPartner)
	{
		// linkPartner must not be null, because its getters are called.
		return this.channelIndex == channelIndex && this.linkPartnerDeviceId.equals(linkPartner.getDeviceId())
				&& this.linkPartnerChannelIndex == linkPartner.getChannelIndex();
	}

	public Map<String, Object> getConfigurationValues()
	{
		// Returns the stored map itself, so changes to it change this configuration.
		return this.configurationValues;
	}
}
