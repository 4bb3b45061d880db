/*
 * Builds an OpenActivity action that points at ProcesActivity.do and sends the process and
 * activity ids as request parameters, plus a view id when one is given.
 */
package com.valdador.pwfl.workflow.view.action;

import com.valdador.pwfl.workflow.view.ViewResultAction;

public class OpenActivityAction extends ViewResultAction {

    private static final String RELATIVE_PATH = "ProcesActivity.do";
    private static final String NAME_KEY = "Wykonaj";
    private static final String PROCESS_ID_NAME = "processKey";
    private static final String ACTIVITY_ID_NAME = "activityId";
    private static final String VIEW_ID = "viewId";

    public OpenActivityAction(final String processId, final String activityId, final Long viewId) {
        super(ViewResultActionType.OpenActivity, NAME_KEY, RELATIVE_PATH);
        setParameter(PROCESS_ID_NAME, processId);
        setParameter(ACTIVITY_ID_NAME, activityId);
        // The view id is optional: when it is null, no viewId parameter is set at all, so (p1, a1,
        // null) yields only processKey and activityId.
        if (viewId != null) {
          setParameter(VIEW_ID, viewId.toString());
        }
    }

}
