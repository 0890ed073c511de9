/*
 * Holds the command type under "COMMAND" as its constant name; subclasses extend init and toJson
 * by calling this class first. An unknown name makes valueOf throw IllegalArgumentException, and a
 * missing key makes it throw NullPointerException.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import io.vertx.core.json.JsonObject;

/**
 * A persistence command without parameters: "COMMAND", the name of its type.
 */
public class PersistenceBaseCommandDTO implements IPersistenceCommandDTO
{
	private PersistenceCommandType commandType;

	@Override
	public void init(final JsonObject json)
	{
		this.commandType = PersistenceCommandType.valueOf(json.getString("COMMAND"));
	}

	@Override
	public JsonObject toJson()
	{
		return new JsonObject().put("COMMAND", this.commandType.name());
	}

	@Override
	public PersistenceCommandType getCommandType()
	{
		return this.commandType;
	}
}
