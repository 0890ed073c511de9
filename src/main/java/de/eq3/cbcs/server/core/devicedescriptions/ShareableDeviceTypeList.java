package de.eq3.cbcs.server.core.devicedescriptions;

import de.eq3.cbcs.devicedescription.DeviceType;

import io.vertx.core.shareddata.Shareable;

import java.util.ArrayList;

/**
 * The device types of one map key, one per firmware version.
 */
public class ShareableDeviceTypeList extends ArrayList<DeviceType> implements Shareable
{
}
