/*
 * Carries the audit-list filter criteria as plain properties with no checks in the setters.
 * fromFilterConfigCore copies each criterion from a FilterConfigCore through the matching setter.
 * Any criterion added to either class must be added to that copy too, or it is lost in the
 * conversion.
 */
package com.valdador.pwfl.audit.object;

import com.valdador.pwfl.audit.FilterConfigCore;

import java.util.List;

/**
 * Filter of the audit list (see AuditDaoImpl). Unset values filter nothing: blank texts, times and durations of 0
 * or less, a null success flag, no audit types.
 */
public class FilterConfig {

	private String userId;
	private String ipAddress;
	private String threadId;
	private String auditDetails;
	/**
	 * setAuditTypes stores the list it receives without copying it.
	 */
	private List<String> auditTypes;
	/**
	 * A primitive, so it is false on a new instance.
	 */
	private boolean auditTypesBlackList;
	/**
	 * The long fields start at 0, which counts as unset, so a new FilterConfig filters nothing
	 * until values are set.
	 */
	private long auditStartedFrom;
	private long auditStartedTo;
	private long auditStoppedFrom;
	private long auditStoppedTo;
	private long auditDurationFrom;
	private long auditDurationTo;
	/**
	 * A Boolean object rather than a primitive, so null can mean no success filter, as distinct
	 * from false.
	 */
	private Boolean auditSuccess;

	/**
	 * The core must not be null; the first getter call would throw a NullPointerException.
	 */
	public static FilterConfig fromFilterConfigCore(FilterConfigCore core) {
		FilterConfig filterConfig = new FilterConfig();
		filterConfig.setUserId(core.getUserId());
		filterConfig.setIpAddress(core.getIpAddress());
		filterConfig.setThreadId(core.getThreadId());
		filterConfig.setAuditDetails(core.getAuditDetails());
		// The list reference from the core is stored directly, so later changes to that list
		// object show in this filter too.
		filterConfig.setAuditTypes(core.getAuditTypes());
		filterConfig.setAuditTypesBlackList(core.isAuditTypesBlackList());
		filterConfig.setAuditStartedFrom(core.getAuditStartedFrom());
		filterConfig.setAuditStartedTo(core.getAuditStartedTo());
		filterConfig.setAuditStoppedFrom(core.getAuditStoppedFrom());
		filterConfig.setAuditStoppedTo(core.getAuditStoppedTo());
		filterConfig.setAuditDurationFrom(core.getAuditDurationFrom());
		filterConfig.setAuditDurationTo(core.getAuditDurationTo());
		// A null in the core stays null here, so no success filter carries over.
		filterConfig.setAuditSuccess(core.getAuditSuccess());
		return filterConfig;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getThreadId() {
		return threadId;
	}

	public void setThreadId(String threadId) {
		this.threadId = threadId;
	}

	public String getAuditDetails() {
		return auditDetails;
	}

	public void setAuditDetails(String auditDetails) {
		this.auditDetails = auditDetails;
	}

	/**
	 * Returns the stored reference, so a caller that changes the list changes this filter.
	 */
	public List<String> getAuditTypes() {
		return auditTypes;
	}

	public void setAuditTypes(List<String> auditTypes) {
		this.auditTypes = auditTypes;
	}

	public boolean isAuditTypesBlackList() {
		return auditTypesBlackList;
	}

	public void setAuditTypesBlackList(boolean auditTypesBlackList) {
		this.auditTypesBlackList = auditTypesBlackList;
	}

	public long getAuditStartedFrom() {
		return auditStartedFrom;
	}

	public void setAuditStartedFrom(long auditStartedFrom) {
		this.auditStartedFrom = auditStartedFrom;
	}

	public long getAuditStartedTo() {
		return auditStartedTo;
	}

	public void setAuditStartedTo(long auditStartedTo) {
		this.auditStartedTo = auditStartedTo;
	}

	public long getAuditStoppedFrom() {
		return auditStoppedFrom;
	}

	public void setAuditStoppedFrom(long auditStoppedFrom) {
		this.auditStoppedFrom = auditStoppedFrom;
	}

	public long getAuditStoppedTo() {
		return auditStoppedTo;
	}

	public void setAuditStoppedTo(long auditStoppedTo) {
		this.auditStoppedTo = auditStoppedTo;
	}

	public long getAuditDurationFrom() {
		return auditDurationFrom;
	}

	public void setAuditDurationFrom(long auditDurationFrom) {
		this.auditDurationFrom = auditDurationFrom;
	}

	public long getAuditDurationTo() {
		return auditDurationTo;
	}

	public void setAuditDurationTo(long auditDurationTo) {
		this.auditDurationTo = auditDurationTo;
	}

	public Boolean getAuditSuccess() {
		return auditSuccess;
	}

	public void setAuditSuccess(Boolean auditSuccess) {
		this.auditSuccess = auditSuccess;
	}
}
