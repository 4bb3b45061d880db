/*
 * Checks LDAP logins and imports LDAP accounts into the local user store. AuthorizeUserInDomain
 * builds a JNDI environment from the Domain record and binds with the given credentials. It keeps
 * the failure message and code in instance fields for the two getters. The static addUsersFromLdap
 * overloads all funnel into the eleven-argument version. That version binds with the domain's
 * service account, collects every matching entry page by page, checks the total against the
 * license, and passes each user entry, and each user reached through a group's member attribute,
 * to addUser. When synchronize is set, local domain users not seen in the run who belong to a
 * deactivation group are then deactivated, and their work is handed to a default user or their
 * superiors.
 */
package com.talrarex.ldap;

import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.user.Deactivation;
import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.DomainService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.exception.GroupAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.administration.user.exception.InvalidEmailException;
import com.valdador.pwfl.administration.user.exception.UserAlreadyExistException;
import com.valdador.pwfl.license.LicenseVerificator;
import com.valdador.pwfl.license.exceptions.TooManyUsersException;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.exception.ServiceException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.util.Assert;

/**
 * Only AuthorizeUserInDomain and the two getters use instance state; every import path is static
 * and keeps no state between calls.
 */
public class LDAPManager {
	
	private static final Logger log = Logger.getLogger(LDAPManager.class);
	/**
	 * Fallback principal template; for domain CORP and user jan it yields CORP\jan (the doubled
	 * backslash in source is one character).
	 */
	public static final String DEFAULT_USERNAME_TEMPLATE = "<domain>\\<user>";
	/**
	 * Number of entries asked for in each paged search round trip; searchAccounts keeps requesting
	 * pages until the server stops returning a cookie.
	 */
	public static final int LDAP_PAGE_SIZE = 500;

	/** kod błędu ostatniej nieudanej autoryzacji */
    private LdapErrorCodes errorCode;
    /** komunikat błędu */
    private String errorMessage;

    /**
    * Metoda sprawdza poprawność logowania do wskazanej domeny z użyciem podanych danych uwierzytelniających.
    * Logowanie następuje poprzez wywołanie żądania LDAP bind z przekazanymi danymi.
    * W razie błędu jego opis i kod są dostępne przez metody getErrorMessage oraz getErrorCode.
    *
    * @param userName login
    * @param password hasło użytkownika
    * @param domainId id definicji zasobu LDAP
    * @return true --> brak błędu, false --> błąd
    */
    public boolean AuthorizeUserInDomain(String userName, String password, String domainId)
    {
        // Stays false when no Domain matches the id, so an unknown domain reports failure without
        // setting errorCode or errorMessage.
        boolean bRet = false;
        DomainService ds = SpringContext.getBean(DomainService.class);
        // new Long throws NumberFormatException for a non-numeric id, and nothing here catches it.
        Domain domain = ds.getDomain(new Long(domainId));

    	if (domain != null) {
            // REFERRAL "throw" makes JNDI raise a ReferralException, which is a NamingException,
            // instead of following the referral, so such a bind ends in the catch below.
            Hashtable<String,String> env = new Hashtable<String,String>();

            // Use the standard LDAP service provider
            // Service Provider
            env.put(Context.INITIAL_CONTEXT_FACTORY,
                    "com.sun.jndi.ldap.LdapCtxFactory");

            // referral is the LDAP term for a pointer to another directory server
            // that should be searched for information on a specified object.
            env.put(Context.REFERRAL, "throw");

            String LDAP = getProtocol(domain)+domain.getDomainServerAdres() + ":" + domain.getDomainServerPort().toString();
            log.info("PROVIDER_URL: "+LDAP);
            // Network location of LDAP DB server
            env.put(Context.PROVIDER_URL, LDAP);

            // Principal sent in the bind; a null template with user jan and domain CORP gives
            // "CORP\jan".
            String sFullUser = getFullNameFromTemplate(
            		domain.getUsernameTemplate(),
            		userName,
            		domain.getDomainName());

            // Brak hasła - autoryzacja nie jest wykonywana
            if(password == null || password.equals(""))
            {
                // An empty password is rejected before any bind because an LDAP simple bind with
                // an empty password can be accepted as an anonymous bind, which would report
                // success without checking anything. The error fields are left untouched here.
                log.warn("Autoryzacja w LDAP, użytkownika: " + sFullUser + " nie powiodła się. Nie podano hasła!");
                return false;
            }

            // Authenticated username
            log.info("SECURITY_PRINCIPAL: "+sFullUser);
            env.put(Context.SECURITY_PRINCIPAL, sFullUser);

            env.put(Context.SECURITY_CREDENTIALS, password);

            //Initialize interaction with LDAP server
            try {
                    // Constructing the context performs the bind, so reaching the next line means
                    // the server accepted the credentials. The context is closed at once because
                    // only the check is needed.
                    new InitialDirContext(env).close();
                    //successful auth
                    log.info("Autoryzacja w LDAP, użytkownika: " + sFullUser + " powiodła się.");
                    bRet = true;
            }

            //Stores error code
            catch (NamingException ne) {
                    // Message and code both come from the exception's explanation, so the getters
                    // describe the same failure.
                    errorMessage = ne.getExplanation();
                    log.warn("Autoryzacja w LDAP, użytkownika: " + sFullUser + " nie powiodła się.");
                    log.warn("Wyjaśnienie wyjątku: " + errorMessage);
                    // Any problem while parsing, including a null explanation, falls back to
                    // UNKNOWN inside extractErrorCode rather than escaping.
                    errorCode = extractErrorCode(ne.getExplanation());
                    log.error(ne.getMessage(), ne);
                    bRet = false;
            }


    	}

    	return bRet;
    }

