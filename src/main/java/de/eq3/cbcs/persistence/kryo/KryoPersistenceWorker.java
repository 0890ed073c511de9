/*
 * Answers persistence commands that arrive as JSON on the Vert.x event bus address
 * "persistence.hmip". Access points and devices are stored as Kryo files in a configured
 * directory, and network key exchange data as JSON text. start builds the serializers and fetches
 * the shared maps. handle then decodes each command and dispatches it in three stages: general
 * commands, then device commands in handleDeviceSpecificCommand, then link commands in
 * handleDeviceLinkPartnerSpecificCommand. Loaded objects go into the shared local maps
 * "devicemanagement.hmip.accesspoints" and "devicemanagement.hmip.devices". Device files are
 * written as ".new" and swapped with ".dev" through a temporary ".old", so that the loaders can
 * recover from an interrupted swap.
 */
package de.eq3.cbcs.persistence.kryo;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.persistence.AbstractPersistency;
import de.eq3.cbcs.server.core.persistence.InvalidChannelIndexException;
import de.eq3.cbcs.server.core.persistence.PersistentDevice;
import de.eq3.cbcs.server.core.persistence.PersistentDeviceLinkConfiguration;
import de.eq3.cbcs.server.core.vertx.dto.persistence.AccessPointNetworkKeyExchangeDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.IPersistenceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointNetworkKeyExchangeCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceBaseCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelValuesCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkValuesCommandDTO;
import de.eq3.cbcs.vertx.contract.Condition;
import de.eq3.cbcs.vertx.contract.EnsuresCondition;

import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

/**
 * Kryo based worker for persistence operations
 */
public class KryoPersistenceWorker extends AbstractPersistency implements Handler<Message<JsonObject>> {

	/**
	 * A ".ap" file holds a Kryo access point and ".apkx" holds key exchange JSON. ".dev" is the
	 * current device file, while ".new" and ".old" are the temporary names that saveDevice and
	 * renameDeviceFile use while replacing a ".dev" file.
	 */
	private final static String ACCESS_POINT_CONFIG_FILE_SUFFIX = ".ap";
	private final static String ACCESS_POINT_KEY_EXCHANGE_CONFIG_FILE_SUFFIX = ".apkx";
	private final static String DEVICE_CONFIG_FILE_SUFFIX = ".dev";
	private final static String DEVICE_CONFIG_FILE_NEW_SUFFIX = ".new";
	private final static String DEVICE_CONFIG_FILE_OLD_SUFFIX = ".old";

	/**
	 * Read from the "directory" config key in start. An empty string switches persistence off:
	 * handle replies at once without touching files, and the load methods do nothing.
	 */
	private String dataDirectory;
	/**
	 * Writes and reads use class-and-object calls, so each file records the stored class. This
	 * lets the loaders tell a bare ShareableHMIPDevice, a PersistentDevice and a
	 * VersionendPersistentDevice apart.
	 */
	private Kryo kryo;
	private HMIPDeviceSerializer deviceSerializer;
	private HMIPAccessPointSerializer accessPointSerializer;

	/**
	 * The same shared map that start also passes to the device serializer, fetched by name. handle
	 * uses it to find the live access point to persist.
	 */
	private LocalMap<String, ShareableHMIPAccessPoint> accessPointMap;

	/**
	 * A single instance is reused for every reply that carries no payload.
	 */
	private final JsonObject emptyReply = new JsonObject();

	@Override
	public void start() throws Exception
	{
		super.start();
		logger.debug("start KryoPersistenceWorker");

		// register as consumer on the persistence EventBus address
		this.vertx.eventBus().consumer("persistence.hmip", this);

		// get the map wit the HMIP device types
		final LocalMap<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypesMap = this.vertx.sharedData().<DeviceTypeMapKey, ShareableDeviceTypeList> getLocalMap(
				"devicemanagement.hmip.devicetypes");

		final LocalMap<String, ShareableHMIPAccessPoint> accessPoints = this.vertx.sharedData().<String, ShareableHMIPAccessPoint> getLocalMap(
				"devicemanagement.hmip.accesspoints");

		// Both serializers must exist before they are registered as Kryo defaults below. The
		// device serializer receives the device type map and the access point map.
		this.deviceSerializer = new HMIPDeviceSerializer(deviceTypesMap, accessPoints);
		this.accessPointSerializer = new HMIPAccessPointSerializer(this.vertx);

		// Initialize Kryo for serialization of devices and access point objects
		this.kryo = new Kryo();
		// A Kryo default serializer also applies to subclasses of the registered class, so any
		// ShareableHMIPDevice or ShareableHMIPAccessPoint subtype goes through these serializers.
		this.kryo.addDefaultSerializer(ShareableHMIPDevice.class, this.deviceSerializer);
		this.kryo.addDefaultSerializer(ShareableHMIPAccessPoint.class, this.accessPointSerializer);

		// Check configuration for data directory
		final JsonObject config = this.vertx.getOrCreateContext().config();
		// A missing "directory" key yields the empty string and therefore disabled persistence.
		this.dataDirectory = config.getString("directory", "");

		// Directory problems are only logged and start still completes. Later file operations on a
		// bad path then fail and are logged by each method on its own.
		if (!dataDirectory.isEmpty())
		{
			// check if the data directory exists, otherwise create it
			final File dataDirectoryPath = new File(this.dataDirectory);

			if (!dataDirectoryPath.exists())
			{
				// Creates all missing parent directories as well. A false result from mkdirs is
				// only logged.
				this.logger.debug("Create datalogging directory");

				if (!dataDirectoryPath.mkdirs())
				{
					this.logger.error("The directory for datalogging could not be created");
				}
			}
			else if (!dataDirectoryPath.isDirectory())
			{
				// The path exists but is a regular file. Start continues; later reads and writes
				// under it will fail and be logged.
				this.logger.error("The given datalogging path is not a directory");
			}
		}

		this.accessPointMap = this.vertx.sharedData().<String, ShareableHMIPAccessPoint> getLocalMap(
				"devicemanagement.hmip.accesspoints");
	}

