// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.standin;

import java.sql.Connection;
import java.sql.SQLException;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.UserTransaction;

import com.lutris.appserver.server.sql.DBTransaction;

/**
 * One JDBC connection of the engine with auto-commit off. The connection is opened on first use.
 */
public class Tx implements SharkTransaction, UserTransaction, DBTransaction {

	private Connection connection;
	private boolean readOnly;

	public Connection connection() throws SQLException {
		if (connection == null) {
			connection = Engine.get().openConnection();
			connection.setAutoCommit(false);
			connection.setReadOnly(readOnly);
		}
		return connection;
	}

	@Override
	public void commit() throws TransactionException {
		try {
			if (connection != null) {
				connection.commit();
			}
		} catch (SQLException e) {
			throw new TransactionException("Commit failed", e);
		}
	}

	@Override
	public void rollback() throws TransactionException {
		try {
			if (connection != null) {
				connection.rollback();
			}
		} catch (SQLException e) {
			throw new TransactionException("Rollback failed", e);
		}
	}

	/** Closes the connection; work not committed is rolled back. */
	@Override
	public void release() throws TransactionException {
		if (connection == null) {
			return;
		}
		try {
			if (!connection.isClosed()) {
				connection.rollback();
				connection.close();
			}
		} catch (SQLException e) {
			throw new TransactionException("Release failed", e);
		} finally {
			connection = null;
		}
	}

	@Override
	public void setReadOnly(boolean readOnly) throws TransactionException {
		this.readOnly = readOnly;
		try {
			if (connection != null) {
				connection.setReadOnly(readOnly);
			}
		} catch (SQLException e) {
			throw new TransactionException("Cannot set read-only", e);
		}
	}
}
