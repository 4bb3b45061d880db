/*
 * Runs a position search for a logged-in user and returns the positions list page. The form is
 * saved in the session unless sourceDisplayTag is "true", and PositionsSearchPageSetup then builds
 * the result list from the request. The same setup object supplies the page limit and maximum page
 * size, which go on the request as strings next to the results.
 */
package com.talrarex.struts.action;

import com.talrarex.struts.form.SearchPositionForm;
import com.talrarex.util.PositionInfo;
import com.talrarex.util.PositionsSearchPageSetup;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Search Action for positions
 */
public class SearchPositionAction extends Action{
 
	private static final Logger log = LoggerFactory.getLogger(SearchPositionAction.class);
	
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		
		log.info("******************************SearchPositionAction********************");
		
		try 
		{
			HttpSession session = request.getSession(false);
			if (session == null || session.getAttribute("username") == null) {
				return mapping.findForward("welcome");
			}
			
			SearchPositionForm searchPositionForm = (SearchPositionForm)form;
			
			// The comparison trims but is case-sensitive, so only "true" keeps the saved form; any
			// other value replaces it with the current form, and a null form removes the
			// attribute.
			if((request.getParameter("sourceDisplayTag") == null) || 
			   (request.getParameter("sourceDisplayTag").trim().compareTo("true") != 0))
			{		
				session.setAttribute("searchPositionForm", searchPositionForm);
			}
			
            
            PositionsSearchPageSetup positionsSearchPageSetup = new PositionsSearchPageSetup();
            List<PositionInfo> positionsInfo = positionsSearchPageSetup.setupSearchPages(request);
            
        	request.setAttribute("iPageSize", String.valueOf(positionsSearchPageSetup.getLimit()) );
        	request.setAttribute("iMaxPageSize", String.valueOf(positionsSearchPageSetup.getMaxPageSize()) );
            request.setAttribute("positionsInfo", positionsInfo);
            
			// auditSuccess is set only when every step above finished without an exception.
			request.setAttribute("auditSuccess", true);
			
        } 
		catch(Exception e) 
		{
			// Failures are logged and not rethrown, so the page is still returned, without any
			// result attributes that were not reached.
			log.error(e.getMessage(), e);
		}
		
		return mapping.findForward("showNewPositions");
	}
}
