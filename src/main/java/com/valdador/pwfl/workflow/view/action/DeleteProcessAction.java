/*
 * Builds an AbortProcess action that points at DeleteProcess.do and carries the given process id
 * as its only request parameter.
 */
package com.valdador.pwfl.workflow.view.action;

import com.valdador.pwfl.workflow.view.ViewResultAction;

public class DeleteProcessAction extends ViewResultAction {

    private static final String RELATIVE_PATH = "DeleteProcess.do";
    private static final String NAME_KEY = "Usun";
    private static final String PROCESS_ID_NAME = "ProcessId";

    public DeleteProcessAction(final String processId) {
        super(ViewResultActionType.AbortProcess, NAME_KEY, RELATIVE_PATH,
                "Czy_na_pewno_chcesz_usunac");
        // A null processId is passed on without any check in this constructor.
        setParameter(PROCESS_ID_NAME, processId);
    }

}
