/*
 * Creates a new user group in the Shark workflow engine from a submitted GroupDataForm, then shows
 * the group list again. Requests without a session, and users without FULL rights on system.admin,
 * are sent to welcome. The name must be non-empty, free of forbidden characters and not yet in use
 * before createGroup is called, and each such failure becomes an error message on the request. On
 * success or failure, the page size and the current group list are attached before forwarding to
 * showNewGroups.
 */
package com.talrarex.struts.action;

import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.GroupDataForm;
import com.talrarex.util.Authorization;
import com.talrarex.util.GroupInfo;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;

public class AddGroupAction extends Action {

public static Logger log = Logger.getLogger(AddGroupAction.class);
	
	public ActionForward execute(ActionMapping mapping,ActionForm form,
		HttpServletRequest request,HttpServletResponse response)
		throws Exception {
		
		log.trace("******************** AddGroupAction.ActionForward ********************");
		
		I18N oMessage = new I18N(request);

// getSession(false) does not create a session, so a request that has none is redirected instead of
// getting an empty session.
HttpSession session = request.getSession(false);
	if(session == null)
	{
		return (mapping.findForward("welcome"));
	}

	String userName = (String)session.getAttribute("username");
	
	int rights = Authorization.checkRight("system.admin", userName, false, false);
	if(rights == Authorization.FULL)
	{
		String sMessageType = null;
		String sMessage = null;
		
		GroupDataForm groupData = (GroupDataForm) form;
		
		
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		
		log.debug("Name: " + groupData.getGroupName());
		log.debug("Descr: " + groupData.getGroupDescr());
		
		// Each failed check stores a localized text in sMessage before throwing, so the catch
		// below can put it on the request; the exception text itself only goes to the log.
		try
		{
			//sprawdzenie poprawnosci i unikalnosci nazwy grupy
			
			if( groupData.getGroupName() == null || groupData.getGroupName().length() == 0)
			{
				sMessage = oMessage.getString("Grupa_uzytkownikow_musi_posiadac_nazwe");
				throw new IllegalArgumentException("Grupa użytkowników musi posiadać niepustą nazwę.");
			}
			
			else if(!groupData.getGroupName().matches("[^'\"&%#\\\\+]*"))
			{
				// The pattern allows any characters except single quote, double quote, &, %, #,
				// backslash and +. For example "Sales-2" passes and "R&D" is rejected.
				sMessage = oMessage.getString("Nazwa_grupy") + 
					" " + oMessage.getString("nie_moze_zawierac_znakow_specjalnych");
				throw new IllegalArgumentException("Nazwa grupy zawiera znaki specjalne");
			}
			
			else if(uga.doesGroupExist(groupData.getGroupName()))
			{
				sMessage = oMessage.getString("Taka_grupa_juz_istnieje");
				throw new IllegalArgumentException("Nazwa grupy musi być unikalna w systemie");
			}
			
			else
			{
				log.debug("Dodaje grupę do systemu: " + groupData.getGroupName());
				
				try{
					uga.createGroup(groupData.getGroupName(), groupData.getGroupDescr());
				}
				catch(BaseException e)
				{
					// The generic message is set before rethrowing so the outer catch still has
					// text to show when the engine fails to create the group.
					sMessage = oMessage.getString("Wystapil_nieoczekiwany_blad");
					throw e;
				}
				
				log.debug("Dodano: " + groupData.getGroupName());
				
				sMessageType = "success";
				request.setAttribute("messageType", sMessageType);
				sMessage = oMessage.getString("Grupa_zostala_dodana");
				request.setAttribute("message", sMessage);
				request.setAttribute("auditSuccess", Boolean.valueOf(true));
			}
		}

		catch (Exception e)
		{
			// Validation failures also land here, so they are logged at error level with a stack
			// trace, like real errors.
			log.error(e.getLocalizedMessage(), e);
			
			sMessageType = "error";
			request.setAttribute("messageType", sMessageType);
			request.setAttribute("message", sMessage);
		}
		
		
		// This runs on both the success and the error path, so the list page is always rebuilt
		// with the user's page size and the current groups.
		UserSettingsService uss = ServiceFactory.getUserSettingsService();
		int pageSize = uss.getUserPageSize(userName);		
		request.setAttribute("pageSize", pageSize);
		
		GroupAdminAction groupAdminAction = new GroupAdminAction(); 
		List<GroupInfo> alGroupList = groupAdminAction.GetGroupList(request);
		request.setAttribute("groupsInfo", alGroupList);
		
		return (mapping.findForward("showNewGroups")); 
		
	}
	
	log.debug("Nie można dodać grupy z powodu braku uprawnień");
	return (mapping.findForward("welcome"));
}
}
