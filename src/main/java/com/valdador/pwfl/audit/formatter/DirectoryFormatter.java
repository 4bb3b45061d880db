/*
 * Formats a directory audit entry with six fields. The directory id is copied unchanged; the name,
 * size, threshold, root directory and device values each go through the inherited getCustomName.
 * The ordered result follows the order of the put calls. Any exception is logged and results in an
 * empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectoryFormatter extends Formatter {

	private static final Logger log = LoggerFactory.getLogger(DirectoryFormatter.class);
	
	private final String directoryIdKey = "directoryId";
	private final String directoryNameKey = "directoryName";
	private final String directorySizeKey = "directorySize";
	private final String directoryThresholdKey = "directoryThreshold";
	private final String rootDirectoryKey = "rootDirectory";
	/**
	 * Holds the input key for the device value, which the output stores under DEVICE_NAME rather
	 * than under a key of its own.
	 */
	private final String deviceKey = "device";
	
	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			String directoryId = map.get(directoryIdKey);
			String directoryName = map.get(directoryNameKey);
			String directorySize = map.get(directorySizeKey);
			String directoryThreshold = map.get(directoryThresholdKey);
			String rootDirectory = map.get(rootDirectoryKey);
			String device = map.get(deviceKey);
			
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
			
			// Only the id bypasses getCustomName; a missing id key leaves a null id. The other
			// fields hold whatever getCustomName returns for their input.
			formattedMap.put(AuditParamsNames.DIRECTORY_ID.toString(), directoryId);
			formattedMap.put(AuditParamsNames.DIRECTORY_NAME.toString(), getCustomName(directoryName));
			formattedMap.put(AuditParamsNames.DIRECTORY_SIZE.toString(), getCustomName(directorySize));
			formattedMap.put(AuditParamsNames.DIRECTORY_THRESHOLD.toString(), getCustomName(directoryThreshold));
			formattedMap.put(AuditParamsNames.ROOT_DIRECTORY.toString(), getCustomName(rootDirectory));
			formattedMap.put(AuditParamsNames.DEVICE_NAME.toString(), getCustomName(device));
			
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}
	
}
