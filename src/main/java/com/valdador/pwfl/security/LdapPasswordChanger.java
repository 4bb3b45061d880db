package com.valdador.pwfl.security;

import com.talrarex.ldap.LDAPManager;
import com.valdador.pwfl.administration.user.Domain;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NameNotFoundException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.commons.lang3.StringUtils;

/**
 * Changes a user's own password in the LDAP directory of a domain: binds as the user with the current password
 * (the principal built from the domain's username template, as at login) and changes the password attribute of
 * the user's entry. A principal that is a DN is the entry itself; otherwise the entry is searched below the
 * domain's search base by the username attribute. Active Directory principals (DOMAIN\\user, user@domain) change
 * unicodePwd by removing the old value and adding the new one, which AD requires for a user's own change; other
 * directories get userPassword replaced. Errors of the directory come out as NamingException.
 */
public class LdapPasswordChanger {

	private static final String DEFAULT_USERNAME_ATTRIBUTE = "sAMAccountName";

	private final Domain domain;
	private final String userName;
	private final String currentPassword;

	public LdapPasswordChanger(Domain domain, String userName, String currentPassword) {
		if (domain == null) {
			throw new IllegalArgumentException("No domain");
		}
		this.domain = domain;
		this.userName = userName;
		this.currentPassword = currentPassword;
	}

	public void changeUserPassword(String newPassword) throws NamingException {
		String principal = LDAPManager.getFullNameFromTemplate(domain.getUsernameTemplate(), userName, domain.getDomainName());
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.REFERRAL, "throw");
		env.put(Context.PROVIDER_URL, (domain.isLdapOverSsl() ? "ldaps://" : "ldap://")
				+ domain.getDomainServerAdres() + ":" + domain.getDomainServerPort());
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, principal);
		env.put(Context.SECURITY_CREDENTIALS, StringUtils.defaultString(currentPassword));

		DirContext ctx = new InitialDirContext(env);
		try {
			String userDn = findUserDn(ctx, principal);
			ModificationItem[] modifications;
			if (isActiveDirectoryPrincipal(principal)) {
				modifications = new ModificationItem[] {
						new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute("unicodePwd", adPassword(currentPassword))),
						new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("unicodePwd", adPassword(newPassword))) };
			} else {
				modifications = new ModificationItem[] {
						new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("userPassword", newPassword)) };
			}
			ctx.modifyAttributes(userDn, modifications);
		} finally {
			ctx.close();
		}
	}

	private String findUserDn(DirContext ctx, String principal) throws NamingException {
		if (principal.contains("=")) {
			return principal;
		}
		String attribute = StringUtils.defaultIfBlank(domain.getUsernameMapping(), DEFAULT_USERNAME_ATTRIBUTE);
		SearchControls controls = new SearchControls();
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		controls.setReturningAttributes(new String[0]);
		NamingEnumeration<SearchResult> results = ctx.search(StringUtils.defaultString(domain.getDomainBaseSearch()),
				"(" + attribute + "={0})", new Object[] { userName }, controls);
		try {
			if (!results.hasMore()) {
				throw new NameNotFoundException("User " + userName + " not found in domain " + domain.getDomainName());
			}
			return results.next().getNameInNamespace();
		} finally {
			results.close();
		}
	}

	private static boolean isActiveDirectoryPrincipal(String principal) {
		return principal.contains("\\") || principal.contains("@");
	}

	// AD takes the password in double quotes, UTF-16LE encoded
	private static byte[] adPassword(String password) {
		return ("\"" + StringUtils.defaultString(password) + "\"").getBytes(StandardCharsets.UTF_16LE);
	}
}
