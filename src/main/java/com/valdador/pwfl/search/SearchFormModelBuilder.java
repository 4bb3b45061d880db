/*
 * Rebuilds a SearchFormModelDto from the fixed-slot AdvanceVariableForm array, reversing the
 * layout written by AdvanceVariableFormBuilder. Slots 0-4 and 6-8 become process details, 9-16 and
 * 18 become activity details, and 17 becomes the process definition id. Slot 19 becomes the
 * one-row flag, and the non-null slots from 20 become process variables. Every value slot goes
 * through populateValueSearchModelDto, which splits ";"-joined values, sets the range flag from
 * the search mode and reads checkbox strings as booleans. Extras are rebuilt separately from their
 * own two-slot array.
 */
package com.valdador.pwfl.search;

import com.talrarex.database.SearchMode;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.valdador.pwfl.web.search.model.ActivityDetailsSearchModelDto;
import com.valdador.pwfl.web.search.model.ExtraValueSearchModelDto;
import com.valdador.pwfl.web.search.model.ExtrasSearchModelDto;
import com.valdador.pwfl.web.search.model.ProcessDetailsSearchModelDto;
import com.valdador.pwfl.web.search.model.ProcessVariablesSearchModelDto;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.search.model.ValueSearchModelDto;
import com.valdador.pwfl.web.search.model.VariableSearchModelDto;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class SearchFormModelBuilder {

    /**
     * Slots 0-4 and 6-18 are read without null checks, so they must be present; slot 5 is never
     * read. Extras are not set here; buildExtrasSearchModelDto handles them.
     */
    public SearchFormModelDto buildSearchFormModel(AdvanceVariableForm[] advanceVariableForm) {
        SearchFormModelDto searchFormModelDto = new SearchFormModelDto();
        searchFormModelDto.setActivityDetailsSearchModel(buildActivityDetailsSearchModelDto(advanceVariableForm));
        searchFormModelDto.setProcessDetailsSearchModel(buildProcessDetailsSearchModelDto(advanceVariableForm));
        searchFormModelDto.setProcessVariablesSearchModel(buildProcessVariablesSearchModelDto(advanceVariableForm));

        return searchFormModelDto;
    }

    private ActivityDetailsSearchModelDto buildActivityDetailsSearchModelDto(AdvanceVariableForm[] advanceVariableForm) {
        ActivityDetailsSearchModelDto activityDetailsSearchModelDto = new ActivityDetailsSearchModelDto();
        activityDetailsSearchModelDto.setName(populateValueSearchModelDto(advanceVariableForm[9]));
        activityDetailsSearchModelDto.setState(populateValueSearchModelDto(advanceVariableForm[10]));
        activityDetailsSearchModelDto.setPerformer(populateValueSearchModelDto(advanceVariableForm[11]));
        activityDetailsSearchModelDto.setCreatedDate(populateValueSearchModelDto(advanceVariableForm[12]));
        activityDetailsSearchModelDto.setFinishedDate(populateValueSearchModelDto(advanceVariableForm[13]));
        activityDetailsSearchModelDto.setDeadlineTimeDays(populateValueSearchModelDto(advanceVariableForm[14]));
        // Checkbox slots carry only a value, so they are read as booleans rather than as value
        // models.
        activityDetailsSearchModelDto.setOnlyActivitiesToOpen(resolveBooleanValue(advanceVariableForm[15].getValue()));
        activityDetailsSearchModelDto.setOnlyMyActivities(resolveBooleanValue(advanceVariableForm[16].getValue()));
        activityDetailsSearchModelDto.setDeadlineName(populateValueSearchModelDto(advanceVariableForm[18]));
        return activityDetailsSearchModelDto;
    }

    private ProcessDetailsSearchModelDto buildProcessDetailsSearchModelDto(AdvanceVariableForm[] advanceVariableForm) {
        ProcessDetailsSearchModelDto processDetailsSearchModelDto = new ProcessDetailsSearchModelDto();
        processDetailsSearchModelDto.setProcessDefinitionId(populateValueSearchModelDto(advanceVariableForm[0]));
        processDetailsSearchModelDto.setName(populateValueSearchModelDto(advanceVariableForm[1]));
        processDetailsSearchModelDto.setDescription(populateValueSearchModelDto(advanceVariableForm[2]));
        processDetailsSearchModelDto.setInitiator(populateValueSearchModelDto(advanceVariableForm[3]));
        processDetailsSearchModelDto.setState(populateValueSearchModelDto(advanceVariableForm[4]));
        processDetailsSearchModelDto.setCreatedDate(populateValueSearchModelDto(advanceVariableForm[6]));
        processDetailsSearchModelDto.setFinishedDate(populateValueSearchModelDto(advanceVariableForm[7]));
        processDetailsSearchModelDto.setDeadlineTimeDays(populateValueSearchModelDto(advanceVariableForm[8]));
        return processDetailsSearchModelDto;
    }

    private ProcessVariablesSearchModelDto buildProcessVariablesSearchModelDto(AdvanceVariableForm[] advanceVariableForm) {
        ProcessVariablesSearchModelDto processVariablesSearchModelDto = new ProcessVariablesSearchModelDto();
        // Slot 17's value decides what follows. With a blank id, slot 19 and the slots from 20 are
        // ignored, and the variable list stays empty but non-null.
        String processDefinitionId = advanceVariableForm[17].getValue();
        processVariablesSearchModelDto.setProcessDefinitionId(processDefinitionId);
        List<VariableSearchModelDto> variables = new ArrayList<>();

        if (StringUtils.isNotBlank(processDefinitionId)) {
            // Slot 19 may be null, and a null slot or any value other than "on" gives false. The
            // array must still be at least 20 long.
            processVariablesSearchModelDto.setShowResultsInOneRow(
                    advanceVariableForm[19] != null && resolveBooleanValue(advanceVariableForm[19].getValue())
            );

            // Every slot from 20 to the array's end is read. Null slots are skipped, so gaps and
            // trailing empty slots are allowed.
            for (int i = 20; i < advanceVariableForm.length; i++) {
                AdvanceVariableForm variable = advanceVariableForm[i];
                if (variable != null) {
                    variables.add(populateVariableSearchModelDto(variable));
                }

            }
        }
        processVariablesSearchModelDto.setVariables(variables);
        return processVariablesSearchModelDto;
    }

    /**
     * Reads slot 0 as the attached-documents preview and slot 1 as document attaching, so the
     * array needs at least two slots. A null slot keeps the default value model with an empty
     * extra model. Both fields therefore always have non-null value and extra models, which
     * buildAdvanceVariableFormExtras needs when it builds the slots back.
     */
    public ExtrasSearchModelDto buildExtrasSearchModelDto(AdvanceVariableForm[] advanceVariableForm) {
        ExtrasSearchModelDto extrasSearchModelDto = new ExtrasSearchModelDto();

        ValueSearchModelDto showAttachedDocuments = new ValueSearchModelDto();
        showAttachedDocuments.setExtraValueSearchModel(new ExtraValueSearchModelDto());
        ValueSearchModelDto allowAttachedDocuments = new ValueSearchModelDto();
        allowAttachedDocuments.setExtraValueSearchModel(new ExtraValueSearchModelDto());

        if (advanceVariableForm[0] != null) {
            showAttachedDocuments = populateValueSearchModelDto(advanceVariableForm[0]);
        }
        if (advanceVariableForm[1] != null) {
            allowAttachedDocuments = populateValueSearchModelDto(advanceVariableForm[1]);
        }

        extrasSearchModelDto.setShowAttachedDocuments(showAttachedDocuments);
        extrasSearchModelDto.setAllowAttachDocuments(allowAttachedDocuments);

        return extrasSearchModelDto;
    }

    /**
     * The form value fills value, from and, when non-blank, values, split on ";" so that "A;B"
     * gives ["A", "B"]. value2 becomes to. The range flag, taken from the search mode string,
     * decides which of these count, and that search mode must be non-null.
     */
    private ValueSearchModelDto populateValueSearchModelDto(AdvanceVariableForm advanceVariableForm) {
        ValueSearchModelDto valueSearchModelDto = new ValueSearchModelDto();
        String value = advanceVariableForm.getValue();
        valueSearchModelDto.setValue(value);

        if (StringUtils.isNotBlank(value)) {
            valueSearchModelDto.setValues(advanceVariableForm.getValue().split(";"));
        }

        valueSearchModelDto.setFrom(value);
        valueSearchModelDto.setTo(advanceVariableForm.getValue2());
        valueSearchModelDto.setRangeActive(resolveSearchMode(advanceVariableForm.getSearchMode(), advanceVariableForm.getValue2()));

        ExtraValueSearchModelDto extraValueSearchModelDto = new ExtraValueSearchModelDto();
        String position = advanceVariableForm.getPosition();
        // A position that is present must parse as an integer. An empty or non-numeric string
        // throws NumberFormatException.
        Integer variableDisplayPosition = position != null ? Integer.valueOf(position) : null;
        extraValueSearchModelDto.setPosition(variableDisplayPosition);
        extraValueSearchModelDto.setIgnoreCase(resolveBooleanValue(advanceVariableForm.getUpperCase()));
        extraValueSearchModelDto.setShowColumn(resolveBooleanValue(advanceVariableForm.getActive()));
        // The sort direction is copied as written, without the lower-casing that
        // AdvanceVariableFormBuilder applies on the way out.
        extraValueSearchModelDto.setSortDirection(advanceVariableForm.getSortType());

        valueSearchModelDto.setExtraValueSearchModel(extraValueSearchModelDto);

        return valueSearchModelDto;
    }

    /**
     * The form name becomes the variable id and the view name its display name, reversing the
     * mapping used when the slot was built.
     */
    private VariableSearchModelDto populateVariableSearchModelDto(AdvanceVariableForm advanceVariableForm) {
        VariableSearchModelDto variableSearchModelDto = new VariableSearchModelDto();
        variableSearchModelDto.setId(advanceVariableForm.getName());
        variableSearchModelDto.setName(advanceVariableForm.getViewname());
        variableSearchModelDto.setValue(populateValueSearchModelDto(advanceVariableForm));
        return variableSearchModelDto;
    }

    /**
     * True only when the search mode equals the string form of the RANGE enum constant.
     */
    private boolean resolveSearchMode(String searchMode, String value2) {
        return searchMode.equals(SearchMode.RANGE.toString());
    }

    /**
     * Only the exact string "on" is true; "ON", "true", null and blank are all false.
     */
    private boolean resolveBooleanValue(String value) {
        return (StringUtils.isNotBlank(value) && value.equals("on"));
    }
}
