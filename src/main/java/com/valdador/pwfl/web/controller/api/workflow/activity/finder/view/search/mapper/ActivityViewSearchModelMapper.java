/*
 * Copies the finder's incoming criteria onto an existing search form model, changing the form's
 * value models in place. Variable criteria match form variables by id, while activity and process
 * criteria pick a fixed field by a case-insensitive id. Unknown ids are skipped. Activity and
 * process fields are left alone when their extra settings block editing; variable fields are
 * always written. A process-type criterion is applied only if every requested type is one the
 * current user has full view rights on. An empty one instead expands to all such types.
 */
package com.valdador.pwfl.web.controller.api.workflow.activity.finder.view.search.mapper;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.web.controller.api.workflow.activity.finder.view.search.dto.ActivityViewSearchCriteria;
import com.valdador.pwfl.web.controller.api.workflow.activity.finder.view.search.dto.ViewVariableCriteria;
import com.valdador.pwfl.web.search.model.ActivityDetailsSearchModelDto;
import com.valdador.pwfl.web.search.model.ProcessDetailsSearchModelDto;
import com.valdador.pwfl.web.search.model.ProcessVariablesSearchModelDto;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.search.model.ValueSearchModelDto;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.ProcessType;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class ActivityViewSearchModelMapper {

    @Autowired
    private ProcessService processService;

    /**
     * The three groups run independently in this order, and an empty or null group leaves its part
     * of the form unchanged.
     */
    public void applySearchFilters(SearchFormModelDto searchFormModel,
            ActivityViewSearchCriteria activityViewSearchCriteria) {
        applyVariableSearchFilters(
                searchFormModel.getProcessVariablesSearchModel(),
                activityViewSearchCriteria.getVariableCriteria());
        applyActivitySearchFilters(
                searchFormModel.getActivityDetailsSearchModel(),
                activityViewSearchCriteria.getActivityCriteria());
        applyProcessSearchFilters(
                searchFormModel.getProcessDetailsSearchModel(),
                activityViewSearchCriteria.getProcessCriteria());
    }

    private void applyVariableSearchFilters(ProcessVariablesSearchModelDto processVariablesSearchModelDto,
            List<ViewVariableCriteria> filters) {
        if (CollectionUtils.isEmpty(filters)) {
            return;
        }
        // Matching is case-sensitive, and only the first variable with the criterion's id is
        // updated. Because isVariable is true, the edit-blocking check never stops a variable
        // criterion.
        filters.forEach(filter -> processVariablesSearchModelDto.getVariables().stream()
                .filter(variableSearchModelDto -> variableSearchModelDto.getId().equals(filter.getId()))
                .findFirst().ifPresent(variableSearchModelDto -> mapFilterToSearchFormValue(filter,
                        variableSearchModelDto.getValue(), true, false)));
    }

    private void applyActivitySearchFilters(ActivityDetailsSearchModelDto activityDetailsSearchModelDto,
            List<ViewVariableCriteria> activityFilters) {
        if (CollectionUtils.isEmpty(activityFilters)) {
            return;
        }
        activityFilters.forEach(filter -> {
            Optional<ValueSearchModelDto> activityValueSearchModel = getActivityValueSearchModel(filter.getId(),
                    activityDetailsSearchModelDto);
            // State and performer collect the single value together with the values list. For
            // example, values ["A"] and value "B" become values ["A","B"].
            boolean mergeValues = filter.getId().equalsIgnoreCase("activityState")
                    || filter.getId().equalsIgnoreCase("activityPerformer");
            activityValueSearchModel.ifPresent(
                    valueSearchModelDto -> mapFilterToSearchFormValue(filter, valueSearchModelDto, false, mergeValues));
        });
    }

    /**
     * Maps a case-insensitive id to one field of the activity model. Any other id, or a field that
     * is null, yields an empty Optional so the caller skips the criterion.
     */
    private Optional<ValueSearchModelDto> getActivityValueSearchModel(String id,
            ActivityDetailsSearchModelDto activityDetailsSearchModelDto) {
        ValueSearchModelDto valueSearchModelDto = null;
        if (id.equalsIgnoreCase("activityName")) {
            valueSearchModelDto = activityDetailsSearchModelDto.getName();
        } else if (id.equalsIgnoreCase("activityState")) {
            valueSearchModelDto = activityDetailsSearchModelDto.getState();
        } else if (id.equalsIgnoreCase("activityPerformer")) {
            valueSearchModelDto = activityDetailsSearchModelDto.getPerformer();
        } else if (id.equalsIgnoreCase("activityCreatedDate")) {
            valueSearchModelDto = activityDetailsSearchModelDto.getCreatedDate();
        } else if (id.equalsIgnoreCase("activityFinishedDate")) {
            valueSearchModelDto = activityDetailsSearchModelDto.getFinishedDate();
        } else if (id.equalsIgnoreCase("activityDeadlineTimeDays")) {
            valueSearchModelDto = activityDetailsSearchModelDto.getDeadlineTimeDays();
        } else if (id.equalsIgnoreCase("activityDeadlineName")) {
            valueSearchModelDto = activityDetailsSearchModelDto.getDeadlineName();
        }
        return Optional.ofNullable(valueSearchModelDto);
    }

    private void applyProcessSearchFilters(ProcessDetailsSearchModelDto processDetailsSearchModelDto,
            List<ViewVariableCriteria> processFilters) {
        if (CollectionUtils.isEmpty(processFilters)) {
            return;
        }
        processFilters.forEach(filter -> {
            Optional<ValueSearchModelDto> processValueSearchModel = getProcessValueSearchModel(filter.getId(),
                    processDetailsSearchModelDto);
            // State and initiator merge single and list values the same way as activity state and
            // performer.
            boolean mergeValues = filter.getId().equalsIgnoreCase("processState")
                    || filter.getId().equalsIgnoreCase("processInitiator");
            processValueSearchModel.ifPresent(valueSearchModelDto -> mapProcessFilterToSearchFormValue(filter, valueSearchModelDto,
                    false, mergeValues));
        });
    }

    /**
     * Same lookup as for activities. processType targets the process definition id field.
     */
    private Optional<ValueSearchModelDto> getProcessValueSearchModel(String id,
            ProcessDetailsSearchModelDto processDetailsSearchModelDto) {
        ValueSearchModelDto valueSearchModelDto = null;
        if (id.equalsIgnoreCase("processName")) {
            valueSearchModelDto = processDetailsSearchModelDto.getName();
        } else if (id.equalsIgnoreCase("processType")) {
            valueSearchModelDto = processDetailsSearchModelDto.getProcessDefinitionId();
        } else if (id.equalsIgnoreCase("processDescription")) {
            valueSearchModelDto = processDetailsSearchModelDto.getDescription();
        } else if (id.equalsIgnoreCase("processInitiator")) {
            valueSearchModelDto = processDetailsSearchModelDto.getInitiator();
        } else if (id.equalsIgnoreCase("processState")) {
            valueSearchModelDto = processDetailsSearchModelDto.getState();
        } else if (id.equalsIgnoreCase("processCreatedData")) {
            valueSearchModelDto = processDetailsSearchModelDto.getCreatedDate();
        } else if (id.equalsIgnoreCase("processFinishedDate")) {
            valueSearchModelDto = processDetailsSearchModelDto.getFinishedDate();
        } else if (id.equalsIgnoreCase("processDeadlineTimeDays")) {
            valueSearchModelDto = processDetailsSearchModelDto.getDeadlineTimeDays();
        }
        return Optional.ofNullable(valueSearchModelDto);
    }

    /**
     * Lists the process types the current user may search, sorted by name ignoring case, so a type
     * without full view rights never appears.
     */
    private List<ProcessType> getAllProcessTypes() {
        String userName = UserContext.current().getUser().getUserName();
        return processService.getAllProcessTypes(false).stream()
                .filter(processType -> hasSearchProcessAccess(processType.getProcessDefId(), userName))
                .sorted((proc1, proc2) -> proc1.getName().compareToIgnoreCase(proc2.getName()))
                .collect(Collectors.toList());
    }

    @SneakyThrows
    public Boolean hasSearchProcessAccess(String processDefId, String userName) {
        // The right path is system, workflow, processes, view, then the process definition id.
        // @SneakyThrows lets checked exceptions from the check pass through undeclared.
        int rights = Authorization.checkRight(RightTreeBuilder.builder()
                .system()
                .workflow()
                .processes()
                .view()
                .custom(processDefId)
                .build(), userName, false, false);
        // Only FULL counts as access; any lower right level returns false.
        return rights == Authorization.FULL;
    }

    /**
     * Writes one criterion into a value model. The range branch takes priority, then merging, then
     * a plain copy; in every branch a null input field leaves the existing model field as it was.
     */
    private void mapFilterToSearchFormValue(ViewVariableCriteria filter, ValueSearchModelDto valueSearchModelDto,
            boolean isVariable, boolean mergeValues) {
        if (filtersEditionBlocked(valueSearchModelDto, isVariable)) {
            return;
        }
        // In range mode only the flag and any non-null bounds are set, while values already on the
        // model stay.
        if (filter.isRangeActive()) {
            valueSearchModelDto.setRangeActive(true);
            if (filter.getFrom() != null) {
                valueSearchModelDto.setFrom(filter.getFrom());
            }
            if (filter.getTo() != null) {
                valueSearchModelDto.setTo(filter.getTo());
            }
        } else if (mergeValues && filter.getValue() != null) {
            valueSearchModelDto.setValue(null);
            // A null list is treated as empty, so values null and value "X" give ["X"]. The single
            // value is cleared so only the merged list remains.
            String[] values = filter.getValues() != null ? filter.getValues() : new String[0];
            valueSearchModelDto.setValues(ArrayUtils.addAll(values, filter.getValue()));
        }
        else {
            // Both fields are copied independently, so a criterion can set values and value
            // together.
            if (filter.getValues() != null) {
                valueSearchModelDto.setValues(filter.getValues());
            }
            if (filter.getValue() != null) {
                valueSearchModelDto.setValue(filter.getValue());
            }
        }
    }

    /**
     * Zasady dodanie filtrow zmiennych: ustawienie "wylaczenie edycji filtra"
     * (disableFilter, showFilter) nie ma wplywu Zasady dodanie filtrow przedmiotu
     * szukania: jesli disableFilter=true lub showFilter=false, Priorytet
     * disableFilter/showFilter
     */
    private static boolean filtersEditionBlocked(ValueSearchModelDto valueSearchModelDto, boolean isVariable) {
        return !isVariable && (valueSearchModelDto.getExtraValueSearchModel().isDisableFilter()
                || !valueSearchModelDto.getExtraValueSearchModel().isShowFilter());
    }

    /**
     * Process criteria other than processType use the general mapping. processType has its own
     * access rule, and ranges are ignored for it.
     */
    private void mapProcessFilterToSearchFormValue(ViewVariableCriteria filter,
            ValueSearchModelDto valueSearchModelDto, boolean isVariable, boolean mergeValues) {
        if (filtersEditionBlocked(valueSearchModelDto, isVariable)) {
            return;
        }
        if (!filter.getId().equalsIgnoreCase("processType")) {
            mapFilterToSearchFormValue(filter, valueSearchModelDto, isVariable, mergeValues);
            return;
        }
        if (filter.isRangeActive()) {
            return;
        }
        // These ids are the only process types the user is allowed to filter on.
        List<String> allProcessTypes = getAllProcessTypes().stream().map(ProcessType::getProcessDefId)
                .collect(Collectors.toList());
        String[] values = filter.getValues();
        String value = filter.getValue();
        // With nothing chosen, the filter defaults to every permitted type rather than to no
        // restriction.
        if (emptyFilterValues(value, values)) {
            valueSearchModelDto.setValues(allProcessTypes.toArray(new String[0]));
            return;
        }
        // A set so duplicates between value and values count once.
        Set<String> filteredProcesses = new HashSet<>();
        if (values != null) {
            Collections.addAll(filteredProcesses, values);
        }
        if (value != null) {
            filteredProcesses.add(value);
        }
        // Removes every permitted id. Anything left is a type the user may not search, for example
        // requested {"P1","P9"} with permitted ["P1"] leaves {"P9"}.
        allProcessTypes.forEach(filteredProcesses::remove);
        // If any requested type is not permitted, the whole criterion is dropped and the form
        // keeps its previous value.
        if (!filteredProcesses.isEmpty()) {
            return;
        }
        // Merging is forced here, so a single value and a list are combined into values.
        mapFilterToSearchFormValue(filter, valueSearchModelDto, isVariable, true);
    }

    /**
     * True when value is blank and values is null or a single blank entry. For example, value ""
     * with values [" "] is empty, but values ["", "x"] is not, because it has two entries.
     */
    private boolean emptyFilterValues(String value, String[] values) {
        return StringUtils.isBlank(value)
                && (values == null || values.length == 1 && StringUtils.isBlank(values[0]));
    }

}
