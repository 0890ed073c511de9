package de.eq3.cbcs.devicedescription;

/**
 * Describes a channel type by the parameters of its configuration.
 */
public class ChannelTypeDescription
{
	/**
	 * Parameters of the channel type's configuration, looked up by ID through getParameter.
	 */
	private final ParameterSetDescription configurationDescription;

	public ChannelTypeDescription(final ParameterSetDescription configurationDescription)
	{
		this.configurationDescription = configurationDescription;
	}

	public ParameterSetDescription getConfigurationDescription()
	{
		return this.configurationDescription;
	}
}
