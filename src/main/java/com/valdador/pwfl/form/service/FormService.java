/*
 * Writes submitted task-form values into a running workflow process and, on acceptance, completes
 * the activity and works out the next page. Both save and accept build the values to write through
 * buildLines. buildLines keeps only request parameters that pass isField, exist in the activity
 * context and are allowed by the activity's UPDATE/HIDDEN/VIEW attributes. accept first checks
 * that the activity can still be performed and runs the combo-box check, and only then writes.
 * acceptPreview runs just the combo-box check against a parsed or deployed package. Errors are
 * logged and reported as false or a failed acceptance, except in acceptPreview, which lets them
 * propagate.
 */
package com.valdador.pwfl.form.service;

import com.talrarex.enhydra.shark.WfActivityManager;
import com.talrarex.struts.form.VariableListForm;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.XpdlPackageUtils;
import com.valdador.pwfl.form.language.FormTranslator;
import com.valdador.pwfl.form.util.object.ActivityAcceptance;
import com.valdador.pwfl.form.util.object.ComboBoxesValidation;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.sequential.SequentialActivityService;
import com.valdador.pwfl.workflow.activity.sequential.SequentialMode;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivity;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivityCache;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialCacheKeyId;
import com.valdador.pwfl.workflow.activity.sequential.cache.activities.SequentialCacheKeyUserActivities;
import com.valdador.pwfl.workflow.activity.sequential.cache.view.SequentialCacheKeyViewId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.Shark;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Saves and accepts the form of a task: the submitted fields that are variables of the process
 * are written into it; acceptance completes the activity and tells where to go next.
 */
@Service
public class FormService {

	private static final Logger log = LoggerFactory.getLogger(FormService.class);

	/**
	 * UPDATE is both the activity attribute that marks a variable writable and the VarType put on
	 * every written line.
	 */
	private static final String UPDATE = "VariableToProcess_UPDATE";
	/**
	 * HIDDEN also marks a variable writable; VIEW only marks that the activity declares its
	 * variables, so a view-only variable is not written.
	 */
	private static final String HIDDEN = "VariableToProcess_HIDDEN";
	private static final String VIEW = "VariableToProcess_VIEW";

	/** Request parameters of the form endpoints that are not form fields. */
	private static final Set<String> NOT_FIELDS = new HashSet<>(Arrays.asList("processId", "activityId",
			"actionName", "password", "checkForm"));

	@Autowired
	private ActivityService activityService;

	@Autowired
	private SequentialActivityService sequentialActivityService;

	@Autowired
	private SequentialActivityCache sequentialActivityCache;

	@Autowired
	private FormTranslator formTranslator;

