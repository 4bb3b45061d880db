/*
 * Prepares the archive documents page for a logged-in user: it loads the user's document classes
 * for read mode, the user's page size and the real name from the Shark user administration, and
 * puts them with the activityId and processId request parameters on the request. The source
 * parameter picks the forward, and a request without a session user goes to disconnect.
 */
package com.talrarex.struts.action;

import com.talrarex.util.UsersManagement;
import com.valdador.pwfl.archive.DocumentClass;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.Shark;

public class ShowArchiveDocumentsAction extends Action 
{
	public static Logger log = Logger.getLogger(ShowArchiveDocumentsAction.class);

	@SuppressWarnings("deprecation")
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) throws Exception 
	{
		log.info("**********ShowArchiveDocumentsAction*****************");

		HttpSession session = request.getSession(false);
		// getSession(false) does not create a session, so a request with no session, or with no
		// username in it, ends at the disconnect forward.
		if(session!=null && session.getAttribute("username")!=null )
		{
			String sUserName = (String)session.getAttribute("username");			
			String source = request.getParameter("source");
			String activityId = request.getParameter("activityId");
			String processId = request.getParameter("processId");
			
			DocClassesAction docClassesAction = new DocClassesAction();
			List<DocumentClass> alDocClasses = docClassesAction.getDocClasses(request, sUserName, "read");
			Integer iPageSize = UsersManagement.getUserDefinedPageSize(sUserName);		
			
			request.setAttribute("iPageSize", iPageSize);		
			String sRealName = Shark.getInstance().getAdminInterface().getUserGroupAdministration().getUserRealName(sUserName);
			request.setAttribute("alDocClasses", alDocClasses);
			request.setAttribute("realusername", sRealName);	
			
			request.setAttribute("activityId", activityId);	
			request.setAttribute("processId", processId);
		
			// Only a source equal to task, ignoring case, selects showArchivesForTask; a missing
			// or any other source gives showArchives.
			if(source==null)
				return mapping.findForward("showArchives");
			else if(source.compareToIgnoreCase("task")==0)
				return mapping.findForward("showArchivesForTask");
			else
				return mapping.findForward("showArchives");
		}
		else
			return mapping.findForward("disconnect");
	}
}
