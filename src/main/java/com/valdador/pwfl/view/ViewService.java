package com.valdador.pwfl.view;

import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.view.dto.ViewDto;
import com.valdador.pwfl.view.exception.UserSearchViewTableNotFoundException;
import com.valdador.pwfl.view.exception.ViewDoesNotExistException;

import java.util.List;

/**
 * Saved search views (pm_usersearchviews) as seen by the logged-in user.
 */
public interface ViewService {

	/**
	 * The view's name or description; null when the view does not exist.
	 */
	String getViewTranslation(Long viewId, TranslatedFieldType fieldType);

	/**
	 * Null when the view does not exist.
	 */
	ViewDto getView(Long viewId);

	ViewDto getUserSearchView(String viewId) throws ViewDoesNotExistException;

	List<ViewDto> getViews(ViewFetchType fetchType);

	/**
	 * The views the user may run: own, public and shared with the user or one of the user's groups.
	 */
	List<ViewDto> getViewsForUser(String userName);

	List<ViewDto> getMyViewsForUser(String userName);

	/**
	 * Own views and views shared with the user (or a group of the user) with EDIT permission.
	 */
	List<ViewDto> getAllEditableViewsForUser(String userName);

	/**
	 * Whether the view with this id (as text) is one of the user's editable views.
	 */
	boolean isEditableForUser(String viewId, String userName);

	void deleteView(Long viewId) throws UserSearchViewTableNotFoundException;

	void changeView(Long viewId, ViewDto viewDto) throws UserSearchViewTableNotFoundException;

	Boolean shouldSeeAllViews();

	Boolean canSaveGroupAcceptation();
}
