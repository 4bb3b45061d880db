package com.valdador.pwfl.archive;

import com.talrarex.util.documents.DocumentEventTypes;

/**
 * Runs the actions of a document's class that react to an event. A failing action ends in a
 * ServiceException.
 */
public interface DocumentClassActionService {

	void executeArchiveActions(WfDocument document, DocumentEventTypes eventType);

	/** With savedAsNewVersion, only the actions invoked for new versions run. */
	void executeArchiveActions(WfDocument document, DocumentEventTypes eventType, Boolean savedAsNewVersion);

	void executeProcessActions(WfDocument document, DocumentEventTypes eventType, String processId, String activityId);

	/** With savedAsNewVersion, only the actions invoked for new versions run. */
	void executeProcessActions(WfDocument document, DocumentEventTypes eventType, String processId, String activityId, Boolean savedAsNewVersion);
}
