/*
 * Decides from a request's AuditUrls entry whether an automatic audit is made and, if so, builds
 * it with the user, client address and thread name. createAudit asks getAuditType first. Most URLs
 * map to one fixed type. The search, report, user-notification, package and scheduled-task URLs
 * choose from request parameters, some through helper methods. A null type stops the work before
 * the session is read. The user is the session's "username" attribute, else the container's remote
 * user, else ManualAuditBuilder.UNKNOWN.
 */
package com.valdador.pwfl.audit.request;

import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.audit.builder.ManualAuditBuilder;
import com.valdador.pwfl.audit.form.RequestParamsHandler;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.audit.util.AuditUrls;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.displaytag.util.ParamEncoder;

/**
 * Creates the automatic audit of a request from its AuditUrls entry. Returns null where the handler behind the URL
 * leaves its own audit in the request (AuditFilter then logs that one) and where nothing is audited.
 */
public class AuditCreator {

	/**
	 * Used only by isParamPresent, which tests for the name of a parameter and ignores its value.
	 */
	private final RequestParamsHandler paramsHandler = new RequestParamsAnalyzer();

	/**
	 * Returns null when getAuditType gives no type, so getUserId and the remote address are read
	 * only for audited requests.
	 */
	public Audit createAudit(HttpServletRequest request, AuditUrls auditUrl) {
		AuditTypes type = getAuditType(request, auditUrl);
		if (type == null) {
			return null;
		}
		Audit audit = new Audit(getUserId(request), type);
		// defaultIfEmpty covers both a null and an empty remote address.
		audit.setIpAddress(StringUtils.defaultIfEmpty(request.getRemoteAddr(), ManualAuditBuilder.UNKNOWN));
		// Records the name of the thread that serves the request when the audit is created.
		audit.setThreadId(Thread.currentThread().getName());
		return audit;
	}

	/**
	 * The user known before the request runs: the session's user, else the container's (SPNEGO auto-login).
	 */
	private String getUserId(HttpServletRequest request) {
		// getSession(false) keeps auditing from creating a session for a request that has none.
		HttpSession session = request.getSession(false);
		String userId = session != null ? (String) session.getAttribute("username") : null;
		// isBlank also treats a whitespace-only session name as missing, so the container user is
		// tried next.
		if (StringUtils.isBlank(userId)) {
			userId = request.getRemoteUser();
		}
		// A blank or null remote user ends as UNKNOWN, so the audit always has a user id.
		return StringUtils.defaultIfBlank(userId, ManualAuditBuilder.UNKNOWN);
	}

