/*
 * Answers a request for the participants of a named workflow process: it reads processName,
 * fetches that process's participants from the process service and forwards them to the
 * participant list page.
 */
package com.talrarex.struts.action;

import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.assignment.WfParticipant;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class GetParticipantsAction extends Action {

	public static Logger log = Logger.getLogger(GetParticipantsAction.class);

	public ActionForward execute(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		log.info("******************************GetParticipantsAction********************");
		List <WfParticipant> participants = null;

		String processName = request.getParameter("processName");

		// The wildcard "*" skips the lookup, so the page receives a null participant list rather
		// than an empty one.
		if (processName.compareTo("*") != 0) {
			ProcessService ps = ServiceFactory.getProcessService();
			participants = ps.getParticipantsFromProcess(processName);
		}

		request.setAttribute("alParticipantList", participants);

		return mapping.findForward("showParticipants");
	}

}
