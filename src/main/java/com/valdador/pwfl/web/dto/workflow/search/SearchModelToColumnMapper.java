/*
 * Builds the ordered list of result columns for an advanced process search from a search form. It
 * gathers four groups as VariableWithPosition entries: fixed process fields, fixed activity
 * fields, the selected process definition's variables, and at most one document column. Each entry
 * carries the form's position and show flag. map() drops hidden entries, sorts the rest by
 * position with unpositioned ones last, and converts each to an AdvanceSearchResultColumnDto.
 * Labels come from message keys through MessageHelperBean, and process-variable types come from
 * AdvanceSearchVariableTypeResolver.
 */
package com.valdador.pwfl.web.dto.workflow.search;

import com.valdador.plugin.framework.PluginFramework;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.license.LicenseService;
import com.valdador.pwfl.search.results.AdvanceSearchVariableType;
import com.valdador.pwfl.web.search.model.ActivityDetailsSearchModelDto;
import com.valdador.pwfl.web.search.model.ExtraValueSearchModelDto;
import com.valdador.pwfl.web.search.model.ExtrasSearchModelDto;
import com.valdador.pwfl.web.search.model.ProcessDetailsSearchModelDto;
import com.valdador.pwfl.web.search.model.ProcessVariablesSearchModelDto;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.RequiredArgsConstructor;
import lombok.Value;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor_ = @Autowired)
public class SearchModelToColumnMapper {

    private final LicenseService licenseService;
    private final MessageHelperBean messageHelperBean;
    private final AdvanceSearchVariableTypeResolver advanceSearchVariableTypeResolver;
    private final PluginFramework pluginFramework;

    /**
     * The groups are appended in a fixed order: process, activity, variables, extras. Stream
     * sorting of a list is stable, so entries with equal positions, or with no position, keep that
     * order. For example, a process column and an activity column that are both at position 3 come
     * out with the process column first.
     */
    public List<AdvanceSearchResultColumnDto> map(SearchFormModelDto searchFormModelDto) {
        List<VariableWithPosition> variableWithPositions = new LinkedList<>();
        variableWithPositions.addAll(getProcessHeaders(searchFormModelDto.getProcessDetailsSearchModel()));
        variableWithPositions.addAll(getActivityHeaders(searchFormModelDto.getActivityDetailsSearchModel()));
        variableWithPositions.addAll(getProcessVariables(searchFormModelDto.getProcessVariablesSearchModel()));
        variableWithPositions.addAll(getExtrasHeaders(searchFormModelDto.getExtrasSearchModel()));
        return variableWithPositions.stream()
                .filter(VariableWithPosition::isPresent)
                .sorted(new VariableComparator())
                .map(variable -> new AdvanceSearchResultColumnDto(
                        variable.getId(),
                        variable.getName(),
                        variable.getVariableExtendedType(),
                        variable.isTableVariable(),
                        variable.getVariableType()))
                .collect(Collectors.toList());
    }

    /**
     * Every process field is added whatever its show flag is, and map() later removes the hidden
     * ones. Each getter on the section must return a non-null entry, otherwise building the entry
     * fails.
     */
    private List<VariableWithPosition> getProcessHeaders(ProcessDetailsSearchModelDto processDetailsSearchModel) {
        List<VariableWithPosition> variableWithPositions = new LinkedList<>();
        variableWithPositions.add(buildVariableWithPosition(
                "processType", messageHelperBean.getMessage("Typ_procesu"),
                processDetailsSearchModel.getProcessDefinitionId().getExtraValueSearchModel()));
        variableWithPositions.add(buildVariableWithPosition(
                "processName", messageHelperBean.getMessage("Nazwa_procesu"),
                processDetailsSearchModel.getName().getExtraValueSearchModel()));
        variableWithPositions.add(buildVariableWithPosition(
                "processDescription", messageHelperBean.getMessage("Opis_procesu"),
                processDetailsSearchModel.getDescription().getExtraValueSearchModel()));
        variableWithPositions.add(buildVariableWithPosition(
                "processInitiator", messageHelperBean.getMessage("Inicjator"),
                processDetailsSearchModel.getInitiator().getExtraValueSearchModel()));
        variableWithPositions.add(buildVariableWithPosition(
                "processState", messageHelperBean.getMessage("Status_procesu"),
                processDetailsSearchModel.getState().getExtraValueSearchModel()));
        // Date columns pass Types.DATETIME, so the column's variableType holds that type's name
        // instead of the default string type.
        variableWithPositions.add(buildVariableWithPosition(
                "processCreatedData", messageHelperBean.getMessage("Data_rozpoczecia"),
                processDetailsSearchModel.getCreatedDate().getExtraValueSearchModel(), Types.DATETIME));
        variableWithPositions.add(buildVariableWithPosition(
                "processFinishedDate", messageHelperBean.getMessage("Data_zakonczenia"),
                processDetailsSearchModel.getFinishedDate().getExtraValueSearchModel(), Types.DATETIME));
        // The deadline-days column is the only process column with the DEADLINE extended type and
        // an integer type; it is never a table variable.
        variableWithPositions.add(buildVariableWithPosition(
                "processDeadlineTimeDays", messageHelperBean.getMessage("Przekroczenie_terminu_w_dn"),
                processDetailsSearchModel.getDeadlineTimeDays().getExtraValueSearchModel(),
                AdvanceSearchVariableType.DEADLINE, false, Types.INTEGER));
        return variableWithPositions;
    }

