/*
 * A row action linking to ShowProcessHistory.do with the process id and an optional execution
 * token, with no confirmation question.
 */
package com.valdador.pwfl.workflow.view.action;

import com.valdador.pwfl.workflow.view.ViewResultAction;

import org.apache.commons.lang3.StringUtils;

public class ShowProcessHistoryAction extends ViewResultAction {

    private static final String RELATIVE_PATH = "ShowProcessHistory.do";
    private static final String NAME_KEY = "Historia";
    private static final String PROCESS_ID_NAME = "ProcessId";
    private static final String TOKEN = "key";

    public ShowProcessHistoryAction(final String processId, final String currentExecutionToken) {
        super(ViewResultActionType.ShowProcessHistory, NAME_KEY, RELATIVE_PATH);
        setParameter(PROCESS_ID_NAME, processId);
        // A null, empty or whitespace-only token is left out, so the URL then carries only
        // ProcessId.
        if (StringUtils.isNotBlank(currentExecutionToken)) {
            setParameter(TOKEN, currentExecutionToken);
        }
    }

}
