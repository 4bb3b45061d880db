/*
 * Runs an organizational-unit search for a logged-in user and shows the results page. The
 * submitted SearchOrgUnitForm is stored in the session under searchOrgUnitForm, except on requests
 * whose sourceDisplayTag parameter is "true", which keep the form stored earlier.
 * OrgUnitSearchPageSetup then sets up the search pages on the request.
 */
package com.talrarex.struts.action;

import com.talrarex.struts.form.SearchOrgUnitForm;
import com.talrarex.util.OrgUnitSearchPageSetup;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Search Action for Organizational units
 */
public class SearchOrgUnitAction extends Action{
 
	public static Logger log = Logger.getLogger(SearchOrgUnitAction.class);
	
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		
		log.info("******************************SearchOrgUnitAction********************");
		
		try 
		{
			HttpSession session = request.getSession(false);
			
			if(session==null || 
				session.getAttribute("username")==null)
			{
				return mapping.findForward("welcome");
			}

			SearchOrgUnitForm searchOrgUnitForm = (SearchOrgUnitForm)form;
			
			// Only the exact value "true", after trimming, skips the save, and a null form is
			// never stored.
			if(searchOrgUnitForm != null &&
			   ((request.getParameter("sourceDisplayTag")==null) || 
			     request.getParameter("sourceDisplayTag").trim().compareTo("true")!=0))
			{		
				session.setAttribute("searchOrgUnitForm", searchOrgUnitForm);
			}
			
            new OrgUnitSearchPageSetup().setupSearchPages(request);			            
        } 
		catch(Exception e) 
		{
			log.error(e.getMessage(), e);
			// Errors are wrapped and rethrown instead of being forwarded to a page.
			throw new RuntimeException(e);
		}
		
		return mapping.findForward("showNewOrgUnits");
	}
}