	/**
	 * The scheme depends only on the domain's SSL flag; the port is appended separately by the
	 * callers.
	 */
	private static String getProtocol(Domain domain) {
		if(domain.isLdapOverSsl())
			return "ldaps://";
		else 
			return "ldap://";
	}
    
    /**
     * Wraps the parser so that a message in an unexpected format yields UNKNOWN plus a warning
     * instead of an exception.
     */
    private LdapErrorCodes extractErrorCode(String exceptionExplanation) {
        try {
            return LdapErrorCodes.extractCodeFromErrorMessage(exceptionExplanation);
        } catch (Exception e) {
            log.warn("Could not extract LDAP's error code from error message.");
            return LdapErrorCodes.UNKNOWN;
        }
    }
    
    /**
     * Imports everyone into the configured groups only: default-group placement on, LDAP groups
     * off, group creation off.
     */
    public static void addUsersFromLdap(	String domainName,
    										String DNPath,
    										String domainGroups) throws TooManyUsersException
    {
		addUsersFromLdap(domainName, DNPath, domainGroups, true, false, false);
    }

    public static void addUsersFromLdap(	String domainName,
    										String DNPath,
    										String domainGroups,
    										boolean toDefaultGroup,
    										boolean toLDAPGroup,
    										boolean createGroup) throws TooManyUsersException
    {
		// "(&)" is the LDAP absolute-true filter and matches every entry under the base.
		// Synchronisation stays off and "admin" is the default user.
		addUsersFromLdap(domainName, DNPath, "(&)", domainGroups,
				toDefaultGroup, toLDAPGroup, createGroup, false, "admin", "");
    }

    
    public static void addUsersFromLdap(	String domainName,
    										String DNPath,
    										String sFormFilter,
    										String domainGroups,
    										boolean toDefaultGroup,
    										boolean toLDAPGroup,
    										boolean createGroup,
    										boolean synchronize,
    										String defaultUser,
                                            String excludedGroups) throws TooManyUsersException {
        // "<all>" as the deactivation list means every group in the system is eligible when
        // synchronising.
        addUsersFromLdap(domainName, DNPath, sFormFilter, domainGroups,
                toDefaultGroup, toLDAPGroup, createGroup, synchronize, "<all>", defaultUser, excludedGroups);
    }

