package com.valdador.pwfl.license;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The parameters of a licence, one a line in its signed data:
 * 0 licensee, 1 system id, 2 max users, 3 max logged-in users, 4 issue date, 5 expiry date
 * ("yyyy-MM-dd[ HH:mm:ss]"), 6 max process definitions, 7 allowed process definition ids
 * (";"-separated), 8 features (";"-separated). "0" means no restriction.
 */
public class LicenseData {

	private static final int NUMBER_OF_PARAMS = 9;

	private final List<String> parameters;

	public LicenseData(List<String> parameters) {
		if (parameters.size() != NUMBER_OF_PARAMS) {
			throw new IllegalArgumentException("A licence has " + NUMBER_OF_PARAMS + " parameters, not " + parameters.size());
		}
		this.parameters = Collections.unmodifiableList(new ArrayList<String>(parameters));
	}

	public static int getNumberOfParams() {
		return NUMBER_OF_PARAMS;
	}

	public String getLicensee() {
		return parameters.get(0);
	}

	public int getMaxUsers() {
		return toInt(parameters.get(2));
	}

	public int getMaxLoggedUsers() {
		return toInt(parameters.get(3));
	}

	// null when the licence does not expire
	public Date getExpiryDate() {
		String value = parameters.get(5).trim();
		if ("0".equals(value)) {
			return null;
		}
		try {
			return new SimpleDateFormat("yyyy-MM-dd").parse(value.split(" ")[0]);
		} catch (ParseException e) {
			throw new IllegalStateException("Bad licence expiry date " + value, e);
		}
	}

	public boolean isExpired() {
		Date expiry = getExpiryDate();
		// valid through the whole expiry day
		return expiry != null && new Date().getTime() >= expiry.getTime() + 24L * 3600 * 1000;
	}

	public int getMaxProcesses() {
		return toInt(parameters.get(6));
	}

	// empty when any process definition is allowed
	public List<String> getProcessIds() {
		String value = parameters.get(7).trim();
		return "0".equals(value) ? Collections.<String>emptyList() : splitList(value);
	}

	public List<String> getFeatures() {
		String value = parameters.get(8).trim();
		return "0".equals(value) ? Collections.<String>emptyList() : splitList(value);
	}

	private static List<String> splitList(String value) {
		List<String> items = new ArrayList<String>();
		for (String item : Arrays.asList(value.split(";"))) {
			if (StringUtils.isNotBlank(item)) {
				items.add(item.trim());
			}
		}
		return items;
	}

	private static int toInt(String value) {
		return Integer.parseInt(value.trim());
	}
}
