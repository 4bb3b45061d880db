package com.valdador.pwfl.transaction.support;

import com.valdador.pwfl.transaction.InternalSharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactionManager;

/**
 * A service with two implementations: one for plain Hibernate work and one that also sees what the
 * current engine transaction holds. delegate() picks the second inside an engine transaction.
 */
public abstract class TransactionDelegateService<T> {

	private T hibernateDelegate;
	private T sharkDelegate;
	private SharkTransactionManager sharkTransactionManager;

	protected void setProperties(T hibernateDelegate, T sharkDelegate, SharkTransactionManager sharkTransactionManager) {
		this.hibernateDelegate = hibernateDelegate;
		this.sharkDelegate = sharkDelegate;
		this.sharkTransactionManager = sharkTransactionManager;
	}

	protected T delegate() {
		return isSharkTransactionActive() ? sharkDelegate : hibernateDelegate;
	}

	private boolean isSharkTransactionActive() {
		if (sharkTransactionManager instanceof InternalSharkTransactionManager) {
			return ((InternalSharkTransactionManager) sharkTransactionManager).isSharkTransactionActive();
		}
		try {
			return sharkTransactionManager.getSharkTransaction() != null;
		} catch (IllegalStateException e) {
			return false;
		}
	}
}
