/*
 * Adds an activity to a notification's list of process activities, then returns the page that
 * shows that list. Only a request whose session holds "username" gets past the check; others go to
 * "disconnect". With all three parameters present, it scans the notification's stored rows,
 * deletes rows that have no activity and inserts a new row only when no row matches both process
 * and activity.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.notifications.NotificationProcActTable;
import com.talrarex.util.Tools;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AddNotificationActivityAction extends Action 
{
	private final static Logger	LOG = Logger.getLogger(AddNotificationActivityAction.class);
	
	public ActionForward execute(ActionMapping mapping, 
								 ActionForm form, 
								 HttpServletRequest request, 
								 HttpServletResponse response) 
	{
		LOG.trace("****************************** AddNotificationActivity ******************************");
		
		try
		{
			// Passing false means no new session is made, so an expired login reaches the
			// disconnect forward.
			HttpSession session = request.getSession(false);
			
			// admin session validation
			if(session == null || session.getAttribute("username") == null) 
			{
				return mapping.findForward("disconnect");
			}
			
			String procDefId = request.getParameter("procDefId");
			String notificationDefId = request.getParameter("id");
			String activityDefId = request.getParameter("activity");
			
			if((procDefId != null) && (notificationDefId != null) && (activityDefId != null))
			{			
				boolean activityExists = false;
				DBManagement dbManagement = new DBManagement();
				
				ArrayList<NotificationProcActTable> alNotificationProcActTable = dbManagement.getNotificationProcActByNotificationDefId(notificationDefId);
				
				for(NotificationProcActTable notificationProcActTable: alNotificationProcActTable)
				{
					// Rows with an empty activity are deleted as the scan meets them. Rows after a
					// match are not visited because of the break below.
					if(Tools.isNullOrEmpty(notificationProcActTable.getActivityDefId()))
					{
						dbManagement.deleteNotificationProcActById(String.valueOf(notificationProcActTable.getId()));
					}
					else
					{
						if((notificationProcActTable.getProcessDefId().compareTo(procDefId) == 0) && (notificationProcActTable.getActivityDefId().compareTo(activityDefId) == 0))
						{
							activityExists = true;
							break;
						}
					}
				}
				
				// Skipping the insert on a match keeps a repeated request from adding a second
				// identical row.
				if(!activityExists)
				{
					dbManagement.addNotificationProcAct(new NotificationProcActTable(notificationDefId,
																					 procDefId,
																					 activityDefId));
				}				
			}
					
			// This also runs when a parameter is missing, so the page still gets the current list,
			// with notificationDefId possibly null.
			request.setAttribute("alNotificationActivityInfo", EditNotificationAction.getNotificationActivityInfo(notificationDefId, session));
		}
		catch(Exception e)
		{
			// A failure is only logged, and the same forward below is still returned.
			LOG.error(e.getMessage(), e);
		}
		
		return mapping.findForward("showNewNotificationActivity");
	}		
}
