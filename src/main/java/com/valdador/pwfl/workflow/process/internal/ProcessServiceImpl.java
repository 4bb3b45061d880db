/*
 * Serves processes of the Shark workflow engine. It reads processes, definitions and
 * document-class links through DAOs, reads participants and activity types from the loaded XPDL
 * packages, and creates, aborts and deletes processes through Shark's execution administration.
 * Creation runs inside a Shark transaction from TransactionWrapper, then hands the new id to the
 * optional ActivityIndexingService, then finds the creator's first open activity over JDBC. Abort
 * and delete also pass their ids to that indexer. Process-type lists start from the newest stored
 * definition per id and are filtered by XPDL access level and, for a user, by the create right.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.talrarex.database.DBManagement;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.ActivityType;
import com.valdador.pwfl.workflow.activity.indexer.ActivityIndexingService;
import com.valdador.pwfl.workflow.assignment.WfParticipant;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.ProcessDataService;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.process.ProcessDocumentClass;
import com.valdador.pwfl.workflow.process.ProcessEntity;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.ProcessState;
import com.valdador.pwfl.workflow.process.ProcessType;
import com.valdador.pwfl.workflow.process.exception.FailedBulkProcessDeleteException;
import com.valdador.pwfl.workflow.process.util.CreateProcessResult;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.enhydra.shark.xpdl.elements.Participant;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public method runs in a Spring-managed transaction, and process creation opens its own
 * Shark transaction inside it.
 */
@Service("processService")
@Transactional
public class ProcessServiceImpl implements ProcessService {

	private static final Logger log = LoggerFactory.getLogger(ProcessServiceImpl.class);

	/**
	 * XPDL access level that hides a process type unless includePrivate is set; it is compared
	 * without regard to case.
	 */
	private static final String PRIVATE_ACCESS = "PRIVATE";

	/**
	 * Selects the open activities of one process assigned to one resource, with state limited to
	 * two engine state ids. They are ordered by activation and then objectid, so the first row is
	 * the earliest.
	 */
	private static final String CREATOR_ACTIVITY_SQL = "SELECT a.id FROM activities a"
			+ " JOIN assignmentstable s ON s.activity = a.objectid"
			+ " WHERE a.processid = ? AND s.resourceid = ? AND a.state IN (1000001, 1000003)"
			+ " ORDER BY a.activated, a.objectid";

	@Autowired
	private ProcessDao processDao;

	@Autowired
	private ProcessDocumentClassDao processDocumentClassDao;

	@Autowired
	private ProcessDataService processDataService;

	@Autowired
	private InternalProcessService internalProcessService;

	@Autowired
	private TransactionWrapper transactionWrapper;

	@Autowired
	private DataSource dataSource;

	/**
	 * The bean is optional; when it is absent, creation, abort and delete skip indexing entirely.
	 */
	@Autowired(required = false)
	private ActivityIndexingService indexingService;

	@Override
	public Process getProcess(String processId, String... joins) {
		// A null id returns null without querying.
		if (processId == null) {
			return null;
		}
		// The extra join names are passed to the DAO unchanged.
		return processDao.getByField("processId", processId, joins);
	}

	@Override
	public ProcessDefinition getProcessDefinition(String processDefId) {
		// Several stored definitions can share an id, so sorting by descending objectId and
		// fetching at most one row returns the newest; for example, rows 5 and 9 with the same id
		// give row 9.
		DetachedCriteria dc = DetachedCriteria.forClass(ProcessDefinition.class)
				.add(Restrictions.eq("processDefinitionId", processDefId))
				.addOrder(Order.desc("objectId"));
		List<ProcessDefinition> found = processDao.findByCriteria(dc, 0, 1);
		return found.isEmpty() ? null : found.get(0);
	}

	@Override
	public List<WfParticipant> getParticipantsFromProcess(String processDefId) {
		// An unknown definition id, or a package without that process, gives an empty list rather
		// than an error.
		org.enhydra.shark.xpdl.elements.Package pack = XpdlPackageManager.getInstance()
				.getPackageByProcessDefinitionId(processDefId);
		List<WfParticipant> participants = new ArrayList<>();
		if (pack == null || pack.getWorkflowProcess(processDefId) == null) {
			return participants;
		}
		// Package-level participants come first, then those declared on the process, and
		// duplicates between the two are kept.
		List<Participant> all = new ArrayList<>(pack.getParticipants().toElements());
		all.addAll(pack.getWorkflowProcess(processDefId).getParticipants().toElements());
		for (Participant participant : all) {
			participants.add(new WfParticipant(participant.getId(), participant.getName()));
		}
		return participants;
	}

