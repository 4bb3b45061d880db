// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.api;

/**
 * A commit, rollback or release of an engine transaction failed.
 */
public class TransactionException extends RootException {

	private static final long serialVersionUID = 1L;

	public TransactionException(String message, Throwable cause) {
		super(message, cause);
	}
}