	@Override
	public void handle(final Message<JsonObject> message)
	{
		// Parse JSON object existing in the message body and create command object
		IPersistenceCommandDTO commandDTO = new PersistenceBaseCommandDTO();
		// Decoding takes two passes. A base DTO is filled only to learn the command type. That
		// type then supplies the concrete DTO class, which is filled from the same body so its
		// type-specific getters work.
		commandDTO.init(message.body());
		commandDTO = commandDTO.getCommandType().getCommandDTO();
		commandDTO.init(message.body());

		// Tracing happens before the directory check, so commands are still traced when
		// persistence is disabled.
		if (this.logger.isTraceEnabled())
		{
			if (commandDTO instanceof PersistenceDeviceCommandDTO)
			{
				this.logger.trace("DEV {}: Receive persistence command: {}", ((PersistenceDeviceCommandDTO) commandDTO).getDeviceId(),
						commandDTO.getCommandType());
			}
			else if (commandDTO instanceof PersistenceAccessPointCommandDTO)
			{
				this.logger.trace("AP {}: Receive persistence command: {}", ((PersistenceAccessPointCommandDTO) commandDTO).getAccessPointId(),
						commandDTO.getCommandType());
			}
			else
			{
				this.logger.trace("SYSTEM: received persistence command: {}", commandDTO.getCommandType());
			}
		}

		// With no directory, each command gets an empty reply, including load and key exchange
		// commands that would otherwise carry data.
		if (this.dataDirectory.isEmpty())
		{
			message.reply(this.emptyReply);
			return;
		}

		try
		{
			switch (commandDTO.getCommandType())
			{
				case PERSISTENCE_COMMAND_LOAD_ACESS_POINTS:
					// Fills the shared access point map from every ".ap" file; the reply carries
					// no data.
					this.loadAllAccessPoints();
					message.reply(this.emptyReply);
					break;
				case PERSISTENCE_COMMAND_LOAD_ACESS_POINT_WITH_DEVICES:
					// COUNT adds the access point file, if it was read, to the devices registered
					// for that access point. For example, a readable ".ap" plus three matching
					// device files gives COUNT 4. The count is added to the command's own JSON.
					final int count = this.loadAccessPointWithDevices(((PersistenceAccessPointCommandDTO) commandDTO).getAccessPointId());
					final JsonObject response = commandDTO.toJson();
					response.put("COUNT", count);
					message.reply(response);
					break;
				case PERSISTENCE_COMMAND_LOAD_DEVICES:
					this.loadAllDevices();
					message.reply(this.emptyReply);
					break;
				case PERSISTENCE_COMMAND_SAVE_BLACKLIST:
					this.saveAccessPointBlackList();
					message.reply(this.emptyReply);
					break;
				case PERSISTENCE_COMMAND_LOAD_NETWORK_KEY_EXCHANGE_DATA:
					// When no ".apkx" file exists, a freshly constructed DTO is returned, and its
					// JSON is the reply.
					final AccessPointNetworkKeyExchangeDTO keyExchangeDTO = this.loadNetworkKeyExchangeData(
							((PersistenceAccessPointCommandDTO) commandDTO).getAccessPointId());
					message.reply(keyExchangeDTO.toJson());
					break;
				case PERSISTENCE_COMMAND_SAVE_ACESS_POINT:
				case PERSISTENCE_COMMAND_ADD_ACESS_POINT:
					// SAVE and ADD share this branch. The access point must already be in the
					// shared map; if it is missing, only a trace entry is written and the reply is
					// a new empty object.
					final ShareableHMIPAccessPoint accessPoint = this.accessPointMap.get(((PersistenceAccessPointCommandDTO) commandDTO).getAccessPointId());
					if (accessPoint != null)
					{
						this.saveAccessPoint(accessPoint);
						message.reply(this.emptyReply);
					}
					else
					{
						this.logger.trace("The access point (" + ((PersistenceAccessPointCommandDTO) commandDTO).getAccessPointId() + ") that should have been persistet does not exist");
						message.reply(new JsonObject());
					}
					break;
				case PERSISTENCE_COMMAND_SAVE_NETWORK_KEY_EXCHANGE_DATA:
					final PersistenceAccessPointNetworkKeyExchangeCommandDTO keyExchangeCommandDTO =
							(PersistenceAccessPointNetworkKeyExchangeCommandDTO) commandDTO;

					// The access point file is rewritten only if the access point is present, but
					// the key exchange data is written in either case.
					final ShareableHMIPAccessPoint keyExchangeAccessPoint = this.accessPointMap.get(keyExchangeCommandDTO.getAccessPointId());
					if (keyExchangeAccessPoint != null)
					{
						this.saveAccessPoint(keyExchangeAccessPoint);
					}

					this.saveNetworkKeyExchangeData(keyExchangeCommandDTO.getAccessPointId(), keyExchangeCommandDTO.getNetworkKeyExchangeDTO());
					message.reply(this.emptyReply);
					break;
				case PERSISTENCE_COMMAND_DELETE_ACESS_POINT:
					// Both the ".ap" and the ".apkx" file of the access point are removed. Delete
					// failures are only trace-logged, and the reply is sent either way.
					File accessPointFile = new File(this.getAccessPointFilePath(((PersistenceAccessPointCommandDTO) commandDTO).getAccessPointId()));
					if (accessPointFile.exists())
					{
						if (!accessPointFile.delete())
						{
							this.logger.trace("Could not delete file: " + accessPointFile);
						}
					}

					accessPointFile = new File(this.getAccessPointNetworkKeyExchangeFilePath(((PersistenceAccessPointCommandDTO) commandDTO).getAccessPointId()));
					if (accessPointFile.exists())
					{
						if (!accessPointFile.delete())
						{
							this.logger.trace("Could not delete file: " + accessPointFile);
						}
					}
					message.reply(this.emptyReply);
					break;
				case PERSISTENCE_COMMAND_DELETE_DEVICE:
					// Only the ".dev" path is checked and deleted here.
					final File deviceFile = new File(this.getDeviceFilePath(((PersistenceDeviceCommandDTO) commandDTO).getDeviceId()));
					if (deviceFile.exists())
					{
						if (!deviceFile.delete())
						{
							this.logger.trace("Could not delete file: " + deviceFile);
						}
					}
					message.reply(this.emptyReply);
					break;
				default:
					// all other commands need a device to be existent because their specific handling
					// -> look for the device and handle device specific methods
					final LocalMap<String, ShareableHMIPDevice> deviceMap = this.vertx.sharedData().<String, ShareableHMIPDevice> getLocalMap(
							"devicemanagement.hmip.devices");
					// Each remaining command type is read as a PersistenceDeviceCommandDTO, so it
					// must carry a device ID. The device must be registered in the shared device
					// map before any device or link command can run.
					final ShareableHMIPDevice device = deviceMap.get(((PersistenceDeviceCommandDTO) commandDTO).getDeviceId());

					if (device != null)
					{
						handleDeviceSpecificCommand(message, commandDTO, device);
					}
					else
					{
						this.logger.warn("The device (" + ((PersistenceDeviceCommandDTO) commandDTO).getDeviceId() + ") that should have been persistet does not exist");
						message.reply(this.emptyReply);
					}
			}
		}
		catch (final RuntimeException ex)
		{
			// Any runtime failure in a branch is logged and still answered with an empty reply, so
			// the sender does not wait for a reply timeout. This includes a DTO cast that does not
			// match the command type and a JSON decode error.
			this.logger.error("Could not do command: " + commandDTO.getCommandType(), ex);
			ex.printStackTrace();
			message.reply(this.emptyReply);
		}
	}

