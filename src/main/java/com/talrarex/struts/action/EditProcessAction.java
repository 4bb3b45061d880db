/*
 * Shows the detail page for one workflow process definition. execute looks the process up by id
 * and package id, then falls back to the id alone. From the result it builds a ProcesType with a
 * translated name and description plus access level, author and version taken from the process
 * header. When no process is found it returns null instead of a forward. Otherwise it lists each
 * process activity as an ActivityVariable and sets the request attributes the details page reads,
 * including whether a preview is available.
 */
package com.talrarex.struts.action;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.struts.form.EmailNotificationForm;
import com.talrarex.util.ActivityVariable;
import com.talrarex.util.ProcesType;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.bpmn.BPMNController;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.xpdl.elements.Activities;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class EditProcessAction extends Action
{
	public static Logger log = Logger.getLogger(EditProcessAction.class);

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws BaseException
	{
		log.info("******************************EditProcessAction********************");
		// Translations use the locale taken from the request.
		I18Nxpdl oMessage = new I18Nxpdl(request);
		boolean bAdd = false;
		// The form is not read here; it is passed back to the page unchanged as a request
		// attribute.
		EmailNotificationForm oEmailNotificationForm = (EmailNotificationForm) form;

		String procTypeId = request.getParameter("procTypeId");

		String processPackageId = request.getParameter("processPackageId");

		ProcesType oProcType = null;
		// The first lookup is scoped to the given package; the second ignores the package.
		WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(procTypeId, processPackageId);
		if(wp == null)
			wp = SharkFunctions.getWorkflowProcessByDefId(procTypeId);
		if (wp != null)
		{	
			// The translation keys use the package id from the request even when the fallback
			// lookup found the process.
			String sProcDescr = oMessage.getString(XpdlKey.forPackage(processPackageId).forProcess(wp.getId()).getKeyDesc());
			String sAccessLevel = wp.getAccessLevel();
			String sAuthor = wp.getRedefinableHeader().getAuthor();
			String sProcVersion = wp.getRedefinableHeader().getVersion();
			String sProcName = oMessage.getString(XpdlKey.forPackage(processPackageId).forProcess(wp.getId()).getKey());
			oProcType = new ProcesType(sProcName,procTypeId);
			oProcType.setSDescription(sProcDescr);
			oProcType.setSAccessLevel(sAccessLevel);
			oProcType.setSAuthor(sAuthor);
			oProcType.setSVersion(sProcVersion);
			oProcType.setSPackageId(processPackageId);
			request.setAttribute("process", oProcType);
			request.setAttribute("procTypeId", procTypeId);
		}else{
			// No forward is returned, so nothing is shown through a mapping.
			return null;
		}
		
		ArrayList<ActivityVariable> alActicities = new ArrayList<ActivityVariable>();
		Activities activities = wp.getActivities();
		for(int i=0; i<activities.size();i++){
			Activity oActivity = (Activity) activities.get(i);
			// Activities carry their raw XPDL name, unlike the process name above, which is
			// translated.
			ActivityVariable oActVar = new ActivityVariable(oActivity.getId(), oActivity.getName(), "", true);
			oActVar.setSDescription(oActivity.getDescription());
			oActVar.setSProcessId(procTypeId);
			alActicities.add(oActVar);
		}
		
		// The image name is simply the process id.
		String sImageName = wp.getId();

		request.setAttribute("emailNotificationForm", oEmailNotificationForm);
		request.setAttribute("alActicities", alActicities);
		request.setAttribute("imageName",sImageName);
		request.setAttribute("defaultTab", "processes");
                request.setAttribute("process", oProcType);
                request.setAttribute("processDefId", procTypeId);
                request.setAttribute("processPreviewAvailable", BPMNController.isProcessPreviewAvailable());
                request.setAttribute("actionName", "ShowProcessPreview");
		return mapping.findForward("showProcessesDetails");
	}
}
