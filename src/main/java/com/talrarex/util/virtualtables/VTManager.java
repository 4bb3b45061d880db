package com.talrarex.util.virtualtables;

import com.talrarex.database.virtualtables.Table;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

/**
 * Looks up virtual tables.
 */
public class VTManager {

	public static boolean exists(String tableId) {
		return getTable(tableId) != null;
	}

	/**
	 * @return the table, or null when there is none with this id
	 */
	public static Table getTable(String tableId) {
		if (tableId == null) {
			return null;
		}
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			return session.get(Table.class, tableId);
		});
	}
}
