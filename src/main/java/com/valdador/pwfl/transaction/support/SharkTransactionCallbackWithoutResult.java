/*
 * Adapts work without a result to SharkTransactionCallback: the work runs in the engine
 * transaction and null is returned, so a template's execute yields null.
 */
package com.valdador.pwfl.transaction.support;

import org.enhydra.shark.api.SharkTransaction;
import org.springframework.transaction.TransactionStatus;

/**
 * Work without a result in the current engine transaction.
 */
public abstract class SharkTransactionCallbackWithoutResult extends SharkTransactionCallback<Object> {

	public abstract void doInSharkTransactionWithoutResult(SharkTransaction transaction, TransactionStatus status) throws Exception;

	@Override
	public final Object doInSharkTransaction(SharkTransaction transaction, TransactionStatus status) throws Exception {
		doInSharkTransactionWithoutResult(transaction, status);
		return null;
	}
}
