package com.valdador.pwfl.audit.builder;

import com.valdador.pwfl.audit.AuditWrapper;
import com.valdador.pwfl.audit.util.AuditCategories;
import com.valdador.pwfl.audit.util.AuditTypes;

import javax.servlet.http.HttpServletRequest;

import java.util.Map;
import java.util.stream.Collectors;

/**
 * Builds the audit entry of a request handler, which leaves it in the request attribute "audit"; AuditFilter then
 * adds the user, address, thread and times of the request and logs it.
 */
public class AuditBuilder {

	/** Separator of the "name=value" entries in the stored parameters (see AuditDetails). */
	static final String PARAM_SEPARATOR = "@AUDIT_PARAM@";

	private String type;
	private String category;
	private Map<String, ?> params;
	private boolean success;

	public static AuditBuilder getInstance() {
		return new AuditBuilder();
	}

	public AuditBuilder type(AuditTypes type) {
		this.type = type.toString();
		this.category = AuditCategories.getCategoryNameForAudit(type);
		return this;
	}

	/**
	 * The map is read when the entry is built, so entries that the caller adds later are included.
	 */
	public AuditBuilder params(Map<String, ?> params) {
		this.params = params;
		return this;
	}

	public AuditBuilder success(boolean success) {
		this.success = success;
		return this;
	}

	public AuditWrapper build() {
		long now = System.currentTimeMillis();
		return new AuditWrapper("", "", "", type, now, now, success, joinParams(params), category);
	}

	public AuditWrapper buildSuccess() {
		return success(true).build();
	}

	public AuditWrapper buildFailure() {
		return success(false).build();
	}

	// Leaves the entry in the request attribute "audit", where AuditFilter picks it up after the handler.
	public void buildSuccess(HttpServletRequest request) {
		request.setAttribute("audit", buildSuccess());
	}

	public void buildFailure(HttpServletRequest request) {
		request.setAttribute("audit", buildFailure());
	}

	// "name=value" entries in the map's order, e.g. "processId=1@AUDIT_PARAM@activityId=2"
	public static String joinParams(Map<String, ?> params) {
		if (params == null) {
			return "";
		}
		return params.entrySet().stream()
				.map(entry -> entry.getKey() + "=" + String.valueOf(entry.getValue()))
				.collect(Collectors.joining(PARAM_SEPARATOR));
	}
}
