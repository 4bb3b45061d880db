/*
 * One criterion: a target id with a single value, a list of values, or a from/to range chosen by
 * the flag.
 */
package com.valdador.pwfl.web.controller.api.workflow.activity.finder.view.search.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class ViewVariableCriteria {
    String id;
    private String[] values;
    private String value;
    private String from;
    private String to;

    /**
     * Keeps the JSON name isRangeActive, which Jackson would otherwise derive as rangeActive from
     * the getter.
     */
    @JsonProperty("isRangeActive")
    private boolean isRangeActive;
}
