/*
 * Flattens a SearchFormModelDto into the fixed-slot AdvanceVariableForm array used by the advanced
 * search form, and its extras into a separate two-slot array. buildAdvanceFormVariables fills the
 * slots in this layout: 0-8 from process details, 9-16 and 18 from activity details, 17 with the
 * process definition id, 19 with the one-row flag, and 20 onward with process variables. Each
 * per-slot builder sets a form name and a label, then copies value, search mode and column
 * settings through shared helpers. Checkbox flags become "on" or null, and multiple values are
 * joined with ";". SearchFormModelBuilder reads back this same encoding.
 */
package com.valdador.pwfl.search;

import com.talrarex.database.SearchMode;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemPropertiesBean;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.web.search.model.ActivityDetailsSearchModelDto;
import com.valdador.pwfl.web.search.model.ExtraValueSearchModelDto;
import com.valdador.pwfl.web.search.model.ExtrasSearchModelDto;
import com.valdador.pwfl.web.search.model.ProcessDetailsSearchModelDto;
import com.valdador.pwfl.web.search.model.ProcessVariablesSearchModelDto;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.search.model.ValueSearchModelDto;
import com.valdador.pwfl.web.search.model.VariableSearchModelDto;

import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component. The Lombok all-args constructor takes systemPropertiesBean and messageHelper
 * in declaration order, so instances can also be built without Spring injection.
 */
@AllArgsConstructor
@NoArgsConstructor
@Component
public class AdvanceVariableFormBuilder {
    /**
     * Supplies STRUTS_FORM_SIZE, the configured lower bound on the array length.
     */
    @Autowired
    private SystemPropertiesBean systemPropertiesBean;
    /**
     * Looks up slot labels by message key. Slots 17 and 19 and the process variables set their
     * view names without it.
     */
    @Autowired
    private MessageHelperBean messageHelper;

    /**
     * Fixed slot indexes. SearchFormModelBuilder reads the same positions as literal numbers, so
     * moving a slot here means changing both classes.
     */
    private static final int PROCESS_STATE_VARIABLE_NUMBER = 4;
    private static final int REALIZATION_PERCENT_VARIABLE_NUMBER = 5;
    private static final int ONLY_ACTIVITIES_TO_OPEN_VARIABLE_NUMBER = 15;
    private static final int ONLY_LOGGED_USER_ACTIVITY_VARIABLE_NUMBER = 16;
    private static final int PROCESS_DEF_VARIABLE_NUMBER = 17;
    private static final int ACTIVITY_DEF_VARIABLE_NUMBER = 18;
    private static final int RESULTS_IN_ONE_ROW_VARIABLE_NUMBER = 19;


