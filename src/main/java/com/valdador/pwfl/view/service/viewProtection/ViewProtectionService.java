/*
 * Lists, adds, changes and deletes the share rows of saved views through the session of the
 * current transaction. getViewProtection is the one lookup by id: it throws
 * SearchProtectionViewDoesNotExist for a null or unknown id. The edit and delete paths go through
 * it, so they fail the same way before they change anything. Adding first checks for an existing
 * share of the same view, target and kind.
 */
package com.valdador.pwfl.view.service.viewProtection;

import com.talrarex.database.UserSearchViewProtectionTable;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.view.exception.SearchProtectionViewDoesNotExist;
import com.valdador.pwfl.view.exception.UserSearchViewTableProtectionAlreadyExistsException;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The shares of saved views (pm_usersearchviewprotection).
 */
@Service
@Transactional
public class ViewProtectionService {

	@Autowired
	private SessionFactory sessionFactory;
	@Autowired
	private MessageHelperBean messageHelper;

	private Session session() {
		return sessionFactory.getCurrentSession();
	}

	public List<UserSearchViewProtectionTable> getViewProtections(Long viewId) {
		return session().createQuery("from UserSearchViewProtectionTable p where p.viewId = :viewId order by p.id",
				UserSearchViewProtectionTable.class)
				.setParameter("viewId", viewId)
				.list();
	}

	public UserSearchViewProtectionTable getViewProtection(Long protectionId) {
		UserSearchViewProtectionTable protection = protectionId == null ? null
				: session().get(UserSearchViewProtectionTable.class, protectionId);
		if (protection == null) {
			throw new SearchProtectionViewDoesNotExist(messageHelper.getMessage("nie_istnieje"));
		}
		return protection;
	}

	/**
	 * A view is shared once with each user or group.
	 */
	public Long addViewProtection(UserSearchViewProtectionTable protection) {
		// The group flag is set to "true" or "false" before the check and the save. For example,
		// "TRUE" becomes "true", while null or "yes" becomes "false". The lower-case comparison in
		// the count expects one of these two values.
		protection.setIsGroup(String.valueOf(Boolean.parseBoolean(protection.getIsGroup())));
		Long count = session().createQuery("select count(p) from UserSearchViewProtectionTable p where "
				+ "p.viewId = :viewId and p.shareUserId = :shareUserId and lower(p.isGroup) = :isGroup", Long.class)
				.setParameter("viewId", protection.getViewId())
				.setParameter("shareUserId", protection.getShareUserId())
				.setParameter("isGroup", protection.getIsGroup())
				.uniqueResult();
		if (count != null && count > 0) {
			throw new UserSearchViewTableProtectionAlreadyExistsException(
					messageHelper.getMessage("documentclass.protection.exists", protection.getShareUserId()));
		}
		// The id is cleared, so save inserts a new row and returns its generated id, whatever id
		// the caller sent.
		protection.setId(null);
		return (Long) session().save(protection);
	}

	/**
	 * Changes the permission level of a share.
	 */
	public void editSearchViewProtection(UserSearchViewProtectionTable protection) {
		UserSearchViewProtectionTable stored = getViewProtection(protection.getId());
		// Only the permission level is copied from the argument; the other fields of the stored
		// share stay as they are.
		stored.setPermissionLevel(protection.getPermissionLevel());
		session().update(stored);
	}

	public void deleteSearchViewProtection(Long protectionId) {
		session().delete(getViewProtection(protectionId));
	}
}
