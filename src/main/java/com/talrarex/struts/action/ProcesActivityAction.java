/*
 * Opens a workflow task for the session user and renders its form. A context is built from the
 * request, the session and the init* fields, then some parameter combinations divert to the work
 * list, task search or process history actions. Otherwise, inside a Shark transaction, the user's
 * right to open the activity is checked, an unaccepted assignment is accepted, and process,
 * activity and package data are collected. Concurrent acceptance of one activity in this JVM is
 * guarded by the static lockedActivities map. Known refusals become a localized message on the
 * "notask" page; other errors are audited as failures and rethrown, while success fills the task
 * page's request attributes.
 */
package com.talrarex.struts.action;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.database.DBManagement;
import com.talrarex.database.workflow.activities.ActivityStatus;
import com.talrarex.database.workflow.activities.ActivityStatusManagerExtended;
import com.talrarex.struts.form.TaskBeanForm;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.configuration.SystemParameter;
import com.valdador.pwfl.administration.configuration.SystemParameterFinder;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.i18n.xpdl.PackageTranslationHelper;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.ShaKey;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.dto.activity.DelegatedActivityDto;
import com.valdador.pwfl.web.dto.activity.DelegatedActivityDtoConverter;
import com.valdador.pwfl.web.dto.administration.SystemParameterDto;
import com.valdador.pwfl.web.support.UserAgentUtils;
import com.valdador.pwfl.workflow.activity.DelegatedActivity;
import com.valdador.pwfl.workflow.form.FormBuilderService;
import com.valdador.pwfl.workflow.form.action.ActionUIFragment;
import com.valdador.pwfl.workflow.process.internal.InternalProcessService;
import com.valdador.pwfl.workflow.process.internal.exception.ActivitySuspended;
import com.valdador.pwfl.workflow.process.internal.exception.AlreadyAccepted;
import com.valdador.pwfl.workflow.process.internal.exception.AlreadyAcceptedOrAcceptingByAnotherUser;
import com.valdador.pwfl.workflow.process.internal.exception.AlreadyAcceptingByAnotherUser;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import lombok.SneakyThrows;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfResource;
import org.enhydra.shark.api.client.wfservice.AdminMisc;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.util.Assert;

/**
 * Realizuje akcję obsługującą żądania przejścia do okna zadania. Wyświetla
 * treść formularza zadania.
 */
public class ProcesActivityAction extends Action {
	private static final Logger log = LoggerFactory.getLogger(ProcesActivityAction.class);

	/**
	 * When non-empty, these fields take precedence over request parameters and session attributes
	 * in resolveActivityId, resolveProcessId and resolveMessage; callers set them directly before
	 * execute.
	 */
	public String initActivityId;
	public String initProcessId;
	public String initMessage;
	private static ObjectMapper mapper = new ObjectMapper();

	/**
	 * Maps an activity id to the username of the request currently accepting it. putIfAbsent in
	 * proceed lets only the first request through, and execute's finally removes the entry only
	 * when it holds the current user's name, so one user's request never frees another's lock.
	 */
	private static final ConcurrentHashMap<String, String> lockedActivities = new ConcurrentHashMap<String, String>();

	/**
	 * These beans are looked up once, when the class is initialised, so the Spring context must
	 * already be available then.
	 */
	private static ShaKey processKeyGenerator = SpringContext.getBean(ShaKey.class);
	private static FormBuilderService formBuilderService = SpringContext.getBean(FormBuilderService.class);
	private static SystemParameterFinder systemParameterFinder = SpringContext.getBean(SystemParameterFinder.class);
	private static TransactionWrapper transactionWrapper = SpringContext.getBean(TransactionWrapper.class);
	private static DelegatedActivityDtoConverter delegatedActivityDtoConverter = SpringContext
			.getBean(DelegatedActivityDtoConverter.class);

	private static InternalProcessService internalProcessService = SpringContext.getBean(InternalProcessService.class);

