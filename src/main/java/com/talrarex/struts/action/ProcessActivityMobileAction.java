/*
 * Opens a workflow activity for the mobile form view and prepares the request for it. execute
 * builds a context from the request and session, then runs proceed inside one Shark transaction.
 * proceed checks that the user may open the assignment and accepts it if it is not yet accepted,
 * guarded by an in-memory lock per activity. It then confirms that the assignment belongs to this
 * user and gathers definition, package and naming data. Known conflicts become a request message
 * and the "notask" forward; other failures clear Shark caches, record a failed audit and rethrow.
 * On success, execute fills the view attributes, including the built form and public system
 * parameters, and forwards to "task".
 */
package com.talrarex.struts.action;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.database.DBManagement;
import com.talrarex.database.workflow.activities.ActivityStatus;
import com.talrarex.database.workflow.activities.ActivityStatusManagerExtended;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.configuration.SystemParameter;
import com.valdador.pwfl.administration.configuration.SystemParameterFinder;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.i18n.xpdl.PackageTranslationHelper;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.ShaKey;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.dto.administration.SystemParameterDto;
import com.valdador.pwfl.web.support.UserAgentUtils;
import com.valdador.pwfl.web.util.SessionUtils;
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import lombok.SneakyThrows;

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

public class ProcessActivityMobileAction extends Action {

    private static final Logger log = LoggerFactory.getLogger(ProcessActivityMobileAction.class);

    /**
     * One shared Jackson mapper, reused by every call to getSystemParametersJson.
     */
    private static ObjectMapper mapper = new ObjectMapper();

    /**
     * Maps an activity id to the username currently accepting it. proceed claims an entry with
     * putIfAbsent and execute's finally block removes it. It lives only in this class's static
     * memory and is shared by every request to this action.
     */
    private static final ConcurrentHashMap<String, String> lockedActivities = new ConcurrentHashMap<>();

    /**
     * These beans are looked up once, when the class is initialized, so the Spring context must
     * already be available the first time the class is loaded.
     */
    private static ShaKey processKeyGenerator = SpringContext.getBean(ShaKey.class);

    private static FormBuilderService formBuilderService = SpringContext.getBean(FormBuilderService.class);

    private static SystemParameterFinder systemParameterFinder = SpringContext.getBean(SystemParameterFinder.class);

    private static TransactionWrapper transactionWrapper = SpringContext.getBean(TransactionWrapper.class);

