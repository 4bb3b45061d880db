/*
 * Lists each system parameter the code reads, with its stored key, value type, category name and
 * default text; a COMBOBOX entry also lists its allowed options. The short constructor sets
 * needsRestart and hidden to false, and the long one sets both explicitly. SystemPropertiesBean
 * stores any missing entry with these settings at start and falls back to the default text on
 * reads. SystemParameterService calls doesNeedRestart to decide whether a changed value must be
 * marked as waiting for a restart.
 */
package com.valdador.pwfl.administration.configuration;

import java.util.Arrays;
import java.util.List;

/**
 * The system parameters that the code reads, with their key, type, category and default value.
 * Missing ones are stored with their default at start (see SystemPropertiesBean); a stored
 * parameter without a value also reads as its default.
 */
public enum DefinedSystemParameter {

	// general
	WORKING_DIRECTORY("WorkingDirectory", ParameterType.STRING, "general", ""),
	SUPPORTED_LANGUAGES("SUPPORTED_LANGUAGES", ParameterType.STRING, "general", "pl;en"),
	/**
	 * BOOLEAN defaults are kept as text; on reads normalize and parse turn "true" into
	 * Boolean.TRUE, and any other text would read as false.
	 */
	GANTTCHART_ENABLED("GANTTCHART_ENABLED", ParameterType.BOOLEAN, "general", "true"),

	// interface
	SHOW_CALENDAR_CART("SHOW_CALENDAR_CART", ParameterType.BOOLEAN, "interface", "true"),
	SHOW_STATISTICS("SHOW_STATISTICS", ParameterType.BOOLEAN, "interface", "true"),
	SHOW_EXTERNAL_DATABASE_CART("SHOW_EXTERNAL_DATABASE_CART", ParameterType.BOOLEAN, "interface", "true"),
	SHOW_MODULES_TAB("SHOW_MODULES_TAB", ParameterType.BOOLEAN, "interface", "true"),

	// security
	ADMIN_PASSWORD("ADMIN_PASSWORD", ParameterType.PASSWORD, "security", "enhydra", false, true),
	AUTO_LOGIN("AUTO_LOGIN", ParameterType.BOOLEAN, "security", "false"),
	CASE_SENSITIVE_LOGIN("CASE_SENSITIVE_LOGIN", ParameterType.BOOLEAN, "security", "false"),
	CHECK_SESSION_CREATOR_IP("CHECK_SESSION_CREATOR_IP", ParameterType.BOOLEAN, "security", "false"),
	PASSWORD_RECOVERY_ENABLED("PASSWORD_RECOVERY_ENABLED", ParameterType.BOOLEAN, "security", "false"),
	OPTIONAL_USER_ACCOUNT_RIGHT("OPTIONAL_USER_ACCOUNT_RIGHT", ParameterType.BOOLEAN, "security", "false"),
	OPTIONAL_VIEWS_RIGHT("OPTIONAL_VIEWS_RIGHT", ParameterType.BOOLEAN, "security", "false"),

	// search
	EXACT_SEARCH("EXACT_SEARCH", ParameterType.BOOLEAN, "search", "false"),
	ADVANCED_SEARCH("ADVANCED_SEARCH", ParameterType.BOOLEAN, "search", "false"),
	AGGREGATE_ARRAY_VARIABLES_ENABLED("AGGREGATE_ARRAY_VARIABLES_ENABLED", ParameterType.BOOLEAN, "search", "false"),
	ADDITIONAL_CAPTCHA_CONFIRMATION("ADDITIONAL_CAPTCHA_CONFIRMATION", ParameterType.BOOLEAN, "search", "false"),
	// AdvanceVariableForm reads it once when its class loads
	STRUTS_FORM_SIZE("STRUTS_FORM_SIZE", ParameterType.INTEGER, "search", "40", true, false),

	// export
	USE_SYSTEM_ADVANCE_SEARCH_EXCEL_EXPORT("USE_SYSTEM_ADVANCE_SEARCH_EXCEL_EXPORT", ParameterType.BOOLEAN, "export", "true"),
	USE_SYSTEM_ADVANCE_SEARCH_CSV_EXPORT("USE_SYSTEM_ADVANCE_SEARCH_CSV_EXPORT", ParameterType.BOOLEAN, "export", "true"),
	USE_SYSTEM_ARCHIVE_EXCEL_EXPORT("USE_SYSTEM_ARCHIVE_EXCEL_EXPORT", ParameterType.BOOLEAN, "export", "true"),
	USE_SYSTEM_REPORT_EXCEL_EXPORT("USE_SYSTEM_REPORT_EXCEL_EXPORT", ParameterType.BOOLEAN, "export", "true"),
	/**
	 * INTEGER defaults are also text: "1000" goes through normalize and parse to the Long 1000
	 * when no stored value exists.
	 */
	PACK_SIZE_IN_ADVANCE_SEARCH_EXPORT("PACK_SIZE_IN_ADVANCE_SEARCH_EXPORT", ParameterType.INTEGER, "export", "1000"),
	CHECK_TEXT_AS_NUMBER_IN_ADVANCE_SEARCH_EXPORT("CHECK_TEXT_AS_NUMBER_IN_ADVANCE_SEARCH_EXPORT", ParameterType.BOOLEAN, "export", "false"),

