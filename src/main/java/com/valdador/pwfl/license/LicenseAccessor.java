/*
 * Keeps one shared copy of the system licence, parsed from the licence file under the home
 * directory. It parses the file again only when its modification time differs from the one last
 * read. getLicenseData is synchronized, so the cached data and timestamp always change together.
 * The limit getters go through it and return 0 when there is no licence.
 */
package com.valdador.pwfl.license;

import com.valdador.pwfl.license.exceptions.LicenseInvalidException;
import com.valdador.pwfl.util.SpringContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The loaded system licence: config/license.lic in the home directory, read again when the file
 * changes. Without a valid file the system is unlicensed and getLicenseData() is null.
 */
public class LicenseAccessor {

	private static final Logger log = LoggerFactory.getLogger(LicenseAccessor.class);

	static final String LICENSE_FILE = "config/license.lic";

	private static final LicenseAccessor INSTANCE = new LicenseAccessor();

	private LicenseData licenseData;
	/**
	 * -1 means nothing has been read, so the first call with a file present always parses it.
	 */
	private long readModified = -1;

	private LicenseAccessor() {
	}

	public static LicenseAccessor getInstance() {
		return INSTANCE;
	}

	public synchronized LicenseData getLicenseData() {
		String home = System.getProperty("plusworkflow.home");
		File file = home == null ? null : new File(home, LICENSE_FILE);
		// A missing file clears the cache, so a file placed later is read afresh.
		if (file == null || !file.isFile()) {
			licenseData = null;
			readModified = -1;
			return null;
		}
		// The timestamp is stored even when parsing fails, so an invalid file is not retried until
		// it changes.
		if (file.lastModified() != readModified) {
			readModified = file.lastModified();
			licenseData = read(file);
		}
		return licenseData;
	}

	// 0 when unlicensed or unlimited
	public int getMaxUsers() {
		LicenseData data = getLicenseData();
		return data == null ? 0 : data.getMaxUsers();
	}

	public int getMaxProcesses() {
		LicenseData data = getLicenseData();
		return data == null ? 0 : data.getMaxProcesses();
	}

	private static LicenseData read(File file) {
		try (InputStream is = new FileInputStream(file)) {
			// The service is looked up in the Spring context on each read because this singleton
			// is not itself a bean.
			InternalLicenseService service = SpringContext.getBean(InternalLicenseService.class);
			return new LicenseData(service.readLicenseData(new LicenseFile(is)));
		} catch (LicenseInvalidException | IOException | RuntimeException e) {
			log.warn("System licence {} is not valid: {}", file, e.getMessage());
			return null;
		}
	}
}
