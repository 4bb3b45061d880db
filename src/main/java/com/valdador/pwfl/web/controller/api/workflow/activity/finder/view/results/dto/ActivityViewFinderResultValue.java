package com.valdador.pwfl.web.controller.api.workflow.activity.finder.view.results.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One cell of a found activity's row: the column key and the value shown.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ActivityViewFinderResultValue {
    String columnId;
    String value;
}
