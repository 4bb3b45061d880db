package com.talrarex.util.virtualtables;

import com.talrarex.database.virtualtables.Column;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.text.StringEscapeUtils;

/**
 * The records of one virtual table: loads them, writes them as the JavaScript/JSON that the ExtJS values grid reads,
 * and saves records.
 */
public class RecordHelper {

	private final String tableId;

	private List<Column> columns = new ArrayList<>();

	private final Map<Integer, Record> records = new TreeMap<>();

	public RecordHelper(String tableId) {
		this.tableId = tableId;
	}

	/**
	 * Reads the columns and the records of the table.
	 */
	public void load() {
		TransactionWrapper.get().doInHibernateTransaction(session -> {
			columns = VColumn.getColumns(tableId);
			Map<String, String> typeIds = new TreeMap<>();
			for (Column column : columns) {
				typeIds.put(column.getId(), typeId(column));
			}
			records.clear();
			List<Value> values = session.createQuery("from " + Value.class.getName() + " where tableId = :tableId order by rowNo", Value.class)
					.setParameter("tableId", tableId).list();
			for (Value value : values) {
				if (!typeIds.containsKey(value.getColumnId())) {
					continue;
				}
				records.computeIfAbsent(value.getRowNo(), Record::new)
						.setValue(value.getColumnId(), value.getValue(), typeIds.get(value.getColumnId()));
			}
		});
	}

	/**
	 * @return the entries of the grid's column model, comma-separated; a Boolean column is its check-column plugin
	 *         variable (checkcolumn_&lt;id&gt;)
	 */
	public String getJsonColumnsForColumnModel() {
		StringBuilder result = new StringBuilder();
		for (Column column : columns) {
			if (result.length() > 0) {
				result.append(",\n");
			}
			String fieldType = Record.fieldType(typeId(column));
			if ("boolean".equals(fieldType)) {
				result.append("\t\t\tcheckcolumn_").append(column.getId());
				continue;
			}
			result.append("\t\t\t{header : '").append(js(column.getName() != null ? column.getName() : column.getId()))
					.append("', dataIndex : '").append(js(column.getId())).append("', editor : ");
			if ("int".equals(fieldType)) {
				result.append("new Ext.form.NumberField({allowDecimals : false})");
			} else if ("float".equals(fieldType)) {
				result.append("new Ext.form.NumberField()");
			} else {
				result.append("new Ext.form.TextField(");
				if (column.getLength() != null && column.getLength() > 0) {
					result.append("{maxLength : ").append(column.getLength()).append("}");
				}
				result.append(")");
			}
			result.append("}");
		}
		result.append("\n");
		return result.toString();
	}

	/**
	 * @return the fields of the grid's data store: the record id and one per column with its type
	 */
	public String getJsonFieldsForDataStore() {
		StringBuilder result = new StringBuilder("{name : 'id', type : 'int'}");
		for (Column column : columns) {
			result.append(",\n\t\t\t{name : '").append(js(column.getId())).append("', type : '")
					.append(Record.fieldType(typeId(column))).append("'}");
		}
		result.append("\n");
		return result.toString();
	}

	/**
	 * @return the loaded records as JSON objects, comma-separated
	 */
	public String getJsonValues() {
		StringBuilder result = new StringBuilder();
		for (Record record : records.values()) {
			if (result.length() > 0) {
				result.append(",");
			}
			result.append(record.toJsonString());
		}
		return result.toString();
	}

	/**
	 * Writes the values of a record as row rowNo of the table; blank values are stored empty.
	 */
	public void saveRecord(int rowNo, Record record, String userId) {
		TransactionWrapper.get().doInHibernateTransaction(session -> {
			Date now = new Date();
			for (Map.Entry<String, String> entry : record.getValues().entrySet()) {
				Value.Key key = new Value.Key();
				key.setTableId(tableId);
				key.setRowNo(rowNo);
				key.setColumnId(entry.getKey());
				Value value = session.get(Value.class, key);
				if (value == null) {
					value = new Value();
					value.setTableId(tableId);
					value.setRowNo(rowNo);
					value.setColumnId(entry.getKey());
				}
				value.setValue(entry.getValue());
				value.setModifiedBy(userId);
				value.setModified(now);
				session.saveOrUpdate(value);
			}
			records.put(rowNo, record);
		});
	}

	private static String typeId(Column column) {
		return column.getType() != null ? column.getType().getId() : null;
	}

	private static String js(String s) {
		return StringEscapeUtils.escapeEcmaScript(s);
	}
}
