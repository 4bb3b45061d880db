/*
 * Builds the audit display for saved process settings. The process name is resolved from the
 * definition id through I18Nxpdl. Nine flags go through translateBooleanValue and three text
 * values go through formatTextValueChange, all in the current request locale. Flag entries are
 * always written. Icon, icon colour and abbreviation are added only when their key is present. The
 * result keeps insertion order, which fixes the display order. Any exception is logged and yields
 * an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.talrarex.i18n.I18Nxpdl;
import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

public class SaveProcessSettingsFormatter extends Formatter {
	public static Logger log = Logger.getLogger(SaveProcessSettingsFormatter.class);


	/**
	 * The process definition id arrives under the parameter name procTypeId.
	 */
	private final String processDefIdKey = "procTypeId";
	private final String acceptTaskWithPasswordKey = "acceptTaskWithPassword";
	private final String showDocumentsPanelKey = "showDocumentsPanel";
	private final String showInfoPanelKey = "showInfoPanel";
	private final String showDescriptionPanelKey = "showDescriptionPanel";
	private final String showHistoryPanelKey = "showHistoryPanel";
	private final String showMapPanelKey = "showMapPanel";
	private final String futureTasksKey = "futureTasks";
	private final String notifsKey = "notifs";
	private final String allowMobileKey = "allowMobile";
	private final String iconKey = "icon";
	private final String iconColorKey = "iconColor";
	private final String processAbbreviationKey = "processAbbreviation";

	
	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> paramsMap) {
		try {
			// HashMap with translations parameters from paramsMap
			// Map< translated param name, translated param value >
			String processDefId = paramsMap.get(processDefIdKey);
			String acceptTaskWithPassword = paramsMap.get(acceptTaskWithPasswordKey);
			String showDocumentsPanel = paramsMap.get(showDocumentsPanelKey);
			String showInfoPanel = paramsMap.get(showInfoPanelKey);
			String showDescriptionPanel = paramsMap.get(showDescriptionPanelKey);
			String showHistoryPanel = paramsMap.get(showHistoryPanelKey);
			String showMapPanel = paramsMap.get(showMapPanelKey);
			String futureTasks = paramsMap.get(futureTasksKey);
			String notifs = paramsMap.get(notifsKey);
			String allowMobile = paramsMap.get(allowMobileKey);
			String icon = paramsMap.get(iconKey);
			String iconColor = paramsMap.get(iconColorKey);
			String processAbbreviation = paramsMap.get(processAbbreviationKey);

			// LocaleContextHolder gives the locale bound to the current thread, so the output
			// language follows the calling request. The same locale is used for the process name
			// and every flag.
			Locale currentLocale = LocaleContextHolder.getLocale();
			// A new I18Nxpdl is built per call for that locale and is used only for the process
			// name.
			I18Nxpdl xpdl = new I18Nxpdl(currentLocale);

			LinkedHashMap<String, String> result = new LinkedHashMap<>();
			result.put(AuditParamsNames.PROCESS_NAME.toString(),getProcessName(processDefId, xpdl));
			// Flags are written even when absent from the input. What appears for a null value is
			// decided by translateBooleanValue.
			result.put(AuditParamsNames.ACCEPT_TASK_WITH_PASSWORD.toString(),
					translateBooleanValue(acceptTaskWithPassword, currentLocale));
			result.put(AuditParamsNames.SHOW_DOCUMENTS_PANEL.toString(),
					translateBooleanValue(showDocumentsPanel, currentLocale));
			result.put(AuditParamsNames.SHOW_INFO_PANEL.toString(),
					translateBooleanValue(showInfoPanel, currentLocale));
			result.put(AuditParamsNames.SHOW_DESCRIPTION_PANEL.toString(),
					translateBooleanValue(showDescriptionPanel, currentLocale));
			result.put(AuditParamsNames.SHOW_HISTORY_PANEL.toString(),
					translateBooleanValue(showHistoryPanel, currentLocale));
			result.put(AuditParamsNames.SHOW_MAP_PANEL.toString(), translateBooleanValue(showMapPanel, currentLocale));
			result.put(AuditParamsNames.FUTURE_TASKS.toString(), translateBooleanValue(futureTasks, currentLocale));
			result.put(AuditParamsNames.NOTIFS.toString(), translateBooleanValue(notifs, currentLocale));
			result.put(AuditParamsNames.ALLOW_MOBILE.toString(), translateBooleanValue(allowMobile, currentLocale));
			// nonNull lets an empty string through, so a present but empty icon still produces an
			// entry.
			if (Objects.nonNull(icon)) {
				result.put(AuditParamsNames.ICON.toString(), formatTextValueChange(icon));
			}
			if (Objects.nonNull(iconColor)) {
				result.put(AuditParamsNames.ICON_COLOR.toString(), formatTextValueChange(iconColor));
			}
			if (Objects.nonNull(processAbbreviation)) {
				result.put(AuditParamsNames.PROCESS_ABBREVIATION.toString(), formatTextValueChange(processAbbreviation));
			}

			return result;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}
}
