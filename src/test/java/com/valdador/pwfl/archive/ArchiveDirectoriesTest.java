/*
 * Exercises directory management under a device: the screen forms, the JSON directories API, the
 * real folders made on disk and the accounting of the device's free space. setUp adds a fresh
 * device of size 100 over a temporary folder and keeps its id, which addDirectory sends in the
 * form's deviceName field. Each test then checks the HTTP outcome, the folder on disk and two
 * database helpers: deviceFreeSpace reads the device's id and remaining space, and directoryId
 * finds a directory by name within this device only. Date tokens such as <RRRR> and <MM> become
 * the current year and zero-padded month in the folder name, while the stored name keeps the
 * token.
 */
package com.valdador.pwfl.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.WebAppTestBase;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Archive directories screen (002's Directories, AddDirectory, DeleteDirectory), archive storage
 * (folders with date tokens, device free space) and directories API (/api/directories), with directory
 * mapping (DirectoryMapper).
 */
class ArchiveDirectoriesTest extends WebAppTestBase {

	/**
	 * Device root; directory folders are asserted to appear under it.
	 */
	private Path folder;
	/**
	 * Kept as a string because it is sent as a form value.
	 */
	private String deviceId;
	/**
	 * Makes device and directory names unique per test.
	 */
	private String suffix;

	@BeforeEach
	void setUp() throws Exception {
		login("admin", "enhydra");
		folder = Files.createTempDirectory(home, "device");
		suffix = Long.toString(System.nanoTime());
		// Device of size 100; every free-space figure in the tests starts from it.
		post("/AddDevice.do", Map.of("deviceName", "dev" + suffix, "devicePath", folder.toString(), "deviceSize", "100"));
		// Element 0 of deviceFreeSpace is the device id.
		deviceId = Long.toString(deviceFreeSpace()[0]);
	}

	@Test
	void directoryIsAddedWithItsFolderAndDeletedThroughTheDirectoriesScreen() throws Exception {
		assertEquals(200, get("/Directories.do").statusCode());

		// An empty root places the directory at the top level of the device.
		HttpResponse<String> added = addDirectory("docs" + suffix + "y<RRRR>", "30", "");
		assertTrue(added.body().contains("messageType: success"), added.body());
		Long id = directoryId("docs" + suffix + "y<RRRR>");
		assertTrue(added.body().contains("auditExtraParam: directoryId=" + id), added.body());
		// On disk the token is replaced by the year, so the folder is docs plus the suffix, then
		// y, then the year, e.g. y2030 for that year.
		assertTrue(Files.isDirectory(folder.resolve("docs" + suffix + "y" + LocalDate.now().getYear())));
		// 100 − 30 = 70: the directory's size is reserved out of the device's free space.
		assertEquals(70L, deviceFreeSpace()[1]);

		HttpResponse<String> deleted = post("/DeleteDirectory.do", Map.of("directoryId", id.toString()));
		assertTrue(deleted.body().contains("messageType: success"), deleted.body());
		assertNull(directoryId("docs" + suffix + "y<RRRR>"));
		// Deleting the directory gives its 30 back, returning to 100.
		assertEquals(100L, deviceFreeSpace()[1]);
	}

	@Test
	void childFolderNestsUnderItsParentAndAUsedParentOrDeviceStays() throws Exception {
		addDirectory("parent" + suffix, "10", "");
		Long parent = directoryId("parent" + suffix);
		// Passing the parent's id as root nests the child's folder inside the parent's folder.
		HttpResponse<String> child = addDirectory("child<MM>", "10", parent.toString());
		assertTrue(child.body().contains("messageType: success"), child.body());
		// Zero padding makes March "03", matching what <MM> produces.
		String month = String.format("%02d", LocalDate.now().getMonthValue());
		assertTrue(Files.isDirectory(folder.resolve("parent" + suffix).resolve("child" + month)));

		HttpResponse<String> parentDelete = post("/DeleteDirectory.do", Map.of("directoryId", parent.toString()));
		// The parent still has a child, so its delete is refused and the row stays.
		assertTrue(parentDelete.body().contains("messageType: error"), parentDelete.body());
		assertNotNull(directoryId("parent" + suffix));

		HttpResponse<String> deviceDelete = post("/DeleteDevice.do", Map.of("deviceId", deviceId));
		// A device that still holds directories can't be deleted.
		assertTrue(deviceDelete.body().contains("messageType: error"), deviceDelete.body());
		// 100 − 10 − 10 = 80: both directories still reserve their size.
		assertEquals(80L, deviceFreeSpace()[1]);
	}

	@Test
	void addDirectoryRefusesBadNameTakenNameMissingDeviceAndSizeAboveFreeSpace() throws Exception {
		// Makes the name that the second refused case repeats.
		addDirectory("taken" + suffix, "10", "");
		// Each case fails for one reason: a slash in the name, a taken name, 101 above the 90 left
		// after "taken", and a size that isn't a number.
		for (String[] bad : new String[][] {{"bad/name" + suffix, "10"}, {"taken" + suffix, "10"},
				{"big" + suffix, "101"}, {"size" + suffix, "ten"}}) {
			HttpResponse<String> refused = addDirectory(bad[0], bad[1], "");
			assertTrue(refused.body().contains("messageType: error"), bad[0] + ": " + refused.body());
		}
		// No deviceName and no rootDirectory, so there is no device to place the directory on.
		HttpResponse<String> noDevice = post("/AddDirectory.do", Map.of("directoryName", "nodev" + suffix,
				"directorySize", "1", "directoryTreshold", "1"));
		assertTrue(noDevice.body().contains("messageType: error"), noDevice.body());
		assertNull(directoryId("big" + suffix));
		assertNull(directoryId("nodev" + suffix));
		// 100 − 10 for "taken" alone = 90, so the refused adds reserved nothing.
		assertEquals(90L, deviceFreeSpace()[1]);
	}

	@Test
	void directoriesApiAddsListsAndDeletesADirectory() throws Exception {
		String name = "api" + suffix;
		// The JSON body names its fields name, deviceId, size and threshold, unlike the screen
		// form.
		HttpResponse<String> added = postJson("/api/directories",
				"{\"name\":\"" + name + "\",\"deviceId\":" + deviceId + ",\"size\":25,\"threshold\":5}");
		assertEquals(200, added.statusCode(), added.body());
		Long id = directoryId(name);
		assertNotNull(id);
		// Creating through the API makes the folder too.
		assertTrue(Files.isDirectory(folder.resolve(name)));

		String page = get("/api/directories/counted-result?limit=1000").body();
		// The id is matched with its trailing comma, so id 12 can't match 123; its free space of
		// 25 equals its size.
		assertTrue(page.contains("\"id\":" + id + ",") && page.contains("\"trueDirectoryFreeSpace\":25"), page);
		assertTrue(get("/api/devices/" + deviceId + "/directories").body().contains("\"directoryName\":\"" + name + "\""));
		assertTrue(get("/api/directories/" + id).body().contains("\"directoryName\":\"" + name + "\""));

		HttpResponse<String> tooBig = postJson("/api/directories",
				"{\"name\":\"huge" + suffix + "\",\"deviceId\":" + deviceId + ",\"size\":500,\"threshold\":5}");
		assertEquals(400, tooBig.statusCode(), tooBig.body());
		assertNull(directoryId("huge" + suffix));

		HttpResponse<String> deleted = send("DELETE", "/api/directories/" + id);
		assertEquals(200, deleted.statusCode(), deleted.body());
		assertNull(directoryId(name));
		// After the delete the 25 is back and free space is 100 again.
		assertEquals(100L, deviceFreeSpace()[1]);
		HttpResponse<String> missing = send("DELETE", "/api/directories/" + id);
		// A second delete of the same id is a 400 with success false.
		assertEquals(400, missing.statusCode());
		assertTrue(missing.body().contains("\"success\":false"), missing.body());
	}

	/**
	 * The threshold is fixed at 5; root is an empty string for the top level or a parent directory
	 * id.
	 */
	private HttpResponse<String> addDirectory(String name, String size, String root) throws Exception {
		Map<String, String> form = new HashMap<>(Map.of("directoryName", name, "directorySize", size,
				"directoryTreshold", "5", "deviceName", deviceId));
		form.put("rootDirectory", root);
		return post("/AddDirectory.do", form);
	}

	/**
	 * Sends the given method with an empty body on the shared client.
	 */
	private HttpResponse<String> send(String method, String path) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(baseUrl + path)).method(method,
				HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
	}

	/** id and free space of this test's device. */
	private long[] deviceFreeSpace() throws Exception {
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement(
				"select id, device_free_space from pm_devices where device_name = ?")) {
			ps.setString(1, "dev" + suffix);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				// Returns the device id at index 0 and its free space at index 1.
				return new long[] {rs.getLong(1), rs.getLong(2)};
			}
		}
	}

	private Long directoryId(String name) throws Exception {
		// The join limits the search to this test's device, so a directory of the same name on
		// another device doesn't match.
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement(
				"select d.id from pm_directories d join pm_devices v on v.id = d.deviceid"
						+ " where d.directory_name = ? and v.device_name = ?")) {
			ps.setString(1, name);
			ps.setString(2, "dev" + suffix);
			try (ResultSet rs = ps.executeQuery()) {
				// null when this device has no directory of that name.
				return rs.next() ? rs.getLong(1) : null;
			}
		}
	}
}
