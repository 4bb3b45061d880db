package com.valdador.pwfl.audit.builder;

import com.valdador.pwfl.audit.AuditWrapper;
import com.valdador.pwfl.audit.util.AuditCategories;
import com.valdador.pwfl.audit.util.AuditTypes;

import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Builds a complete audit entry that the caller logs itself (or adds to the request's "audits"). What is not given
 * is taken from the current request, when there is one: the logged-in user and the client's address; otherwise
 * UNKNOWN. The stop time defaults to the build time and the start time to the stop time.
 */
public class ManualAuditBuilder {

	public static final String UNKNOWN = "UNKNOWN";

	// category of types that AuditCategories does not place, as there
	private static final String NO_CATEGORY = "NONE";

	private String type;
	private String category;
	private Map<String, ?> params;
	private boolean success;
	private Date started;
	private Date stopped;
	private String username;
	private String ipAddress;

	public static ManualAuditBuilder getInstance() {
		return new ManualAuditBuilder();
	}

	public ManualAuditBuilder type(AuditTypes type) {
		this.type = type.toString();
		this.category = AuditCategories.getCategoryNameForAudit(type);
		return this;
	}

	/**
	 * A type named by the caller, e.g. a message key of a dashboard audit; its category follows AuditTypes when the
	 * name is one of them.
	 */
	public ManualAuditBuilder type(String type) {
		AuditTypes auditType = AuditTypes.getByName(type);
		this.type = type;
		this.category = auditType != null ? AuditCategories.getCategoryNameForAudit(auditType) : NO_CATEGORY;
		return this;
	}

	/**
	 * The map is read when the entry is built.
	 */
	public ManualAuditBuilder params(Map<String, ?> params) {
		this.params = params;
		return this;
	}

	public ManualAuditBuilder success(boolean success) {
		this.success = success;
		return this;
	}

	public ManualAuditBuilder started(Date started) {
		this.started = started;
		return this;
	}

	public ManualAuditBuilder stopped(Date stopped) {
		this.stopped = stopped;
		return this;
	}

	public ManualAuditBuilder username(String username) {
		this.username = username;
		return this;
	}

	public ManualAuditBuilder ipAddress(String ipAddress) {
		this.ipAddress = ipAddress;
		return this;
	}

	public AuditWrapper build() {
		long stop = stopped != null ? stopped.getTime() : System.currentTimeMillis();
		long start = started != null ? started.getTime() : stop;
		HttpServletRequest request = currentRequest();
		String user = username;
		if (StringUtils.isBlank(user) && request != null) {
			HttpSession session = request.getSession(false);
			user = session != null ? (String) session.getAttribute("username") : null;
		}
		String address = ipAddress;
		if (StringUtils.isBlank(address) && request != null) {
			address = request.getRemoteAddr();
		}
		return new AuditWrapper(StringUtils.defaultIfBlank(user, UNKNOWN), StringUtils.defaultIfBlank(address, UNKNOWN),
				Thread.currentThread().getName(), type, start, stop, success, AuditBuilder.joinParams(params), category);
	}

	private static HttpServletRequest currentRequest() {
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		if (attributes instanceof ServletRequestAttributes) {
			return ((ServletRequestAttributes) attributes).getRequest();
		}
		return null;
	}
}
