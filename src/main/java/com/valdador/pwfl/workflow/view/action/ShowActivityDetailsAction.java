/*
 * Builds a ShowActivityDetails action that points at ShowDetailHistory.do and sends the process id
 * and history activity id. A view id and an execution token are added only when they carry values.
 */
package com.valdador.pwfl.workflow.view.action;

import com.valdador.pwfl.workflow.view.ViewResultAction;

import org.apache.commons.lang3.StringUtils;

public class ShowActivityDetailsAction extends ViewResultAction {

  private static final String RELATIVE_PATH = "ShowDetailHistory.do";
  private static final String NAME_KEY = "Szczegoly";
  private static final String PROCESS_ID_NAME = "ProcessId";
  private static final String ACTIVITY_ID_NAME = "histActivityId";
  private static final String VIEW_ID = "viewId";

  private static final String TOKEN = "key";

  public ShowActivityDetailsAction(final String processId, final String activityId,
      final Long viewId, final String currentExecutionToken) {
    super(ViewResultActionType.ShowActivityDetails, NAME_KEY, RELATIVE_PATH);
    setParameter(PROCESS_ID_NAME, processId);
    setParameter(ACTIVITY_ID_NAME, activityId);
    // A null viewId leaves the parameter out; otherwise the number is sent as its decimal string,
    // so 42L becomes "42".
    if (viewId != null) {
      setParameter(VIEW_ID, viewId.toString());
    }

    // isNotBlank skips null, empty and whitespace-only tokens, so the key parameter appears only
    // when a real token is given.
    if (StringUtils.isNotBlank(currentExecutionToken)) {
      setParameter(TOKEN, currentExecutionToken);
    }

  }

}
