/*
 * A row action linking to ResumeActivity.do with the activity and process ids, asking a
 * confirmation question first.
 */
package com.valdador.pwfl.workflow.view.action;

import com.valdador.pwfl.workflow.view.ViewResultAction;

public class ResumeActivityAction extends ViewResultAction {

    private static final String RELATIVE_PATH = "ResumeActivity.do";
    private static final String NAME_KEY = "Przywroc_zadanie";
    private static final String PROCESS_ID_NAME = "ProcessId";
    private static final String ACTIVITY_ID_NAME = "ActivityId";

    public ResumeActivityAction(final String processId, final String activityId) {
        super(ViewResultActionType.ResumeActivity, NAME_KEY, RELATIVE_PATH, "Czy_na_pewno_chcesz_przywrocic");
        // ActivityId is set first, so the URL reads ResumeActivity.do?ActivityId=a1&ProcessId=p1,
        // and a null id becomes an empty value.
        setParameter(ACTIVITY_ID_NAME, activityId);
        setParameter(PROCESS_ID_NAME, processId);
    }

}
