/*
 * Saves the display settings of a process type, or of one task in it, through ProcessDataService
 * and records an audit entry of what changed. execute checks the login and lets saveSettings read
 * the request parameters and write each setting. It then stores the success audit and message on
 * the request. Each setting is keyed by procTypeId, a task name and a setting name, with
 * process-level settings using an empty task name. The audit map pairs each setting with its
 * previous value and usually its new one.
 */
package com.talrarex.struts.action;

import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.process.ProcessDataService;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SaveProcessSettingsAction extends Action
{
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response)
	{
		HttpSession session = request.getSession(false);
		// Without a logged-in user nothing is saved and the request goes to "disconnect".
		if (session != null && session.getAttribute("username") != null) 
		{
			
			
			
			Map<String, Object> auditParams = saveSettings(request);
			
			// The audit is always built as a success, since saveSettings returns no failure
			// status; an exception from it leaves execute before this point.
			AuditBuilder builder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_SAVE_PROCESS_SETTINGS).params(auditParams);
			request.setAttribute("audit", builder.buildSuccess());
			
			request.setAttribute("message", MessageHelper.getMessage("Zmiany_zostaly_zapisane_pomyslnie"));
			request.setAttribute("messageType", "success");

			return mapping.findForward("showMessage");
		}
		return mapping.findForward("disconnect");
	}

	
	/**
	 * Each setting is read from the database before it is overwritten, so its audit value has the
	 * form "old;new". For example, showMapPanel stored as "true" and sent absent gives
	 * "true;null". A LinkedHashMap keeps the audit entries in insertion order.
	 */
	private Map<String, Object> saveSettings(HttpServletRequest request) {
		Map<String, Object> auditParams = new LinkedHashMap<>();
		String procTypeId = request.getParameter("procTypeId");
		auditParams.put("procTypeId", procTypeId);
		
		// This stays empty for process-level settings; only the task branch replaces it with the
		// taskName parameter.
		String taskName = "";
		ProcessDataService pds = SpringContext.getBean(ProcessDataService.class);
		
		// The task branch saves just the tab-visibility setting. For the three process-level
		// settings it only records their current values under the task's key, without changing
		// them.
		if(isTask(request.getParameter("taskProcess")))
		{
			taskName = request.getParameter("taskName");
			auditParams.put("taskName", taskName);
			String taskTabSettingsVisability = request.getParameter("taskTabSettingsVisability");
			String oldTaskTabSettingsVisability = pds.getProcessData(procTypeId, taskName, "taskTabSettingsVisability");
			auditParams.put("taskTabSettingsVisability", oldTaskTabSettingsVisability + ";" + taskTabSettingsVisability);
			
			String oldAcceptTaskWithPassword = pds.getProcessData(procTypeId, taskName, "acceptTaskWithPassword");
			String oldNotifyUsers = pds.getProcessData(procTypeId, taskName, "notifs");
			String oldFutureTasks = pds.getProcessData(procTypeId, taskName, "futureTasks");
			auditParams.put("acceptTaskWithPassword", oldAcceptTaskWithPassword);
			auditParams.put("notifs", oldNotifyUsers);
			auditParams.put("futureTasks", oldFutureTasks);
			
			pds.saveProcessData(procTypeId, taskName, "taskTabSettingsVisability", taskTabSettingsVisability);
		}
		else
		{
			// In the process-level branch, password acceptance, notifications and future tasks are
			// passed on as sent, or as null when a parameter is absent.
			String acceptTaskWithPassword = request.getParameter("acceptTaskWithPassword");
			String notifyUsers = request.getParameter("notifs");
			String futureTasks = request.getParameter("futureTasks");
			
			String oldAcceptTaskWithPassword = pds.getProcessData(procTypeId, taskName, "acceptTaskWithPassword");
			String oldNotifyUsers = pds.getProcessData(procTypeId, taskName, "notifs");
			String oldFutureTasks = pds.getProcessData(procTypeId, taskName, "futureTasks");
			auditParams.put("acceptTaskWithPassword", oldAcceptTaskWithPassword + ";" + acceptTaskWithPassword);
			auditParams.put("notifs", oldNotifyUsers + ";" + notifyUsers);
			auditParams.put("futureTasks", oldFutureTasks + ";" + futureTasks);
			
			pds.saveProcessData(procTypeId, taskName, "acceptTaskWithPassword", acceptTaskWithPassword);
			pds.saveProcessData(procTypeId, taskName, "notifs", notifyUsers);
			pds.saveProcessData(procTypeId, taskName, "futureTasks", futureTasks);
		}
		
		// The panel, mobile, icon and abbreviation settings below are saved in both branches,
		// under whichever taskName was chosen.
		String showDocumentsPanel = request.getParameter("showDocumentsPanel");
		String showInfoPanel = request.getParameter("showInfoPanel");
		String showDescriptionPanel = request.getParameter("showDescriptionPanel");
		String showHistoryPanel = request.getParameter("showHistoryPanel");
		String showMapPanel = request.getParameter("showMapPanel");
		
		String oldShowDocumentsPanel = pds.getProcessData(procTypeId, taskName, "showDocumentsPanel");
		String oldShowInfoPanel = pds.getProcessData(procTypeId, taskName, "showInfoPanel");
		String oldShowDescriptionPanel = pds.getProcessData(procTypeId, taskName, "showDescriptionPanel");
		String oldShowHistoryPanel = pds.getProcessData(procTypeId, taskName, "showHistoryPanel");
		String oldShowMapPanel = pds.getProcessData(procTypeId, taskName, "showMapPanel");
		auditParams.put("showDocumentsPanel", oldShowDocumentsPanel + ";" + showDocumentsPanel);
		auditParams.put("showInfoPanel", oldShowInfoPanel + ";" + showInfoPanel);
		auditParams.put("showDescriptionPanel", oldShowDescriptionPanel + ";" + showDescriptionPanel);
		auditParams.put("showHistoryPanel", oldShowHistoryPanel + ";" + showHistoryPanel);
		auditParams.put("showMapPanel", oldShowMapPanel + ";" + showMapPanel);
		
		pds.saveProcessData(procTypeId, taskName, "showDocumentsPanel", showDocumentsPanel);
		pds.saveProcessData(procTypeId, taskName, "showInfoPanel", showInfoPanel);
		pds.saveProcessData(procTypeId, taskName, "showDescriptionPanel", showDescriptionPanel);
		pds.saveProcessData(procTypeId, taskName, "showHistoryPanel", showHistoryPanel);
		pds.saveProcessData(procTypeId, taskName, "showMapPanel", showMapPanel);
		
		String allowMobile = request.getParameter("allowMobile");
		String oldAllowMobile = pds.getProcessData(procTypeId, taskName, "allowMobile");
		auditParams.put("allowMobile", oldAllowMobile + ";" + allowMobile);
		pds.saveProcessData(procTypeId, taskName, "allowMobile", allowMobile);
		
		// putIfAbsent keeps the "old;new" entry the task branch already wrote. After the process
		// branch it adds the stored value alone, because that branch does not edit this setting.
		String oldTaskTabSettingsVisability = pds.getProcessData(procTypeId, taskName, "taskTabSettingsVisability");
		auditParams.putIfAbsent("taskTabSettingsVisability", oldTaskTabSettingsVisability);
		
		String icon = request.getParameter("icon");
		String oldIcon = pds.getProcessData(procTypeId, taskName, "icon");
		auditParams.put("icon", oldIcon + ";" + icon);
		pds.saveProcessData(procTypeId, taskName, "icon", icon);
		
		String iconColor = request.getParameter("iconColor");
		String oldIconColor = pds.getProcessData(procTypeId, taskName, "iconColor");
		auditParams.put("iconColor", oldIconColor + ";" + iconColor);
		pds.saveProcessData(procTypeId, taskName, "iconColor", iconColor);
		
		// The parameter must be present, because it is trimmed and upper-cased before any check; "
		// abc " becomes "ABC".
		String processAbbreviation = request.getParameter("processAbbreviation").trim().toUpperCase();
		String oldProcessAbbreviation = pds.getProcessData(procTypeId, taskName, "processAbbreviation");
		auditParams.put("processAbbreviation", oldProcessAbbreviation + ";" + processAbbreviation);
		// A blank abbreviation removes any stored record instead of saving an empty value. When no
		// record is stored, nothing happens.
		if (StringUtils.isNotBlank(processAbbreviation)) {
			pds.saveProcessData(procTypeId, taskName, "processAbbreviation", processAbbreviation);
		} else {
			pds.findProcessData(procTypeId, taskName, "processAbbreviation")
				.ifPresent(processData -> pds.delete(processData));
		}
		
		return auditParams;
	}
	
	

	/**
	 * Only the exact, case-sensitive value "true" selects the task branch; "TRUE", blank or absent
	 * mean process level.
	 */
	private boolean isTask(String taskParameter) {
		return StringUtils.isNotBlank(taskParameter) && taskParameter.equals("true");
	}
}
