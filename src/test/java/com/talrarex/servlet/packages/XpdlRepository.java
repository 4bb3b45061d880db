package com.talrarex.servlet.packages;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

/**
 * The test packages of src/test/resources/xpdl put into the program's XPDL repository (&lt;home&gt;/xpdl) as the
 * administrator would upload them. The database outlives a run, so each use gives the package its own Id:
 * "th_order" becomes "th_order_&lt;unique&gt;" (its process "th_order_process" likewise).
 */
public final class XpdlRepository {

	public static final String PACKAGE_SERVLET = "/com.talrarex.servlet.packages.PackageManagementServlet.customServlet";

	/** Read from the source folder, as the build does not put src/test/resources on the test class path. */
	private static final Path RESOURCES = Paths.get("src/test/resources/xpdl");

	private XpdlRepository() {
	}

	/** A fresh package Id for the named template Id. */
	public static String uniqueId(String templateId) {
		return templateId + "_" + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
	}

	/** Writes the resource, with templateId replaced by packageId, as &lt;home&gt;/xpdl/&lt;fileName&gt;. */
	public static void put(Path home, String resource, String templateId, String packageId, String fileName) {
		try {
			String xpdl = new String(Files.readAllBytes(RESOURCES.resolve(resource)), StandardCharsets.UTF_8).replace(templateId, packageId);
			Path repository = Files.createDirectories(home.resolve("xpdl"));
			Files.write(repository.resolve(fileName), xpdl.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
