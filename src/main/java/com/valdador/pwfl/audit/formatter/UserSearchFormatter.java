/*
 * Formats the criteria of a user search audit entry: eight text criteria are copied as given, and
 * the active flag becomes a yes or no label. Any exception is logged and yields an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserSearchFormatter extends Formatter {
	private static final Logger log = LoggerFactory.getLogger(UserSearchFormatter.class);

	private final String usernameKey = "username";
	private final String firstNameKey = "firstName";
	private final String lastNameKey = "lastName";
	private final String groupNameKey = "groupName";
	private final String positionKey = "position";
	private final String positionSymbolKey = "positionSymbol";
	private final String emailKey = "email";
	private final String numberKey = "number";
	private final String activeKey = "active";

	
	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {			
			String username = map.get(usernameKey);
			String firstName = map.get(firstNameKey);
			String lastName = map.get(lastNameKey);
			String groupName = map.get(groupNameKey);
			String position = map.get(positionKey);
			String positionSymbol = map.get(positionSymbolKey);
			String email = map.get(emailKey);
			String number = map.get(numberKey);
			String active = map.get(activeKey);
			
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			// Result keys come from name(), which always returns the enum constant's declared
			// identifier, while the other formatters use toString(), which an enum may override.
			formattedMap.put(AuditParamsNames.USERNAME.name(), username);
			formattedMap.put(AuditParamsNames.USERFIRSTNAME.name(), firstName);
			formattedMap.put(AuditParamsNames.USERLASTNAME.name(), lastName);
			formattedMap.put(AuditParamsNames.USERGROUPNAME.name(), groupName);
			formattedMap.put(AuditParamsNames.POSITION_NAME.name(), position);
			formattedMap.put(AuditParamsNames.POSITIONSYMBOL.name(), positionSymbol);
			formattedMap.put(AuditParamsNames.EMAIL_CONFIGURATION_EMAIL.name(), email);
			formattedMap.put(AuditParamsNames.USERNUMBER.name(), number);
			// parseBoolean is true only for "true" ignoring case, so a missing, blank or other
			// active value gives the Nie label; both lookups use the one-argument getMessage with
			// no explicit locale.
			formattedMap.put(AuditParamsNames.ACTIVE.name(),
					Boolean.parseBoolean(active) ? MessageHelper.getMessage("Tak") : MessageHelper.getMessage("Nie"));

			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}
}