	/**
	 * Precondition: auditUrl must not be null, since a switch on a null enum throws
	 * NullPointerException.
	 */
	private AuditTypes getAuditType(HttpServletRequest request, AuditUrls auditUrl) {
		switch (auditUrl) {
			case LOGOUT:
				return AuditTypes.AUDIT_LOG_OUT;
			case SAVE_ACTIVITY_FORM:
				return AuditTypes.AUDIT_SAVE_ACTIVITY;
			// The tested name is the displaytag parameter "e" encoded for the table with id
			// "task". If it is present, null is returned and the plain search type is not used.
			case ADVANCE_PROCESS_SEARCH:
				// the action audits its excel export itself (AUDIT_SEARCH_EXCEL_EXPORT)
				return isParamPresent(request, new ParamEncoder("task").encodeParameterName("e")) ? null
						: AuditTypes.AUDIT_SEARCH_PROCESSES;
			case SEARCH_DOC_CLASSES:
				return AuditTypes.AUDIT_SEARCH_DOCCLASS;
			case SEARCH_LINKS:
				return AuditTypes.AUDIT_SEARCH_LINK;
			case SEARCH_USER:
				return AuditTypes.AUDIT_SEARCH_USER;
			case ADD_SYSTEM_PROTECTION:
				return AuditTypes.AUDIT_ADD_SYSTEM_PROTECTION;
			case DELETE_SYSTEM_PROTECTION:
			// Both delete URLs are logged as the same audit type.
			case DELETE_FLAT_SYSTEM_PROTECTION:
				return AuditTypes.AUDIT_DELETE_SYSTEM_PROTECTION;
			case ADD_POSITION:
				return AuditTypes.AUDIT_ADD_POSITION;
			case DELETE_POSITION:
				return AuditTypes.AUDIT_DELETE_POSITION;
			case DELETE_ROLE_FROM_POSITION:
				return AuditTypes.AUDIT_DELETE_ROLE_FROM_POSITION;
			case SEARCH_POSITION:
				return AuditTypes.AUDIT_SEARCH_POSITION;
			case ADD_ORG_UNIT:
				return AuditTypes.AUDIT_ADD_ORG_UNIT;
			case DELETE_ORG_UNIT:
				return AuditTypes.AUDIT_DELETE_ORG_UNIT;
			case SEARCH_ORG_UNIT:
				return AuditTypes.AUDIT_SEARCH_ORG_UNIT;
			case ADD_DOC_CLASS:
				return AuditTypes.AUDIT_ADD_DOCCLASS;
			case DELETE_DOC_CLASS:
				return AuditTypes.AUDIT_DELETE_DOCCLASS;
			case ADD_LINK:
				return AuditTypes.AUDIT_ADD_LINK;
			case ADD_DIRECTORY:
				return AuditTypes.AUDIT_ADD_DIRECTORY;
			case DELETE_DIRECTORY:
				return AuditTypes.AUDIT_DELETE_DIRECTORY;
			case ADD_DEVICE:
				return AuditTypes.AUDIT_ADD_DEVICE;
			case DELETE_DEVICE:
				return AuditTypes.AUDIT_DELETE_DEVICE;
			case ADD_DOMAIN:
				return AuditTypes.AUDIT_ADD_LDAP_SERVER;
			case DELETE_DOMAIN:
				return AuditTypes.AUDIT_DELETE_LDAP_SERVER;
			case STATS:
				return AuditTypes.AUDIT_STATS;
			case CHECKOUT_FILE_FROM_ARCHIVE:
				return AuditTypes.AUDIT_CHECKOUT_FILE_FROM_ARCHIVE;
			case CHECKOUT_FILE_FROM_PROCESS:
				return AuditTypes.AUDIT_CHECKOUT_FILE_FROM_PROCESS;
			case PROCESS_FLOW_ACCEPT_ACTIVITY:
				return AuditTypes.AUDIT_ACCEPT_ACTIVITY;
			case ADD_NOTIFICATION:
				return AuditTypes.AUDIT_ADD_NOTIFICATION;
			case DELETE_NOTIFICATION:
				return AuditTypes.AUDIT_DELETE_NOTIFICATION;
			case ADD_DOCUMENT_TEMPLATE:
				return AuditTypes.AUDIT_ADD_DOCUMENT_TEMPLATE;
			case DELETE_DOCUMENT_TEMPLATE:
				return AuditTypes.AUDIT_DELETE_DOCUMENT_TEMPLATE;
			case ADD_DOC_CLASS_INDEX:
				return AuditTypes.AUDIT_ADD_DOC_CLASS_INDEX;
			case DELETE_DOC_CLASS_INDEX:
				return AuditTypes.AUDIT_DELETE_DOC_CLASS_INDEX;
			case USER_NOTIFICATIONS:
				// Only some xaction values are audited, so the type may be null here.
				return getUserNotificationsAuditType(request);
			case ADD_DOC_CLASS_ACTION:
				return AuditTypes.AUDIT_ADD_DOC_CLASS_ACTION;
			case DELETE_DOC_CLASS_ACTION:
				return AuditTypes.AUDIT_DELETE_DOC_CLASS_ACTION;
			case ADD_PROCESS_PROTECTION:
				return AuditTypes.AUDIT_ADD_PROCESS_PROTECTION;
			case DELETE_PROCESS_PROTECTION:
				return AuditTypes.AUDIT_DELETE_PROCESS_PROTECTION;
			case UNINSTALL_MODULE:
				return AuditTypes.AUDIT_UNINSTALL_MODULE;
			case ADD_COMMENT_TO_ACTIVITY:
				return AuditTypes.AUDIT_ADD_COMMENT_TO_ACTIVITY;
			case DELETE_COMMENT_FROM_ACTIVITY:
				return AuditTypes.AUDIT_DELETE_COMMENT_FROM_ACTIVITY;
			case DELETE_DOCUMENT_FROM_PROCESS:
				return AuditTypes.AUDIT_DELETE_DOCUMENT_FROM_PROCESS;
			case PROCESS_DETAILS:
				return AuditTypes.AUDIT_PROCESS_DETAILS;
			case ACTIVITY_DETAILS:
				return AuditTypes.AUDIT_ACTIVITY_DETAILS;
			case DELETE_DOCUMENT_FROM_ARCHIVE:
				return AuditTypes.AUDIT_DELETE_DOCUMENT_FROM_ARCHIVE;
			case DELETE_SEARCHED_DOCUMENTS:
				return AuditTypes.AUDIT_DELETE_SEARCHED_DOCUMENTS;
			case DEACTIVATE_USER:
				return AuditTypes.AUDIT_DEACTIVATE_USER;
			case EDIT_DEACTIVATED_USER:
				return AuditTypes.AUDIT_EDIT_DEACTIVATED_USER;
			case CHANGE_DOCUMENT_INDEXES:
				return AuditTypes.AUDIT_EDIT_DOCUMENT_INDEXES;
			case SUSPEND_ACTIVITY:
				return AuditTypes.AUDIT_SUSPEND_ACTIVITY;
			case ACCEPT_MANY_ACTIVITIES:
				return AuditTypes.AUDIT_ACCEPT_MANY_ACTIVITIES;
			case ADD_DOCUMENT_VIEW:
				return AuditTypes.AUDIT_ADD_DOCUMENT_VIEW;
			case DELETE_DOCUMENT_VIEW:
				return AuditTypes.AUDIT_DELETE_DOCUMENT_VIEW;
			case RUN_VIEW:
				return AuditTypes.AUDIT_RUN_VIEW;
			case LOAD_LICENSE:
				return AuditTypes.AUDIT_LOAD_LICENSE;
			case ADD_DOC_CLASS_PROTECTION:
				return AuditTypes.AUDIT_ADD_DOC_CLASS_PROTECTION;
			case DELETE_DOC_CLASS_PROTECTION:
				return AuditTypes.AUDIT_DELETE_DOC_CLASS_PROTECTION;
			case ADD_LINK_INDEX:
				return AuditTypes.AUDIT_ADD_LINK_INDEX;
			case DELETE_LINK_INDEX:
				return AuditTypes.AUDIT_DELETE_LINK_INDEX;
			case ADD_LINK_CONNECTION:
				return AuditTypes.AUDIT_ADD_LINK_CONNECTION;
			case DELETE_LINK_CONNECTION:
				return AuditTypes.AUDIT_DELETE_LINK_CONNECTION;
			case ADD_LINK_PROTECTION:
				return AuditTypes.AUDIT_ADD_LINK_PROTECTION;
			case CHANGE_LINK_PROTECTION:
				return AuditTypes.AUDIT_EDIT_LINK_PROTECTION;
			case DELETE_LINK_PROTECTION:
				return AuditTypes.AUDIT_DELETE_LINK_PROTECTION;
			case CHANGE_PASSWORD:
				return AuditTypes.AUDIT_CHANGE_PASSWORD;
			case PACKAGE_MANAGEMENT:
				return getPackageManagementAuditType(request);
			case ADD_REPORT:
				// A non-blank sqlQuery parameter marks an SQL query report; a missing or blank one
				// gives the view-report type.
				return StringUtils.isNotBlank(request.getParameter("sqlQuery")) ? AuditTypes.AUDIT_ADD_SQL_QUERY_REPORT
						: AuditTypes.AUDIT_ADD_VIEW_REPORT;
			case ADD_JASPER_REPORT:
				// A non-blank reportId means an existing report is edited; without it the report
				// is new.
				return StringUtils.isNotBlank(request.getParameter("reportId")) ? AuditTypes.AUDIT_EDIT_JASPER_REPORT
						: AuditTypes.AUDIT_ADD_JASPER_REPORT;
			case RUN_REPORT:
				return AuditTypes.AUDIT_RUN_VIEW_REPORT;
			case RUN_REPORT_SQL:
				return AuditTypes.AUDIT_RUN_SQL_QUERY_REPORT;
			case RUN_SAVED_REPORT:
				return AuditTypes.AUDIT_RUN_SAVED_REPORT;
			case FILTER_REPORT:
				return AuditTypes.AUDIT_FILTER_REPORT;
			case ADD_MODULE_RIGHT:
				return AuditTypes.AUDIT_ADD_MODULE_RIGHT;
			case DELETE_MODULE_RIGHT:
				return AuditTypes.AUDIT_DELETE_MODULE_RIGHT;
			case ADD_SCHEDULED_TASK:
				return AuditTypes.AUDIT_ADD_SCHEDULED_TASK;
			case MANAGE_SCHEDULED_TASK:
				return getScheduledTaskAuditType(request);
			case AUTO_LOGIN:
				return AuditTypes.AUDIT_AUTO_LOG_IN;
			case AUTO_LOGOUT:
				return AuditTypes.AUDIT_AUTO_LOG_OUT;
			case DELETE_PROCESSES:
				return AuditTypes.AUDIT_DELETE_PROCESSES;
			case ABORT_PROCESSES:
				return AuditTypes.AUDIT_ABORT_PROCESSES;
			// the handlers of these URLs leave their own audit in the request
			case ACCEPT_ACTIVITY:
			case FORM_SAVE:
			case DELETE_PROCESS:
			case ABORT_ACTIVITY:
			case CHANGE_DOCUMENT_VIEW:
			case CREATE_SYSTEM_PARAMETER:
			case REMOVE_SYSTEM_PARAMETER:
			case CHANGE_SYSTEM_PARAMETER:
			// UNKNOWN, the listed self-auditing URLs and any constant without its own case all
			// fall to null, so a new AuditUrls entry gets no automatic audit until a case is
			// added.
			case UNKNOWN:
			default:
				return null;
		}
	}

