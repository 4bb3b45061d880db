/*
 * Struts action that copies the procTypeId request parameter into the processTypeId request
 * attribute and forwards to the showDocumentViews mapping, where the process type id can then be
 * read.
 */
package com.talrarex.struts.action.documentViews;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentViewsAction extends Action {

	private static final Logger log = LoggerFactory.getLogger(DocumentViewsAction.class);

	public DocumentViewsAction() {

	}

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		log.info("****************************** DocumentViewsAction ********************");

		// A missing procTypeId gives null here, and setAttribute with a null value acts like
		// removeAttribute, so no stale attribute survives.
		request.setAttribute("processTypeId", request.getParameter("procTypeId"));

		return mapping.findForward("showDocumentViews");
	}
}
