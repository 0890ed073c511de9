/*
 * Lists every persistence command and binds each one to the constructor of the DTO class that
 * carries its fields, so a command name read from JSON leads to the right DTO. The constant names
 * are the "COMMAND" values exchanged as JSON, through name() and valueOf in
 * PersistenceBaseCommandDTO, so renaming a constant changes what is sent and what is accepted.
 * Several commands share one DTO class when they need the same keys; for instance, every link load
 * and removal uses PersistenceDeviceLinkCommandDTO.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import java.util.function.Supplier;

/**
 * The commands of the persistence, each with the DTO that carries it.
 */
public enum PersistenceCommandType
{
	PERSISTENCE_COMMAND_LOAD_ACESS_POINTS(PersistenceBaseCommandDTO::new),
	PERSISTENCE_COMMAND_LOAD_ACESS_POINT_WITH_DEVICES(PersistenceAccessPointCommandDTO::new),
	PERSISTENCE_COMMAND_LOAD_DEVICES(PersistenceBaseCommandDTO::new),
	PERSISTENCE_COMMAND_SAVE_BLACKLIST(PersistenceBaseCommandDTO::new),
	PERSISTENCE_COMMAND_LOAD_NETWORK_KEY_EXCHANGE_DATA(PersistenceAccessPointCommandDTO::new),
	PERSISTENCE_COMMAND_SAVE_ACESS_POINT(PersistenceAccessPointCommandDTO::new),
	PERSISTENCE_COMMAND_ADD_ACESS_POINT(PersistenceAccessPointCommandDTO::new),
	PERSISTENCE_COMMAND_SAVE_NETWORK_KEY_EXCHANGE_DATA(PersistenceAccessPointNetworkKeyExchangeCommandDTO::new),
	PERSISTENCE_COMMAND_DELETE_ACESS_POINT(PersistenceAccessPointCommandDTO::new),
	PERSISTENCE_COMMAND_SAVE_DEVICE(PersistenceDeviceCommandDTO::new),
	PERSISTENCE_COMMAND_ADD_DEVICE(PersistenceDeviceCommandDTO::new),
	PERSISTENCE_COMMAND_DELETE_DEVICE(PersistenceDeviceCommandDTO::new),
	PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION(PersistenceDeviceChannelValuesCommandDTO::new),
	PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION(PersistenceDeviceChannelValuesCommandDTO::new),
	PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION_WITHOUT_OPTIMIZATION(PersistenceDeviceChannelValuesCommandDTO::new),
	PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION(PersistenceDeviceChannelCommandDTO::new),
	PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_CONFIGURATION(PersistenceDeviceChannelCommandDTO::new),
	PERSISTENCE_COMMAND_ADD_DEVICE_LINK(PersistenceDeviceLinkCommandDTO::new),
	PERSISTENCE_COMMAND_REMOVE_DEVICE_LINK(PersistenceDeviceLinkCommandDTO::new),
	PERSISTENCE_COMMAND_SAVE_DEVICE_LINK(PersistenceDeviceLinkValuesCommandDTO::new),
	PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_LINK(PersistenceDeviceLinkValuesCommandDTO::new),
	PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_LINK_WITHOUT_OPTIMIZATION(PersistenceDeviceLinkValuesCommandDTO::new),
	PERSISTENCE_COMMAND_LOAD_DEVICE_LINK(PersistenceDeviceLinkCommandDTO::new),
	PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_LINK(PersistenceDeviceLinkCommandDTO::new);

	/**
	 * A constructor reference that is called again each time a DTO is requested.
	 */
	private final Supplier<IPersistenceCommandDTO> commandDTOSupplier;

	PersistenceCommandType(final Supplier<IPersistenceCommandDTO> commandDTOSupplier)
	{
		this.commandDTOSupplier = commandDTOSupplier;
	}

	/**
	 * @return A new, not yet initialised DTO of the command.
	 */
	public IPersistenceCommandDTO getCommandDTO()
	{
		// Each call creates a new instance, whose fields stay unset until init is called with the
		// command JSON.
		return this.commandDTOSupplier.get();
	}
}
