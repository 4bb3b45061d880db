/*
 * Prepares the page for adding document templates to a workflow step. For a logged-in user it
 * finds the workflow process behind the requested activity, loads the templates stored for that
 * process definition and the document classes the user may release, and forwards to the template
 * page with those lists and the two request ids. Requests with no session, or with no "username"
 * session attribute, go to the welcome forward instead.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.i18n.I18NCustom;
import com.valdador.pwfl.util.SharkUtils;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfmodel.WfActivity;

public class AddingDocumentTemplatesAction extends Action
{
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		I18NCustom customi18n = new I18NCustom(request);
		// getSession(false) never creates a session, so a visitor without one counts as not logged
		// in.
		HttpSession session = request.getSession(false);
		if(session != null)
		{
			if (session.getAttribute("username") != null)
			{
				//pobieram z sesji nazwe zalogowanego urzytkownika
				String sUserName = (String) session.getAttribute("username");
				
				String activityId = request.getParameter("activityId");
				String processId = request.getParameter("processId");
				DBManagement dbm = new DBManagement();
				
		        // Any failure in these workflow or database lookups is not caught here; it leaves
		        // execute, which declares throws Exception.
		        WfActivity currentActivity = SharkUtils.createExecutionAdministration(sUserName).getActivity(processId, activityId);
		        String sProcName = currentActivity.container().manager().name();
		        // The manager name read from the activity is turned into the process definition
		        // id, and that id keys the template lookup below.
		        String procId = Shark.getInstance().getAdminInterface().getAdminMisc().getProcessMgrProcDefId(sProcName);
		        
		        ArrayList alDocumentTemplates = dbm.GetAllDocumentTemplates(procId);
		        
		        DocClassesAction docClassesAction = new DocClassesAction();
				List<DocClassTable> alDocClasses = (List<DocClassTable>) docClassesAction.GetDocClassesForRelease(request, sUserName);
				
				// Each class name is swapped in place for its translation, with the stored name
				// used as the message key.
				for(DocClassTable docClassTable: alDocClasses){
					docClassTable.setDocClassName(customi18n.getString(docClassTable.getDocClassName()));
				}
				
				request.setAttribute("alDocClasses", alDocClasses);
				
				// The ids are passed back unchanged so the page can submit them again.
				request.setAttribute("activityId", activityId);
				request.setAttribute("processId", processId);
				request.setAttribute("alDocumentTemplates", alDocumentTemplates);
				return mapping.findForward("showAddingDocumentTemplates");
			} else
			{
				return mapping.findForward("welcome");
            }
		} else
		{
			return mapping.findForward("welcome");
        }
	}
}
