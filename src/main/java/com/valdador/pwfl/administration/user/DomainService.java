package com.valdador.pwfl.administration.user;

import java.util.List;

/**
 * Read access to the LDAP domain servers.
 */
public interface DomainService {

	// The domain with that id, or null
	Domain getDomain(Long id);

	// The domain with that name, or null
	Domain getByName(String domainName);

	// All domains by name
	List<Domain> getDomainList();
}
