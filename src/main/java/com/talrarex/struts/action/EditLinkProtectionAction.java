/*
 * Prepares the form for editing one user's or group's protection on an archive link. After
 * checking that the session holds a username, it asks Authorization for the delete, modify and
 * read rights in the link's right tree, stores the strongest one that is set in ProtectionForm
 * together with the user id and group flag, and forwards to the edit page.
 */
package com.talrarex.struts.action;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.struts.form.ProtectionForm;
import com.talrarex.util.Authorization;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class EditLinkProtectionAction extends Action {

	public ActionForward execute(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) {

		// getSession(false) does not create a session, so a request without one, or without a
		// username in it, is sent to the disconnect forward.
		HttpSession session = request.getSession(false);

		if (session != null && session.getAttribute("username") != null) {

			ProtectionForm protectionForm = (ProtectionForm) form;
			String linkId = request.getParameter("linkId");
			String userId = request.getParameter("userId");
			String isGroup = request.getParameter("isGroup");

			// Boolean parsing gives true only for the text "true" in any letter case, so a missing
			// or other isGroup value makes the id be checked as a user.
			boolean bGroup = new Boolean(isGroup).booleanValue();

			// Pobieranie praw dla danej grupy
			int iUserDeleteRights = Authorization.CheckRight(
					RightTreeBuilder.builder().system().archive().links().custom(linkId).delete().build(),
					userId,
					bGroup);
			int iUserModifyRights = Authorization.CheckRight(
					RightTreeBuilder.builder().system().archive().links().custom(linkId).modify().build(),
					userId,
					bGroup);
			int iUserReadRights = Authorization.CheckRight(
					RightTreeBuilder.builder().system().archive().links().custom(linkId).read().build(),
					userId,
					bGroup);

			// the highest right level that is explicitly set (value 1 or 0) wins
			if (iUserDeleteRights == Authorization.PARTIAL
					|| iUserDeleteRights == Authorization.FULL) {
				protectionForm.setRightLevel("delete");
			} else if (iUserModifyRights == Authorization.PARTIAL
					|| iUserModifyRights == Authorization.FULL) {
				protectionForm.setRightLevel("modify");
			} else if (iUserReadRights == Authorization.PARTIAL
					|| iUserReadRights == Authorization.FULL) {
				protectionForm.setRightLevel("read");
			}

			// When none of the three checks returned PARTIAL or FULL, rightLevel keeps whatever
			// the form already held; the form gets the raw isGroup text, not the parsed flag.
			protectionForm.setUserName(userId);
			protectionForm.setIsGroup(isGroup);

			request.setAttribute("linkId", linkId);

			return mapping.findForward("showChangeLinkProtection");
		} else {
			return mapping.findForward("disconnect");
		}
	}

}
