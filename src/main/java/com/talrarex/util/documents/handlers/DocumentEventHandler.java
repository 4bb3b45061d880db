package com.talrarex.util.documents.handlers;

import com.talrarex.util.documents.DocumentEventTypes;
import com.valdador.pwfl.archive.WfDocument;

/**
 * A script that a document-class action of type RUN_SCRIPT runs: the action's value names the
 * implementing class (it needs a public no-argument constructor). processId and activityId are
 * null for archive events.
 */
public interface DocumentEventHandler {

	void handle(WfDocument document, DocumentEventTypes eventType, String processId, String activityId) throws Exception;
}
