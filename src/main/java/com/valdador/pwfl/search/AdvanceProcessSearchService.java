/*
 * Declares the advanced search over processes and tasks, ad hoc or through a saved view, and holds
 * static checks on a search form model that the implementation combines to decide whether process
 * rights filter the hits. The checks only read the model: no process definition in either the
 * process details or the process variables part, both task checkboxes ticked, or "only tasks to
 * open" with a performer equal to the logged-in user. None of them throws on a null model; each
 * then answers as if nothing were chosen.
 */
package com.valdador.pwfl.search;

import com.talrarex.util.AdvanceSearchResult;
import com.valdador.pwfl.view.exception.NoPermissionToProcessException;
import com.valdador.pwfl.view.exception.ViewDoesNotExistException;
import com.valdador.pwfl.web.search.model.ActivityDetailsSearchModelDto;
import com.valdador.pwfl.web.search.model.ProcessDetailsSearchModelDto;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.search.model.ValueSearchModelDto;
import com.valdador.pwfl.administration.user.UserContext;

import javax.naming.NoPermissionException;

import org.apache.commons.lang3.StringUtils;

/**
 * The advanced process/task search over a search form model: ad hoc or as a saved view.
 * start and limit are row offsets; sortBy is a result column id.
 */
public interface AdvanceProcessSearchService {

	CountedResult<AdvanceSearchResult> search(SearchFormModelDto searchFormModel, String userName, int start, int limit,
			String sortBy, SortDirection sortDirection, boolean export);

	CountedResult<AdvanceSearchResult> search(SearchFormModelDto searchFormModel, String userName, int start, int limit,
			String sortBy, SortDirection sortDirection, boolean export, boolean arrayResultsInOneRow);

	CountedResult<AdvanceSearchResult> searchView(SearchFormModelDto searchFormModel, Long viewId, String userName,
			int start, int limit, String sortBy, SortDirection sortDirection, boolean export)
			throws NoPermissionToProcessException, NoPermissionException, ViewDoesNotExistException;

	CountedResult<AdvanceSearchResult> searchView(SearchFormModelDto searchFormModel, Long viewId, String userName,
			int start, int limit, String sortBy, SortDirection sortDirection, boolean export, boolean arrayResultsInOneRow)
			throws NoPermissionToProcessException, NoPermissionException, ViewDoesNotExistException;

	/**
	 * No process definition is chosen.
	 */
	static boolean checkEmptyProcessDef(SearchFormModelDto searchFormModel) {
		if (searchFormModel == null) {
			return true;
		}
		ProcessDetailsSearchModelDto process = searchFormModel.getProcessDetailsSearchModel();
		// A definition counts as chosen when isBlank below says it is not blank, so a definition
		// given only in the values array still counts.
		boolean noDefinition = process == null || isBlank(process.getProcessDefinitionId());
		boolean noVariablesDefinition = searchFormModel.getProcessVariablesSearchModel() == null
				|| StringUtils.isBlank(searchFormModel.getProcessVariablesSearchModel().getProcessDefinitionId());
		// Both parts must lack a definition; a definition in either one makes the result false.
		return noDefinition && noVariablesDefinition;
	}

	/**
	 * Both "only tasks to open" and "only my tasks" are ticked.
	 */
	static boolean checkOpenAndMyActivitiesCheckboxes(SearchFormModelDto searchFormModel) {
		ActivityDetailsSearchModelDto activity = searchFormModel == null ? null
				: searchFormModel.getActivityDetailsSearchModel();
		return activity != null && activity.isOnlyActivitiesToOpen() && activity.isOnlyMyActivities();
	}

	/**
	 * "Only tasks to open" is ticked and the performer criterion is the logged-in user's name.
	 */
	static boolean checkOpenAndUsernameTagActivities(SearchFormModelDto searchFormModel) {
		ActivityDetailsSearchModelDto activity = searchFormModel == null ? null
				: searchFormModel.getActivityDetailsSearchModel();
		// Returns before UserContext.current() is reached when no user context is active.
		if (activity == null || !activity.isOnlyActivitiesToOpen() || isBlank(activity.getPerformer())
				|| !UserContext.isActive()) {
			return false;
		}
		String userName = UserContext.current().getUser().getUserName();
		// The performer is trimmed and compared ignoring case, so a performer " Admin " matches
		// the user name "admin".
		return StringUtils.equalsIgnoreCase(StringUtils.trim(activity.getPerformer().getValue()), userName);
	}

	/**
	 * A value is blank when it is null, or when its single value is blank and its values array is
	 * null or empty; value "  " with an empty array is blank, while a null value with values {"a"}
	 * is not.
	 */
	static boolean isBlank(ValueSearchModelDto value) {
		return value == null || (StringUtils.isBlank(value.getValue())
				&& (value.getValues() == null || value.getValues().length == 0));
	}
}
