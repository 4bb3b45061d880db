/*
 * JPA entity for one row of pm_domains, holding an LDAP server's address, port, bind user and
 * password, search base, username template, SPNEGO setting and the names of the directory
 * attributes to read. The first full constructor encrypts a typed password with DesEncrypter and
 * hands everything to the second, which parses the id string and copies the rest. The attribute
 * mapping fields and ldapOverSsl are set by no constructor, only through their setters.
 */
package com.talrarex.database;

import com.talrarex.struts.action.util.DesEncrypter;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Legacy view of an LDAP domain server (the table of com.valdador.pwfl.administration.user.Domain), as the Struts
 * domain pages and the login read and write it.
 */
@Entity(name = "DomainTable")
@Table(name = "pm_domains")
public class DomainTable {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	/**
	 * Declared not null and unique, but neither constructor checks the name, so a null or repeated
	 * name is rejected only by the database, if its schema carries those constraints.
	 */
	@Column(name = "domainname", nullable = false, unique = true)
	private String domainName;

	@Column(name = "domainserveradres")
	private String domainServerAdres;

	/**
	 * The column is defined as integer while the field is a Long, so a port above 2147483647
	 * cannot be stored.
	 */
	@Column(name = "domainserverport", columnDefinition = "integer")
	private Long domainServerPort;

	@Column(name = "domainuser")
	private String domainUser;

	/**
	 * Holds the encrypted form when the entity is built by the first full constructor; the setter
	 * and the second constructor store whatever they are given, so callers must pass the already
	 * encrypted value.
	 */
	@Column(name = "domainuserpassword")
	private String domainUserPassword;

	@Column(name = "domainbasesearch", length = 1000)
	private String domainBaseSearch;

	@Column(name = "usernametemplate")
	private String usernameTemplate;

	@Column(name = "domainspnego")
	private String domainSpnego;

	/**
	 * This and the mapping fields below start as null on every constructor path.
	 */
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

	/**
	 * A Boolean wrapper, so a NULL column loads as null instead of failing; isLdapOverSsl reads
	 * that null as false.
	 */
	@Column(name = "ldapoverssl")
	private Boolean ldapOverSsl;

	/**
	 * No-argument constructor that JPA uses to create instances for loaded rows.
	 */
	public DomainTable() {
	}

	// A new domain: the bind password comes as typed and is stored encrypted
	public DomainTable(String domainName, String domainServerAdres, Long domainServerPort, String domainUser,
			String domainUserPassword, String domainBaseSearch, String usernameTemplate, String domainSpnego) {
		// A null or empty password is passed on unchanged, so "" stays "" instead of becoming an
		// encrypted empty string. The id is null, so the database assigns one on insert.
		this(null, domainName, domainServerAdres, domainServerPort, domainUser,
				domainUserPassword == null || domainUserPassword.isEmpty() ? domainUserPassword
						: new DesEncrypter().encrypt(domainUserPassword),
				domainBaseSearch, usernameTemplate, domainSpnego);
	}

	// An existing domain (id as the pages send it); the bind password is given in its stored, encrypted form
	public DomainTable(String domainId, String domainName, String domainServerAdres, Long domainServerPort,
			String domainUser, String domainUserPassword, String domainBaseSearch, String usernameTemplate,
			String domainSpnego) {
		// A null or blank id gives null, meaning a new row; " 42 " is trimmed and becomes 42. A
		// non-numeric id throws NumberFormatException.
		this.id = domainId == null || domainId.trim().isEmpty() ? null : Long.valueOf(domainId.trim());
		this.domainName = domainName;
		this.domainServerAdres = domainServerAdres;
		this.domainServerPort = domainServerPort;
		this.domainUser = domainUser;
		this.domainUserPassword = domainUserPassword;
		this.domainBaseSearch = domainBaseSearch;
		this.usernameTemplate = usernameTemplate;
		this.domainSpnego = domainSpnego;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public String getDomainServerAdres() {
		return domainServerAdres;
	}

	public void setDomainServerAdres(String domainServerAdres) {
		this.domainServerAdres = domainServerAdres;
	}

	public Long getDomainServerPort() {
		return domainServerPort;
	}

	public void setDomainServerPort(Long domainServerPort) {
		this.domainServerPort = domainServerPort;
	}

	public String getDomainUser() {
		return domainUser;
	}

	public void setDomainUser(String domainUser) {
		this.domainUser = domainUser;
	}

	public String getDomainUserPassword() {
		return domainUserPassword;
	}

	public void setDomainUserPassword(String domainUserPassword) {
		this.domainUserPassword = domainUserPassword;
	}

	public String getDomainBaseSearch() {
		return domainBaseSearch;
	}

	public void setDomainBaseSearch(String domainBaseSearch) {
		this.domainBaseSearch = domainBaseSearch;
	}

	public String getUsernameTemplate() {
		return usernameTemplate;
	}

	public void setUsernameTemplate(String usernameTemplate) {
		this.usernameTemplate = usernameTemplate;
	}

	public String getDomainSpnego() {
		return domainSpnego;
	}

	public void setDomainSpnego(String domainSpnego) {
		this.domainSpnego = domainSpnego;
	}

	public String getUsernameMapping() {
		return usernameMapping;
	}

	public void setUsernameMapping(String usernameMapping) {
		this.usernameMapping = usernameMapping;
	}

	public String getFirstnameMapping() {
		return firstnameMapping;
	}

	public void setFirstnameMapping(String firstnameMapping) {
		this.firstnameMapping = firstnameMapping;
	}

	public String getLastnameMapping() {
		return lastnameMapping;
	}

	public void setLastnameMapping(String lastnameMapping) {
		this.lastnameMapping = lastnameMapping;
	}

	public String getEmailMapping() {
		return emailMapping;
	}

	public void setEmailMapping(String emailMapping) {
		this.emailMapping = emailMapping;
	}

	public String getMemberMapping() {
		return memberMapping;
	}

	public void setMemberMapping(String memberMapping) {
		this.memberMapping = memberMapping;
	}

	public String getMemberOfMapping() {
		return memberOfMapping;
	}

	public void setMemberOfMapping(String memberOfMapping) {
		this.memberOfMapping = memberOfMapping;
	}

	public String getUserAttributeMapping() {
		return userAttributeMapping;
	}

	public void setUserAttributeMapping(String userAttributeMapping) {
		this.userAttributeMapping = userAttributeMapping;
	}

	public String getGroupAttributeMapping() {
		return groupAttributeMapping;
	}

	public void setGroupAttributeMapping(String groupAttributeMapping) {
		this.groupAttributeMapping = groupAttributeMapping;
	}

	public String getNumberMapping() {
		return numberMapping;
	}

	public void setNumberMapping(String numberMapping) {
		this.numberMapping = numberMapping;
	}

	/**
	 * Returns true only for a stored TRUE; both null and FALSE give false.
	 */
	public boolean isLdapOverSsl() {
		return Boolean.TRUE.equals(ldapOverSsl);
	}

	/**
	 * Takes a primitive, so after this call the field can no longer be null.
	 */
	public void setLdapOverSsl(boolean ldapOverSsl) {
		this.ldapOverSsl = ldapOverSsl;
	}
}