    /**
    * Metoda pobiera z domeny wskazanej przez domainName użytkowników (z pomocą filtra sFormFilter),
    * a następnie dopisuje zaimportowanych użytkowników do lokalnych grup wskazanych w domainGroups.
    * Liczba importowanych użytkowników jest sprawdzana z licencją.
    *
    * @param domainName   nazwa definicji zasobu LDAP
    * @param DNPath  ścieżka DN doklejana do bazy wyszukiwania domeny
    * @param sFormFilter  filtr wyszukiwania LDAP
    * @param domainGroups    grupy (rozdzielone średnikiem), do których zostaną dopisani użytkownicy
    */
	public static void addUsersFromLdap(
			String domainName,
			String DNPath,
			String sFormFilter,
			String domainGroups, boolean toDefaultGroup, boolean toLDAPGroup,
                                           boolean createGroup, boolean synchronize,
            String deactivationUsersFromGroups,
            String defaultUser, String excludedGroups)
            throws TooManyUsersException {
		// Assert throws IllegalArgumentException for a blank group list before any lookup or LDAP
		// traffic.
		Assert.isTrue(StringUtils.isNotBlank(domainGroups), "Default group name cannot be empty");
        log.info("addUsersFromLdap( String domainName=" + domainName + ", String DNPath=" + DNPath +
                ", String domainGroups=" + domainGroups + ", boolean toDefaultGroup=" + toDefaultGroup +
                ", boolean toLDAPGroup=" + toLDAPGroup + ", boolean createGroup=" + createGroup + ", " +
                "boolean synchronize=" + synchronize +
                ", String defaultUser=" + defaultUser +
                ", String excludedGroups="+ excludedGroups + ")");

		DomainService ds = SpringContext.getBean(DomainService.class);
		// An unknown domain name skips all work; the method only logs that it finished.
		Domain domain = ds.getByName(domainName);
		
		if (domain != null)
		{
            // The default user must be an existing user, "<superior>" (any case) or blank, and
            // this is checked before connecting so a bad value fails early.
            if (ServiceFactory.getUserService().getUser(defaultUser) == null &&
                    !StringUtils.equalsIgnoreCase(defaultUser, "<superior>") && StringUtils.isNotBlank(defaultUser)) {
                throw new IllegalArgumentException("User name: " + defaultUser + " not found or parameter is not equal to <superior>");
            }
            if(StringUtils.isBlank(domainGroups)){
                throw new IllegalArgumentException("Default group name cannot be empty");
            }

            
            Hashtable<String, String> env = new Hashtable<String, String>();

            // Use the standard LDAP service provider
            // Service Provider
            env.put(Context.INITIAL_CONTEXT_FACTORY,
                    "com.sun.jndi.ldap.LdapCtxFactory");

            // referral is the LDAP term for a pointer to another directory server
            // that should be searched for information on a specified object.
            env.put(Context.REFERRAL, "throw");

            // protocol + // Network location of LDAP DB server
            String LDAP = getProtocol(domain)+domain.getDomainServerAdres() + ":"
                    + domain.getDomainServerPort().toString();
            log.debug("LDAP:"+LDAP);
            env.put(Context.PROVIDER_URL, LDAP);

			//Authenticated username
            String sFullUser = getFullNameFromTemplate(
            		domain.getUsernameTemplate(),
            		domain.getDomainUser(),
            		domain.getDomainName());
            log.debug("sFullUser:" + sFullUser);

        	// Example: "A; B ;A" becomes {A, B}.
        	Set<String> domainGroupsSet = splitGroups(domainGroups);
        	
        	Set<String> excludedGroupsSet = splitGroups(excludedGroups);
        	
        	Set<String> deactivationUsersFromGroupsSet = new HashSet<>();
        	
        	// "<all>" (any case) takes the names of every group in the system. Any other value is
        	// split like the group lists, and a blank value gives an empty set, so nobody is
        	// deactivated.
        	if( StringUtils.equalsIgnoreCase(deactivationUsersFromGroups, "<all>") ) {
        		Set<UserGroup> systemUserGroups = getAllSystemUserGroups().stream().distinct().collect(Collectors.toSet());
        		deactivationUsersFromGroupsSet = getGroupsNames(systemUserGroups).stream().collect(Collectors.toSet());
        	} else {
        		deactivationUsersFromGroupsSet = splitGroups(deactivationUsersFromGroups);
        	}
        	
			env.put(Context.SECURITY_PRINCIPAL, sFullUser); // User DN or other form of ID that LDAP understands
			env.put(Context.SECURITY_CREDENTIALS, domain.getDecryptedPassword());

			LdapContext ctx = null;
			try {
                                // An LdapContext is needed instead of a plain DirContext because
                                // searchAccounts sets request controls for paging.
                                ctx = new InitialLdapContext(env, null);
				log.debug("AuthorizeUserInDomain OK");
				
				//Specify searches to be used
				SearchControls constraints = new SearchControls();
				//Search the whole subtree below the base
				log.debug("Setting constraints");
				constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
				// A count limit of 0 means the client imposes no limit; server-side limits still
				// apply per page.
				constraints.setCountLimit(0);	// all users without limit
				
		        log.debug("Setting filters");
		        
		        String baseSearch = domain.getDomainBaseSearch();
		        // DNPath is prefixed to the base, e.g. "OU=Sales" and "DC=corp,DC=local" give
		        // "OU=Sales,DC=corp,DC=local".
		        if( DNPath != null && DNPath.compareTo("") != 0)
		        	baseSearch = DNPath+","+baseSearch;
		        
		        // A blank filter is replaced with the match-all filter so the search is never sent
		        // with an empty filter.
		        if(StringUtils.isBlank(sFormFilter)){
		            sFormFilter = "(&)";
		        }
				log.debug("Setting filters to:"+sFormFilter);
		        
				log.debug("Searching base using:"+baseSearch);
	    		// All pages are gathered in memory first, so the license check below sees the full
	    		// result count.
	    		List<SearchResult> accounts = searchAccounts(ctx, constraints, sFormFilter, baseSearch);

				int resultSize = accounts.size();
				// The count includes every returned entry, group entries and entries that will be
				// skipped included. Exceeding the limit throws before any user is created.
				if (!LicenseVerificator.areNextUsersAllowed(resultSize)) {
					throw new TooManyUsersException();
				}
				// Every user returned by addUser lands here so that deactivation spares anyone
				// seen in this run, whether found directly or through a group.
				Set<User> addedUsers = new HashSet<>();
				log.debug("Enumerating results.");
				for (SearchResult account : accounts) {
					Attributes sAttr = account.getAttributes();
					Attribute attrAccountName = sAttr
							.get(domain.getUsernameMapping());
					Attribute attrMember = sAttr.get(domain.getMemberMapping());
					Attribute attrObjectClass = sAttr.get("objectClass");

					String objAccountName = "";

					if (attrAccountName != null) {
						// Only the first value of the username attribute is used.
						objAccountName = (String) attrAccountName.get();
					}

					// Requires an objectClass value exactly equal to "user" (case-sensitive) and a
					// non-empty account name; other entries are skipped.
					if (hasObjectClass("user", attrObjectClass)
							&& objAccountName.compareTo("") != 0) {
						// create user
						User user = addUser(domainGroupsSet, objAccountName, domain, ctx, 
								constraints, "(&)", sAttr, toDefaultGroup, toLDAPGroup, createGroup, synchronize, excludedGroupsSet);
						addedUsers.add(user);
					}

					// For group entries each member value is a DN used as a new search base with
					// the caller's filter and subtree scope. Only user entries found there are
					// imported; groups found this way are not expanded further. These searches run
					// on the same context and are not paged by this loop.
					if (hasObjectClass("group", attrObjectClass) && attrMember != null
							&& attrMember.size() > 0) {
						for (int p = 0; p < attrMember.size(); p++) {
							String sMemberDefinition = (String) attrMember.get(p);
							log.debug("Searching member base using:" + sMemberDefinition);
							NamingEnumeration<SearchResult> memberResults = ctx
									.search(sMemberDefinition, sFormFilter,
											constraints);

							log.debug("Enumerating results.");
							while (memberResults.hasMore()) {
								SearchResult memberSr = memberResults
										.next();
								Attributes sMemberAttr = memberSr
										.getAttributes();
								log.debug("Attributes:" + sMemberAttr.toString());

								Attribute attrMemberAccountName = sMemberAttr
										.get(domain.getUsernameMapping());
								Attribute attrMemberObjectClass = sMemberAttr
										.get("objectClass");

								String objMemberAccountName = "";

								if (attrMemberAccountName != null) {
									objMemberAccountName = (String) attrMemberAccountName
											.get();
								}
								log.debug("Try create object in system: objMemberAccountName:" + objMemberAccountName);
								if (hasObjectClass("user", attrMemberObjectClass)
										&& objMemberAccountName.compareTo("") != 0) {
									// create user
									User user = addUser(domainGroupsSet, objMemberAccountName, domain, ctx, 
											constraints, "(&)", sMemberAttr, toDefaultGroup, toLDAPGroup, createGroup, 
											synchronize, excludedGroupsSet);
									addedUsers.add(user);
								}
							}
							// Each member enumeration is closed before the next member DN is
							// searched.
							memberResults.close();

						}
					}
				}
				// Deactivation runs only after every entry and group member has been processed, so
				// addedUsers is complete.
				if (synchronize)
					deactivateOldUsersInDomain(domainName, addedUsers, defaultUser, deactivationUsersFromGroupsSet);
			} catch (NamingException | IOException e1) {
				// Naming and I/O failures are rethrown as an unchecked exception carrying only the
				// message. TooManyUsersException passes through unchanged.
				String errorMessage = "AuthorizeUserInDomain Failed: "
						+ e1.getMessage();
				log.error(errorMessage, e1);
                throw new RuntimeException(errorMessage);
			} finally {
				// The context is closed on every exit path, and a failure to close is only logged
				// so it cannot mask the original outcome.
				if (ctx != null) {
					try {
						ctx.close();
					} catch (NamingException e) {
						log.warn("Could not close LDAP context: " + e.getMessage());
					}
				}
			}
		}

		log.info("addUsersFromLdap( String domainName=" + domainName + ", String DNPath=" + DNPath + ", String domainGroups=" + domainGroups + ") finished");
	}

