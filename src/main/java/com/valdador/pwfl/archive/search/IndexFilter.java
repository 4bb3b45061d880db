package com.valdador.pwfl.archive.search;

import com.valdador.pwfl.archive.IndexType;

import java.util.Map;

/**
 * A condition on the index values of documents; it becomes SQL over a pm_idx000<id> table.
 */
public interface IndexFilter {

	/**
	 * The condition over the columns of the table alias, with its values added to params (named
	 * parameters); types gives the type of each index of the class.
	 */
	String toSql(String alias, Map<String, Object> params, Map<Long, IndexType> types);
}
