package com.talrarex.util.virtualtables;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.commons.lang3.StringUtils;

/**
 * Applies the rows that a virtual-tables grid posted as modified (new rows have an empty "id"). Runs in the caller's
 * Hibernate transaction; a duplicate id is found before anything is written.
 */
public abstract class ObslugaZmian {

	protected final ArrayList<Hashtable<String, String>> modified;

	protected final String tableId;

	protected final String userId;

	protected ObslugaZmian(ArrayList<Hashtable<String, String>> modified, String tableId, String userId) {
		this.modified = modified != null ? modified : new ArrayList<>();
		this.tableId = tableId;
		this.userId = userId;
	}

	/**
	 * @return the number of rows written
	 * @throws MyIdExistsException when a new row takes an id that exists
	 */
	public abstract int process() throws MyIdExistsException;

	protected static String field(Hashtable<String, String> row, String key) {
		return StringUtils.trimToNull(row.get(key));
	}

	protected static Integer intField(Hashtable<String, String> row, String key) {
		String value = field(row, key);
		if (value == null) {
			return null;
		}
		try {
			return Integer.valueOf(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
