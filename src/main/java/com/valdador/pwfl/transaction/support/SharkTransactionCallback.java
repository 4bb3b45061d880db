package com.valdador.pwfl.transaction.support;

import com.valdador.pwfl.transaction.InternalSharkTransactionManager;
import com.valdador.pwfl.util.SpringContext;

import org.enhydra.shark.api.SharkTransaction;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

/**
 * Work in the current engine transaction, for a TransactionTemplate over the engine transaction
 * manager. A checked exception of the work reaches the template unwrapped (and rolls back).
 */
public abstract class SharkTransactionCallback<T> implements TransactionCallback<T> {

	public abstract T doInSharkTransaction(SharkTransaction transaction, TransactionStatus status) throws Exception;

	@Override
	public final T doInTransaction(TransactionStatus status) {
		SharkTransaction transaction = SpringContext.getBean(InternalSharkTransactionManager.class).getSharkTransaction();
		try {
			return doInSharkTransaction(transaction, status);
		} catch (Exception e) {
			throw SharkTransactionCallback.<RuntimeException>sneakyThrow(e);
		}
	}

	@SuppressWarnings("unchecked")
	static <E extends Throwable> E sneakyThrow(Throwable e) throws E {
		throw (E) e;
	}
}
