/*
 * A row action linking to SuspendActivity.do with the activity and process ids, asking a
 * confirmation question first.
 */
package com.valdador.pwfl.workflow.view.action;

import com.valdador.pwfl.workflow.view.ViewResultAction;

public class SuspendActivityAction extends ViewResultAction {

    private static final String RELATIVE_PATH = "SuspendActivity.do";
    private static final String NAME_KEY = "Zawies_zadanie";
    private static final String PROCESS_ID_NAME = "ProcessId";
    private static final String ACTIVITY_ID_NAME = "ActivityId";

    public SuspendActivityAction(final String processId, final String activityId) {
        super(ViewResultActionType.SuspendActivity, NAME_KEY, RELATIVE_PATH, "Czy_na_pewno_chcesz_zawiesic");
        // ActivityId is set first, so the URL reads SuspendActivity.do?ActivityId=a1&ProcessId=p1,
        // and a null id becomes an empty value.
        setParameter(ACTIVITY_ID_NAME, activityId);
        setParameter(PROCESS_ID_NAME, processId);
    }

}
