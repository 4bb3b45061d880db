package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

import lombok.Getter;
import lombok.Setter;

/**
 * Which LDAP users to import and into which groups.
 */
@Getter
@Setter
public class ImportUserForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String searchFilter;
	private String domainId;
	private String ldapUserGroupName;
	private boolean toDefaultGroup;
	private boolean toLDAPGroup;
	private boolean createGroup;
}
