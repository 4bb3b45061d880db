package com.valdador.pwfl.transaction.support;

import com.valdador.pwfl.transaction.InternalSharkTransactionManager;
import com.valdador.pwfl.util.SpringContext;

import java.lang.reflect.UndeclaredThrowableException;

import org.springframework.transaction.TransactionException;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * A TransactionTemplate over the engine transaction manager. Any exception of the callback rolls
 * the transaction back and reaches the caller as it was thrown.
 */
public class SharkTransactionTemplate extends TransactionTemplate {

	private static final long serialVersionUID = 1L;

	public SharkTransactionTemplate() {
		super(SpringContext.getBean(InternalSharkTransactionManager.class));
	}

	@Override
	public <T> T execute(TransactionCallback<T> action) throws TransactionException {
		try {
			return super.execute(action);
		} catch (UndeclaredThrowableException e) {
			throw SharkTransactionCallback.<RuntimeException>sneakyThrow(e.getUndeclaredThrowable());
		}
	}
}
