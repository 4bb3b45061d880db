/*
 * Collects name/value entries for a page pick list in the order they are added, with the total
 * computed from them.
 */
package com.valdador.plugin.dashboard.web.support;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Entries of a pick list for the page: JSON {"records": [{"name": ..., "value": ...}], "total": ...}.
 */
public class DynamicListResult {

	private final List<DynamicListEntry> records = new ArrayList<>();

	public void addEntry(String name, Object value) {
		records.add(new DynamicListEntry(name, value));
	}

	public void addEntry(DynamicListEntry entry) {
		records.add(entry);
	}

	public List<DynamicListEntry> getRecords() {
		return records;
	}

	/**
	 * The total is the count of held records, not of any larger result; entries added through the
	 * list from getRecords count too.
	 */
	public int getTotal() {
		return records.size();
	}

	@Getter
	@Setter
	@NoArgsConstructor
	@AllArgsConstructor
	public static class DynamicListEntry {

		private String name;
		private Object value;
	}
}
