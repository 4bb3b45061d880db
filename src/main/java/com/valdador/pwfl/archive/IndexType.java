package com.valdador.pwfl.archive;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Type of a document-class index; the text form ("string", "integer", ...) is what forms, links
 * and the index tables use.
 */
public enum IndexType {
	STRING("string", "varchar(4000)"),
	INTEGER("integer", "bigint"),
	FLOAT("float", "double precision"),
	DATE("date", "date"),
	DATETIME("datetime", "timestamp"),
	BOOLEAN("boolean", "boolean"),
	LIST("list", "varchar(4000)");

	private final String name;
	private final String columnType;

	IndexType(String name, String columnType) {
		this.name = name;
		this.columnType = columnType;
	}

	/** The column type of this index in a pm_idx000<id> table. */
	public String getColumnType() {
		return columnType;
	}

	/** Text form to type; unknown or blank text is a string index. */
	public static IndexType getType(String type) {
		for (IndexType t : values()) {
			if (t.name.equalsIgnoreCase(StringUtils.trimToEmpty(type)) || t.name().equalsIgnoreCase(StringUtils.trimToEmpty(type))) {
				return t;
			}
		}
		return STRING;
	}

	/** Text of a stored value to its typed value; blank text gives null. */
	public Object parse(String value) {
		if (StringUtils.isBlank(value)) {
			return null;
		}
		String v = value.trim();
		switch (this) {
			case INTEGER:
				return Long.valueOf(v);
			case FLOAT:
				return Double.valueOf(v.replace(",", "."));
			case DATE:
				return LocalDate.parse(v.length() > 10 ? v.substring(0, 10) : v);
			case DATETIME:
				String dt = v.replace('T', ' ');
				if (dt.length() > 19) {
					dt = dt.substring(0, 19);
				}
				if (dt.length() == 10) {
					dt += " 00:00:00";
				}
				return LocalDateTime.parse(dt, DateTimeFormat.forPattern(dt.length() == 16 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd HH:mm:ss"));
			case BOOLEAN:
				return Boolean.valueOf(v) || "on".equalsIgnoreCase(v) || "1".equals(v);
			default:
				return value;
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
