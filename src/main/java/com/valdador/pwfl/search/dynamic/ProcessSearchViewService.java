package com.valdador.pwfl.search.dynamic;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.web.search.model.ActivityDetailsSearchModelDto;
import com.valdador.pwfl.web.search.model.ExtraValueSearchModelDto;
import com.valdador.pwfl.web.search.model.ExtrasSearchModelDto;
import com.valdador.pwfl.web.search.model.ProcessDetailsSearchModelDto;
import com.valdador.pwfl.web.search.model.ProcessVariablesSearchModelDto;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.search.model.ValueSearchModelDto;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.ProcessType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Makes the dynamic search views of process types: the advanced search form over the process type, limited to
 * the state of the kind, with the process (and for tasks the task) columns shown.
 */
@Service
public class ProcessSearchViewService {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	@Autowired
	private ProcessService processService;

	/** The view of the kind for the process type; empty when there is no such process type. */
	public Optional<ProcessSearchView> findViewForProcessDefIdAndType(String processDefId,
			ProcessSearchViewType type) {
		if (StringUtils.isBlank(processDefId) || type == null) {
			return Optional.empty();
		}
		List<ProcessType> processTypes = processService
				.getProcessTypesForProcessDefIds(Collections.singletonList(processDefId));
		if (processTypes == null || processTypes.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(new ProcessSearchView(processDefId, type, searchFormModel(processDefId, type)));
	}

	/** The search form of the view as the advanced search takes it: its JSON in Base64. */
	public String encodeSearchFormModel(ProcessSearchView view) {
		try {
			return Base64.getEncoder().encodeToString(
					MAPPER.writeValueAsString(view.getSearchFormModel()).getBytes(StandardCharsets.UTF_8));
		} catch (JsonProcessingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static SearchFormModelDto searchFormModel(String processDefId, ProcessSearchViewType type) {
		int position = 0;
		boolean tasks = type.isActivitySearch();
		// the advanced search reads every field of both parts; the unused ones are hidden and empty
		ProcessDetailsSearchModelDto process = ProcessDetailsSearchModelDto.builder()
				.processDefinitionId(value(processDefId, false, position++))
				.name(value(null, true, position++))
				.description(value(null, false, 0))
				.initiator(value(null, true, position++))
				.state(value(tasks ? null : type.getState(), true, position++))
				.createdDate(value(null, true, position++))
				.finishedDate(value(null, false, 0))
				.deadlineTimeDays(value(null, false, 0))
				.build();
		ActivityDetailsSearchModelDto activity = ActivityDetailsSearchModelDto.builder()
				.name(value(null, tasks, position++))
				.performer(value(null, tasks, position++))
				.state(value(tasks ? type.getState() : null, tasks, position++))
				.createdDate(value(null, tasks, position++))
				.finishedDate(value(null, false, 0))
				.deadlineTimeDays(value(null, false, 0))
				.deadlineName(value(null, false, 0))
				.onlyActivitiesToOpen(false)
				.onlyMyActivities(false)
				.build();
		ProcessVariablesSearchModelDto variables = new ProcessVariablesSearchModelDto();
		variables.setProcessDefinitionId(processDefId);
		variables.setVariables(new ArrayList<>());
		return SearchFormModelDto.builder()
				.processDetailsSearchModel(process)
				.activityDetailsSearchModel(activity)
				.processVariablesSearchModel(variables)
				.extrasSearchModel(new ExtrasSearchModelDto())
				.build();
	}

	private static ValueSearchModelDto value(String value, boolean showColumn, int position) {
		ExtraValueSearchModelDto extra = ExtraValueSearchModelDto.builder()
				.showColumn(showColumn)
				.position(position)
				.build();
		return ValueSearchModelDto.builder()
				.value(value)
				.type("STRING")
				.extraValueSearchModel(extra)
				.build();
	}
}
