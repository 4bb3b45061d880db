/*
 * Forwards to the page for adding a new index and copies the docclassId request parameter into a
 * request attribute of the same name.
 */
package com.talrarex.struts.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddingNewIndexAction extends Action {
	private static final Logger log = LoggerFactory.getLogger(AddingNewIndexAction.class);
	
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) 
	{
		// A missing parameter gives null here, and setting a null attribute leaves the attribute
		// unset.
		request.setAttribute("docclassId", request.getParameter("docclassId"));
		return mapping.findForward("showAddingNewIndex");
	}
}
