/*
 * Deploys a real KryoPersistenceWorker into Vert.x against a temporary data directory and drives
 * it only through JSON requests on the "persistence.hmip" address, checking the replies and the
 * files the worker leaves. Each test fills the shared local maps of access points, devices and
 * device types that the worker works on. A restart is simulated by deploying a second Vert.x
 * instance on the same directory; its access point and device maps start empty. Each request is
 * awaited with a 10 second limit, so a command has finished before the next one is sent or a file
 * is checked.
 */
package de.eq3.cbcs.persistence.kryo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.devicedescription.ChannelDescription;
import de.eq3.cbcs.devicedescription.ChannelTypeDescription;
import de.eq3.cbcs.devicedescription.DeviceDescription;
import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.ParameterDescription;
import de.eq3.cbcs.devicedescription.ParameterSetDescription;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.persistence.PersistentDevice;
import de.eq3.cbcs.vertx.contract.Condition;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the jobs of the worker as the server does: deployed in Vert.x, with commands on "persistence.hmip".
 */
public class KryoPersistenceWorkerTest
{
	/**
	 * Two versions of type 258 share one map key in deploy, so their list holds both. The restart
	 * test expects the loader to restore the exact version, TYPE_258_V2, not just the first entry
	 * of the list.
	 */
	private static final DeviceType TYPE_258_V1 = type(258, "1.0");
	private static final DeviceType TYPE_258_V2 = type(258, "1.2");
	private static final DeviceType TYPE_300 = type(300, "1.0");

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Every deployed instance is kept, so closeVertx also shuts down both instances of a restart
	 * test.
	 */
	private final List<Vertx> vertxInstances = new ArrayList<>();
	/**
	 * Reassigned by each deploy, so after a restart it refers to the worker of the second
	 * instance.
	 */
	private KryoPersistenceWorker worker;

	@After
	public void closeVertx() throws Exception
	{
		for (final Vertx vertx : this.vertxInstances)
		{
			// Waits up to 10 seconds per instance, so no worker is still running when the rule
			// deletes the temporary folder.
			vertx.close().toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
		}
	}

	@Test
	public void startCreatesTheDataDirectoryAndAnswersCommands() throws Exception
	{
		final Vertx vertx = this.deploy();

		// The data subfolder does not exist before deploy, so this proves that start creates it.
		// The empty reply then shows that commands are answered when no access points are stored.
		assertTrue(this.file("").isDirectory());
		assertEquals(new JsonObject(), request(vertx, "LOAD_ACESS_POINTS"));
	}

	@Test
	public void withoutDirectoryCommandsAreAnsweredEmptyAndNothingIsWritten() throws Exception
	{
		// A config without "directory" runs the worker with no data directory.
		final Vertx vertx = this.deploy(new JsonObject());
		accessPoint(vertx, "ap-nodir-7");

		assertEquals(new JsonObject(), request(vertx, "ADD_ACESS_POINT", "ACCESS_POINT_ID", "ap-nodir-7"));
		// Besides the empty reply, asserts that no access point file appears at the file system
		// root.
		assertFalse(new File(File.separator + "ap-nodir-7.ap").exists());
	}

	@Test
	public void saveAndAddAccessPointWriteItsFileUnlessUnknown() throws Exception
	{
		final Vertx vertx = this.deploy();
		accessPoint(vertx, "ap-north");
		accessPoint(vertx, "ap-south");

		assertEquals(new JsonObject(), request(vertx, "SAVE_ACESS_POINT", "ACCESS_POINT_ID", "ap-north"));
		assertEquals(new JsonObject(), request(vertx, "ADD_ACESS_POINT", "ACCESS_POINT_ID", "ap-south"));
		// ap-ghost is not in the shared map, so the test expects an empty reply and no file.
		assertEquals(new JsonObject(), request(vertx, "SAVE_ACESS_POINT", "ACCESS_POINT_ID", "ap-ghost"));

		assertTrue(this.file("ap-north.ap").isFile());
		assertTrue(this.file("ap-south.ap").isFile());
		assertFalse(this.file("ap-ghost.ap").exists());
	}