    /**
     * Slots 0-19 are always filled. Slots from 20 hold process variables only when a process
     * definition id is set, and any further slots stay null. The activity, process and
     * process-variable models must all be non-null.
     */
    public AdvanceVariableForm[] buildAdvanceFormVariables(SearchFormModelDto searchFormModelDto) {
        // The configured value is read as a Long and narrowed to int. It can only raise the length
        // above the computed minimum, never lower it.
        int advanceFormSize = systemPropertiesBean.getLong(DefinedSystemParameter.STRUTS_FORM_SIZE).intValue();
        // 19 + 1 + 6 = 26 covers slots 0-19 plus room for at least six process variables, even
        // when STRUTS_FORM_SIZE is configured smaller, and more when the model lists more. A
        // configured 40 gives 40; a configured 10 gives 26, or 27 for seven variables.
        List<VariableSearchModelDto> listedVariables = searchFormModelDto.getProcessVariablesSearchModel().getVariables();
        // A null variable list counts as zero, so the minimum length stays 26.
        int formSize = Math.max(advanceFormSize, RESULTS_IN_ONE_ROW_VARIABLE_NUMBER + 1
                + Math.max(6, listedVariables == null ? 0 : listedVariables.size()));
        AdvanceVariableForm[] searchVariables = new AdvanceVariableForm[formSize];

        ActivityDetailsSearchModelDto activityDetailsSearchModelDto = searchFormModelDto.getActivityDetailsSearchModel();
        ProcessDetailsSearchModelDto processDetailsSearchModelDto = searchFormModelDto.getProcessDetailsSearchModel();
        ProcessVariablesSearchModelDto processVariablesSearchModelDto = searchFormModelDto.getProcessVariablesSearchModel();

        // Slots 0-8 are built one index at a time by the process-details builder's if-chain.
        for (int i = 0; i <= 8; i++) {
            searchVariables[i] = buildProcessDetailsAdvanceVariableForm(i, processDetailsSearchModelDto);
        }

        // Slots 9-16 come from activity details. Slots 15 and 16 come back as checkbox slots with
        // only a value and no search mode or column settings.
        for (int i = 9; i <= ONLY_LOGGED_USER_ACTIVITY_VARIABLE_NUMBER; i++) {
            searchVariables[i] = buildActivityDetailsAdvanceVariableForm(i, activityDetailsSearchModelDto);
        }

        // Slot 17, between the activity slots 16 and 18, holds the process definition id rather
        // than an activity field. That is why these three slots are assigned one by one instead of
        // in the loop.
        searchVariables[PROCESS_DEF_VARIABLE_NUMBER] = buildForProcessAdvanceVariableForm(processVariablesSearchModelDto);
        searchVariables[ACTIVITY_DEF_VARIABLE_NUMBER] = buildActivityDetailsAdvanceVariableForm(ACTIVITY_DEF_VARIABLE_NUMBER, activityDetailsSearchModelDto);
        searchVariables[RESULTS_IN_ONE_ROW_VARIABLE_NUMBER] = buildResultsInOneRowVariableForm(processVariablesSearchModelDto.isShowResultsInOneRow());

        // Process variables are written only when a definition id is set. SearchFormModelBuilder
        // reads slots from 20 only under the same condition. The variable list must then be
        // non-null; its size was already counted into formSize, so every write stays in bounds.
        if (StringUtils.isNotBlank(processVariablesSearchModelDto.getProcessDefinitionId())) {
            List<VariableSearchModelDto> processVariables = processVariablesSearchModelDto.getVariables();
            // Variables fill consecutive slots in list order, from slot 20.
            int processVariablePosition = RESULTS_IN_ONE_ROW_VARIABLE_NUMBER + 1;
            for (VariableSearchModelDto processVariable : processVariables) {
                searchVariables[processVariablePosition] = buildProcessVariablesAdvanceVariableForm(processVariable);
                processVariablePosition++;
            }
        }
        return searchVariables;
    }

    /**
     * Checkbox slot 19 holds "on" when results are shown in one row, and null otherwise. Its view
     * name is set as a literal, not through messageHelper.
     */
    private AdvanceVariableForm buildResultsInOneRowVariableForm(boolean isShowResultsInOneRow) {
        AdvanceVariableForm resultsInOneRow = new AdvanceVariableForm();
        resultsInOneRow.setName("resultsInOneRow");
        resultsInOneRow.setViewname("Wyswietl_wyniki_zmiennych__tabelarycznych_w_jednym_wierszu");
        resultsInOneRow.setValue(resolveCheckboxValue(isShowResultsInOneRow));
        return resultsInOneRow;
    }