	public ActionForward execute(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response
	) throws Exception {

		// getSession(false) does not create a session, so a missing or anonymous session goes
		// straight to "disconnect".
		HttpSession session = request.getSession(false);
		if (session == null || session.getAttribute("username") == null) {
			return mapping.findForward("disconnect");
		}
		// The context is built first because the audit parameters below need its process and
		// activity ids.
		ProcessActivityContext context = buildContext(request, session);
		
		Map<String, Object> auditParams = new HashMap<String, Object>();
		auditParams.put("processKey", context.getProcessId());
		auditParams.put("activityId", context.getActivityId());
		auditParams.putAll(UserAgentUtils.resolveUserAgentAuditParams(request));
		
		AuditBuilder audit = AuditBuilder.getInstance()
				.type(AuditTypes.AUDIT_OPEN_ACTIVITY)
				.params(auditParams);
		
		resolveSessionUsername(request, session, context.getUsername());

		// The context has already read activityId and processKey from the session, so clearing
		// them here affects only later requests.
		resolveExternalClick(session);

		// A diversion returns the other action's forward without entering the transaction or
		// setting audit attributes.
		Optional<ActionForward> preForward = getPreForward(request, mapping, response, context.getActivityId(),
				context.getProcessId(), form);
		if (preForward.isPresent()) {
			return preForward.get();
		}
			
		ProcessActivityResult result;
		try {
			result = transactionWrapper.doInSharkTransaction(transaction -> {
				Locale locale = context.getLocale();
				String username = context.getUsername();
				
				// The four refusal exceptions are caught inside the transaction, store a localized
				// message, and fall through to the "notask" result after the try.
				try {
					return proceed(context, transaction);
				} catch (AlreadyAccepted ex) {
					log.error("Zadanie jest już wykonane", ex);
					setMessage(request, locale, username, "nie_moze_wykonac_tego_zadania_gdyz_zostalo_ono_juz_wykonane_lub_jest_aktualnie_wykonywane_przez_innego_uzytkownika");
				} catch (ActivitySuspended ex) {
					log.error("Zadanie jest zawieszone", ex);
					setMessage(request, locale, context.getUsername(), "nie_moze_wykonac_tego_zadania_gdyz_zadanie_jest_zawieszone");
				} catch (AlreadyAcceptedOrAcceptingByAnotherUser ex) {
					log.error("Zadanie zostało wykonane lub jest wykonywane przez innego użytkownika", ex);
					setMessage(request, locale, username, "nie_moze_wykonac_tego_zadania_gdyz_zostalo_ono_juz_wykonane_lub_jest_aktualnie_wykonywane_przez_innego_uzytkownika");
				} catch (AlreadyAcceptingByAnotherUser ex) {
					log.error("Zadanie jest wykonywane przez innego użytkownika", ex);
					setMessage(request, locale, username, "nie_moze_wykonac_tego_zadania_gdyz_wykonywane_jest_ono_przez_innego_uzytkownika");
				} catch (Exception exception) {
					// Shark caches are emptied before rethrowing, so state loaded in the failed
					// transaction is not reused; the outer catch then records a failed audit.
					if (transaction != null) {
						Shark.getInstance().emptyCaches(transaction);
					}
					throw exception;
				} finally {
					// This runs after success and after failure, so an activity stays locked only
					// while one request is accepting it.
					if (username != null && username.equals(lockedActivities.get(context.getActivityId()))) {
						lockedActivities.remove(context.getActivityId());
					}
				}
				// Reached only after one of the refusal exceptions above was caught.
				return ProcessActivityResult.builder()
						.forwardResult(forwardToNoTask(mapping))
						.build();
			});
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			request.setAttribute("auditSuccess", false);
			request.setAttribute("audit", audit.buildFailure());
			throw ex;
		}

		// A non-null forward means the refusal path; setMessage has already put its message on the
		// request.
		if (result.getForwardResult() != null) {
			return result.getForwardResult();
		}
		
		request.setAttribute("realusername", result.getRealUsername());
		request.setAttribute("taskusername", context.getUsername());
		request.setAttribute("originaltaskusername", session.getAttribute("originalusername"));
		request.setAttribute("message", result.getMessage());
		request.setAttribute("processId", result.getProcessId());
		request.setAttribute("activityId", result.getActivityId());

		// The key derived from the process id goes to the page and to the form builder below, so
		// both get the same value.
		String processRightKey = processKeyGenerator.get(result.getProcessId());
		request.setAttribute("processRightKey", processRightKey);

		request.setAttribute("processDefId", result.getProcessDefId());
		request.setAttribute("activityDefId", result.getActivityDefId());
		request.setAttribute("processName", result.getProcessName());
		request.setAttribute("activityName", PackageTranslationHelper.getActivityName(
			result.getPackageId(),
			result.getProcessDefId(),
			result.getActivityDefId()
		));
		request.setAttribute("packageId", result.getPackageId());
		request.setAttribute("packageVersion", result.getPackageVersion());

		// The form is built after the transaction has ended, from the ids and definition data that
		// proceed returned.
		request.setAttribute("valdadorForm", formBuilderService.build(
			result.getProcessId(),
			result.getActivityId(),
			context.getUsername(),
			session.getId(),
			ActionUIFragment.FORM,
			processRightKey,
			context.getViewId(),
			context.getSource()
		));

		request.setAttribute("devMode", Boolean.valueOf(request.getParameter("devMode")));
		request.setAttribute("redirect", StringUtils.defaultString(request.getParameter("redirect")));
		request.setAttribute("activeTab", "ShowWorkListAction.do");

		request.setAttribute("systemParameters", getSystemParametersJson());
		request.setAttribute("activityDelegations", getActivityDelegationsJson(context.getActivityId(), context.getUsername()));

		request.setAttribute("auditSuccess", true);
		request.setAttribute("audit", audit.buildSuccess());
		
		// With "cal=true" only the task body is rendered; otherwise the full task page is.
		if (Boolean.valueOf(request.getParameter("cal"))) {
			return forwardToTaskBody(mapping);
		} else {
			return forwardToTask(mapping);
		}
	}