	@Override
	public List<ActivityType> getActivityTypes(String processDefId) {
		// Types come from the XPDL definition, not from running activities, and a missing
		// definition gives an empty mutable list.
		WorkflowProcess process = SharkFunctions.getWorkflowProcessByDefId(processDefId);
		if (process == null) {
			return new ArrayList<>();
		}
		return process.getActivities().toElements().stream()
				.map(activity -> new ActivityType(processDefId, activity.getId(), activity.getName()))
				.collect(Collectors.toList());
	}

	@Override
	public List<ProcessType> getAllProcessTypes(boolean includePrivate) {
		// Rows arrive newest first, so putIfAbsent keeps each id's highest-objectId row, and
		// LinkedHashMap keeps that newest-first order in the result.
		DetachedCriteria dc = DetachedCriteria.forClass(ProcessDefinition.class).addOrder(Order.desc("objectId"));
		Map<String, ProcessDefinition> newest = new LinkedHashMap<>();
		for (ProcessDefinition definition : processDao.<ProcessDefinition>findByCriteria(dc)) {
			newest.putIfAbsent(definition.getProcessDefinitionId(), definition);
		}
		List<ProcessType> types = new ArrayList<>();
		for (ProcessDefinition definition : newest.values()) {
			// The package is fetched at the definition's stored version, and a definition whose
			// package or process is not loaded is skipped silently.
			org.enhydra.shark.xpdl.elements.Package pack = XpdlPackageManager.getInstance()
					.getPackage(definition.getPackageId(), definition.getVersion());
			WorkflowProcess process = pack == null ? null : pack.getWorkflowProcess(definition.getProcessDefinitionId());
			// Because the comparison ignores case, both "private" and "PRIVATE" hide a process
			// when includePrivate is false.
			if (process == null || (!includePrivate && PRIVATE_ACCESS.equalsIgnoreCase(process.getAccessLevel()))) {
				continue;
			}
			types.add(buildType(definition, process));
		}
		return types;
	}

	@Override
	public List<ProcessType> getProcessTypesForUser(String username) {
		// Private types are left out first; each remaining type is kept only when the user's
		// create right for its definition id checks as FULL.
		return getAllProcessTypes(false).stream()
				.filter(type -> Authorization.CheckRight(RightTreeBuilder.builder().system().workflow().processes()
						.create().custom(type.getProcessDefId()).build(), username, false) == Authorization.FULL)
				.collect(Collectors.toList());
	}

	@Override
	public List<ProcessType> getProcessTypesForProcessDefIds(List<String> processDefIds) {
		// Types are mapped by definition id with private ones included, and the merge function
		// keeps the first type if an id repeats.
		Map<String, ProcessType> types = getAllProcessTypes(true).stream()
				.collect(Collectors.toMap(ProcessType::getProcessDefId, type -> type, (a, b) -> a));
		// The result follows the order of the requested ids, drops unknown ids, and returns a
		// requested id twice if it appears twice.
		return processDefIds.stream().map(types::get).filter(Objects::nonNull).collect(Collectors.toList());
	}

	@Override
	public CreateProcessResult createProcessWithResult(ProcessBuilderDefinition definition) {
		String creator = definition.getCreator();
		// The lambda runs inside one Shark transaction and returns the new process key, which
		// becomes processId.
		String processId = transactionWrapper.doInSharkTransaction(transaction -> {
			try {
				// The connection is opened as the creator, so the process is created on that
				// user's behalf.
				SharkConnection connection = SharkUtils.createSharkConnection(creator);
				WfProcess process = connection.createProcess(transaction, definition.getPackageId(),
						definition.getProcessDefId());
				// The context is set only when variables were given, so a null or empty map leaves
				// it untouched.
				if (definition.getVariables() != null && !definition.getVariables().isEmpty()) {
					process.set_process_context(transaction, definition.getVariables());
				}
				process.start(transaction);
				// After start, the process's variable values are also written to the database
				// through DBManagement, using the same Shark transaction.
				new DBManagement().SaveVariableValuesToDB(transaction,
						SharkFunctions.getPackageManager().getPackageByWfProcess(transaction, process), process, null);
				return process.key(transaction);
			} catch (Exception e) {
				// Any engine failure is wrapped in a ServiceException that names the definition.
				throw new ServiceException("Cannot create a process of " + definition.getProcessDefId(), e);
			}
		});
		// Indexing runs only after the transaction wrapper has returned the new id.
		if (indexingService != null) {
			indexingService.indexProcessesSync(Collections.singletonList(processId), true);
		}
		// The activity id is null when no open activity is assigned to the creator.
		return new CreateProcessResult(processId, findCreatorActivity(processId, creator));
	}

