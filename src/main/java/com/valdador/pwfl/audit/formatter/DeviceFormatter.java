/*
 * Formats a device audit entry. The id is copied as it is, while name, path and size each pass
 * through the inherited getCustomName before being stored under their display keys, in that order.
 * Exceptions are logged and result in an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceFormatter extends Formatter {

	private static final Logger log = LoggerFactory.getLogger(DeviceFormatter.class);

	private final String deviceIdKey = "deviceId";
	private final String deviceNameKey = "deviceName";
	private final String devicePathKey = "devicePath";
	private final String deviceSizeKey = "deviceSize";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			String deviceId = map.get(deviceIdKey);
			String deviceName = map.get(deviceNameKey);
			String devicePath = map.get(devicePathKey);
			String deviceSize = map.get(deviceSizeKey);

			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();

			// Only the id skips getCustomName, so it is stored exactly as received, null included.
			formattedMap.put(AuditParamsNames.DEVICE_ID.toString(), deviceId);
			formattedMap.put(AuditParamsNames.DEVICE_NAME.toString(), getCustomName(deviceName));
			formattedMap.put(AuditParamsNames.DEVICE_PATH.toString(), getCustomName(devicePath));
			formattedMap.put(AuditParamsNames.DEVICE_SIZE.toString(), getCustomName(deviceSize));

			return formattedMap;
		} catch (Exception e) {
			// The catch also covers the getCustomName calls, so a failure in any of them drops
			// every field, not just the one that failed.
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}

}