    /**
     * Maps an index 0-8 to a fixed form name, a label and one value model from the process
     * details. Slot 5 returns right after naming, so it carries no value, search mode or column
     * settings. For every other slot, both the value model and its extra model must be non-null,
     * because both are dereferenced below. An index outside 0-8 leaves the value model null, so
     * only 0-8 may be passed.
     */
    private AdvanceVariableForm buildProcessDetailsAdvanceVariableForm(int variableNumber, ProcessDetailsSearchModelDto processDetailsSearchModelDto) {
        AdvanceVariableForm advanceVariableForm = new AdvanceVariableForm();
        ValueSearchModelDto valueSearchModelDto = null;

        if (variableNumber == 0) {
            advanceVariableForm.setName("processType");
            advanceVariableForm.setViewname(messageHelper.getMessage("Typ_procesu"));
            valueSearchModelDto = processDetailsSearchModelDto.getProcessDefinitionId();
        } else if (variableNumber == 1) {
            advanceVariableForm.setName("procName");
            advanceVariableForm.setViewname(messageHelper.getMessage("Nazwa_procesu"));
            valueSearchModelDto = processDetailsSearchModelDto.getName();
        } else if (variableNumber == 2) {
            advanceVariableForm.setName("procDescr");
            advanceVariableForm.setViewname(messageHelper.getMessage("Opis_procesu"));
            valueSearchModelDto = processDetailsSearchModelDto.getDescription();
        } else if (variableNumber == 3) {
            advanceVariableForm.setName("procInitiator");
            advanceVariableForm.setViewname(messageHelper.getMessage("Inicjator"));
            valueSearchModelDto = processDetailsSearchModelDto.getInitiator();
        } else if (variableNumber == PROCESS_STATE_VARIABLE_NUMBER) {
            advanceVariableForm.setName("procStateSelect");
            advanceVariableForm.setViewname(messageHelper.getMessage("Status_procesu"));
            valueSearchModelDto = processDetailsSearchModelDto.getState();
        } else if (variableNumber == REALIZATION_PERCENT_VARIABLE_NUMBER) {
            advanceVariableForm.setName("realizationPercent");
            advanceVariableForm.setViewname(messageHelper.getMessage("Procent_realizacji"));
            return advanceVariableForm;
        } else if (variableNumber == 6) {
            advanceVariableForm.setName("procStart");
            advanceVariableForm.setViewname(messageHelper.getMessage("Data_rozpoczecia"));
            valueSearchModelDto = processDetailsSearchModelDto.getCreatedDate();
        } else if (variableNumber == 7) {
            advanceVariableForm.setName("procFinish");
            advanceVariableForm.setViewname(messageHelper.getMessage("Data_zakonczenia"));
            valueSearchModelDto = processDetailsSearchModelDto.getFinishedDate();
        } else if (variableNumber == 8) {
            advanceVariableForm.setName("processDeadline");
            advanceVariableForm.setViewname(messageHelper.getMessage("Przekroczenie_terminu_w_dn"));
            valueSearchModelDto = processDetailsSearchModelDto.getDeadlineTimeDays();
        }

        // Search mode and values come from the same model, so a range model gives both a RANGE
        // mode and the value/value2 pair.
        advanceVariableForm.setSearchMode(resolveSearchMode(valueSearchModelDto));
        setAdvanceVariableFormValues(advanceVariableForm, valueSearchModelDto);

        // Column settings: show-column and ignore-case become "on" or null. A null position stays
        // null, while position 3 becomes "3". The sort direction is lower-cased.
        ExtraValueSearchModelDto extraValueSearchModelDto = valueSearchModelDto.getExtraValueSearchModel();
        advanceVariableForm.setActive(resolveCheckboxValue(extraValueSearchModelDto.isShowColumn()));
        advanceVariableForm.setPosition(Objects.toString(extraValueSearchModelDto.getPosition(), null));
        advanceVariableForm.setSortType(buildSortType(extraValueSearchModelDto.getSortDirection()));
        advanceVariableForm.setUpperCase(resolveCheckboxValue(extraValueSearchModelDto.isIgnoreCase()));
        return advanceVariableForm;
    }

    /**
     * Lower-cases a non-blank direction, so "DESC" becomes "desc". Null, empty or blank input is
     * returned unchanged.
     */
    private String buildSortType(String sortDirection) {
        return StringUtils.isNotBlank(sortDirection) ? sortDirection.toLowerCase() : sortDirection;
    }

