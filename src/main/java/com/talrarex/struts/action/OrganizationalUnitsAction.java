/*
 * Opens the organizational unit search page. There is no new session, so a request without one is
 * sent to the welcome forward. clearForm=true drops the stored search form. OrgUnitSearchPageSetup
 * then prepares the request, and failures are logged while the page is still shown.
 */
package com.talrarex.struts.action;

import com.talrarex.util.OrgUnitSearchPageSetup;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class OrganizationalUnitsAction extends Action {
	public static Logger log = Logger.getLogger(OrganizationalUnitsAction.class);
	
	public OrganizationalUnitsAction() {
		super();
	}

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		log.debug("******************************OrganizationalUnitsAction********************");
		try {
			HttpSession session = request.getSession(false);
			if (session == null) {
				return mapping.findForward("welcome");
			}
			String clearForm = request.getParameter("clearForm");
			if (clearForm != null && clearForm.equals("true")) {
				// Setting a session attribute to null removes it under the servlet API, so the
				// stored search form is dropped.
				session.setAttribute("searchOrgUnitForm", null);
			}

			OrgUnitSearchPageSetup orgUnitSearchPageSetup = new OrgUnitSearchPageSetup();
			orgUnitSearchPageSetup.setupSearchPages(request);
			
		} catch (Exception e) 
			{
			log.error(e.getMessage(), e);
			}
		return mapping.findForward("showOrganizationalUnits");
	}
}
