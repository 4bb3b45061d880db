/*
 * Builds the protection overview of an archive link for sessions that hold a username.
 * GetUserRightList asks Authorization for the delete, modify and read right lists twice, first for
 * users and then for groups, merges each set of three by name through
 * Tools.AddUserToHashMapForLink, and marks every resulting LinkProtection with the group flag and
 * the link id. execute forwards that list with the link name and id to the showLinkProtection
 * page, or to disconnect when no session with a username exists.
 */
package com.talrarex.struts.action;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.talrarex.util.LinkProtection;
import com.talrarex.util.Tools;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class LinkProtectionAction extends Action {

	public ArrayList GetUserRightList(String linkId) {
		ArrayList alLinkProtection = new ArrayList();
		LinkProtection linkProtection = null;

		// The boolean argument is false for these three user lists and true for the matching group
		// lists below, which go through the same merge.
		HashMap hmUserDeleteRights = (HashMap) Authorization.ListRight(
				RightTreeBuilder.builder().system().archive().links().custom(linkId).delete().build(),
				false
		);
		HashMap hmUserModifyRights = (HashMap) Authorization.ListRight(
				RightTreeBuilder.builder().system().archive().links().custom(linkId).modify().build(),
				false
		);
		HashMap hmUserReadRights = (HashMap) Authorization.ListRight(
				RightTreeBuilder.builder().system().archive().links().custom(linkId).read().build(),
				false
		);

		// The merged map is keyed by name with one LinkProtection per name; merging runs in the
		// order modify, delete, read, and each call returns the map passed to the next one.
		HashMap hmUserRights = new HashMap();
		hmUserRights = Tools.AddUserToHashMapForLink(hmUserRights,
				hmUserModifyRights, "modify");
		hmUserRights = Tools.AddUserToHashMapForLink(hmUserRights,
				hmUserDeleteRights, "delete");
		hmUserRights = Tools
				.AddUserToHashMapForLink(hmUserRights, hmUserReadRights, "read");

		// Rows come from a HashMap key set, so names appear in no fixed order, but all user rows
		// are added before any group row.
		Object[] aObj = hmUserRights.keySet().toArray();
		for (int y = 0; y < aObj.length; y++) {

			String sUserName = (String) aObj[y];
			linkProtection = (LinkProtection) hmUserRights.get(sUserName);
			// The flag is stored as text; EditLinkProtectionAction treats only an isGroup value of
			// "true" as a group.
			linkProtection.setIsGroup("false");
			linkProtection.setLinkId(linkId);

			alLinkProtection.add(linkProtection);
		}

		HashMap hmGroupDeleteRights = (HashMap) Authorization.ListRight(
				RightTreeBuilder.builder().system().archive().links().custom(linkId).delete().build(),
				true
		);
		HashMap hmGroupModifyRights = (HashMap) Authorization.ListRight(
				RightTreeBuilder.builder().system().archive().links().custom(linkId).modify().build(),
				true
		);
		HashMap hmGroupReadRights = (HashMap) Authorization.ListRight(
				RightTreeBuilder.builder().system().archive().links().custom(linkId).read().build(),
				true
		);

		HashMap hmGroupRights = new HashMap();
		hmGroupRights = Tools.AddUserToHashMapForLink(hmGroupRights,
				hmGroupModifyRights, "modify");
		hmGroupRights = Tools.AddUserToHashMapForLink(hmGroupRights,
				hmGroupDeleteRights, "delete");
		hmGroupRights = Tools.AddUserToHashMapForLink(hmGroupRights,
				hmGroupReadRights, "read");

		Object[] aGroupObj = hmGroupRights.keySet().toArray();
		for (int y = 0; y < aGroupObj.length; y++) {

			String sUserName = (String) aGroupObj[y];
			linkProtection = (LinkProtection) hmGroupRights.get(sUserName);
			linkProtection.setIsGroup("true");
			linkProtection.setLinkId(linkId);

			alLinkProtection.add(linkProtection);
		}

		return alLinkProtection;
	}

	public ActionForward execute(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) {

		HttpSession session = request.getSession(false);

		if (session != null && session.getAttribute("username") != null) {

			String linkId = request.getParameter("linkId");
			ArrayList alLinkProtection = GetUserRightList(linkId);

			LinkService linkService = SpringContext.getBean(LinkService.class);
			Link link = linkService.getLink(Long.valueOf(linkId));
			request.setAttribute("linkName", link.getName());
			request.setAttribute("alLinkProtection", alLinkProtection);
			request.setAttribute("linkId", linkId);

			return mapping.findForward("showLinkProtection");
		} else {
			return mapping.findForward("disconnect");
		}
	}

}
