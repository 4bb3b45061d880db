/*
 * Adds a link record on behalf of an administrator. It checks the session user for full
 * "system.admin" rights and builds a LinkTable from the form's name and description. It stores the
 * record through DBManagement, reloads the link list through LinksAction, and sets audit and
 * message attributes before forwarding to "showNewLinks". Any caller without a session, a username
 * or full rights goes to "welcome".
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.LinkTable;
import com.talrarex.struts.form.AddLinkForm;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddLinkAction extends Action {
    
	private static final Logger log = LoggerFactory.getLogger(AddLinkAction.class);

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
            AddLinkForm addLinkForm = (AddLinkForm) form;
			
            // Passing false means no session is created for anonymous callers.
            HttpSession session = request.getSession(false);
			if (session == null || session.getAttribute("username") == null)
                return mapping.findForward("welcome");

            String sUserName = (String) session.getAttribute("username");

            int rights = Authorization.checkRight("system.admin", sUserName, false, false);
            // Only FULL passes, and any lesser level returns before the database is touched.
            if (rights != Authorization.FULL) {
                log.debug("Nie mo\u017cna doda\u0107 zestawu z powodu braku uprawnie\u0144");
                return mapping.findForward("welcome");
            }

            LinkTable linkTable = new LinkTable(addLinkForm.getLinkName(), addLinkForm.getLinkDescr());
            
            DBManagement dbm = new DBManagement();
            // The new id feeds only the audit parameter, so id 42 gives "linkId=42".
            long lId = dbm.addLink(linkTable);
            
            LinksAction linksAction = new LinksAction();
            // The list is read after the insert, so it already contains the new link.
            ArrayList alLinks = linksAction.GetLinks(request, sUserName);
            request.setAttribute("alLinks", alLinks);
            
            request.setAttribute("auditSuccess", true);
            request.setAttribute("auditExtraParam", "linkId=" + lId);
            request.setAttribute("message", MessageHelper.getMessage("Zestaw_zostal_dodany"));
            request.setAttribute("messageType","success");
            // Echoes the raw parameter, which is null when the request omits it.
            request.setAttribute("continueAdd", request.getParameter("continueAdd"));
			return mapping.findForward("showNewLinks");
    }
}
