/*
 * Removes a user's or group's protection on a document class for an administrator. The steps are:
 * delete the matching right from the rights tree, delete the stored protection, reload the
 * protection list for the view, and clear the rights tree of that user or group. protectionSource
 * defaults to "standardProtection" when it is missing or empty, and it is passed both to the list
 * reload and back to the view.
 */
package com.talrarex.struts.action;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.talrarex.util.DocClassProtection;
import com.talrarex.util.DocClassProtectorUtils;
import com.talrarex.util.Tools;
import com.valdador.pwfl.archive.DocumentProtectionService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeleteDocClassProtectionAction extends Action{

	public static Logger log = Logger.getLogger(DeleteDocClassProtectionAction.class);
	
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	{
		log.info("******************************DeleteDocClassProtectionAction********************");
		HttpSession session = request.getSession(false);
		// No session or no user name leads to disconnect; a logged-in user who is not an admin
		// goes to welcome.
		if (session == null || session.getAttribute("username") == null) {
			return mapping.findForward("disconnect");
		}
		if (!Authorization.checkIsUserAdmin((String) session.getAttribute("username"))) {
			return mapping.findForward("welcome");
		}
		DocumentProtectionService documentProtectionService = SpringContext.getBean(DocumentProtectionService.class);
		String docclassId = request.getParameter("docclassId");
		String protectionSource = StringUtils.defaultIfEmpty(request.getParameter("protectionSource"), "standardProtection");
		
		String userId = request.getParameter("userName");
		// The userName parameter holds the user or group id and is decoded before every use below.
		userId = Tools.decodeJavaUTF8String(userId);
		// Boolean.parseBoolean is true only for "true", ignoring case, so a missing parameter
		// means a user.
		boolean isGroup = Boolean.parseBoolean(request.getParameter("isGroup"));

		// The right path is system, archive, docClasses, then the docclass id.
		Authorization.deleteRight(RightTreeBuilder.builder().system().archive().docClasses().custom(docclassId).build(),userId,isGroup);
		
		// A missing or non-numeric docclassId throws here, after the right above has already been
		// deleted.
		documentProtectionService.deleteDocumentClassProtection(userId, isGroup, Long.valueOf(docclassId));
		ArrayList<DocClassProtection> docClassProtections = DocClassProtectorUtils.getUserRightList(request, docclassId, protectionSource);
		request.setAttribute("alDocClassProtection",docClassProtections);
		
		// Runs after both deletions have completed.
		Authorization.clearRightsTree(userId);
		
		String message = MessageHelper.getMessage("Pomyslnie_usunieto_uprawnienia_do_klasy_dokumentow");
		request.setAttribute("messageType", "success");
		// Set without a condition, because any failure earlier in execute throws instead of
		// reaching this point.
		request.setAttribute("auditSuccess",true);
		request.setAttribute("message", message);
		request.setAttribute("protectionSource", protectionSource);
		
		return mapping.findForward("showNewDocClassProtections");
	}
}
