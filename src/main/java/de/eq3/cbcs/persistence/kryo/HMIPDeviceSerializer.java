/*
 * Turns a device into a Kryo stream and back. write stores the device ID, the access point ID, the
 * type's manufacturer code, ID and firmware version, and the config pending flag. It then writes,
 * for each channel, a link partner count followed by the partners. read consumes the values in
 * that same order. It resolves the type through the shared device type map and the access point
 * through the shared access point map, and lets the type's description rebuild the channels before
 * their partners are read.
 */
package de.eq3.cbcs.persistence.kryo;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicemanagement.Channel;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;

import io.vertx.core.shareddata.LocalMap;

/**
 * Writes a device by its ID, access point ID, device type, config pending flag and link partners; reads it back with
 * the device type and access point of the shared maps.
 */
public class HMIPDeviceSerializer extends Serializer<ShareableHMIPDevice>
{
	private final LocalMap<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypesMap;
	private final LocalMap<String, ShareableHMIPAccessPoint> accessPointMap;

	public HMIPDeviceSerializer(final LocalMap<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypesMap,
			final LocalMap<String, ShareableHMIPAccessPoint> accessPointMap)
	{
		this.deviceTypesMap = deviceTypesMap;
		this.accessPointMap = accessPointMap;
	}

	@Override
	public void write(final Kryo kryo, final Output output, final ShareableHMIPDevice device)
	{
		// The order of these writes must match the reads exactly, because the stream holds only
		// raw values; reordering either side misreads every later value.
		output.writeString(device.getID());
		output.writeString(device.getAccessPoint().getID());
		output.writeInt(device.getDeviceType().getManufacturerCode());
		output.writeInt(device.getDeviceType().getId());
		output.writeString(device.getDeviceType().getFirmwareVersion());
		output.writeBoolean(device.isDeviceConfigPending());

		for (final Channel channel : device.getChannels())
		{
			// The count goes before the partners so read knows how many to consume; a channel
			// without links writes just 0.
			output.writeInt(channel.getLinkPartners().size());
			for (final LinkPartner linkPartner : channel.getLinkPartners())
			{
				output.writeString(linkPartner.getDeviceId());
				output.writeInt(linkPartner.getChannelIndex());
			}
		}
	}

	/**
	 * Reads a device; an access point that is not in the map is made anew.
	 * 
	 * @throws KryoException If the device type in its firmware version is not in the device type map.
	 */
	@Override
	public ShareableHMIPDevice read(final Kryo kryo, final Input input, final Class<ShareableHMIPDevice> type)
	{
		final String deviceId = input.readString();
		final String accessPointId = input.readString();
		final int manufacturerCode = input.readInt();
		final int deviceTypeId = input.readInt();
		final String firmwareVersion = input.readString();

		// The map is keyed by manufacturer code and type ID only; the list under that key is then
		// filtered by exact firmware string, and the first match is taken.
		final ShareableDeviceTypeList deviceTypes = this.deviceTypesMap.get(new DeviceTypeMapKey(manufacturerCode, deviceTypeId));
		final DeviceType deviceType = deviceTypes == null ? null
				: deviceTypes.stream().filter(candidate -> candidate.getFirmwareVersion().equals(firmwareVersion)).findFirst().orElse(null);
		// A missing key and a list without a matching firmware both end here, before the flag and
		// link partners are read from the stream.
		if (deviceType == null)
		{
			throw new KryoException("DEV " + deviceId + ": Unknown device type " + manufacturerCode + "/" + deviceTypeId + " in firmware version " + firmwareVersion);
		}

		// An access point that is missing from the map is created fresh for this device and is not
		// put into the map here.
		final ShareableHMIPAccessPoint accessPoint = this.accessPointMap.get(accessPointId);
		final ShareableHMIPDevice device = new ShareableHMIPDevice(deviceId, accessPoint != null ? accessPoint : new ShareableHMIPAccessPoint(accessPointId),
				deviceType);
		// Read only after the device exists, yet still in the stream position that write used:
		// right after the firmware version.
		device.setDeviceConfigPending(input.readBoolean());

		// The channels already exist from the type's description, so each reads its own partner
		// count. This lines up only when that description has as many channels as the device had
		// when it was written.
		for (final Channel channel : device.getChannels())
		{
			final int linkPartnerCount = input.readInt();
			for (int linkPartnerIndex = 0; linkPartnerIndex < linkPartnerCount; linkPartnerIndex++)
			{
				channel.getLinkPartners().add(new LinkPartner(input.readString(), input.readInt()));
			}
		}
		return device;
	}
}
