package com.valdador.pwfl.administration.user.security.service;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.security.PasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordHistory;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The passwords users had (table pm_user_password_history): the last change dates the password's
 * age, and the remembered passwords may not be used again.
 */
@Service
@Transactional
public class UserPasswordHistoryService {

	private static final long DAY_MS = 24L * 3600 * 1000;

	@Autowired
	private SessionFactory sessionFactory;

	@Autowired
	private PasswordPolicyResolverService passwordPolicyResolver;

	private Session session() {
		return sessionFactory.getCurrentSession();
	}

	public Optional<UserPasswordHistory> findLast(Long userId) {
		return session().createQuery("from UserPasswordHistory h where h.userId = :userId order by h.changeDate desc, h.id desc",
				UserPasswordHistory.class).setParameter("userId", userId).setMaxResults(1).uniqueResultOptional();
	}

	/**
	 * Remembered passwords of the user (as many as the user's profile keeps, all without a profile)
	 * that have the given hash.
	 */
	public List<UserPasswordHistory> findPasswords(User user, String passwordHash) {
		List<UserPasswordHistory> remembered = session().createQuery(
				"from UserPasswordHistory h where h.userId = :userId order by h.changeDate desc, h.id desc", UserPasswordHistory.class)
				.setParameter("userId", user.getObjectId()).list();
		Optional<PasswordPolicyProfile> profile = passwordPolicyResolver.getForUser(user.getObjectId());
		if (profile.isPresent() && profile.get().getNumberOfRememberedBackPasswords() != null) {
			int count = profile.get().getNumberOfRememberedBackPasswords().intValue();
			remembered = remembered.subList(0, Math.min(Math.max(count, 0), remembered.size()));
		}
		remembered.removeIf(history -> !history.getPassword().equals(passwordHash));
		return remembered;
	}

	/**
	 * True when the profile limits a password's age and the user's last change is older than that.
	 * A user with no change recorded has no expired password.
	 */
	public boolean hasExpiredPassword(PasswordPolicyProfile profile, User user) {
		if (profile.getChangePasswordTime() == null || profile.getChangePasswordTime() <= 0) {
			return false;
		}
		Optional<UserPasswordHistory> last = findLast(user.getObjectId());
		return last.isPresent()
				&& System.currentTimeMillis() - last.get().getChangeDate().getTime() > profile.getChangePasswordTime() * DAY_MS;
	}

	/**
	 * Records the user's current password (hash) as changed now.
	 */
	public void updateHistory(User user) {
		session().save(new UserPasswordHistory(user.getObjectId(), user.getPassword(), new Date()));
	}
}
