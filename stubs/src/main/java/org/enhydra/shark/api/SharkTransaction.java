// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.api;

/**
 * An engine transaction: one database connection of the engine, committed or rolled back as a
 * whole. release() gives the connection back; an uncommitted transaction is rolled back then.
 */
public interface SharkTransaction {

	void commit() throws TransactionException;

	void rollback() throws TransactionException;

	void release() throws TransactionException;

	void setReadOnly(boolean readOnly) throws TransactionException;
}
