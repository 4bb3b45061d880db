/*
 * Carries a process type to the process-protection page: execute copies the procTypeId request
 * parameter into a request attribute and forwards to "showProcessProtections". GetUserRightList is
 * a separate helper that execute does not call. It reads the rights rows for one process type from
 * the ProcessProtectionService bean and turns each row into a ProcessProtection holder.
 */
package com.talrarex.struts.action;

import com.talrarex.util.ProcessProtection;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.process.protections.ProcessProtectionDto;
import com.valdador.pwfl.workflow.process.protections.ProcessProtectionService;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessProtectionAction extends Action{
    private static final Logger log = LoggerFactory.getLogger(ProcessProtectionAction.class);

    // The rights rows of the process definition: users and groups with rights to it, and holders of global rights
    public ArrayList GetUserRightList(String processType) {
        ArrayList alProcessProtection = new ArrayList();
        // One ProcessProtection is built per DTO, in the order the service returns them. When
        // there are no rows the result is an empty list.
        for (ProcessProtectionDto dto : SpringContext.getBean(ProcessProtectionService.class).getProcessProtectionsForProcess(processType)) {
            ProcessProtection processProtection = new ProcessProtection();
            processProtection.setUserName(dto.getResourceId());
            // The group flag is stored as text, converted with String.valueOf.
            processProtection.setIsGroup(String.valueOf(dto.getIsGroup()));
            // Every row carries the requested processType, not a value read from the DTO.
            processProtection.setProcTypeId(processType);
            processProtection.setGlobal(dto.getIsGlobal());
            processProtection.setView(dto.getHasPreviewRight());
            processProtection.setCreate(dto.getHasCreatingRight());
            processProtection.setDelete(dto.getHasDeletingRight());
            processProtection.setStats(dto.getHasStatisticsRight());
            processProtection.setHistory(dto.getHasProcessHistoriesRight());
            processProtection.setHistoryComments(dto.getHasHistoryCommentsRight());
            processProtection.setDashboard(dto.getHasProcessDashboardAccessRight());
            alProcessProtection.add(processProtection);
        }
        return alProcessProtection;
    }
    
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response){
        log.info("******************************ProcessProtectionAction********************");
        // procTypeId is copied as sent and is null when the parameter is absent. No session check
        // happens before the forward.
        request.setAttribute("procTypeId", request.getParameter("procTypeId"));
        // Struts resolves this name through the action mapping, so the forward must be configured
        // there.
        return mapping.findForward("showProcessProtections");
    }
}