	@Test
	public void loadAccessPointsPutsEveryAccessPointIntoTheMap() throws Exception
	{
		final Vertx first = this.deploy();
		accessPoint(first, "ap-north");
		accessPoint(first, "ap-south");
		request(first, "SAVE_ACESS_POINT", "ACCESS_POINT_ID", "ap-north");
		request(first, "SAVE_ACESS_POINT", "ACCESS_POINT_ID", "ap-south");

		// The second instance starts with an empty access point map, so whatever it holds after
		// LOAD_ACESS_POINTS came from the .ap files.
		final Vertx second = this.deploy();
		request(second, "LOAD_ACESS_POINTS");

		assertEquals(Set.of("ap-north", "ap-south"), accessPoints(second).keySet());
		// Checks that the loaded object carries its own id, not just a map key.
		assertEquals("ap-south", accessPoints(second).get("ap-south").getID());
	}

	@Test
	public void loadAccessPointWithDevicesLoadsOnlyItsDevicesAndRepliesWithCount() throws Exception
	{
		final Vertx first = this.deploy();
		device(first, "ap-north", "dev-n1", TYPE_258_V1);
		device(first, "ap-south", "dev-s1", TYPE_300);
		request(first, "SAVE_ACESS_POINT", "ACCESS_POINT_ID", "ap-north");
		request(first, "ADD_DEVICE", "DEVICE_ID", "dev-n1");
		// dev-s1 belongs to ap-south, whose .ap file is never written.
		request(first, "ADD_DEVICE", "DEVICE_ID", "dev-s1");

		final Vertx second = this.deploy();
		final JsonObject reply = request(second, "LOAD_ACESS_POINT_WITH_DEVICES", "ACCESS_POINT_ID", "ap-north");

		// The reply echoes the command and the access point id and reports COUNT 2, although only
		// dev-n1 of the two stored devices belongs to ap-north.
		assertEquals(Integer.valueOf(2), reply.getInteger("COUNT"));
		assertEquals("ap-north", reply.getString("ACCESS_POINT_ID"));
		assertEquals("PERSISTENCE_COMMAND_LOAD_ACESS_POINT_WITH_DEVICES", reply.getString("COMMAND"));
		assertEquals(Set.of("dev-n1"), devices(second).keySet());
		// The loaded device is the same instance in the device map and in its access point's
		// device map.
		assertSame(devices(second).get("dev-n1"), accessPoints(second).get("ap-north").getDevices().get("dev-n1"));
		// ap-south is neither loaded nor created as a side effect of its device file.
		assertNull(accessPoints(second).get("ap-south"));
	}

	@Test
	public void networkKeyExchangeDataIsSavedAndLoaded() throws Exception
	{
		final Vertx vertx = this.deploy();
		accessPoint(vertx, "ap-north");
		final JsonObject keyExchange = new JsonObject().put("NETWORK_KEY", "0F1E2D3C").put("KEY_INDEX", 4);

		request(vertx, "SAVE_NETWORK_KEY_EXCHANGE_DATA", "ACCESS_POINT_ID", "ap-north", "NETWORK_KEY_EXCHANGE", keyExchange);
		// ap-unmapped is absent from the shared map, so the test expects its .apkx file but no .ap
		// file, while ap-north gets both.
		request(vertx, "SAVE_NETWORK_KEY_EXCHANGE_DATA", "ACCESS_POINT_ID", "ap-unmapped", "NETWORK_KEY_EXCHANGE", keyExchange);

		assertTrue(this.file("ap-north.ap").isFile());
		assertTrue(this.file("ap-unmapped.apkx").isFile());
		assertFalse(this.file("ap-unmapped.ap").exists());
		assertEquals(keyExchange, request(vertx, "LOAD_NETWORK_KEY_EXCHANGE_DATA", "ACCESS_POINT_ID", "ap-north"));
		// For an access point with no stored data, the reply still has NETWORK_KEY, set to null,
		// and KEY_INDEX set to 0.
		final JsonObject none = request(vertx, "LOAD_NETWORK_KEY_EXCHANGE_DATA", "ACCESS_POINT_ID", "ap-without-keys");
		assertTrue(none.containsKey("NETWORK_KEY"));
		assertNull(none.getString("NETWORK_KEY"));
		assertEquals(Integer.valueOf(0), none.getInteger("KEY_INDEX"));
	}

