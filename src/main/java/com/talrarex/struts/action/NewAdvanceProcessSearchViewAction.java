package com.talrarex.struts.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.Setter;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The results page of a saved view in the new advanced search: the page reads the rows of view "viewId" from the
 * search API under the search id "searchId".
 */
@Setter
public class NewAdvanceProcessSearchViewAction extends Action {

	private String viewId;
	private String searchId;
	private String forwardName = "showNewView";

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		request.setAttribute("viewId", viewId != null ? viewId : request.getParameter("viewId"));
		request.setAttribute("searchId", searchId != null ? searchId : request.getParameter("searchId"));
		return mapping.findForward(forwardName);
	}
}
