package de.eq3.cbcs.persistence.kryo;

import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.persistence.PersistentDevice;

/**
 * A persistent device with the release version it was written at, so that older files can be migrated.
 */
public class VersionendPersistentDevice extends PersistentDevice
{
	/**
	 * Devices built from a ShareableHMIPDevice carry this value; wrapped data without a version
	 * carries 0.
	 */
	private static final int CURRENT_RELEASE_VERSION = 1;

	private int releaseVersion;

	private VersionendPersistentDevice()
	{
	}

	/**
	 * A new persistent device at the current release version.
	 */
	public VersionendPersistentDevice(final ShareableHMIPDevice device)
	{
		super(device);
		this.releaseVersion = VersionendPersistentDevice.CURRENT_RELEASE_VERSION;
	}

	/**
	 * Wraps a persistent device read from a file written without release version, at release version 0.
	 */
	public VersionendPersistentDevice(final PersistentDevice persistentDevice)
	{
		// Shares the state objects of the wrapped device; they are not copied.
		super(persistentDevice);
		this.releaseVersion = 0;
	}

	public int getReleaseVersion()
	{
		return this.releaseVersion;
	}

	public void setReleaseVersion(final int releaseVersion)
	{
		this.releaseVersion = releaseVersion;
	}
}
