/*
 * Removes one document class from a process definition through ProcessService, then reloads the
 * process's remaining document classes for the showNewProcessDocumentClasses view. Without a
 * session user the request goes to disconnect.
 */
package com.talrarex.struts.action;

import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessDocumentClass;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

@Transactional
public class DeleteProcessDocumentClassAction extends Action
{
	private static final Logger log = LoggerFactory.getLogger(DeleteProcessDocumentClassAction.class);
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		log.info("******************************DeleteProcessDocumentClassAction********************");
		
		HttpSession oSession = request.getSession(false);		
		
		if (oSession == null || oSession.getAttribute("username")==null)
		{
			return mapping.findForward("disconnect");
		}
		
		String processDefId = request.getParameter("procTypeId");
		String procDocClassId = request.getParameter("procDocClassId");		
		
		ProcessService procService = ServiceFactory.getProcessService();
		// procDocClassId must be numeric; otherwise Long.valueOf throws NumberFormatException,
		// which this method does not catch, so no success message or forward follows.
		procService.deleteDocClassFromProcess(Long.valueOf(procDocClassId));
		
		// The success attributes are set once the delete call returns without throwing.
		request.setAttribute("auditSuccess", true);
		request.setAttribute("message", MessageHelper.getMessage("Klasa_dokumentow_zostala_pomyslnie_usunieta"));
		request.setAttribute("messageType", "success");
			
		List<ProcessDocumentClass> alProcessDocClasses = ServiceFactory.getProcessService().getProcessDefDocumentClasses(processDefId);
		request.setAttribute("procTypeId", processDefId);
		request.setAttribute("alProcessDocClasses", alProcessDocClasses);
		return mapping.findForward("showNewProcessDocumentClasses");
	}
}