	// archive
	AUTHORIZE_USER_FOR_FILE("AUTHORIZE_USER_FOR_FILE", ParameterType.BOOLEAN, "archive", "true"),
	ADDITIONAL_FILE_RIGHTS("ADDITIONAL_FILE_RIGHTS", ParameterType.STRING, "archive", ""),
	ARCHIVE_DOCUMENTCLASS_SEARCH_FULLTEXT_ENABLED("ARCHIVE_DOCUMENTCLASS_SEARCH_FULLTEXT_ENABLED", ParameterType.BOOLEAN, "archive", "true"),
	ARCHIVE_DOCUMENTCLASS_SEARCH_FULLTEXT_LIMIT("ARCHIVE_DOCUMENTCLASS_SEARCH_FULLTEXT_LIMIT", ParameterType.INTEGER, "archive", "1000"),

	// delegation (substitutions)
	DELEGATION_TYPE("DelegationType", ParameterType.COMBOBOX, "delegation", "ALL", "ALL", "USER", "OU", "SUBOU"),
	/**
	 * For a COMBOBOX entry the fourth argument is the default and the trailing arguments become
	 * comboValues; here the default allUsers is also the first of the two options.
	 */
	DELEGATION_USERLISTTYPE("Delegation.UserListType", ParameterType.COMBOBOX, "delegation", "allUsers", "allUsers", "ouUsers"),
	DELEGATION_CUSTOMCLASS("Delegation.CustomClass", ParameterType.STRING, "delegation", ""),
	AFTER_ADD_DELEGATION("AfterAddDelegation", ParameterType.STRING, "delegation", ""),
	// no value: no lower bound on the substitution start date
	SUBSTITUTIONS_PERIOD("SubstitutionsPeriod", ParameterType.INTEGER, "delegation", null),

	// elasticsearch
	ELASTIC_ENABLED("ELASTIC_ENABLED", ParameterType.BOOLEAN, "elastic", "false"),
	ELASTIC_MAX_RESULT_WINDOW("ELASTIC_MAX_RESULT_WINDOW", ParameterType.INTEGER, "elastic", "10000"),
	// the Elasticsearch server the search repositories query
	ELASTIC_URL("ELASTIC_URL", ParameterType.STRING, "elastic", "http://localhost:9200");

	private final String key;
	private final ParameterType type;
	private final String category;
	private final String defaultValue;
	/**
	 * Read only by doesNeedRestart; a changed value then marks the stored parameter as waiting for
	 * a restart until the next start clears the marks.
	 */
	private final boolean needsRestart;
	/**
	 * Copied to the stored parameter when it is first registered; the finder's public list leaves
	 * hidden parameters out.
	 */
	private final boolean hidden;
	/**
	 * Empty for every entry that passes no trailing arguments; Arrays.asList gives a fixed-size
	 * list backed by the varargs array.
	 */
	private final List<String> comboValues;

	DefinedSystemParameter(String key, ParameterType type, String category, String defaultValue, String... comboValues) {
		// Delegates with needsRestart and hidden both false.
		this(key, type, category, defaultValue, false, false, comboValues);
	}

	DefinedSystemParameter(String key, ParameterType type, String category, String defaultValue,
			boolean needsRestart, boolean hidden, String... comboValues) {
		this.key = key;
		this.type = type;
		this.category = category;
		this.defaultValue = defaultValue;
		this.needsRestart = needsRestart;
		this.hidden = hidden;
		this.comboValues = Arrays.asList(comboValues);
	}

	public String getKey() {
		return key;
	}

	/**
	 * These getters are package-private, so only classes in this package read the type, category,
	 * default and options.
	 */
	ParameterType getType() {
		return type;
	}

	String getCategory() {
		return category;
	}

	String getDefaultValue() {
		return defaultValue;
	}

	boolean isHidden() {
		return hidden;
	}

	List<String> getComboValues() {
		return comboValues;
	}

	/**
	 * True when a change of the parameter with this key takes effect only after a restart.
	 */
	public static boolean doesNeedRestart(String key) {
		// Scans all constants and compares keys. An unknown or null key gives false rather than an
		// error; for example, the STRUTS_FORM_SIZE key gives true and the ELASTIC_URL key gives
		// false.
		return Arrays.stream(values()).anyMatch(parameter -> parameter.key.equals(key) && parameter.needsRestart);
	}
}