    /**
     * Builds activity slots 9-16 and 18. Slots 9-14 and 18 follow the same value and column path
     * as the process details. Slots 15 and 16 are checkboxes that return early with a value of
     * "on" or null. Any other index leaves the value model null.
     */
    private AdvanceVariableForm buildActivityDetailsAdvanceVariableForm(int variableNumber, ActivityDetailsSearchModelDto activityDetailsSearchModelDto) {
        AdvanceVariableForm advanceVariableForm = new AdvanceVariableForm();
        ValueSearchModelDto valueSearchModelDto = null;

        if (variableNumber == 9) {
            advanceVariableForm.setName("taskName");
            advanceVariableForm.setViewname(messageHelper.getMessage("Nazwa_zadania"));
            valueSearchModelDto = activityDetailsSearchModelDto.getName();
        } else if (variableNumber == 10) {
            advanceVariableForm.setName("taskStateSelect");
            advanceVariableForm.setViewname(messageHelper.getMessage("Status_zadania"));
            valueSearchModelDto = activityDetailsSearchModelDto.getState();
        } else if (variableNumber == 11) {
            advanceVariableForm.setName("taskUser");
            advanceVariableForm.setViewname(messageHelper.getMessage("Wykonawca"));
            valueSearchModelDto = activityDetailsSearchModelDto.getPerformer();
        } else if (variableNumber == 12) {
            advanceVariableForm.setName("taskStart");
            advanceVariableForm.setViewname(messageHelper.getMessage("Data_rozpoczecia"));
            valueSearchModelDto = activityDetailsSearchModelDto.getCreatedDate();
        } else if (variableNumber == 13) {
            advanceVariableForm.setName("taskFinish");
            advanceVariableForm.setViewname(messageHelper.getMessage("Data_zakonczenia"));
            valueSearchModelDto = activityDetailsSearchModelDto.getFinishedDate();
        } else if (variableNumber == 14) {
            advanceVariableForm.setName("taskDeadline");
            advanceVariableForm.setViewname(messageHelper.getMessage("Przekroczenie_terminu_zadania_w_dn"));
            valueSearchModelDto = activityDetailsSearchModelDto.getDeadlineTimeDays();
        }

        // The checkbox slots return before the value model is touched, so for them it stays null
        // and is never read.
        if (variableNumber == ONLY_ACTIVITIES_TO_OPEN_VARIABLE_NUMBER) {
            advanceVariableForm.setName("onlyActiveTask");
            advanceVariableForm.setViewname(messageHelper.getMessage("Tylko_zadania_do_wykonania"));
            advanceVariableForm.setValue(resolveCheckboxValue(activityDetailsSearchModelDto.isOnlyActivitiesToOpen()));
            return advanceVariableForm;
        } else if (variableNumber == ONLY_LOGGED_USER_ACTIVITY_VARIABLE_NUMBER) {
            advanceVariableForm.setName("onlyLoggedUserTask");
            advanceVariableForm.setViewname(messageHelper.getMessage("Tylko_moje_zadania"));
            advanceVariableForm.setValue(resolveCheckboxValue(activityDetailsSearchModelDto.isOnlyMyActivities()));
            return advanceVariableForm;
        }

        // Slot 18 is matched after the checkbox returns and then takes the full value and column
        // path below.
        if (variableNumber == ACTIVITY_DEF_VARIABLE_NUMBER) {
            advanceVariableForm.setName("taskDeadlineName");
            advanceVariableForm.setViewname(messageHelper.getMessage("Nazwa_terminu_ostatecznego"));
            valueSearchModelDto = activityDetailsSearchModelDto.getDeadlineName();
        }

        advanceVariableForm.setSearchMode(resolveSearchMode(valueSearchModelDto));
        setAdvanceVariableFormValues(advanceVariableForm, valueSearchModelDto);

        ExtraValueSearchModelDto extraValueSearchModelDto = valueSearchModelDto.getExtraValueSearchModel();
        advanceVariableForm.setActive(resolveCheckboxValue(extraValueSearchModelDto.isShowColumn()));
        advanceVariableForm.setPosition(Objects.toString(extraValueSearchModelDto.getPosition(), null));
        advanceVariableForm.setSortType(buildSortType(extraValueSearchModelDto.getSortDirection()));
        advanceVariableForm.setUpperCase(resolveCheckboxValue(extraValueSearchModelDto.isIgnoreCase()));

        return advanceVariableForm;
    }

    /**
     * Slot 17 holds the raw process definition id as its value, with no search mode or column
     * settings. SearchFormModelBuilder reads it back to decide whether the slots from 20 hold
     * process variables.
     */
    private AdvanceVariableForm buildForProcessAdvanceVariableForm(ProcessVariablesSearchModelDto processVariablesSearchModelDto) {
        AdvanceVariableForm advanceVariableForm = new AdvanceVariableForm();
        advanceVariableForm.setName("procDefId");
        advanceVariableForm.setViewname("n_a");
        advanceVariableForm.setValue(processVariablesSearchModelDto.getProcessDefinitionId());
        return advanceVariableForm;
    }

