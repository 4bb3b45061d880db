package com.valdador.pwfl.audit.form;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Turns the stored "name=value" parameters of one audit into readable details, in display order: the keys are
 * AuditParamsNames names, the values readable texts.
 */
public interface FormatterHandler {

	// parameter names of a view protection change, read by ChangeViewProtectionFormatter
	String permissionLevelKey = "permissionLevel";
	String oldPermissionLevelKey = "oldPermissionLevel";

	LinkedHashMap<String, String> format(HashMap<String, String> map);
}
