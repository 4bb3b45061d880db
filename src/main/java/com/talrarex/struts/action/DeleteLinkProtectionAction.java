/*
 * Removes a user's or group's custom right on one link and shows the updated protection list. The
 * subject comes from userId, decoded by Tools.decodeJavaUTF8String, and isGroup decides whether it
 * is a group. The right path is built under the archive links node with linkId as the custom
 * element.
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

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeleteLinkProtectionAction extends Action {
	
	public static Logger log = Logger.getLogger(DeleteLinkProtectionAction.class);
	
	public ActionForward execute(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
	{		
		log.info("******************************DeleteLinkProtectionAction********************");
		
		HttpSession session=request.getSession( false );
        if(session == null || session.getAttribute("username") == null){
            // Unlike the link, connection and index delete actions, this one sends a missing
            // session to the disconnect forward.
            return mapping.findForward("disconnect");
        }
		
		String linkId = request.getParameter("linkId");	
		String userId = request.getParameter("userId");
		userId = Tools.decodeJavaUTF8String(userId);				
		String isGroup = request.getParameter("isGroup");
		// new Boolean(String) is true only for "true" in any letter case; null or any other text
		// gives false, so a missing isGroup means a single user.
		boolean bGroup = new Boolean(isGroup).booleanValue();
		
		Authorization.deleteRight(RightTreeBuilder.builder().system().archive().links().custom(linkId).build(), userId, bGroup);
		
		LinkProtectionAction linkProtectionAction = new LinkProtectionAction();
		// The list is read after deleteRight, so it no longer holds the removed entry.
		ArrayList alLinkProtection = linkProtectionAction.GetUserRightList(linkId);
			
		request.setAttribute("alLinkProtection", alLinkProtection);
		
		request.setAttribute("auditSuccess", true);
		request.setAttribute("message", MessageHelper.getMessage("Uprawnienie_zostalo_usuniete"));
		request.setAttribute("messageType", "success");			
		
		return mapping.findForward("showNewLinkProtections");		
	}
}
