/*
 * Answers questions about one process variable by reading its DataField from the XPDL definition
 * held by the package manager singleton. Each method repeats the lookup from process definition id
 * to package, workflow process and data field, then falls back to NORMAL, false or Types.STRING
 * when the field is absent. The id must be known to the package manager, as the chained calls
 * check neither package nor process for null.
 */
package com.valdador.pwfl.web.dto.workflow.search;

import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.search.results.AdvanceSearchVariableType;
import com.valdador.pwfl.workflow.variable.VariableTypeResolver;
import com.valdador.pwfl.workflow.variable.type.ExtAttrUtils;

import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AdvanceSearchVariableTypeResolver {

    private final XpdlPackageManager xpdlPackageManager = XpdlPackageManager.getInstance();

    /**
     * Field-injected, so the resolver must come from the Spring container for resolveVariableType
     * to reach it.
     */
    @Autowired
    private VariableTypeResolver variableTypeResolver;

    public AdvanceSearchVariableType resolveVariableExtendedType(String processDefinitionId, String variableId) {
        WorkflowProcess workflowProcess = xpdlPackageManager
                .getPackageByProcessDefinitionId(processDefinitionId)
                .getWorkflowProcess(processDefinitionId);
        DataField dataField = workflowProcess.getDataField(variableId);

        // USER only when the extended attribute EXTYPE has the value USERNAME; any other value, or
        // no such attribute, gives NORMAL.
        if (dataField != null && ExtAttrUtils.hasExtAttr(dataField.getExtendedAttributes(), "EXTYPE", "USERNAME")) {
            return AdvanceSearchVariableType.USER;
        } else
            return AdvanceSearchVariableType.NORMAL;
    }

    public boolean isTableVariable(String processDefinitionId, String variableId) {
        WorkflowProcess workflowProcess = xpdlPackageManager
                .getPackageByProcessDefinitionId(processDefinitionId)
                .getWorkflowProcess(processDefinitionId);
        DataField dataField = workflowProcess.getDataField(variableId);

        // A table variable is one whose ARRAY extended attribute equals true.
        return dataField != null && ExtAttrUtils.hasExtAttr(dataField.getExtendedAttributes(), "ARRAY", "true");
    }

    public Type<?> resolveVariableType(String processDefinitionId, String variableId) {
        WorkflowProcess workflowProcess = xpdlPackageManager
                .getPackageByProcessDefinitionId(processDefinitionId)
                .getWorkflowProcess(processDefinitionId);
        DataField dataField = workflowProcess.getDataField(variableId);
        if (dataField == null) {
            return Types.STRING;
        }
        return variableTypeResolver.guessType(dataField);
    }
}
