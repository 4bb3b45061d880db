/*
 * Removes five per-process-type rights of a user or group and shows the updated protection list.
 * For the process type in procTypeId it deletes the view, create, delete, stats and history
 * rights. It then calls clearRightsTree for the subject and reloads the list through
 * ProcessProtectionAction.
 */
package com.talrarex.struts.action;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.talrarex.util.Tools;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeleteProcessProtectionAction extends Action
{
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		HttpSession session = request.getSession(false);
		// Without a session or username nothing is deleted and the disconnect forward is returned.
		if (session != null && session.getAttribute("username") != null)
		{
			String procTypeId = request.getParameter("procTypeId");
			String userId = request.getParameter("userId");
			userId = Tools.decodeJavaUTF8String(userId);
			String isGroup = request.getParameter("isGroup");
			// Only a case-insensitive "true" in isGroup marks the subject as a group; null or
			// other text gives false.
			boolean bGroup = new Boolean(isGroup).booleanValue();
			
			// The five paths differ only in the action node below processes, and each is deleted
			// with the same decoded userId and group flag.
			Authorization.deleteRight(RightTreeBuilder.builder().system().workflow().processes().view().custom(procTypeId).build(),userId, bGroup);
			Authorization.deleteRight(RightTreeBuilder.builder().system().workflow().processes().create().custom(procTypeId).build(),userId, bGroup);
			Authorization.deleteRight(RightTreeBuilder.builder().system().workflow().processes().delete().custom(procTypeId).build(),userId, bGroup);
			Authorization.deleteRight(RightTreeBuilder.builder().system().workflow().processes().stats().custom(procTypeId).build(),userId, bGroup);
			Authorization.deleteRight(RightTreeBuilder.builder().system().workflow().processes().history().custom(procTypeId).build(),userId, bGroup);
			
			// clearRightsTree runs once, after all five deletions, for the decoded userId.
			Authorization.clearRightsTree(userId);
			
			ProcessProtectionAction processProtectionAction = new ProcessProtectionAction();
			// The list for procTypeId is read after the deletions, so it reflects them.
			ArrayList alProcessProtection = processProtectionAction.GetUserRightList(procTypeId);
			request.setAttribute("alProcessProtection", alProcessProtection);
			
			request.setAttribute("auditSuccess", true);
			request.setAttribute("message", MessageHelper.getMessage("Uprawnienie_zostalo_usuniete"));
			request.setAttribute("messageType", "success");
			return mapping.findForward("showNewProcessProtections");
		}
		else
			return mapping.findForward("disconnect");
	}
}
