package com.valdador.pwfl.audit;

/**
 * One detail of an audit entry: the message key of its name ("AUDIT_PARAM_...") and its readable value.
 */
public class AuditParam {

	private String paramName;
	private String paramValue;

	public String getParamName() {
		return paramName;
	}

	public void setParamName(String paramName) {
		this.paramName = paramName;
	}

	public String getParamValue() {
		return paramValue;
	}

	public void setParamValue(String paramValue) {
		this.paramValue = paramValue;
	}
}
