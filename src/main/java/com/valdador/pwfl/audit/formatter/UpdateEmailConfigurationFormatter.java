/*
 * Turns the parameter map of an email-configuration update audit entry into an ordered map of
 * display entries. The single format method reads each raw value by its key constant. It passes
 * text values through the inherited formatTextValueChange and flag values through
 * translateBooleanValue with the request locale. It stores the results under AuditParamsNames keys
 * in a fixed insertion order. The OAuth2 connection entry is the only optional one; every other
 * entry is written whether or not its input key was present.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Declares no state of its own beyond the constant key strings, so the output depends only on the
 * input map, the current locale and the inherited helpers.
 */
public class UpdateEmailConfigurationFormatter  extends Formatter {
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
	/**
	 * Unlike the other keys, this one has no EMAIL_CONFIGURATION_ prefix, and its value reaches
	 * the output only when it is present in the input.
	 */
	private final String oauth2ConnectionIdKey = "OAUTH2_CONNECTION_ID";
	
	/**
	 * The seven keys from here on are read only after the main entries are built, so their output
	 * entries always come last in the result.
	 */
	private final String bufferedSenderKey = "EMAIL_CONFIGURATION_BUFFERED_SENDER";
	private final String maxAttemptsKey = "EMAIL_CONFIGURATION_MAX_ATTEMPTS";
	private final String periodKey = "EMAIL_CONFIGURATION_PERIOD";
	private final String tryAfterKey = "EMAIL_CONFIGURATION_TRY_AFTER";
	
