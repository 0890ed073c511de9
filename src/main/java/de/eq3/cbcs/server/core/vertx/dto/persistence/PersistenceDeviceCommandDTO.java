/*
 * Adds the device id under "DEVICE_ID" after the command. init reads the base keys first, and a
 * missing id is kept as null.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import io.vertx.core.json.JsonObject;

/**
 * A persistence command for a device: "DEVICE_ID".
 */
public class PersistenceDeviceCommandDTO extends PersistenceBaseCommandDTO
{
	private String deviceId;

	@Override
	public void init(final JsonObject json)
	{
		super.init(json);
		this.deviceId = json.getString("DEVICE_ID");
	}

	@Override
	public JsonObject toJson()
	{
		return super.toJson().put("DEVICE_ID", this.deviceId);
	}

	public String getDeviceId()
	{
		return this.deviceId;
	}
}
