package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.util.SpringContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * UserInfo by user name, read once from the database and kept until clear(userName). The user named "anonymous"
 * is the guest account.
 */
@Component
public class UserInfoCache {

	static final String ANONYMOUS_USER_NAME = "anonymous";

	private final Map<String, UserInfo> cache = new ConcurrentHashMap<>();

	@Autowired
	private UserFinder userFinder;

	public static UserInfoCache get() {
		return SpringContext.getBean(UserInfoCache.class);
	}

	// The user's data, or null when there is no such user
	public UserInfo get(String userName) {
		if (userName == null) {
			return null;
		}
		UserInfo info = cache.get(userName);
		if (info == null) {
			TransactionTemplate template = new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager());
			template.setReadOnly(true);
			info = template.execute(status -> UserInfo.of(userFinder.findByUserName(userName),
					ANONYMOUS_USER_NAME.equalsIgnoreCase(userName)));
			if (info != null) {
				cache.put(userName, info);
			}
		}
		return info;
	}

	public void clear(String userName) {
		if (userName != null) {
			cache.remove(userName);
		}
	}
}
