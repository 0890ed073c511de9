package de.eq3.cbcs.devicedescription;

/**
 * A set of parameter descriptions.
 */
public class ParameterSetDescription
{
	private final ParameterDescription[] parameters;

	public ParameterSetDescription(final ParameterDescription... parameters)
	{
		// Cloned, so later changes to the caller's array do not change the set.
		this.parameters = parameters.clone();
	}

	/**
	 * @param id ID of the parameter.
	 * @return The description of the parameter with the given ID, or null if the set has none.
	 */
	public ParameterDescription getParameter(final String id)
	{
		// Linear scan; with duplicate IDs the first one wins.
		for (final ParameterDescription parameter : this.parameters)
		{
			if (parameter.getId().equals(id))
			{
				return parameter;
			}
		}
		return null;
	}
}
