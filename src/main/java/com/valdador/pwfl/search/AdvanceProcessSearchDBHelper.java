package com.valdador.pwfl.search;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.DBManagement;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Reads the stored criteria of saved views.
 */
@Component
public class AdvanceProcessSearchDBHelper {

	/**
	 * All stored variables of the view (its extra options included), in the order they were saved.
	 */
	public List<AdvanceSearchVariableTable> getSearchVariablesForView(Long viewId) {
		return new DBManagement().GetAllAdvanceSearchVariableInView(String.valueOf(viewId));
	}
}
