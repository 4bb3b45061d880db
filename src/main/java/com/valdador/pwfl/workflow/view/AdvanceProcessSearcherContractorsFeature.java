package com.valdador.pwfl.workflow.view;

import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;

import java.util.List;
import java.util.Vector;

/**
 * The searcher used when the ADVANCED_SEARCH system parameter is on. It takes the same arguments
 * and runs the same database search as AdvanceProcessSearcher.
 */
public class AdvanceProcessSearcherContractorsFeature {

    private AdvanceProcessSearcherContractorsFeature() {
    }

    public static List<AdvanceSearchResult> search(AdvanceVariableForm[] criteria, String userName, int limit, int start,
                                                   int orderType, String orderProperty, Vector<String> countQuery,
                                                   boolean checkProcessesRight, boolean export, boolean onlyCount,
                                                   boolean groupOperations, boolean allPages, Long viewId) {
        return AdvanceProcessSearcher.search(criteria, userName, limit, start, orderType, orderProperty, countQuery,
                checkProcessesRight, export, onlyCount, groupOperations, allPages, viewId);
    }
}
