/*
 * Looks up the XPDL package that holds the process id and turns each data field of that process
 * into a search-form definition. Names are translated for the request's locale. No package or no
 * matching process gives an empty list.
 */
package com.valdador.pwfl.process.variables;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.web.search.model.SearchFormVariableDefinitionDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

/**
 * The variable definitions of a process definition for search forms: XPDL basic type, SUBTYPE, and the values of a
 * combo variable (extended attribute VALUES, one a line; a value written as <...> is no list).
 */
@Service
public class ProcessVariableService {

	public List<SearchFormVariableDefinitionDto> getVariablesForProcessDefinition(String processDefId) {
		List<SearchFormVariableDefinitionDto> definitions = new ArrayList<>();
		Package pack = XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(processDefId);
		WorkflowProcess process = pack == null ? null : pack.getWorkflowProcess(processDefId);
		if (process == null) {
			return definitions;
		}
		I18Nxpdl translator = new I18Nxpdl(LocaleContextHolder.getLocale());
		for (DataField dataField : process.getDataFields().toElements()) {
			SearchFormVariableDefinitionDto definition = new SearchFormVariableDefinitionDto();
			definition.setId(dataField.getId());
			// The translation key is built from package, process and field ids; without a
			// translation the XPDL name is used, or the field id when that name is blank.
			String key = XpdlKey.forPackage(pack.getId()).forProcess(processDefId).forDataField(dataField.getId()).getKey();
			definition.setName(translator.getStringWithDefault(key, StringUtils.defaultIfBlank(dataField.getName(), dataField.getId())));
			definition.setRawType(dataField.getDataType().getDataTypes().getBasicType().getType());
			ExtendedAttributes attributes = dataField.getExtendedAttributes();
			if (attributes.containsElement("SUBTYPE")) {
				definition.setRawSubType(attributes.getFirstExtendedAttributeForName("SUBTYPE").getVValue());
			}
			if (attributes.containsElement("VALUES")) {
				// A missing VALUES text becomes an empty string, so the checks below never see
				// null.
				String values = StringUtils.defaultString(attributes.getFirstExtendedAttributeForName("VALUES").getVValue());
				// VALUES "<query>" is skipped and the field keeps its plain type; "A\n B \n\nC"
				// gives the combo values A, B and C, since lines are trimmed and empty ones
				// dropped.
				if (!(values.startsWith("<") && values.endsWith(">"))) {
					definition.setIsComboType(true);
					definition.setComboValues(Arrays.stream(values.split("\n")).map(String::trim)
							.filter(StringUtils::isNotEmpty).collect(Collectors.toList()));
				}
			}
			definitions.add(definition);
		}
		return definitions;
	}
}