	@Test
	public void deleteAccessPointRemovesOnlyItsFiles() throws Exception
	{
		final Vertx vertx = this.deploy();
		final JsonObject keyExchange = new JsonObject().put("NETWORK_KEY", "77AA").put("KEY_INDEX", 1);
		// Both access points get .ap and .apkx files, so the test can check that deleting one
		// leaves the other's pair in place.
		for (final String accessPointId : new String[] { "ap-north", "ap-south" })
		{
			accessPoint(vertx, accessPointId);
			request(vertx, "SAVE_NETWORK_KEY_EXCHANGE_DATA", "ACCESS_POINT_ID", accessPointId, "NETWORK_KEY_EXCHANGE", keyExchange);
		}

		assertEquals(new JsonObject(), request(vertx, "DELETE_ACESS_POINT", "ACCESS_POINT_ID", "ap-north"));

		assertFalse(this.file("ap-north.ap").exists());
		assertFalse(this.file("ap-north.apkx").exists());
		assertTrue(this.file("ap-south.ap").isFile());
		assertTrue(this.file("ap-south.apkx").isFile());
	}

	@Test
	public void saveBlacklistIsAnsweredEmpty() throws Exception
	{
		final Vertx vertx = this.deploy();

		assertEquals(new JsonObject(), request(vertx, "SAVE_BLACKLIST"));
		// The directory stays empty, so SAVE_BLACKLIST writes no file.
		assertEquals(0, this.file("").list().length);
	}

	@Test
	public void addAndSaveDeviceSwapInTheDevFileAndKeepItsConfiguration() throws Exception
	{
		final Vertx vertx = this.deploy();
		final ShareableHMIPDevice device = device(vertx, "ap-north", "dev-n1", TYPE_258_V1);

		request(vertx, "ADD_DEVICE", "DEVICE_ID", "dev-n1");
		// ADD_DEVICE writes exactly one file, named after the device id with the .dev extension.
		assertEquals(List.of("dev-n1.dev"), List.of(this.file("").list()));

		request(vertx, "SAVE_DEVICE_CONFIGURATION", "DEVICE_ID", "dev-n1", "CHANNEL_INDEX", 1, "VALUES", new JsonObject().put("LEVEL", 12));
		// Changed on the shared object only after the configuration save. The .dev written by
		// SAVE_DEVICE must therefore carry the flag and still keep the LEVEL value.
		device.setDeviceConfigPending(true);
		assertEquals(new JsonObject(), request(vertx, "SAVE_DEVICE", "DEVICE_ID", "dev-n1"));

		// After SAVE_DEVICE no .new or .old file remains beside the .dev.
		assertEquals(List.of("dev-n1.dev"), List.of(this.file("").list()));
		// Reads the stored file back directly through the worker, not through a command.
		assertTrue(this.worker.loadSpecificDevice(device).getDevice().isDeviceConfigPending());
		assertEquals(new JsonObject().put("LEVEL", 12), request(vertx, "LOAD_DEVICE_CONFIGURATION", "DEVICE_ID", "dev-n1", "CHANNEL_INDEX", 1));
	}

