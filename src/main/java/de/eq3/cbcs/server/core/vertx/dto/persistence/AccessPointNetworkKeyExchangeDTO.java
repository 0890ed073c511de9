package de.eq3.cbcs.server.core.vertx.dto.persistence;

import io.vertx.core.json.JsonObject;

/**
 * The network key exchange data of an access point: "NETWORK_KEY" and "KEY_INDEX".
 */
public class AccessPointNetworkKeyExchangeDTO
{
	private String networkKey;
	private int keyIndex;

	/**
	 * Reads the data from its JSON form.
	 */
	public void init(final JsonObject json)
	{
		this.networkKey = json.getString("NETWORK_KEY");
		// getInteger returns an Integer; unboxing throws NullPointerException if KEY_INDEX is
		// missing.
		this.keyIndex = json.getInteger("KEY_INDEX");
	}

	public JsonObject toJson()
	{
		return new JsonObject().put("NETWORK_KEY", this.networkKey).put("KEY_INDEX", this.keyIndex);
	}
}
