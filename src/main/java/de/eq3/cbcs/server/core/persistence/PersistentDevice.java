package de.eq3.cbcs.server.core.persistence;

import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A device as it is persisted: the device with its configuration and link configurations, each also pending, i.e. with
 * the values still to be sent to the device.
 */
public class PersistentDevice
{
	private ShareableHMIPDevice device;
	private PersistentDeviceConfiguration configuration;
	private PersistentDeviceConfiguration pendingConfiguration;
	private List<PersistentDeviceLinkConfiguration> linkConfigurations;
	private List<PersistentDeviceLinkConfiguration> pendingLinkConfigurations;

	/**
	 * Leaves all fields null; VersionendPersistentDevice's no-argument constructor calls it.
	 */
	protected PersistentDevice()
	{
	}

	public PersistentDevice(final ShareableHMIPDevice device)
	{
		this.device = device;
		// One empty value map per channel, so valid channel indexes match the device's channels.
		this.configuration = new PersistentDeviceConfiguration(device.getChannels().size());
		this.pendingConfiguration = new PersistentDeviceConfiguration(device.getChannels().size());
		this.linkConfigurations = new ArrayList<>();
		this.pendingLinkConfigurations = new ArrayList<>();
	}

	/**
	 * Takes over the same objects, so a change made through one instance shows in the other.
	 */
	protected PersistentDevice(final PersistentDevice persistentDevice)
	{
		this.device = persistentDevice.device;
		this.configuration = persistentDevice.configuration;
		this.pendingConfiguration = persistentDevice.pendingConfiguration;
		this.linkConfigurations = persistentDevice.linkConfigurations;
		this.pendingLinkConfigurations = persistentDevice.pendingLinkConfigurations;
	}

	public ShareableHMIPDevice getDevice()
	{
		return this.device;
	}

	public void setDevice(final ShareableHMIPDevice device)
	{
		this.device = device;
	}

	public PersistentDeviceConfiguration getConfiguration()
	{
		return this.configuration;
	}

	public PersistentDeviceConfiguration getPendingConfiguration()
	{
		return this.pendingConfiguration;
	}

	/**
	 * @return The configuration of the link of the channel to the partner, or null if there is none.
	 */
	public PersistentDeviceLinkConfiguration getLinkConfiguration(final int channelIndex, final LinkPartner linkPartner)
	{
		return PersistentDevice.find(this.linkConfigurations, channelIndex, linkPartner);
	}

	/**
	 * @return The pending configuration of the link of the channel to the partner, or null if there is none.
	 */
	public PersistentDeviceLinkConfiguration getPendingLinkConfiguration(final int channelIndex, final LinkPartner linkPartner)
	{
		return PersistentDevice.find(this.pendingLinkConfigurations, channelIndex, linkPartner);
	}

	/**
	 * Replaces or adds the configuration of the link of the channel to the partner.
	 */
	public void setLinkConfiguration(final int channelIndex, final LinkPartner linkPartner, final Map<String, Object> values)
	{
		// At most one configuration per channel and partner is kept, because replace removes
		// matches first.
		PersistentDevice.replace(this.linkConfigurations, channelIndex, linkPartner, values);
	}

	/**
	 * Replaces or adds the pending configuration of the link of the channel to the partner.
	 */
	public void setPendingLinkConfiguration(final int channelIndex, final LinkPartner linkPartner, final Map<String, Object> values)
	{
		PersistentDevice.replace(this.pendingLinkConfigurations, channelIndex, linkPartner, values);
	}

	/**
	 * Removes the configuration and the pending configuration of the link of the channel to the partner.
	 */
	public void removeLinkConfiguration(final int channelIndex, final LinkPartner linkPartner)
	{
		// Both lists are cleaned; nothing happens if the link has neither configuration.
		this.linkConfigurations.removeIf(linkConfiguration -> linkConfiguration.isLinkOf(channelIndex, linkPartner));
		this.pendingLinkConfigurations.removeIf(linkConfiguration -> linkConfiguration.isLinkOf(channelIndex, linkPartner));
	}

	private static PersistentDeviceLinkConfiguration find(final List<PersistentDeviceLinkConfiguration> linkConfigurations, final int channelIndex,
			final LinkPartner linkPartner)
	{
		// First match wins; replace keeps at most one match per list.
		for (final PersistentDeviceLinkConfiguration linkConfiguration : linkConfigurations)
		{
			if (linkConfiguration.isLinkOf(channelIndex, linkPartner))
			{
				return linkConfiguration;
			}
		}
		return null;
	}

	private static void replace(final List<PersistentDeviceLinkConfiguration> linkConfigurations, final int channelIndex, final LinkPartner linkPartner,
			final Map<String, Object> values)
	{
		// Removing before adding keeps one entry per link; the new entry goes to the end of the
		// list.
		linkConfigurations.removeIf(linkConfiguration -> linkConfiguration.isLinkOf(channelIndex, linkPartner));
		linkConfigurations.add(new PersistentDeviceLinkConfiguration(channelIndex, linkPartner, values));
	}
}