	@Test
	public void loadDevicesRestoresDevicesAndPublishesTheCondition() throws Exception
	{
		final Vertx first = this.deploy();
		final ShareableHMIPDevice device = device(first, "ap-north", "dev-n1", TYPE_258_V2);
		// The partner and the pending flag are set before ADD_DEVICE, so they are written into the
		// .dev file.
		device.getChannel(1).getLinkPartners().add(new LinkPartner("dev-partner", 2));
		device.setDeviceConfigPending(true);
		request(first, "SAVE_ACESS_POINT", "ACCESS_POINT_ID", "ap-north");
		request(first, "ADD_DEVICE", "DEVICE_ID", "dev-n1");

		final Vertx second = this.deploy();
		final CompletableFuture<Object> condition = new CompletableFuture<>();
		// The consumer is registered before LOAD_DEVICES, so the published condition cannot be
		// missed; the future keeps the first body received.
		second.eventBus().consumer(Condition.ADDRESS, message -> condition.complete(message.body()));
		// Access points are loaded first, since the test then expects the restored device to point
		// at the very access point in the map and to be entered in that access point's device map.
		request(second, "LOAD_ACESS_POINTS");
		request(second, "LOAD_DEVICES");

		final ShareableHMIPDevice loaded = devices(second).get("dev-n1");
		assertSame(TYPE_258_V2, loaded.getDeviceType());
		assertSame(accessPoints(second).get("ap-north"), loaded.getAccessPoint());
		assertSame(loaded, loaded.getAccessPoint().getDevices().get("dev-n1"));
		assertNotNull(loaded.getChannel(1).getLinkPartner("dev-partner", 2));
		assertTrue(loaded.isDeviceConfigPending());
		// The condition string published at Condition.ADDRESS once LOAD_DEVICES has run.
		assertEquals("persistent.data.loaded", condition.get(10, TimeUnit.SECONDS));
	}

	@Test
	public void loadDevicesRecoversAnInterruptedSwapAndSkipsBadFiles() throws Exception
	{
		final Vertx first = this.deploy();
		device(first, "ap-north", "dev-kept", TYPE_258_V1);
		device(first, "ap-north", "dev-swapped", TYPE_258_V1);
		device(first, "ap-north", "dev-stale", TYPE_300);
		// Version 9.9 is not registered in the device type map by deploy, so this device has no
		// type to be restored with.
		device(first, "ap-north", "dev-unknown", type(258, "9.9"));
		for (final String deviceId : new String[] { "dev-kept", "dev-swapped", "dev-stale", "dev-unknown" })
		{
			request(first, "ADD_DEVICE", "DEVICE_ID", deviceId);
		}
		// an interrupted swap leaves .new and .old; a .new beside a .dev is an unfinished write
		Files.move(this.file("dev-swapped.dev").toPath(), this.file("dev-swapped.new").toPath());
		// dev-swapped now has only .new and .old, the state from which the test expects loading to
		// recover the device from the .new file.
		assertTrue(this.file("dev-swapped.old").createNewFile());
		// dev-stale loses its .dev, and dev-kept gets a .new beside its .dev that must be ignored.
		Files.move(this.file("dev-stale.dev").toPath(), this.file("dev-kept.new").toPath());
		// An empty .dev file that holds no readable device.
		assertTrue(this.file("dev-broken.dev").createNewFile());

		final Vertx second = this.deploy();
		request(second, "LOAD_DEVICES");

		// Worked through: dev-kept loads from its .dev and dev-swapped from its .new. dev-stale
		// has no file, dev-unknown has an unregistered type and dev-broken is empty, so these
		// three are skipped.
		assertEquals(Set.of("dev-kept", "dev-swapped"), devices(second).keySet());
	}

