/*
 * Each Hibernate helper passes its callback to the private execute, which opens or joins a
 * transaction of the Hibernate manager and runs the callback on the current session. It commits
 * when the callback returns, and on any Throwable rolls back and rethrows the Throwable itself.
 * The engine helpers give a new TransactionTemplate over the engine manager a callback that reads
 * the thread's engine transaction only after the template has begun or joined it. get() gives code
 * outside Spring the bean.
 */
package com.valdador.pwfl.transaction.support;

import com.valdador.pwfl.transaction.InternalSharkTransactionManager;
import com.valdador.pwfl.util.SpringContext;

import java.sql.Connection;
import java.sql.SQLException;

import org.enhydra.shark.api.SharkTransaction;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Runs callbacks in a Hibernate transaction of the `transactionManager` bean, or in an engine transaction of the
 * `sharkTransactionManager` bean. An outer transaction of the same kind is joined; an exception rolls the work back
 * (an outer transaction is marked rollback-only) and is passed on.
 */
@Component
public class TransactionWrapper {

	@Autowired
	private SessionFactory sessionFactory;

	@Autowired
	private PlatformTransactionManager transactionManager;

	@Autowired
	private InternalSharkTransactionManager sharkTransactionManager;

	public static TransactionWrapper get() {
		// The bean is looked up on every call, not cached.
		return SpringContext.getBean(TransactionWrapper.class);
	}

	public <T> T doInHibernateTransaction(HibernateCallable<T> callable) {
		// The method reference adapts a callback without checked exceptions to the one execute
		// takes.
		return execute(callable::call);
	}

	public void doInHibernateTransaction(HibernateRunnable runnable) {
		execute(session -> {
			runnable.run(session);
			return null;
		});
	}

	/**
	 * Checked exceptions of the callback reach the caller unwrapped.
	 */
	public <T> T doInSneakyHibernateTransaction(SneakyHibernateCallable<T> callable) {
		return execute(callable);
	}

	/**
	 * The connection is the one of the current Hibernate transaction. An SQLException comes back as a Hibernate
	 * JDBCException.
	 */
	public <T> T doInJdbcConnection(JdbcCallable<T> callable) {
		// doReturningWork hands the callback the JDBC connection under the current session.
		return execute(session -> session.doReturningWork(callable::call));
	}

	public void doInJdbcConnection(JdbcRunnable runnable) {
		execute(session -> {
			session.doWork(runnable::run);
			return null;
		});
	}

	public void doInSharkTransaction(SharkRunnable runnable) {
		new TransactionTemplate(sharkTransactionManager).execute(status -> {
			// The engine transaction is read inside the callback because only then has the
			// template bound a holder to the thread.
			runnable.run(sharkTransactionManager.getSharkTransaction());
			return null;
		});
	}

	public <T> T doInSharkTransaction(SharkCallable<T> callable) {
		return new TransactionTemplate(sharkTransactionManager).execute(status -> callable.call(sharkTransactionManager.getSharkTransaction()));
	}

	private <T> T execute(SneakyHibernateCallable<T> callable) {
		// The default definition is PROPAGATION_REQUIRED, which joins an outer Hibernate
		// transaction or begins a new one.
		TransactionStatus status = transactionManager.getTransaction(new DefaultTransactionDefinition());
		T result;
		try {
			// getCurrentSession works here because the transaction above is already active on this
			// thread.
			result = callable.call(sessionFactory.getCurrentSession());
		} catch (Throwable ex) {
			transactionManager.rollback(status);
			throw TransactionWrapper.<RuntimeException>sneakyThrow(ex);
		}
		// Commit is reached only when the callback returned normally; for a joined transaction it
		// leaves the actual commit to the outer one.
		transactionManager.commit(status);
		return result;
	}

	@SuppressWarnings("unchecked")
	private static <E extends Throwable> E sneakyThrow(Throwable ex) throws E {
		throw (E) ex;
	}

	@FunctionalInterface
	public interface HibernateCallable<T> {
		T call(Session session);
	}

	@FunctionalInterface
	public interface HibernateRunnable {
		void run(Session session);
	}

	@FunctionalInterface
	public interface SneakyHibernateCallable<T> {
		/**
		 * The only callback type whose call may throw checked exceptions, which execute passes on
		 * unwrapped.
		 */
		T call(Session session) throws Exception;
	}

	@FunctionalInterface
	public interface JdbcCallable<T> {
		T call(Connection connection) throws SQLException;
	}

	@FunctionalInterface
	public interface JdbcRunnable {
		void run(Connection connection) throws SQLException;
	}

	@FunctionalInterface
	public interface SharkRunnable {
		void run(SharkTransaction transaction);
	}

	@FunctionalInterface
	public interface SharkCallable<T> {
		T call(SharkTransaction transaction);
	}
}
