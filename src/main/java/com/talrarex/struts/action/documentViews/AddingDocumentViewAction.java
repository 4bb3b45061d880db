/*
 * Prepares the add-document-view page by copying the sProcDefId request parameter into a request
 * attribute of the same name, then forwarding to addDocumentView so the page can read that value.
 */
package com.talrarex.struts.action.documentViews;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AddingDocumentViewAction extends Action {

	public static Logger log = Logger.getLogger(AddingDocumentViewAction.class);

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		log.info("******************************AddingDocumentViewAction********************");

		// No check is made, so a missing parameter becomes a null attribute.
		String sProcDefId = request.getParameter("sProcDefId");

		request.setAttribute("sProcDefId", sProcDefId);

		return mapping.findForward("addDocumentView");
	}
}
