package com.valdador.pwfl.archive.search;

import com.valdador.pwfl.archive.IndexType;

import java.util.Map;

import lombok.Getter;

/**
 * The index equals the value; a null value matches documents without a value.
 */
@Getter
public class SimpleIndexFilter implements IndexFilter {

	private final Long indexId;

	private final Object value;

	public SimpleIndexFilter(Long indexId, Object value) {
		this.indexId = indexId;
		this.value = value;
	}

	@Override
	public String toSql(String alias, Map<String, Object> params, Map<Long, IndexType> types) {
		String column = alias + ".idx000" + indexId;
		if (value == null) {
			return column + " is null";
		}
		String param = "f" + params.size();
		IndexType type = types.get(indexId);
		Object typed = value;
		if (value instanceof String && type != null) {
			try {
				typed = type.parse((String) value);
			} catch (RuntimeException e) {
				// a value that is not of the index's type is compared as text
				params.put(param, value.toString());
				return "cast(" + column + " as varchar) = :" + param;
			}
		}
		params.put(param, typed);
		return column + " = :" + param;
	}
}
