package com.valdador.pwfl.transaction;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.UserTransaction;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Spring transactions of the workflow engine (bean "sharkTransactionManager"). Inside one, the
 * engine transaction of the current thread is available here.
 */
public interface SharkTransactionManager extends PlatformTransactionManager {

	/** The engine transaction of the current Spring transaction; IllegalStateException outside one. */
	SharkTransaction getSharkTransaction();

	/** The same engine transaction, for the engine's user and group administration. */
	UserTransaction getUserTransaction();
}
