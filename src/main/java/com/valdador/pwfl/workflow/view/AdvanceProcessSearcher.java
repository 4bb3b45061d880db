package com.valdador.pwfl.workflow.view;

import com.talrarex.database.DBManagement;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The database search behind a saved view: the view's criteria become the SQL of the advanced
 * process/task search (DBManagement). The count query is left in countQuery.
 */
public class AdvanceProcessSearcher {

    private AdvanceProcessSearcher() {
    }

    /**
     * limit 0 reads every row; onlyCount fills countQuery and returns no rows.
     * orderType: 0 no sorting, 1 descending, 2 ascending.
     */
    public static List<AdvanceSearchResult> search(AdvanceVariableForm[] criteria, String userName, int limit, int start,
                                                   int orderType, String orderProperty, Vector<String> countQuery,
                                                   boolean checkProcessesRight, boolean export, boolean onlyCount,
                                                   boolean groupOperations, boolean allPages, Long viewId) {
        DBManagement dbManagement = new DBManagement();
        if (onlyCount) {
            dbManagement.AdavanceProcessSearch(criteria, userName, 1, 0, orderType, orderProperty, countQuery,
                    checkProcessesRight, export, null, groupOperations, allPages, viewId);
            return new ArrayList<>();
        }
        return dbManagement.AdavanceProcessSearch(criteria, userName, limit, start, orderType, orderProperty, countQuery,
                checkProcessesRight, export, null, groupOperations, allPages, viewId);
    }
}