	private final String sendCopyKey = "EMAIL_CONFIGURATION_SEND_COPY";
	private final String sendCopyRecipientsKey = "EMAIL_CONFIGURATION_SEND_COPY_RECIPIENTS";
	private final String sendCopyRecipientsTypeKey = "EMAIL_CONFIGURATION_SEND_COPY_RECIPIENTS_TYPE";


    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> inputMap) {
    	
    	// The locale is taken once from Spring's LocaleContextHolder for the current thread and
    	// reused for every boolean translation, so all flags in one entry share one language.
    	Locale locale = LocaleContextHolder.getLocale();
    	
    	String id = inputMap.get(idKey);
    	String name = inputMap.get(nameKey);
    	String email = inputMap.get(emailKey);
        String defaultConfiguration = inputMap.get(defaultConfigurationKey);
        String mailServer = inputMap.get(mailServerKey);
        
        String smtpMailServer = inputMap.get(smtpMailServerKey);
        String smtpPortNumber = inputMap.get(smtpPortNumberKey);
        String sourceAddress = inputMap.get(sourceAddressKey);
        String timeout = inputMap.get(timeoutKey);
        
        String mailUser = inputMap.get(mailUserKey);
        String useSSL = inputMap.get(useSSLKey);
        String useStartTLS = inputMap.get(useStartTLSKey);
        String smtpUser = inputMap.get(smtpUserKey);
        
        String debug = inputMap.get(debugKey);        
        String emailAuthenticationMethod = inputMap.get(emailAuthenticationMethodKey);
        String oauth2ConnectionId = inputMap.get(oauth2ConnectionIdKey);
        
        // LinkedHashMap keeps insertion order, so the order of the puts below is the order in
        // which a caller iterating the result sees the entries; reordering the puts reorders the
        // output.
        LinkedHashMap<String, String> data = new LinkedHashMap<>();
        data.put(AuditParamsNames.EMAIL_CONFIGURATION_ID.toString(), formatTextValueChange(id));
        data.put(AuditParamsNames.EMAIL_CONFIGURATION_NAME.toString(), formatTextValueChange(name));
        data.put(AuditParamsNames.EMAIL_CONFIGURATION_EMAIL.toString(), formatTextValueChange(email));
        // Flag values go through translateBooleanValue with the locale instead of
        // formatTextValueChange; the SSL, STARTTLS, debug and buffered-sender values are handled
        // the same way.
        data.put(AuditParamsNames.EMAIL_CONFIGURATION_DEFAULT_CONFIGURATION.toString(), translateBooleanValue(defaultConfiguration, locale));
        data.put(AuditParamsNames.EMAIL_CONFIGURATION_MAIL_SERVER.toString(), formatTextValueChange(mailServer));        
        data.put(AuditParamsNames.EMAIL_CONFIGURATION_SMTP_MAIL_SERVER.toString(), formatTextValueChange(smtpMailServer));
        data.put(AuditParamsNames.EMAIL_CONFIGURATION_SMTP_PORT_NUMBER.toString(), formatTextValueChange(smtpPortNumber));
        data.put(AuditParamsNames.EMAIL_CONFIGURATION_SOURCE_ADDRESS.toString(), formatTextValueChange(sourceAddress));
        data.put(AuditParamsNames.EMAIL_CONFIGURATION_TIMEOUT.toString(), formatTextValueChange(timeout));
        data.put(AuditParamsNames.EMAIL_CONFIGURATION_MAIL_USER.toString(), formatTextValueChange(mailUser));        
        data.put(AuditParamsNames.EMAIL_CONFIGURATION_USE_SSL.toString(), translateBooleanValue(useSSL, locale));      
        data.put(AuditParamsNames.EMAIL_CONFIGURATION_USE_STARTTLS.toString(), translateBooleanValue(useStartTLS, locale));
        data.put(AuditParamsNames.EMAIL_CONFIGURATION_SMTP_USER.toString(), formatTextValueChange(smtpUser));        
        data.put(AuditParamsNames.EMAIL_CONFIGURATION_DEBUG.toString(), translateBooleanValue(debug, locale));
    	data.put(AuditParamsNames.EMAIL_CONFIGURATION_EMAIL_AUTHENTICATION_METHOD.toString(), formatTextValueChange(emailAuthenticationMethod));    	     
        
        // A missing connection id leaves the key out entirely instead of adding an entry, so
        // callers must not expect this key in every result.
        if(oauth2ConnectionId != null) {
	        data.put(AuditParamsNames.OAUTH2_CONNECTION_ID.toString(), formatTextValueChange(oauth2ConnectionId));
        }     
        
        String bufferedSender = inputMap.get(bufferedSenderKey);
    	String maxAttempts = inputMap.get(maxAttemptsKey);
    	String period = inputMap.get(periodKey);
    	String tryAfter = inputMap.get(tryAfterKey);
    	
    	String sendCopy = inputMap.get(sendCopyKey);
    	String sendCopyRecipients = inputMap.get(sendCopyRecipientsKey);
    	String sendCopyRecipientsType = inputMap.get(sendCopyRecipientsTypeKey);
    	
    	// These keys come from name(), the constant's declared identifier, while the earlier ones
    	// use toString(); both give the same text unless AuditParamsNames overrides toString.
    	data.put(AuditParamsNames.EMAIL_CONFIGURATION_BUFFERED_SENDER.name(), translateBooleanValue(bufferedSender, locale));	    	
    	data.put(AuditParamsNames.EMAIL_CONFIGURATION_MAX_ATTEMPTS.name(), formatTextValueChange(maxAttempts));
    	data.put(AuditParamsNames.EMAIL_CONFIGURATION_PERIOD.name(), formatTextValueChange(period));
    	data.put(AuditParamsNames.EMAIL_CONFIGURATION_TRY_AFTER.name(), formatTextValueChange(tryAfter));
    	
    	// The send-copy value is formatted as text with formatTextValueChange, not translated as a
    	// boolean.
    	data.put(AuditParamsNames.EMAIL_CONFIGURATION_SEND_COPY.name(), formatTextValueChange(sendCopy));
    	data.put(AuditParamsNames.EMAIL_CONFIGURATION_SEND_COPY_RECIPIENTS.name(), formatTextValueChange(sendCopyRecipients));
    	data.put(AuditParamsNames.EMAIL_CONFIGURATION_SEND_COPY_RECIPIENTS_TYPE.name(), formatTextValueChange(sendCopyRecipientsType));

        return data;
    }
}
