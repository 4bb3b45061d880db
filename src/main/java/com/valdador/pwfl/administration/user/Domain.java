/*
 * Maps the table pm_domains, which stores the connection and attribute-mapping settings of an LDAP
 * domain server. The mapping annotations are on the fields, so Hibernate reads and writes those
 * fields directly. The class exposes getters only. getDecryptedPassword decrypts the stored bind
 * password on demand, and the SSL flag reads a null column as false.
 */
package com.valdador.pwfl.administration.user;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.talrarex.struts.action.util.DesEncrypter;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * An LDAP domain server: address, bind user (password stored encrypted by DesEncrypter), search base, the
 * template of the bind name and the mapping of LDAP attributes to user data. The same table is written by the
 * legacy entity com.talrarex.database.DomainTable.
 */
@Entity
@Table(name = "pm_domains")
public class Domain {

	/**
	 * The database generates the id through an identity column, so the field stays null until the
	 * row is inserted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	/**
	 * The name is unique and required, which lets DomainServiceImpl.getByName look a domain up by
	 * name.
	 */
	@Column(name = "domainname", nullable = false, unique = true)
	private String domainName;

	@Column(name = "domainserveradres")
	private String domainServerAdres;

	@Column(name = "domainserverport")
	private Integer domainServerPort;

	@Column(name = "domainuser")
	private String domainUser;

	/**
	 * The encrypted password is left out of JSON output.
	 */
	@JsonIgnore
	@Column(name = "domainuserpassword")
	private String domainUserPassword;

	/**
	 * The search base is allowed up to 1000 characters.
	 */
	@Column(name = "domainbasesearch", length = 1000)
	private String domainBaseSearch;

	@Column(name = "usernametemplate")
	private String usernameTemplate;

	@Column(name = "domainspnego")
	private String domainSpnego;

	@Column(name = "usernamemapping")
	private String usernameMapping;

	@Column(name = "firstnamemapping")
	private String firstnameMapping;

	@Column(name = "lastnamemapping")
	private String lastnameMapping;

	@Column(name = "emailmapping")
	private String emailMapping;

	@Column(name = "membermapping")
	private String memberMapping;

	@Column(name = "memberofmapping")
	private String memberOfMapping;

	@Column(name = "userattributemapping")
	private String userAttributeMapping;

	@Column(name = "groupattributemapping")
	private String groupAttributeMapping;

	@Column(name = "numbermapping")
	private String numberMapping;

	@Column(name = "ldapoverssl")
	private Boolean ldapOverSsl;

	public Long getId() {
		return id;
	}

	public String getDomainName() {
		return domainName;
	}

	public String getDomainServerAdres() {
		return domainServerAdres;
	}

	public Integer getDomainServerPort() {
		return domainServerPort;
	}

	public String getDomainUser() {
		return domainUser;
	}

	public String getDomainUserPassword() {
		return domainUserPassword;
	}

	// The bind password in clear text
	@JsonIgnore
	public String getDecryptedPassword() {
		// Null and "" are returned as they are and are never passed to DesEncrypter.
		if (domainUserPassword == null || domainUserPassword.isEmpty()) {
			return domainUserPassword;
		}
		// A new DesEncrypter is created for every call.
		return new DesEncrypter().decrypt(domainUserPassword);
	}

	public String getDomainBaseSearch() {
		return domainBaseSearch;
	}

	public String getUsernameTemplate() {
		return usernameTemplate;
	}

	public String getDomainSpnego() {
		return domainSpnego;
	}

	public String getUsernameMapping() {
		return usernameMapping;
	}

	public String getFirstnameMapping() {
		return firstnameMapping;
	}

	public String getLastnameMapping() {
		return lastnameMapping;
	}

	public String getEmailMapping() {
		return emailMapping;
	}

	public String getMemberMapping() {
		return memberMapping;
	}

	public String getMemberOfMapping() {
		return memberOfMapping;
	}

	public String getUserAttributeMapping() {
		return userAttributeMapping;
	}

	public String getGroupAttributeMapping() {
		return groupAttributeMapping;
	}

	public String getNumberMapping() {
		return numberMapping;
	}

	/**
	 * A null column counts as false.
	 */
	public boolean isLdapOverSsl() {
		return Boolean.TRUE.equals(ldapOverSsl);
	}
}
