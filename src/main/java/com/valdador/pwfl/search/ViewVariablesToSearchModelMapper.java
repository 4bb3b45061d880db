/*
 * Rebuilds a search form model from the stored variables of a view. Each row goes to one of three
 * groups: extras by their extra name, fixed fields by their index in FIXED_FIELDS, and every other
 * name as a process variable. The fixed and process groups are laid into one positional array for
 * SearchFormModelBuilder, and the extras are built into their own model.
 */
package com.valdador.pwfl.search;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemPropertiesBean;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds the search form model of a saved view from its stored variables: the fixed fields go to their slots of
 * the positional form (0-19), the process variables follow in stored order and the "extra-" rows become the
 * extras (slot 0 documents preview, slot 1 documents attach).
 */
@Component
public class ViewVariablesToSearchModelMapper {

	/**
	 * The order of this array is the slot order of the positional form; moving an entry moves its
	 * slot.
	 */
	static final String[] FIXED_FIELDS = { "processType", "procName", "procDescr", "procInitiator",
			"procStateSelect", "realizationPercent", "procStart", "procFinish", "processDeadline", "taskName",
			"taskStateSelect", "taskUser", "taskStart", "taskFinish", "taskDeadline", "onlyActiveTask",
			"onlyLoggedUserTask", "procDefId", "taskDeadlineName", "resultsInOneRow" };

	private static final String[] EXTRAS = { "process-search-documents-preview", "process-search-documents-attach" };

	@Autowired
	private SearchFormModelBuilder searchFormModelBuilder;
	@Autowired
	private SystemPropertiesBean systemPropertiesBean;

	public SearchFormModelDto map(List<AdvanceSearchVariableTable> viewVariables) {
		Map<String, Integer> fixedSlots = new HashMap<>();
		for (int i = 0; i < FIXED_FIELDS.length; i++) {
			fixedSlots.put(FIXED_FIELDS[i], i);
		}
		List<AdvanceVariableForm> processVariables = new ArrayList<>();
		AdvanceVariableForm[] fixed = new AdvanceVariableForm[FIXED_FIELDS.length];
		AdvanceVariableForm[] extras = new AdvanceVariableForm[EXTRAS.length];
		for (AdvanceSearchVariableTable variable : viewVariables) {
			// Rows with a null name are skipped.
			if (variable.getName() == null) {
				continue;
			}
			AdvanceVariableForm form = new AdvanceVariableForm(variable);
			if (variable.isExtra()) {
				form.setName(variable.getExtraName());
				for (int i = 0; i < EXTRAS.length; i++) {
					// An extra whose name is not in EXTRAS is dropped, and a repeated name keeps
					// the last row.
					if (EXTRAS[i].equals(variable.getExtraName())) {
						extras[i] = form;
					}
				}
			} else if (fixedSlots.containsKey(variable.getName())) {
				// A repeated fixed field name also keeps the last row.
				fixed[fixedSlots.get(variable.getName())] = form;
			} else {
				processVariables.add(form);
			}
		}
		// The array is as long as STRUTS_FORM_SIZE, but never shorter than the fixed fields plus
		// all process variables: a size of 30 with 15 process variables gives 35 slots, and any
		// slots past the variables stay null.
		int size = Math.max(systemPropertiesBean.getLong(DefinedSystemParameter.STRUTS_FORM_SIZE).intValue(),
				FIXED_FIELDS.length + processVariables.size());
		AdvanceVariableForm[] forms = new AdvanceVariableForm[Math.max(size, FIXED_FIELDS.length)];
		for (int i = 0; i < FIXED_FIELDS.length; i++) {
			// A fixed field missing from the view becomes an empty form carrying its name, so each
			// of the first 20 slots holds a form.
			if (fixed[i] == null) {
				fixed[i] = new AdvanceVariableForm();
				fixed[i].setName(FIXED_FIELDS[i]);
			}
			forms[i] = fixed[i];
		}
		for (int i = 0; i < processVariables.size(); i++) {
			forms[FIXED_FIELDS.length + i] = processVariables.get(i);
		}
		SearchFormModelDto model = searchFormModelBuilder.buildSearchFormModel(forms);
		model.setExtrasSearchModel(searchFormModelBuilder.buildExtrasSearchModelDto(extras));
		return model;
	}
}
