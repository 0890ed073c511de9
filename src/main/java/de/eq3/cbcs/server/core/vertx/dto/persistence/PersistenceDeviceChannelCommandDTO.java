/*
 * Adds the channel index under "CHANNEL_INDEX" after the device fields. getInteger is unboxed into
 * an int, so a missing key makes init throw NullPointerException.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import io.vertx.core.json.JsonObject;

/**
 * A persistence command for a channel of a device: "CHANNEL_INDEX".
 */
public class PersistenceDeviceChannelCommandDTO extends PersistenceDeviceCommandDTO
{
	private int channelIndex;

	@Override
	public void init(final JsonObject json)
	{
		super.init(json);
		this.channelIndex = json.getInteger("CHANNEL_INDEX");
	}

	@Override
	public JsonObject toJson()
	{
		return super.toJson().put("CHANNEL_INDEX", this.channelIndex);
	}

	public int getChannelIndex()
	{
		return this.channelIndex;
	}
}
