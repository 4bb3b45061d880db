/*
 * Builds the JSON that describes a task form, either for a running task (build) or for an activity
 * of a package being designed (buildPreview). Both put ids and flags into an ordered map, add the
 * field list from fields and the buttons, and serialize the map with one shared ObjectMapper.
 * fields turns the activity's VariableToProcess extended attributes into field maps through field,
 * which takes each value from the context before the variable's initial value. Any failure is
 * rethrown as an IllegalStateException that names the activity.
 */
package com.valdador.pwfl.workflow.form;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.XpdlPackageUtils;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.form.action.ActionUIFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.AdminMisc;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Builds the description of a task form (JSON, given to the page as "valdadorForm"): the ids of
 * the task, the fields with their values (the variables the activity shows, edits or hides) and
 * the buttons. In the history the form is read only and has no buttons.
 */
@Service
public class FormBuilderService {

	private static final Logger log = LoggerFactory.getLogger(FormBuilderService.class);

	/**
	 * One mapper serves all calls; it is never reconfigured after creation, so sharing it across
	 * threads is allowed by Jackson.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * These attribute names mark the variables an activity shows; the part after the underscore,
	 * lower-cased, becomes the field mode, e.g. "VariableToProcess_UPDATE" gives "update".
	 */
	private static final String VIEW = "VariableToProcess_VIEW";
	private static final String UPDATE = "VariableToProcess_UPDATE";
	private static final String HIDDEN = "VariableToProcess_HIDDEN";

	/** Accepting the task, and saving it without accepting. */
	private static final List<String> BUTTONS = Arrays.asList("accept", "save");

	@Autowired
	private ActivityService activityService;

	public String build(String processId, String activityId, String username, String sessionId,
			ActionUIFragment fragment, String processRightKey, Long viewId, String source) {
		try {
			// Shark maps the running process and activity instance ids to their definition ids,
			// which are needed to find the activity in the XPDL package.
			AdminMisc adminMisc = Shark.getInstance().getAdminInterface().getAdminMisc();
			String processDefId = adminMisc.getProcessDefinitionId(processId);
			String activityDefId = adminMisc.getActivityDefinitionId(processId, activityId);
			org.enhydra.shark.xpdl.elements.Package pack = XpdlPackageManager.getInstance().getPackageByProcessId(processId);
			Map<String, Object> context = activityService.getActivityContext(processId, activityId);
			// Only the history fragment is read only; FORM and FORM_MOBILE get editable fields and
			// buttons.
			boolean readOnly = fragment == ActionUIFragment.HISTORY;

			// LinkedHashMap keeps insertion order, so the JSON keys come out in the order they are
			// put.
			Map<String, Object> form = new LinkedHashMap<>();
			form.put("processId", processId);
			form.put("activityId", activityId);
			form.put("processDefId", processDefId);
			form.put("activityDefId", activityDefId);
			form.put("packageId", pack.getId());
			form.put("username", username);
			form.put("uiFragment", fragment.name());
			form.put("processRightKey", processRightKey);
			form.put("viewId", viewId);
			form.put("acceptanceSource", source);
			form.put("readOnly", readOnly);
			form.put("fields", fields(pack.getWorkflowProcess(processDefId), activityDefId, context, readOnly));
			form.put("buttons", readOnly ? Collections.emptyList() : BUTTONS);
			return MAPPER.writeValueAsString(form);
		} catch (Exception e) {
			throw new IllegalStateException("The form of activity " + activityId + " cannot be built", e);
		}
	}

