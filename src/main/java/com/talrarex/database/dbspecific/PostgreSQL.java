/*
 * Supplies the PostgreSQL forms of the SQL fragments NativeDatabase declares; getImplementation
 * picks this class for every vendor other than Oracle.
 */
package com.talrarex.database.dbspecific;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PostgreSQL extends NativeDatabase {

	@Override
	protected String getObjectIdColumnName() {
		return "objectid";
	}

	@Override
	protected String getObjectVersionColumnName() {
		return "objectversion";
	}

	@Override
	protected String getColumnType(String basicType) {
		if ("INTEGER".equals(basicType)) {
			return "bigint";
		} else if ("FLOAT".equals(basicType)) {
			return "double precision";
		} else if ("BOOLEAN".equals(basicType)) {
			return "boolean";
		} else if ("DATETIME".equals(basicType)) {
			return "timestamp";
		}
		// Any other type, STRING or null included, becomes varchar(4000), so processid does too.
		return "varchar(4000)";
	}

	@Override
	public String convertedToDoubleStatement(String fieldName) {
		return "CAST(" + fieldName + " AS double precision)";
	}

	@Override
	public String convertedToIntegerStatement(String fieldName) {
		// Text with a fraction, such as '7.9', is rejected by this cast, whereas the Oracle form
		// truncates it to 7.
		return "CAST(" + fieldName + " AS bigint)";
	}

	@Override
	public String getTimestampWithSecondsQueryPart(Date date) {
		// A typed literal without zone, formatted in the JVM default time zone.
		return "TIMESTAMP '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date) + "'";
	}

	@Override
	public String getTimestampQueryPart(Date date) {
		return "TIMESTAMP '" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date) + "'";
	}

	@Override
	public String getBooleanValue(Boolean value) {
		// Null counts as false.
		return Boolean.TRUE.equals(value) ? "true" : "false";
	}

	/**
	 * The PostgreSQL protocol takes at most 32767 bind parameters in one statement.
	 */
	@Override
	public int getMaxNumberOfInClauseParameters() {
		return 32767;
	}
}
