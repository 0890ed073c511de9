package de.eq3.cbcs.server.core.persistence;

import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The configuration values of a device, one value map per channel.
 */
public class PersistentDeviceConfiguration
{
	private List<Map<String, Object>> channelValues;

	private PersistentDeviceConfiguration()
	{
	}

	public PersistentDeviceConfiguration(final int channelCount)
	{
		this.channelValues = new ArrayList<>();
		for (int channelIndex = 0; channelIndex < channelCount; channelIndex++)
		{
			this.channelValues.add(new HashMap<>());
		}
	}

	/**
	 * @param channelIndex Index of the channel.
	 * @return A copy of the channel's values.
	 * @throws InvalidChannelIndexException If the device has no such channel.
	 */
	public JsonObject getConfigurationValues(final int channelIndex) throws InvalidChannelIndexException
	{
		this.checkChannelIndex(channelIndex);
		// Copied, so changes to the returned object do not change the stored values.
		return new JsonObject(new HashMap<>(this.channelValues.get(channelIndex)));
	}

	/**
	 * Replaces the channel's values with a copy of the given ones.
	 * 
	 * @param channelIndex Index of the channel.
	 * @param values New values of the channel.
	 * @throws InvalidChannelIndexException If the device has no such channel.
	 */
	public void setConfigurationValues(final int channelIndex, final Map<String, Object> values) throws InvalidChannelIndexException
	{
		this.checkChannelIndex(channelIndex);
		// Copied, so later changes to the caller's map do not reach the stored values.
		this.channelValues.set(channelIndex, new HashMap<>(values));
	}

	private void checkChannelIndex(final int channelIndex) throws InvalidChannelIndexException
	{
		// The valid range is 0 to channel count minus 1; with 3 channels, 3 is rejected.
		if (channelIndex < 0 || channelIndex >= this.channelValues.size())
		{
			throw new InvalidChannelIndexException(channelIndex);
		}
	}
}
