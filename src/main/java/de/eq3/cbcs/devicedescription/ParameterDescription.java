package de.eq3.cbcs.devicedescription;

/**
 * Describes one parameter by its ID and default value.
 */
public class ParameterDescription
{
	/**
	 * Must not be null: getParameter calls equals on it.
	 */
	private final String id;
	private final Object defaultValue;

	public ParameterDescription(final String id, final Object defaultValue)
	{
		this.id = id;
		this.defaultValue = defaultValue;
	}

	public String getId()
	{
		return this.id;
	}

	public Object getDefaultValue()
	{
		return this.defaultValue;
	}
}
