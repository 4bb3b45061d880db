/*
 * Opens the window for replacing a document from disk. It copies activityId and processId into
 * request attributes and exposes fileId under the attribute name docclassId. It then forwards to
 * showWinReplaceDocumentFromDisk.
 */
package com.talrarex.struts.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class  ShowNewFileReplaceAction  extends Action
{
	public  ActionForward execute(ActionMapping mapping, ActionForm form,
		HttpServletRequest request, HttpServletResponse response)
	{
		String fileId = request.getParameter("fileId");		
		String activityId = request.getParameter("activityId");
		String processId = request.getParameter("processId");

		request.setAttribute("activityId",activityId);
		request.setAttribute("processId",processId);
		// The view reads the file id under the name docclassId, not fileId.
		request.setAttribute("docclassId",fileId);
		
		return mapping.findForward("showWinReplaceDocumentFromDisk");
	}
}
