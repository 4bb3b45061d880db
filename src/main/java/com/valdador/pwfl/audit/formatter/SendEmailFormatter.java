/*
 * Translates the raw parameters of a mail-sending audit event into an ordered display map keyed by
 * AuditParamsNames names. format fills one LinkedHashMap in two passes. The first pass reads the
 * lower-camel keys (recipient, subject, process and activity data, scheduled task, error message)
 * and the second reads the MAIL_SEND_* keys, so result iteration follows that order. Each entry is
 * written only when the value it comes from is non-blank. The process definition is looked up
 * through SharkFunctions, and scheduled task names and the buffer flag are localized for the
 * current Spring locale. Any exception is logged and replaced by an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;

public class SendEmailFormatter extends Formatter {

	private static final Logger log = LoggerFactory.getLogger(SendEmailFormatter.class);
	
	/**
	 * Keys of the lower-camel parameter layout, read only by setOldAuditParams and the put*
	 * helpers it calls.
	 */
	private final String processDefIdKey = "processId";
	private final String processIdKey = "processInstanceId";
	private final String processNameKey = "processInstanceName";
	private final String activityIdKey = "activityId";
	private final String activityInstanceIdKey = "activityInstanceId";
	private final String scheduledTaskNameKey = "scheduledTaskName";
	private final String errorMessageKey = "errorMessage";
	private final String recipientKey = "recipient";
	private final String subjectKey = "subject";
	
	/**
	 * Keys of the MAIL_SEND_* layout, read by setNewAuditParams; each holds the same text as the
	 * name() of the AuditParamsNames constant its value is written under, so these values keep
	 * their key and only the buffer value is changed.
	 */
	private final String fromKey = "MAIL_SEND_FROM";
	private final String mailSubjectKey = "MAIL_SEND_SUBJECT";
	private final String recipientsKey = "MAIL_SEND_RECIPIENTS";
	private final String copiesKey = "MAIL_SEND_COPIES";
	private final String blindCopiesKey = "MAIL_SEND_BLIND_COPIES";
	private final String emailConfigNameKey = "MAIL_SEND_EMAIL_CONFIG_NAME";
	private final String emailConfigIdKey = "MAIL_SEND_EMAIL_CONFIG_ID";
	private final String mailProcessDefIdKey = "MAIL_SEND_PROCESS_DEF_ID";
	private final String mailProcessIdKey = "MAIL_SEND_PROCESS_ID";
	private final String processInstanceIdKey = "MAIL_SEND_PROCESS_INSTANCE_ID";
	private final String processInstanceNameKey = "MAIL_SEND_PROCESS_INSTANCE_NAME";
	private final String mailActivityIdKey = "MAIL_SEND_ACTIVITY_ID";
	private final String mailActivityInstanceIdKey = "MAIL_SEND_ACTIVITY_INSTANCE_ID";
	private final String mailScheduledTaskNameKey = "MAIL_SEND_SCHEDULED_TASK_NAME";
	private final String bufferKey = "MAIL_SEND_BUFFER";
	private final String attemptKey = "MAIL_SEND_ATTEMPT";
	private final String maxAttemptKey = "MAIL_SEND_MAX_ATTEMPT";
	
	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> oldParameters) {
		// Both passes write into the same map inside this try, so an exception in either one, for
		// example from the process definition lookup, discards everything already added and the
		// caller gets an empty map rather than a partial one.
		try {
			LinkedHashMap<String, String> translatedParameters = new LinkedHashMap<>();
			// The old pass runs first, so its entries precede the MAIL_SEND_* entries in the
			// returned map; the two passes write under different AuditParamsNames constants.
			setOldAuditParams(oldParameters, translatedParameters);
			setNewAuditParams(oldParameters, translatedParameters);
			return translatedParameters;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<String, String>();
		}
	}

	/**
	 * Copies each MAIL_SEND_* value under the matching constant name; the locale is read once and
	 * used only for the buffer flag.
	 */
	private void setNewAuditParams(HashMap<String, String> oldParameters,
			LinkedHashMap<String, String> translatedParameters) {
		Locale locale = LocaleContextHolder.getLocale();
		String from = oldParameters.get(fromKey);
		String subject = oldParameters.get(mailSubjectKey);
		String recipients = oldParameters.get(recipientsKey);
		String copies = oldParameters.get(copiesKey);
		String blindCopies = oldParameters.get(blindCopiesKey);
		String emailConfigName = oldParameters.get(emailConfigNameKey);
		String emailConfigId = oldParameters.get(emailConfigIdKey);
		String processId = oldParameters.get(mailProcessIdKey);
		String processDefId = oldParameters.get(mailProcessDefIdKey);
		String processInstanceId = oldParameters.get(processInstanceIdKey);
		String processInstanceName = oldParameters.get(processInstanceNameKey);
		String activityId = oldParameters.get(mailActivityIdKey);
		String activityInstanceId = oldParameters.get(mailActivityInstanceIdKey);
		String scheduledTaskName = oldParameters.get(mailScheduledTaskNameKey);
		String buffer = oldParameters.get(bufferKey);
		String attempt = oldParameters.get(attemptKey);
		String maxAttempt = oldParameters.get(maxAttemptKey);
		
		// isNotBlank skips null, empty and whitespace-only values, so an absent field produces no
		// entry at all instead of an entry holding null.
		if(StringUtils.isNotBlank(from))
			translatedParameters.put(AuditParamsNames.MAIL_SEND_FROM.name(), from);
		if(StringUtils.isNotBlank(subject))
			translatedParameters.put(AuditParamsNames.MAIL_SEND_SUBJECT.name(), subject);
		if(StringUtils.isNotBlank(recipients))
			translatedParameters.put(AuditParamsNames.MAIL_SEND_RECIPIENTS.name(), recipients);
		if(StringUtils.isNotBlank(copies))
			translatedParameters.put(AuditParamsNames.MAIL_SEND_COPIES.name(), copies);
		if(StringUtils.isNotBlank(blindCopies))
			translatedParameters.put(AuditParamsNames.MAIL_SEND_BLIND_COPIES.name(), blindCopies);
		
		if(StringUtils.isNotBlank(emailConfigName))
			translatedParameters.put(AuditParamsNames.MAIL_SEND_EMAIL_CONFIG_NAME.name(), emailConfigName);
		if(StringUtils.isNotBlank(emailConfigId))
			translatedParameters.put(AuditParamsNames.MAIL_SEND_EMAIL_CONFIG_ID.name(), emailConfigId);
		// The process id is written before the definition id here, even though they are read in
		// the opposite order, and this fixes their order in the output.
		if(StringUtils.isNotBlank(processId))
			translatedParameters.put(AuditParamsNames.MAIL_SEND_PROCESS_ID.name(), processId);
		if(StringUtils.isNotBlank(processDefId))
			translatedParameters.put(AuditParamsNames.MAIL_SEND_PROCESS_DEF_ID.name(), processDefId);
		if(StringUtils.isNotBlank(processInstanceId))
			translatedParameters.put(AuditParamsNames.MAIL_SEND_PROCESS_INSTANCE_ID.name(), processInstanceId);
		if(StringUtils.isNotBlank(processInstanceName))
			translatedParameters.put(AuditParamsNames.MAIL_SEND_PROCESS_INSTANCE_NAME.name(), processInstanceName);
		if(StringUtils.isNotBlank(activityId))
			translatedParameters.put(AuditParamsNames.MAIL_SEND_ACTIVITY_ID.name(), activityId);
		if(StringUtils.isNotBlank(activityInstanceId))
			translatedParameters.put(AuditParamsNames.MAIL_SEND_ACTIVITY_INSTANCE_ID.name(), activityInstanceId);
		if(StringUtils.isNotBlank(scheduledTaskName))
			translatedParameters.put(AuditParamsNames.MAIL_SEND_SCHEDULED_TASK_NAME.name(), scheduledTaskName);
		
		
		// The buffer flag is the only value in this pass that is translated, through
		// translateBooleanValue from Formatter; the attempt counts are copied as raw strings with
		// no numeric check.
		if(StringUtils.isNotBlank(buffer))
			translatedParameters.put(AuditParamsNames.MAIL_SEND_BUFFER.name(), 
				translateBooleanValue(buffer, locale));
		if(StringUtils.isNotBlank(attempt))
			translatedParameters.put(AuditParamsNames.MAIL_SEND_ATTEMPT.name(), attempt);
		if(StringUtils.isNotBlank(maxAttempt))
			translatedParameters.put(AuditParamsNames.MAIL_SEND_MAX_ATTEMPT.name(), maxAttempt);
	}

	/**
	 * Fixes the order of the first pass: recipient, subject, process and activity data, scheduled
	 * task name, then error message.
	 */
	private void setOldAuditParams(HashMap<String, String> oldParameters,
			LinkedHashMap<String, String> translatedParameters) {
		
		if(StringUtils.isNotBlank(oldParameters.get(recipientKey)))
			translatedParameters.put(AuditParamsNames.RECIPIENT.toString(), oldParameters.get(recipientKey));
		if(StringUtils.isNotBlank(oldParameters.get(subjectKey)))
			translatedParameters.put(AuditParamsNames.EMAIL_SUBJECT.toString(), oldParameters.get(subjectKey));
		putProcessAndActivity(oldParameters, translatedParameters);
		putScheduledTaskName(oldParameters, translatedParameters);
		putErrorMessage(oldParameters, translatedParameters);
	}

	/**
	 * Names are resolved from the process definition only when a definition id is present, because
	 * the activity name needs the WorkflowProcess found for it. Example: with activityId "A1" but
	 * no processId, no PROCESS_NAME or ACTIVITY_NAME entry is written.
	 */
	private void putProcessAndActivity(HashMap<String, String> oldParameters,
			LinkedHashMap<String, String> translatedParameters) {
		String processDefId = oldParameters.get(processDefIdKey);
		if(StringUtils.isNotBlank(processDefId) ) {
			// The result of the lookup is used directly for getName and getActivity, so a
			// definition or activity that cannot be resolved ends in the catch of format.
			WorkflowProcess workflowProcess = SharkFunctions.getWorkflowProcessByDefId(processDefId);
			translatedParameters.put(AuditParamsNames.PROCESS_NAME.toString(), workflowProcess.getName());
			String activityId = oldParameters.get(activityIdKey);
			if(StringUtils.isNotBlank(activityId)) {
				translatedParameters.put(AuditParamsNames.ACTIVITY_NAME.toString(), workflowProcess.getActivity(activityId).getName());
			}
		}
		// an explicit process instance name replaces the name taken from the definition
		String processName = oldParameters.get(processNameKey);
		// Putting again on an existing key keeps that entry at the position where the definition
		// name was first inserted, because LinkedHashMap keeps the original insertion order when a
		// value is replaced.
		if(StringUtils.isNotBlank(processName))
			translatedParameters.put(AuditParamsNames.PROCESS_NAME.toString(), processName);
		// The instance ids are stored under the plain PROCESS_ID and ACTIVITY_ID names, not under
		// separate instance names.
		String processId = oldParameters.get(processIdKey);
		if(StringUtils.isNotBlank(processId))
			translatedParameters.put(AuditParamsNames.PROCESS_ID.toString(), processId);
		String activityInstId = oldParameters.get(activityInstanceIdKey);
		if(StringUtils.isNotBlank(activityInstId))
			translatedParameters.put(AuditParamsNames.ACTIVITY_ID.toString(), activityInstId);
	}
	
	/**
	 * The stored task name is treated as a message key and resolved for the current locale with no
	 * arguments.
	 */
	private void putScheduledTaskName(HashMap<String, String> oldParameters,
			LinkedHashMap<String, String> translatedParameters) {
		String scheduledTaskName = oldParameters.get(scheduledTaskNameKey);
		if(StringUtils.isNotBlank(scheduledTaskName))
			translatedParameters.put(AuditParamsNames.SCHEDULED_TASK_NAME.toString(), MessageHelper.getMessage(scheduledTaskName, LocaleContextHolder.getLocale(), new Object[0]));
	}
	
	/**
	 * The error text is copied verbatim, without any localization.
	 */
	private void putErrorMessage(HashMap<String, String> oldParameters,
			LinkedHashMap<String, String> translatedParameters) {
		String errorMessage = oldParameters.get(errorMessageKey);
		if(StringUtils.isNotBlank(errorMessage))
			translatedParameters.put(AuditParamsNames.ERROR_MESSAGE.toString(), errorMessage);
	}
}
