/*
 * Runs the actions set on a document class when a document event occurs. All four public methods
 * lead into execute, which loads the class's actions for the event from DocumentClassActionFinder
 * and filters them by the new-version flag and by the handler types the event allows. It then
 * hands each action either to copying index values into a Shark process or to running a
 * DocumentEventHandler class. Actions run one after another, and the first failure stops the rest
 * and ends in a ServiceException.
 */
package com.valdador.pwfl.archive;

import com.talrarex.util.SharkFunctions;
import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.documents.handlers.DocumentEventHandler;
import com.talrarex.util.documents.handlers.DocumentHandlerTypes;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DocumentClassActionServiceImpl implements DocumentClassActionService {

	private static final Logger log = LoggerFactory.getLogger(DocumentClassActionServiceImpl.class);

	@Autowired
	private DocumentClassActionFinder actionFinder;

	@Override
	public void executeArchiveActions(WfDocument document, DocumentEventTypes eventType) {
		// Null processId and activityId mean there is no process context; a null savedAsNewVersion
		// behaves like false, so every action passes the version filter.
		execute(document, eventType, null, null, null);
	}

	@Override
	public void executeArchiveActions(WfDocument document, DocumentEventTypes eventType, Boolean savedAsNewVersion) {
		execute(document, eventType, null, null, savedAsNewVersion);
	}

	@Override
	public void executeProcessActions(WfDocument document, DocumentEventTypes eventType, String processId, String activityId) {
		execute(document, eventType, processId, activityId, null);
	}

	@Override
	public void executeProcessActions(WfDocument document, DocumentEventTypes eventType, String processId, String activityId,
			Boolean savedAsNewVersion) {
		execute(document, eventType, processId, activityId, savedAsNewVersion);
	}

	private void execute(WfDocument document, DocumentEventTypes eventType, String processId, String activityId, Boolean savedAsNewVersion) {
		// A document without a class has no actions, so nothing runs and no error is raised.
		if (document == null || document.getDocumentClassId() == null) {
			return;
		}
		List<DocumentClassAction> actions = actionFinder.findByType(document.getDocumentClassId(), eventType);
		for (DocumentClassAction action : actions) {
			// Actions are skipped only when savedAsNewVersion is TRUE, and then only those whose
			// invokeForNewVersion isn't TRUE; null on either side counts as false.
			if (Boolean.TRUE.equals(savedAsNewVersion) && !Boolean.TRUE.equals(action.getInvokeForNewVersion())) {
				continue;
			}
			DocumentHandlerTypes handlerType = action.getHandlerType();
			// An action whose handler type this event doesn't allow is skipped silently, not
			// rejected.
			if (handlerType == null || !eventType.allowedActionTypes.contains(handlerType)) {
				continue;
			}
			try {
				switch (handlerType) {
					case REWRITE_IDX_FROM_DOC_TO_PROCESS:
						rewriteIndexesToProcess(action, document, processId);
						break;
					case RUN_SCRIPT:
						runScript(action, document, eventType, processId, activityId);
						break;
					// Other allowed handler types are accepted but do nothing here.
					default:
						break;
				}
			} catch (ServiceException e) {
				// A ServiceException passes through unchanged, so its own message reaches the
				// caller; any other exception, such as an unknown class name or a non-numeric
				// index id, is logged and wrapped with the action's name.
				throw e;
			} catch (Exception e) {
				log.error("Akcja " + action.getName() + " klasy dokumentów " + document.getDocumentClassId() + " nie powiodła się", e);
				throw new ServiceException("Akcja " + action.getName() + " nie powiodła się: " + e.getMessage(), e);
			}
		}
	}

	// Copies index values into the variables of the process, when it is of the action's definition;
	// value2 holds "indexId=variableId" pairs joined by "&".
	private void rewriteIndexesToProcess(DocumentClassAction action, WfDocument document, String processId) {
		// Without a process there is nothing to write to, and without mappings there is nothing to
		// copy.
		if (StringUtils.isBlank(processId) || StringUtils.isBlank(action.getValue2())) {
			return;
		}
		// A non-blank value limits the action to processes of that definition id; a blank value
		// lets it apply to any process.
		if (StringUtils.isNotBlank(action.getValue()) && !action.getValue().equals(SharkFunctions.getProcessDefId(processId))) {
			return;
		}
		Map<String, Object> changes = new LinkedHashMap<>();
		// Example: value2 "12=amount&15 = client" sets amount and client from indexes 12 and 15,
		// with spaces trimmed; a later pair naming the same variable overwrites the earlier one.
		for (String mapping : action.getValue2().split("&")) {
			int eq = mapping.indexOf('=');
			// Pairs with no '=' or with nothing before it are skipped; a non-numeric id makes
			// Long.valueOf throw, which execute turns into a ServiceException.
			if (eq <= 0) {
				continue;
			}
			Long indexId = Long.valueOf(mapping.substring(0, eq).trim());
			String variableId = mapping.substring(eq + 1).trim();
			IndexInfo index = document.getIndexById(indexId);
			if (StringUtils.isNotEmpty(variableId)) {
				Object value = index.getValue();
				// Values reach the process as strings made with toString; a null index value is
				// passed as null.
				changes.put(variableId, value == null ? null : value.toString());
			}
		}
		if (changes.isEmpty()) {
			return;
		}
		// Runs inside a Shark transaction; a process that isn't found is left alone, and any Shark
		// error becomes a ServiceException.
		TransactionWrapper.get().doInSharkTransaction(transaction -> {
			try {
				WfProcess process = SharkFunctions.GetWfProcess(transaction, SharkFunctions.getExecutionAdministration(transaction), processId);
				if (process != null) {
					process.set_process_context(transaction, changes);
				}
			} catch (Exception e) {
				throw new ServiceException(e);
			}
		});
	}

	private void runScript(DocumentClassAction action, WfDocument document, DocumentEventTypes eventType, String processId, String activityId)
			throws Exception {
		// value holds a fully qualified class name, which is loaded and initialised through the
		// thread's context class loader.
		Class<?> type = Class.forName(action.getValue().trim(), true, Thread.currentThread().getContextClassLoader());
		if (!DocumentEventHandler.class.isAssignableFrom(type)) {
			throw new ServiceException("Klasa " + action.getValue() + " nie implementuje " + DocumentEventHandler.class.getName());
		}
		// A new handler is built with the no-argument constructor on every run, so handlers keep
		// no state between events.
		DocumentEventHandler handler = (DocumentEventHandler) type.getDeclaredConstructor().newInstance();
		handler.handle(document, eventType, processId, activityId);
	}
}
