package com.valdador.pwfl.experimental;

/**
 * Features that are still experimental. Each one is switched on or off by its own BOOLEAN system
 * parameter (see Experimental); all are off by default.
 */
public enum ExperimentalFeature {

	ELASTIC,
	NEW_ADVANCED_SEARCH_RESULTS,
	NEW_DASHBOARD,
	NEW_DOC_CLASS_VIEW,
	NEW_SEARCH_FORM,
	OFFICE_365_PREVIEW,
	PROCESS_DASHBOARDS,
	SYSTEM_MESSAGES,
	VIEW_EDIT_PERMISSION;

	/**
	 * Key of the system parameter that switches this feature, e.g. EXPERIMENTAL_ELASTIC.
	 */
	String getParameterKey() {
		return "EXPERIMENTAL_" + name();
	}
}
