/*
 * Reads and writes user settings through the caller's session, matching rows by the owner's user
 * name through the user association instead of by user id.
 */
package com.valdador.pwfl.administration.user;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Stored user settings (table pm_userdata). Runs in the caller's transaction.
 */
@Repository
public class UserDataDao {

	@Autowired
	private SessionFactory sessionFactory;

	private Session session() {
		return sessionFactory.getCurrentSession();
	}

	/**
	 * setMaxResults(1) keeps uniqueResult from throwing if several rows match; with none, the
	 * result is null.
	 */
	public UserData get(String userName, String fieldName) {
		return (UserData) session()
				.createQuery("from UserData d where d.user.userName = :userName and d.fieldName = :fieldName")
				.setParameter("userName", userName)
				.setParameter("fieldName", fieldName)
				.setMaxResults(1)
				.uniqueResult();
	}

	@SuppressWarnings("unchecked")
	public List<UserData> get(String userName) {
		// Ordered by field name; an unknown user name gives an empty list.
		return session().createQuery("from UserData d where d.user.userName = :userName order by d.fieldName")
				.setParameter("userName", userName)
				.list();
	}

	public void save(UserData data) {
		session().save(data);
	}

	public void update(UserData data) {
		session().update(data);
	}

	public void delete(UserData data) {
		session().delete(data);
	}

	// Deletes all settings of the user
	public void delete(String userName) {
		// A bulk HQL delete runs directly against the database, so UserData objects already loaded
		// in this session stay in memory after their rows are gone.
		session().createQuery("delete from UserData d where d.user.objectId in"
				+ " (select u.objectId from User u where u.userName = :userName)")
				.setParameter("userName", userName)
				.executeUpdate();
	}
}
