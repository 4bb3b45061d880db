/*
 * Decides whether a request may see the stats form: it needs a session holding a username plus
 * partial or full rights on the workflow process stats permission, and otherwise, including after
 * any exception, forwards to welcome.
 */
package com.talrarex.struts.action;

import com.talrarex.util.Authorization;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class StatsFormAction extends Action {
	public static Logger log = Logger.getLogger(StatsFormAction.class);

	@Override
	public ActionForward execute(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) {
        
		try{
	        // Passing false keeps an anonymous request from creating a new session.
	        HttpSession session = request.getSession(false);
	    	if (session == null || session.getAttribute("username") == null) {
	    		return mapping.findForward("welcome");
	    	}
	    	String sUserName = (String) session.getAttribute("username");
	    	
	    	int rights = Authorization.checkRight(
	    			"system.workflow.processes.stats", sUserName, false, false);
	    	// Any other rights value falls through to the welcome forward.
	    	if (rights == Authorization.PARTIAL
	    			|| rights == Authorization.FULL) {
			
				request.setAttribute("activeTab", "StatsForm.do");
				
				return mapping.findForward("showStatsForm");
	    	}
		}
		catch(Exception e){
			// Errors are only logged; the method then reaches the welcome forward below.
			log.error(e.getMessage(),e);
		}
	        
    	return mapping.findForward("welcome");
	}
}
