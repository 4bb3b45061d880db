/*
 * Turns the raw parameters recorded for a mail-send audit event into an ordered map for display.
 * format reads each value from the input map by its literal key string and writes it under the
 * matching AuditParamsNames constant name into a LinkedHashMap, so insertion order fixes the order
 * in which fields come out. Sender, subject, address lists and email config fields are always
 * written, while process, activity, scheduled task and attempt fields appear only when they hold
 * text. The buffer flag is translated for the current locale before it is stored.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;

public class SendMailAuditFormatter extends Formatter {

	
	/**
	 * Literal keys under which the caller stores each value in the input map; format only reads
	 * them and never writes them to the output, which uses the AuditParamsNames constant names
	 * instead.
	 */
	private final String fromKey = "MAIL_SEND_FROM";
	private final String subjectKey = "MAIL_SEND_SUBJECT";
	private final String recipientsKey = "MAIL_SEND_RECIPIENTS";
	private final String copiesKey = "MAIL_SEND_COPIES";
	private final String blindCopiesKey = "MAIL_SEND_BLIND_COPIES";
	private final String emailConfigNameKey = "MAIL_SEND_EMAIL_CONFIG_NAME";
	private final String emailConfigIdKey = "MAIL_SEND_EMAIL_CONFIG_ID";
	private final String processDefIdKey = "MAIL_SEND_PROCESS_DEF_ID";
	private final String processIdKey = "MAIL_SEND_PROCESS_ID";
	private final String processInstanceIdKey = "MAIL_SEND_PROCESS_INSTANCE_ID";
	private final String processInstanceNameKey = "MAIL_SEND_PROCESS_INSTANCE_NAME";
	private final String activityIdKey = "MAIL_SEND_ACTIVITY_ID";
	private final String activityInstanceIdKey = "MAIL_SEND_ACTIVITY_INSTANCE_ID";
	private final String scheduledTaskNameKey = "MAIL_SEND_SCHEDULED_TASK_NAME";
	private final String bufferKey = "MAIL_SEND_BUFFER";
	private final String attemptKey  = "MAIL_SEND_ATTEMPT";
	private final String maxAttemptKey  = "MAIL_SEND_MAX_ATTEMPT";

	/**
	 * Looks up every value first and then builds the result; a key missing from inMap yields null,
	 * and the first seven puts keep that null as an entry rather than leaving the key out.
	 */
	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> inMap) {
		// Locale bound to the current thread through Spring's LocaleContextHolder, used only to
		// translate the buffer flag.
		Locale locale = LocaleContextHolder.getLocale();
		
		String from = inMap.get(fromKey);
		String subject = inMap.get(subjectKey);
		String recipients = inMap.get(recipientsKey);
		String copies = inMap.get(copiesKey);
		String blindCopies = inMap.get(blindCopiesKey);
		String emailConfigName = inMap.get(emailConfigNameKey);
		String emailConfigId = inMap.get(emailConfigIdKey);
		String processId = inMap.get(processIdKey);
		String processDefId = inMap.get(processDefIdKey);
		String processInstanceId = inMap.get(processInstanceIdKey);
		String processInstanceName = inMap.get(processInstanceNameKey);
		String activityId = inMap.get(activityIdKey);
		String activityInstanceId = inMap.get(activityInstanceIdKey);
		String scheduledTaskName = inMap.get(scheduledTaskNameKey);
		String buffer = inMap.get(bufferKey);
		String attempt = inMap.get(attemptKey);
		String maxAttempt = inMap.get(maxAttemptKey);
        
		// LinkedHashMap keeps the order of the puts below, so reordering these statements changes
		// the order in which the audit fields are shown.
		LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
		formattedMap.put(AuditParamsNames.MAIL_SEND_FROM.name(), from);
		formattedMap.put(AuditParamsNames.MAIL_SEND_SUBJECT.name(), subject);
		formattedMap.put(AuditParamsNames.MAIL_SEND_RECIPIENTS.name(), recipients);
		formattedMap.put(AuditParamsNames.MAIL_SEND_COPIES.name(), copies);
		formattedMap.put(AuditParamsNames.MAIL_SEND_BLIND_COPIES.name(), blindCopies);
		formattedMap.put(AuditParamsNames.MAIL_SEND_EMAIL_CONFIG_NAME.name(), emailConfigName);
		formattedMap.put(AuditParamsNames.MAIL_SEND_EMAIL_CONFIG_ID.name(), emailConfigId);
		// Context fields are optional: isNotBlank rejects null, empty and whitespace-only values,
		// so a send with no process data leaves every process key out of the map instead of
		// showing empty entries.
		if (StringUtils.isNotBlank(processId)) {
			formattedMap.put(AuditParamsNames.MAIL_SEND_PROCESS_ID.name(), processId);
		}
		if (StringUtils.isNotBlank(processDefId)) {
			formattedMap.put(AuditParamsNames.MAIL_SEND_PROCESS_DEF_ID.name(), processDefId);
		}
		if (StringUtils.isNotBlank(processInstanceId)) {
			formattedMap.put(AuditParamsNames.MAIL_SEND_PROCESS_INSTANCE_ID.name(), processInstanceId);
		}
		if (StringUtils.isNotBlank(processInstanceName)) {
			formattedMap.put(AuditParamsNames.MAIL_SEND_PROCESS_INSTANCE_NAME.name(), processInstanceName);
		}
		if (StringUtils.isNotBlank(activityId)) {
			formattedMap.put(AuditParamsNames.MAIL_SEND_ACTIVITY_ID.name(), activityId);
		}
		if (StringUtils.isNotBlank(activityInstanceId)) {
			formattedMap.put(AuditParamsNames.MAIL_SEND_ACTIVITY_INSTANCE_ID.name(), activityInstanceId);
		}
		if (StringUtils.isNotBlank(scheduledTaskName)) {
			formattedMap.put(AuditParamsNames.MAIL_SEND_SCHEDULED_TASK_NAME.name(), scheduledTaskName);
		}
		// The buffer entry is always present; its raw value, including null, goes through
		// translateBooleanValue from Formatter together with the current locale.
		formattedMap.put(AuditParamsNames.MAIL_SEND_BUFFER.name(), translateBooleanValue(buffer, locale));
		// Attempt counters are added only when present, so an input with no MAIL_SEND_ATTEMPT
		// value yields no attempt entry at all.
		if(StringUtils.isNotBlank(attempt)) {
			formattedMap.put(AuditParamsNames.MAIL_SEND_ATTEMPT.name(), attempt);
		}
		if(StringUtils.isNotBlank(maxAttempt)) {
			formattedMap.put(AuditParamsNames.MAIL_SEND_MAX_ATTEMPT.name(), maxAttempt);
		}
		return formattedMap;
		
	}

}
