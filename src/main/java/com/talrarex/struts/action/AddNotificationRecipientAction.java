/*
 * Adds one recipient to an existing notification definition identified by the "id" request
 * parameter. The recipient name is checked, the excluded checkbox is turned into "true" or
 * "false", and a recipient already on the definition is not inserted again. The definition's
 * recipient list is then reloaded through EditNotificationAction and the request forwards to
 * "showNewNotificationRecipient".
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.notifications.NotificationRecipientTable;
import com.talrarex.util.Tools;
import com.valdador.pwfl.i18n.MessageHelper;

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

public class AddNotificationRecipientAction extends Action 
{
	public static Logger log = Logger.getLogger(AddNotificationRecipientAction.class);
		
	public ActionForward execute(ActionMapping mapping, 
								 ActionForm form, 
								 HttpServletRequest request, 
								 HttpServletResponse response) 
	{
		log.info("****************************** AddNotificationRecipientAction *********************************");
		
		try
		{
			HttpSession session = request.getSession(false);
			
			// admin session validation
			if(session == null || session.getAttribute("username") == null) 
			{
				return mapping.findForward("disconnect");
			}
			
			String notificationDefId = request.getParameter("id");
			String recipientType = request.getParameter("recipientType");
			String recipient = request.getParameter("recipient");
			String recipientExcluded = request.getParameter("recipientExcluded");
			String messageType = "success";
			String message = "";
			boolean recipientsNameBlank = false;

			
			//Sprawdzenie wypelnienia nazwy odbiorcy
			if(StringUtils.isBlank(recipient) && !recipientType.equals("participanthigherposition") && !recipientType.equals("participant"))
			{
				messageType = "error";
				message = MessageHelper.getMessage("Prosze_uzupelnic_nastepujace_pole") + " : " + MessageHelper.getMessage("Odbiorca");
				recipientsNameBlank = true;
			}
			
			
			// A checked box may arrive as "on" or "true" in any letter case, and either becomes
			// "true". A missing parameter, an empty one or any other text, such as "off", becomes
			// "false".
			if(Tools.isNullOrEmpty(recipientExcluded) 
					|| !(recipientExcluded.compareToIgnoreCase("true") == 0 || recipientExcluded.compareToIgnoreCase("on") == 0) )
			{
				recipientExcluded = "false" ;
			}
			else
			{
				recipientExcluded = "true";
			}
			
			boolean recipientExists = false;
			NotificationRecipientTable notificationRecipientTable;
			DBManagement dbManagement = new DBManagement();
				
			ArrayList<NotificationRecipientTable> alNotificationRecipient = dbManagement.getNotificationRecipientByNotificationDefId(notificationDefId);
				
			// A recipient counts as a duplicate when both its type and its value match, with null
			// values treated as "". So a second "participant" with no value matches the first one.
			// The excluded flag is not compared.
			for(int i=0; i<alNotificationRecipient.size(); i++)
			{
				notificationRecipientTable = alNotificationRecipient.get(i);
					
				if((notificationRecipientTable.getRecipientType().compareTo(recipientType) == 0) 
				   && StringUtils.equals(StringUtils.defaultString(notificationRecipientTable.getRecipientVal()), StringUtils.defaultString(recipient)))
				{
					recipientExists = true;
				}
			}
				
			// A duplicate is skipped silently: messageType stays "success" and the message stays
			// empty.
			if(!recipientExists && !recipientsNameBlank)
			{
				notificationRecipientTable = new NotificationRecipientTable(notificationDefId,
																			recipientType,
																			recipient,
																			recipientExcluded);
					
				dbManagement.addNotificationRecipient(notificationRecipientTable);
			}				
				
			request.setAttribute("alNotificationRecipientInfo", EditNotificationAction.getNotificationRecipientInfo(notificationDefId));
			request.setAttribute("message", message);
			request.setAttribute("messageType", messageType);
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
		}
		return mapping.findForward("showNewNotificationRecipient");
	}		
}