	/** The first open activity of the process or of its subprocesses that is assigned to the creator. */
	private String findCreatorActivity(String processId, String creator) {
		// Ids are walked in the order internalProcessService returns them, and the earliest
		// matching activity of the first id with any match is returned.
		JdbcTemplate jdbc = new JdbcTemplate(dataSource);
		for (String id : internalProcessService.getProcessAndSubProcessIds(processId)) {
			List<String> activities = jdbc.queryForList(CREATOR_ACTIVITY_SQL, String.class, id, creator);
			if (!activities.isEmpty()) {
				return activities.get(0);
			}
		}
		return null;
	}

	@Override
	public Map<String, Object> getProcessContext(String processId) {
		try {
			// The engine's context map is copied, so changes to the returned map do not touch the
			// engine's own object.
			WfProcess process = SharkUtils.getExecutionAdministration().getProcess(processId);
			return new HashMap<>(process.process_context());
		} catch (Exception e) {
			throw new ServiceException("Cannot read the context of process " + processId, e);
		}
	}

	@Override
	public void abort(String processId, boolean groupOperation) {
		try {
			SharkUtils.getExecutionAdministration().getProcess(processId).abort();
		} catch (Exception e) {
			throw new ServiceException("Cannot abort process " + processId, e);
		}
		// With groupOperation true nothing is indexed here; abortGroupInElastic takes a list, so
		// many ids can be indexed in one call.
		if (!groupOperation) {
			abortGroupInElastic(Collections.singletonList(processId));
		}
	}

	@Override
	public void abortGroupInElastic(List<String> processIds) {
		// Nothing is aborted here; it only re-indexes the given processes, and does nothing when
		// there is no indexing bean.
		if (indexingService != null) {
			indexingService.indexProcessesSync(processIds, true);
		}
	}

	@Override
	public void deleteProcess(String processId) {
		try {
			Process process = getProcess(processId);
			// An open process is aborted before deleteClosedProcess is called. A process missing
			// from the table skips the abort but still reaches the delete.
			if (process != null && ProcessState.isOpen(process.getState())) {
				SharkUtils.getExecutionAdministration().getProcess(processId).abort();
			}
			SharkUtils.getExecutionAdministration().deleteClosedProcess(processId);
		} catch (Exception e) {
			throw new ServiceException("Cannot delete process " + processId, e);
		}
		// This line is reached only when the delete succeeded, and it passes the removed id to the
		// indexer.
		abortGroupInElastic(Collections.singletonList(processId));
	}

	@Override
	public void deleteProcesses(List<String> processIds) throws FailedBulkProcessDeleteException {
		// Each id is tried on its own, and failures are logged and collected so the loop keeps
		// going.
		List<String> failed = new ArrayList<>();
		for (String processId : processIds) {
			try {
				deleteProcess(processId);
			} catch (ServiceException e) {
				log.error(e.getMessage(), e);
				failed.add(processId);
			}
		}
		// For example, with ids a, b and c where b fails, a and c are deleted and the exception
		// carries [b].
		if (!failed.isEmpty()) {
			throw new FailedBulkProcessDeleteException(failed);
		}
	}

	@Override
	public List<ProcessDocumentClass> getProcessDefDocumentClasses(String processDefId) {
		// Returns the links of one definition in ascending id order.
		DetachedCriteria dc = DetachedCriteria.forClass(ProcessDocumentClass.class)
				.add(Restrictions.eq("processDefId", processDefId))
				.addOrder(Order.asc("id"));
		return processDocumentClassDao.findByCriteria(dc);
	}

	@Override
	public ProcessDocumentClass addDocClassToProcess(String processDefId, DocumentClass documentClass) {
		// No existing link is checked for, so adding the same class twice stores two rows.
		ProcessDocumentClass processDocumentClass = new ProcessDocumentClass(processDefId, documentClass);
		processDocumentClassDao.save(processDocumentClass);
		return processDocumentClass;
	}

	@Override
	public void deleteDocClassFromProcess(Long processDocumentClassId) {
		// An unknown id is ignored rather than reported.
		ProcessDocumentClass processDocumentClass = processDocumentClassDao.get(processDocumentClassId);
		if (processDocumentClass != null) {
			processDocumentClassDao.delete(processDocumentClass);
		}
	}

	/**
	 * The name falls back to the definition id when the XPDL name is blank. The abbreviation and
	 * colour are read from stored process data, and missing values become empty strings.
	 */
	private ProcessType buildType(ProcessDefinition definition, WorkflowProcess process) {
		String processDefId = definition.getProcessDefinitionId();
		String name = StringUtils.defaultIfBlank(process.getName(), processDefId);
		return new ProcessType(processDefId, definition.getPackageId(), name, "",
				StringUtils.defaultString(processDataService.getProcessData(processDefId, "", "processAbbreviation")),
				StringUtils.defaultString(processDataService.getProcessData(processDefId, "", "iconColor")));
	}
}
