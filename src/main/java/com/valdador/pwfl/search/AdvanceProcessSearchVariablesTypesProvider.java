/*
 * Looks up the XPDL types of those search form variables that are data fields of the chosen
 * process definition, filling three maps keyed by variable name. The definition id is the first
 * non-blank value of a variable named "procDefId"; without one, or when SharkFunctions finds no
 * process for it, all three maps stay empty.
 */
package com.valdador.pwfl.search;

import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.SharkFunctions;

import java.util.HashMap;
import java.util.List;

import lombok.Getter;
import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.stereotype.Component;

/**
 * The XPDL types of the process variables of a search form: basic type, SUBTYPE and EXTYPE attributes, read from
 * the definition named by the form's "procDefId" variable.
 */
@Component
public class AdvanceProcessSearchVariablesTypesProvider {

	@Getter
	public static class VariablesTypes {
		/**
		 * Each map is keyed by variable name; this one holds the basic type of the data field.
		 */
		private final HashMap<String, String> typeVariables = new HashMap<>();
		private final HashMap<String, String> subTypeVariables = new HashMap<>();
		private final HashMap<String, String> extendedTypeVariables = new HashMap<>();
	}

	public VariablesTypes getTypesForAdvanceSearchVariables(List<AdvanceVariableForm> variables) {
		VariablesTypes types = new VariablesTypes();
		String processDefId = variables.stream()
				.filter(variable -> "procDefId".equals(variable.getName()))
				.map(AdvanceVariableForm::getValue)
				.filter(StringUtils::isNotBlank)
				.findFirst()
				.orElse(null);
		WorkflowProcess process = processDefId == null ? null : SharkFunctions.getWorkflowProcessByDefId(processDefId);
		if (process == null) {
			return types;
		}
		for (AdvanceVariableForm variable : variables) {
			// Variables without a name, or whose name is not a data field of the process, get no
			// entries in any map.
			DataField dataField = variable.getName() == null ? null : process.getDataField(variable.getName());
			if (dataField == null) {
				continue;
			}
			types.typeVariables.put(variable.getName(),
					dataField.getDataType().getDataTypes().getBasicType().getType());
			ExtendedAttributes attributes = dataField.getExtendedAttributes();
			// SUBTYPE and EXTYPE are recorded only when present, with the value of the first
			// attribute of that name; a later variable with the same name overwrites the earlier
			// entries.
			if (attributes.containsElement("SUBTYPE")) {
				ExtendedAttribute subType = attributes.getFirstExtendedAttributeForName("SUBTYPE");
				types.subTypeVariables.put(variable.getName(), subType.getVValue());
			}
			if (attributes.containsElement("EXTYPE")) {
				ExtendedAttribute exType = attributes.getFirstExtendedAttributeForName("EXTYPE");
				types.extendedTypeVariables.put(variable.getName(), exType.getVValue());
			}
		}
		return types;
	}
}
