/*
 * Imports users from the LDAP domain chosen in the form, stores a success or error message in
 * request attributes, then reloads the paged user list and forwards to the new-users view. An
 * unknown domain, a licence limit and any other import failure all end on the same list page with
 * an error message; none of them is rethrown. Page size comes from the logged-in user's settings
 * and is widened to the full total when the request is a display-tag export.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DomainTable;
import com.talrarex.ldap.LDAPManager;
import com.talrarex.struts.form.ImportUserForm;
import com.talrarex.util.UserInfo;
import com.talrarex.util.UsersDisplayTagUtils;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.license.LicenseAccessor;
import com.valdador.pwfl.license.exceptions.TooManyUsersException;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.util.ServiceFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ImportLDAPUserAction extends Action {

	public static Logger log = 
        Logger.getLogger(ImportLDAPUserAction.class.getName()); 
	
	public ImportLDAPUserAction() {
	}


	public ActionForward execute(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
	throws Exception {
		// Without an existing session holding "username", the request goes to the disconnect page
		// before any form data is read.
		final HttpSession session = request.getSession(false);
		if (session == null || session.getAttribute("username") == null) {
			return mapping.findForward("disconnect");
		}
		String sUserName = (String)session.getAttribute("username");
		
		DBManagement dbm = new DBManagement();
		ImportUserForm importUserForm = (ImportUserForm)form;
		String sFormFilter = importUserForm.getSearchFilter();
		String domainId = importUserForm.getDomainId();
		// The default target group name is a localized message; a non-empty LDAP group name from
		// the form replaces it below.
		String sDomainGroup = MessageHelper.getMessage("Uzytkownicy_domenowi");
		boolean toDefaultGroup = importUserForm.isToDefaultGroup();
		boolean toLDAPGroup = importUserForm.isToLDAPGroup();
		boolean createGroup = importUserForm.isCreateGroup();
		
		DomainTable domain = dbm.getDomain(domainId);
		
		// An unknown domain id only sets the error message. The import is skipped, but the user
		// list is still built and shown.
		if(domain == null){
			request.setAttribute("messageType", "error");
			request.setAttribute("message", 
					MessageHelper.getMessage("Musisz_wybrac_domene") );	
		}
		
		
		if(importUserForm.getLdapUserGroupName() != null && 
				importUserForm.getLdapUserGroupName().compareTo("") != 0){
					sDomainGroup = importUserForm.getLdapUserGroupName();
		}
		if (domain != null) {
			try{
				// The form's filter, target group and three group flags are passed straight to the
				// LDAP import for the selected domain name.
				LDAPManager.addUsersFromLdap(
						domain.getDomainName(), 
						"", 
						sFormFilter, 
						sDomainGroup, 
						toDefaultGroup, 
						toLDAPGroup, 
						createGroup, false, "admin", "");
				// "auditSuccess" is set only on this path, so failed imports leave it absent from
				// the request.
				request.setAttribute("auditSuccess",true);
				request.setAttribute("messageType", "success");
				request.setAttribute("message", 
							MessageHelper.getMessage("ldapImport.admin.success") );		
			} catch (TooManyUsersException e) {
				log.warn("Użytkownicy nie zostali zaimportowani. Licencja systemu nie pozwala na liczbę użytkowników powyżej "+LicenseAccessor.getInstance().getMaxUsers());
				request.setAttribute("messageType", "error");
				request.setAttribute("message", 
							MessageHelper.getMessage("Licencja_systemu_nie_pozwala_na_liczbe_uzytkownikow_powyzej")
							+" "+LicenseAccessor.getInstance().getMaxUsers()+".");
			} 
			catch(Exception e){
				// Any other failure is logged with its stack trace and shown as a generic import
				// error instead of propagating.
				log.error(e.getMessage(), e);			
				request.setAttribute("messageType", "error");
				request.setAttribute("message", 
						MessageHelper.getMessage("ldapImport.admin.error") );	
			}
		}
		
		Integer pageSize = ServiceFactory.getUserSettingsService().getUserPageSize(sUserName);
		CountedResult<UserInfo> allUsersList = UsersDisplayTagUtils.getUserList(request, pageSize);
		Long maxPageSize = allUsersList.getTotal();
		// For an export the page size becomes the total row count, e.g. 240 users with a page size
		// of 20 give "240", so the export holds every row.
		if ( UsersDisplayTagUtils.isDisplayTagExport( request ) ) {
        	pageSize = maxPageSize.intValue();
        }
		
		// The view receives both sizes as strings, alongside the data for the current page.
		request.setAttribute("iMaxPageSize",String.valueOf(allUsersList.getTotal()));
		request.setAttribute("iPageSize",pageSize.toString());
		request.setAttribute("usersInfo", allUsersList.getData());
		return mapping.findForward("showNewUsers");
	}
}
