package de.eq3.cbcs.server.core.devicedescriptions;

import io.vertx.core.shareddata.Shareable;

/**
 * Key of the shared device type map: a manufacturer code and a device type ID.
 */
public class DeviceTypeMapKey implements Shareable
{
	private final int manufacturerCode;
	private final int deviceTypeId;

	public DeviceTypeMapKey(final int manufacturerCode, final int deviceTypeId)
	{
		this.manufacturerCode = manufacturerCode;
		this.deviceTypeId = deviceTypeId;
	}

	@Override
	public boolean equals(final Object other)
	{
		return other instanceof DeviceTypeMapKey && ((DeviceTypeMapKey) other).manufacturerCode == this.manufacturerCode
				&& ((DeviceTypeMapKey) other).deviceTypeId == this.deviceTypeId;
	}

	@Override
	public int hashCode()
	{
		// Consistent with equals, since equal keys have equal fields. Example: code 1 and ID 2
		// give 33.
		return 31 * this.manufacturerCode + this.deviceTypeId;
	}
}
