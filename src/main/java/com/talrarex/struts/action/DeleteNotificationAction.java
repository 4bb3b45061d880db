/*
 * Deletes one email notification definition and then rebuilds the data for the process's
 * notification page. The process definition id is read from the notification's first
 * process-activity row before the definition is deleted. That id is then used to load the workflow
 * process, its package id, its activities with translated names, its variables and its
 * notification list, and all of these go to the request. Any exception is logged, and the same
 * showProcessEmailNotification forward is returned with whatever attributes were set before the
 * failure.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.notifications.NotificationProcActTable;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.ActivityVariable;
import com.talrarex.util.NotificationInfo;
import com.talrarex.util.ProcessVariableHelper;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.xpdl.elements.Activities;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class DeleteNotificationAction extends Action{
	
	public static Logger log=Logger.getLogger(DeleteNotificationAction.class);
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{		
		try
		{
			I18Nxpdl xpdl =  new I18Nxpdl(request);
			HttpSession oSession = request.getSession(false);
			if (oSession == null || oSession.getAttribute("username") == null)
			{
				return mapping.findForward("disconnect");
			}
			
			
			String notificationDefId = request.getParameter("notificationDefId");
			
			DBManagement dbManagement = new DBManagement();
			
			// If this list is empty, get(0) below throws and the catch logs it, so nothing is
			// deleted.
			ArrayList<NotificationProcActTable> alNotificationProcActTable = dbManagement.getNotificationProcActByNotificationDefId(notificationDefId);
			
			String procTypeId = alNotificationProcActTable.get(0).getProcessDefId();
			
			dbManagement.deleteNotificationDef(notificationDefId);
			
			WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(procTypeId);
			
			String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(procTypeId);
			
			Activities activities = wp.getActivities();
			// Each entry pairs an activity id with the activity's name, translated through its
			// package, process and activity key.
			ArrayList<String[]> alActi =  new ArrayList<String[]>();
		    for (int i=0;i<activities.size();i++)
		    {
		    	Activity activityTMP = (Activity)activities.get(i);
		    	String key = XpdlKey.forPackage(packageId)
					.forProcess(procTypeId)
					.forActivity(activityTMP.getId())
					.getKey();
		    	alActi.add(new String[]{activityTMP.getId(),xpdl.getString(key)});
				
		    }
		    
		    ProcessVariableHelper processVariableHelper = new ProcessVariableHelper();
			
			ArrayList<ActivityVariable> alVars = processVariableHelper.getVariablesForProcess(procTypeId);
			
			
			ArrayList<NotificationInfo> alNotificationInfo = ProcessEmailNotificatonAction.getNotificationInfo(packageId, procTypeId, wp);
			
			request.setAttribute("alNotificationInfo", alNotificationInfo);
			request.setAttribute("procTypeId",procTypeId);
			request.setAttribute("activities", alActi);
		    request.setAttribute("variables", alVars);
		    // Reached only when every step above succeeded.
		    request.setAttribute("auditSuccess", true);
			
			
		}
		catch(Exception e)
		{
			log.error(e.getMessage(),e);
		}
		
		return mapping.findForward("showProcessEmailNotification"); 
	}

}
