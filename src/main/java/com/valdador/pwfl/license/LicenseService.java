package com.valdador.pwfl.license;

import org.springframework.stereotype.Service;

/**
 * Features that the loaded system licence grants (e.g. "com.valdador.plusworkflow_mobile").
 */
@Service("systemLicenseService")
public class LicenseService {

	public boolean hasFeature(String feature) {
		LicenseData data = LicenseAccessor.getInstance().getLicenseData();
		return data != null && !data.isExpired() && data.getFeatures().contains(feature);
	}
}
