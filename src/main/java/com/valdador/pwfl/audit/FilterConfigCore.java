package com.valdador.pwfl.audit;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * Filter of the stored audits for code outside the audit package (see FilterConfig.fromFilterConfigCore). Unset
 * values filter nothing: blank texts, times and durations of 0 or less, a null success flag, no audit types.
 */
@Getter
@Builder
public class FilterConfigCore {

	private final String userId;
	private final String ipAddress;
	private final String threadId;
	// audit type names; with auditTypesBlackList they are the types left out
	private final List<String> auditTypes;
	private final boolean auditTypesBlackList;
	// epoch milliseconds
	private final long auditStartedFrom;
	private final long auditStartedTo;
	private final long auditStoppedFrom;
	private final long auditStoppedTo;
	private final long auditDurationFrom;
	private final long auditDurationTo;
	private final Boolean auditSuccess;
	// text searched in the stored parameters
	private final String auditDetails;
}
