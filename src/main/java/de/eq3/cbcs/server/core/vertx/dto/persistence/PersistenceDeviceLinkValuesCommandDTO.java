package de.eq3.cbcs.server.core.vertx.dto.persistence;

import io.vertx.core.json.JsonObject;

/**
 * A persistence command with configuration values for the link of a device's channel: "VALUES".
 */
public class PersistenceDeviceLinkValuesCommandDTO extends PersistenceDeviceLinkCommandDTO
{
	/**
	 * This class keeps its own field because the link DTO does not extend the channel values DTO.
	 */
	private JsonObject values;

	@Override
	public void init(final JsonObject json)
	{
		super.init(json);
		// A missing "VALUES" leaves this null, and toJson puts a JSON null.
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