	/**
	 * Executes all commands which are specific to a device, e.g. read/write-operations on configuration data of a specific device
	 * but also gives the response to the message.
	 * 
	 * @param message Message to get the right EventBus channel for the device in question.
	 * @param commandDTO Persistence command DTO to get command details, e.g. the device ID.
	 * @param device Device which is the subject of the command execution.
	 */
	private void handleDeviceSpecificCommand(final Message<JsonObject> message, final IPersistenceCommandDTO commandDTO,
			final ShareableHMIPDevice device)
	{
		// Filled only by the save and add cases, each of which loads the stored configuration
		// first.
		PersistentDevice deviceConfiguration = null;
		switch (commandDTO.getCommandType())
		{
			// The stored configuration keeps its channel and link data, and setDevice replaces the
			// device inside it with the current in-memory device before writing.
			case PERSISTENCE_COMMAND_SAVE_DEVICE:
				// load device persist data and overwrite/update base device in it
				deviceConfiguration = this.loadSpecificDevice(device);
				deviceConfiguration.setDevice(device);
				this.saveDevice(deviceConfiguration);
				message.reply(this.emptyReply);
				break;
			// No setDevice here. If a file already exists, its stored device object is written
			// back unchanged. With no file, a new VersionendPersistentDevice wrapping the given
			// device is written.
			case PERSISTENCE_COMMAND_ADD_DEVICE:
				// load device persist data
				deviceConfiguration = this.loadSpecificDevice(device);

				// -> force saving
				this.saveDevice(deviceConfiguration);
				message.reply(this.emptyReply);
				break;
			case PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION:
				// The DTO is cast to both the channel type and the channel-values type. For this
				// command the concrete DTO must therefore be the values variant.
				this.saveDeviceConfiguration(device, ((PersistenceDeviceChannelCommandDTO) commandDTO).getChannelIndex(),
						((PersistenceDeviceChannelValuesCommandDTO) commandDTO).getValues());
				message.reply(this.emptyReply);
				break;
			case PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION:
				// This case and the next call the same method; they differ only in the boolean
				// passed last.
				this.savePendingDeviceConfiguration(device, ((PersistenceDeviceChannelCommandDTO) commandDTO).getChannelIndex(),
						((PersistenceDeviceChannelValuesCommandDTO) commandDTO).getValues(), true);
				message.reply(this.emptyReply);
				break;
			case PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION_WITHOUT_OPTIMIZATION:
				this.savePendingDeviceConfiguration(device, ((PersistenceDeviceChannelCommandDTO) commandDTO).getChannelIndex(),
						((PersistenceDeviceChannelValuesCommandDTO) commandDTO).getValues(), false);
				message.reply(this.emptyReply);
				break;
			case PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION:
				// Replies with the JSON that handleGetDeviceConfigurationCommand builds for the
				// given channel.
				final JsonObject outputParameters = this.handleGetDeviceConfigurationCommand(device,
						((PersistenceDeviceChannelCommandDTO) commandDTO).getChannelIndex());
				message.reply(outputParameters);
				break;
			case PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_CONFIGURATION:
				final JsonObject pendingParameters = this.handleGetDevicePendingConfigurationCommand(device,
						((PersistenceDeviceChannelCommandDTO) commandDTO).getChannelIndex());
				message.reply(pendingParameters);
				break;
			// Commands not matched here are treated as link commands and need the link DTO fields.
			default:
				// all other commands need a device link partner to be existent because their specific handling
				// -> look for the link partner and handle link partner specific methods
				handleDeviceLinkPartnerSpecificCommand(message, commandDTO, device);
		}
	}

