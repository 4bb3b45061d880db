package com.talrarex.ldap;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Causes of a failed LDAP bind or password change, read from the directory's error text: the Active Directory
 * sub-code after "data" (for example "... AcceptSecurityContext error, data 52e, v2580") or else the LDAP result
 * code after "error code". getErrorMessage gives the message key of the explanation.
 */
public enum LdapErrorCodes {
	LDAP_525("ldap.error.525"),
	LDAP_52e("ldap.error.52e"),
	LDAP_530("ldap.error.530"),
	LDAP_531("ldap.error.531"),
	LDAP_532("ldap.error.532"),
	LDAP_533("ldap.error.533"),
	LDAP_701("ldap.error.701"),
	LDAP_773("ldap.error.773"),
	LDAP_775("ldap.error.775"),
	LDAP_19("ldap.error.19"),
	LDAP_49("ldap.error.49"),
	LDAP_53("ldap.error.53"),
	LDAP_PASSWORD_EXPIRES_SOON("ldap.error.passwordExpiresSoon"),
	UNKNOWN("ldap.error.unknown");

	private static final Pattern SUB_CODE = Pattern.compile("data\\s+([0-9a-fA-F]{3})\\b");
	private static final Pattern RESULT_CODE = Pattern.compile("error code\\s+(\\d+)");

	private final String errorMessage;

	LdapErrorCodes(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	// UNKNOWN when the text holds no known code
	public static LdapErrorCodes extractCodeFromErrorMessage(String message) {
		if (message == null) {
			return UNKNOWN;
		}
		Matcher subCode = SUB_CODE.matcher(message);
		if (subCode.find()) {
			LdapErrorCodes code = byCode(subCode.group(1).toLowerCase());
			if (code != null) {
				return code;
			}
		}
		Matcher resultCode = RESULT_CODE.matcher(message);
		if (resultCode.find()) {
			LdapErrorCodes code = byCode(resultCode.group(1));
			if (code != null) {
				return code;
			}
		}
		return UNKNOWN;
	}

	private static LdapErrorCodes byCode(String code) {
		for (LdapErrorCodes value : values()) {
			if (value.name().equalsIgnoreCase("LDAP_" + code)) {
				return value;
			}
		}
		return null;
	}
}
