package com.talrarex.struts.action;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.ServiceFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes a user out of a group (both by name), for the group's member list. A user keeps his last group. The outcome
 * goes to the request as "message" and "messageType", and "auditSuccess" when the user was removed.
 */
public class DeleteGroupFromUserAction {

	private static final Logger log = LoggerFactory.getLogger(DeleteGroupFromUserAction.class);

	private DeleteGroupFromUserAction() {
	}

	public static void deleteUserFromGroup(String userId, String groupId, HttpServletRequest request,
			HttpServletResponse response) {
		UserService userService = ServiceFactory.getUserService();
		String message = TransactionWrapper.get().doInHibernateTransaction(session -> {
			User user = userService.getUser(userId, "groups");
			if (user == null) {
				return MessageHelper.getMessage("Uzytkownik_nie_istnieje", new Object[] { userId });
			}
			if (user.getGroups().size() <= 1) {
				return MessageHelper.getMessage("user.detachlastgroup");
			}
			try {
				userService.removeUserFromGroup(userId, groupId);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				return MessageHelper.getMessage("Wystapil_nieoczekiwany_blad");
			}
			return null;
		});
		if (message != null) {
			request.setAttribute("message", message);
			request.setAttribute("messageType", "error");
			return;
		}
		UserInfoCache.get().clear(userId);
		request.setAttribute("auditSuccess", Boolean.TRUE);
		request.setAttribute("message", MessageHelper.getMessage("Uzytkownik_zostal_usuniety_z_grupy"));
		request.setAttribute("messageType", "success");
	}
}
