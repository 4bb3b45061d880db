/*
 * Response entity for a license upload; its flag starts true.
 */
package com.valdador.pwfl.web.controller.api.plugin;

import lombok.Data;

@Data
public class LicenseInstallationResult {
    private boolean licenseInstallation;
	
	public LicenseInstallationResult() {
        licenseInstallation = true;
    }

}
