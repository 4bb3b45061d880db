/*
 * Blocks accounts by saving a BlockedUser row and unblocks them by deleting it, while failed-login
 * counts live only in an in-memory map keyed by user name. registerFailedLoginAttempt raises the
 * count and, once it reaches MAX_FAILED_LOGINS, looks the user up through UserService and blocks
 * the account; invalidateFailedLogins and unblockUser clear the count. Every public method runs in
 * a transaction, and all queries use the Hibernate session bound to it.
 */
package com.valdador.pwfl.administration.user.security.service;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.security.domain.BlockedUser;

import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Blocked accounts (table pm_blocked_users). An account is blocked by the administrator or after
 * MAX_FAILED_LOGINS failed logins in a row; a successful login resets the count.
 */
@Service
@Transactional
public class BlockedUserService {

	private static final Logger log = LoggerFactory.getLogger(BlockedUserService.class);

	public static final int MAX_FAILED_LOGINS = 5;

	private final Map<String, Integer> failedLogins = new ConcurrentHashMap<String, Integer>();

	@Autowired
	private SessionFactory sessionFactory;

	@Autowired
	private UserService userService;

	private Session session() {
		// getCurrentSession returns the session bound to the transaction that @Transactional opens
		// for each call.
		return sessionFactory.getCurrentSession();
	}

	public Optional<BlockedUser> getForUser(User user) {
		// uniqueResultOptional relies on the unique userid column and yields empty when no row
		// exists.
		return session().createQuery("from BlockedUser b where b.userId = :userId", BlockedUser.class)
				.setParameter("userId", user.getObjectId()).uniqueResultOptional();
	}

	public boolean isUserBlocked(User user) {
		return getForUser(user).isPresent();
	}

	public void blockUserByAdmin(User user) {
		block(user, true);
	}

	public void unblockUser(User user) {
		session().createQuery("delete from BlockedUser b where b.userId = :userId")
				.setParameter("userId", user.getObjectId()).executeUpdate();
		// Clearing the count gives an unblocked user a fresh MAX_FAILED_LOGINS tries.
		failedLogins.remove(user.getUserName());
		log.info("User {} unblocked", user.getUserName());
	}

	public void registerFailedLoginAttempt(String userName) {
		// merge returns the new count atomically: the fifth failure returns 5 and leads to a
		// block.
		int count = failedLogins.merge(userName, 1, Integer::sum);
		// Counts above the limit call block again, which does nothing while a row exists.
		if (count >= MAX_FAILED_LOGINS) {
			User user = userService.getUser(userName);
			// An unknown user name still raises the count but blocks nothing.
			if (user != null) {
				block(user, false);
			}
		}
	}

	public void invalidateFailedLogins(String userName) {
		failedLogins.remove(userName);
	}

	private void block(User user, boolean byAdmin) {
		// The check keeps one row per user, matching the unique userid column, and keeps the first
		// blockedByAdmin value.
		if (!isUserBlocked(user)) {
			session().save(new BlockedUser(user.getObjectId(), byAdmin, new Date()));
			log.warn("User {} blocked{}", user.getUserName(), byAdmin ? " by administrator" : " after failed logins");
		}
	}
}
