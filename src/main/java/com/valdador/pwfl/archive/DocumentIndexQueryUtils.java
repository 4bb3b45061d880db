/*
 * Turns index values into the Java value and Hibernate type that a native query parameter needs.
 * getIndexTypeMap builds the id-to-type lookup that setIdxParams reads for each value, and
 * setIdxParams binds each value through toJdbcValue and hibernateType; both helpers treat an id
 * with no known type as text.
 */
package com.valdador.pwfl.archive;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.SQLQuery;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

/**
 * Binding of index values to the SQL over the index tables pm_idx000<docClassId>.
 */
public final class DocumentIndexQueryUtils {

	private DocumentIndexQueryUtils() {
	}

	/** Index id to its type. */
	public static Map<Long, IndexType> getIndexTypeMap(Collection<DocumentClassIndex> indexes) {
		Map<Long, IndexType> types = new HashMap<>();
		if (indexes != null) {
			for (DocumentClassIndex index : indexes) {
				// A class index with no type is recorded as STRING, so its values bind as text.
				types.put(index.getId(), index.getType() == null ? IndexType.STRING : index.getType());
			}
		}
		return types;
	}

	/** Binds each value to the parameter val<indexId>, typed by its index (a null value too). */
	public static void setIdxParams(SQLQuery<?> sql, Map<Long, Object> indexes, Map<Long, IndexType> types) {
		if (indexes == null) {
			return;
		}
		for (Map.Entry<Long, Object> entry : indexes.entrySet()) {
			// Null when the index id is not in the type map; both helpers then fall back to text.
			IndexType type = types.get(entry.getKey());
			// The type is passed explicitly so that a null value still binds with the column's
			// type rather than one guessed from the value.
			sql.setParameter("val" + entry.getKey(), toJdbcValue(type, entry.getValue()), hibernateType(type));
		}
	}

	public static Type hibernateType(IndexType type) {
		if (type == null) {
			return StandardBasicTypes.STRING;
		}
		switch (type) {
			case INTEGER:
				return StandardBasicTypes.LONG;
			case FLOAT:
				return StandardBasicTypes.DOUBLE;
			case DATE:
				return StandardBasicTypes.DATE;
			case DATETIME:
				return StandardBasicTypes.TIMESTAMP;
			case BOOLEAN:
				return StandardBasicTypes.BOOLEAN;
			default:
				return StandardBasicTypes.STRING;
		}
	}

	/** The value as the Java type that the index's column takes. */
	public static Object toJdbcValue(IndexType type, Object value) {
		if (value == null) {
			return null;
		}
		if (type == null) {
			return value.toString();
		}
		if (value instanceof String) {
			// Blank text stays as is for STRING and LIST, and becomes null for any other type, so
			// "  " for an INTEGER index binds null instead of failing to parse.
			if (((String) value).trim().isEmpty()) {
				return type == IndexType.STRING || type == IndexType.LIST ? value : null;
			}
			if (type != IndexType.STRING && type != IndexType.LIST) {
				value = type.parse((String) value);
			}
		}
		switch (type) {
			case INTEGER:
				// An Integer 5 becomes 5L; other values go through their trimmed text, and
				// Long.valueOf throws NumberFormatException on non-numeric text.
				return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
			case FLOAT:
				return value instanceof Number ? ((Number) value).doubleValue() : new BigDecimal(value.toString().trim()).doubleValue();
			case DATE:
			case DATETIME:
				// Joda values become java.util.Date and java.time values become java.sql.Date or
				// Timestamp; any other value must already be a Date, or the cast throws
				// ClassCastException.
				if (value instanceof LocalDate) {
					return ((LocalDate) value).toDate();
				}
				if (value instanceof LocalDateTime) {
					return ((LocalDateTime) value).toDate();
				}
				if (value instanceof java.time.LocalDate) {
					return java.sql.Date.valueOf((java.time.LocalDate) value);
				}
				if (value instanceof java.time.LocalDateTime) {
					return java.sql.Timestamp.valueOf((java.time.LocalDateTime) value);
				}
				return (Date) value;
			case BOOLEAN:
				return value instanceof Boolean ? value : IndexType.BOOLEAN.parse(value.toString());
			default:
				return value.toString();
		}
	}
}
