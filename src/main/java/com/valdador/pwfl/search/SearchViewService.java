/*
 * Stores the advanced search form as a saved view and rewrites it later. Both public methods write
 * the view row first and then the criteria through saveVariables, which turns the form model into
 * positional variables with AdvanceVariableFormBuilder and stores each named one, and each named
 * extra under the "extra-" prefix. On update, criteria rows are looked up by name and view id and
 * changed in place, missing ones are added, and rows not written this time are deleted afterwards.
 */
package com.valdador.pwfl.search;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.SearchMode;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.view.ViewAccessLevel;
import com.valdador.pwfl.web.search.model.SaveViewDto;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Saves the advanced search form as a view (pm_usersearchviews with its pm_advancesearchvariables rows, the
 * extras as "extra-" rows), as the form's save action does.
 */
@Service
public class SearchViewService {

	private static final String SOURCE = "advanceSearch";
	private static final String EXTRA_PREFIX = "extra-";

	@Autowired
	private AdvanceVariableFormBuilder advanceVariableFormBuilder;
	@Autowired
	private MessageHelperBean messageHelper;

	public long addSearchView(SaveViewDto saveViewDto, ViewAccessLevel accessLevel, User user) {
		DBManagement dbManagement = new DBManagement();
		// Any access level other than PUBLIC, including null, is stored as "private".
		UserSearchViewTable view = new UserSearchViewTable(saveViewDto.getName(), saveViewDto.getDescription(),
				accessLevel == ViewAccessLevel.PUBLIC ? "public" : "private", SOURCE, user.getUserName(), "");
		applyFlags(view, saveViewDto);
		// The criteria rows need the id the database gives the new view, so the view row has to be
		// added first.
		long viewId = dbManagement.addUserSearchView(view);
		// With update false every criterion is inserted, with no lookup of existing rows.
		saveVariables(dbManagement, viewId, saveViewDto, false);
		return viewId;
	}

	/**
	 * Replaces the name, description, flags and criteria of the view.
	 */
	public void updateSearchView(Long viewId, SaveViewDto saveViewDto) {
		DBManagement dbManagement = new DBManagement();
		UserSearchViewTable view = dbManagement.getUserSearchView(String.valueOf(viewId));
		if (view == null) {
			throw new IllegalArgumentException(messageHelper.getMessage("Widok_nie_istnieje", viewId));
		}
		// A blank name keeps the stored name, while the description is always replaced, even by
		// null.
		if (StringUtils.isNotBlank(saveViewDto.getName())) {
			view.setViewName(saveViewDto.getName());
		}
		view.setViewDescr(saveViewDto.getDescription());
		applyFlags(view, saveViewDto);
		dbManagement.changeUserSearchView(view);
		saveVariables(dbManagement, viewId, saveViewDto, true);
	}

	private void applyFlags(UserSearchViewTable view, SaveViewDto saveViewDto) {
		view.setShowFormOnResult(String.valueOf(saveViewDto.isShowFormOnResult()));
		view.setAcceptManyTasks(String.valueOf(saveViewDto.isAcceptManyTasks()));
		view.setAcceptFromAllPages(String.valueOf(saveViewDto.isAcceptFromAllPages()));
		view.setShowSearchResultOnResult(String.valueOf(saveViewDto.isShowSearchResultOnResult()));
	}

	private void saveVariables(DBManagement dbManagement, long viewId, SaveViewDto saveViewDto, boolean update) {
		// Without a form model no criterion is written and, on update, the deletion of old
		// criteria is not reached either, so the stored criteria stay as they were.
		if (saveViewDto.getSearchFormModel() == null) {
			return;
		}
		// Collects every name written, extras with their prefix, as the list of rows the deletion
		// keeps.
		List<String> names = new ArrayList<>();
		for (AdvanceVariableForm variable : advanceVariableFormBuilder
				.buildAdvanceFormVariables(saveViewDto.getSearchFormModel())) {
			if (variable != null && StringUtils.isNotBlank(variable.getName())) {
				save(dbManagement, viewId, variable.getName(), variable, update);
				names.add(variable.getName());
			}
		}
		if (saveViewDto.getSearchFormModel().getExtrasSearchModel() != null) {
			for (AdvanceVariableForm extra : advanceVariableFormBuilder
					.buildAdvanceVariableFormExtras(saveViewDto.getSearchFormModel().getExtrasSearchModel())) {
				if (extra != null && StringUtils.isNotBlank(extra.getName())) {
					save(dbManagement, viewId, EXTRA_PREFIX + extra.getName(), extra, update);
					names.add(EXTRA_PREFIX + extra.getName());
				}
			}
		}
		if (update) {
			// criteria the form no longer holds (a removed variable, another process type's variables) go
			dbManagement.deleteAdvanceSearchVariablesNotIn(String.valueOf(viewId), names);
		}
	}

	private void save(DBManagement dbManagement, long viewId, String name, AdvanceVariableForm variable,
			boolean update) {
		// Existing rows are looked up only on update; when nothing matches, the criterion is
		// inserted as on add.
		AdvanceSearchVariableTable stored = update
				? dbManagement.getAdvanceSearchVariableByNameAndViewId(name, String.valueOf(viewId))
				: null;
		if (stored == null) {
			dbManagement.addAdvanceSearchVariable(new AdvanceSearchVariableTable(String.valueOf(viewId), name,
					variable.getValue(), variable.getValue2(), variable.getSortType(), variable.getPosition(),
					variable.getActive(), variable.getUpperCase(), variable.getSearchMode()));
			return;
		}
		stored.setValue(variable.getValue());
		stored.setValue2(variable.getValue2());
		stored.setSortType(variable.getSortType());
		stored.setPosition(variable.getPosition());
		stored.setActive(variable.getActive());
		stored.setUppercase(variable.getUpperCase());
		// The stored row takes the search mode as a SearchMode enum read from the form's value,
		// while the insert path hands the raw value to the constructor.
		stored.setSearchMode(SearchMode.getEnum(variable.getSearchMode()));
		dbManagement.changeAdvanceSearchVariable(stored);
	}
}