    private List<VariableWithPosition> getActivityHeaders(ActivityDetailsSearchModelDto activityDetailsSearchModel) {
        List<VariableWithPosition> variableWithPositions = new LinkedList<>();
        variableWithPositions.add(buildVariableWithPosition(
                "activityName", messageHelperBean.getMessage("Nazwa_zadania"),
                activityDetailsSearchModel.getName().getExtraValueSearchModel()));
        variableWithPositions.add(buildVariableWithPosition(
                "activityState", messageHelperBean.getMessage("Status_zadania"),
                activityDetailsSearchModel.getState().getExtraValueSearchModel()));
        variableWithPositions.add(buildVariableWithPosition(
                "activityPerformer", messageHelperBean.getMessage("Wykonawca"),
                activityDetailsSearchModel.getPerformer().getExtraValueSearchModel()));
        // Shares the label key of the process start date, but the distinct id keeps the two
        // columns apart.
        variableWithPositions.add(buildVariableWithPosition(
                "activityCreatedDate", messageHelperBean.getMessage("Data_rozpoczecia"),
                activityDetailsSearchModel.getCreatedDate().getExtraValueSearchModel(), Types.DATETIME));
        variableWithPositions.add(buildVariableWithPosition(
                "activityFinishedDate", messageHelperBean.getMessage("Data_zakonczenia"),
                activityDetailsSearchModel.getFinishedDate().getExtraValueSearchModel(), Types.DATETIME));
        variableWithPositions.add(buildVariableWithPosition(
                "activityDeadlineTimeDays", messageHelperBean.getMessage("Przekroczenie_terminu_zadania_w_dn"),
                activityDetailsSearchModel.getDeadlineTimeDays().getExtraValueSearchModel(),
                AdvanceSearchVariableType.DEADLINE, false, Types.INTEGER));
        // Uses the defaults: NORMAL extended type, not a table variable, string type.
        variableWithPositions.add(buildVariableWithPosition(
                "activityDeadlineName", messageHelperBean.getMessage("Przekroczenie_terminu"),
                activityDetailsSearchModel.getDeadlineName().getExtraValueSearchModel()));
        return variableWithPositions;
    }

    /**
     * A blank definition id (null, empty or whitespace only) yields no variable columns. Otherwise
     * the resolver is called three times per variable, each time with the definition id and
     * variable id, to get the extended type, the table flag and the type name.
     */
    private List<VariableWithPosition> getProcessVariables(ProcessVariablesSearchModelDto processVariablesSearchModelDto) {
        if (StringUtils.isBlank(processVariablesSearchModelDto.getProcessDefinitionId())) {
            return Collections.emptyList();
        }
        return processVariablesSearchModelDto.getVariables().stream()
                .map(variable -> buildVariableWithPosition(
                        variable.getId(),
                        variable.getName(),
                        variable.getValue().getExtraValueSearchModel(),
                        advanceSearchVariableTypeResolver.resolveVariableExtendedType(processVariablesSearchModelDto.getProcessDefinitionId(),
                                variable.getId()),
                        advanceSearchVariableTypeResolver.isTableVariable(processVariablesSearchModelDto.getProcessDefinitionId(),
                                variable.getId()),
                        advanceSearchVariableTypeResolver.resolveVariableType(processVariablesSearchModelDto.getProcessDefinitionId(),
                                variable.getId())
                ))
                .collect(Collectors.toList());
    }

