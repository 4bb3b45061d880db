package com.talrarex.util;

import java.util.Comparator;

/**
 * Orders process variables by their ID attribute (variables without one last), then by shown name.
 */
public class ActivityVariableComp implements Comparator<ActivityVariable> {

	@Override
	public int compare(ActivityVariable first, ActivityVariable second) {
		if (first.iID != null && second.iID != null && !first.iID.equals(second.iID)) {
			return first.iID.compareTo(second.iID);
		}
		if (first.iID != null && second.iID == null) {
			return -1;
		}
		if (first.iID == null && second.iID != null) {
			return 1;
		}
		String firstName = first.m_sVariableViewName != null ? first.m_sVariableViewName : "";
		String secondName = second.m_sVariableViewName != null ? second.m_sVariableViewName : "";
		return firstName.compareToIgnoreCase(secondName);
	}
}