	/**
	 * SneakyThrows lets this method throw the checked Shark and refusal exceptions from inside the
	 * transaction lambda, where execute catches them by type. The ids are stored in the session
	 * only after checkIfCanOpen succeeds, so a later request without parameters reopens this same
	 * task through the session fallback.
	 */
	@SneakyThrows
	private ProcessActivityResult proceed(ProcessActivityContext context, SharkTransaction transaction) {
		log.debug(String.format("Start checking if activity [%s] can be open", context.getActivityId()));
		WfAssignment currentAssignment = internalProcessService.checkIfCanOpen(
				transaction, context.getUsername(), context.getProcessId(), context.getActivityId());
		log.debug(String.format("Finish checking if activity [%s] can be open", context.getActivityId()));

		HttpSession session = context.getSession();
		String processId = context.getProcessId();
		String activityId = context.getActivityId();
		String username = context.getUsername();
	
		session.setAttribute("activityId", activityId);
		session.setAttribute("processKey", processId);

		WfActivity currentActivity = currentAssignment.activity(transaction);
		// Throws IllegalArgumentException when the activity id from the request belongs to another
		// process, before anything is accepted.
		Assert.isTrue(
				FinderFactory.getProcessFinder().findProcessIdByActivityId(activityId).equals(processId),
				"Activity " + activityId + " does not belong to process " + processId);

		// Acceptance: the lock is taken first, the activity is moved to open.running unless
		// already there (case-insensitive), and the accepted time is saved.
		if (!currentAssignment.get_accepted_status(transaction)) {
			try {
				// Any existing entry refuses the request, even one holding the same username, for
				// example a second tab opening the same task.
				if (lockedActivities.putIfAbsent(activityId, username) != null) {
					throw new AlreadyAcceptedOrAcceptingByAnotherUser();
				}
				String activityState = currentActivity.state(transaction);
				if (activityState.compareToIgnoreCase("open.running") != 0) {
					log.debug(String.format("Start changing state of activity [%s] to open.running", activityId));
					currentActivity.change_state(transaction, "open.running");
					log.debug(String.format("Finish changing state of activity [%s] to open.running", activityId));
				}
				
				DBManagement.SaveAcceptedTime(activityId, true);
			} catch (Exception ex) {
				// A lock conflict is rethrown as is. Any other error is tolerated, with a warning,
				// only if the activity did reach open.running; otherwise it is rethrown.
				if (ex instanceof AlreadyAcceptedOrAcceptingByAnotherUser) {
					throw ex;
				} else {
					String activityState = currentActivity.state(transaction);
					if (activityState.equals("open.running")) {
						log.warn("Wystąpił błąd przy zmianie statusu:" + ex.getMessage() + "-"
								+ ex.getLocalizedMessage());
					} else {
						log.error(ex.getMessage(), ex);
						throw ex;
					}
				}
			}
		}

		// For an accepted assignment the user's own assignment is looked up again. None left means
		// AlreadyAccepted, and an assignment outside the user's work items means
		// AlreadyAcceptingByAnotherUser.
		if (currentAssignment.get_accepted_status(transaction)) {
			ExecutionAdministration executionAdministration = SharkUtils.createExecutionAdministration(username);
			WfResource userResource = executionAdministration.getResource(transaction, username);
			currentAssignment = SharkFunctions.GetWfAssignment(transaction, executionAdministration, processId, activityId, username);
			if (currentAssignment == null) {
				throw new AlreadyAccepted();
			} else if (!userResource.is_member_of_work_items(transaction, currentAssignment)) {
				throw new AlreadyAcceptingByAnotherUser();
			}
		}

		AdminMisc adminMisc = Shark.getInstance().getAdminInterface().getAdminMisc();
		String processDefId = adminMisc.getProcessDefinitionId(transaction, processId);
		String activityDefId = adminMisc.getActivityDefinitionId(transaction, processId, activityId);
		
		org.enhydra.shark.xpdl.elements.Package pack = XpdlPackageManager.getInstance()
				.getPackageByProcessId(transaction, processId);
		
		String message = context.getMessage();
		
		// Any existing current status replaces the incoming message with the re-acceptance warning
		// key's text.
		ActivityStatus activityStatus = ActivityStatusManagerExtended.getActivityCurrentStatus(processId, activityId);
		if (activityStatus != null) {
			message = MessageHelper.getOptionalMessage("ponowna_akceptacja_warn_msg");
		}
		
		String realUsername = Shark.getInstance().getAdminInterface().getUserGroupAdministration()
				.getUserRealName(username);
		
		com.valdador.pwfl.workflow.process.Process process = ServiceFactory.getProcessService().getProcess(processId);

		return ProcessActivityResult.builder()
				.processId(processId)
				.activityId(activityId)
				.processDefId(processDefId)
				.activityDefId(activityDefId)
				.packageId(pack.getId())
				.packageVersion(pack.getInternalVersion())
				.realUsername(realUsername)
				.message(message)
				.processName(process.getName())
				.build();
	}

