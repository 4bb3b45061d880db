package com.talrarex.struts.form;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.struts.action.ActionForm;

import lombok.Getter;
import lombok.Setter;

/**
 * An LDAP domain server being added or edited; the password is left empty to keep the stored one.
 */
@Getter
@Setter
public class DomainForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String domainId;
	private String domainName;
	private String domainServer;
	private String domainServerPort;
	private String domainUser;
	private String domainUserPassword;
	private String domainBaseSearch;
	private String usernameTemplate;
	private String domainSpnego;
	private String usernameMapping;
	private String firstnameMapping;
	private String lastnameMapping;
	private String emailMapping;
	private String memberMapping;
	private String memberOfMapping;
	private String userAttributeMapping;
	private String groupAttributeMapping;
	private String numberMapping;
	private Boolean ldapOverSsl = Boolean.FALSE;

	// Name, server and base search are given and the port is a number
	public boolean validateSelectedFields() {
		return StringUtils.isNotBlank(domainName) && StringUtils.isNotBlank(domainServer)
				&& StringUtils.isNotBlank(domainBaseSearch) && NumberUtils.isDigits(StringUtils.trim(domainServerPort));
	}
}
