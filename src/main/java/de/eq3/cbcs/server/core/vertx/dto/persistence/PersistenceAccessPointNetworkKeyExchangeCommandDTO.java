/*
 * Carries an access point's network key exchange data as a nested JSON object under
 * NETWORK_KEY_EXCHANGE, on top of the access point command fields.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import io.vertx.core.json.JsonObject;

/**
 * A persistence command with the network key exchange data of an access point: "NETWORK_KEY_EXCHANGE".
 */
public class PersistenceAccessPointNetworkKeyExchangeCommandDTO extends PersistenceAccessPointCommandDTO
{
	private AccessPointNetworkKeyExchangeDTO networkKeyExchangeDTO;

	@Override
	public void init(final JsonObject json)
	{
		super.init(json);
		// A fresh nested DTO is built on each init; toJson needs init to have run first, since the
		// nested DTO exists only after it.
		this.networkKeyExchangeDTO = new AccessPointNetworkKeyExchangeDTO();
		this.networkKeyExchangeDTO.init(json.getJsonObject("NETWORK_KEY_EXCHANGE"));
	}

	@Override
	public JsonObject toJson()
	{
		return super.toJson().put("NETWORK_KEY_EXCHANGE", this.networkKeyExchangeDTO.toJson());
	}

	public AccessPointNetworkKeyExchangeDTO getNetworkKeyExchangeDTO()
	{
		return this.networkKeyExchangeDTO;
	}
}