	/**
	 * The form of an activity of a package being designed (XPDL text), with the values of the
	 * given context (JSON object); nothing of a running process is read.
	 */
	public String buildPreview(String processDefId, String activityDefId, String contextJson, String xpdl,
			String formTemplate, String userName, boolean showButtons, String numberfieldEmptyValue) {
		try {
			org.enhydra.shark.xpdl.elements.Package pack = XpdlPackageUtils.parseXpdlToPackage(xpdl);
			// A context that cannot be parsed is only logged, so the preview still renders with
			// each field's initial value.
			Map<String, Object> context = new LinkedHashMap<>();
			if (StringUtils.isNotBlank(contextJson)) {
				try {
					context.putAll(MAPPER.readValue(contextJson, new TypeReference<Map<String, Object>>() {
					}));
				} catch (Exception e) {
					log.warn("The context of the form preview is not a JSON object: {}", e.getMessage());
				}
			}
			Map<String, Object> form = new LinkedHashMap<>();
			form.put("processDefId", processDefId);
			form.put("activityDefId", activityDefId);
			form.put("packageId", pack.getId());
			form.put("username", userName);
			form.put("preview", true);
			form.put("formTemplate", formTemplate);
			form.put("numberfieldEmptyValue", numberfieldEmptyValue);
			form.put("readOnly", false);
			form.put("fields", fields(pack.getWorkflowProcess(processDefId), activityDefId, context, false));
			// Buttons follow showButtons alone here, as a preview is never read only.
			form.put("buttons", showButtons ? BUTTONS : Collections.emptyList());
			return MAPPER.writeValueAsString(form);
		} catch (Exception e) {
			throw new IllegalStateException("The preview of activity " + activityDefId + " cannot be built", e);
		}
	}

	/**
	 * The variables the activity declares (to view, update or keep hidden), in their order; an
	 * activity that declares none shows every variable of the process read only.
	 */
	private List<Map<String, Object>> fields(WorkflowProcess process, String activityDefId, Map<String, Object> context,
			boolean readOnly) {
		List<Map<String, Object>> fields = new ArrayList<>();
		// An unknown process definition yields a form without fields rather than an error.
		if (process == null) {
			return fields;
		}
		Activity activity = process.getActivity(activityDefId);
		ExtendedAttributes attributes = activity == null ? null : activity.getExtendedAttributes();
		boolean declared = false;
		if (attributes != null) {
			// Attributes are scanned in declared order, so fields keep that order; mode names
			// match without regard to case.
			for (ExtendedAttribute attribute : attributes.toElements()) {
				String mode = attribute.getName();
				if (VIEW.equalsIgnoreCase(mode) || UPDATE.equalsIgnoreCase(mode) || HIDDEN.equalsIgnoreCase(mode)) {
					// declared is set even when no data field has the given name, so such an
					// attribute adds no field but still suppresses the show-all fallback below.
					declared = true;
					DataField field = process.getDataField(attribute.getVValue());
					if (field != null) {
						fields.add(field(field, context, mode.substring(mode.indexOf('_') + 1).toLowerCase(), readOnly));
					}
				}
			}
		}
		// Without any VariableToProcess attribute every variable of the process is listed, always
		// in view mode, even outside the history.
		if (!declared) {
			for (DataField field : process.getAllVariables().values()) {
				fields.add(field(field, context, "view", true));
			}
		}
		return fields;
	}

	private static Map<String, Object> field(DataField dataField, Map<String, Object> context, String mode,
			boolean readOnly) {
		Map<String, Object> field = new LinkedHashMap<>();
		field.put("id", dataField.getId());
		field.put("name", StringUtils.defaultIfBlank(dataField.getName(), dataField.getId()));
		field.put("description", dataField.getDescription());
		// In a read-only form both view and update become view, while hidden stays hidden.
		field.put("mode", readOnly && !"hidden".equals(mode) ? "view" : mode);
		// containsKey is used, not a null check, so a variable present in the context with a null
		// value gives null instead of its initial value.
		field.put("value", context.containsKey(dataField.getId()) ? context.get(dataField.getId()) : dataField.getInitialValue());
		ExtendedAttributes attributes = dataField.getExtendedAttributes();
		if (attributes != null) {
			// Only these six attributes are copied, under lower-case keys (REG_EXPRESSION becomes
			// "reg_expression"); an absent attribute leaves no key.
			for (String name : Arrays.asList("EXTYPE", "SUBTYPE", "VALUES", "REQUIREMENT", "REG_EXPRESSION", "READONLY")) {
				if (attributes.containsElement(name)) {
					field.put(name.toLowerCase(), attributes.getFirstExtendedAttributeForName(name).getVValue());
				}
			}
		}
		return field;
	}
}
