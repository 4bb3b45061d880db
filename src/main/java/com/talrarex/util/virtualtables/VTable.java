package com.talrarex.util.virtualtables;

import com.talrarex.database.virtualtables.Table;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

/**
 * Deletes virtual tables and their values.
 */
public class VTable {

	/**
	 * Deletes the tables with the given ids, with their columns and values.
	 *
	 * @return the number of tables deleted
	 */
	public static int delete(String[] ids) {
		if (ids == null) {
			return 0;
		}
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			int deleted = 0;
			for (String id : ids) {
				Table table = session.get(Table.class, id);
				if (table == null) {
					continue;
				}
				VRecord.deleteAll(session, id);
				session.createQuery("delete from " + com.talrarex.database.virtualtables.Column.class.getName() + " where tableId = :tableId")
						.setParameter("tableId", id).executeUpdate();
				session.delete(table);
				deleted++;
			}
			return deleted;
		});
	}

	/**
	 * Deletes all values of a table and starts its record numbers again at 0.
	 */
	public static void clearTableValues(String tableId) {
		TransactionWrapper.get().doInHibernateTransaction(session -> {
			VRecord.deleteAll(session, tableId);
			Table table = session.get(Table.class, tableId);
			if (table != null) {
				table.setRows(0);
			}
		});
	}
}
