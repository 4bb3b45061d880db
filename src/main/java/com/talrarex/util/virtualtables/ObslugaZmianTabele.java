/*
 * Applies the edited rows of the tables grid. New table ids are checked for repeats within the
 * batch and against existing tables; then one transaction creates or updates a table per row and
 * returns how many were saved.
 */
package com.talrarex.util.virtualtables;

import com.talrarex.database.virtualtables.Table;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * Changes of the tables grid. Row fields: id (the table's id, empty for a new table), tableName (the id of a new
 * table), tableLabel, tableDescription, directoryName.
 */
public class ObslugaZmianTabele extends ObslugaZmian {

	public ObslugaZmianTabele(ArrayList<Hashtable<String, String>> modified, String tableId, String userId) {
		super(modified, tableId, userId);
	}

	@Override
	public int process() throws MyIdExistsException {
		Set<String> newIds = new HashSet<>();
		for (Hashtable<String, String> row : modified) {
			if (field(row, "id") == null) {
				String newId = field(row, "tableName");
				// A repeated or already existing new id throws before any table is written.
				if (newId != null && (!newIds.add(newId) || VTManager.exists(newId))) {
					throw new MyIdExistsException(newId);
				}
			}
		}
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			int count = 0;
			for (Hashtable<String, String> row : modified) {
				String id = field(row, "id") != null ? field(row, "id") : field(row, "tableName");
				// A row with neither id nor tableName is skipped and not counted.
				if (id == null) {
					continue;
				}
				Table table = session.get(Table.class, id);
				if (table == null) {
					table = new Table();
					table.setId(id);
					// The values grid handler uses getRows as the next row number, so the first
					// record of a new table gets row 0.
					table.setRows(0);
				}
				if (row.containsKey("tableLabel")) {
					table.setName(field(row, "tableLabel"));
				}
				if (row.containsKey("tableDescription")) {
					table.setDescription(field(row, "tableDescription"));
				}
				if (row.containsKey("directoryName")) {
					table.setDirectoryName(field(row, "directoryName"));
				}
				session.saveOrUpdate(table);
				count++;
			}
			return count;
		});
	}
}