	/**
	 * Executes all commands which are specific to a device link, e.g. read/write-operations on configuration data of a specific device link
	 * but also gives the response to the message.
	 * 
	 * @param message Message to get the right EventBus channel for the device in question.
	 * @param commandDTO Persistence command DTO to get command details, e.g. the device ID.
	 * @param device Device which is the subject of the command execution.
	 */
	private void handleDeviceLinkPartnerSpecificCommand(final Message<JsonObject> message, final IPersistenceCommandDTO commandDTO,
			final ShareableHMIPDevice device)
	{
		// Every command reaching this method is read as a PersistenceDeviceLinkCommandDTO: own
		// channel, partner device ID and partner channel.
		final int channelIndex = ((PersistenceDeviceLinkCommandDTO) commandDTO).getChannelIndex();
		final String linkPartnerID = ((PersistenceDeviceLinkCommandDTO) commandDTO).getSecondDeviceId();
		final int linkPartnerChannelIndex = ((PersistenceDeviceLinkCommandDTO) commandDTO).getSecondChannelIndex();

		// The stored configuration is loaded and given the current device once, before the switch,
		// so every link case works on the same up-to-date object.
		final PersistentDevice deviceConfiguration = this.loadSpecificDevice(device);
		deviceConfiguration.setDevice(device);
		// The partner is resolved from the in-memory device's channel, not from the stored
		// configuration.
		final LinkPartner linkPartner = device.getChannel(channelIndex).getLinkPartner(linkPartnerID, linkPartnerChannelIndex);

		switch (commandDTO.getCommandType())
		{
			case PERSISTENCE_COMMAND_ADD_DEVICE_LINK:
				handleAddDeviceLinkCommand(device, channelIndex, deviceConfiguration, linkPartner);
				message.reply(this.emptyReply);
				break;

			case PERSISTENCE_COMMAND_REMOVE_DEVICE_LINK:
				handleRemoveDeviceLinkCommand(channelIndex, deviceConfiguration, linkPartner);
				message.reply(this.emptyReply);
				break;

			case PERSISTENCE_COMMAND_SAVE_DEVICE_LINK:
				handleSaveDeviceLinkConfigurationCommand(device, channelIndex, deviceConfiguration, linkPartner,
						((PersistenceDeviceLinkValuesCommandDTO) commandDTO).getValues());
				message.reply(this.emptyReply);
				break;

			case PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_LINK:
				handleSaveDeviceLinkPendingConfigurationCommand(device, channelIndex, deviceConfiguration, linkPartner,
						((PersistenceDeviceLinkValuesCommandDTO) commandDTO).getValues(), true);
				message.reply(this.emptyReply);
				break;
			case PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_LINK_WITHOUT_OPTIMIZATION:
				handleSaveDeviceLinkPendingConfigurationCommand(device, channelIndex, deviceConfiguration, linkPartner,
						((PersistenceDeviceLinkValuesCommandDTO) commandDTO).getValues(), false);
				message.reply(this.emptyReply);
				break;
			case PERSISTENCE_COMMAND_LOAD_DEVICE_LINK:
				final JsonObject outputParameters = handleGetDeviceLinkConfigurationCommand(channelIndex, deviceConfiguration, linkPartner);
				message.reply(outputParameters);
				break;
			case PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_LINK:
				// With no pending link configuration stored, the reply is a new empty object;
				// otherwise the stored values are wrapped as JSON.
				final PersistentDeviceLinkConfiguration pendingLinkConfiguration = deviceConfiguration.getPendingLinkConfiguration(channelIndex, linkPartner);
				if (pendingLinkConfiguration == null)
				{
					message.reply(new JsonObject());
				}
				else
				{
					message.reply(new JsonObject(pendingLinkConfiguration.getConfigurationValues()));
				}
				break;
			default:
				// Unmatched command types are only trace-logged and answered empty.
				this.logger.trace("Unnown command: " + commandDTO.getCommandType());
				message.reply(this.emptyReply);
		}
	}

	/**
	 * Saves the given access point to persistence, overwriting the older configuration.
	 * 
	 * @param accessPoint Access point to save.
	 */
	private void saveAccessPoint(final ShareableHMIPAccessPoint accessPoint)
	{
		// Access points are written directly to their ".ap" file, without the ".new"/".old" swap
		// used for devices.
		final File accessPointConfigFile = new File(this.getAccessPointFilePath(accessPoint.getID()));

		// create file, if it does not exist
		if (!accessPointConfigFile.exists())
		{
			try
			{
				// If the file cannot be created, the method returns without writing anything.
				if (!accessPointConfigFile.createNewFile())
				{
					this.logger.error("AP {}: The config file for the AP could not be created", accessPoint.getID());
					return;
				}
			}
			catch (final IOException e)
			{
				this.logger.error("AP " + accessPoint.getID() + ": The config file for the AP could not be created", e);
				return;
			}
		}

		// write kryo serialized access point to file
		try (final FileOutputStream configFileStream = new FileOutputStream(accessPointConfigFile))
		{
			final Output output = new Output(configFileStream);
			this.kryo.writeClassAndObject(output, accessPoint);
			// Kryo Output buffers its bytes internally. Without this flush they would not reach
			// the file before try-with-resources closes the underlying stream.
			output.flush();
		}
		catch (final IOException e)
		{
			this.logger.error("AP " + accessPoint.getID() + ": The config file for the AP could not be written", e);
		}
	}

	@Override
	public void saveAccessPointBlackList()
	{
	}

	@Override
	public void loadAllAccessPoints()
	{
		// Each ".ap" file in the directory is read, and a file that fails to read or parse is
		// logged while the rest are still loaded.
		if (!this.dataDirectory.isEmpty())
		{
			// Each access point is put into the map under the ID read from the file, so a later
			// file with the same ID replaces an earlier entry.
			final LocalMap<String, ShareableHMIPAccessPoint> accessPointMap = this.vertx.sharedData().<String, ShareableHMIPAccessPoint> getLocalMap(
					"devicemanagement.hmip.accesspoints");

			final File dataDirectoryPath = new File(this.dataDirectory);

			// go through all files in the given data directory
			for (final String filename : Objects.requireNonNullElse(dataDirectoryPath.list(), new String[0]))
			{
				// check suffix of the file name
				if (filename.endsWith(KryoPersistenceWorker.ACCESS_POINT_CONFIG_FILE_SUFFIX))
				{
					// list() returns null when the path is not a directory or cannot be read, and
					// requireNonNullElse turns that into an empty loop.
					try (final FileInputStream inputStream = new FileInputStream(this.dataDirectory + File.separator + filename))
					{
						// deserialize access point
						final Input input = new Input(inputStream);
						final Object deserizedObject = this.kryo.readClassAndObject(input);

						final ShareableHMIPAccessPoint deserizedAccessPoint = (ShareableHMIPAccessPoint) deserizedObject;
						accessPointMap.put(deserizedAccessPoint.getID(), deserizedAccessPoint);

						if (this.logger.isDebugEnabled())
						{
							this.logger.debug("Load access point from file: " + deserizedAccessPoint.getID());
						}
					}
					catch (final IOException | KryoException e)
					{
						this.logger.error("The config file " + filename + " could not be read or parsed", e);
					}
				}
			}
		}
	}

