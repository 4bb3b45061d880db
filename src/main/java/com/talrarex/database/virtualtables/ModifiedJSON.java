package com.talrarex.database.virtualtables;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * The changes that a virtual-tables grid posts as JSON: the grid (type: tablesGrid, columnsGrid, valuesGrid), the
 * table, the ids of deleted rows and the modified rows as field maps.
 */
@Getter
@Setter
public class ModifiedJSON {

	private String type;

	private String tableId;

	private String[] deleted;

	private List<Map<String, String>> modified;
}
