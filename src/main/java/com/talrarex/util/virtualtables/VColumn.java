package com.talrarex.util.virtualtables;

import com.talrarex.database.virtualtables.Column;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.ArrayList;

/**
 * Reads and deletes the columns of virtual tables.
 */
public class VColumn {

	/**
	 * @return the columns of the table, ordered by id
	 */
	public static ArrayList<Column> getColumns(String tableId) {
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			return new ArrayList<>(session.createQuery("from " + Column.class.getName() + " where tableId = :tableId order by id", Column.class)
					.setParameter("tableId", tableId).list());
		});
	}

	/**
	 * @return the column, or null when the table has no column with this id
	 */
	public static Column getColumn(String tableId, String columnId) {
		if (tableId == null || columnId == null) {
			return null;
		}
		Column.Key key = new Column.Key();
		key.setTableId(tableId);
		key.setId(columnId.trim());
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			return session.get(Column.class, key);
		});
	}

	/**
	 * Deletes the given columns of a table with their values.
	 *
	 * @return the number of columns deleted
	 */
	public static int delete(String tableId, String[] columnIds) {
		int deleted = 0;
		if (columnIds != null) {
			for (String columnId : columnIds) {
				if (delete(tableId, columnId)) {
					deleted++;
				}
			}
		}
		return deleted;
	}

	/**
	 * Deletes one column of a table with its values.
	 *
	 * @return whether the column existed
	 */
	public static boolean delete(String tableId, String columnId) {
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			Column column = getColumn(tableId, columnId);
			if (column == null) {
				return false;
			}
			session.createQuery("delete from " + Value.class.getName() + " where tableId = :tableId and columnId = :columnId")
					.setParameter("tableId", tableId).setParameter("columnId", column.getId()).executeUpdate();
			session.delete(column);
			return true;
		});
	}
}
