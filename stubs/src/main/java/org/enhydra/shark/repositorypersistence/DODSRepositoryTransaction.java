// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.repositorypersistence;

import org.enhydra.shark.api.RepositoryTransaction;

import com.lutris.appserver.server.sql.DBTransaction;

/**
 * A repository transaction over a database transaction of the engine.
 */
public class DODSRepositoryTransaction implements RepositoryTransaction {

	private final DBTransaction transaction;

	public DODSRepositoryTransaction(DBTransaction transaction) {
		this.transaction = transaction;
	}

	public DBTransaction getDODSTransaction() {
		return transaction;
	}
}