	/** Writes the form values into the process (accepting the activity for the user if nobody has). */
	public boolean save(String processId, String activityId, String userId, Map<String, String[]> parameters,
			Locale locale) {
		try {
			// Unlike accept, this passes no action name and false, and runs neither the
			// open-activity verification nor the combo-box check before writing.
			WfActivityManager manager = new WfActivityManager(activityId, processId, userId, null, false,
					buildLines(processId, activityId, parameters));
			manager.saveActivity();
			return true;
		} catch (Exception e) {
			log.error("The form of activity {} could not be saved: {}", activityId, e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Checks the combo boxes, writes the form values and completes the activity. On success the
	 * acceptance holds the page to go to: the next task of the sequence (sequential mode), the next
	 * task of the process for the user, the given redirect, or the user's default view.
	 */
	public ActivityAcceptance accept(ActivityAcceptance acceptance, String processId, String activityId,
			String actionName, String userId, String comment, Map<String, String[]> parameters,
			boolean skipConfirmations, Locale locale, String redirect, Set<String> confirmedValidators,
			String sessionId, SequentialMode sequentialMode, Long viewId) {
		try {
			// Checked before anything else, so a task that is already done or held by another user
			// is reported without validating or writing.
			if (!WfActivityManager.verifyActivity(activityId, processId)) {
				fail(acceptance, translate(locale,
						"nie_moze_wykonac_tego_zadania_gdyz_zostalo_ono_juz_wykonane_lub_jest_aktualnie_wykonywane_przez_innego_uzytkownika"));
				return acceptance;
			}
			// checkForm is forced to true, so acceptance always checks combo boxes; on failure the
			// errors, messages and error cells are copied over and nothing is written.
			ComboBoxesValidation validation = validateComboBoxes(processId, activityId, userId, parameters, true, locale);
			if (!validation.isSuccess()) {
				acceptance.setSuccess(false);
				acceptance.setAuditSuccess(false);
				acceptance.setErrors(validation.getErrors());
				acceptance.setMessages(validation.getMessages());
				acceptance.setErrorCells(validation.getErrorCells());
				return acceptance;
			}
			WfActivityManager manager = new WfActivityManager(activityId, processId, userId, actionName, true,
					buildLines(processId, activityId, parameters));
			manager.acceptActivity();
			acceptance.setSuccess(true);
			acceptance.setAuditSuccess(true);
			// The forward URL is worked out only after acceptActivity has returned, because the
			// next-task lookups depend on this activity being finished.
			acceptance.setForwardUrl(findForwardUrl(processId, activityId, userId, redirect, sessionId,
					sequentialMode, viewId));
		} catch (Exception e) {
			log.error("Activity {} could not be accepted: {}", activityId, e.getMessage(), e);
			fail(acceptance, translate(locale, "Wystapil_blad_podczas_akceptacji_zadania"));
		}
		return acceptance;
	}

	/** Leaves out the validators the client would be asked to call back. */
	public void skipValidatorCallbacks(ActivityAcceptance acceptance) {
		// Replaces the list with a new empty one rather than clearing the existing one.
		acceptance.setCallbackValidators(new ArrayList<>());
	}

	/**
	 * The acceptance of a form preview of the designer: the form is checked against the given
	 * package (XPDL text), nothing is written.
	 */
	public ActivityAcceptance acceptPreview(ActivityAcceptance acceptance, String contextMap, String xpdl,
			String processDefId, String activityDefId, String actionName, String userId, String comment,
			Map<String, String[]> parameters, boolean skipConfirmations, Locale locale,
			Set<String> confirmedValidators) throws Exception {
		// Non-blank XPDL text takes precedence; otherwise the deployed package is looked up by
		// process definition id. A missing package or process gives an IllegalArgumentException,
		// which reaches the caller.
		org.enhydra.shark.xpdl.elements.Package pack = StringUtils.isNotBlank(xpdl)
				? XpdlPackageUtils.parseXpdlToPackage(xpdl)
				: XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(processDefId);
		WorkflowProcess process = pack == null ? null : pack.getWorkflowProcess(processDefId);
		if (process == null) {
			throw new IllegalArgumentException("Unknown process definition " + processDefId);
		}
		ComboBoxesValidation validation = validateComboBoxes(process, parameters, locale);
		acceptance.setSuccess(validation.isSuccess());
		acceptance.setAuditSuccess(validation.isSuccess());
		acceptance.setErrors(validation.getErrors());
		acceptance.setMessages(validation.getMessages());
		acceptance.setErrorCells(validation.getErrorCells());
		return acceptance;
	}

	/** Every submitted value of a combo box (a variable with a fixed VALUES list) is one of its values. */
	public ComboBoxesValidation validateComboBoxes(String processId, String activityId, String userId,
			Map<String, String[]> parameters, boolean checkForm, Locale locale) {
		ComboBoxesValidation validation = new ComboBoxesValidation();
		validation.setSuccess(true);
		// With checkForm false the result is an empty success and the process is never loaded.
		if (!checkForm) {
			return validation;
		}
		try {
			return validateComboBoxes(SharkFunctions.getWorkflowProcessById(processId), parameters, locale);
		} catch (Exception e) {
			log.error("The combo boxes of activity {} could not be checked: {}", activityId, e.getMessage(), e);
			validation.setSuccess(false);
			validation.getMessages().add(translate(locale, "Wystapil_blad_podczas_akceptacji_zadania"));
			return validation;
		}
	}

	/**
	 * Only parameters that pass isField and name a data field with a fixed value list are checked;
	 * each non-empty value, trimmed, must be in the list. Example: VALUES "a\nb" and submitted
	 * ["a", " b ", "c", ""] leaves one failure for "c": success false, the key added to
	 * errorCells, "c" added under the key in errors, and one message. The key is added to
	 * errorCells once per bad value, so it can repeat.
	 */
	private ComboBoxesValidation validateComboBoxes(WorkflowProcess process, Map<String, String[]> parameters,
			Locale locale) {
		ComboBoxesValidation validation = new ComboBoxesValidation();
		validation.setSuccess(true);
		for (Map.Entry<String, String[]> parameter : parameters.entrySet()) {
			DataField field = isField(parameter.getKey()) ? process.getDataField(parameter.getKey()) : null;
			List<String> allowed = field == null ? null : comboValues(field);
			if (allowed == null) {
				continue;
			}
			for (String value : parameter.getValue()) {
				if (StringUtils.isNotEmpty(value) && !allowed.contains(value.trim())) {
					validation.setSuccess(false);
					validation.getErrorCells().add(parameter.getKey());
					validation.getErrors().computeIfAbsent(parameter.getKey(), k -> new ArrayList<>())
							.add(value);
					validation.getMessages().add(parameter.getKey() + " " + translate(locale, "posiada_nieprawidlowa_wartosc"));
				}
			}
		}
		return validation;
	}

	/** The fixed values of a combo box variable; null for other variables and computed lists. */
	private static List<String> comboValues(DataField field) {
		// null means no combo box. A missing or blank VALUES, a value beginning with "<", or
		// ROLEUSERS in any case all return null, so such variables are not checked.
		if (field.getExtendedAttributes() == null || !field.getExtendedAttributes().containsElement("VALUES")) {
			return null;
		}
		ExtendedAttribute attribute = field.getExtendedAttributes().getFirstExtendedAttributeForName("VALUES");
		String values = attribute.getVValue();
		if (StringUtils.isBlank(values) || values.trim().startsWith("<") || "ROLEUSERS".equalsIgnoreCase(values.trim())) {
			return null;
		}
		List<String> allowed = new ArrayList<>();
		// The list is split on "\n" only; trimming removes a trailing "\r" as well. Blank lines
		// become "" entries, which do no harm because empty submitted values are never checked.
		for (String value : values.split("\n")) {
			allowed.add(value.trim());
		}
		return allowed;
	}

	/**
	 * The form fields to write: the submitted variables of the process that the activity may
	 * change (when it declares its variables, those it declares for update or as hidden).
	 */
	private VariableListForm[] buildLines(String processId, String activityId, Map<String, String[]> parameters)
			throws Exception {
		// The keys of the context decide which parameter names are process variables; the
		// attributes are the activity's extended attributes as name/value pairs.
		Map<String, Object> context = activityService.getActivityContext(processId, activityId);
		String[][] attributes = Shark.getInstance().getAdminInterface().getAdminMisc()
				.getActivitiesExtendedAttributeNameValuePairs(processId, activityId);
		Set<String> writable = new HashSet<>();
		// declared becomes true once any UPDATE, HIDDEN or VIEW attribute exists, and from then on
		// only names listed under UPDATE or HIDDEN are written. Example: attributes [UPDATE,x] and
		// [VIEW,y] with parameters x, y and z, where only x and y are in the context, write x
		// alone. With no attributes, both x and y are written.
		boolean declared = false;
		if (attributes != null) {
			for (String[] attribute : attributes) {
				// A pair without a value is skipped. Attribute names are compared ignoring case,
				// but variable names must match exactly.
				if (attribute.length < 2) {
					continue;
				}
				if (UPDATE.equalsIgnoreCase(attribute[0]) || HIDDEN.equalsIgnoreCase(attribute[0])) {
					writable.add(attribute[1]);
					declared = true;
				} else if (VIEW.equalsIgnoreCase(attribute[0])) {
					declared = true;
				}
			}
		}
		List<VariableListForm> lines = new ArrayList<>();
		for (Map.Entry<String, String[]> parameter : parameters.entrySet()) {
			String name = parameter.getKey();
			if (!isField(name) || !context.containsKey(name) || (declared && !writable.contains(name))) {
				continue;
			}
			VariableListForm line = new VariableListForm();
			line.VarName = name;
			line.VarType = UPDATE;
			// Several values are joined with ";", so ["a","b"] becomes "a;b"; a null or empty
			// array is written as "".
			line.VarValue = parameter.getValue() == null || parameter.getValue().length == 0 ? ""
					: String.join(";", parameter.getValue());
			lines.add(line);
		}
		return lines.toArray(new VariableListForm[0]);
	}

	private static boolean isField(String name) {
		// Names starting with "#" and the endpoint parameters in NOT_FIELDS are never treated as
		// variables.
		return name != null && !name.startsWith("#") && !NOT_FIELDS.contains(name);
	}

	private String findForwardUrl(String processId, String activityId, String userId, String redirect,
			String sessionId, SequentialMode sequentialMode, Long viewId) throws Exception {
		// In sequential mode the activity is first marked accepted in the cache, then the sequence
		// supplies the next task. The key is per view when viewId is given, otherwise per session
		// activity list. The URL carries the key's source type name in lower case, and viewId only
		// when it is given.
		if (sequentialMode == SequentialMode.SEQUENTIAL) {
			sequentialActivityCache.markActivityAccepted(processId, activityId);
			SequentialCacheKeyId key = viewId != null ? new SequentialCacheKeyViewId(sessionId, viewId)
					: new SequentialCacheKeyUserActivities(sessionId);
			Optional<SequentialActivity> next = sequentialActivityService.next(key, key.getSourceType(),
					new SequentialActivity(processId, activityId), userId);
			if (next.isPresent()) {
				return "ProcesActivity.do?processKey=" + next.get().getProcessId() + "&activityId="
						+ next.get().getActivityId() + "&acceptanceSource=" + key.getSourceType().name().toLowerCase()
						+ (viewId != null ? "&viewId=" + viewId : "");
			}
		}
		// Used when there is no sequential next task or the mode is not sequential. The order is:
		// the user's next activity in the same process, then the non-blank redirect, then the
		// default view.
		String nextActivityId = SharkFunctions.getNextWfActivityIdForUser(userId, "", "", "", processId, activityId);
		if (StringUtils.isNotBlank(nextActivityId)) {
			return "ProcesActivity.do?processKey=" + processId + "&activityId=" + nextActivityId;
		}
		if (StringUtils.isNotBlank(redirect)) {
			return redirect;
		}
		return "ShowUserDefaultView.do";
	}

	/**
	 * addMessage appends, so messages already on the acceptance are kept.
	 */
	private void fail(ActivityAcceptance acceptance, String message) {
		acceptance.setSuccess(false);
		acceptance.setAuditSuccess(false);
		acceptance.addMessage(message);
	}

	private String translate(Locale locale, String key) {
		return formTranslator.translateMessage(locale, key);
	}
}
