/*
 * Struts action that logs a marker line at info level each time it runs and forwards to the
 * mapping's "showScheduledTasks" forward, ignoring the form, request and response.
 */
package com.talrarex.struts.action.scheduledTasks;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ScheduledTasksAction extends Action {

	public static Logger log = Logger.getLogger(ScheduledTasksAction.class);
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
		log.info("****************************** ScheduledTasksAction ********************");
		return mapping.findForward("showScheduledTasks");
	}
}
