/*
 * Turns a search form into an ElasticSearchModel by copying the rights and user settings, then
 * adding one criterion per filled field, in order: process details, activity details (only for an
 * activity search), and process variables (only when a process definition is chosen). The private
 * add method makes each criterion and skips fields that are empty. The model ends with exactly one
 * sorter.
 */
package com.valdador.pwfl.elastic.search;

import com.valdador.pwfl.elastic.search.model.ElasticSearchCriterion;
import com.valdador.pwfl.elastic.search.model.ElasticSearchModel;
import com.valdador.pwfl.elastic.search.model.ElasticSearchSort;
import com.valdador.pwfl.search.AdvanceProcessSearchHelper;
import com.valdador.pwfl.web.search.model.ActivityDetailsSearchModelDto;
import com.valdador.pwfl.web.search.model.ProcessDetailsSearchModelDto;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.search.model.ValueSearchModelDto;
import com.valdador.pwfl.web.search.model.VariableSearchModelDto;
import com.valdador.pwfl.web.util.SessionUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Turns the advanced search form model into the model the Elasticsearch repositories query with. Field ids are
 * those of the positional search form (procName, taskUser, process variable ids...).
 */
@Component
public class ElasticValueSearchModelConverter {

	@Autowired
	private AdvanceProcessSearchHelper advanceProcessSearchHelper;

	/**
	 * Builds the model without a rights check and with no list of authorized process definitions.
	 */
	public ElasticSearchModel fromSearchModel(SearchFormModelDto searchForm, String sortVariable, String sortOrder) {
		return fromSearchModel(searchForm, sortVariable, sortOrder, false, null);
	}

	public ElasticSearchModel fromSearchModel(SearchFormModelDto searchForm, String sortVariable, String sortOrder,
			boolean checkRights, List<String> authorizedProcessDefIds) {
		ElasticSearchModel model = new ElasticSearchModel();
		model.setActivitySearch(advanceProcessSearchHelper.isActivitySearch(searchForm));
		model.setCheckRights(checkRights);
		model.setAuthorizedProcessDefIds(authorizedProcessDefIds);
		model.setUserName(SessionUtils.getLoggedUserNameOrUnknown());
		ProcessDetailsSearchModelDto process = searchForm.getProcessDetailsSearchModel();
		if (process != null) {
			add(model, "processType", "STRING", process.getProcessDefinitionId());
			add(model, "procName", "STRING", process.getName());
			add(model, "procDescr", "STRING", process.getDescription());
			add(model, "procInitiator", "STRING", process.getInitiator());
			add(model, "procStateSelect", "STRING", process.getState());
			add(model, "procStart", "DATE", process.getCreatedDate());
			add(model, "procFinish", "DATE", process.getFinishedDate());
			add(model, "processDeadline", "INTEGER", process.getDeadlineTimeDays());
		}
		ActivityDetailsSearchModelDto activity = searchForm.getActivityDetailsSearchModel();
		// Activity criteria and the two activity flags are only set for an activity search, so on
		// a process search any filled activity fields are ignored.
		if (activity != null && model.isActivitySearch()) {
			add(model, "taskName", "STRING", activity.getName());
			add(model, "taskStateSelect", "STRING", activity.getState());
			add(model, "taskUser", "STRING", activity.getPerformer());
			add(model, "taskStart", "DATE", activity.getCreatedDate());
			add(model, "taskFinish", "DATE", activity.getFinishedDate());
			add(model, "taskDeadline", "INTEGER", activity.getDeadlineTimeDays());
			add(model, "taskDeadlineName", "STRING", activity.getDeadlineName());
			model.setOnlyActivitiesToOpen(activity.isOnlyActivitiesToOpen());
			model.setOnlyMyActivities(activity.isOnlyMyActivities());
		}
		if (searchForm.getProcessVariablesSearchModel() != null) {
			// A blank definition id is trimmed to null. Variable criteria are then skipped even
			// when variables are filled, because variable ids only have meaning within one process
			// definition.
			model.setProcessDefinitionId(
					StringUtils.trimToNull(searchForm.getProcessVariablesSearchModel().getProcessDefinitionId()));
			List<VariableSearchModelDto> variables = searchForm.getProcessVariablesSearchModel().getVariables();
			if (variables != null && model.getProcessDefinitionId() != null) {
				for (VariableSearchModelDto variable : variables) {
					// A null value adds nothing, so the "STRING" fallback only avoids reading the
					// type from a null value.
					add(model, variable.getId(), variable.getValue() == null ? "STRING" : variable.getValue().getType(),
							variable.getValue());
				}
			}
		}
		// Only "desc", in any case, gives "DESC"; null or any other text gives "ASC".
		String direction = "DESC".equalsIgnoreCase(sortOrder) ? "DESC" : "ASC";
		// A blank sortVariable is stored as a null field id.
		model.getSorters().add(new ElasticSearchSort(StringUtils.trimToNull(sortVariable), direction));
		return model;
	}

	private void add(ElasticSearchModel model, String fieldId, String type, ValueSearchModelDto value) {
		// A missing value adds no criterion.
		if (value == null) {
			return;
		}
		// Case is only ignored when the extra model exists and asks for it.
		boolean ignoreCase = value.getExtraValueSearchModel() != null && value.getExtraValueSearchModel().isIgnoreCase();
		// When the range is active, the range bounds are used and any single value or list of
		// values is ignored. Each bound is trimmed and a blank bound becomes null, so the range is
		// open on that side. For example, from " 5 " and to "" give from "5" and to null. If both
		// bounds are blank, no criterion is added.
		if (value.isRangeActive()) {
			if (StringUtils.isNotBlank(value.getFrom()) || StringUtils.isNotBlank(value.getTo())) {
				model.getCriteria().add(new ElasticSearchCriterion(fieldId, StringUtils.defaultIfBlank(type, "STRING"),
						null, StringUtils.trimToNull(value.getFrom()), StringUtils.trimToNull(value.getTo()), true,
						ignoreCase));
			}
			return;
		}
		// A non-empty values array wins over the single value. The single value is used untrimmed
		// and only when it is not blank. Otherwise nothing is added.
		String[] values = value.getValues() != null && value.getValues().length > 0 ? value.getValues()
				: StringUtils.isNotBlank(value.getValue()) ? new String[] { value.getValue() } : null;
		if (values != null) {
			model.getCriteria().add(new ElasticSearchCriterion(fieldId, StringUtils.defaultIfBlank(type, "STRING"),
					values, null, null, false, ignoreCase));
		}
	}
}