	/**
	 * Collects every page of a search using the paged results control. The first request carries
	 * no cookie and is non-critical. Each later request passes back the server's cookie and is
	 * critical. The loop ends when the response cookie is null. The last control set stays on ctx
	 * after return, so later searches on the same context carry it.
	 */
	private static List<SearchResult> searchAccounts(LdapContext ctx, SearchControls constraints, String filter,
			String baseSearch) throws NamingException, IOException {
		List<SearchResult> accounts = new ArrayList<>();
		byte[] cookie = null;
		// Non-critical first request, so a server without paging support still answers the first
		// search.
		ctx.setRequestControls(new Control[] { new PagedResultsControl(LDAP_PAGE_SIZE, false) });
		do {
			NamingEnumeration<SearchResult> results = ctx.search(baseSearch,
					filter, constraints);
			while (results.hasMoreElements()) {
				accounts.add(results.nextElement());
			}
			// Response controls are read only after the page is fully enumerated, because the
			// cookie arrives with the end of the result.
			Control[] controls = ctx.getResponseControls();
			if (controls != null) {
				for (int i = 0; i < controls.length; i++) {
					if (controls[i] instanceof PagedResultsResponseControl) {
						PagedResultsResponseControl prrc = (PagedResultsResponseControl) controls[i];
						cookie = prrc.getCookie();
					}
				}
			} else {
				log.debug("No controls were sent from the server");
			}
			// Re-activate paged results
			ctx.setRequestControls(new Control[] { new PagedResultsControl(LDAP_PAGE_SIZE,
					cookie, Control.CRITICAL) });
		} while ((cookie != null));
		return accounts;
	}

