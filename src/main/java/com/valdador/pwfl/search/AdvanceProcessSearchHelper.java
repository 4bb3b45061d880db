package com.valdador.pwfl.search;

import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.web.search.model.ActivityDetailsSearchModelDto;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.search.model.ValueSearchModelDto;

import java.sql.SQLException;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Facts about an advanced search that the result pages need.
 */
@Component
public class AdvanceProcessSearchHelper {

	private static final Logger log = LoggerFactory.getLogger(AdvanceProcessSearchHelper.class);

	/**
	 * The hits are tasks when a task criterion has a value or a task column is shown, or a task option is ticked.
	 */
	public boolean isActivitySearch(SearchFormModelDto searchForm) {
		ActivityDetailsSearchModelDto activity = searchForm == null ? null : searchForm.getActivityDetailsSearchModel();
		if (activity == null) {
			return false;
		}
		if (activity.isOnlyActivitiesToOpen() || activity.isOnlyMyActivities()) {
			return true;
		}
		return Arrays.asList(activity.getName(), activity.getPerformer(), activity.getState(),
				activity.getCreatedDate(), activity.getFinishedDate(), activity.getDeadlineTimeDays(),
				activity.getDeadlineName()).stream().anyMatch(this::isUsed);
	}

	/**
	 * Bulk operations (abort, delete...) are offered to administrators and to users with the delete right on the
	 * searched process definition.
	 */
	public boolean canExecuteAdminActionsOnResults(SearchFormModelDto searchForm, String userName) {
		try {
			if (Authorization.checkRight("System", userName, false, false) == Authorization.FULL) {
				return true;
			}
			String processDefId = searchForm == null || searchForm.getProcessVariablesSearchModel() == null ? null
					: searchForm.getProcessVariablesSearchModel().getProcessDefinitionId();
			if (StringUtils.isBlank(processDefId)) {
				return false;
			}
			String level = RightTreeBuilder.builder().system().workflow().processes().delete().custom(processDefId)
					.build();
			return Authorization.checkRight(level, userName, false, false) == Authorization.FULL;
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Ad hoc searches show their results at once; a view does when it was saved so.
	 */
	public boolean getShowSearchResultOnResult(Long viewId) {
		if (viewId == null) {
			return true;
		}
		UserSearchViewTable view = new DBManagement().getUserSearchView(String.valueOf(viewId));
		return view == null || "true".equalsIgnoreCase(view.getShowSearchResultOnResult());
	}

	private boolean isUsed(ValueSearchModelDto value) {
		if (value == null) {
			return false;
		}
		boolean shown = value.getExtraValueSearchModel() != null && value.getExtraValueSearchModel().isShowColumn();
		return shown || StringUtils.isNotBlank(value.getValue()) || StringUtils.isNotBlank(value.getFrom())
				|| StringUtils.isNotBlank(value.getTo())
				|| (value.getValues() != null && value.getValues().length > 0);
	}
}
