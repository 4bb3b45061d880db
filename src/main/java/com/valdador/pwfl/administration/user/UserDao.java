/*
 * Loads, updates, merges and deletes User rows through the session bound to the caller's
 * transaction; get returns null for a null id and otherwise passes the user and the requested
 * joins to CriteriaPages.initialize.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.administration.structure.internal.CriteriaPages;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Writes users (table usertable). Runs in the caller's transaction.
 */
@Repository
public class UserDao {

	@Autowired
	private SessionFactory sessionFactory;

	public User get(Long id, String... joins) {
		if (id == null) {
			return null;
		}
		User user = sessionFactory.getCurrentSession().get(User.class, id);
		CriteriaPages.initialize(user, joins);
		return user;
	}

	public void update(User user) {
		sessionFactory.getCurrentSession().update(user);
	}

	/**
	 * Hibernate's merge copies the state onto a managed instance and returns it; the argument
	 * stays detached, so callers must keep working with the returned User.
	 */
	public User merge(User user) {
		return (User) sessionFactory.getCurrentSession().merge(user);
	}

	public void delete(User user) {
		sessionFactory.getCurrentSession().delete(user);
	}
}
