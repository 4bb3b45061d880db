/*
 * Supplies the Oracle forms of the SQL fragments NativeDatabase declares; getImplementation picks
 * this class when the configured vendor is Oracle and then reuses the one instance.
 */
package com.talrarex.database.dbspecific;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Oracle10g extends NativeDatabase {

	@Override
	protected String getObjectIdColumnName() {
		return "oid";
	}

	@Override
	protected String getObjectVersionColumnName() {
		return "version";
	}

	@Override
	protected String getColumnType(String basicType) {
		if ("INTEGER".equals(basicType)) {
			return "NUMBER(19)";
		} else if ("FLOAT".equals(basicType)) {
			return "BINARY_DOUBLE";
		} else if ("BOOLEAN".equals(basicType)) {
			return "NUMBER(1)";
		} else if ("DATETIME".equals(basicType)) {
			return "TIMESTAMP";
		}
		// Any other type, STRING or null included, becomes VARCHAR2(4000); processid is created
		// with a null type and gets it too.
		return "VARCHAR2(4000)";
	}

	@Override
	public String convertedToDoubleStatement(String fieldName) {
		return "TO_NUMBER(" + fieldName + ")";
	}

	@Override
	public String convertedToIntegerStatement(String fieldName) {
		// TRUNC drops the fraction toward zero: '7.9' gives 7 and '-7.9' gives -7.
		return "TRUNC(TO_NUMBER(" + fieldName + "))";
	}

	@Override
	public String getTimestampWithSecondsQueryPart(Date date) {
		// SimpleDateFormat uses the JVM default time zone; the Java pattern and the Oracle mask
		// must stay in step.
		return "TO_TIMESTAMP('" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date) + "', 'YYYY-MM-DD HH24:MI:SS')";
	}

	@Override
	public String getTimestampQueryPart(Date date) {
		return "TO_TIMESTAMP('" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date) + "', 'YYYY-MM-DD HH24:MI')";
	}

	@Override
	public String getBooleanValue(Boolean value) {
		// Booleans are stored as NUMBER(1); null counts as false.
		return Boolean.TRUE.equals(value) ? "1" : "0";
	}

	/**
	 * Oracle takes at most 1000 expressions in one IN list.
	 */
	@Override
	public int getMaxNumberOfInClauseParameters() {
		return 1000;
	}
}
