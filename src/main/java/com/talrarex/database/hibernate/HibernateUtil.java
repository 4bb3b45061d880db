package com.talrarex.database.hibernate;

import com.valdador.pwfl.util.SpringContext;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.Oracle8iDialect;
import org.hibernate.dialect.PostgreSQL81Dialect;
import org.hibernate.dialect.SQLServer2005Dialect;
import org.hibernate.dialect.SQLServer2008Dialect;
import org.hibernate.dialect.SQLServerDialect;
import org.hibernate.engine.spi.SessionFactoryImplementor;

/**
 * Static access to Hibernate for code that manages its own transactions.
 */
public class HibernateUtil {

	public enum DatabaseVendor {
		PostgreSQL, Oracle, MicrosoftSQLServer, MicrosoftSQLServer2005, MicrosoftSQLServer2008, Other
	}

	/**
	 * A new session of its own, apart from any Spring transaction of the thread. The caller begins the
	 * transaction; its commit or rollback closes the session.
	 */
	public static Session getSession() {
		return getSessionFactory().withOptions().autoClose(true).openSession();
	}

	public static Dialect getDialect() {
		return getSessionFactory().unwrap(SessionFactoryImplementor.class).getJdbcServices().getDialect();
	}

	public static DatabaseVendor getDatabaseVendor() {
		Dialect dialect = getDialect();
		if (dialect instanceof PostgreSQL81Dialect) {
			return DatabaseVendor.PostgreSQL;
		} else if (dialect instanceof Oracle8iDialect) {
			return DatabaseVendor.Oracle;
		} else if (dialect instanceof SQLServer2008Dialect) {
			return DatabaseVendor.MicrosoftSQLServer2008;
		} else if (dialect instanceof SQLServer2005Dialect) {
			return DatabaseVendor.MicrosoftSQLServer2005;
		} else if (dialect instanceof SQLServerDialect) {
			return DatabaseVendor.MicrosoftSQLServer;
		}
		return DatabaseVendor.Other;
	}

	private static SessionFactory getSessionFactory() {
		return SpringContext.getBean(SessionFactory.class);
	}
}
