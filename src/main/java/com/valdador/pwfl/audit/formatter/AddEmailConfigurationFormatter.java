/*
 * Formats an audit event for adding an e-mail configuration, copying each raw parameter to its
 * AuditParamsNames key in a fixed order. The flag fields (default configuration, SSL, STARTTLS,
 * debug, buffered sender and send copy) pass through the inherited translateBooleanValue with the
 * request locale. All other fields are copied as they are, nulls included. The OAuth2 connection
 * id is the only entry left out when it is absent. No exception is caught here, so any failure
 * reaches the caller.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.springframework.context.i18n.LocaleContextHolder;

public class AddEmailConfigurationFormatter extends Formatter {

	/**
	 * These are the input keys. The sixteen in this block describe the connection and
	 * authentication, and the seven after the blank line hold the buffered sender and copy
	 * settings.
	 */
	private final String idKey = "EMAIL_CONFIGURATION_ID";
	private final String nameKey = "EMAIL_CONFIGURATION_NAME";
	private final String emailKey = "EMAIL_CONFIGURATION_EMAIL";
	private final String defaultConfigurationKey = "EMAIL_CONFIGURATION_DEFAULT_CONFIGURATION";
	private final String mailServerKey = "EMAIL_CONFIGURATION_MAIL_SERVER";
	private final String smtpMailServerKey = "EMAIL_CONFIGURATION_SMTP_MAIL_SERVER";
	private final String smtpPortNumberKey = "EMAIL_CONFIGURATION_SMTP_PORT_NUMBER";
	private final String sourceAddressKey = "EMAIL_CONFIGURATION_SOURCE_ADDRESS";
	private final String timeoutKey = "EMAIL_CONFIGURATION_TIMEOUT";
	private final String mailUserKey = "EMAIL_CONFIGURATION_MAIL_USER";
	private final String useSSLKey = "EMAIL_CONFIGURATION_USE_SSL";
	private final String useStartTLSKey = "EMAIL_CONFIGURATION_USE_STARTTLS";
	private final String smtpUserKey = "EMAIL_CONFIGURATION_SMTP_USER";
	private final String debugKey = "EMAIL_CONFIGURATION_DEBUG";
	private final String emailAuthenticationMethodKey = "EMAIL_CONFIGURATION_EMAIL_AUTHENTICATION_METHOD";
	private final String oauth2ConnectionIdKey = "OAUTH2_CONNECTION_ID";

	private final String bufferedSenderKey = "EMAIL_CONFIGURATION_BUFFERED_SENDER";
	private final String maxAttemptsKey = "EMAIL_CONFIGURATION_MAX_ATTEMPTS";
	private final String periodKey = "EMAIL_CONFIGURATION_PERIOD";
	private final String tryAfterKey = "EMAIL_CONFIGURATION_TRY_AFTER";
	private final String sendCopyKey = "EMAIL_CONFIGURATION_SEND_COPY";
	private final String sendCopyRecipientsKey = "EMAIL_CONFIGURATION_SEND_COPY_RECIPIENTS";
	private final String sendCopyRecipientsTypeKey = "EMAIL_CONFIGURATION_SEND_COPY_RECIPIENTS_TYPE";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		// The locale is read once and shared by all six translateBooleanValue calls below.
		Locale locale = LocaleContextHolder.getLocale();

		String id = map.get(idKey);
		String name = map.get(nameKey);
		String email = map.get(emailKey);
		String defaultConfiguration = map.get(defaultConfigurationKey);
		String mailServer = map.get(mailServerKey);
		String smtpMailServer = map.get(smtpMailServerKey);
		String smtpPortNumber = map.get(smtpPortNumberKey);
		String sourceAddress = map.get(sourceAddressKey);
		String timeout = map.get(timeoutKey);
		String mailUser = map.get(mailUserKey);
		String useSSL = map.get(useSSLKey);
		String useStartTLS = map.get(useStartTLSKey);
		String smtpUser = map.get(smtpUserKey);
		String debug = map.get(debugKey);
		String emailAuthenticationMethod = map.get(emailAuthenticationMethodKey);
		String oauth2ConnectionId = map.get(oauth2ConnectionIdKey);

		// The insertion order of the puts below is the order in which the entries appear in the
		// output.
		LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();

		formattedMap.put(AuditParamsNames.EMAIL_CONFIGURATION_ID.toString(), id);
		formattedMap.put(AuditParamsNames.EMAIL_CONFIGURATION_NAME.toString(), name);
		formattedMap.put(AuditParamsNames.EMAIL_CONFIGURATION_EMAIL.toString(), email);
		formattedMap.put(AuditParamsNames.EMAIL_CONFIGURATION_DEFAULT_CONFIGURATION.toString(), translateBooleanValue(defaultConfiguration, locale));
		formattedMap.put(AuditParamsNames.EMAIL_CONFIGURATION_MAIL_SERVER.toString(), mailServer);
		formattedMap.put(AuditParamsNames.EMAIL_CONFIGURATION_SMTP_MAIL_SERVER.toString(), smtpMailServer);
		// The port and the timeout are kept as raw strings, with no numeric parsing and no
		// blanking of zero as in the document-class formatter.
		formattedMap.put(AuditParamsNames.EMAIL_CONFIGURATION_SMTP_PORT_NUMBER.toString(), smtpPortNumber);
		formattedMap.put(AuditParamsNames.EMAIL_CONFIGURATION_SOURCE_ADDRESS.toString(), sourceAddress);
		formattedMap.put(AuditParamsNames.EMAIL_CONFIGURATION_TIMEOUT.toString(), timeout);
		formattedMap.put(AuditParamsNames.EMAIL_CONFIGURATION_MAIL_USER.toString(), mailUser);
		formattedMap.put(AuditParamsNames.EMAIL_CONFIGURATION_USE_SSL.toString(), translateBooleanValue(useSSL, locale));
		formattedMap.put(AuditParamsNames.EMAIL_CONFIGURATION_USE_STARTTLS.toString(), translateBooleanValue(useStartTLS, locale));
		formattedMap.put(AuditParamsNames.EMAIL_CONFIGURATION_SMTP_USER.toString(), smtpUser);
		formattedMap.put(AuditParamsNames.EMAIL_CONFIGURATION_DEBUG.toString(), translateBooleanValue(debug, locale));
		formattedMap.put(AuditParamsNames.EMAIL_CONFIGURATION_EMAIL_AUTHENTICATION_METHOD.toString(), emailAuthenticationMethod);
		// Unlike the other fields, a missing OAuth2 connection id adds no entry at all. The output
		// then has no key for it, rather than a key mapped to null.
		if (oauth2ConnectionId != null) {
			formattedMap.put(AuditParamsNames.OAUTH2_CONNECTION_ID.toString(), oauth2ConnectionId);
		}

		// This second group is read after the first block is written, so its entries follow the
		// connection fields in the output.
		String bufferedSender = map.get(bufferedSenderKey);
		String maxAttempts = map.get(maxAttemptsKey);
		String period = map.get(periodKey);
		String tryAfter = map.get(tryAfterKey);
		String sendCopy = map.get(sendCopyKey);
		String sendCopyRecipients = map.get(sendCopyRecipientsKey);
		String sendCopyRecipientsType = map.get(sendCopyRecipientsTypeKey);

		// Keys in this group come from name(), which is the constant's declared identifier, rather
		// than from toString().
		formattedMap.put(AuditParamsNames.EMAIL_CONFIGURATION_BUFFERED_SENDER.name(), translateBooleanValue(bufferedSender, locale));
		formattedMap.put(AuditParamsNames.EMAIL_CONFIGURATION_MAX_ATTEMPTS.name(), maxAttempts);
		formattedMap.put(AuditParamsNames.EMAIL_CONFIGURATION_PERIOD.name(), period);
		formattedMap.put(AuditParamsNames.EMAIL_CONFIGURATION_TRY_AFTER.name(), tryAfter);
		formattedMap.put(AuditParamsNames.EMAIL_CONFIGURATION_SEND_COPY.name(), translateBooleanValue(sendCopy, locale));
		// The recipients and their type are copied unchanged, while send copy itself is rendered
		// as a flag just above.
		formattedMap.put(AuditParamsNames.EMAIL_CONFIGURATION_SEND_COPY_RECIPIENTS.name(), sendCopyRecipients);
		formattedMap.put(AuditParamsNames.EMAIL_CONFIGURATION_SEND_COPY_RECIPIENTS_TYPE.name(), sendCopyRecipientsType);

		// The map is returned even when every input was missing. In that case each key except the
		// OAuth2 one is still present, holding null wherever the raw value was copied.
		return formattedMap;
	}

}
