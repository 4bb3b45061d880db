package com.valdador.pwfl.database;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.HibernateUtil;

/**
 * SQL text that depends on the configured database.
 */
public class NativeSqlUtils {

	/**
	 * The literal of a boolean in the database's SQL, e.g. true on PostgreSQL.
	 */
	public static String getBooleanValue(boolean value) {
		return NativeDatabase.getImplementation().getBooleanValue(value);
	}

	/**
	 * The kind of the database the program runs on, read from Hibernate's dialect; null for a kind it does not
	 * know.
	 */
	public static DatabaseType getDatabaseType() {
		switch (HibernateUtil.getDatabaseVendor()) {
			case PostgreSQL:
				return DatabaseType.PostgreSQL;
			case Oracle:
				return DatabaseType.Oracle;
			case MicrosoftSQLServer:
			case MicrosoftSQLServer2005:
			case MicrosoftSQLServer2008:
				return DatabaseType.MSSQL;
			default:
				return null;
		}
	}
}
