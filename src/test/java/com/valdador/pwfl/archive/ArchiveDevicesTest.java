/*
 * Drives the archive device screens and the JSON devices API over HTTP as the administrator, then
 * checks each outcome both in the response body and directly in the pm_devices table. Each test
 * gets a fresh temporary folder under the test home and a device name made unique with
 * System.nanoTime, so tests sharing one database don't collide. The private device helper reads a
 * device's id, stored path and free space by name; every test uses it to confirm an add, a refused
 * add or a delete. The delete helper sends HTTP DELETE requests on the shared client.
 */
package com.valdador.pwfl.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.WebAppTestBase;

import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Archive devices screen (Devices, AddDevice, DeleteDevice), archive storage (device path and free space)
 * and devices API (/api/devices), with device mapping (DeviceMapper).
 */
class ArchiveDevicesTest extends WebAppTestBase {

	/**
	 * Real folder the device points at; it has to exist, because AddDevice refuses a path that is
	 * missing.
	 */
	private Path folder;
	/**
	 * Unique per test, so looking a device up by name finds only this test's row.
	 */
	private String name;

	@BeforeEach
	void setUp() throws Exception {
		// Every request below runs in the session this login opens, as the administrator.
		login("admin", "enhydra");
		folder = Files.createTempDirectory(home, "device");
		name = "dev" + System.nanoTime();
	}

	@Test
	void deviceIsAddedAndDeletedThroughTheDevicesScreen() throws Exception {
		// The list screen answers 200 even before this test has added a device.
		assertEquals(200, get("/Devices.do").statusCode());

		HttpResponse<String> added = post("/AddDevice.do",
				Map.of("deviceName", name, "devicePath", folder.toString(), "deviceSize", "100"));
		// Screen actions report their outcome in the body as a messageType line, not through the
		// status code; the body is passed as the failure message.
		assertTrue(added.body().contains("messageType: success"), added.body());
		Object[] row = device(name);
		// The audit parameter must carry the database id, which ties the response to the stored
		// row.
		assertTrue(added.body().contains("auditExtraParam: deviceId=" + row[0]), added.body());
		// the stored path ends with a separator, the whole size is free
		assertEquals(folder + File.separator, row[1]);
		// With no directories yet, the free space equals the whole declared size of 100.
		assertEquals(100L, row[2]);

		HttpResponse<String> deleted = post("/DeleteDevice.do", Map.of("deviceId", row[0].toString()));
		assertTrue(deleted.body().contains("messageType: success"), deleted.body());
		// A null from device() means the row is gone.
		assertNull(device(name));
	}

	@Test
	void addDeviceRefusesMissingFolderTakenNameAndBadSize() throws Exception {
		HttpResponse<String> noFolder = post("/AddDevice.do",
				Map.of("deviceName", name, "devicePath", folder.resolve("missing").toString(), "deviceSize", "10"));
		assertTrue(noFolder.body().contains("messageType: error"), noFolder.body());
		// "ten" is not a number; the name is still free at this point, so each refusal is due only
		// to the path or the size.
		HttpResponse<String> badSize = post("/AddDevice.do",
				Map.of("deviceName", name, "devicePath", folder.toString(), "deviceSize", "ten"));
		assertTrue(badSize.body().contains("messageType: error"), badSize.body());
		// Neither refused attempt left a row behind.
		assertNull(device(name));

		post("/AddDevice.do", Map.of("deviceName", name, "devicePath", folder.toString(), "deviceSize", "10"));
		Object[] first = device(name);
		// Same name with a valid path and a new size of 20: refused because the name is taken.
		HttpResponse<String> taken = post("/AddDevice.do",
				Map.of("deviceName", name, "devicePath", folder.toString(), "deviceSize", "20"));
		assertTrue(taken.body().contains("messageType: error"), taken.body());
		// The size is still 10 and the id unchanged, so the second add neither replaced nor
		// updated the first row.
		assertEquals(10L, device(name)[2]);
		assertEquals(first[0], device(name)[0]);
	}

	@Test
	void devicesApiReadsAndDeletesADevice() throws Exception {
		post("/AddDevice.do", Map.of("deviceName", name, "devicePath", folder.toString(), "deviceSize", "40"));
		// The id comes from getLong and sits boxed as a Long in the array, hence the cast.
		long id = (Long) device(name)[0];

		// limit=1000 keeps the new device on the first page even when other tests have left
		// devices behind.
		assertTrue(get("/api/devices?limit=1000").body().contains("\"deviceName\":\"" + name + "\""));
		HttpResponse<String> list = get("/api/devices/list");
		assertEquals(200, list.statusCode(), list.body());
		// The list endpoint returns devices without a directories field.
		assertTrue(list.body().contains("\"deviceName\":\"" + name + "\"") && !list.body().contains("directories"), list.body());
		HttpResponse<String> one = get("/api/devices/" + id);
		assertEquals(200, one.statusCode());
		// Read through the API, the free space is 40, the whole declared size.
		assertTrue(one.body().contains("\"deviceFreeSpace\":40"), one.body());
		// A device that has no directories gives an empty JSON array.
		assertEquals("[]", get("/api/devices/" + id + "/directories").body());

		HttpResponse<String> deleted = delete("/api/devices/" + id);
		assertEquals(200, deleted.statusCode(), deleted.body());
		assertTrue(deleted.body().contains("\"success\":true"), deleted.body());
		assertNull(device(name));
		// an unknown id is a 400 with success false, for reading and for deleting
		assertEquals(400, get("/api/devices/" + id).statusCode());
		HttpResponse<String> again = delete("/api/devices/" + id);
		assertEquals(400, again.statusCode());
		assertTrue(again.body().contains("\"success\":false"), again.body());
	}

	/**
	 * Bodyless DELETE built on the shared client and base URL.
	 */
	private HttpResponse<String> delete(String path) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(baseUrl + path)).DELETE().build(),
				HttpResponse.BodyHandlers.ofString());
	}

	/** id, path and free space of the named device, or null. */
	private static Object[] device(String deviceName) throws Exception {
		// Looks the device up by name; only the first row is read, which relies on names being
		// unique, as the second test checks.
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement(
				"select id, device_path, device_free_space from pm_devices where device_name = ?")) {
			ps.setString(1, deviceName);
			try (ResultSet rs = ps.executeQuery()) {
				// Returns the id as a Long, the path as a String and the free space as a Long, or
				// null when no row matches; the tests use null to assert absence.
				return rs.next() ? new Object[] {rs.getLong(1), rs.getString(2), rs.getLong(3)} : null;
			}
		}
	}
}
