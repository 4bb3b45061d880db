/*
 * Reads one page of a saved view's rows and turns them into SequentialActivity entries for the
 * sequential walk. The view is evaluated from start for limit rows using the sorter and variables
 * kept in the filters. Each row keeps its process and activity id.
 */
package com.valdador.pwfl.workflow.activity.sequential;

import com.talrarex.struts.form.AdvanceVariableForm;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivity;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialViewFilters;
import com.valdador.pwfl.workflow.view.ExtendedViewEvaluator;
import com.valdador.pwfl.workflow.view.ViewResultAction;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SequentialViewResolver {

    @Autowired
    private ExtendedViewEvaluator viewEvaluator;

    /**
     * Runs in a Spring-managed transaction when called through the bean.
     */
    @Transactional
    public List<SequentialActivity> resolve(Long viewId, SequentialViewFilters filters, int start, int limit) {
        List<AdvanceVariableForm> variables = Arrays.asList(filters.getVariables());

        return viewEvaluator.evaluate(viewId, start, limit, filters.getSorter(), variables, false)
                .getRows().getData().stream()
                .map(row -> {
                    SequentialActivity activity = new SequentialActivity(row.getProcessId(), row.getActivityId());
                    boolean open = row.getActions().stream()
                            .anyMatch(viewResultAction -> viewResultAction.getType() == ViewResultAction.ViewResultActionType.OpenActivity);
                    // A row counts as accepted unless its actions include OpenActivity.
                    activity.setAccepted(!open);
                    return activity;
                })
                .collect(Collectors.toList());
    }

}
