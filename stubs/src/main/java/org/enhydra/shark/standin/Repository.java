// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.standin;

import java.sql.SQLException;
import java.util.List;

import org.enhydra.shark.api.RepositoryTransaction;
import org.enhydra.shark.api.internal.repositorypersistence.RepositoryException;
import org.enhydra.shark.api.internal.repositorypersistence.RepositoryPersistenceManager;
import org.enhydra.shark.repositorypersistence.DODSRepositoryTransaction;

public class Repository implements RepositoryPersistenceManager {

	private static Tx tx(RepositoryTransaction t) {
		return (Tx) ((DODSRepositoryTransaction) t).getDODSTransaction();
	}

	@Override
	public List<String> getExistingXPDLIds(RepositoryTransaction t) throws RepositoryException {
		try {
			return Engine.strings(tx(t), "SELECT DISTINCT xpdlid FROM xpdls ORDER BY xpdlid");
		} catch (SQLException e) {
			throw new RepositoryException("Cannot read the stored packages", e);
		}
	}

	/** The stored versions of the package, oldest first. */
	@Override
	public List<String> getXPDLVersions(RepositoryTransaction t, String xpdlId) throws RepositoryException {
		try {
			return Engine.strings(tx(t), "SELECT xpdlversion FROM xpdls WHERE xpdlid = ? ORDER BY CAST(xpdlversion AS integer)", xpdlId);
		} catch (SQLException e) {
			throw new RepositoryException("Cannot read the versions of package " + xpdlId, e);
		}
	}
}