	@Test
	public void loadDevicesMigratesOnlyListedTypesWrittenWithoutReleaseVersion() throws Exception
	{
		final Vertx first = this.deploy();
		// Saved directly through saveDevice rather than ADD_DEVICE. The test name has this path
		// write no release version, unlike dev-new-listed.
		this.worker.saveDevice(new PersistentDevice(device(first, "ap-north", "dev-old-listed", TYPE_258_V1)));
		this.worker.saveDevice(new PersistentDevice(device(first, "ap-north", "dev-old-other", TYPE_300)));
		device(first, "ap-north", "dev-new-listed", TYPE_258_V1);
		request(first, "ADD_DEVICE", "DEVICE_ID", "dev-new-listed");

		final Vertx second = this.deploy();
		request(second, "LOAD_DEVICES");

		// 2.2 is the LOW_BAT_LIMIT value that type() gives to channel 0.
		final JsonObject lowBatLimit = new JsonObject().put("LOW_BAT_LIMIT", 2.2);
		// Only the type-258 device written without a release version gets this value as the
		// pending configuration of channel 0 and is flagged as config pending.
		assertEquals(lowBatLimit, request(second, "LOAD_DEVICE_PENDING_CONFIGURATION", "DEVICE_ID", "dev-old-listed", "CHANNEL_INDEX", 0));
		assertTrue(devices(second).get("dev-old-listed").isDeviceConfigPending());
		for (final String deviceId : new String[] { "dev-old-other", "dev-new-listed" })
		{
			assertEquals(new JsonObject(), request(second, "LOAD_DEVICE_PENDING_CONFIGURATION", "DEVICE_ID", deviceId, "CHANNEL_INDEX", 0));
			assertFalse(devices(second).get(deviceId).isDeviceConfigPending());
		}
		final PersistentDevice rewritten = this.worker.loadSpecificDevice(devices(second).get("dev-old-listed"));
		// After migration the stored file reads back with release version 1.
		assertEquals(1, ((VersionendPersistentDevice) rewritten).getReleaseVersion());
	}

	@Test
	public void deleteDeviceRemovesItsFile() throws Exception
	{
		final Vertx vertx = this.deploy();
		device(vertx, "ap-north", "dev-n1", TYPE_258_V1);
		request(vertx, "ADD_DEVICE", "DEVICE_ID", "dev-n1");

		assertEquals(new JsonObject(), request(vertx, "DELETE_DEVICE", "DEVICE_ID", "dev-n1"));
		assertFalse(this.file("dev-n1.dev").exists());
	}

	@Test
	public void deviceCommandForAnUnknownDeviceIsAnsweredEmpty() throws Exception
	{
		final Vertx vertx = this.deploy();

		// An id missing from the device map yields an empty reply and no file.
		assertEquals(new JsonObject(), request(vertx, "SAVE_DEVICE", "DEVICE_ID", "dev-ghost"));
		assertEquals(0, this.file("").list().length);
	}

	@Test
	public void deviceConfigurationIsSavedAndLoadedPerChannel() throws Exception
	{
		final Vertx vertx = this.deploy();
		device(vertx, "ap-north", "dev-n1", TYPE_258_V1);
		final JsonObject values = new JsonObject().put("LEVEL", 3).put("NAME", "hall").put("LOCKED", true);
		final JsonObject pending = new JsonObject().put("LEVEL", 9).put("DELAY", 1.5);

		request(vertx, "SAVE_DEVICE_CONFIGURATION", "DEVICE_ID", "dev-n1", "CHANNEL_INDEX", 1, "VALUES", values);
		request(vertx, "SAVE_DEVICE_PENDING_CONFIGURATION", "DEVICE_ID", "dev-n1", "CHANNEL_INDEX", 1, "VALUES", pending);

		assertEquals(values, request(vertx, "LOAD_DEVICE_CONFIGURATION", "DEVICE_ID", "dev-n1", "CHANNEL_INDEX", 1));
		assertEquals(pending, request(vertx, "LOAD_DEVICE_PENDING_CONFIGURATION", "DEVICE_ID", "dev-n1", "CHANNEL_INDEX", 1));
		// Channel 0 was never saved, so its configuration reads back empty.
		assertEquals(new JsonObject(), request(vertx, "LOAD_DEVICE_CONFIGURATION", "DEVICE_ID", "dev-n1", "CHANNEL_INDEX", 0));
	}

