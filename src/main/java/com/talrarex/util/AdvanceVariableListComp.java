package com.talrarex.util;

import com.talrarex.struts.form.AdvanceVariableForm;

import java.util.Comparator;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Orders search form variables by their column position; variables without a numeric position go last.
 */
public class AdvanceVariableListComp implements Comparator<AdvanceVariableForm> {

	@Override
	public int compare(AdvanceVariableForm o1, AdvanceVariableForm o2) {
		return Integer.compare(position(o1), position(o2));
	}

	private static int position(AdvanceVariableForm variable) {
		if (variable == null || !NumberUtils.isDigits(variable.getPosition())) {
			return Integer.MAX_VALUE;
		}
		return NumberUtils.toInt(variable.getPosition(), Integer.MAX_VALUE);
	}
}
