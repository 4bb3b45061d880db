/*
 * Builds the display list of a process definition's data fields. It finds the XPDL package that
 * holds the definition and walks the process's data fields in their order. Each name is translated
 * for the current request locale, and a display type is resolved through the VariableTypeResolver.
 * An unknown definition yields an empty list.
 */
package com.valdador.pwfl.administration.processVariables;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.core.type.ArrayType;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.support.JsonTypeBase;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.workflow.variable.VariableTypeResolver;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

@Service("processVariablesService")
public class ProcessVariablesServiceImpl implements ProcessVariablesService {

	@Autowired
	private VariableTypeResolver variableTypeResolver;

	@Override
	public List<ProcessVariableDto> getProcessVariables(String processDefId) {
		List<ProcessVariableDto> variables = new ArrayList<>();
		Package pack = XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(processDefId);
		// A missing package and a package without this process both end in the empty list below.
		WorkflowProcess process = pack == null ? null : pack.getWorkflowProcess(processDefId);
		if (process == null) {
			return variables;
		}
		I18Nxpdl translator = new I18Nxpdl(LocaleContextHolder.getLocale());
		for (DataField dataField : process.getDataFields().toElements()) {
			// The translation key is built from the package, process and data field ids. When no
			// translation exists, the XPDL name is used, or the field id if that name is blank.
			String key = XpdlKey.forPackage(pack.getId()).forProcess(processDefId).forDataField(dataField.getId()).getKey();
			String name = translator.getStringWithDefault(key, StringUtils.defaultIfBlank(dataField.getName(), dataField.getId()));
			// An array is shown with the type of its elements
			Type<?> type = variableTypeResolver.guessType(dataField);
			boolean isArray = type instanceof ArrayType;
			Type<?> shownType = isArray ? ((ArrayType<?>) type).getElementType() : type;
			// JSON types supply their own translation key, while other types use their name;
			// MessageHelper then looks the key up.
			String typeKey = shownType instanceof JsonTypeBase ? ((JsonTypeBase<?>) shownType).translationKey() : shownType.name();
			variables.add(new ProcessVariableDto(dataField.getId(), name, MessageHelper.getOptionalMessage(typeKey), isArray));
		}
		return variables;
	}
}
