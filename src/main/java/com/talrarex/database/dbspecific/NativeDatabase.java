package com.talrarex.database.dbspecific;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.hibernate.HibernateUtil.DatabaseVendor;

import java.util.Date;

import org.enhydra.shark.xpdl.elements.BasicType;

/**
 * SQL fragments that differ between databases. getImplementation() gives the one of the configured database.
 */
public abstract class NativeDatabase {

	private static volatile NativeDatabase implementation;

	public static NativeDatabase getImplementation() {
		NativeDatabase current = implementation;
		if (current == null) {
			current = HibernateUtil.getDatabaseVendor() == DatabaseVendor.Oracle ? new Oracle10g() : new PostgreSQL();
			implementation = current;
		}
		return current;
	}

	/**
	 * Object id column of the workflow engine's tables (processes, activities, activitystates, xpdls...).
	 */
	public static String getSharkObjectIdColumnName() {
		return getImplementation().getObjectIdColumnName();
	}

	/**
	 * Version column of the workflow engine's tables (assignmentstable...).
	 */
	public static String getSharkObjectVersionColumnName() {
		return getImplementation().getObjectVersionColumnName();
	}

	protected abstract String getObjectIdColumnName();

	protected abstract String getObjectVersionColumnName();

	/**
	 * The statement that creates a process index table: the process id and one column for each data field, named
	 * after the field's id (unquoted, so ForbiddenWords keeps reserved words out) and typed after its basic type.
	 */
	public String[] getCreateIndicesTableQueries(String tableName, String[] columnNames, BasicType[] columnTypes) {
		StringBuilder sql = new StringBuilder("CREATE TABLE " + tableName + " (processid " + getColumnType(null)
				+ " NOT NULL PRIMARY KEY");
		for (int i = 0; i < columnNames.length; i++) {
			if (columnNames[i] != null) {
				sql.append(", ").append(columnNames[i]).append(" ")
						.append(getColumnType(columnTypes[i] != null ? columnTypes[i].getType() : null));
			}
		}
		sql.append(")");
		return new String[] { sql.toString() };
	}

	/**
	 * The column type for an XPDL basic type (STRING, INTEGER, FLOAT, BOOLEAN, DATETIME...); text for any other.
	 */
	protected abstract String getColumnType(String basicType);

	/**
	 * One CREATE INDEX statement for each column.
	 */
	public String[] createIndexes(String tableName, String[] columnNames) {
		String[] queries = new String[columnNames.length];
		for (int i = 0; i < columnNames.length; i++) {
			queries[i] = "CREATE INDEX " + tableName + "_" + columnNames[i] + "_idx ON " + tableName + " ("
					+ columnNames[i] + ")";
		}
		return queries;
	}

	/**
	 * Columns of a process index table (pm_idx_<type>) that get an index.
	 */
	public String[] getColumnsToIndexForCreateIdxTable() {
		return new String[] { "processid" };
	}

	public String getCaseInsensitiveComparisonQueryPart(String expression) {
		return "UPPER(" + expression + ")";
	}

	public abstract String convertedToDoubleStatement(String fieldName);

	public abstract String convertedToIntegerStatement(String fieldName);

	/**
	 * A timestamp literal to the second.
	 */
	public abstract String getTimestampWithSecondsQueryPart(Date date);

	/**
	 * A timestamp literal to the minute.
	 */
	public abstract String getTimestampQueryPart(Date date);

	public abstract String getBooleanValue(Boolean value);

	/**
	 * The most bind parameters one IN clause (or statement) may take.
	 */
	public abstract int getMaxNumberOfInClauseParameters();
}
