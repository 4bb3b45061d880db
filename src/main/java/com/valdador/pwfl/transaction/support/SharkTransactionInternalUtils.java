package com.valdador.pwfl.transaction.support;

import com.valdador.pwfl.transaction.InternalSharkTransactionManager;
import com.valdador.pwfl.util.SpringContext;

/**
 * Static access to the engine transaction manager for code that Spring does not create.
 */
public class SharkTransactionInternalUtils {

	public static InternalSharkTransactionManager getInternalSharkTransactionManager() {
		return SpringContext.getBean(InternalSharkTransactionManager.class);
	}
}
