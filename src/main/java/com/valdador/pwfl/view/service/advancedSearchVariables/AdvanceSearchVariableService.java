package com.valdador.pwfl.view.service.advancedSearchVariables;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.DBManagement;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * The stored variables (criteria and columns) of saved views.
 */
@Service
public class AdvanceSearchVariableService {

	/**
	 * The view's variables without its extra options.
	 */
	public List<AdvanceSearchVariableTable> getAdvanceSearchVariablesForView(Long viewId) {
		return new DBManagement().GetAllAdvanceSearchVariableInView(String.valueOf(viewId)).stream()
				.filter(variable -> !variable.isExtra())
				.collect(Collectors.toList());
	}

	/**
	 * The process definition the view searches (its "procDefId" variable), or null.
	 */
	public String getProcessDefinitionIdForView(Long viewId) {
		AdvanceSearchVariableTable variable = new DBManagement()
				.getAdvanceSearchVariableByNameAndViewId("procDefId", String.valueOf(viewId));
		return variable == null || StringUtils.isBlank(variable.getValue()) ? null : variable.getValue();
	}
}
