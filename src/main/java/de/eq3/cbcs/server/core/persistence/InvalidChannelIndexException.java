package de.eq3.cbcs.server.core.persistence;

/**
 * Thrown for a channel index that the device has no channel for.
 */
public class InvalidChannelIndexException extends Exception
{
	public InvalidChannelIndexException(final int channelIndex)
	{
		// The message carries the rejected index, for example -1.
		super("Invalid channel index: " + channelIndex);
	}
}
