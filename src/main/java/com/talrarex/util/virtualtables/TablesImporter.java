package com.talrarex.util.virtualtables;

import com.talrarex.database.virtualtables.Column;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads records from a text file: one record a line, values separated by ';' in the order of the given columns.
 */
public class TablesImporter {

	private static final String SEPARATOR = ";";

	/**
	 * Reads the lines left in the reader (the header line is already read).
	 */
	public ArrayList<Record> getRecords(BufferedReader reader, ArrayList<Column> columns) throws IOException {
		ArrayList<Record> records = new ArrayList<>();
		String line;
		int lineNo = 1;
		while ((line = reader.readLine()) != null) {
			String[] values = line.split(SEPARATOR, -1);
			Record record = new Record(lineNo++);
			for (int i = 0; i < columns.size(); i++) {
				Column column = columns.get(i);
				String value = i < values.length ? values[i] : "";
				record.setValue(column.getId(), value, column.getType() != null ? column.getType().getId() : null);
			}
			records.add(record);
		}
		return records;
	}
}
