package com.talrarex.util.dcValidator;

import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.form.datachooser.declaration.DataChooserDeclaration;
import com.valdador.pwfl.workflow.form.datachooser.declaration.DataChooserReader;
import com.valdador.pwfl.workflow.form.datachooser.declaration.MappingDeclaration;
import com.valdador.pwfl.workflow.variable.type.ExtAttrUtils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataFields;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Checks the values of the data choosers of a submitted task form: a chosen value must be the variable's stored
 * value or a value the chooser offered in that task (see CacheValidator). The first failure is kept as
 * getValidationError().
 */
public class DataChooserValidator {

	private static final Logger log = Logger.getLogger(DataChooserValidator.class);

	private static final String DEFINITION_ATTRIBUTE = "DATA_CHOOSER_DEFINITION";

	private final String processId;
	private final String activityId;
	private final DataFields packageDataFields;
	private Map<String, Object> activityContext;
	private DcValidationError validationError;

	public DataChooserValidator(String processId, String activityId, DataFields packageDataFields) {
		this.processId = processId;
		this.activityId = activityId;
		this.packageDataFields = packageDataFields;
	}

	public boolean validateDataChooser(DataChooserToValidate dc) throws Exception {
		String value = dc.getValue();
		if (StringUtils.isBlank(value) || dc.getName() == null) {
			return true;
		}
		boolean packageField = true;
		DataField field = packageDataFields == null ? null : packageDataFields.getDataField(dc.getName());
		WorkflowProcess process = SharkFunctions.getWorkflowProcessById(processId);
		if (field == null && process != null) {
			field = process.getDataField(dc.getName());
			packageField = false;
		}
		if (field == null || field.getExtendedAttributes() == null
				|| !field.getExtendedAttributes().containsElement(DEFINITION_ATTRIBUTE)) {
			log.debug("Zmienna " + dc.getName() + " nie ma definicji listy rozwijanej");
			return true;
		}
		DataChooserDeclaration declaration = SpringContext.getBean(DataChooserReader.class)
				.readDataChooser(ExtAttrUtils.getExtAttrValue(field.getExtendedAttributes(), DEFINITION_ATTRIBUTE));
		List<String> selfColumns = new ArrayList<>();
		for (MappingDeclaration mapping : declaration.getMappings().values()) {
			if (dc.getName().equals(mapping.getVariable())) {
				selfColumns.add(mapping.getId());
			}
		}
		// a chooser whose own value is no column of its rows cannot be checked
		if (selfColumns.isEmpty() || value.trim().equals(storedValue(dc))) {
			return true;
		}
		String taskId = dc.getActivityId() != null ? dc.getActivityId() : activityId;
		if (CacheValidator.isOffered(taskId, dc.getName(), selfColumns, value)) {
			return true;
		}
		String packageId = XpdlPackageManager.getInstance()
				.getPackageIdByProcessDefinitionId(SharkFunctions.getProcessDefId(processId));
		validationError = new DcValidationError(dc.getName(), field.getName(), packageId, packageField);
		return false;
	}

	/** The first chooser that failed; null when all passed. */
	public DcValidationError getValidationError() {
		return validationError;
	}

	/** The variable's value stored in the task (the row's value in a table), as trimmed text; "" when none. */
	private String storedValue(DataChooserToValidate dc) {
		if (activityContext == null) {
			activityContext = SpringContext.getBean(ActivityService.class).getActivityContext(processId, activityId);
		}
		Object stored = activityContext == null ? null : activityContext.get(dc.getName());
		if (stored != null && stored.getClass().isArray()) {
			Integer row = dc.getRowNr();
			int length = Array.getLength(stored);
			stored = row == null ? null : row >= 0 && row < length ? Array.get(stored, row) : null;
		}
		return Objects.toString(stored, "").trim();
	}
}
