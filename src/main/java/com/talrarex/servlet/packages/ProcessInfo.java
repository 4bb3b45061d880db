package com.talrarex.servlet.packages;

import java.util.Date;

/**
 * A process of a package version as the package administration lists it (JSON through Gson), and as its
 * selection comes back in the parameter processes.
 */
public class ProcessInfo {

	private String id;
	private String procDefId;
	private String name;
	private String description;
	private String state;
	private Date created;
	private Date started;
	private Date laststatetime;
	private String key;

	public ProcessInfo(String id, String procDefId, String name, String description, String state, Date created,
			Date started, Date laststatetime) {
		this.id = id;
		this.procDefId = procDefId;
		this.name = name;
		this.description = description;
		this.state = state;
		this.created = created;
		this.started = started;
		this.laststatetime = laststatetime;
	}

	public String getId() {
		return id;
	}

	public String getProcDefId() {
		return procDefId;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
