package de.eq3.cbcs.server.core.vertx.dto.persistence;

import io.vertx.core.json.JsonObject;

/**
 * A persistence command for the link of a device's channel to a channel of another device: "SECOND_DEVICE_ID",
 * "SECOND_CHANNEL_INDEX".
 */
public class PersistenceDeviceLinkCommandDTO extends PersistenceDeviceChannelCommandDTO
{
	private String secondDeviceId;
	private int secondChannelIndex;

	@Override
	public void init(final JsonObject json)
	{
		// The superclass reads "COMMAND", "DEVICE_ID" and "CHANNEL_INDEX", so a link command needs
		// all of them as well.
		super.init(json);
		this.secondDeviceId = json.getString("SECOND_DEVICE_ID");
		// Unboxing into the int field throws NullPointerException when "SECOND_CHANNEL_INDEX" is
		// missing.
		this.secondChannelIndex = json.getInteger("SECOND_CHANNEL_INDEX");
	}

	@Override
	public JsonObject toJson()
	{
		return super.toJson().put("SECOND_DEVICE_ID", this.secondDeviceId).put("SECOND_CHANNEL_INDEX", this.secondChannelIndex);
	}

	public String getSecondDeviceId()
	{
		return this.secondDeviceId;
	}

	public int getSecondChannelIndex()
	{
		return this.secondChannelIndex;
	}
}
