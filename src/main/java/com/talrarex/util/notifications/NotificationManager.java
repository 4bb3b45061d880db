/*
 * Stores in-app notifications as one Notification row per receiving user and answers per-user
 * queries on them. add resolves a NotificationReceiver to user names (every user, the members of a
 * named group, or the one named user) and saves a copy per name in one transaction; each reading
 * method filters by receiver in its own transaction. getToasts marks what it returns as shown, so
 * a second call returns only notifications added since, while confirm sets both confirmed and
 * shown. All counts pass through one helper that turns a missing result into zero.
 */
package com.talrarex.util.notifications;

import com.talrarex.database.notifications.Notification;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Session;

/**
 * In-app notifications (table pm_notifications, one row per receiving user): adding them, the new ones shown as
 * toasts, the list of a user and confirming.
 */
public class NotificationManager {

	private static Logger log = Logger.getLogger(NotificationManager.class);

	/**
	 * add and usernames are static; the reading and confirming methods are reached through this
	 * instance.
	 */
	private static final NotificationManager INSTANCE = new NotificationManager();

	public static NotificationManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Stores the notification for each user the receiver stands for.
	 */
	public static void add(Notification notification, NotificationReceiver receiver) {
		TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
			for (String username : usernames(session, receiver)) {
				// Each user gets a fresh Notification holding the original's message, sender,
				// failure flag and date; the passed object itself is not saved, and its shown and
				// confirmed flags are not copied.
				Notification copy = new Notification();
				copy.setMessage(notification.getMessage());
				copy.setSender(notification.getSender());
				copy.setFailure(notification.isFailure());
				copy.setDate(notification.getDate());
				copy.setReceiver(username);
				session.save(copy);
			}
		});
	}

	@SuppressWarnings("unchecked")
	private static List<String> usernames(Session session, NotificationReceiver receiver) {
		// Any type other than ALL and GROUP, USER included, uses the receiver name as the single
		// user name.
		switch (receiver.getType()) {
			case ALL:
				return session.createNativeQuery("select userid from usertable order by userid").list();
			case GROUP:
				// A group name that matches no group, or a group without members, yields an empty
				// list and so no notifications.
				return session.createNativeQuery("select u.userid from usertable u join groupuser gu on gu.userid = "
						+ "u.objectid join grouptable g on g.objectid = gu.groupid where g.name = :name order by u.userid")
						.setParameter("name", receiver.getName()).list();
			default:
				List<String> one = new ArrayList<>();
				// A null name gives an empty list, so the notification is stored for nobody.
				if (receiver.getName() != null) {
					one.add(receiver.getName());
				} else {
					log.warn("Notification without receiver name dropped");
				}
				return one;
		}
	}

	/**
	 * The notifications of the user not shown yet; they count as shown from now on.
	 */
	public List<Notification> getToasts(String username) {
		// The shown flag is set on entities the session manages, so Hibernate writes it without an
		// explicit update; the result is handed back as a new list.
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			List<Notification> toasts = session.createQuery("from Notification where receiver = :username "
					+ "and shown = false order by date, id", Notification.class).setParameter("username", username)
					.list();
			for (Notification toast : toasts) {
				toast.setShown(true);
			}
			return new ArrayList<>(toasts);
		});
	}

	/**
	 * A page of the user's notifications, newest first; limit 0 gives all from start on.
	 */
	public List<Notification> getNotifications(String username, int start, int limit) {
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			org.hibernate.query.Query<Notification> query = session.createQuery("from Notification where receiver = "
					+ ":username order by date desc, id desc", Notification.class).setParameter("username", username);
			// start is passed through unchanged; for example start 20 with limit 10 gives the 21st
			// to 30th newest.
			query.setFirstResult(start);
			if (limit > 0) {
				query.setMaxResults(limit);
			}
			return new ArrayList<>(query.list());
		});
	}

	public int getCountAllNotifsForUser(String username) {
		return count("select count(n) from Notification n where n.receiver = :username", username);
	}

	public int getCountUnconfirmed(String username) {
		return count("select count(n) from Notification n where n.receiver = :username and n.confirmed = false",
				username);
	}

	/**
	 * Whether an unconfirmed notification of the user reports a failure.
	 */
	public boolean isUnconfirmedFailure(String username) {
		return count("select count(n) from Notification n where n.receiver = :username and n.confirmed = false "
				+ "and n.failure = true", username) > 0;
	}

	/**
	 * Confirms the notification when it belongs to the user.
	 */
	public void confirm(int id, String username) {
		TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
			// The receiver condition turns another user's id into a no-op: zero rows change and no
			// error is raised.
			session.createQuery("update Notification set confirmed = true, shown = true where id = :id "
					+ "and receiver = :username").setParameter("id", id).setParameter("username", username)
					.executeUpdate();
		});
	}

	private int count(String hql, String username) {
		// HQL count returns a Long; a null result is mapped to 0.
		Long count = TransactionWrapper.get().doInHibernateTransaction(session -> {
			return session.createQuery(hql, Long.class).setParameter("username", username).uniqueResult();
		});
		return count == null ? 0 : count.intValue();
	}
}
