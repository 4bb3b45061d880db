/*
 * Turns the raw parameters of a notification create or update audit entry into an ordered map of
 * display labels and values. format reads each parameter by its fixed key, resolves the process
 * name through an I18Nxpdl built for the current locale, and turns the condition, recipient type
 * and three checkbox flags into message lookups. The entry counts as a create when both the
 * recipient type and recipient keys are present; only then are the activity and recipient fields
 * added, and the same flag decides how blank checkbox values are defaulted. Any exception is
 * logged and yields an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.talrarex.i18n.I18Nxpdl;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

public class UpsertNotificationFormatter extends Formatter {

	public static Logger log = Logger.getLogger(UpsertNotificationFormatter.class);
	
	/**
	 * Keys of the incoming parameter map; a key missing from the map just gives null for that
	 * field.
	 */
	private final String nameKey = "name";
	private final String subjectKey = "subject";
	private final String processDefIdKey = "procDefId";
	private final String pathKey = "path";
	private final String conditionKey = "condition";
	private final String valueKey = "value";
	private final String activityDefIdKey = "activity";
	private final String recipientTypeKey = "recipientType";
	private final String recipientKey = "recipient";
	private final String recipientPerformerKey = "recipientPerformer";
	private final String dontSendOnWeekendsKey = "dontSendOnWeekends";
	private final String dontSendOnHolidaysAndDaysOffKey = "dontSendOnHolidaysAndDaysOff";
	
	@SuppressWarnings("deprecation")
	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try{
			String name = map.get(nameKey);
			String subject = map.get(subjectKey);
			String processDefId = map.get(processDefIdKey);
			String path = map.get(pathKey);
			String condition = map.get(conditionKey);
			String value = map.get(valueKey);
			String activityDefId = map.get(activityDefIdKey);
			String recipientPerformer = map.get(recipientPerformerKey);
			String dontSendOnWeekends = map.get(dontSendOnWeekendsKey);
			String dontSendOnHolidaysAndDaysOff = map.get(dontSendOnHolidaysAndDaysOffKey);
			
			// LocaleContextHolder is thread-bound in Spring, so the locale is that of the current
			// request thread; it drives both the xpdl name lookup and every message lookup below.
			Locale locale = LocaleContextHolder.getLocale();
			I18Nxpdl xpdl = new I18Nxpdl(locale);
			String processName = getProcessName(processDefId, xpdl);
			
			// containsKey is used, so a key present with a null value still counts, but both keys
			// are required: a map holding only recipientType is not a create.
			boolean isCreateAction = map.containsKey(recipientTypeKey) && map.containsKey(recipientKey);	
			
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			formattedMap.put(AuditParamsNames.PROCESS_NAME.toString(), processName);
			formattedMap.put(AuditParamsNames.NOTIFICATION_NAME.toString(), name);
			formattedMap.put(AuditParamsNames.NOTIFICATION_SUBJECT.toString(), subject);
			formattedMap.put(AuditParamsNames.NOTIFICATION_PATH.toString(), path);
			formattedMap.put(AuditParamsNames.NOTIFICATION_CONDITION.toString(), translateCondition(condition, locale));
			formattedMap.put(AuditParamsNames.NOTIFICATION_VALUE.toString(), value);
			
			// For non-create entries these keys are left out of the result entirely rather than
			// mapped to null.
			if (isCreateAction) {
				String activityName = getActivityName(processDefId, activityDefId, xpdl);
				formattedMap.put(AuditParamsNames.ACTIVITY_NAME.toString(), activityName);

				String recipientType = map.get(recipientTypeKey);
				String recipient = map.get(recipientKey);
				formattedMap.put(AuditParamsNames.RECIPIENT_TYPE.toString(), translateRecipientType(recipientType, locale));
				formattedMap.put(AuditParamsNames.RECIPIENT.toString(), recipient);
			}
			
			// w celu ustawienia wartości domyślnej, jeżeli brak odpowiedniego parametru
			formattedMap.put(AuditParamsNames.IS_RECIPIENT_PERFORMER.toString(), translateCheckboxValue(recipientPerformer, isCreateAction, locale));
			// Unlike the activity and recipient fields, the three flags are always added;
			// handleEmptyCheckBoxValue picks FALSE or OFF when a flag is blank.
			formattedMap.put(AuditParamsNames.DONT_SEND_ON_WEEKENDS.toString(), translateCheckboxValue(dontSendOnWeekends, isCreateAction, locale));
			formattedMap.put(AuditParamsNames.DONT_SENT_ON_HOLIDAYS_AND_DAYS_OFF.toString(), translateCheckboxValue(dontSendOnHolidaysAndDaysOff, isCreateAction, locale));
			
			
			return formattedMap;
		}catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}

	/**
	 * A value with a semicolon is an old;new pair: "create;deadline" gives the create label, " >
	 * ", then the deadline label, and only the first two parts are used. A trailing separator, as
	 * in "end;", splits to one part, so the whole string reaches translateConditionName and comes
	 * back unchanged; null or blank input takes the same path.
	 */
	protected String translateCondition(String condition, Locale locale) {
		if (StringUtils.isNotBlank(condition) && condition.split(";").length > 1) {
			String[] conditions = condition.split(";");
			return translateConditionName(conditions[0], locale) + " > " + translateConditionName(conditions[1], locale);

		} else {
			return translateConditionName(condition, locale);
		}

	}
	
	/**
	 * StringUtils.equals is null-safe and case-sensitive; any code other than these three,
	 * including null, is returned as is.
	 */
	private String translateConditionName(String condition, Locale locale) {
		if (StringUtils.equals(condition, "create")) {
			return MessageHelper.getMessage("Utworzenie", locale, new Object[]{});
		} else if (StringUtils.equals(condition, "end")) {
			return MessageHelper.getMessage("Zakonczenie", locale, new Object[]{});
		} else if (StringUtils.equals(condition, "deadline")) {
			return MessageHelper.getMessage("Przekroczenie_podanego_terminu", locale, new Object[]{});
		}
		return condition;
	}
	
	/**
	 * Same exact, case-sensitive matching for the six recipient codes; unknown codes or null come
	 * back unchanged.
	 */
	private String translateRecipientType(String recipientType, Locale locale) {
		if (StringUtils.equals(recipientType, "user")) {
			return MessageHelper.getMessage("Uzytkownik", locale, new Object[]{});
		} else if (StringUtils.equals(recipientType, "group")) {
			return MessageHelper.getMessage("Grupa", locale, new Object[]{});
		} else if (StringUtils.equals(recipientType, "participant")) {
			return MessageHelper.getMessage("Wykonawca", locale, new Object[]{});
		} else if (StringUtils.equals(recipientType, "allparticipants")) {
			return MessageHelper.getMessage("Wykonawcy", locale, new Object[]{});
		} else if (StringUtils.equals(recipientType, "position")) {
			return MessageHelper.getMessage("Stanowisko", locale, new Object[]{});
		} else if (StringUtils.equals(recipientType, "participanthigherposition")) {
			return MessageHelper.getMessage("Przelozony", locale, new Object[]{});
		} 
		return recipientType;
	}
	
	/**
	 * Only blank input is replaced; any other text, such as "true", is returned as given and
	 * upper-cased by the caller to build the message key.
	 */
	private String handleEmptyCheckBoxValue(String value, boolean isCreateAction) {
		if (StringUtils.isBlank(value)) {
			if(isCreateAction) {
				// dla akcji CREATE, wartość domyślna jest FALSE
				return "FALSE";
			} else { 
				// w celu poprawnego wyświetlenia w audycie, jeżeli brak odpowiedniego parametru
				return "OFF";
			}
		} else {
			return value;
		}
	}
	
	/**
	 * The message key is AUDIT_PARAM_VALUE_ plus the upper-cased value. For "false;true" each side
	 * is defaulted and looked up on its own, giving the FALSE label, " > ", the TRUE label; when
	 * not a create, ";true" has an empty old side that becomes OFF. Null takes the else branch, so
	 * on a create it looks up AUDIT_PARAM_VALUE_FALSE.
	 */
	private String translateCheckboxValue(String value, boolean isCreateAction, Locale locale) {
		if (value != null && value.split(";").length > 1) {
			String[] changedValues = value.split(";");
			
			String oldValue = handleEmptyCheckBoxValue(changedValues[0], isCreateAction);
			String newValue = handleEmptyCheckBoxValue(changedValues[1], isCreateAction);
			
			return MessageHelper.getMessage("AUDIT_PARAM_VALUE_".concat(oldValue.toUpperCase()),
					locale, new Object[]{}) + " > "  + MessageHelper.getMessage(
							"AUDIT_PARAM_VALUE_".concat(newValue.toUpperCase()), locale, new Object[]{});
			
		} else {
			return MessageHelper.getMessage(
					"AUDIT_PARAM_VALUE_".concat(handleEmptyCheckBoxValue(value, isCreateAction).toUpperCase()), locale,
					new Object[]{});
		}
	}
	
}
