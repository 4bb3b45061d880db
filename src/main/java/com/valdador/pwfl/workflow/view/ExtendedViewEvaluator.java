package com.valdador.pwfl.workflow.view;

import com.talrarex.struts.form.AdvanceVariableForm;
import com.valdador.pwfl.search.Sorter;

import java.util.List;

/**
 * View evaluation whose stored criteria may be replaced, by name, with the given variables.
 */
public interface ExtendedViewEvaluator {

    ViewResult evaluate(Long viewId, int start, int limit, Sorter sorter, List<AdvanceVariableForm> overrideVariables, Boolean cacheSequential);
}
