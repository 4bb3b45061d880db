/*
 * Copies every member of a source group into a destination group, both named by request
 * parameters, and shows the destination group's member list again. The same session check
 * (otherwise disconnect) and FULL system.admin check (otherwise welcome) guard it. The copying
 * runs as one callback inside TransactionWrapper's Hibernate transaction. Afterwards the action
 * sets a success message that names the source group by its translated label.
 */
package com.talrarex.struts.action;

import com.talrarex.i18n.I18NCustom;
import com.talrarex.util.Authorization;
import com.talrarex.util.Tools;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AddUsersFromGroupToGroupAction extends Action {


	public static Logger log = Logger.getLogger(AddUsersFromGroupToGroupAction.class);

	public ActionForward execute(ActionMapping mapping,ActionForm form,
			HttpServletRequest request,HttpServletResponse response)
			throws Exception {


		HttpSession session = request.getSession(false);

		if( session != null && session.getAttribute("username") != null)
		{
			String userName = (String)session.getAttribute("username");

			int rights = Authorization.checkRight("system.admin", userName, false, false);
			if (rights == Authorization.FULL)
			{
				String destinationGroupName = Tools.decodeJavaUTF8String(request.getParameter("groupId"));
				String sourceGroupName = Tools.decodeJavaUTF8String(request.getParameter("sourceGroupName"));

				// The whole import is one callback passed to doInHibernateTransaction. An
				// exception thrown from it ends the action before any list or message is set on
				// the request.
				TransactionWrapper.get().doInHibernateTransaction(addUserSession -> {
					try {
						UserGroupFinder groupFinder = FinderFactory.getUserGroupFinder();
						UserService userService = ServiceFactory.getUserService();

						// The source group is looked up by its name property. The loop adds each
						// of its members, by user name, to the destination group, which is also
						// addressed by name.
						UserGroup sourceGroup = groupFinder.findOneByProperty("name", sourceGroupName, "users");
						for (User user : sourceGroup.getUsers()) {
							userService.addUserToGroup(user.getUserName(), destinationGroupName);
						}
					} catch (UserNotFoundException | GroupNotFoundException e) {
						log.error("Nie znaleziono użytkownika lub grupy", e);
						throw new RuntimeException(e);
					}
				});

				EditGroupAction editGroupAction = new EditGroupAction();
				ArrayList alUserList = editGroupAction.GetUsersForGroup( destinationGroupName, request, userName );
				request.setAttribute("userList", alUserList);
				request.setAttribute("auditSuccess", Boolean.valueOf(true));

				I18NCustom customI18n = new I18NCustom(request);
				// The source group name is passed through the custom I18N lookup, so the message
				// shows the text I18NCustom returns for that name instead of the raw name.
				String groupName = customI18n.getString(sourceGroupName);
				request.setAttribute("message", MessageHelper.getMessage("Uzytkownicy_z_grupy_zostali_zaimportowani", new Object[] {groupName}));
				request.setAttribute("messageType", "success");

				return (mapping.findForward("showNewGroupUsers"));
			}

			log.debug("Nie można zaimportować użytkowników z powodu braku uprawnień");
			return (mapping.findForward("welcome"));
		}
		else
		{
			return (mapping.findForward("disconnect"));
		}
	}

}
