/*
 * A row action linking to AbortActivity.do with the activity and process ids, asking a
 * confirmation question first.
 */
package com.valdador.pwfl.workflow.view.action;

import com.valdador.pwfl.workflow.view.ViewResultAction;

public class AbortActivityAction extends ViewResultAction {

    private static final String RELATIVE_PATH = "AbortActivity.do";
    private static final String NAME_KEY = "Anuluj_zadanie";
    private static final String PROCESS_ID_NAME = "ProcessId";
    private static final String ACTIVITY_ID_NAME = "ActivityId";

    public AbortActivityAction(final String processId, final String activityId) {
        super(ViewResultActionType.AbortActivity, NAME_KEY, RELATIVE_PATH, "Czy_na_pewno_chcesz_anulowac");
        // ActivityId is set first, so the URL reads AbortActivity.do?ActivityId=a1&ProcessId=p1,
        // and a null id becomes an empty value.
        setParameter(ACTIVITY_ID_NAME, activityId);
        setParameter(PROCESS_ID_NAME, processId);
    }

}
