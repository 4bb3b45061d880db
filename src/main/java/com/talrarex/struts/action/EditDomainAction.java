/*
 * Copies a stored domain record field by field into DomainForm so the edit page shows its current
 * settings, after checking that a user is logged in.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DomainTable;
import com.talrarex.struts.form.DomainForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Edycja wybranej domeny. <br>
 * 
 */
public class EditDomainAction extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		
		
		DomainForm domainForm = (DomainForm) form;
		
		
		/* Sprawdzenie czy uzytkownik jest zalogowany*/
		HttpSession session = request.getSession(false);
		// getSession(false) does not create a session; a missing session or username forwards to
		// disconnect before any database access.
		if (session == null || session.getAttribute("username") == null  ){
			return (mapping.findForward("disconnect"));
		}		
		
		/*Pobieranie z requesta id domeny*/
		String domainId  = request.getParameter("domainId");
		DBManagement dbm = new DBManagement();
		// When no domain matches the id the form is left as it was, and the same view is still
		// shown.
		DomainTable domainTable = dbm.getDomain(domainId);
		if (domainTable != null)
		{
			/*Przekazywanie danych do formatki*/
			domainForm.setDomainId(domainId);
			domainForm.setDomainBaseSearch(domainTable.getDomainBaseSearch());
			domainForm.setDomainName(domainTable.getDomainName());
			domainForm.setDomainServer(domainTable.getDomainServerAdres());
			// The port is converted with toString, so this path requires a non-null stored port.
			domainForm.setDomainServerPort(domainTable.getDomainServerPort().toString());
			domainForm.setDomainUser(domainTable.getDomainUser());
			domainForm.setUsernameTemplate(domainTable.getUsernameTemplate());
			domainForm.setDomainSpnego(domainTable.getDomainSpnego());

			domainForm.setUsernameMapping(domainTable.getUsernameMapping());
			domainForm.setFirstnameMapping(domainTable.getFirstnameMapping());
			domainForm.setLastnameMapping(domainTable.getLastnameMapping());
			domainForm.setEmailMapping(domainTable.getEmailMapping());

			domainForm.setMemberMapping(domainTable.getMemberMapping());
			domainForm.setMemberOfMapping(domainTable.getMemberOfMapping());
			
			domainForm.setUserAttributeMapping(domainTable.getUserAttributeMapping());
			domainForm.setGroupAttributeMapping(domainTable.getGroupAttributeMapping());

			domainForm.setNumberMapping(domainTable.getNumberMapping());
			domainForm.setLdapOverSsl(domainTable.isLdapOverSsl());
		}

		return (mapping.findForward("showChangeDomain"));
	}
}
