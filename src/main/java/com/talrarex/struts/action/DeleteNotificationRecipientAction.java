/*
 * Deletes one recipient of a notification definition and reloads that notification's recipient
 * list for the showNewNotificationRecipient view. Without a session user the request goes to
 * disconnect.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeleteNotificationRecipientAction extends Action{
	
	public static Logger log=Logger.getLogger(DeleteNotificationRecipientAction.class);
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		log.info("****************************** DeleteNotificationRecipientAction *********************************");
		
		try
		{
			HttpSession oSession = request.getSession(false);
			if (oSession == null || oSession.getAttribute("username") == null)
			{
				return mapping.findForward("disconnect");
			}
			

			String notificationDefId = request.getParameter("notificationDefId");
			
			String notificationRecipientId = request.getParameter("notificationRecipientId");
			
			try
			{
				DBManagement dbManagement = new DBManagement();
				
				dbManagement.deleteNotificationRecipientById(notificationRecipientId);
				
				
			}
			catch(Exception e)
			{
				log.error(e.getMessage(),e);
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				// A failed delete answers with HTTP 500. Returning null tells Struts the response
				// is already complete, so no forward follows.
				return null;
			}
			
			

				request.setAttribute("alNotificationRecipientInfo",EditNotificationAction.getNotificationRecipientInfo(notificationDefId));
				
			

			

		}
		catch(Exception e)
		{
			// Errors while reloading the list are only logged, and the normal forward is still
			// returned.
			log.error(e.getMessage(),e);
		}
		
		return mapping.findForward("showNewNotificationRecipient");
	}

}
