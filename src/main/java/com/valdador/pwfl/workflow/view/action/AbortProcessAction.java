/*
 * A row action linking to AbortProcess.do with the process id, asking a confirmation question
 * first; for id p1 the URL is AbortProcess.do?ProcessId=p1.
 */
package com.valdador.pwfl.workflow.view.action;

import com.valdador.pwfl.workflow.view.ViewResultAction;

public class AbortProcessAction extends ViewResultAction {

    private static final String RELATIVE_PATH = "AbortProcess.do";
    private static final String NAME_KEY = "Anuluj";
    private static final String PROCESS_ID_NAME = "ProcessId";

    public AbortProcessAction(final String processId) {
        super(ViewResultActionType.AbortProcess, NAME_KEY, RELATIVE_PATH, "Czy_na_pewno_chcesz_anulowac");
        setParameter(PROCESS_ID_NAME, processId);
    }

}