	/**
	 * Splits a semicolon list and trims each name. A blank input gives an immutable empty set.
	 * Trailing separators are dropped by split, so "A;" gives {A}, while "A;;B" gives {A, "", B}.
	 */
	private static Set<String> splitGroups(String userGroups) {
		if( StringUtils.isBlank(userGroups) ) {
			return Collections.emptySet();
		}
		
		String[] groups = userGroups.trim().split(";");
		return Arrays.asList(groups).stream()
			.map(g -> g.trim())
			.collect(Collectors.toSet());
	}
	
	/**
	 * Deactivates local users of the domain who were not returned by this import and who belong to
	 * at least one of the named groups.
	 */
	private static void deactivateOldUsersInDomain(String domainName, Set<User> addedUsers, 
																		String defaultUser, Set<String> deactivationUsersFromGroups) {
		UserFinder uf = FinderFactory.getUserFinder();
        UserService us = ServiceFactory.getUserService();
        
		DetachedCriteria dc = DetachedCriteria.forClass(User.class);
		// Local names are built by addUser as "<domain>/<account>", so this pattern selects every
		// user imported from this domain.
		dc.add(Restrictions.like("userName", domainName+"/%"));
        // Positions, groups and superior users are join-fetched because the group check and
        // getSuperiorUsers read them after the finder call returns.
        dc.setFetchMode("positions", FetchMode.JOIN);
        dc.setFetchMode("groups", FetchMode.JOIN);
	    dc.setFetchMode("positions.higherPosition", FetchMode.JOIN);
	    dc.setFetchMode("positions.higherPosition.user", FetchMode.JOIN);
        List<User> results = uf.findByCriteria(dc);
        
		// Join fetches of collections can return the same user once per joined row; the set folds
		// those duplicates before users seen in this run are removed.
		Set<User> users = new HashSet<>(results);
		users.removeAll(addedUsers);

		Set<User> usersToDeactivate = new HashSet<>();
		// only users belonging to one of the deactivation groups are deactivated
		for(User u : users) {
			// Group names are compared exactly and case-sensitively against each of the user's
			// groups.
			boolean included = deactivationUsersFromGroups.stream().anyMatch( deactivationGroupName ->
					u.getGroups().stream().anyMatch(userGroupName -> userGroupName.getName().equals(deactivationGroupName))
			);
			
			if(included){
				usersToDeactivate.add(u);
			}
		}
		
		// Each user is deactivated separately; the first assignee takes over notifications,
		// reports, substitutions, views and other activities, and the whole list is set as the
		// users.
		usersToDeactivate.forEach( user -> {
			List<User> assignments = getAssignmentUsers(user, defaultUser);
			Deactivation deactivation = Deactivation.create(user.getUserName());
			// getAssignmentUsers always returns at least one element, so index 0 exists.
			User notificationUser = assignments.get(0);
			deactivation.setNotificationUser(notificationUser);
			deactivation.setReportUser(notificationUser);
			deactivation.setSubstitutionUser(notificationUser);
			deactivation.setViewUser(notificationUser);
			deactivation.setOtherAcitivitiesUser(notificationUser);
			deactivation.setUsers(assignments);
			us.deactivateUser(deactivation);
		});
		
	}

	private static List<User> getAssignmentUsers(User deactivatedUser, String defaultUser) {
		// An empty default user means "admin".
		String targetUserName = StringUtils.isEmpty(defaultUser) ? "admin" : defaultUser;
		log.debug("Default user:" + targetUserName);
		List<User> assignments = new ArrayList<>();
		// "<superior>" (any case) hands work to the active superiors. If there are none, "admin"
		// is used so the list is never empty.
		if( targetUserName.equalsIgnoreCase("<superior>") ) {
			assignments = getSuperiorUsers(deactivatedUser);
			log.debug("superiors of user: " + deactivatedUser);
			for( User user : assignments ) {
				log.debug(user.getUserName() + " ");
			}
			
			if(assignments.isEmpty())
				assignments.add(ServiceFactory.getUserService().getUser("admin"));
		} else {
			assignments.add(ServiceFactory.getUserService().getUser(targetUserName));
		}
		return assignments;
	}