	@Test
	public void deviceLinkConfigurationIsAddedSavedLoadedAndRemoved() throws Exception
	{
		final Vertx vertx = this.deploy();
		// The partner is added to channel 1 before any link command; the link helper addresses
		// exactly this pair.
		device(vertx, "ap-north", "dev-n1", TYPE_258_V1).getChannel(1).getLinkPartners().add(new LinkPartner("dev-partner", 2));
		final JsonObject channelValues = new JsonObject().put("LEVEL", 3);
		final JsonObject values = new JsonObject().put("ON_TIME", 40).put("MODE", "toggle");
		final JsonObject pending = new JsonObject().put("ON_TIME", 60);
		request(vertx, "SAVE_DEVICE_CONFIGURATION", "DEVICE_ID", "dev-n1", "CHANNEL_INDEX", 1, "VALUES", channelValues);

		// A freshly added link has no values yet.
		assertEquals(new JsonObject(), this.link(vertx, "ADD_DEVICE_LINK", null));
		assertEquals(new JsonObject(), this.link(vertx, "LOAD_DEVICE_LINK", null));
		this.link(vertx, "SAVE_DEVICE_LINK", values);
		this.link(vertx, "SAVE_DEVICE_PENDING_LINK", pending);
		assertEquals(values, this.link(vertx, "LOAD_DEVICE_LINK", null));
		assertEquals(pending, this.link(vertx, "LOAD_DEVICE_PENDING_LINK", null));
		// Saving link values leaves the configuration of channel 1 untouched.
		assertEquals(channelValues, request(vertx, "LOAD_DEVICE_CONFIGURATION", "DEVICE_ID", "dev-n1", "CHANNEL_INDEX", 1));

		// After removal, both the saved and the pending link values read back empty.
		this.link(vertx, "REMOVE_DEVICE_LINK", null);
		assertEquals(new JsonObject(), this.link(vertx, "LOAD_DEVICE_LINK", null));
		assertEquals(new JsonObject(), this.link(vertx, "LOAD_DEVICE_PENDING_LINK", null));
	}

	@Test
	public void pendingValuesEqualToSavedOnesAreLeftOutOnlyWithOptimization() throws Exception
	{
		final Vertx vertx = this.deploy();
		device(vertx, "ap-north", "dev-n1", TYPE_258_V1).getChannel(1).getLinkPartners().add(new LinkPartner("dev-partner", 2));
		final JsonObject saved = new JsonObject().put("LEVEL", 3).put("MODE", "auto");
		final JsonObject values = new JsonObject().put("LEVEL", 3).put("MODE", "manual").put("DELAY", 5);
		// With optimization, LEVEL 3 equals the saved value and is dropped. MODE stays, since
		// manual differs from auto, and DELAY is new, leaving these two keys.
		final JsonObject changed = new JsonObject().put("MODE", "manual").put("DELAY", 5);
		request(vertx, "SAVE_DEVICE_CONFIGURATION", "DEVICE_ID", "dev-n1", "CHANNEL_INDEX", 1, "VALUES", saved);
		this.link(vertx, "SAVE_DEVICE_LINK", saved);

		request(vertx, "SAVE_DEVICE_PENDING_CONFIGURATION", "DEVICE_ID", "dev-n1", "CHANNEL_INDEX", 1, "VALUES", values);
		this.link(vertx, "SAVE_DEVICE_PENDING_LINK", values);
		assertEquals(changed, request(vertx, "LOAD_DEVICE_PENDING_CONFIGURATION", "DEVICE_ID", "dev-n1", "CHANNEL_INDEX", 1));
		assertEquals(changed, this.link(vertx, "LOAD_DEVICE_PENDING_LINK", null));

		// Without optimization the full values, LEVEL included, are stored.
		request(vertx, "SAVE_DEVICE_PENDING_CONFIGURATION_WITHOUT_OPTIMIZATION", "DEVICE_ID", "dev-n1", "CHANNEL_INDEX", 1, "VALUES", values);
		this.link(vertx, "SAVE_DEVICE_PENDING_LINK_WITHOUT_OPTIMIZATION", values);
		assertEquals(values, request(vertx, "LOAD_DEVICE_PENDING_CONFIGURATION", "DEVICE_ID", "dev-n1", "CHANNEL_INDEX", 1));
		assertEquals(values, this.link(vertx, "LOAD_DEVICE_PENDING_LINK", null));
	}

