/*
 * Removes one system right from a user or group and shows the refreshed system-protection table;
 * only administrators may do this. Missing sessions go to "disconnect" and non-admins to
 * "welcome". The right is deleted through Authorization.deleteRight. For the system node or any
 * archive subnode, the document-class condition protections of that user or group are also
 * removed. The user's rights tree is cleared in every case that reaches it, while the
 * document-search and dashboard caches are invalidated only after a successful delete.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.i18n.I18N;
import com.talrarex.util.Authorization;
import com.talrarex.util.Tools;
import com.valdador.pwfl.archive.DocumentSearchCache;
import com.valdador.pwfl.dashboard.internal.UserSystemDashboardCache;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeleteSystemProtectionAction extends Action {

	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){

	HttpSession session = request.getSession(false);
	if (session == null || session.getAttribute("username") == null) {
		return mapping.findForward("disconnect");
	}
	if (!Authorization.checkIsUserAdmin((String) session.getAttribute("username"))) {
		return mapping.findForward("welcome");
	}
	I18N oMessage= new I18N(request);
	String userId=request.getParameter("userId");
	// The userId parameter is decoded before it is used by every later call.
	userId = Tools.decodeJavaUTF8String(userId);

	String isGroup=request.getParameter("isGroup");
	String moduleId = request.getParameter("moduleId");
	boolean check = false;
	// The Boolean constructor yields true only for "true" in any case, so a missing or other value
	// means a user, not a group.
	boolean bGroup=new Boolean(isGroup);
	
	check = Authorization.deleteRight(moduleId, userId, bGroup);
	// Matches moduleIds that start, case-insensitively, with the archive node id, or that equal
	// the system root id ignoring case.
	if (moduleId != null && (moduleId.toLowerCase().startsWith(RightTreeBuilder.builder().system().archive().build())
		|| moduleId.equalsIgnoreCase(RightTreeBuilder.builder().system().build()))) {
	    DBManagement dbManagement=new DBManagement(request);
	    dbManagement.deleteDocClassConditionProtection(userId,bGroup);
	}

	// Runs whether the delete succeeded or not, so the rights tree is rebuilt on the next use.
	Authorization.clearRightsTree(userId);
	RightsAdminAction rightsAdminAction=new RightsAdminAction();
	ArrayList alSystemProtection=rightsAdminAction.GetSystemRightList();
	// On failure only an error message is set, and the caches are left untouched.
	if(check == false)
	{
		request.setAttribute("messageType", "error");
		request.setAttribute("message", oMessage.getString("Blad") );
	}
	else {
	    DocumentSearchCache searchCache = SpringContext.getBean(DocumentSearchCache.class);
        searchCache.invalidateAll();
	    SpringContext.getBean(UserSystemDashboardCache.class).invalidateForResource(userId, bGroup);
	    request.setAttribute( "auditSuccess", true );
	    request.setAttribute("message",  MessageHelper.getMessage("Uprawnienie_zostalo_usuniete"));
	    request.setAttribute("messageType","success");
	}
	request.setAttribute("alSystemProtection", alSystemProtection);

	return(mapping.findForward("showTableSystemProtection"));
	}
}
