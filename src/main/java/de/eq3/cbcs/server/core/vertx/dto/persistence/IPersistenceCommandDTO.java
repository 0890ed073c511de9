package de.eq3.cbcs.server.core.vertx.dto.persistence;

import io.vertx.core.json.JsonObject;

/**
 * A command to the persistence, sent as JSON on the EventBus.
 */
public interface IPersistenceCommandDTO
{
	/**
	 * Reads the command from its JSON form.
	 */
	void init(JsonObject json);

	/**
	 * The counterpart of init: init can read its result back.
	 */
	JsonObject toJson();

	PersistenceCommandType getCommandType();
}
