/*
 * Prepares the activity edit page for a process definition and an activity taken from request
 * parameters. It reads the three e-mail template paths stored for the activity. It turns wildcard
 * notification rows into three all-participant flags and leaves only per-user rows in the list. It
 * then looks up the workflow process to describe the activity. The form, the filtered list, the
 * activity description and the ids are set as request attributes before forwarding; when no
 * workflow process is found, null is returned instead of a forward.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.EmailNotificationTable;
import com.talrarex.struts.form.EmailNotificationForm;
import com.talrarex.util.ActivityVariable;
import com.talrarex.util.ProcesType;
import com.talrarex.util.SharkFunctions;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class EditActivityAction extends Action {

	public static Logger log = Logger.getLogger(EditActivityAction.class);
	
	public ActionForward execute(ActionMapping mapping,
		 ActionForm form,
		 HttpServletRequest request,
						 HttpServletResponse response) throws BaseException
	{
		log.info("******************************EditActivityAction********************");
		HttpSession session = request.getSession(false);
		if (session == null || session.getAttribute("username") == null) {
			return mapping.findForward("welcome");
		}
		EmailNotificationForm emailNotificationForm = (EmailNotificationForm)form;
		// A null form is replaced by a new one, so the setters below always have a target.
		if(emailNotificationForm == null)
			emailNotificationForm = new EmailNotificationForm();
		
		String activityId = request.getParameter("activityId");
		String procDefId = request.getParameter("procTypeId");
		
		DBManagement dbManager = new DBManagement();
		
		String sTemplatePathCreate = dbManager.GetProcessData(procDefId, activityId, "EmailTemplatePathCreate");
		String sTemplatePathClose = dbManager.GetProcessData(procDefId, activityId, "EmailTemplatePathClose");
		String sTemplatePathDeadline = dbManager.GetProcessData(procDefId, activityId, "EmailTemplatePathDeadline");

		emailNotificationForm.setTemplatePathCreate(sTemplatePathCreate);
		emailNotificationForm.setTemplatePathClose(sTemplatePathClose);
		emailNotificationForm.setTemplatePathDeadline(sTemplatePathDeadline);

		// All three flags start at "false" and are raised only by matching wildcard rows below.
		emailNotificationForm.setAllParticipantNotificationClose("false");
		emailNotificationForm.setAllParticipantNotificationCreate("false");
		emailNotificationForm.setAllParticipantNotificationDeadline("false");
		EmailNotificationTable emailNotification;
		
		ArrayList userEmailNotification = dbManager.GetUsersEmailNotification(procDefId, activityId);
		for(int i = 0;i<userEmailNotification.size();i++)
		{
			emailNotification = (EmailNotificationTable)userEmailNotification.get(i);
			// A user name of "*" in any case marks a notification for all participants. The
			// notification type is compared case-sensitively, so only exactly "create", "close"
			// and "deadline" set a flag.
			if(emailNotification.getSUserName().compareToIgnoreCase("*") == 0 &&
				emailNotification.getSNotificationType() != null )
			{
				if(emailNotification.getSNotificationType().compareTo("create")==0)
					emailNotificationForm.setAllParticipantNotificationCreate("true");
				if(emailNotification.getSNotificationType().compareTo("close")==0)
					emailNotificationForm.setAllParticipantNotificationClose("true");
				if(emailNotification.getSNotificationType().compareTo("deadline")==0)
					emailNotificationForm.setAllParticipantNotificationDeadline("true");
		
			}
		}
		
		// Wildcard rows are removed so the page lists only named users; stepping i back after a
		// removal keeps the element that shifted into slot i from being skipped.
		for(int i =0;i<userEmailNotification.size();i++)
		{
			if(((EmailNotificationTable)userEmailNotification.get(i)).getSUserName().compareToIgnoreCase("*") ==0)
				{
					userEmailNotification.remove(i);
					i--;
				}
		}
				
		ProcesType procType = null;
		ActivityVariable actVar = null;
		
		WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(procDefId);
		if(wp !=null)
		{
			String activityName = wp.getActivity(activityId).getName();
			String activityDescr = wp.getActivity(activityId).getDescription();
			String activityPerformer = wp.getActivity(activityId).getPerformer();
			
			actVar = new ActivityVariable(activityId, activityName, "", true);
			actVar.setProcDefId(procDefId);
			actVar.setSDescription(activityDescr);
			actVar.setSPerformer(activityPerformer);
			
			
			// The image name passed to the page is the workflow process id.
			String sImageName = wp.getId();
			request.setAttribute("emailNotificationForm",emailNotificationForm);
			request.setAttribute("userEmailNotification",userEmailNotification);
			request.setAttribute("imageName",sImageName);
			request.setAttribute("procTypeId",procDefId);
			request.setAttribute("activityId",activityId);
			request.setAttribute("activity",actVar);
		
			return mapping.findForward("showDetailActivityEdit");
		}
		else
			return null;		
	}
}