	@Test
	public void aChannelIndexTheDeviceLacksIsAnsweredEmptyAndSavesNothing() throws Exception
	{
		final Vertx vertx = this.deploy();
		device(vertx, "ap-north", "dev-n1", TYPE_258_V1);
		final JsonObject values = new JsonObject().put("LEVEL", 3);

		// type() gives every device channels 0 and 1 only, so indexes 2 and -1 lie outside the
		// device.
		assertEquals(new JsonObject(), request(vertx, "SAVE_DEVICE_CONFIGURATION", "DEVICE_ID", "dev-n1", "CHANNEL_INDEX", 2, "VALUES", values));
		assertEquals(new JsonObject(), request(vertx, "SAVE_DEVICE_PENDING_CONFIGURATION", "DEVICE_ID", "dev-n1", "CHANNEL_INDEX", -1, "VALUES", values));
		// Neither rejected save left a file.
		assertEquals(0, this.file("").list().length);
		assertEquals(new JsonObject(), request(vertx, "LOAD_DEVICE_CONFIGURATION", "DEVICE_ID", "dev-n1", "CHANNEL_INDEX", 2));
		assertEquals(new JsonObject(), request(vertx, "LOAD_DEVICE_PENDING_CONFIGURATION", "DEVICE_ID", "dev-n1", "CHANNEL_INDEX", 2));
	}

	@Test
	public void configurationsSurviveARestart() throws Exception
	{
		final Vertx first = this.deploy();
		device(first, "ap-north", "dev-n1", TYPE_258_V1).getChannel(1).getLinkPartners().add(new LinkPartner("dev-partner", 2));
		final JsonObject values = new JsonObject().put("LEVEL", 3).put("NAME", "hall");
		final JsonObject pending = new JsonObject().put("DELAY", 7);
		request(first, "SAVE_ACESS_POINT", "ACCESS_POINT_ID", "ap-north");
		// There is no ADD_DEVICE here: the configuration saves alone must leave a device file that
		// LOAD_DEVICES of the second instance restores.
		request(first, "SAVE_DEVICE_CONFIGURATION", "DEVICE_ID", "dev-n1", "CHANNEL_INDEX", 1, "VALUES", values);
		// Pending values are on channel 0 and saved ones on channel 1, so after the restart each
		// is checked on its own channel.
		request(first, "SAVE_DEVICE_PENDING_CONFIGURATION", "DEVICE_ID", "dev-n1", "CHANNEL_INDEX", 0, "VALUES", pending);
		this.link(first, "SAVE_DEVICE_LINK", values);
		this.link(first, "SAVE_DEVICE_PENDING_LINK", pending);

		final Vertx second = this.deploy();
		request(second, "LOAD_ACESS_POINTS");
		request(second, "LOAD_DEVICES");

		assertEquals(values, request(second, "LOAD_DEVICE_CONFIGURATION", "DEVICE_ID", "dev-n1", "CHANNEL_INDEX", 1));
		assertEquals(pending, request(second, "LOAD_DEVICE_PENDING_CONFIGURATION", "DEVICE_ID", "dev-n1", "CHANNEL_INDEX", 0));
		assertEquals(values, this.link(second, "LOAD_DEVICE_LINK", null));
		assertEquals(pending, this.link(second, "LOAD_DEVICE_PENDING_LINK", null));
	}

	private Vertx deploy() throws Exception
	{
		// Points the worker at root/data, the same path for every deploy in a test, which lets a
		// second instance read the first one's files.
		return this.deploy(new JsonObject().put("directory", this.file("").getPath()));
	}

