package com.talrarex.util;

import lombok.Getter;
import lombok.Setter;

/**
 * A row of the process rights page: a user or group (isGroup "true"/"false") and its rights to a process
 * definition; a global row shows rights held for all definitions (changed under Administration, Rights).
 */
@Getter
@Setter
public class ProcessProtection {

	private String userName;
	private String isGroup;
	private String procTypeId;
	private boolean global;
	private boolean view;
	private boolean create;
	private boolean delete;
	private boolean stats;
	private boolean history;
	private boolean historyComments;
	private boolean dashboard;

	public String getIsGroupVar() {
		return isGroup;
	}
}
