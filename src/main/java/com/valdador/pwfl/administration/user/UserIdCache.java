package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.transaction.TransactionManagerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * User names by user id (objectid), read once from the database.
 */
@Component
public class UserIdCache {

	private final Map<Long, String> cache = new ConcurrentHashMap<>();

	@Autowired
	private UserDao dao;

	// The user name, or null when the id is null or unknown
	public String getUsernameById(Long id) {
		if (id == null) {
			return null;
		}
		String userName = cache.get(id);
		if (userName == null) {
			TransactionTemplate template = new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager());
			template.setReadOnly(true);
			userName = template.execute(status -> {
				User user = dao.get(id);
				return user != null ? user.getUserName() : null;
			});
			if (userName != null) {
				cache.put(id, userName);
			}
		}
		return userName;
	}
}
