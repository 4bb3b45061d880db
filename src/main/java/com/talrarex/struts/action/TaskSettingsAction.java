/*
 * Fills the process settings form with the panel visibility and mobile flags stored for one task
 * of one process type, then forwards to the task settings view. The process type and task come
 * from the "procTypeId" and "taskName" request parameters, and each flag is read from the process
 * data service by a fixed key. Panel flags that are missing or empty default to "true". The tab
 * management flag defaults to false. Requests without a logged-in session go to the "disconnect"
 * forward.
 */
package com.talrarex.struts.action;

import com.talrarex.struts.form.ProcessSettingsForm;
import com.valdador.pwfl.license.LicenseService;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.process.ProcessDataService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * 
 * Klasa ustawieniami widoczności poszczególnych zakładek w panelu 
 * "Realizacja zadań".
 * 
 */
public class TaskSettingsAction extends Action {

    /**
     * The same form instance goes into the request as "processSettingsForm", so the view reads the
     * values loaded below.
     */
    public ActionForward execute(
            ActionMapping mapping,
            ActionForm form, 
            HttpServletRequest request,
            HttpServletResponse response) {

        ProcessSettingsForm processSettingsForm = (ProcessSettingsForm) form;
        HttpSession session = request.getSession(false);		
        // Only a session with a "username" attribute counts as logged in; getSession(false) does
        // not create a new session.
        if (session != null && session.getAttribute("username") != null) {			

            String procTypeId = request.getParameter("procTypeId");
            String taskName = request.getParameter("taskName");
            ProcessDataService pds = SpringContext.getBean(ProcessDataService.class);

            // Boolean.valueOf yields true only for "true" in any letter case, so a missing (null)
            // or any other stored value leaves tab management off, unlike the panels below.
            Boolean taskTabSettingsVisability = Boolean.valueOf(
                    pds.getProcessData(
                            procTypeId, 
                            taskName, 
                            "taskTabSettingsVisability"));

            String showDocumentsPanel = pds.getProcessData(
                    procTypeId, taskName, "showDocumentsPanel");
            // A null or exactly empty stored value means the panel is shown. A value of only
            // spaces is kept as it is and is not replaced by "true".
            if (showDocumentsPanel == null ||
                    showDocumentsPanel.compareTo("") == 0){
                showDocumentsPanel = "true";
            }
            String showInfoPanel = pds.getProcessData(
                    procTypeId, taskName, "showInfoPanel");
            if (showInfoPanel == null ||
                    showInfoPanel.compareTo("") == 0){
                showInfoPanel = "true";
            }
            String showDescriptionPanel = pds.getProcessData(
                    procTypeId, taskName, "showDescriptionPanel");
            if (showDescriptionPanel == null ||
                    showDescriptionPanel.compareTo("") == 0){
                showDescriptionPanel = "true";
            }
            String showHistoryPanel = pds.getProcessData(
                    procTypeId, taskName, "showHistoryPanel");
            if (showHistoryPanel == null ||
                    showHistoryPanel.compareTo("") == 0){
                showHistoryPanel = "true";
            }
            String showMapPanel = pds.getProcessData(
                    procTypeId, taskName, "showMapPanel");
            if (showMapPanel == null ||
                    showMapPanel.compareTo("") == 0){
                showMapPanel = "true";
            }

            // The panel flags stay strings, e.g. "false" or "true", when copied to the form.
            processSettingsForm.setShowDescriptionPanel(showDescriptionPanel);
            processSettingsForm.setShowDocumentsPanel(showDocumentsPanel);
            processSettingsForm.setShowHistoryPanel(showHistoryPanel);
            processSettingsForm.setShowInfoPanel(showInfoPanel);
            processSettingsForm.setShowMapPanel(showMapPanel);
            processSettingsForm.setManageTaskVisability(taskTabSettingsVisability);			

            // The allowMobile flag uses isNotBlank, so null, empty and whitespace-only values all
            // keep the default true. Any other text is parsed, and only "true" in any letter case
            // stays true; for example, "yes" becomes false.
            String allowMobileTextValue = pds.getProcessData(procTypeId, taskName, "allowMobile");
            boolean allowMobile = true;
            if (StringUtils.isNotBlank(allowMobileTextValue)) {
                allowMobile = Boolean.parseBoolean(allowMobileTextValue);
            }
            processSettingsForm.setAllowMobile(allowMobile);

            // The task name and process type id are echoed back so the view can submit changes for
            // the same task.
            request.setAttribute("taskName", taskName);
            request.setAttribute("procTypeId", procTypeId);
            request.setAttribute("processSettingsForm", processSettingsForm);

            LicenseService licenseService = (LicenseService) SpringContext.getBean(LicenseService.class);
            // Tells the view whether the license includes the mobile feature, so it can decide
            // whether to offer the allow-mobile setting.
            request.setAttribute("mobilePluginInstalled", licenseService.hasFeature("com.valdador.plusworkflow_mobile"));

            return mapping.findForward("showTaskSettings");
        } else {			
            return mapping.findForward("disconnect");
        }
    }

}
