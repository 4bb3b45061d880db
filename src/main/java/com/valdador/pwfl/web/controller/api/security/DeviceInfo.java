package com.valdador.pwfl.web.controller.api.security;

import lombok.Data;

/**
 * Facts about the client device that a mobile login sends as request parameters; they go into the login audit.
 */
@Data
public class DeviceInfo {

	private String operatingSystem;
	private String model;
	private String operatingSystemVersion;
	private String manufacturer;
	private String fingerprint;
	private String deviceId;
	private String internalSystemVersion;
	private String appVersion;
}
