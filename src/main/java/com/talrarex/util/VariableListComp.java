package com.talrarex.util;

import com.talrarex.struts.form.VariableListForm;

import java.util.Comparator;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Orders the rows of a variable search form by their VarID (numeric when it is a number), then by variable name.
 */
public class VariableListComp implements Comparator<VariableListForm> {

	@Override
	public int compare(VariableListForm first, VariableListForm second) {
		String firstId = first.getVarID();
		String secondId = second.getVarID();
		if (NumberUtils.isCreatable(firstId) && NumberUtils.isCreatable(secondId)) {
			int result = Double.compare(NumberUtils.toDouble(firstId), NumberUtils.toDouble(secondId));
			if (result != 0) {
				return result;
			}
		} else if (firstId != null && secondId != null && firstId.compareTo(secondId) != 0) {
			return firstId.compareTo(secondId);
		}
		String firstName = first.getVarName() != null ? first.getVarName() : "";
		String secondName = second.getVarName() != null ? second.getVarName() : "";
		return firstName.compareToIgnoreCase(secondName);
	}
}
