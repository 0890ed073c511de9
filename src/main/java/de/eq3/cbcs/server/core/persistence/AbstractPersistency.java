package de.eq3.cbcs.server.core.persistence;

import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.dto.persistence.AccessPointNetworkKeyExchangeDTO;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the persistence verticles: the storage operations they implement, and the configuration and link commands
 * built on them.
 */
public abstract class AbstractPersistency extends AbstractVerticle
{
	protected final Logger logger = LoggerFactory.getLogger(this.getClass());

	public abstract void loadAllAccessPoints();

	/**
	 * Loads the access point and its devices into the shared maps.
	 * 
	 * @return The number of loaded access points and devices.
	 */
	public abstract int loadAccessPointWithDevices(String accessPointId);

	public abstract void saveAccessPointBlackList();

	public abstract void saveNetworkKeyExchangeData(String accessPointId, AccessPointNetworkKeyExchangeDTO keyExchangeDTO);

	public abstract AccessPointNetworkKeyExchangeDTO loadNetworkKeyExchangeData(String accessPointId);

	public abstract void loadAllDevices();

	/**
	 * @return The persisted state of the device, or a new one if nothing is persisted.
	 */
	public abstract PersistentDevice loadSpecificDevice(ShareableHMIPDevice device);

	/**
	 * @return The persisted state of the device, or a new one if nothing is persisted; with fetchConfigOnly it is only
	 *         read for its configurations.
	 */
	public abstract PersistentDevice loadSpecificDevice(ShareableHMIPDevice device, boolean fetchConfigOnly);

	public abstract void saveDevice(PersistentDevice device);

	/**
	 * Replaces the configuration of the device's channel with the values and saves the device.
	 */
	protected void saveDeviceConfiguration(final ShareableHMIPDevice device, final int channelIndex, final JsonObject values)
	{
		// Loads first so that the other channels, the pending configuration and the link
		// configurations are kept on save.
		final PersistentDevice persistentDevice = this.loadSpecificDevice(device);
		// Ties the persisted state to the current device instance before it is saved.
		persistentDevice.setDevice(device);
		try
		{
			persistentDevice.getConfiguration().setConfigurationValues(channelIndex, values.getMap());
			this.saveDevice(persistentDevice);
		}
		catch (final InvalidChannelIndexException e)
		{
			// For an invalid index nothing is saved; the error is only logged.
			this.logger.error("DEV " + device.getID() + ": The configuration could not be saved", e);
		}
	}

	/**
	 * Replaces the pending configuration of the device's channel with the values and saves the device; with optimize,
	 * values equal to the channel's saved configuration are left out.
	 */
	protected void savePendingDeviceConfiguration(final ShareableHMIPDevice device, final int channelIndex, final JsonObject values, final boolean optimize)
	{
		final PersistentDevice persistentDevice = this.loadSpecificDevice(device);
		persistentDevice.setDevice(device);
		try
		{
			// The channel's saved values are the base that optimize compares against.
			final Map<String, Object> savedValues = persistentDevice.getConfiguration().getConfigurationValues(channelIndex).getMap();
			persistentDevice.getPendingConfiguration().setConfigurationValues(channelIndex, this.pendingValues(values.getMap(), savedValues, optimize));
			this.saveDevice(persistentDevice);
		}
		catch (final InvalidChannelIndexException e)
		{
			// For an invalid index nothing is saved; the error is only logged.
			this.logger.error("DEV " + device.getID() + ": The pending configuration could not be saved", e);
		}
	}

	protected JsonObject handleGetDeviceConfigurationCommand(final ShareableHMIPDevice device, final int channelIndex)
	{
		try
		{
			// fetchConfigOnly is set, because only the configuration is read here.
			return this.loadSpecificDevice(device, true).getConfiguration().getConfigurationValues(channelIndex);
		}
		catch (final InvalidChannelIndexException e)
		{
			this.logger.error("DEV " + device.getID() + ": The configuration could not be read", e);
			// An invalid index gives an empty object, the same result as a channel without values.
			return new JsonObject();
		}
	}

