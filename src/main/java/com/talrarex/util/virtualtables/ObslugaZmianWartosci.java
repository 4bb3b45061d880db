package com.talrarex.util.virtualtables;

import com.talrarex.database.virtualtables.Column;
import com.talrarex.database.virtualtables.Table;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Changes of the values grid of one table. Row fields: id (the record's row number, empty for a new record) and one
 * field per column id; other fields are ignored.
 */
public class ObslugaZmianWartosci extends ObslugaZmian {

	public ObslugaZmianWartosci(ArrayList<Hashtable<String, String>> modified, String tableId, String userId) {
		super(modified, tableId, userId);
	}

	@Override
	public int process() {
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			Table table = session.get(Table.class, tableId);
			if (table == null) {
				return 0;
			}
			ArrayList<Column> columns = VColumn.getColumns(tableId);
			RecordHelper helper = new RecordHelper(tableId);
			int count = 0;
			for (Hashtable<String, String> row : modified) {
				Integer rowNo = intField(row, "id");
				if (rowNo == null) {
					rowNo = table.getRows();
					table.setRows(rowNo + 1);
				}
				Record record = new Record(rowNo);
				for (Column column : columns) {
					String value = row.get(column.getId());
					if (value != null) {
						record.setValue(column.getId(), value, column.getType() != null ? column.getType().getId() : null);
					}
				}
				helper.saveRecord(rowNo, record, userId);
				count++;
			}
			return count;
		});
	}
}