	@Override
	public int loadAccessPointWithDevices(final String accessPointId)
	{
		// Incremented once for the access point file and once for each device that matches the
		// access point.
		int count = 0;
		if (!this.dataDirectory.isEmpty())
		{
			final LocalMap<String, ShareableHMIPAccessPoint> accessPointMap = this.vertx.sharedData().<String, ShareableHMIPAccessPoint> getLocalMap(
					"devicemanagement.hmip.accesspoints");

			final File accessPointConfigFile = new File(this.getAccessPointFilePath(accessPointId));

			// A missing ".ap" file is not an error; the device files are still scanned.
			if (accessPointConfigFile.exists())
			{
				try (final FileInputStream inputStream = new FileInputStream(accessPointConfigFile))
				{
					// deserialize access point
					final Input input = new Input(inputStream);
					final Object deserizedObject = this.kryo.readClassAndObject(input);

					final ShareableHMIPAccessPoint deserizedAccessPoint = (ShareableHMIPAccessPoint) deserizedObject;
					count++;
					accessPointMap.put(deserizedAccessPoint.getID(), deserizedAccessPoint);

					if (this.logger.isDebugEnabled())
					{
						this.logger.debug("Load access point from file: " + deserizedAccessPoint.getID());
					}
				}
				catch (final IOException | KryoException e)
				{
					this.logger.error("The config file " + accessPointConfigFile.getAbsolutePath() + " could not be read or parsed", e);
				}
			}

			final LocalMap<String, ShareableHMIPDevice> deviceMap = this.vertx.sharedData().<String, ShareableHMIPDevice> getLocalMap(
					"devicemanagement.hmip.devices");

			final File dataDirectoryPath = new File(this.dataDirectory);

			// go through all files in the given data directory
			for (final String filename : Objects.requireNonNullElse(dataDirectoryPath.list(), new String[0]))
			{
				// A file is loaded if it ends in ".dev". A ".new" file is loaded only when its
				// ".dev" sibling is missing and an ".old" sibling exists. For "ABC.new", the
				// method checks "ABC.dev" and "ABC.old".
				boolean loadFile = false;

				// check suffix of the file name
				if (filename.endsWith(KryoPersistenceWorker.DEVICE_CONFIG_FILE_SUFFIX))
				{
					// if the device file does exists, then we try to load it
					loadFile = true;
				}
				else if (filename.endsWith(KryoPersistenceWorker.DEVICE_CONFIG_FILE_NEW_SUFFIX))
				{
					// if a device file with the suffix *.new exists, then we have to check if a device file with the suffix *.dev and a device file with *.old file exists
					final String configFileName = filename.replace(KryoPersistenceWorker.DEVICE_CONFIG_FILE_NEW_SUFFIX, KryoPersistenceWorker.DEVICE_CONFIG_FILE_SUFFIX);
					final File configFile = new File(this.dataDirectory + File.separator + configFileName);

					final String oldConfigFileName = filename.replace(KryoPersistenceWorker.DEVICE_CONFIG_FILE_NEW_SUFFIX,
							KryoPersistenceWorker.DEVICE_CONFIG_FILE_OLD_SUFFIX);
					final File oldConfigFile = new File(this.dataDirectory + File.separator + oldConfigFileName);

					// This state marks a swap in renameDeviceFile that stopped after moving ".dev"
					// to ".old". The ".new" file was already fully written and closed at that
					// point.
					if (!configFile.exists() && oldConfigFile.exists())
					{
						// if the * .dev file does not exist and a * .old configuration exists, then the writing of a persistence file was interrupted -> therefore we can
						// use this new file as it was completely written
						loadFile = true;
					}
				}

				if (loadFile)
				{
					try (final FileInputStream inputStream = new FileInputStream(this.dataDirectory + File.separator + filename))
					{
						// deserialize device
						final Input input = new Input(inputStream);
						final Object deserizedObject = this.kryo.readClassAndObject(input);

						// Two layouts are accepted: a bare device object or a PersistentDevice
						// wrapping one. Any other content is skipped, and the stream is still
						// closed by try-with-resources.
						ShareableHMIPDevice deserizedDevice = null;
						if (deserizedObject instanceof ShareableHMIPDevice)
						{
							// old way to store the device
							deserizedDevice = (ShareableHMIPDevice) deserizedObject;
						}
						else if (deserizedObject instanceof PersistentDevice)
						{
							deserizedDevice = ((PersistentDevice) deserizedObject).getDevice();
						}
						else
						{
							if (this.logger.isDebugEnabled())
							{
								this.logger.debug("Invalid file content: " + filename);
							}
							continue;
						}

						// Devices of other access points are deserialized but then dropped; only
						// matching ones are linked to their access point, counted and put into the
						// device map.
						if (deserizedDevice.getAccessPoint().getID().equals(accessPointId))
						{
							deserizedDevice.getAccessPoint().addDevice(deserizedDevice);
							count++;
							deviceMap.put(deserizedDevice.getID(), deserizedDevice);

							if (this.logger.isDebugEnabled())
							{
								this.logger.debug("Load device from file: " + deserizedDevice.getID());
							}
						}
					}
					catch (final IOException | KryoException e)
					{
						this.logger.error("The config file " + filename + " could not be read or parsed", e);
					}
				}
			}
		}
		return count;
	}

