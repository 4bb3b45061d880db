package com.talrarex.util.workflowData;

import com.talrarex.util.SharkFunctions;

import java.util.LinkedHashMap;
import java.util.Map;

import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Reads data of process definitions from their XPDL.
 */
public class ProcessData {

	/**
	 * Variable id to variable name of the process definition (its own and its package's variables); empty when the
	 * definition is not loaded.
	 */
	public Map<String, Object> getProcessVariableIdNameMap(String processDefId) {
		Map<String, Object> variables = new LinkedHashMap<>();
		WorkflowProcess workflowProcess = SharkFunctions.getWorkflowProcessByDefId(processDefId);
		if (workflowProcess == null) {
			return variables;
		}
		for (Map.Entry<String, DataField> variable : workflowProcess.getAllVariables().entrySet()) {
			variables.put(variable.getKey(), variable.getValue().getName());
		}
		return variables;
	}
}