	/**
	 * Follows each position of the user to its higher position and that position's holder. Each
	 * holder is reloaded through the service so that the current active flag decides. The user is
	 * excluded and duplicates are removed, so two positions under the same manager give one entry.
	 */
	private static List<User> getSuperiorUsers(User deactivatedUser) {
		return deactivatedUser.getPositions().stream()
			.map(position -> position.getHigherPosition())
			.filter(Objects::nonNull)
			.map(Position::getUser)
			.filter(Objects::nonNull)
			.filter( user -> {
				User currentUser = ServiceFactory.getUserService().getUser(user.getUserName());
				return currentUser.isActive();
			})
			.filter( user -> !user.getUserName().equals(deactivatedUser.getUserName()) )
			.distinct()
			.collect(Collectors.toList());
	}


	/**
	 * Checks every value of the multi-valued objectClass attribute for an exact, case-sensitive
	 * match; a missing attribute counts as no match.
	 */
	private static boolean hasObjectClass(String objectClass, Attribute attr) throws NamingException{
		if(attr == null) return false;
		
		for (int i = 0; i < attr.size(); i++) {
			String clazz = (String) attr.get(i);
			if(objectClass.equals(clazz)) return true;
		}
		return false;
	}
	
	/**
	 * Creates or updates the local user for one LDAP entry and returns it. The result is null when
	 * the user already exists and synchronize is off, or when a service exception is caught before
	 * the user is assigned.
	 */
	private static User addUser(Set<String> domainGroups, String objAccountName,
			Domain domain, DirContext ctx, SearchControls constraints, String filter,
			Attributes sAttr, boolean toDefaultGroup, boolean toLDAPGroup, boolean createGroup, boolean synchronize,
			Set<String> excludedGroups) throws NamingException {
		UserService us = ServiceFactory.getUserService();
		log.debug("Attributes:" + sAttr.toString());

		Attribute attrMemberOf = sAttr.get(domain.getMemberOfMapping());
		LdapUserInfo ldapUserInfo = getLdapUserInfo(domain, sAttr);
		User user = null;
		try {
			// Every configured group is created if missing, so the group assignments below can
			// name them.
			for(String group : domainGroups) {
				if (us.getGroup(group) == null) {
					us.createGroup(new UserGroup(group));
				}
			}
			// Lowercasing maps "Jan" and "jan" in LDAP to the same local user, e.g. "CORP/jan".
			objAccountName = objAccountName.toLowerCase();
			String sFullUserName = domain.getDomainName() + "/"
					+ objAccountName;
			if (us.getUser(sFullUserName) == null) {
				List<String> groups = new ArrayList<>();
				if (toLDAPGroup) {
					groups = getLDAPUserGroups(us, ctx, constraints, filter,
							attrMemberOf, sFullUserName, createGroup);
				}
				// Example: LDAP groups off gives an empty list, so the configured groups are used.
				// LDAP groups [X] with toDefaultGroup off gives [X] only.
				if (groups.isEmpty() || toDefaultGroup) {
					groups.addAll(domainGroups);
				}
				user = new User(sFullUserName, "");
				updateUserInfo(ldapUserInfo, user);
				// The last list entry becomes the default group passed at creation and is removed
				// from the list, so it is not added a second time. Configured groups are appended
				// last, so when they are present the default is one of them.
				String defaultGroup = getDefaultGroup(groups);
				try {
					us.createUser(user, defaultGroup);
				} catch (InvalidEmailException e) {
					user.setEmail("");
					us.createUser(user, defaultGroup);
				}
				if (!groups.isEmpty()) {
					us.addUserToGroups(user.getUserName(), groups);
				}
			} else {
				if (synchronize) {
					// Reloaded with groups because the group comparison below reads them.
					user = us.getUser(sFullUserName, "groups");
					if (shouldUpdateUser(user, ldapUserInfo)) {
						updateUserInfo(ldapUserInfo, user);
						try {
							us.updateUser(user);
						} catch (InvalidEmailException e) {
							user.setEmail("");
							us.updateUser(user);
						}
					}
					// A user found again in LDAP is reactivated, which undoes an earlier
					// synchronisation deactivation.
					if( !user.isActive() )
						us.activateUser(sFullUserName);
					
					List<String> currentUserGroups = getGroupsNames(user.getGroups());
					List<String> externalUserGroups = new ArrayList<>();
					if( toLDAPGroup )
						externalUserGroups = getLDAPUserGroups(us, ctx, constraints, filter, attrMemberOf, sFullUserName, createGroup);
					if( externalUserGroups.isEmpty() || toDefaultGroup )
						externalUserGroups.addAll(domainGroups);

					// remove inside the filter has a side effect: after this line
					// currentUserGroups holds only local groups that the external list does not
					// name. Example: current [A,B,C] and external [B,D] give groupsToAdd [D] and
					// leave current [A,C].
					List<String> groupsToAdd = externalUserGroups.stream()
							.filter(externalGroup -> !currentUserGroups.remove(externalGroup)).collect(Collectors.toList());

					// With LDAP groups on, leftover local groups are removed unless excluded; with
					// excluded {C} the example above removes [A]. Configured groups not named by
					// LDAP are removed too, unless toDefaultGroup put them in the external list.
					if(toLDAPGroup) {
						// remove groups missing in LDAP, except the excluded ones
						List<String> groupsToRemove = currentUserGroups.stream()
								.filter(currentGroup -> !excludedGroups.contains(currentGroup)).collect(Collectors.toList());

						synchronizeUserGroups(us, sFullUserName, groupsToRemove, groupsToAdd);
					} else if (!toLDAPGroup) {
						// do not remove groups, only add
						synchronizeUserGroups(us, sFullUserName, Collections.emptyList(), groupsToAdd);
					}
					
				}
			}

		} catch (UserAlreadyExistException e) {
			// Service failures are logged and swallowed, so the import goes on with the next
			// entry. The returned user may be null, or created without all its groups.
			log.warn("Dany użytkownik [" + objAccountName + "] już istnieje: Exception:" + e.getLocalizedMessage());
		} catch (GroupNotFoundException e) {
			log.warn("Nie znaleziono grupy [" + domainGroups + "]. Exception:" + e.getLocalizedMessage());
		} catch (GroupAlreadyExistException e) {
			log.warn("Grupa o nazwie [" + domainGroups + "] już istnieje. Exception:" + e.getLocalizedMessage());
		} catch (ServiceException e) {
			log.warn("Błąd podczas korzystania z usługi UserService. Exception:"+e.getLocalizedMessage());
		}
		return user;
	}

