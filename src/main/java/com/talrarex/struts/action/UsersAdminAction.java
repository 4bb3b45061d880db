/*
 * Shows the user administration list for a logged-in session. It can clear the saved user search
 * form first, then loads one page of users using the caller's page size, and reports how many
 * domains exist. When the request is a display-tag export, the page size is raised to the total
 * user count.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.util.UserInfo;
import com.talrarex.util.UsersDisplayTagUtils;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsersAdminAction extends Action {

	private static final Logger log = LoggerFactory.getLogger(UsersAdminAction.class);
	
	public UsersAdminAction() {}

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws  Exception {

		log.debug("******************** UsersAdminAction ********************");
		final HttpSession session = request.getSession(false);
		if (session == null || session.getAttribute("username") == null) {
			return mapping.findForward("disconnect");
		}
		
		String username = (String)session.getAttribute("username");
		
		Integer pageSize = ServiceFactory.getUserSettingsService().getUserPageSize(username);
		
		//czyszczenie formu
		String clearForm = request.getParameter("clearForm");
		// Only the exact, case-sensitive value "true" clears the form. Setting the attribute to
		// null removes the saved search form from the session.
		if(clearForm != null && clearForm.equals("true")){
			session.setAttribute("searchUserForm", null);
		}
		
		// The total count also drives the export case below, e.g. 130 users turn a page size of 25
		// into 130 for the export.
		CountedResult<UserInfo> allUsersList = UsersDisplayTagUtils.getUserList(request, pageSize);
		Long maxPageSize = allUsersList.getTotal();
		if ( UsersDisplayTagUtils.isDisplayTagExport( request ) ) {
        	pageSize = maxPageSize.intValue();
        }
		DBManagement dbm = new DBManagement();
		ArrayList alDomains = dbm.GetAllDomains();
		// A null domain list counts as zero domains, so the view always receives a number.
		request.setAttribute("domainsSize", alDomains == null
				?0
				:alDomains.size());
		request.setAttribute("iMaxPageSize",String.valueOf(allUsersList.getTotal()));
		request.setAttribute("iPageSize",pageSize.toString());
		request.setAttribute("usersInfo", allUsersList.getData());
		return mapping.findForward("showUsers");
	}
}
