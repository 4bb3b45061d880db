/*
 * Wraps child filters in one parenthesised condition joined by OR or AND. All children write into
 * the same params map, and SimpleIndexFilter names its parameters by the map size, so names stay
 * distinct. A null operator means AND. The list is copied when the filter is built.
 */
package com.valdador.pwfl.archive.search;

import com.valdador.pwfl.archive.IndexType;
import com.valdador.pwfl.search.LogicOperator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Getter;

/**
 * Filters joined with AND or OR; an empty group matches every document.
 */
@Getter
public class GroupIndexFilter implements IndexFilter {

	private final List<IndexFilter> filters;

	private final LogicOperator logicOperator;

	public GroupIndexFilter(List<? extends IndexFilter> filters, LogicOperator logicOperator) {
		this.filters = new ArrayList<>(filters);
		this.logicOperator = logicOperator == null ? LogicOperator.AND : logicOperator;
	}

	@Override
	public String toSql(String alias, Map<String, Object> params, Map<Long, IndexType> types) {
		if (filters.isEmpty()) {
			return "1 = 1";
		}
		StringBuilder sql = new StringBuilder("(");
		for (int i = 0; i < filters.size(); i++) {
			if (i > 0) {
				// Any operator other than OR joins with and.
				sql.append(logicOperator == LogicOperator.OR ? " or " : " and ");
			}
			sql.append(filters.get(i).toSql(alias, params, types));
		}
		return sql.append(")").toString();
	}
}