	/**
	 * Snapshots everything the request needs: locale from Spring's LocaleContextHolder, username
	 * from the session, and ids and message resolved with init-field, parameter and session
	 * precedence.
	 */
	private ProcessActivityContext buildContext(HttpServletRequest request, HttpSession session) {
		Locale locale = LocaleContextHolder.getLocale();
		String username = (String) session.getAttribute("username");
		String message = resolveMessage(request, locale);
		String activityId = resolveActivityId(request, session);
		String processId = resolveProcessId(request, session);
		Long viewId = resolveViewId(request);
		String source = resolveSource(request);
		
		return ProcessActivityContext.builder()
				.processId(processId)
				.activityId(activityId)
				.username(username)
				.locale(locale)
				.message(message)
				.request(request)
				.session(session)
				.viewId(viewId)
				.source(source)
				.build();
	}

	/**
	 * Only an "externalClick" equal to "ProcesActivity", ignoring case, clears the marker and the
	 * stored task ids.
	 */
	private void resolveExternalClick(HttpSession session) {
		String externalClick = (String) session.getAttribute("externalClick");
		if (externalClick != null && externalClick.compareToIgnoreCase("ProcesActivity") == 0) {
			session.setAttribute("externalClick", null);
			session.setAttribute("activityId", null);
			session.setAttribute("processKey", null);
		}
	}

