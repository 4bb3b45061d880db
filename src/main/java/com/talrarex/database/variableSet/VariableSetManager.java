package com.talrarex.database.variableSet;

import com.valdador.pwfl.transaction.support.TransactionWrapper;

/**
 * Reading of variable-set values.
 */
public class VariableSetManager {

	/**
	 * The stored value of the key; null when there is none.
	 */
	public static VariableSetTable getVariableSetValue(VariableSetPrimaryKey key) {
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			return session.get(VariableSetTable.class, key);
		});
	}
}