    /**
     * Adds at most one column, always with the id "documentExtraColumn". The preview entry is
     * checked first. When both are enabled, the column takes its position and show flag from the
     * preview entry. Unlike ExtrasSearchModelToExtrasMapper, the attach branch here does not
     * consult the user's document classes.
     */
    private List<VariableWithPosition> getExtrasHeaders(ExtrasSearchModelDto extrasSearchModel) {
        List<VariableWithPosition> variableWithPositions = new LinkedList<>();
        if (extrasSearchModel.getShowAttachedDocuments() != null
                && licenseService.hasFeature("process-search-documents-preview")
                && extrasSearchModel.getShowAttachedDocuments().getExtraValueSearchModel().isShowColumn()) {
            variableWithPositions.add(buildVariableWithPosition(
                    "documentExtraColumn", messageHelperBean.getMessage("Dokumenty"),
                    extrasSearchModel.getShowAttachedDocuments().getExtraValueSearchModel()));
            // Returning here skips the attach check, so the same column id is never added twice.
            return variableWithPositions;
        }
        if (extrasSearchModel.getAllowAttachDocuments() != null
                && (licenseService.hasFeature("process-search-documents-attach")
                || pluginFramework.isActive("com.valdador.plugin-wizards-attach-documents"))
                && extrasSearchModel.getAllowAttachDocuments().getExtraValueSearchModel().isShowColumn()) {
            variableWithPositions.add(buildVariableWithPosition(
                    "documentExtraColumn", messageHelperBean.getMessage("Dokumenty"),
                    extrasSearchModel.getAllowAttachDocuments().getExtraValueSearchModel()));
            return variableWithPositions;
        }
        return variableWithPositions;
    }

    /**
     * This shorthand builds a plain text column: NORMAL extended type, not a table variable, and
     * Types.STRING.
     */
    private VariableWithPosition buildVariableWithPosition(String id, String name, ExtraValueSearchModelDto extraValueSearchModelDto) {
        return buildVariableWithPosition(id, name, extraValueSearchModelDto, AdvanceSearchVariableType.NORMAL, false, Types.STRING);
    }

    private VariableWithPosition buildVariableWithPosition(String id, String name, ExtraValueSearchModelDto extraValueSearchModelDto, Type<?> type) {
        return buildVariableWithPosition(id, name, extraValueSearchModelDto, AdvanceSearchVariableType.NORMAL, false, type);
    }

    /**
     * The position is copied as given and may be null. The show flag becomes isPresent, which
     * map() filters on. variableType stores only the type's name string, while
     * variableExtendedType keeps the enum value.
     */
    private VariableWithPosition buildVariableWithPosition(String id, String name, ExtraValueSearchModelDto extraValueSearchModelDto,
                                                           AdvanceSearchVariableType variableType, boolean isTableVariable, Type<?> type) {
        return VariableWithPosition.builder()
                .id(id)
                .name(name)
                .position(extraValueSearchModelDto.getPosition())
                .isPresent(extraValueSearchModelDto.isShowColumn())
                .variableType(type.name())
                .variableExtendedType(variableType)
                .isTableVariable(isTableVariable)
                .build();
    }

    @Value
    @Builder
    private static class VariableWithPosition {
        String id;
        String name;
        /**
         * Null when the form gives no position; VariableComparator then puts the entry after all
         * positioned ones.
         */
        Integer position;
        boolean isPresent;
        String variableType;
        AdvanceSearchVariableType variableExtendedType;
        boolean isTableVariable;
    }

    // Orders by position ascending; variables without a position go last
    private static class VariableComparator implements Comparator<VariableWithPosition> {

        @Override
        public int compare(VariableWithPosition first, VariableWithPosition second) {
            // With positions 2 and 5, Integer.compareTo returns a negative value, so the entry at
            // 2 comes first.
            if (first.getPosition() != null && second.getPosition() != null) {
                return first.getPosition().compareTo(second.getPosition());
            }
            // Two missing positions compare as equal, so the stable sort keeps their group order.
            if (first.getPosition() == null && second.getPosition() == null) {
                return 0;
            }
            // A null first position returns 1, so for positions null and 4 the entry at 4 sorts
            // first.
            if (first.getPosition() == null) {
                return 1;
            }
            return -1;
        }
    }
}
