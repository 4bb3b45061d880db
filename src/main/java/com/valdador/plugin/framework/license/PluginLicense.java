package com.valdador.plugin.framework.license;

import java.time.LocalDate;
import java.util.Optional;

import lombok.Value;

/**
 * The licence of one plugin as a licence file grants it: the plugin, the network card (MAC address) it is bound to,
 * the last day it is valid and whether it is a trial.
 */
@Value
public class PluginLicense {

	String pluginId;
	String mac;
	LocalDate expiry;
	boolean trial;

	public Optional<String> getMacAddress() {
		return Optional.ofNullable(mac);
	}

	public Optional<LocalDate> getExpiredDate() {
		return Optional.ofNullable(expiry);
	}
}