	@Override
	public void saveDevice(final PersistentDevice device)
	{
		// The serialized device always goes to the ".new" path first, never straight to ".dev".
		final File deviceConfigFile = new File(this.getDeviceNewFilePath(device.getDevice().getID()));

		// create file, if it does not exist
		if (!deviceConfigFile.exists())
		{
			try
			{
				if (!deviceConfigFile.createNewFile())
				{
					this.logger.error("AP {}: The config file for device {} could not be created", device.getDevice().getAccessPoint().getID(), device.getDevice().getID());
					return;
				}
			}
			catch (final IOException e)
			{
				this.logger.error("AP " + device.getDevice().getAccessPoint().getID() + ": The config file for device " + device.getDevice().getID() + " could not be created", e);
				return;
			}
		}

		// write kryo serialized device to file
		try (final FileOutputStream configFileStream = new FileOutputStream(deviceConfigFile))
		{
			final Output output = new Output(configFileStream);
			this.kryo.writeClassAndObject(output, device);
			output.flush();
			// The stream is closed before renaming, so the ".new" file is complete and released
			// when it is moved. The second close by try-with-resources has no further effect on a
			// FileOutputStream.
			configFileStream.close();

			// Only reached after a successful write, so a failed write leaves the existing ".dev"
			// untouched.
			renameDeviceFile(device);
		}
		catch (final IOException e)
		{
			this.logger.error("AP " + device.getDevice().getAccessPoint().getID() + ": The config file for device " + device.getDevice().getID() + " could not be written", e);
		}
	}

	/**
	 * Replaces the device file with the newly written *.new file, keeping the previous one as *.old during the switch.
	 * 
	 * @param device Persistent device whose files are renamed.
	 */
	private void renameDeviceFile(final PersistentDevice device)
	{
		final File deviceConfigFile = new File(this.getDeviceFilePath(device.getDevice().getID()));
		final File deviceConfigNewFile = new File(this.getDeviceNewFilePath(device.getDevice().getID()));
		final File deviceConfigOldFile = new File(this.getDeviceOldFilePath(device.getDevice().getID()));
		boolean success;

		// All three existence flags are taken before any rename, so the branches below act on the
		// state as found on entry.
		final boolean normalFileExists = deviceConfigFile.exists();

		final boolean oldFileExists = deviceConfigOldFile.exists();
		final boolean newFileExists = deviceConfigNewFile.exists();

		// A leftover ".old" from an earlier swap is removed first, because File.renameTo onto an
		// existing file is platform dependent.
		if (oldFileExists)
		{
			success = deviceConfigOldFile.delete();
			if (!success)
			{
				if (this.logger.isDebugEnabled())
				{
					this.logger.debug("AP {}: The old configuration file from device {} could not be deleted", device.getDevice().getAccessPoint().getID(), device.getDevice().getID());
				}
			}
		}

		// The swap keeps a recoverable state at every step. If it stops after ".dev" becomes
		// ".old", the loaders find ".new" plus ".old" with no ".dev" and read the ".new" file.
		// Rename and delete failures are only debug-logged.
		if (normalFileExists && newFileExists)
		{
			success = deviceConfigFile.renameTo(deviceConfigOldFile);
			if (!success)
			{
				if (this.logger.isDebugEnabled())
				{
					this.logger.debug("AP {}: The dev configuration file from device {} could not be renamed", device.getDevice().getAccessPoint().getID(), device.getDevice().getID());
				}
			}

			success = deviceConfigNewFile.renameTo(deviceConfigFile);
			if (!success)
			{
				if (this.logger.isDebugEnabled())
				{
					this.logger.debug("AP {}: The new configuration file from device {} could not be renamed", device.getDevice().getAccessPoint().getID(), device.getDevice().getID());
				}
			}

			success = deviceConfigOldFile.delete();
			if (!success)
			{
				if (this.logger.isDebugEnabled())
				{
					this.logger.debug("AP {}: The old configuration file from device {} could not be deleted", device.getDevice().getAccessPoint().getID(), device.getDevice().getID());
				}
			}
		}
		else if (!normalFileExists && newFileExists)
		{
			// For a device saved for the first time, ".new" is simply renamed to ".dev".
			success = deviceConfigNewFile.renameTo(deviceConfigFile);
			if (!success)
			{
				if (this.logger.isDebugEnabled())
				{
					this.logger.debug("AP {}: The new configuration file from device {} could not be renamed", device.getDevice().getAccessPoint().getID(), device.getDevice().getID());
				}
			}
		}
	}

