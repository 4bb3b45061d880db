/*
 * Runs bulk operations on processes and activities picked from advanced search results: abort,
 * delete, suspend, resume and accept, plus the check for whether group acceptance is offered. Each
 * bulk method loops over the given ids, handles one item at a time and writes one audit entry per
 * item through ManualAuditBuilder, marking it successful or failed. Failures on single items are
 * mostly logged, and the loop goes on to the next item. The per-item results are then pushed to
 * the search index in one call: through ProcessService for aborts and ActivityIndexingService for
 * suspend and resume.
 */
package com.valdador.pwfl.web.controller.api.workflow.search;

import static com.valdador.pwfl.audit.util.AuditTypes.AUDIT_ABORT_PROCESS;
import static com.valdador.pwfl.audit.util.AuditTypes.AUDIT_ACCEPT_ACTIVITY;
import static com.valdador.pwfl.audit.util.AuditTypes.AUDIT_DELETE_PROCESS;

import com.google.common.collect.ImmutableMap;
import com.talrarex.enhydra.shark.WfActivityManager;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.util.ActionButtons;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.workflowData.ActivityData;
import com.valdador.pwfl.audit.AuditWrapper;
import com.valdador.pwfl.audit.builder.ManualAuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.Sneaky;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.view.ViewService;
import com.valdador.pwfl.view.dto.ViewDto;
import com.valdador.pwfl.view.exception.ViewDoesNotExistException;
import com.valdador.pwfl.web.controller.api.workflow.search.cache.SearchResultMeta;
import com.valdador.pwfl.web.dto.workflow.search.AcceptanceButtonDto;
import com.valdador.pwfl.web.dto.workflow.search.GroupAcceptanceContextDto;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.search.model.ValueSearchModelDto;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.exception.ActivityAlreadyCompletedException;
import com.valdador.pwfl.workflow.activity.exception.ActivityIsNotSuspendedException;
import com.valdador.pwfl.workflow.activity.indexer.ActivityIndexingService;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.exception.FailedBulkProcessDeleteException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AdvanceProcessSearchGroupOperationsHelper {

	private static final Logger log = LoggerFactory.getLogger(AdvanceProcessSearchGroupOperationsHelper.class);

	@Autowired
	private ProcessService processService;

	@Autowired
	private ActivityService activityService;

	@Autowired
	private ViewService viewService;

	@Autowired
	private MessageHelperBean messageHelper;

	@Autowired
	private ActivityIndexingService activityIndexingService;

	@Transactional
	public long abortProcesses(Set<String> processIds, String userName, String operationSource) {
		// Counts only the processes that were actually aborted. Skipped and failed ones are
		// audited but not counted.
		long abortedProcessesCount = 0;
		for (String processId : processIds) {
			com.valdador.pwfl.workflow.process.Process process = processService.getProcess(processId, "processDefinition");
			// The audit params are built before the try block. An exception from the lookup or
			// from building the params that is not a ServiceException therefore ends the whole
			// loop and skips the Elastic update below.
			Map<String, Object> params = buildAbortOrDeleteProcessAuditParams(processId, process, operationSource);
			try {
				log.info("Aborting process:" + processId);
				// Only states whose text starts with "open" can be aborted. For example,
				// "open.running" passes, while anything else is turned into a ServiceException and
				// a failed audit.
				if (!process.getState().getStateText().startsWith("open")) {
					log.info("Nie można anulować procesu który nie został uruchomiony.");
					throw new ServiceException(messageHelper.getMessage("Nie_mozna_anulowac_procesu_ktory_nie_zostal_uruchomiony"));
				}
				processService.abort(processId, true);
				abortedProcessesCount++;
				buildAudit(AUDIT_ABORT_PROCESS, true, params, userName).log();
			} catch (ServiceException e) {
				log.error(e.getMessage());
				buildAudit(AUDIT_ABORT_PROCESS, false, params, userName).log();
			}
		}

		// Passes every requested id to the index update, including those that failed or were
		// skipped. The index is refreshed for the whole selection.
		processService.abortGroupInElastic(new ArrayList<>(processIds));
		return abortedProcessesCount;
	}

	@Transactional
	public long deleteProcesses(Set<String> processIds, String userName, String operationSource) {
		// Audits are collected per process id and logged only after the bulk delete, so that each
		// entry can reflect the real outcome.
		Map<String, AuditWrapper> audits = new HashMap<>();
		List<String> failedDeleteAttempts = new ArrayList<>();
		long deletedProcessesCount;

		try {

			for (String processId : processIds) {
				try {
					com.valdador.pwfl.workflow.process.Process process = processService.getProcess(processId, "processDefinition");
					Map<String, Object> params = buildAbortOrDeleteProcessAuditParams(processId, process, operationSource);

					log.info("Delete process:" + processId);

					// Every entry starts out marked successful. It is flipped to failed below only
					// if the bulk delete reports that process id.
					audits.put(processId, buildAudit(AUDIT_DELETE_PROCESS, true, params, userName));
				} catch (Exception e) {
					log.error("Błąd podczas tworzenia audytu");
					// Fallback params hold only the id, source and group flag, so an audit can
					// still be written when the process or its definition cannot be read. This
					// entry is created as failed and stays failed even if the delete succeeds.
					Map<String, Object> params = ImmutableMap.of("ProcessId", processId, "operation_source",
							operationSource, "is_group_operation", "Tak");
					audits.put(processId, buildAudit(AUDIT_DELETE_PROCESS, false, params, userName));
				}
			}
			// A single bulk call deletes all ids. Only FailedBulkProcessDeleteException is handled
			// here; any other exception leaves the method before any audit is logged.
			processService.deleteProcesses(new ArrayList<>(processIds));
			deletedProcessesCount = processIds.size();
		} catch (FailedBulkProcessDeleteException e) {
			failedDeleteAttempts.addAll(e.getFailedProcessIds());
			// The count is derived from the reported failures. For example, 5 requested ids with 2
			// reported failures gives 3 deleted.
			deletedProcessesCount = processIds.size() - failedDeleteAttempts.size();
		}

		audits.forEach((processId, audit) -> {
			if (failedDeleteAttempts.contains(processId)) {
				audit.setAuditSuccess(false);
			}
			audit.log();
		});

		return deletedProcessesCount;
	}

	@Transactional
	public long suspendActivities(Set<SearchResultMeta> searchResultMetas, String userName, String operationSource) {
		long suspendedActivitiesCount = 0;
		for (SearchResultMeta searchResultMeta : searchResultMetas) {
			// A fresh builder is made for each item, and its start time is taken before the
			// activity lookup.
			ManualAuditBuilder auditBuilder = ManualAuditBuilder.getInstance().type(AuditTypes.AUDIT_SUSPEND_ACTIVITY);
			auditBuilder.username(userName);
			auditBuilder.started(new Date());
			try {
				String processId = searchResultMeta.getProcessId();
				String activityId = searchResultMeta.getActivityId();
				// The "process" argument is passed here because
				// buildSuspendOrResumeActivitiesAuditParams reads activity.getProcess() and its
				// definition.
				Activity activity = activityService.getActivity(processId, searchResultMeta.getActivityId(), "process");
				auditBuilder.params(buildSuspendOrResumeActivitiesAuditParams(activity, operationSource));
				try {
					log.info("Suspending activity:" + processId);
					// Activities can be suspended only while their state text starts with "open".
					if (!activity.getState().getStateText().startsWith("open")) {
						log.info("Nie można zawiesić zadania które nie zostało uruchomione lub się zakończyło.");
						throw new ServiceException(messageHelper.getMessage("Nie_mozna_zawiesic_zadania_ktore_nie_jest_uruchomione_lub_sie_zakonczylo"));
					}
					activityService.suspendActivity(activityId, processId, true);
					suspendedActivitiesCount++;
					auditBuilder.success(true).build().log();
				} catch (ServiceException | ActivityAlreadyCompletedException e) {
					auditBuilder.success(false).build().log();
					log.error(e.getMessage());
				}
			} catch (Exception e) {
				log.error("Błąd podczas tworzenia audytu");
				Map<String, Object> params = buildFailedActivityParams(searchResultMeta, operationSource);

				auditBuilder.params(params).success(false).build().log();
				throw e;
			}
		}
		// All selected activities are reindexed, not only the ones that changed.
		activityIndexingService.indexSync(getActivitiesToIndexMap(searchResultMetas), true);
		return suspendedActivitiesCount;
	}

	@Transactional
	public long resumeActivities(Set<SearchResultMeta> searchResultMetas, String userName, String operationSource) {
		long resumedActivitiesCount = 0;
		for (SearchResultMeta searchResultMeta : searchResultMetas) {
			ManualAuditBuilder auditBuilder = ManualAuditBuilder.getInstance().type(AuditTypes.AUDIT_RESUME_ACTIVITY);
			auditBuilder.username(userName);
			auditBuilder.started(new Date());
			try {
				String processId = searchResultMeta.getProcessId();
				String activityId = searchResultMeta.getActivityId();
				// Unlike suspend, this lookup passes no "process" argument, yet the params builder
				// below still reads activity.getProcess().
				Activity activity = activityService.getActivity(processId, searchResultMeta.getActivityId());
				auditBuilder.params(buildSuspendOrResumeActivitiesAuditParams(activity, operationSource));
				try {
					log.info("Resuming activity:" + processId);
					// Resume requires the exact suspended state prefix
					// "open.not_running.suspended". Any other open state is refused.
					if (!activity.getState().getStateText().startsWith("open.not_running.suspended")) {
						log.info("Nie można przywrocic zadania który nie jest zawieszone");
						throw new ServiceException(messageHelper.getMessage("Nie_mozna_przywrocic_zadania_ktore_nie_jest_zawieszone"));
					}
					activityService.resumeActivity(activityId, processId, true);
					auditBuilder.success(true).build().log();
					resumedActivitiesCount++;
				} catch (ServiceException | ActivityIsNotSuspendedException e) {
					auditBuilder.success(false).build().log();
					log.error(e.getMessage());
				}
			} catch (Exception e) {
				log.error("Błąd podczas tworzenia audytu");
				Map<String, Object> params = buildFailedActivityParams(searchResultMeta, operationSource);

				auditBuilder.params(params).success(false).build().log();
				throw e;
			}
		}
		activityIndexingService.indexSync(getActivitiesToIndexMap(searchResultMetas), true);
		return resumedActivitiesCount;
	}

	/**
	 * Groups activity ids by their process id for indexing. For example, (P1,A1), (P1,A2) and
	 * (P2,A3) become {P1:[A1,A2], P2:[A3]}.
	 */
	private Map<String,List<String>> getActivitiesToIndexMap(Set<SearchResultMeta> searchResultMetas) {

		return searchResultMetas.stream()
				.collect(Collectors.groupingBy(SearchResultMeta::getProcessId,
						Collectors.mapping(SearchResultMeta::getActivityId, Collectors.toList())));
	}

	/**
	 * Requires a process with its definition loaded. The package id is resolved from the
	 * definition id through the XpdlPackageManager singleton. The key "is_group_operation" is
	 * always set to the fixed value "Tak" by this helper.
	 */
	private Map<String, Object> buildAbortOrDeleteProcessAuditParams(String processId, com.valdador.pwfl.workflow.process.Process process,
			String operationSource) {
		Map<String, Object> params = new HashMap<>();
		String processDefinitionId = process.getProcessDefinition().getProcessDefinitionId();
		String processName = process.getRawName();
		String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefinitionId);

		params.put("ProcessId", processId);
		params.put("package_name", packageId);
		params.put("process_name", processName);
		params.put("processDefId", processDefinitionId);
		params.put("operation_source", operationSource);
		params.put("is_group_operation", "Tak");
		return params;
	}

	/**
	 * Produces the same keys as the process variant except process_name and processDefId, and adds
	 * ActivityId.
	 */
	private Map<String, Object> buildSuspendOrResumeActivitiesAuditParams(Activity activity,
			String operationSource) {
		Map<String, Object> params = new HashMap<>();
		com.valdador.pwfl.workflow.process.Process process = activity.getProcess();
		String processDefinitionId = process.getProcessDefinition().getProcessDefinitionId();
		String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefinitionId);

		params.put("ProcessId", process.getProcessId());
		params.put("package_name", packageId);
		params.put("operation_source", operationSource);
		params.put("is_group_operation", "Tak");
		params.put("ActivityId", activity.getActivityId());
		return params;
	}

	/**
	 * Uses only values taken from the search metadata, so it still works when the activity itself
	 * could not be loaded.
	 */
	private Map<String, Object> buildFailedActivityParams(SearchResultMeta searchResultMeta, String operationSource) {
		Map<String, Object> params = new HashMap<>();
		params.put("ProcessId", searchResultMeta.getProcessId());
		params.put("ActivityId", searchResultMeta.getActivityId());
		params.put("operation_source", operationSource);
		params.put("is_group_operation", "Tak");
		return params;
	}

	/**
	 * Returns the audit without logging it, so callers decide when to log. deleteProcesses depends
	 * on this to adjust success first. The start time is the moment the audit is built.
	 */
	private AuditWrapper buildAudit(AuditTypes auditType, boolean success, Map<String, Object> params, String userName) {
		return ManualAuditBuilder.getInstance().type(auditType).success(success).started(new Date()).username(userName)
			.params(params).build();
	}

	/**
	 * Decides, step by step, whether the search may offer group acceptance; the first gate that
	 * fails returns disabled. Without a view, or when the view disallows it, no reason is given.
	 * The later gates return a reason message. When every gate passes, the result lists the
	 * buttons to show.
	 */
	public GroupAcceptanceContextDto getGroupAcceptanceContextDto(SearchFormModelDto searchFormModelDto, Long viewId){
		List<AcceptanceButtonDto> displayedAcceptanceButtons = new ArrayList<>();
		// Every reason is formatted as "<reason>. <info text>" from two localized messages.
		String messageTemplate = "%s. " + messageHelper.getMessage("acceptManyTasksDisabled.info");
		if(viewId == null) {
			return new GroupAcceptanceContextDto(false, displayedAcceptanceButtons, null);
		}
		try {
			ViewDto userSearchView = viewService.getUserSearchView(String.valueOf(viewId));
			if(!userSearchView.isAcceptManyTasks()){
				return new GroupAcceptanceContextDto(false, displayedAcceptanceButtons, null);
			}
		} catch (ViewDoesNotExistException e) {
			log.error("Nie udało się pobrać widoku o id: " + viewId, e);
			return new GroupAcceptanceContextDto(false, displayedAcceptanceButtons, null);
		}

		String processDefinitionId = searchFormModelDto.getProcessVariablesSearchModel().getProcessDefinitionId();
		String[] processType = searchFormModelDto.getProcessDetailsSearchModel().getProcessDefinitionId().getValues();
		ValueSearchModelDto activityNameSearchValueModel = searchFormModelDto.getActivityDetailsSearchModel().getName();

		// Range searches on the activity name cannot identify a single activity, so they disable
		// acceptance.
		if (activityNameSearchValueModel.isRangeActive()){
			return new GroupAcceptanceContextDto(false, displayedAcceptanceButtons,
					String.format(messageTemplate, messageHelper.getMessage("acceptManyTasksDisabled.rangeActivitySearch")));
		}

		String activityName = activityNameSearchValueModel.getValue();
		// Without a single value, the name falls back to the values array. Two or more values
		// disable acceptance. Exactly one non-blank value is used. An empty array or a single
		// blank value leaves the name null.
		if (activityName == null) {
			String[] activityNameValues = searchFormModelDto.getActivityDetailsSearchModel().getName().getValues();
			if (activityNameValues.length > 1) {
				return new GroupAcceptanceContextDto(false, displayedAcceptanceButtons,
						String.format(messageTemplate, messageHelper.getMessage("acceptManyTasksDisabled.toManyActivities")));
			} else if (activityNameValues.length == 1 && StringUtils.isNotBlank(activityNameValues[0])) {
				activityName = activityNameValues[0];
			}
		}
		if (activityName == null) {
			return new GroupAcceptanceContextDto(false, displayedAcceptanceButtons,
                String.format(messageTemplate, messageHelper.getMessage("acceptManyTasksDisabled.noActivity")));
		}
		String validProcessDefinitionId = null;
		// The process variables model takes precedence. Otherwise exactly one non-blank process
		// type is needed. For example, ["p1"] gives "p1", while ["p1","p2"] gives null and so
		// "noProcess".
		if (StringUtils.isNotBlank(processDefinitionId)) {
			validProcessDefinitionId = processDefinitionId;
		} else if (processType.length == 1 && StringUtils.isNotBlank(processType[0])) {
			validProcessDefinitionId = processType[0];
		}
		if (validProcessDefinitionId == null) {
			return new GroupAcceptanceContextDto(false, displayedAcceptanceButtons,
					String.format(messageTemplate, messageHelper.getMessage("acceptManyTasksDisabled.noProcess")));
		}
		// An exact-query name is unwrapped to its plain value before lookup. A blank result counts
		// as no activity.
		if (DBUtils.isExactQuery(activityName)) {
			activityName = DBUtils.getExactQueryValue(activityName);
			if (StringUtils.isBlank(activityName)) {
				return new GroupAcceptanceContextDto(false, displayedAcceptanceButtons,
						String.format(messageTemplate, messageHelper.getMessage("acceptManyTasksDisabled.noActivity")));
			}
		}

		ActivityData activityData = new ActivityData();
		List<ActionButtons> acceptanceButtons = activityData.GetActivityAdditionalButtonsByActivityName(validProcessDefinitionId, activityName);
		// A null list means the activity name was not found in that process definition. An empty
		// list is still a match.
		boolean processAndActivityDefinitionsMatch = acceptanceButtons != null;
		if (!processAndActivityDefinitionsMatch) {
			return new GroupAcceptanceContextDto(false, displayedAcceptanceButtons,
					String.format(messageTemplate, messageHelper.getMessage("acceptManyTasksDisabled.wrongActivity")));
		}

		// Keeps only buttons whose destination is blank, "ALL" or "GROUPFORM", and maps each to
		// its name and action.
		displayedAcceptanceButtons =  acceptanceButtons.stream()
				.filter(button -> {
					String destination = button.getDestination();
					return StringUtils.isBlank(destination)
							|| destination.equals("ALL")
							|| destination.equals("GROUPFORM");
				})
				.map(button -> new AcceptanceButtonDto(button.getButtonName(), button.getActionName()))
				.collect(Collectors.toList());


		if (CollectionUtils.isEmpty(displayedAcceptanceButtons)) {
			// With no eligible buttons, a single default button is offered: it has the localized
			// "Zatwierdz" label and an empty action name.
			displayedAcceptanceButtons.add(new AcceptanceButtonDto(messageHelper.getMessage("Zatwierdz"), ""));
		}
		return new GroupAcceptanceContextDto(true, displayedAcceptanceButtons, null);
	}

	/**
	 * Accepts each activity independently, with no shared transaction. The `all` flag is not read
	 * here.
	 */
	public long acceptActivities(List<SearchResultMeta> searchResultMetas, String userName, String actionName, boolean all) {
		// Holds the counter in an AtomicLong because it is incremented inside a lambda, which
		// cannot reassign a local variable.
		AtomicLong acceptedActivitiesCount = new AtomicLong();

		for (SearchResultMeta searchResultMeta : searchResultMetas) {
			String activityId = searchResultMeta.getActivityId();
			String processId = searchResultMeta.getProcessId();


			Map<String, Object> params = buildAcceptActivityAuditParams(processId, activityId, actionName);

			try {
				// Each activity gets its own WfActivityManager, set to ignore ownership and to use
				// an I18Nxpdl for the current request's locale. The success audit and the count
				// follow acceptActivity only if it returns normally.
				Sneaky.throwing(() -> {

					WfActivityManager wfActivityManager = new WfActivityManager(activityId, processId, userName, actionName);
					wfActivityManager.setIgnoreOwnership(true);
					wfActivityManager.setXpdl(new I18Nxpdl(LocaleContextHolder.getLocale()));
					wfActivityManager.acceptActivity();
					buildAudit(AUDIT_ACCEPT_ACTIVITY, true, params, userName).log();
					acceptedActivitiesCount.getAndIncrement();
				});
			} catch (Throwable t) {
				log.error("Błąd podczas akcepatacji zadania od id: " + activityId + "z procesu o id: " + processId, t);
				buildAudit(AUDIT_ACCEPT_ACTIVITY, false, params, userName).log();
			}
		}
		return acceptedActivitiesCount.get();
	}

	/**
	 * Builds the params with camelCase keys, unlike the other builders, and sets checkForm to an
	 * empty string.
	 */
	private Map<String, Object> buildAcceptActivityAuditParams(String processId, String activityId, String actionName) {
		Map<String, Object> params = new HashMap<>();

		params.put("processId", processId);
		params.put("activityId", activityId);
		params.put("checkForm", "");
		params.put("actionName", actionName);
		return params;
	}
}
