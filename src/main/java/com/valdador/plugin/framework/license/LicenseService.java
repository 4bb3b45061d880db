/*
 * Holds plugin licences in memory, keyed by plugin id, filled from the .lic files at bean
 * construction and by uploads. PluginFramework asks it for a plugin's licence state. Each file is
 * decoded by InternalLicenseService into lines, and each line is parsed into a PluginLicense; a
 * later licence for the same id replaces the earlier one. Expiry and MAC binding are checked at
 * each query against today's date and the host's network cards, so they take effect without
 * reloading anything.
 */
package com.valdador.plugin.framework.license;

import com.valdador.pwfl.license.InternalLicenseService;
import com.valdador.pwfl.license.LicenseFile;
import com.valdador.pwfl.license.exceptions.LicenseInvalidException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Plugin licences. A licence file (.lic) has the form of the system licence (data encrypted with the issuer's private
 * key, read by InternalLicenseService against the trusted issuer key); its data lines are
 * "pluginId;macAddress;expiryDate(yyyy-MM-dd)[;trial]", with empty fields for no binding and no expiry. Accepted files
 * are kept in plugins/licenses of the home directory and read again at start.
 */
@Service("pluginLicenseService")
public class LicenseService {

	private static final Logger log = LoggerFactory.getLogger(LicenseService.class);

	static final String LICENSES_DIRECTORY = "plugins/licenses";

	@Autowired
	private InternalLicenseService internalLicenseService;

	/**
	 * One licence per plugin id, and the last one put wins; at start, which of two files for one
	 * id wins depends on the order of listFiles.
	 */
	private final Map<String, PluginLicense> licenses = new ConcurrentHashMap<>();

	@PostConstruct
	public void loadInstalledLicenses() {
		File directory = directory();
		File[] files = directory == null ? null : directory.listFiles((dir, name) -> name.endsWith(".lic"));
		if (files == null) {
			return;
		}
		for (File file : files) {
			try {
				read(Files.readAllBytes(file.toPath())).forEach(license -> licenses.put(license.getPluginId(), license));
			} catch (IOException | LicenseInvalidException e) {
				log.warn("Plugin licence {} is not valid: {}", file, e.getMessage());
			}
		}
	}

	/**
	 * Checks a licence file and installs it.
	 *
	 * @return the plugin licences the file grants
	 */
	public List<PluginLicense> uploadLicense(InputStream is) throws IOException, LicenseInvalidException {
		// Read into memory because the same bytes are both checked and written to disk.
		byte[] content = IOUtils.toByteArray(is);
		// Checked before anything is written, so an invalid upload throws and leaves no file
		// behind.
		List<PluginLicense> read = read(content);
		File directory = directory();
		if (directory == null) {
			throw new IOException("No home directory to keep the licence in");
		}
		Files.createDirectories(directory.toPath());
		// A random name means uploads never overwrite one another; all of the files stay on disk
		// and are read again at the next start.
		Files.write(new File(directory, UUID.randomUUID() + ".lic").toPath(), content);
		read.forEach(license -> licenses.put(license.getPluginId(), license));
		return read;
	}

	/**
	 * @return the state of the plugin's installed licence, or null when none is installed
	 */
	public LicenseState getLicenseState(String pluginId) {
		PluginLicense license = licenses.get(pluginId);
		if (license == null) {
			return null;
		}
		// The expiry date itself is still valid; the licence is expired from the following day.
		if (license.getExpiredDate().isPresent() && LocalDate.now().isAfter(license.getExpiredDate().get())) {
			return LicenseState.EXPIRED;
		}
		// Expiry is checked first, so an expired licence bound to another machine reports EXPIRED.
		if (license.getMacAddress().isPresent() && !hasMacAddress(license.getMacAddress().get())) {
			return LicenseState.INVALID;
		}
		return license.isTrial() ? LicenseState.TRIAL : LicenseState.VALID;
	}

	/**
	 * @return the days left until the installed licence expires (0 when none is installed or it does not expire)
	 */
	public long getTrialDaysLeft(String pluginId) {
		PluginLicense license = licenses.get(pluginId);
		if (license == null || !license.getExpiredDate().isPresent()) {
			return 0;
		}
		// Example: expiry today gives 0 + 1 = 1 day, expiry yesterday gives -1 + 1 = 0, and older
		// dates are held at 0; this applies to non-trial licences too.
		return Math.max(0, ChronoUnit.DAYS.between(LocalDate.now(), license.getExpiredDate().get()) + 1);
	}

	private List<PluginLicense> read(byte[] content) throws LicenseInvalidException {
		List<String> lines = internalLicenseService.readLicenseData(new LicenseFile(new ByteArrayInputStream(content)));
		List<PluginLicense> result = new ArrayList<>();
		for (String line : lines) {
			if (StringUtils.isBlank(line)) {
				continue;
			}
			// The -1 limit keeps trailing empty fields: "reports;;" gives three fields; without
			// it, the line would give one field and be rejected.
			String[] fields = line.split(";", -1);
			// One bad line rejects the whole file.
			if (fields.length < 3 || StringUtils.isBlank(fields[0])) {
				throw new LicenseInvalidException("Bad plugin licence line");
			}
			try {
				result.add(new PluginLicense(fields[0].trim(), StringUtils.trimToNull(fields[1]),
						StringUtils.isBlank(fields[2]) ? null : LocalDate.parse(fields[2].trim()),
						fields.length > 3 && "trial".equalsIgnoreCase(fields[3].trim())));
			} catch (DateTimeParseException e) {
				throw new LicenseInvalidException("Bad plugin licence expiry date", e);
			}
		}
		// A file with only blank lines grants nothing and is rejected.
		if (result.isEmpty()) {
			throw new LicenseInvalidException("The licence grants no plugin");
		}
		return result;
	}

	private static boolean hasMacAddress(String mac) {
		// Separators are dropped and letters uppercased, so "00:1a-2b:3c:4d:5e" becomes
		// "001A2B3C4D5E", the form the hardware addresses are printed in below.
		String wanted = mac.replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces may return null when the host has no interfaces; that is
			// treated as an empty list.
			for (NetworkInterface networkInterface : interfaces == null ? Collections.<NetworkInterface>emptyList() : Collections.list(interfaces)) {
				byte[] address = networkInterface.getHardwareAddress();
				// Interfaces without a hardware address, such as loopback, cannot match.
				if (address == null) {
					continue;
				}
				StringBuilder text = new StringBuilder();
				for (byte b : address) {
					text.append(String.format("%02X", b));
				}
				if (text.toString().equals(wanted)) {
					return true;
				}
			}
		} catch (SocketException e) {
			log.warn("Network cards cannot be listed: {}", e.getMessage());
		}
		return false;
	}

	private static File directory() {
		// Uses the same home property as PluginFramework.
		String home = System.getProperty("plusworkflow.home");
		return home == null ? null : new File(home, LICENSES_DIRECTORY);
	}
}