	@Override
	@EnsuresCondition("persistent.data.loaded")
	public void loadAllDevices()
	{
		// The "persistent.data.loaded" condition is fulfilled at the end, and only when a
		// directory is configured.
		if (!this.dataDirectory.isEmpty())
		{
			final LocalMap<String, ShareableHMIPDevice> deviceMap = this.vertx.sharedData().<String, ShareableHMIPDevice> getLocalMap(
					"devicemanagement.hmip.devices");

			final File dataDirectoryPath = new File(this.dataDirectory);

			// go through all files in the given data directory
			for (final String filename : Objects.requireNonNullElse(dataDirectoryPath.list(), new String[0]))
			{
				// Same file selection rule as in loadAccessPointWithDevices: ".dev" always, ".new"
				// only with a missing ".dev" and an existing ".old".
				boolean loadFile = false;

				// check suffix of the file name
				if (filename.endsWith(KryoPersistenceWorker.DEVICE_CONFIG_FILE_SUFFIX))
				{
					// if the device file does exists, then we try to load it
					loadFile = true;
				}
				else if (filename.endsWith(KryoPersistenceWorker.DEVICE_CONFIG_FILE_NEW_SUFFIX))
				{
					// if a device file with the suffix *.new exists, then we have to check if a device file with the suffix *.dev and a device file with *.old file exists
					final String configFileName = filename.replace(KryoPersistenceWorker.DEVICE_CONFIG_FILE_NEW_SUFFIX, KryoPersistenceWorker.DEVICE_CONFIG_FILE_SUFFIX);
					final File configFile = new File(this.dataDirectory + File.separator + configFileName);

					final String oldConfigFileName = filename.replace(KryoPersistenceWorker.DEVICE_CONFIG_FILE_NEW_SUFFIX,
							KryoPersistenceWorker.DEVICE_CONFIG_FILE_OLD_SUFFIX);
					final File oldConfigFile = new File(this.dataDirectory + File.separator + oldConfigFileName);

					if (!configFile.exists() && oldConfigFile.exists())
					{
						// if the * .dev file does not exist and a * .old configuration exists, then the writing of a persistence file was interrupted -> therefore we can
						// use this new file as it was completely written
						loadFile = true;
					}
				}

				if (loadFile)
				{
					try (final FileInputStream inputStream = new FileInputStream(this.dataDirectory + File.separator + filename))
					{
						// deserialize device
						final Input input = new Input(inputStream);
						final Object deserizedObject = this.kryo.readClassAndObject(input);

						// Unlike loadAccessPointWithDevices, a file holding a bare
						// ShareableHMIPDevice is skipped here. A plain PersistentDevice is wrapped
						// in a new VersionendPersistentDevice so that each loaded device passes
						// through migration.
						VersionendPersistentDevice persistentDevice = null;
						if (deserizedObject instanceof VersionendPersistentDevice)
						{
							persistentDevice = (VersionendPersistentDevice) deserizedObject;
						}
						else if (deserizedObject instanceof PersistentDevice)
						{
							persistentDevice = new VersionendPersistentDevice((PersistentDevice) deserizedObject);
						}
						else
						{
							if (this.logger.isDebugEnabled())
							{
								this.logger.debug("Invalid file content: " + filename);
							}
							continue;
						}

						if (persistentDevice != null)
						{
							// Migration may call saveDevice, rewriting this device's files while
							// the directory scan is still running.
							migrateDeviceIfNeeded(persistentDevice);
						}

						final ShareableHMIPDevice deserizedDevice = persistentDevice.getDevice();

						// Links the device to its access point object and registers it in the
						// shared device map under its own ID.
						deserizedDevice.getAccessPoint().addDevice(deserizedDevice);
						deviceMap.put(deserizedDevice.getID(), deserizedDevice);

						if (this.logger.isDebugEnabled())
						{
							this.logger.debug("Load device from file: " + deserizedDevice.getID());
						}
					}
					catch (final IOException | KryoException e)
					{
						this.logger.error("The config file " + filename + " could not be read or parsed", e);
					}
				}
			}

			Condition.fulfilled(this);
		}
	}

	/**
	 * Checks if a device migration needed and performs it.
	 * 
	 * @param persistentDevice Persistent device to migrate.
	 */
	private void migrateDeviceIfNeeded(final VersionendPersistentDevice persistentDevice)
	{
		// Set when any migration step changed the stored data, so that the file is rewritten once
		// at the end.
		boolean saveNeeded = false;

		// add new low bat limit value
		if (persistentDevice.getReleaseVersion() < 1)
		{
			// This step applies to devices with release version below 1 whose type has
			// manufacturer code 1 and one of the listed type IDs. It copies the LOW_BAT_LIMIT
			// default from the first channel description into the pending configuration of channel
			// 0.
			if (persistentDevice.getDevice().getDeviceType().getManufacturerCode() == 1
					&& (persistentDevice.getDevice().getDeviceType().getId() == 258 || persistentDevice.getDevice().getDeviceType().getId() == 286
							|| persistentDevice.getDevice().getDeviceType().getId() == 266 || persistentDevice.getDevice().getDeviceType().getId() == 293 || persistentDevice.getDevice()
							.getDeviceType().getId() == 294))
			{
				try
				{
					final Object defaultValue = persistentDevice.getDevice().getDeviceDescription().getChannelDescriptionList().get(0).getChannelTypeDescription()
							.getConfigurationDescription().getParameter("LOW_BAT_LIMIT").getDefaultValue();
					// The pending values of channel 0 are changed on a JsonObject and then written
					// back explicitly through setConfigurationValues with its map.
					final JsonObject configPending = persistentDevice.getPendingConfiguration().getConfigurationValues(0);

					configPending.put("LOW_BAT_LIMIT", defaultValue);

					persistentDevice.getPendingConfiguration().setConfigurationValues(0, configPending.getMap());
					// Flags the device so that the new pending value is treated as outstanding
					// configuration.
					persistentDevice.getDevice().setDeviceConfigPending(true);
				}
				catch (InvalidChannelIndexException e)
				{
					// On an invalid channel index only the stack trace is printed; the version is
					// still raised and the device saved.
					e.printStackTrace();
				}
			}

			// The version is raised for every device below 1, whether or not its type matched. On
			// the next load the step is skipped, because the saved version is then 1.
			persistentDevice.setReleaseVersion(1);
			saveNeeded = true;
		}

		// Migration functions for devices above version 1 should start here

		if (saveNeeded)
		{
			// Writes the versioned wrapper through the usual ".new" and rename path.
			saveDevice(persistentDevice);
		}
	}

	// ################## Specific ##################

	@Override
	public PersistentDevice loadSpecificDevice(final ShareableHMIPDevice device)
	{
		// Delegates with fetchConfigOnly set to false.
		return loadSpecificDevice(device, false);
	}