    private static InternalProcessService internalProcessService = SpringContext.getBean(InternalProcessService.class);


    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        HttpSession session = SessionUtils.getCurrentSession();
        ProcessActivityContext context = buildContext(request, session);
        // The audit parameters are built before the transaction starts, so both the success audit
        // and the failure audit carry the same process key, activity id and user-agent data.
        Map<String, Object> auditParams = new HashMap<>();
        auditParams.put("processKey", context.getProcessId());
        auditParams.put("activityId", context.getActivityId());
        auditParams.putAll(UserAgentUtils.resolveUserAgentAuditParams(request));
        AuditBuilder audit = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_OPEN_ACTIVITY)
                .params(auditParams);

        ProcessActivityResult result;
        try {
            // Everything in the lambda runs in one Shark transaction. A result with forwardResult
            // set tells the code after the wrapper to skip the view setup.
            result = transactionWrapper.doInSharkTransaction(transaction -> {
                Locale locale = context.getLocale();
                String username = context.getUsername();
                try {
                    // The four conflict exceptions are handled here, inside the transaction: each
                    // one puts a message on the request and falls through to the "notask" result,
                    // so the wrapper sees a normal return.
                    return proceed(context, transaction);
                } catch (AlreadyAccepted e) {
                    log.error("Zadanie jest już wykonane", e);
                    setMessage(request, locale, username,
                            "nie_moze_wykonac_tego_zadania_gdyz_zostalo_ono_juz_wykonane_lub_jest_aktualnie_wykonywane_przez_innego_uzytkownika");
                } catch (ActivitySuspended e) {
                    log.error("Zadanie jest zawieszone", e);
                    setMessage(request, locale, context.getUsername(),
                            "nie_moze_wykonac_tego_zadania_gdyz_zadanie_jest_zawieszone");
                } catch (AlreadyAcceptedOrAcceptingByAnotherUser e) {
                    log.error("Zadanie zostało wykonane lub jest wykonywane przez innego użytkownika", e);
                    setMessage(request, locale, username,
                            "nie_moze_wykonac_tego_zadania_gdyz_zostalo_ono_juz_wykonane_lub_jest_aktualnie_wykonywane_przez_innego_uzytkownika");
                } catch (AlreadyAcceptingByAnotherUser e) {
                    log.error("Zadanie jest wykonywane przez innego użytkownika", e);
                    setMessage(request, locale, username,
                            "nie_moze_wykonac_tego_zadania_gdyz_wykonywane_jest_ono_przez_innego_uzytkownika");
                } catch (Exception e) {
                    // Any other failure empties Shark's caches for this transaction, if there is
                    // one, and then propagates to the outer catch.
                    if (transaction != null) {
                        Shark.getInstance().emptyCaches(transaction);
                    }
                    throw e;
                } finally {
                    // This releases the lock only if this user holds it, leaving another user's
                    // claim in place. A null session username holds no lock.
                    if (username != null && username.equals(lockedActivities.get(context.getActivityId()))) {
                        lockedActivities.remove(context.getActivityId());
                    }
                }
                // This line is reached only after one of the four conflict catches. A successful
                // proceed returns earlier, and other exceptions are rethrown.
                return ProcessActivityResult.builder()
                        .forwardResult(mapping.findForward("notask"))
                        .build();
            });
        } catch (Exception ex) {
            // On a failure, the request is marked with a failed audit before the exception
            // continues to the caller.
            log.error(ex.getMessage(), ex);
            request.setAttribute("auditSuccess", false);
            request.setAttribute("audit", audit.buildFailure());
            throw ex;
        }
        // A non-null forward means the conflict path. In that case only the message attribute was
        // set, and no audit attributes are written.
        if (result.getForwardResult() != null) {
            return result.getForwardResult();
        }

        request.setAttribute("realusername", result.getRealUsername());
        request.setAttribute("taskusername", context.getUsername());
        request.setAttribute("originaltaskusername", session.getAttribute("originalusername"));
        request.setAttribute("message", result.getMessage());
        request.setAttribute("processId", result.getProcessId());
        request.setAttribute("activityId", result.getActivityId());
        // The process right key is derived from the process id by ShaKey. The same value is
        // computed again below and passed to the form builder.
        request.setAttribute("processRightKey", processKeyGenerator.get(result.getProcessId()));
        request.setAttribute("processDefId", result.getProcessDefId());
        request.setAttribute("activityDefId", result.getActivityDefId());
        request.setAttribute("processName", result.getProcessName());

        request.setAttribute("activityName", PackageTranslationHelper.getActivityName(result.getPackageId(), result.getProcessDefId(), result.getActivityDefId()));
        request.setAttribute("packageId", result.getPackageId());
        request.setAttribute("packageVersion", result.getPackageVersion());

        String processRightKey = processKeyGenerator.get(result.getProcessId());
        // The form is built for the mobile UI fragment, using the session id together with the
        // view id and source carried in the context.
        request.setAttribute("valdadorForm",
                formBuilderService.build(result.getProcessId(), result.getActivityId(), context.getUsername(),
                        session.getId(), ActionUIFragment.FORM_MOBILE, processRightKey, context.getViewId(), context.getSource()));
        // A missing parameter gives false, as does any value other than "true" in any letter case.
        request.setAttribute("devMode", Boolean.valueOf(request.getParameter("devMode")));
        // A missing redirect parameter becomes an empty string.
        request.setAttribute("redirect", StringUtils.defaultString(request.getParameter("redirect")));
        request.setAttribute("activeTab", "ShowWorkListAction.do");
        request.setAttribute("systemParameters", getSystemParametersJson());
        request.setAttribute("auditSuccess", true);
        request.setAttribute("audit", audit.buildSuccess());
        return mapping.findForward("task");
    }

    @SneakyThrows
    private ProcessActivityResult proceed(ProcessActivityContext context, SharkTransaction transaction) {
        WfAssignment currentAssignment = internalProcessService.checkIfCanOpen(transaction,
                context.getUsername(), context.getProcessId(), context.getActivityId());

        String processId = context.getProcessId();
        String activityId = context.getActivityId();
        String username = context.getUsername();
        // The activity is read once from the initial assignment and reused both for the state
        // change and for the recovery check in the catch.
        WfActivity currentActivity = currentAssignment.activity(transaction);

        // Only an unaccepted assignment is accepted here. The lock is claimed first, then the
        // activity is moved to open.running unless it is already there, and the accepted time is saved.
        if (!currentAssignment.get_accepted_status(transaction)) {
            try {
                // The lock is claimed before the state change. A second user arriving meanwhile
                // gets AlreadyAcceptedOrAcceptingByAnotherUser.
                if (lockedActivities.putIfAbsent(activityId, username) != null) {
                    throw new AlreadyAcceptedOrAcceptingByAnotherUser();
                }
                String activityState = currentActivity.state(transaction);
                if (activityState.compareToIgnoreCase("open.running") != 0) {
                    currentActivity.change_state(transaction, "open.running");
                }
                DBManagement.SaveAcceptedTime(activityId, true);
            } catch (Exception ex) {
                // A lock conflict goes to execute's handler; every other failure here is logged.
                // It is logged as a warning and swallowed if the activity did reach open.running
                // anyway, and logged as an error and rethrown otherwise.
                if (ex instanceof AlreadyAcceptedOrAcceptingByAnotherUser) {
                    throw ex;
                }
                // The state is re-read after the failure, because a partial change may already
                // have left the activity running.
                String activityState = currentActivity.state(transaction);
                if (activityState.equals("open.running")) {
                    log.warn("Wystąpił błąd przy zmianie statusu:" + ex.getMessage() + "-" + ex.getLocalizedMessage());
                } else {
                    log.error(ex.getMessage(), ex);
                    throw ex;
                }
            }
        }
        // po akceptacji sprawdzam czy zadanie dostępne dla aktualnego użytkownika
        if (currentAssignment.get_accepted_status(transaction)) {
            // An execution administration is opened for this username, and the assignment is
            // fetched again for this user after acceptance.
            ExecutionAdministration executionAdministration = SharkUtils.createExecutionAdministration(username);
            WfResource userResource = executionAdministration.getResource(transaction, username);
            currentAssignment = SharkFunctions.GetWfAssignment(transaction, executionAdministration,
                    processId, activityId, username);
            // A null result means this user no longer has an assignment for the activity.
            if (currentAssignment == null) {
                throw new AlreadyAccepted();
            }
            // The user still has an assignment, but it is not among the user's work items, so
            // another user is treated as working on it.
            if (!userResource.is_member_of_work_items(transaction, currentAssignment)) {
                throw new AlreadyAcceptingByAnotherUser();
            }
        }
        // The process and activity definition ids come from Shark's admin interface and are used
        // for the view and for the translated activity name.
        AdminMisc adminMisc = Shark.getInstance().getAdminInterface().getAdminMisc();
        String processDefId = adminMisc.getProcessDefinitionId(transaction, processId);
        String activityDefId = adminMisc.getActivityDefinitionId(transaction, processId, activityId);
        // The package supplies the id and internal version that execute passes to the view.
        org.enhydra.shark.xpdl.elements.Package pack = XpdlPackageManager.getInstance().getPackageByProcessId(transaction, processId);
        String message = context.getMessage();
        // If a current status record exists for the activity, the context's message is replaced by
        // the optional localized message under the key shown.
        ActivityStatus activityStatus = ActivityStatusManagerExtended.getActivityCurrentStatus(processId, activityId);
        if (activityStatus != null) {
            message = MessageHelper.getOptionalMessage("ponowna_akceptacja_warn_msg");
        }
        // The user's real name is looked up in Shark's user administration so the view can show it
        // next to the task username.
        String realUsername = Shark.getInstance().getAdminInterface().getUserGroupAdministration().getUserRealName(username);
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
     * The locale comes from Spring's thread-bound locale holder and the username from the
     * "username" session attribute. The ids are raw request parameters. None of these values is
     * checked here, so null is passed through as is.
     */
    private ProcessActivityContext buildContext(HttpServletRequest request, HttpSession session) {
        Locale locale = LocaleContextHolder.getLocale();
        String username = (String) session.getAttribute("username");
        String activityId = request.getParameter("activityId");
        String processId = request.getParameter("processId");
        return ProcessActivityContext.builder()
                .processId(processId)
                .activityId(activityId)
                .username(username)
                .locale(locale)
                .request(request)
                .session(session)
                .build();
    }

    /**
     * The output is the localized user label, the username, then the localized text, with a final
     * period. For a label L, username jdoe and text T, the result is "L: jdoe T.".
     */
    private void setMessage(HttpServletRequest request, Locale locale, String username, String message) {
        String formattedMessage = String.format("%s: %s %s.",
                MessageHelper.getOptionalMessage("Uzytkownik", locale),
                username,
                MessageHelper.getOptionalMessage(message, locale)
        );
        request.setAttribute("message", formattedMessage);
    }

    @SneakyThrows
    private String getSystemParametersJson() {
        List<SystemParameter> parameters = systemParameterFinder.getPublicSystemParameters();
        List<SystemParameterDto> parametersDto = parameters
                .stream()
                .map(SystemParameterDto::create)
                .sorted()
                .collect(Collectors.toList());
        return StringEscapeUtils.escapeJavaScript(mapper.writeValueAsString(parametersDto));
    }

}