	/**
	 * Example: procTaskType=futureTask with procName=procname goes to the search, with any other
	 * or missing procName to the history. Without a closeTask or futureTask type,
	 * procName=procname goes to the work list. Anything else returns empty and the task opens
	 * normally.
	 */
	private Optional<ActionForward> getPreForward(HttpServletRequest request, ActionMapping mapping, HttpServletResponse response,
			String activityId, String processId, ActionForm form) throws Exception {
		
		String processTaskType = request.getParameter("procTaskType");
		String processName = request.getParameter("procName");
		if (processTaskType != null && ((processTaskType.compareToIgnoreCase("closeTask") == 0) || (processTaskType.compareToIgnoreCase("futureTask") == 0))) {
			if (StringUtils.equalsIgnoreCase(processName, "procname")) {
				return Optional.of(goToSearch(mapping, request, response));
			} else {
				return Optional.of(goToHistory(mapping, form, request, response, activityId, processId));
			}
		} else if (processName != null) {
			if (processName.compareToIgnoreCase("procname") == 0) {
				return Optional.of(goToWorkList(mapping, form, request, response));
			}
		}
		return Optional.empty();
	}

	private ActionForward forwardToTask(ActionMapping mapping) {
		return mapping.findForward("task");
	}

	private ActionForward forwardToTaskBody(ActionMapping mapping) {
		return mapping.findForward("taskbody");
	}

	/**
	 * The result has the form "<translated Uzytkownik>: user1 <translated message>.", with the
	 * message argument used as a translation key.
	 */
	private void setMessage(HttpServletRequest request, Locale locale, String username, String message) {
		String formattedMessage = String.format(
			"%s: %s %s.",
			MessageHelper.getOptionalMessage("Uzytkownik", locale),
			username,
			MessageHelper.getOptionalMessage(message, locale)
		);
		
		request.setAttribute("message", formattedMessage);
	}

	/**
	 * Forward notask - brak zadania użytkownikowi o podanym id.
	 */
	private ActionForward forwardToNoTask(ActionMapping mapping) {
		return mapping.findForward("notask");
	}

	/**
	 * Otwiera listę zadań.
	 * 
	 * @return forward do ShowWorkListAction
	 */
	private ActionForward goToWorkList(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response
	) throws Exception {
		log.debug("Forward to showWorkListAction");
		ShowWorkListAction showWorkListAction = new ShowWorkListAction();
		return showWorkListAction.execute(mapping, form, request, response);
	}

	/**
	 * Otwiera listę wyszukiwania zadań.
	 * 
	 * @return forward do SearchTaskAction
	 */
	private ActionForward goToSearch(ActionMapping mapping, HttpServletRequest request, HttpServletResponse response) throws Exception {
		log.debug("Forward to SearchTaskAction");

		TaskBeanForm taskSearchBeanForm = new TaskBeanForm();

		SearchTaskAction searchTaskAction = new SearchTaskAction();
		return searchTaskAction.execute(mapping, taskSearchBeanForm, request, response);
	}

	/**
	 * Otwiera zadanie dla historii procesów.
	 * 
	 * @return forward do ShowDetailHistoryAction
	 */
	private ActionForward goToHistory(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response,
		String activityId,
		String processId
	) throws Exception {
		log.debug("Forward to ShowDetailHistoryAction");

		// The history action reads the activity and process from these public fields, so they must
		// be set before execute.
		ShowDetailHistoryAction showDetailHistoryAction = new ShowDetailHistoryAction();
		showDetailHistoryAction.m_histActivityId = activityId;
		showDetailHistoryAction.m_processKey = processId;
		
		return showDetailHistoryAction.execute(mapping, form, request, response);
	}

