/*
 * Deletes one link connection for a logged-in user and shows the refreshed connection list. The
 * connection is removed by the connectionId parameter. The connections of the link given by linkId
 * are then reloaded through LinkConnectionsAction and put in the request with a success message
 * before the forward.
 */
package com.talrarex.struts.action;

import com.valdador.pwfl.archive.LinkConnection;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.SpringContext;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeleteLinkConnectionAction extends Action {
			
	public static Logger log = Logger.getLogger(DeleteLinkConnectionAction.class);
	
	public ActionForward execute(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
	{		
		log.info("******************************DeleteLinkConnectionAction********************");
		
		HttpSession session=request.getSession( false );
        if(session == null || session.getAttribute("username") == null){
            return mapping.findForward("welcome");
        }
		
		String linkId = request.getParameter("linkId");	
		String connectionId = request.getParameter("connectionId");	
		
		LinkService ls = SpringContext.getBean(LinkService.class);
		// connectionId alone selects the row to delete, and linkId is used only to reload the
		// list; a missing or non-numeric connectionId makes Long.valueOf throw
		// NumberFormatException.
		ls.deleteLinkConnection(Long.valueOf(connectionId));
		
		LinkConnectionsAction linkConnectionsAction = new LinkConnectionsAction();
		List<LinkConnection> alConnections = linkConnectionsAction.getLinkConnections(request, linkId);
		request.setAttribute("alConnections", alConnections);
		
		// Here auditSuccess is a plain flag; no audit builder is used.
		request.setAttribute("auditSuccess", true);
		request.setAttribute("message", MessageHelper.getMessage("Powiazanie_zostalo_usuniete") );
		request.setAttribute("messageType", "success");
		
		return mapping.findForward("showNewLinkConnections");
	}
}
