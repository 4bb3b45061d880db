package com.valdador.pwfl.web.dto.workflow.search;

import com.valdador.pwfl.search.results.AdvanceProcessSearchResultValue;
import com.valdador.pwfl.search.results.AdvanceProcessSearchResultsRow;
import com.valdador.pwfl.search.results.HeaderToColumnMapper;
import com.valdador.pwfl.view.service.variableDistinguish.VariableDistinguishService;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExportDtoToSearchResultsRowMapper {

    @Autowired
    private VariableDistinguishService variableDistinguishService;

    @Autowired
    private HeaderToColumnMapper headerToColumnMapper;

    public AdvanceProcessSearchResultsRow map(SearchResultsRowExportDto searchResultsRowExportDto) {
        return AdvanceProcessSearchResultsRow.builder()
                .processId(searchResultsRowExportDto.getProcessId())
                .activityId(searchResultsRowExportDto.getActivityId())
                .values(searchResultsRowExportDto.getValues())
                .build();
    }

    /**
     * Rewrites each row's values in place and returns the same list it was given. Table-variable
     * columns get their "<hr>" separators joined with ";". Columns of the view's distinguish
     * tables have their HTML stripped. Every other cell only loses "&nbsp;". A null viewId means
     * there are no distinguish columns.
     */
    public List<AdvanceProcessSearchResultsRow> getExportResultsWithSanitizedVariables(Long viewId, List<AdvanceProcessSearchResultsRow> rowsToSanitize, List<AdvanceSearchResultColumnDto> columns) {
        List<String> variableDistinguishForView = new ArrayList<>();
        if (viewId != null) {
            // Variable ids are converted with headerToColumnMapper so that they can be compared
            // with cell column ids.
            variableDistinguishForView.addAll(
                    this.variableDistinguishService.getVariableDistinguishTablesForView(viewId)
                            .stream()
                            .map(variable -> headerToColumnMapper.fromHeaderToColumn(variable.getVariableId()))
                            .collect(Collectors.toList())
            );
        }

        List<AdvanceSearchResultColumnDto> arrayColumns = columns.stream().filter(AdvanceSearchResultColumnDto::isTableVariable).collect(Collectors.toList());

        rowsToSanitize.forEach(
                row -> {
                    List<AdvanceProcessSearchResultValue> values = row.getValues().stream().map(
                            cell -> {
                                // "&nbsp;" is removed from every cell before any other step. A
                                // null cell value fails here.
                                String cellValue = cell.getValue().replaceAll("&nbsp;", "");
                                // The table-variable check runs first, so a column that is both a
                                // table variable and distinguished gets table sanitizing.
                                if (arrayColumns.stream().noneMatch(column -> column.getId().equals(cell.getColumnId()))) {
                                    if (!variableDistinguishForView.contains(cell.getColumnId())) {
                                        return new AdvanceProcessSearchResultValue(cell.getColumnId(), cellValue, cell.getMetaValue());
                                    }
                                    String sanitizedValue = sanitizeValue(cellValue);
                                    return new AdvanceProcessSearchResultValue(cell.getColumnId(), sanitizedValue, cell.getMetaValue());
                                }
                                String sanitizedValue = sanitizeTableVariableValue(cellValue);
                                return new AdvanceProcessSearchResultValue(cell.getColumnId(), sanitizedValue, cell.getMetaValue());

                            }
                    ).collect(Collectors.toList());
                    row.setValues(values);}
                );

        return rowsToSanitize;
    }

    private static String sanitizeValue(String value) {
        Document document = Jsoup.parse(value);
        return document.body().text();
    }


    // Table variable values are separated by <hr>; they are joined with ";" in the plain text
    private String sanitizeTableVariableValue(String value) {
        // For example, "<p>a</p><hr><p>b</p>" becomes "<p>a</p>;<p>b</p>", its text is "a ; b",
        // and the result is "a;b".
        return sanitizeValue(value.replaceAll("<hr>", ";")).replaceAll(" ; ", ";");
    }
}
