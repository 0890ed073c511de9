package de.eq3.cbcs.persistence.kryo;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;

import io.vertx.core.Vertx;

/**
 * Writes an access point by its ID; reads the instance of the shared access point map, or a new one. Its devices are
 * added back as they are loaded.
 */
public class HMIPAccessPointSerializer extends Serializer<ShareableHMIPAccessPoint>
{
	private final Vertx vertx;

	public HMIPAccessPointSerializer(final Vertx vertx)
	{
		this.vertx = vertx;
	}

	@Override
	public void write(final Kryo kryo, final Output output, final ShareableHMIPAccessPoint accessPoint)
	{
		// Only the ID is written, not the devices, so an instance made on read starts without
		// devices.
		output.writeString(accessPoint.getID());
	}

	@Override
	public ShareableHMIPAccessPoint read(final Kryo kryo, final Input input, final Class<ShareableHMIPAccessPoint> type)
	{
		final String accessPointId = input.readString();
		final ShareableHMIPAccessPoint accessPoint = this.vertx.sharedData().<String, ShareableHMIPAccessPoint> getLocalMap(
				"devicemanagement.hmip.accesspoints").get(accessPointId);

		// Reusing the shared instance keeps one object per ID; a new one made here is not put into
		// the map.
		return accessPoint != null ? accessPoint : new ShareableHMIPAccessPoint(accessPointId);
	}
}
