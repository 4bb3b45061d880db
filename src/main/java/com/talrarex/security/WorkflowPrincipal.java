package com.talrarex.security;

import java.security.Principal;

/**
 * Credentials of a login attempt: user name and password, and for a domain (LDAP) login the
 * domain's id and name. Without a domain the login is against the program's own users.
 */
public class WorkflowPrincipal implements Principal {

	private final String username;
	private final String password;
	private final String domainId;
	private final String domainName;
	private boolean mobile;

	public WorkflowPrincipal(String username, String password) {
		this(username, password, null, null);
	}

	public WorkflowPrincipal(String username, String password, String domainId, String domainName) {
		this.username = username;
		this.password = password;
		this.domainId = domainId;
		this.domainName = domainName;
	}

	@Override
	public String getName() {
		return username;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getDomainId() {
		return domainId;
	}

	public String getDomainName() {
		return domainName;
	}

	public boolean isDomainLogin() {
		return domainId != null;
	}

	public boolean isMobile() {
		return mobile;
	}

	public void setMobile(boolean mobile) {
		this.mobile = mobile;
	}
}
