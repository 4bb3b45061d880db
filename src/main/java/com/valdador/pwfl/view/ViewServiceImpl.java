/*
 * Reads and changes saved search views through the session of the current transaction and turns
 * each row into a ViewDto. The listings combine a few query helpers: own views, own plus public
 * views, and views reached through shares with the user or the user's groups, optionally filtered
 * by permission level. Where two sources are merged, a map keyed by view id keeps the first copy
 * of each view. toDto makes further lookups for every view it converts.
 */
package com.valdador.pwfl.view;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.UserSearchViewProtectionTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.UserViewSharePermissionLevel;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.view.dto.ViewDto;
import com.valdador.pwfl.view.exception.UserSearchViewTableNotFoundException;
import com.valdador.pwfl.view.exception.ViewDoesNotExistException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ViewServiceImpl implements ViewService {

	private static final Logger log = LoggerFactory.getLogger(ViewServiceImpl.class);

	@Autowired
	private SessionFactory sessionFactory;
	@Autowired
	private UserService userService;
	@Autowired
	private MessageHelperBean messageHelper;

	private Session session() {
		return sessionFactory.getCurrentSession();
	}

	@Override
	public String getViewTranslation(Long viewId, TranslatedFieldType fieldType) {
		// A null id skips the session lookup, and get returns null for an unknown id. Both cases
		// give null, and any field type other than DESCRIPTION gives the name.
		UserSearchViewTable view = viewId == null ? null : session().get(UserSearchViewTable.class, viewId);
		if (view == null) {
			return null;
		}
		return fieldType == TranslatedFieldType.DESCRIPTION ? view.getViewDescr() : view.getViewName();
	}

	@Override
	public ViewDto getView(Long viewId) {
		UserSearchViewTable view = viewId == null ? null : session().get(UserSearchViewTable.class, viewId);
		return view == null ? null : toDto(view);
	}

	@Override
	public ViewDto getUserSearchView(String viewId) throws ViewDoesNotExistException {
		ViewDto view = null;
		try {
			// Long.valueOf throws NumberFormatException for a null id as well as for text such as
			// "12a". Both are logged at debug level and end in the same ViewDoesNotExistException
			// as an unknown id.
			view = getView(Long.valueOf(viewId));
		} catch (NumberFormatException e) {
			log.debug("Invalid view id [{}]", viewId);
		}
		if (view == null) {
			throw new ViewDoesNotExistException(messageHelper.getMessage("Widok_nie_istnieje", viewId));
		}
		return view;
	}

	@Override
	public List<ViewDto> getViews(ViewFetchType fetchType) {
		String userName = UserContext.current().getUser().getUserName();
		List<UserSearchViewTable> views;
		switch (fetchType) {
		case PRIVATE:
			// Private means owned by the user, with the name compared in any letter case, and an
			// access level that is null or not "public" in any case.
			views = session().createQuery("from UserSearchViewTable v where lower(v.userName) = lower(:userName)"
					+ " and (v.accessLevel is null or lower(v.accessLevel) <> 'public') order by v.viewName", UserSearchViewTable.class)
					.setParameter("userName", userName)
					.list();
			break;
		case PUBLIC:
			views = session().createQuery("from UserSearchViewTable v where lower(v.accessLevel) = 'public' order by v.viewName",
					UserSearchViewTable.class)
					.list();
			break;
		// ALL falls through to here. A null fetchType throws NullPointerException at the switch
		// instead.
		default:
			views = ownAndPublicViews(userName);
			break;
		}
		return toDtos(views);
	}

	@Override
	public List<ViewDto> getViewsForUser(String userName) {
		Map<Long, UserSearchViewTable> views = new LinkedHashMap<>();
		ownAndPublicViews(userName).forEach(view -> views.put(view.getId(), view));
		// Shared views are added with putIfAbsent, so a view that is both public and shared
		// appears once, at its first place. Example: own view 1, public view 2, and shares of
		// views 2 and 3 give 1, 2, 3.
		sharedViews(userName, null).forEach(view -> views.putIfAbsent(view.getId(), view));
		return toDtos(new ArrayList<>(views.values()));
	}

	@Override
	public List<ViewDto> getMyViewsForUser(String userName) {
		return toDtos(ownViews(userName));
	}

	@Override
	public List<ViewDto> getAllEditableViewsForUser(String userName) {
		Map<Long, UserSearchViewTable> views = new LinkedHashMap<>();
		ownViews(userName).forEach(view -> views.put(view.getId(), view));
		// Public views of other users are left out here; only shares at EDIT level are added to
		// the user's own views.
		sharedViews(userName, UserViewSharePermissionLevel.EDIT).forEach(view -> views.putIfAbsent(view.getId(), view));
		return toDtos(new ArrayList<>(views.values()));
	}

	@Override
	public boolean isEditableForUser(String viewId, String userName) {
		// The id is compared as text. "7" matches view 7, but "07" or " 7" does not. A view found
		// in both streams does no harm, since anyMatch stops at the first match.
		return Stream.concat(ownViews(userName).stream(), sharedViews(userName, UserViewSharePermissionLevel.EDIT).stream())
				.anyMatch(view -> String.valueOf(view.getId()).equals(viewId));
	}

	@Override
	public void deleteView(Long viewId) throws UserSearchViewTableNotFoundException {
		UserSearchViewTable view = findView(viewId);
		// The view's shares and stored variables are deleted before the view row. findView has
		// already thrown for an unknown id, so nothing is deleted in that case. The variable
		// table's viewid is compared with the id as text.
		session().createQuery("delete from UserSearchViewProtectionTable p where p.viewId = :viewId")
				.setParameter("viewId", viewId)
				.executeUpdate();
		session().createQuery("delete from AdvanceSearchVariableTable v where v.viewid = :viewId")
				.setParameter("viewId", String.valueOf(viewId))
				.executeUpdate();
		session().delete(view);
	}

	@Override
	public void changeView(Long viewId, ViewDto viewDto) throws UserSearchViewTableNotFoundException {
		UserSearchViewTable view = findView(viewId);
		view.setViewName(viewDto.getName());
		view.setViewDescr(viewDto.getDescription());
		session().update(view);
	}

	@Override
	public Boolean shouldSeeAllViews() {
		return isAdmin();
	}

	@Override
	public Boolean canSaveGroupAcceptation() {
		return isAdmin();
	}

	// The "System" right (result 0) is the administrator's right.
	private boolean isAdmin() {
		try {
			return Authorization.checkRight("System", UserContext.current().getUser().getUserName(), false, false) == Authorization.FULL;
		} catch (SQLException e) {
			// A database error while checking the right counts as "not an administrator". In that
			// case both shouldSeeAllViews and canSaveGroupAcceptation answer false.
			log.error(e.getMessage(), e);
			return false;
		}
	}

	private UserSearchViewTable findView(Long viewId) throws UserSearchViewTableNotFoundException {
		// This is the same lookup as getView, but a null or unknown id throws the checked
		// exception instead of returning null.
		UserSearchViewTable view = viewId == null ? null : session().get(UserSearchViewTable.class, viewId);
		if (view == null) {
			throw new UserSearchViewTableNotFoundException(messageHelper.getMessage("Widok_nie_istnieje"));
		}
		return view;
	}

	private List<UserSearchViewTable> ownAndPublicViews(String userName) {
		// One query returns views owned by the user, with the name in any letter case, or views
		// that are public in any case. A view that is both owned and public comes back once.
		return session().createQuery("from UserSearchViewTable v where lower(v.userName) = lower(:userName)"
				+ " or lower(v.accessLevel) = 'public' order by v.viewName", UserSearchViewTable.class)
				.setParameter("userName", userName)
				.list();
	}

	private List<UserSearchViewTable> ownViews(String userName) {
		return session().createQuery("from UserSearchViewTable v where lower(v.userName) = lower(:userName) order by v.viewName",
				UserSearchViewTable.class)
				.setParameter("userName", userName)
				.list();
	}

	// Views shared with the user or one of the user's groups; a null level means any level.
	private List<UserSearchViewTable> sharedViews(String userName, UserViewSharePermissionLevel level) {
		User user = userService.getUser(userName, "groups");
		// An unknown user, or one without groups, gets an empty group list, so only direct shares
		// count.
		List<String> groups = user == null || user.getGroups() == null ? Collections.emptyList()
				: user.getGroups().stream().map(UserGroup::getName).collect(Collectors.toList());
		// Direct shares are rows whose group flag is null or not "true" in any case, and whose
		// shareUserId equals the name exactly.
		List<UserSearchViewProtectionTable> shares = session()
				.createQuery("from UserSearchViewProtectionTable p where (lower(p.isGroup) <> 'true' or p.isGroup is null)"
						+ " and p.shareUserId = :userName", UserSearchViewProtectionTable.class)
				.setParameter("userName", userName)
				.list();
		// The group query runs only for a non-empty list of group names. The direct shares are
		// copied into a new list before the group shares are appended.
		if (!groups.isEmpty()) {
			shares = new ArrayList<>(shares);
			shares.addAll(session()
					.createQuery("from UserSearchViewProtectionTable p where lower(p.isGroup) = 'true' and p.shareUserId in (:groups)",
							UserSearchViewProtectionTable.class)
					.setParameterList("groups", groups)
					.list());
		}
		// A null level keeps every share. The ids are made distinct, so a user share and a group
		// share of view 5 give [5], not [5, 5].
		List<Long> ids = shares.stream()
				.filter(share -> level == null || share.getPermissionLevel() == level)
				.map(UserSearchViewProtectionTable::getViewId)
				.distinct()
				.collect(Collectors.toList());
		// This return means the final IN query never runs with an empty list.
		if (ids.isEmpty()) {
			return Collections.emptyList();
		}
		return session().createQuery("from UserSearchViewTable v where v.id in (:ids) order by v.viewName", UserSearchViewTable.class)
				.setParameterList("ids", ids)
				.list();
	}

	private List<ViewDto> toDtos(List<UserSearchViewTable> views) {
		return views.stream().map(this::toDto).collect(Collectors.toList());
	}

	private ViewDto toDto(UserSearchViewTable view) {
		// The access level constant's name in lower case is both the DTO value and the message key
		// for its label. For example, PUBLIC becomes "public".
		String accessLevel = view.getAccessLevel().name().toLowerCase();
		// Without an owner name no user lookup is made. An owner that is not found falls back to
		// the stored user name as the full name.
		User owner = view.getUserName() == null ? null : userService.getUser(view.getUserName());
		return ViewDto.builder()
				.id(view.getId())
				.name(view.getViewName())
				.translatedName(getViewTranslation(view.getId(), TranslatedFieldType.NAME))
				.description(view.getViewDescr())
				.translatedDescription(getViewTranslation(view.getId(), TranslatedFieldType.DESCRIPTION))
				.accessLevel(accessLevel)
				.translatedAccessLevel(messageHelper.getMessage(accessLevel))
				.ownerUsername(view.getUserName())
				.ownerFullName(owner != null ? owner.getFullName() : view.getUserName())
				.source(view.getSource())
				.acceptManyTasks("true".equalsIgnoreCase(view.getAcceptManyTasks()))
				.build();
	}
}
