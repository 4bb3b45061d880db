/*
 * Adds one user to one group through Shark's user group administration and reloads the group's
 * member list. A session with a username is required (otherwise disconnect), as are FULL
 * system.admin rights (otherwise welcome). Both ids come from request parameters and pass through
 * Tools.decodeJavaUTF8String before use.
 */
package com.talrarex.struts.action;

import com.talrarex.util.Authorization;
import com.talrarex.util.Tools;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddUserToGroupAction extends Action {

	private static final Logger log = LoggerFactory.getLogger(AddUserToGroupAction.class);

	public ActionForward execute(ActionMapping mapping,ActionForm form,
			HttpServletRequest request,HttpServletResponse response)
			throws Exception {


		HttpSession session = request.getSession(false);

		if( session != null && session.getAttribute("username") != null)
		{
			String userName = (String)session.getAttribute("username");
			
			int rights = Authorization.checkRight("system.admin", userName, false, false);
			if(rights == Authorization.FULL)
			{
				String groupId = request.getParameter("groupId");
				String userId = request.getParameter("userId");

				groupId = Tools.decodeJavaUTF8String(groupId);
				userId = Tools.decodeJavaUTF8String(userId);


				UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();

				// The add and the cache clear happen only if the user is not yet a member. A
				// duplicate request skips both but still sets the success message below.
				if(!uga.doesUserBelongToGroup(groupId, userId)) 
				{
					uga.addUserToGroup( groupId, userId);
					// The user info cache is cleared for this userId only after membership has
					// actually changed.
					UserInfoCache.get().clear(userId);
				}

				EditGroupAction editGroupAction = new EditGroupAction();
				// GetUsersForGroup pages and sorts the refreshed member list and also sets
				// pageSize and totalCount on the request.
				ArrayList alUserList = editGroupAction.GetUsersForGroup( groupId, request, userName );
				request.setAttribute("userList", alUserList);
				request.setAttribute("auditSuccess", Boolean.valueOf(true));
				request.setAttribute("message", MessageHelper.getMessage("Uzytkownik_zostal_dodany"));
				request.setAttribute("messageType", "success");
				return (mapping.findForward("showNewGroupUsers")); 

			}

			log.debug("Nie można dodać użytkowka do grupy z powodu braku uprawnień");
			return (mapping.findForward("welcome"));
		}
		else
		{
			return (mapping.findForward("disconnect"));
		}
	}

}
