/*
 * Renders the history view of one completed workflow activity. It resolves the activity id and
 * process key from request parameters, then from the session, then from the instance fields. A
 * logged-in user who passes the access check gets the process and activity definition ids and the
 * XPDL package from one Shark transaction, then a built history form, and is forwarded to
 * "taskhistory". A request without a logged-in user has the ids saved in the session with an
 * "externalClick" marker and goes to "welcome", so a later request can read them back from the
 * session.
 */
package com.talrarex.struts.action;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.util.HistoryVariable;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.configuration.SystemParameter;
import com.valdador.pwfl.administration.configuration.SystemParameterFinder;
import com.valdador.pwfl.i18n.xpdl.PackageTranslationHelper;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.ShaKey;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.dto.administration.SystemParameterDto;
import com.valdador.pwfl.workflow.CheckActivityAccess;
import com.valdador.pwfl.workflow.form.FormBuilderService;
import com.valdador.pwfl.workflow.form.action.ActionUIFragment;

import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.client.wfservice.AdminMisc;

public class ShowDetailHistoryAction extends Action {

    public static Logger log = Logger.getLogger(ShowDetailHistoryAction.class);
    /**
     * Last-resort defaults, read only when neither the request nor the session supplied both ids;
     * both start empty.
     */
    public String m_histActivityId = "";
    public String m_processKey = "";

    /**
     * These beans are looked up once, from SpringContext, when the class is initialised, so the
     * Spring context must already be running when this class is first loaded.
     */
    private static CheckActivityAccess checkActivityAccess = SpringContext.getBean(CheckActivityAccess.class);
    private static ShaKey processKeyGenerator = SpringContext.getBean(ShaKey.class);
    private static ObjectMapper mapper = new ObjectMapper();

    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        log.info("******************************ShowDetailHistoryAction********************");

        HttpSession session = request.getSession(false);
        String histActivityId = request.getParameter("histActivityId");
        String processKey = request.getParameter("ProcessId");
        String devMode = request.getParameter("devMode");
        String username = session != null ? (String) session.getAttribute("username") : null;
        String stringViewId = request.getParameter("viewId");
        // A missing or empty viewId gives null, but a non-numeric value such as "abc" makes
        // Long.parseLong throw NumberFormatException before anything else is done.
        Long viewId = StringUtils.isNotEmpty(stringViewId) ? Long.parseLong(stringViewId) : null;
        String acceptanceSource = request.getParameter("acceptanceSource");
        // Blank values such as "  " become null, so the form builder only ever sees null or a real
        // source.
        String source = StringUtils.isNotBlank(acceptanceSource) ? acceptanceSource : null;

        request.setAttribute("activeTab", "ShowWorkListAction.do");
        // "activityId" is accepted as a second name for the activity id.
        if (histActivityId == null) {
            histActivityId = request.getParameter("activityId");
        }

        if (processKey == null) {
            processKey = request.getParameter("ProcessId");
        }