    /**
     * For one process variable, the variable id becomes the form name and its display name becomes
     * the view name; SearchFormModelBuilder rebuilds the variable from these two fields. The value
     * model and its extra model must be non-null.
     */
    private AdvanceVariableForm buildProcessVariablesAdvanceVariableForm(VariableSearchModelDto variableSearchModelDto) {
        AdvanceVariableForm advanceVariableForm = new AdvanceVariableForm();
        ValueSearchModelDto valueSearchModelDto = variableSearchModelDto.getValue();
        advanceVariableForm.setName(variableSearchModelDto.getId());
        advanceVariableForm.setViewname(variableSearchModelDto.getName());

        setAdvanceVariableFormValues(advanceVariableForm, valueSearchModelDto);
        advanceVariableForm.setSearchMode(resolveSearchMode(valueSearchModelDto));

        ExtraValueSearchModelDto extraValueSearchModelDto = valueSearchModelDto.getExtraValueSearchModel();
        advanceVariableForm.setActive(resolveCheckboxValue(extraValueSearchModelDto.isShowColumn()));
        advanceVariableForm.setPosition(Objects.toString(extraValueSearchModelDto.getPosition(), null));
        advanceVariableForm.setSortType(buildSortType(extraValueSearchModelDto.getSortDirection()));
        advanceVariableForm.setUpperCase(resolveCheckboxValue(extraValueSearchModelDto.isIgnoreCase()));
        return advanceVariableForm;
    }

    /**
     * A range model stores from in value and to in value2. Otherwise a non-blank single value
     * wins. Only when it is blank are the multiple values joined with ";", so ["A", "B"] becomes
     * "A;B", which SearchFormModelBuilder splits back apart. A null values array gives a null
     * value.
     */
    private void setAdvanceVariableFormValues(AdvanceVariableForm advanceVariableForm, ValueSearchModelDto valueSearchModelDto) {
        if (valueSearchModelDto.isRangeActive()) {
            advanceVariableForm.setValue(valueSearchModelDto.getFrom());
            advanceVariableForm.setValue2(valueSearchModelDto.getTo());
        } else {
            String value = StringUtils.isNotBlank(valueSearchModelDto.getValue()) ? valueSearchModelDto.getValue() : StringUtils.join(valueSearchModelDto.getValues(), ";");
            advanceVariableForm.setValue(value);
        }
    }

    /**
     * Checkbox encoding: true becomes "on" and false becomes null. On the way back, "on" is the
     * only value SearchFormModelBuilder reads as true.
     */
    private String resolveCheckboxValue(boolean showColumn) {
        return showColumn ? "on" : null;
    }

    /**
     * Returns RANGE when the model's range flag is set and SINGLE otherwise.
     * SearchFormModelBuilder compares against the enum's string form.
     */
    private String resolveSearchMode(ValueSearchModelDto valueSearchModelDto) {
        return valueSearchModelDto.isRangeActive() ? SearchMode.RANGE.toString()
                : SearchMode.SINGLE.toString();
    }

    /**
     * Slot 0 is the attached-documents preview and slot 1 is document attaching. A null model
     * leaves its slot null. A non-null model needs a non-null extra model, and only its
     * show-column flag and position are copied.
     */
    public AdvanceVariableForm[] buildAdvanceVariableFormExtras(ExtrasSearchModelDto extrasSearchModelDto) {
        AdvanceVariableForm[] extra = new AdvanceVariableForm[2];

        AdvanceVariableForm documentsPreview = null;
        ValueSearchModelDto showAttachedDocuments = extrasSearchModelDto.getShowAttachedDocuments();
        if (showAttachedDocuments != null) {
            ExtraValueSearchModelDto showAttachedExtras = showAttachedDocuments.getExtraValueSearchModel();
            documentsPreview = new AdvanceVariableForm();
            documentsPreview.setName("process-search-documents-preview");
            documentsPreview.setActive(resolveCheckboxValue(showAttachedExtras.isShowColumn()));
            documentsPreview.setPosition(Objects.toString(showAttachedExtras.getPosition(), null));
        }
        extra[0] = documentsPreview;

        AdvanceVariableForm documentsAttach = null;
        ValueSearchModelDto allowAttachDocuments = extrasSearchModelDto.getAllowAttachDocuments();
        if (allowAttachDocuments != null) {
            ExtraValueSearchModelDto allowAttachExtras = allowAttachDocuments.getExtraValueSearchModel();
            documentsAttach = new AdvanceVariableForm();
            documentsAttach.setName("process-search-documents-attach");
            documentsAttach.setActive(resolveCheckboxValue(allowAttachExtras.isShowColumn()));
            documentsAttach.setPosition(Objects.toString(allowAttachExtras.getPosition(), null));
        }
        extra[1] = documentsAttach;

        return extra;
    }
}
