package com.valdador.plugin.framework.license.trial;

import org.springframework.stereotype.Service;

/**
 * Trial periods of plugins that have no licence file. A trial is granted only by a trial licence file (see
 * LicenseService), so a plugin without one has no trial days.
 */
@Service
public class TrialLicenseService {

	public long getTrialDaysLeft(String pluginId) {
		return 0;
	}
}