        // If either id is missing, both are replaced from the session, so a request carrying only
        // ProcessId still takes its activity id (and its process key) from the session.
        if ((histActivityId == null || processKey == null) && session != null) {
            histActivityId = (String) session.getAttribute("histActivityId");
            processKey = (String) session.getAttribute("ProcessId");
            log.info("SESSION");
        }
        if (session != null && username != null) {

            String sExternalClick = (String) session.getAttribute("externalClick");
            // The marker is set by the not-logged-in branch below; once a logged-in request
            // arrives, the stored ids are removed so later requests do not reuse them. They were
            // already copied into local variables above, so clearing them here does not lose this
            // request's values.
            if (sExternalClick != null && sExternalClick.compareToIgnoreCase("ShowDetailHistory") == 0) {
                session.setAttribute("externalClick", null);
                session.setAttribute("histActivityId", null);
                session.setAttribute("ProcessId", null);
            }

            if (histActivityId == null || processKey == null) {
                histActivityId = m_histActivityId;
                processKey = m_processKey;
            }
            log.info("histActivityId: " + histActivityId + " processKey: " + processKey);

            // On refusal the check itself puts the error message on the request, so this method
            // only has to forward.
            if (!checkActivityAccess.validateIfUserAllowedToViewActivityHistoryAndSetErrorMessage(request, username, processKey, histActivityId)) {
                return mapping.findForward("showErrorMessage");
            }

            HistoryVariable activityHistory = HistoryVariable.getActivityHistory(processKey, histActivityId);
            FormBuilderService formBuilderService = SpringContext.getBean(FormBuilderService.class);
            // Definition ids and the package are read in one transaction: commit on success; on
            // any failure Shark caches are emptied and the transaction rolled back before the
            // exception is rethrown; the finally block clears the transaction in both cases.
            SharkTransaction sharkTransaction = Shark.getInstance().createTransaction();
            String processDefId = "";
            String activityDefId = "";
            org.enhydra.shark.xpdl.elements.Package pack = null;
            try {
                AdminMisc adminMisc = Shark.getInstance().getAdminInterface().getAdminMisc();
                processDefId = adminMisc.getProcessDefinitionId(sharkTransaction, processKey);
                activityDefId = adminMisc.getActivityDefinitionId(sharkTransaction, processKey, histActivityId);
                pack = XpdlPackageManager.getInstance().getPackageByProcessId(sharkTransaction, processKey);
                sharkTransaction.commit();
            } catch (Exception exception) {
                if (sharkTransaction != null) {
                    try {
                        Shark.getInstance().emptyCaches(sharkTransaction);
                        sharkTransaction.rollback();
                    } catch (TransactionException transactionException) {
                        log.error(transactionException.getMessage(), transactionException);
                    }
                }
                throw exception;
            } finally {
                if (sharkTransaction != null) {
                    SharkFunctions.ClearSharkTransaction(sharkTransaction);
                }
            }

            com.valdador.pwfl.workflow.process.Process process = ServiceFactory.getProcessService().getProcess(processKey, new String[0]);

            // The key derived from the process key is both exposed to the page and passed to the
            // form builder below, so both use the same value.
            String processRightKey = processKeyGenerator.get(processKey);
            request.setAttribute("processRightKey", processRightKey);
            request.setAttribute("processId", processKey);
            request.setAttribute("processDefId", processDefId);
            request.setAttribute("activityId", histActivityId);
            request.setAttribute("activityDefId", activityDefId);
            request.setAttribute("processName", process.getName());
            request.setAttribute("activityName", PackageTranslationHelper.getActivityName(pack.getId(), processDefId, activityDefId));
            request.setAttribute("packageId", pack.getId());
            request.setAttribute("packageVersion", pack.getInternalVersion());
            request.setAttribute("activityHistory", activityHistory);
            // The form is built for the HISTORY fragment, tied to the current session id, with the
            // optional viewId and acceptance source.
            request.setAttribute("valdadorForm", formBuilderService.build(processKey, histActivityId, username, session.getId(), ActionUIFragment.HISTORY, processRightKey, viewId, source));
            // Boolean.valueOf gives true only for "true" in any case; a missing devMode parameter
            // gives false.
            request.setAttribute("devMode", Boolean.valueOf(devMode));
            request.setAttribute("auditSuccess", true);
            request.setAttribute("systemParameters", getSystemParametersJson());
            return mapping.findForward("taskhistory");
        } else {
            // Without a session nothing can be remembered, and the user just lands on "welcome".
            if (session != null) {
                session.setAttribute("externalClick", "ShowDetailHistory");
                session.setAttribute("histActivityId", histActivityId);
                session.setAttribute("ProcessId", processKey);
            }
            return mapping.findForward("welcome");
        }
    }

    @SneakyThrows
    private String getSystemParametersJson() {
        List<SystemParameter> parameters = SpringContext.getBean(SystemParameterFinder.class).getPublicSystemParameters();
        List<SystemParameterDto> parametersDto = parameters.stream().map(param -> SystemParameterDto.create(param)).sorted().collect(Collectors.toList());
        return StringEscapeUtils.escapeJavaScript(mapper.writeValueAsString(parametersDto));
    }
}
