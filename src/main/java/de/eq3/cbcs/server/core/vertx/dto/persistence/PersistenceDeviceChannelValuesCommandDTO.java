package de.eq3.cbcs.server.core.vertx.dto.persistence;

import io.vertx.core.json.JsonObject;

/**
 * A persistence command with configuration values for a channel of a device: "VALUES".
 */
public class PersistenceDeviceChannelValuesCommandDTO extends PersistenceDeviceChannelCommandDTO
{
	private JsonObject values;

	@Override
	public void init(final JsonObject json)
	{
		super.init(json);
		// A missing "VALUES" leaves this null, and toJson then puts "VALUES" with a JSON null.
		this.values = json.getJsonObject("VALUES");
	}

	@Override
	public JsonObject toJson()
	{
		return super.toJson().put("VALUES", this.values);
	}

	public JsonObject getValues()
	{
		return this.values;
	}
}
