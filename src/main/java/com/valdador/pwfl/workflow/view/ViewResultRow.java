package com.valdador.pwfl.workflow.view;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;

/**
 * One row of a view: the process (and activity) it shows, the values by column id and the
 * actions offered for it.
 */
@Getter
@Builder
public class ViewResultRow {

    private final String processId;
    private final String processDefId;
    private final String activityId;
    private final String activityDefId;
    private final Map<String, String> values;
    private final List<ViewResultAction> actions;
}
