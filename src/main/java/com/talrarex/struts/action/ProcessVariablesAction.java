/*
 * Builds the list of variables of one workflow process for the "processVariables" view. execute
 * reads the procTypeId and processPackageId parameters and passes them to getDataFields.
 * getDataFields loads that process from the XPDL package and turns each of its data fields into a
 * ProcessVariable. Each ProcessVariable carries the field id, a translated name, a translated type
 * label and an array flag.
 */
package com.talrarex.struts.action;

import com.talrarex.database.workflow.processes.ProcessVariable;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.core.type.ArrayType;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.support.JsonTypeBase;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.variable.VariableTypeResolver;

import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.context.i18n.LocaleContextHolder;

public class ProcessVariablesAction extends Action {

	/**
	 * Taken from the Spring context when the action is created, then used by getDataFields to
	 * guess each data field's type.
	 */
	private VariableTypeResolver variableTypeResolver = SpringContext.getBean(VariableTypeResolver.class);

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String processDefinitionId = request.getParameter("procTypeId");
		String packageId = request.getParameter("processPackageId");
		// Both attributes are set before forwarding so the view can read the list and the process
		// id it belongs to.
		request.setAttribute("processVariables", getDataFields(processDefinitionId, packageId));
		request.setAttribute("processDefinitionId", processDefinitionId);
		return mapping.findForward("processVariables");
	}

	private List<ProcessVariable> getDataFields(String processDefinitionId, String packageId) {
		try {
			// Names are translated for the locale bound to the current thread.
			I18Nxpdl translator = new I18Nxpdl(LocaleContextHolder.getLocale());
			WorkflowProcess workflowProcess =
					XpdlPackageManager.getInstance().getPackage(packageId).getWorkflowProcess(processDefinitionId);
			List<DataField> elements = workflowProcess.getDataFields().toElements();
			return elements.stream().map(dataField -> {
				String dataFieldId = dataField.getId();
				// The key combines package, process and data field ids, so fields with the same id
				// in different processes get separate translations.
				String translationKey =
						XpdlKey.forPackage(packageId).forProcess(processDefinitionId).forDataField(dataFieldId).getKey();
				String translatedName = translator.getStringSilent(translationKey);
				Type<?> type = variableTypeResolver.guessType(dataField);
				Boolean isArray = false;
				String typeTranslationKey;
				// JSON types give their own label key. An array takes its element type's key and
				// sets isArray. Any other type falls back to its name().
				if (type instanceof JsonTypeBase) {
					typeTranslationKey = ((JsonTypeBase) type).translationKey();
				} else if (type instanceof ArrayType) {
					isArray = true;
					Type elementType = ((ArrayType) type).getElementType();
					typeTranslationKey = ((JsonTypeBase) elementType).translationKey();
				} else {
					typeTranslationKey = type.name();
				}
				return new ProcessVariable(dataFieldId, translatedName,
						MessageHelper.getOptionalMessage(typeTranslationKey), isArray);
			}).collect(Collectors.toList());
		} catch (Throwable e) {
			throw e;
		}
	}
}