	private Vertx deploy(final JsonObject config) throws Exception
	{
		// Each call creates a fresh Vert.x whose shared maps are empty; only the device types are
		// filled in here.
		final Vertx vertx = Vertx.vertx();
		this.vertxInstances.add(vertx);
		final LocalMap<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypes = vertx.sharedData().getLocalMap("devicemanagement.hmip.devicetypes");
		for (final DeviceType deviceType : new DeviceType[] { TYPE_258_V1, TYPE_258_V2, TYPE_300 })
		{
			final DeviceTypeMapKey key = new DeviceTypeMapKey(deviceType.getManufacturerCode(), deviceType.getId());
			// putIfAbsent then get: TYPE_258_V1 and TYPE_258_V2 have equal keys, so the second
			// type is added to the list that the first created.
			deviceTypes.putIfAbsent(key, new ShareableDeviceTypeList());
			deviceTypes.get(key).add(deviceType);
		}
		this.worker = new KryoPersistenceWorker();
		// Blocks for up to 10 seconds until start has finished, so the data directory exists
		// before the test continues.
		vertx.deployVerticle(this.worker, new DeploymentOptions().setConfig(config)).toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
		return vertx;
	}

	private File file(final String name)
	{
		// An empty name gives the data directory itself.
		return new File(this.folder.getRoot(), "data" + File.separator + name);
	}

	/**
	 * Sends a link command for channel 1 of "dev-n1" and its partner channel 2 of "dev-partner", with values unless null.
	 */
	private JsonObject link(final Vertx vertx, final String command, final JsonObject values) throws Exception
	{
		// Passes VALUES even when it is null, which puts a null entry into the command.
		return request(vertx, command, "DEVICE_ID", "dev-n1", "CHANNEL_INDEX", 1, "SECOND_DEVICE_ID", "dev-partner", "SECOND_CHANNEL_INDEX", 2, "VALUES",
				values);
	}

	private static JsonObject request(final Vertx vertx, final String command, final Object... keysAndValues) throws Exception
	{
		// The short name is prefixed to form the PersistenceCommandType constant name expected in
		// COMMAND.
		final JsonObject json = new JsonObject().put("COMMAND", "PERSISTENCE_COMMAND_" + command);
		// Arguments are read as key and value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int index = 0; index < keysAndValues.length; index += 2)
		{
			json.put((String) keysAndValues[index], keysAndValues[index + 1]);
		}
		// Waits up to 10 seconds for the reply; a failed reply or a timeout makes get throw and
		// fails the test.
		return vertx.eventBus().<JsonObject> request("persistence.hmip", json).toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS).body();
	}

	private static ShareableHMIPAccessPoint accessPoint(final Vertx vertx, final String id)
	{
		// putIfAbsent keeps an existing instance, so repeated calls with one id return the same
		// access point; for example, every device of ap-north shares it.
		accessPoints(vertx).putIfAbsent(id, new ShareableHMIPAccessPoint(id));
		return accessPoints(vertx).get(id);
	}

	private static ShareableHMIPDevice device(final Vertx vertx, final String accessPointId, final String id, final DeviceType deviceType)
	{
		final ShareableHMIPDevice device = new ShareableHMIPDevice(id, accessPoint(vertx, accessPointId), deviceType);
		// Registers the device both in its access point and in the device map, the two places
		// where the worker and the assertions look it up.
		device.getAccessPoint().addDevice(device);
		devices(vertx).put(id, device);
		return device;
	}

	private static LocalMap<String, ShareableHMIPAccessPoint> accessPoints(final Vertx vertx)
	{
		return vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
	}

	private static LocalMap<String, ShareableHMIPDevice> devices(final Vertx vertx)
	{
		return vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
	}

	private static DeviceType type(final int id, final String firmwareVersion)
	{
		// Channel 0 carries one parameter, LOW_BAT_LIMIT with 2.2, and channel 1 has an empty
		// parameter set. These are the only channel indexes a device of any of these types has.
		final ChannelDescription maintenance = new ChannelDescription(new ChannelTypeDescription(new ParameterSetDescription(new ParameterDescription(
				"LOW_BAT_LIMIT", 2.2))));
		return new DeviceType(1, id, firmwareVersion, new DeviceDescription(maintenance, new ChannelDescription(new ChannelTypeDescription(
				new ParameterSetDescription()))));
	}
}
