// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.api.internal.repositorypersistence;

import java.util.List;

import org.enhydra.shark.api.RepositoryTransaction;

/**
 * The stored XPDL packages (table xpdls).
 */
public interface RepositoryPersistenceManager {

	List<String> getExistingXPDLIds(RepositoryTransaction t) throws RepositoryException;

	List<String> getXPDLVersions(RepositoryTransaction t, String xpdlId) throws RepositoryException;
}
