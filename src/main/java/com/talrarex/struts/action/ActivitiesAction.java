/*
 * Copies the procTypeId request parameter into the processDefinitionId request attribute and
 * forwards to showActivities; a missing parameter leaves that attribute null.
 */
package com.talrarex.struts.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ActivitiesAction extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {

		String procTypeId = request.getParameter("procTypeId");
		request.setAttribute("processDefinitionId", procTypeId);

		return mapping.findForward("showActivities");
	}

}
