/*
 * Deletes a workflow process instance when the session user holds the delete right for its process
 * definition. The right is checked, the process name is read and translated for the message, and
 * the process is deleted through ProcessService. An audit record goes on the request in every
 * case: success, missing rights or failure. The outcome is stored in the session as processaction
 * and message. Afterwards it runs AdvanceProcessSearchAction with the same mapping, form, request
 * and response and returns that action's forward.
 */
package com.talrarex.struts.action;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.util.Authorization;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.audit.AuditWrapper;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.language.LanguageUtils;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.api.client.wfmodel.WfProcess;

public class DeleteProcessAction extends Action{
	
	public static Logger log=Logger.getLogger(DeleteProcessAction.class);
	
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		log.info("******************************DeleteProcessAction********************");
		HttpSession oSession = request.getSession(false);
		// These start as empty strings so the catch block can still build its message and audit
		// when a failure comes before they are filled.
		String sRealProcessName = "";		
		String sProcessName = "";
		String processDefId = "";
		String processId = "";
		
		try
		{
			
			if (oSession == null || oSession.getAttribute("username") == null)
			{
				return mapping.findForward("welcome");
			}
					
			processId = request.getParameter("ProcessId");
			String userName = (String)oSession.getAttribute("username");
			// The definition id is resolved first because the delete right is granted per process
			// definition.
			processDefId = SharkFunctions.getProcessDefId(processId);
			
			if(hasRights(processDefId, userName)) {	
				WfProcess wfProcess = SharkUtils.getExecutionAdministration().getProcess(processId);
				sProcessName = wfProcess.name();
				I18Nxpdl xpdl = new I18Nxpdl(request);
				sRealProcessName = LanguageUtils.getProcessName(xpdl, sProcessName , processDefId);
				ProcessService ps = ServiceFactory.getProcessService();
				ps.deleteProcess(processId);
				
				oSession.setAttribute("processaction", "success");
				oSession.setAttribute("message", MessageHelper.getMessage("Proces") +" "+ sRealProcessName +" "+ MessageHelper.getMessage("zostal_usuniety"));
				request.setAttribute("audit",buildAudit(true, processId, processDefId, sProcessName ,new HashMap<String, Object>()));
			}else {
				oSession.setAttribute("processaction", "error");
				oSession.setAttribute("message", MessageHelper.getMessage("Brak_uprawnien_aby_usunac_proces"));
				Map<String,Object> params = new HashMap<>();
				params.put("ERROR_MESSAGE", MessageHelper.getMessage("Brak_uprawnien_aby_usunac_proces"));
				request.setAttribute("audit",buildAudit(false, processId, processDefId, sProcessName, params));
				log.info("Nie można usunąć procesu z powodu braku uprawnień użytkownika");
			}
		}
		catch(Exception e)
		{
			log.warn("Exception:" + e.getLocalizedMessage());
			// oSession is not null here, since a null session returns before any call that can
			// throw.
			oSession.setAttribute("processaction", "error");
			oSession.setAttribute("message", MessageHelper.getMessage("Blad_usuwania_procesu") +" "+ sRealProcessName +". "
				+ MessageHelper.getMessage("Przyczyna") + ":"+ e.getLocalizedMessage()); 
			Map<String,Object> params = new HashMap<>();
			params.put("ERROR_MESSAGE", e.getLocalizedMessage());
			request.setAttribute("audit",buildAudit(false, processId, processDefId, sProcessName,params));
		}
		
		AdvanceProcessSearchAction advanceProcessSearchAction = new AdvanceProcessSearchAction();

		return advanceProcessSearchAction.execute(mapping, form, request, response);
	}
	
	/**
	 * Asks Authorization.checkRight for the delete right of this process definition under the
	 * system, workflow, processes branch, and any negative result means no right. A SQLException
	 * propagates to the catch in execute, which reports it as a delete failure.
	 */
	private boolean hasRights(String processDefId, String userName) throws SQLException {
		int userRights =  Authorization.checkRight(RightTreeBuilder.builder().system().workflow().processes().delete()
				.custom(processDefId).build(),userName,false,false);		
		if(userRights<0) {
			return false;
		}
		return true;
	}
	
	/**
	 * Adds the process id, package id, definition id and process name to the given map, and builds
	 * an AUDIT_DELETE_PROCESS record with the success flag. On the error paths the map already
	 * carries ERROR_MESSAGE.
	 */
	private AuditWrapper buildAudit(boolean success, String processId, String processDefId, String processName, Map<String,Object> params) {
		String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefId);
		params.put("processId", processId);
		params.put("package_name", packageId);
		params.put("processDefId", processDefId);
		params.put("process_name",processName);
		
		return AuditBuilder.getInstance()
			.type(AuditTypes.AUDIT_DELETE_PROCESS)
			.success(success)
			.params(params)
			.build();	
	}
}
