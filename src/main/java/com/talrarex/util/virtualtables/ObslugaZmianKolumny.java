/*
 * Applies the edited rows of one table's columns grid. Rows without an id are first checked for
 * new column ids; then one transaction creates or updates a column per row and returns how many
 * were saved. A column type is looked up inside that transaction, first by primary key and then by
 * name.
 */
package com.talrarex.util.virtualtables;

import com.talrarex.database.virtualtables.Column;
import com.talrarex.database.virtualtables.ColumnType;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import org.hibernate.Session;

/**
 * Changes of the columns grid of one table. Row fields: id (the column's id, empty for a new column), columnName (the
 * id of a new column), columnLabel, columnDescription, length, type (a column type id or name).
 */
public class ObslugaZmianKolumny extends ObslugaZmian {

	public ObslugaZmianKolumny(ArrayList<Hashtable<String, String>> modified, String tableId, String userId) {
		super(modified, tableId, userId);
	}

	@Override
	public int process() throws MyIdExistsException {
		// When the table is missing, nothing is checked or saved and 0 is returned.
		if (!VTManager.exists(tableId)) {
			return 0;
		}
		Set<String> newIds = new HashSet<>();
		for (Hashtable<String, String> row : modified) {
			if (field(row, "id") == null) {
				String newId = field(row, "columnName");
				// add returns false for a second row with the same id, so two new rows both named
				// price fail here, as does a name that an existing column already has; this
				// happens before any column is written.
				if (newId != null && (!newIds.add(newId) || VColumn.getColumn(tableId, newId) != null)) {
					throw new MyIdExistsException(newId);
				}
			}
		}
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			int count = 0;
			for (Hashtable<String, String> row : modified) {
				String id = field(row, "id") != null ? field(row, "id") : field(row, "columnName");
				if (id == null) {
					continue;
				}
				Column column = VColumn.getColumn(tableId, id);
				if (column == null) {
					column = new Column();
					column.setTableId(tableId);
					column.setId(id);
				}
				// These three fields are set whenever their key is present, whatever field
				// returns; type below is set only when field gives a non-null value.
				if (row.containsKey("columnLabel")) {
					column.setName(field(row, "columnLabel"));
				}
				if (row.containsKey("columnDescription")) {
					column.setDescription(field(row, "columnDescription"));
				}
				if (row.containsKey("length")) {
					column.setLength(intField(row, "length"));
				}
				if (field(row, "type") != null) {
					column.setType(findType(session, field(row, "type")));
				}
				session.saveOrUpdate(column);
				count++;
			}
			return count;
		});
	}

	private static ColumnType findType(Session session, String type) {
		ColumnType columnType = session.get(ColumnType.class, type);
		if (columnType == null) {
			columnType = session.createQuery("from " + ColumnType.class.getName() + " where name = :name", ColumnType.class)
					.setParameter("name", type).setMaxResults(1).uniqueResult();
		}
		return columnType;
	}
}
