// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.api;

/**
 * A transaction for the user and group tables of the engine.
 */
public interface UserTransaction {

	void commit() throws TransactionException;

	void rollback() throws TransactionException;

	void release() throws TransactionException;
}