	/**
	 * A non-blank initMessage is treated as a message key and translated; otherwise the raw
	 * "message" parameter is used untranslated, or null.
	 */
	private String resolveMessage(HttpServletRequest request, Locale locale) {
		String message = request.getParameter("message");
		if (StringUtils.isNotBlank(initMessage)) {
			message = MessageHelper.getOptionalMessage(initMessage, locale);
		}
		return message;
	}

	/**
	 * Precedence: non-empty initProcessId, then the "processKey" parameter, then the session's
	 * "processKey". An empty parameter is not null, so it is returned as is and the session is not
	 * consulted.
	 */
	private String resolveProcessId(HttpServletRequest request, HttpSession session) {
		String processKey = StringUtils.isNotEmpty(initProcessId) ? initProcessId : request.getParameter("processKey");
		if (processKey == null) {
			if (StringUtils.isNotEmpty(initProcessId)) {
				processKey = initProcessId;
			} else {
				processKey = (String) session.getAttribute("processKey");
			}
		}
		return processKey;
	}

	/**
	 * A non-numeric "viewId" makes parseLong throw NumberFormatException while the context is
	 * being built, before any transaction starts.
	 */
	private Long resolveViewId(HttpServletRequest request) {
		String stringViewId = request.getParameter("viewId");
		if (StringUtils.isNotEmpty(stringViewId)) {
			return Long.parseLong(stringViewId);
		}
		return null;
	}
	
	/**
	 * A blank "acceptanceSource" is normalised to null, so the form builder sees either a real
	 * value or nothing.
	 */
	private String resolveSource(HttpServletRequest request) {
		String acceptanceSource = request.getParameter("acceptanceSource");
		return StringUtils.isNotBlank(acceptanceSource) ? acceptanceSource : null;
	}

	/**
	 * Same precedence as the process id: non-empty initActivityId, then the "activityId"
	 * parameter, then the session's "activityId".
	 */
	private String resolveActivityId(HttpServletRequest request, HttpSession session) {
		String activityId = StringUtils.isNotEmpty(initActivityId) ? initActivityId : request.getParameter("activityId");
		if (activityId == null) {
			if (StringUtils.isNotEmpty(initActivityId)) {
				activityId = initActivityId;
			} else {
				activityId = (String) session.getAttribute("activityId");
			}
		}
		return activityId;
	}

	private void resolveSessionUsername(HttpServletRequest request, HttpSession session, String username) {
		if (username == null) {
			session.setAttribute("username", request.getParameter("username"));
			session.setAttribute("domain", request.getParameter("domain"));
		}
	}
	
	@SneakyThrows
	private String getSystemParametersJson() {
		List<SystemParameter> parameters = systemParameterFinder.getPublicSystemParameters();
		List<SystemParameterDto> parametersDto = parameters.stream()
				.map(SystemParameterDto::create)
				.sorted()
				.collect(Collectors.toList());

		return StringEscapeUtils.escapeJavaScript(mapper.writeValueAsString(parametersDto));
	}

	@SneakyThrows
	private  String getActivityDelegationsJson(String activityId, String userName){
		List<DelegatedActivity> delegatedActs = ServiceFactory.getActivityService().getActivityDelegations(activityId, userName);
		if(!CollectionUtils.isNotEmpty(delegatedActs))
			return "{}";
		
		List<DelegatedActivityDto> delegatedActsDto = delegatedActs.stream()
				.map(delegatedActivityDtoConverter::convertToDto)
				.sorted()
				.collect(Collectors.toList());
		return StringEscapeUtils.escapeJavaScript(mapper.writeValueAsString(delegatedActsDto));
	}
}
