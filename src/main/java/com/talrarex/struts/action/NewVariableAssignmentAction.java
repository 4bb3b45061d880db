/*
 * Lists the workflow variables of one process definition for the variable assignment screen. The
 * procTypeId parameter is resolved to its XPDL package through XpdlPackageManager. The process is
 * found in that package, and each of its data fields is wrapped in a VariableDto.
 */
package com.talrarex.struts.action;

import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.workflow.activity.transfer.replacement.process.dto.VariableDto;

import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class NewVariableAssignmentAction extends Action {
	public static Logger log = Logger.getLogger(NewVariableAssignmentAction.class);
	private XpdlPackageManager xpdlPackageManager = XpdlPackageManager.getInstance();

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

        String processDefId = request.getParameter("procTypeId");
 	    // Any failure along the lookup chain is only logged. The page is still shown without a
 	    // "variables" attribute but with processDefId set.
 	    try {
            request.setAttribute("variables", getVariables(processDefId));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        request.setAttribute("processDefId", processDefId);
		return mapping.findForward("showNewVariableAssignment");
	}

    /**
     * Keeps the order of the process's data-field elements, and an empty data-field list gives an
     * empty list.
     */
    public List<VariableDto> getVariables(final String processDefId) {
        return getDataFields(processDefId)
                .stream()
                .map(VariableDto::new)
                .collect(Collectors.toList());
    }

    private List<DataField> getDataFields(String processDefId) {
        return getWorkflowProcess(processDefId).getDataFields().toElements();
    }

    private WorkflowProcess getWorkflowProcess(String processDefId) {
        // The package is found from the process definition id, so the same id serves both lookups.
        String packageId = xpdlPackageManager.getPackageIdByProcessDefinitionId(processDefId);
        org.enhydra.shark.xpdl.elements.Package pack = xpdlPackageManager.getPackage(packageId);
        return pack.getWorkflowProcess(processDefId);
    }
}