	protected JsonObject handleGetDevicePendingConfigurationCommand(final ShareableHMIPDevice device, final int channelIndex)
	{
		try
		{
			return this.loadSpecificDevice(device, true).getPendingConfiguration().getConfigurationValues(channelIndex);
		}
		catch (final InvalidChannelIndexException e)
		{
			this.logger.error("DEV " + device.getID() + ": The pending configuration could not be read", e);
			// An invalid index gives an empty object, the same result as a channel without values.
			return new JsonObject();
		}
	}

	/**
	 * Gives the new link an empty configuration and saves the device.
	 */
	protected void handleAddDeviceLinkCommand(final ShareableHMIPDevice device, final int channelIndex, final PersistentDevice deviceConfiguration,
			final LinkPartner linkPartner)
	{
		// Any existing configuration of this link is replaced by the empty one; its pending
		// configuration is left as it is.
		deviceConfiguration.setLinkConfiguration(channelIndex, linkPartner, new HashMap<>());
		this.saveDevice(deviceConfiguration);
	}

	/**
	 * Removes the link's configuration and pending configuration and saves the device.
	 */
	protected void handleRemoveDeviceLinkCommand(final int channelIndex, final PersistentDevice deviceConfiguration, final LinkPartner linkPartner)
	{
		// Nothing is changed if the link has no configuration, but the device is still saved.
		deviceConfiguration.removeLinkConfiguration(channelIndex, linkPartner);
		this.saveDevice(deviceConfiguration);
	}

	/**
	 * Replaces the link's configuration with the values and saves the device.
	 */
	protected void handleSaveDeviceLinkConfigurationCommand(final ShareableHMIPDevice device, final int channelIndex,
			final PersistentDevice deviceConfiguration, final LinkPartner linkPartner, final JsonObject values)
	{
		deviceConfiguration.setLinkConfiguration(channelIndex, linkPartner, values.getMap());
		this.saveDevice(deviceConfiguration);
	}

	/**
	 * Replaces the link's pending configuration with the values and saves the device; with optimize, values equal to the
	 * link's saved configuration are left out.
	 */
	protected void handleSaveDeviceLinkPendingConfigurationCommand(final ShareableHMIPDevice device, final int channelIndex,
			final PersistentDevice deviceConfiguration, final LinkPartner linkPartner, final JsonObject values, final boolean optimize)
	{
		final PersistentDeviceLinkConfiguration linkConfiguration = deviceConfiguration.getLinkConfiguration(channelIndex, linkPartner);
		// Without a saved link configuration nothing compares equal, so optimize keeps all values.
		final Map<String, Object> savedValues = linkConfiguration == null ? Map.of() : linkConfiguration.getConfigurationValues();
		deviceConfiguration.setPendingLinkConfiguration(channelIndex, linkPartner, this.pendingValues(values.getMap(), savedValues, optimize));
		this.saveDevice(deviceConfiguration);
	}

	/**
	 * @return The link's configuration, or an empty JsonObject if it has none.
	 */
	protected JsonObject handleGetDeviceLinkConfigurationCommand(final int channelIndex, final PersistentDevice deviceConfiguration,
			final LinkPartner linkPartner)
	{
		final PersistentDeviceLinkConfiguration linkConfiguration = deviceConfiguration.getLinkConfiguration(channelIndex, linkPartner);
		// Wrapped in a new JsonObject; the values map is the stored one, not a copy.
		return linkConfiguration == null ? new JsonObject() : new JsonObject(linkConfiguration.getConfigurationValues());
	}

	/**
	 * @return The values to keep as pending: with optimize those that differ from the saved values, else all.
	 */
	private Map<String, Object> pendingValues(final Map<String, Object> values, final Map<String, Object> savedValues, final boolean optimize)
	{
		// Copied, so removeIf does not change the caller's map.
		final Map<String, Object> pendingValues = new HashMap<>(values);
		if (optimize)
		{
			// Example with optimize: values {a:1, b:2} against saved {a:1, b:3} leave {b:2}. A key
			// missing from the saved values is always kept, even with a null value.
			pendingValues.entrySet().removeIf(entry -> savedValues.containsKey(entry.getKey()) && Objects.equals(entry.getValue(), savedValues.get(entry.getKey())));
		}
		return pendingValues;
	}
}
