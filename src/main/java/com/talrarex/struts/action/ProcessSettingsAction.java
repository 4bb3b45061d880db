/*
 * Loads a process definition's display settings into ProcessSettingsForm for the settings page.
 * Each setting is read with ProcessDataService.getProcessData under its own key for the procTypeId
 * parameter, and missing values get defaults before the form is filled. The request also receives
 * the icon and color codes to choose from and whether the mobile feature is licensed. Requests
 * without a logged-in session go to disconnect instead.
 */
package com.talrarex.struts.action;

import com.talrarex.struts.form.ProcessSettingsForm;
import com.valdador.pwfl.license.LicenseService;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.ui.DivanteColor;
import com.valdador.pwfl.web.ui.DivanteIcon;
import com.valdador.pwfl.workflow.process.ProcessDataService;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ProcessSettingsAction extends Action{

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response){
        // Throws ClassCastException if the mapping supplies any other form type.
        ProcessSettingsForm processSettingsForm = (ProcessSettingsForm)form;

        HttpSession session = request.getSession(false);
        if (session != null && session.getAttribute("username") != null){
            String procTypeId = request.getParameter("procTypeId");
        
            ProcessDataService pds = SpringContext.getBean(ProcessDataService.class);
            // A null or empty stored value counts as unset. Password acceptance then defaults to
            // "false", while each panel setting, notifs and futureTasks below default to "true".
            String sAcceptTaskWithPassword = pds.getProcessData(procTypeId, "", "acceptTaskWithPassword");
            if (sAcceptTaskWithPassword == null || sAcceptTaskWithPassword.compareTo("") == 0){
                sAcceptTaskWithPassword = "false";
            }

            String sShowDocumentsPanel = pds.getProcessData(procTypeId, "", "showDocumentsPanel");
            if (sShowDocumentsPanel == null || sShowDocumentsPanel.compareTo("") == 0){
                sShowDocumentsPanel = "true";
            }

            String sShowInfoPanel = pds.getProcessData(procTypeId, "", "showInfoPanel");
            if (sShowInfoPanel == null || sShowInfoPanel.compareTo("") == 0){
                sShowInfoPanel = "true";
            }
            
            String sShowDescriptionPanel = pds.getProcessData(procTypeId, "", "showDescriptionPanel");
            if (sShowDescriptionPanel == null || sShowDescriptionPanel.compareTo("") == 0){
                sShowDescriptionPanel = "true";
            }
            
            String sShowHistoryPanel = pds.getProcessData(procTypeId, "", "showHistoryPanel");
            if (sShowHistoryPanel == null || sShowHistoryPanel.compareTo("") == 0){
                sShowHistoryPanel = "true";
            }

            String sShowMapPanel = pds.getProcessData(procTypeId, "", "showMapPanel");
            if (sShowMapPanel == null || sShowMapPanel.compareTo("") == 0){
                sShowMapPanel = "true";
            }

            String sNotifs = pds.getProcessData(procTypeId, "", "notifs");
            if (sNotifs == null || sNotifs.compareTo("") == 0){
                sNotifs = "true";
            }
            
            String sFutureTasks = pds.getProcessData(procTypeId, "", "futureTasks");
            if (sFutureTasks == null || sFutureTasks.compareTo("") == 0){
                sFutureTasks = "true";
            }
            
            // The settings reach the form as strings exactly as stored, so any text other than the
            // defaults is passed through unchanged.
            processSettingsForm.setAcceptTaskWithPassword(sAcceptTaskWithPassword);
            processSettingsForm.setShowDescriptionPanel(sShowDescriptionPanel);
            processSettingsForm.setShowDocumentsPanel(sShowDocumentsPanel);
            processSettingsForm.setShowHistoryPanel(sShowHistoryPanel);
            processSettingsForm.setShowInfoPanel(sShowInfoPanel);
            processSettingsForm.setShowMapPanel(sShowMapPanel);
            processSettingsForm.setNotifs(sNotifs);
            processSettingsForm.setFutureTasks(sFutureTasks);

            // Unlike the settings above, allowMobile becomes a boolean. Blank means true;
            // otherwise Boolean.parseBoolean applies, so "TRUE" gives true and "yes" gives false.
            String allowMobileTextValue = pds.getProcessData(procTypeId, "", "allowMobile");
            boolean allowMobile = true;
            if(StringUtils.isNotBlank(allowMobileTextValue)){
                allowMobile = Boolean.parseBoolean(allowMobileTextValue);
            }
            processSettingsForm.setAllowMobile(allowMobile);

            request.setAttribute("procTypeId", procTypeId);
            request.setAttribute("processSettingsForm", processSettingsForm);
            
            LicenseService licenseService = SpringContext.getBean(LicenseService.class);
            // Reports whether the license includes the mobile feature, independently of the stored
            // allowMobile setting.
            request.setAttribute("mobilePluginInstalled", licenseService.hasFeature("com.valdador.plusworkflow_mobile"));
            
            // Lists every icon and color code from the two enums, in declaration order.
            request.setAttribute("icons", Stream.of(DivanteIcon.values()).map(DivanteIcon::getCode).collect(Collectors.toList()));
            request.setAttribute("colors", Stream.of(DivanteColor.values()).map(DivanteColor::getCode).collect(Collectors.toList()));
            
            // An empty or null icon and color fall back to the DOCUMENT icon and BLUE color codes;
            // the abbreviation has no default and may be null.
            String icon = pds.getProcessData(procTypeId, "", "icon");
            processSettingsForm.setIcon(StringUtils.isEmpty(icon) ? DivanteIcon.DOCUMENT.getCode() : icon);
            
            String iconColor = pds.getProcessData(procTypeId, "", "iconColor");
            processSettingsForm.setIconColor(StringUtils.isEmpty(iconColor) ? DivanteColor.BLUE.getCode() : iconColor);
            
            String processAbbreviation = pds.getProcessData(procTypeId, "", "processAbbreviation");
            processSettingsForm.setProcessAbbreviation(processAbbreviation);
        }
        else{
            return mapping.findForward("disconnect");
        }

        return mapping.findForward("showProcessSettings");
    }
}
