package com.valdador.pwfl.transaction;

import com.valdador.pwfl.util.SpringContext;

import org.springframework.orm.hibernate5.HibernateTransactionManager;

/**
 * Static access to the Hibernate transaction manager bean for code that Spring does not create.
 */
public class TransactionManagerFactory {

	public static HibernateTransactionManager getHibernateTransactionManager() {
		return (HibernateTransactionManager) SpringContext.getBean("transactionManager");
	}
}