	// NotificationConfigurationGridServlet: "update" audits itself, "read" is not audited
	private AuditTypes getUserNotificationsAuditType(HttpServletRequest request) {
		// Any xaction other than "destroy" or "globalConfig", including a missing one, ends in
		// null.
		String xaction = request.getParameter("xaction");
		if ("destroy".equals(xaction)) {
			return AuditTypes.AUDIT_DELETE_USER_NOTIFICATIONS;
		}
		if ("globalConfig".equals(xaction)) {
			String value = request.getParameter("value");
			// A globalConfig request with a value other than "enable" or "disable" is not audited.
			if ("enable".equals(value)) {
				return AuditTypes.AUDIT_ENABLE_USER_NOTIFICATIONS;
			}
			if ("disable".equals(value)) {
				return AuditTypes.AUDIT_DISABLE_USER_NOTIFICATIONS;
			}
		}
		return null;
	}

	// PackageManagementServlet: only the changing actions are audited
	private AuditTypes getPackageManagementAuditType(HttpServletRequest request) {
		// defaultString turns a missing parameter into "", which reaches the default case; without
		// it the lowercase call would throw on null.
		String actionType = StringUtils.defaultString(request.getParameter("actionType"));
		// Matching is case-insensitive, so "loadPackage" and "LOADPACKAGE" both give
		// AUDIT_LOAD_PACKAGE. Locale.ENGLISH keeps the lowercasing the same whatever the server's
		// default locale is.
		switch (actionType.toLowerCase(Locale.ENGLISH)) {
			case "loadpackage":
				return AuditTypes.AUDIT_LOAD_PACKAGE;
			case "updatepackage":
				return AuditTypes.AUDIT_UPDATE_PACKAGE;
			case "closepackage":
				return AuditTypes.AUDIT_CLOSE_PACKAGE;
			case "clearpackage":
				return AuditTypes.AUDIT_CLEAR_PACKAGE;
			default:
				return null;
		}
	}

	// ScheduledTasksServlet: "update" audits itself, "awaitcompletion" is not audited
	private AuditTypes getScheduledTaskAuditType(HttpServletRequest request) {
		// A switch on a null String throws NullPointerException, so a missing action is turned
		// into "" and ends in the default case.
		String action = StringUtils.defaultString(request.getParameter("action"));
		// Unlike package management, these action names must match in exact case: "Execute" gives
		// null.
		switch (action) {
			case "execute":
				return AuditTypes.AUDIT_MANUAL_RUN_SCHEDULED_TASK;
			case "cancel":
				return AuditTypes.AUDIT_STOP_SCHEDULED_TASK;
			case "remove":
				return AuditTypes.AUDIT_DELETE_SCHEDULED_TASK;
			default:
				return null;
		}
	}

	/**
	 * True even when the parameter was sent with an empty value.
	 */
	private boolean isParamPresent(HttpServletRequest request, String param) {
		return paramsHandler.isApplicationEnctypeParamPresent(request, param);
	}
}
