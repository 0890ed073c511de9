/*
 * Holds a device type immutably: a manufacturer code, a type ID, a firmware version string and the
 * description whose channel list sets how many channels each device of this type gets.
 */
package de.eq3.cbcs.devicedescription;

/**
 * A device type of one manufacturer in one firmware version, with its description.
 */
public class DeviceType
{
	private final int manufacturerCode;
	private final int id;
	/**
	 * When a device is read back, this string is matched with equals to pick one of the types
	 * stored under the same manufacturer code and ID.
	 */
	private final String firmwareVersion;
	private final DeviceDescription deviceDescription;

	public DeviceType(final int manufacturerCode, final int id, final String firmwareVersion, final DeviceDescription deviceDescription)
	{
		this.manufacturerCode = manufacturerCode;
		this.id = id;
		this.firmwareVersion = firmwareVersion;
		this.deviceDescription = deviceDescription;
	}

	public int getManufacturerCode()
	{
		return this.manufacturerCode;
	}

	public int getId()
	{
		return this.id;
	}

	public String getFirmwareVersion()
	{
		return this.firmwareVersion;
	}

	public DeviceDescription getDeviceDescription()
	{
		return this.deviceDescription;
	}
}
