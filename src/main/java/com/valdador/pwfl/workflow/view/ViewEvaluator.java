package com.valdador.pwfl.workflow.view;

import com.valdador.pwfl.search.Sorter;

/**
 * Evaluates a saved search view for the user of the active UserContext.
 */
public interface ViewEvaluator {

    ViewResult evaluate(Long viewId, int start, int limit, Sorter sorter);

    ViewResult evaluate(Long viewId, int start, int limit, Sorter sorter, Boolean cacheSequential);

    ViewResult evaluateSize(Long viewId);
}