	/**
	 * Groups are added before any are removed.
	 */
	private static void synchronizeUserGroups(UserService us, String sFullUserName, List<String> groupsToRemove, List<String> groupsToAdd) throws GroupNotFoundException {
		if(!groupsToAdd.isEmpty()) 
			us.addUserToGroups(sFullUserName, groupsToAdd);
		if(!groupsToRemove.isEmpty()) 
			us.removeUserFromGroups(sFullUserName, groupsToRemove);
	}

	/**
	 * Removes and returns the last element; the caller's list is changed.
	 */
	private static String getDefaultGroup(List<String> groups) {
		return groups.remove(groups.size()-1);
	}

	/**
	 * All four fields are overwritten, with empty strings where the LDAP attribute was missing.
	 */
	private static void updateUserInfo(LdapUserInfo ldapUserInfo, User user) {
		user.setFirstName(ldapUserInfo.getObjGivenName());
		user.setLastName(ldapUserInfo.getObjSN());
		user.setEmail(ldapUserInfo.getObjMail());
		user.setNumber(ldapUserInfo.getObjNumber());
	}

	/**
	 * Reads the first value of each mapped attribute and uses "" when the attribute is absent.
	 */
	private static LdapUserInfo getLdapUserInfo(Domain domain, Attributes sAttr) throws NamingException {
		Attribute attrGivenName = sAttr.get(domain.getFirstnameMapping());
		Attribute attrSN = sAttr.get(domain.getLastnameMapping());
		Attribute attrMail = sAttr.get(domain.getEmailMapping());
		Attribute attrNumber = sAttr.get(domain.getNumberMapping());
		
		String objGivenName = "";
		String objSN = "";
		String objMail = "";
		String objNumber = "";

		// Pobranie wartosci parametrow
		if (attrGivenName != null) {
			objGivenName = (String) attrGivenName.get();
		}
		if (attrSN != null) {
			objSN = (String) attrSN.get();
		}
		if (attrMail != null) {
			objMail = (String) attrMail.get();
		}
		if (attrNumber != null) {
			objNumber = (String) attrNumber.get();
		}
		return new LdapUserInfo(objGivenName, objSN, objMail, objNumber);
	}

	/**
	 * Any difference in the four mapped fields triggers a full update.
	 */
	private static boolean shouldUpdateUser(User user, LdapUserInfo ldapUserInfo) {
		return !ldapUserInfo.same(user);
	}
	
	/**
	 * Returns a new list, which addUser mutates while computing group differences.
	 */
	private static List<String> getGroupsNames(Set<UserGroup> groups) {
		return groups.stream()
				.map(group -> group.getName())
				.collect(Collectors.toList());
	}
	
	private static List<UserGroup> getAllSystemUserGroups() {
		return FinderFactory.getUserGroupFinder().getAll();	
	}
	
