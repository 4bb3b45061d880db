/*
 * Carries the JSON body of an LDAP user import request: the domain to import from, the DN path and
 * filter to search, default group names, and three flags for group assignment. LdapUserController
 * reads all of these through the getters.
 */
package com.valdador.pwfl.web.controller.api.administration.user;

import java.util.List;

class ImportLdapUsersDto {
	/**
	 * Boxed so that a missing domain id stays null, which the controller rejects with
	 * Assert.notNull before any lookup.
	 */
	private Long domainId;
	private String dnPath;
	private String importFilter;
	/**
	 * When this is null or empty the controller falls back to one localized default group name;
	 * otherwise the names are joined with ";".
	 */
	private List<String> defaultGroupNames;
	/**
	 * Boolean flags absent from the body stay false.
	 */
	private boolean addToDefaultGroup;
	private boolean addToLdapGroup;
	private boolean createNotExistingGroups;

	public Long getDomainId() {
		return this.domainId;
	}

	public String getDnPath() {
		return this.dnPath;
	}

	public String getImportFilter() {
		return this.importFilter;
	}

	public List<String> getDefaultGroupNames() {
		return this.defaultGroupNames;
	}

	public boolean isAddToDefaultGroup() {
		return this.addToDefaultGroup;
	}

	public boolean isAddToLdapGroup() {
		return this.addToLdapGroup;
	}

	public boolean isCreateNotExistingGroups() {
		return this.createNotExistingGroups;
	}

	public void setDomainId(final Long domainId) {
		this.domainId = domainId;
	}

	public void setDnPath(final String dnPath) {
		this.dnPath = dnPath;
	}

	public void setImportFilter(final String importFilter) {
		this.importFilter = importFilter;
	}

	public void setDefaultGroupNames(final List<String> defaultGroupNames) {
		this.defaultGroupNames = defaultGroupNames;
	}

	public void setAddToDefaultGroup(final boolean addToDefaultGroup) {
		this.addToDefaultGroup = addToDefaultGroup;
	}

	public void setAddToLdapGroup(final boolean addToLdapGroup) {
		this.addToLdapGroup = addToLdapGroup;
	}

	public void setCreateNotExistingGroups(final boolean createNotExistingGroups) {
		this.createNotExistingGroups = createNotExistingGroups;
	}
}
