package com.valdador.pwfl.transaction;

/**
 * The engine transaction manager with access to the queue of the current engine transaction.
 */
public interface InternalSharkTransactionManager extends SharkTransactionManager {

	@Override
	ExtendedSharkTransaction getSharkTransaction();

	/** Whether the current thread runs in an engine transaction. */
	boolean isSharkTransactionActive();
}