	/**
	 * Resolves the DNs in the memberOf attribute to local group names. Each DN is searched with
	 * subtree scope and the "name" attribute of every result is taken. An existing local group is
	 * kept, a missing one is created when createGroup is set, and otherwise it is skipped.
	 */
	private static List<String> getLDAPUserGroups(UserService us, DirContext ctx,
			SearchControls constraints, String filter,
			Attribute attrMember, String sFullUserName, boolean createGroup) throws NamingException, GroupNotFoundException, GroupAlreadyExistException {
		List<String> groups = new ArrayList<>();
		if (attrMember != null && attrMember.size() > 0) {
			for (int p = 0; p < attrMember.size(); p++) {
				String sMemberDefinition = (String) attrMember.get(p);
				log.debug("Searching member base using:" + sMemberDefinition);
				
				NamingEnumeration<SearchResult> memberResults = ctx
						.search(sMemberDefinition, filter, constraints);

				log.debug("Enumerating results.");
				while (memberResults.hasMore()) {
					SearchResult memberSr = memberResults.next();
					Attributes sMemberAttr = memberSr.getAttributes();
					
					Attribute groupNameAttr = sMemberAttr.get("name");
					if(groupNameAttr != null) {
						String groupName = (String) groupNameAttr.get();
						UserGroup group = us.getGroup(groupName);
						if(group == null && createGroup) {
							group = new UserGroup(groupName);
							us.createGroup(group);
						}
						if(group != null) 
							groups.add(groupName);
					}
					
				}
			}
		}
		return groups;
	}

	/**
	 * Metoda sprawdza poprawność szablonu pełnej nazwy użytkownika.
	 * Jako szablon uznaje się ciąg znaków zawierający słowo <user> lub <domain>.
	 * Brak szablonu (pusty ciąg znaków) także jest walidowany jako poprawny.
	 * 
	 * @param  template  ciąg znaków zawierający <user> lub <domain>
	 * @return  wartość logiczna true oznaczająca, że szablon jest poprawny
	 */
	public static boolean validateTemplate( String template ) {
		// No template counts as valid; getFullNameFromTemplate then uses the default.
		if( template==null || template.isEmpty() )
			return true;
		
		// Case-insensitive, and one placeholder is enough, so "<USER>@corp" is valid.
		return (template.toLowerCase().contains("<user>") || template.toLowerCase().contains("<domain>"));
	}
	
	/**
	 * Metoda podstawia do szablonu (<user>,<domain>) odpowiednie wartości generując łańcuch.
	 * Gdy szablon jest niepoprawny, tzn. nie zawiera poprawnych słów kluczowych, 
	 * zostanie użyty domyślny szablon: <domain>\<user>.
	 * 
	 * @param  template  ciąg znaków zawierający <user> oraz <domain>
	 * @param  username  nazwa użytkownika (login)
	 * @param  domainName  nazwa domeny
	 * @return  pełna nazwa użytkownika wygenerowana w oparciu o zadany lub domyślny szablon
	 */
	public static String getFullNameFromTemplate( String template, String username, String domainName ) {
		if( StringUtils.isEmpty(template) || !validateTemplate(template) )
			template = DEFAULT_USERNAME_TEMPLATE;
	
		// quoteReplacement makes "$" or "\" in the values literal instead of group references;
		// matching ignores case, so "<USER>" is replaced too.
		template = Pattern.compile("<user>", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(template).replaceAll( Matcher.quoteReplacement(username) );
		template = Pattern.compile("<domain>", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(template).replaceAll( Matcher.quoteReplacement(domainName) );
    
		return template;
	}

    /**
    * Metoda zwraca kod błędu ostatniej nieudanej autoryzacji
    * @return LdapErrorCodes kod błędu
    */
    public LdapErrorCodes getErrorCode() {
        return errorCode;
    }

    /**
     * Metoda zwraca komunikat błędu ostatniej nieudanej autoryzacji
     * @return String komunikat błędu
     */
    public String getErrorMessage() {
        return errorMessage;
    }
    
	/**
	 * Holds the four profile values read from one LDAP entry; getLdapUserInfo passes "" for each
	 * missing attribute.
	 */
	static class LdapUserInfo {
		private String objGivenName;
		private String objSN;
		private String objMail;
		private String objNumber;
		
		public LdapUserInfo(String objGivenName, String objSN, String objMail, String objNumber) {
			this.objGivenName = objGivenName;
			this.objSN = objSN;
			this.objMail = objMail;
			this.objNumber = objNumber;
		}

		/**
		 * Exact, case-sensitive comparison; a null field on the user counts as different and so
		 * triggers an update.
		 */
		public boolean same(User user) {
			return		objGivenName.equals(user.getFirstName())
					&&	objSN.equals(user.getLastName())
					&&	objMail.equals(user.getEmail())
					&&	objNumber.equals(user.getNumber());
		}

		public String getObjGivenName() {
			return objGivenName;
		}

		public String getObjSN() {
			return objSN;
		}

		public String getObjMail() {
			return objMail;
		}

		public String getObjNumber() {
			return objNumber;
		}
	}
}