	@Override
	public PersistentDevice loadSpecificDevice(final ShareableHMIPDevice device, final boolean fetchConfigOnly)
	{
		// The result never depends on a missing file causing an exception. If no ".dev" exists and
		// the ".new"/".old" pair is incomplete, a new VersionendPersistentDevice around the given
		// device is returned without reading anything.
		File deviceConfigFile = new File(this.getDeviceFilePath(device.getID()));
		final File deviceConfigNewFile = new File(this.getDeviceNewFilePath(device.getID()));
		final File deviceConfigOldFile = new File(this.getDeviceOldFilePath(device.getID()));
		final boolean normalFileExists = deviceConfigFile.exists();

		final boolean newFileExists = deviceConfigNewFile.exists();
		final boolean oldFileExists = deviceConfigOldFile.exists();

		// Example: with only "ABC.new" present, the first branch applies and the file is not read.
		// With "ABC.new" and "ABC.old" present but no "ABC.dev", the ".new" file is read.
		if (!normalFileExists && (!newFileExists || !oldFileExists))
		{
			// if the persistent devices does not exist, then we return a new one

			return new VersionendPersistentDevice(device);
		}
		else if (!normalFileExists && newFileExists && oldFileExists)
		{
			// if the *.dev file does not exist, but the *.new and *.old file, then the renaming of the device persistence file was not finished, therefore we have to use the
			// *.new file
			deviceConfigFile = deviceConfigNewFile;
		}

		try (final FileInputStream inputStream = new FileInputStream(deviceConfigFile))
		{
			// deserialize persistent device with the base device in it
			final Input input = new Input(inputStream);
			final Object deserizedObject = this.kryo.readClassAndObject(input);

			// Both versioned and plain stored wrappers are returned as found. Null or unexpected
			// content, as well as read or parse errors below, fall back to a fresh wrapper, so
			// callers always receive a non-null object.
			if (deserizedObject != null && deserizedObject instanceof VersionendPersistentDevice)
			{
				return (VersionendPersistentDevice) deserizedObject;
			}
			else if (deserizedObject != null && deserizedObject instanceof PersistentDevice)
			{
				return (PersistentDevice) deserizedObject;
			}
			else
			{
				return new VersionendPersistentDevice(device);
			}
		}
		catch (final IOException | KryoException e)
		{
			this.logger.error("The config file of the device " + device.getID() + " could not be read", e);

			return new VersionendPersistentDevice(device);
		}
	}

	@Override
	public void saveNetworkKeyExchangeData(final String accessPointId, final AccessPointNetworkKeyExchangeDTO keyExchangeDTO)
	{
		// Key exchange data is written in place as JSON text, not through Kryo.
		final File apKeyExchangeFile = new File(this.getAccessPointNetworkKeyExchangeFilePath(accessPointId));

		// create file, if it does not exist
		if (!apKeyExchangeFile.exists())
		{
			try
			{
				if (!apKeyExchangeFile.createNewFile())
				{
					this.logger.error("AP {}: The config file for the AP network key exchange could not be created", accessPointId);
					return;
				}
			}
			catch (final IOException e)
			{
				this.logger.error("AP " + accessPointId + ": The config file for the AP network key exchange could not be created", e);
				return;
			}
		}

		// write key exchange data as JSON to file
		try (final FileOutputStream configFileStream = new FileOutputStream(apKeyExchangeFile))
		{
			// String.getBytes() without an argument encodes with the platform default charset,
			// which the loader's new String(buffer) also uses.
			configFileStream.write(keyExchangeDTO.toJson().toString().getBytes());
		}
		catch (final IOException e)
		{
			this.logger.error("AP " + accessPointId + ": The config file for the AP network key exchange could not be written", e);
		}
	}

	@Override
	public AccessPointNetworkKeyExchangeDTO loadNetworkKeyExchangeData(final String accessPointId)
	{
		final File apKeyExchangeFile = new File(this.getAccessPointNetworkKeyExchangeFilePath(accessPointId));

		// Returned even when no file exists or reading fails, left as the freshly constructed DTO.
		final AccessPointNetworkKeyExchangeDTO keyExchangeDTO = new AccessPointNetworkKeyExchangeDTO();
		if (apKeyExchangeFile.exists())
		{
			try (final FileInputStream inputStream = new FileInputStream(apKeyExchangeFile))
			{
				// The buffer is sized from available() and filled by a single read call before
				// being decoded as JSON.
				final byte[] buffer = new byte[inputStream.available()];
				inputStream.read(buffer);

				// Malformed JSON throws a Vert.x decode exception, which is a runtime exception.
				// It is not caught here and ends in the catch block of handle.
				final JsonObject json = new JsonObject(new String(buffer));
				keyExchangeDTO.init(json);
			}
			catch (final IOException e)
			{
				this.logger.error("AP " + accessPointId + ": The config file for the AP network key exchange could not be read", e);
			}
		}

		return keyExchangeDTO;
	}

	// ################## file pathes ##################

	private String getAccessPointFilePath(final String accessPointID)
	{
		// Each path is the data directory, the platform separator, the ID and the suffix. For
		// example, directory "/data" with ID "ABC" gives "/data/ABC.ap" on Unix.
		return this.dataDirectory + File.separator + accessPointID + KryoPersistenceWorker.ACCESS_POINT_CONFIG_FILE_SUFFIX;
	}

	private String getAccessPointNetworkKeyExchangeFilePath(final String accessPointID)
	{
		// Path of the JSON key exchange file for the access point, next to its ".ap" file.
		return this.dataDirectory + File.separator + accessPointID + KryoPersistenceWorker.ACCESS_POINT_KEY_EXCHANGE_CONFIG_FILE_SUFFIX;
	}

	private String getDeviceFilePath(final String deviceID)
	{
		// Path of the current device file, which the loaders and loadSpecificDevice read first.
		return this.dataDirectory + File.separator + deviceID + KryoPersistenceWorker.DEVICE_CONFIG_FILE_SUFFIX;
	}

	private String getDeviceNewFilePath(final String deviceID)
	{
		// Path where saveDevice writes before renameDeviceFile moves the file into place.
		return this.dataDirectory + File.separator + deviceID + KryoPersistenceWorker.DEVICE_CONFIG_FILE_NEW_SUFFIX;
	}

	private String getDeviceOldFilePath(final String deviceID)
	{
		// Path that holds the previous ".dev" only while renameDeviceFile swaps the files.
		return this.dataDirectory + File.separator + deviceID + KryoPersistenceWorker.DEVICE_CONFIG_FILE_OLD_SUFFIX;
	}
}
