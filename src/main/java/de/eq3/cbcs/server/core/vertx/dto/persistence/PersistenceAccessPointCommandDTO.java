/*
 * Adds the access point ID under ACCESS_POINT_ID to the base command's JSON, calling the base
 * first in both init and toJson so the inherited fields are read and written too.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import io.vertx.core.json.JsonObject;

/**
 * A persistence command for an access point: "ACCESS_POINT_ID".
 */
public class PersistenceAccessPointCommandDTO extends PersistenceBaseCommandDTO
{
	private String accessPointId;

	@Override
	public void init(final JsonObject json)
	{
		super.init(json);
		this.accessPointId = json.getString("ACCESS_POINT_ID");
	}

	@Override
	public JsonObject toJson()
	{
		return super.toJson().put("ACCESS_POINT_ID", this.accessPointId);
	}

	public String getAccessPointId()
	{
		return this.accessPointId;
	}
}
