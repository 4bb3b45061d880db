/*
 * Handles a submitted edit of a workflow process's e-mail notification definition. After
 * confirming a logged-in session, it validates the form fields and writes the new definition
 * through DBManagement only when all checks pass. Whether or not validation passed, it reloads the
 * process activities, variables and notification list so the notification page can be shown again.
 * Each outcome records an audit entry whose parameters pair old and new values, and it puts a
 * message with a success or error type on the request.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.notifications.NotificationDefTable;
import com.talrarex.struts.form.NotificationForm;
import com.talrarex.util.ActivityVariable;
import com.talrarex.util.NotificationInfo;
import com.talrarex.util.ProcessVariableHelper;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.xpdl.elements.Activities;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Akcja zmieniajaca powiadomienie e-mail. Sprawdza czy podane dane sa prawidlowe.
 *
 */
public class ChangeNotificationAction extends Action {
    public static Logger log = Logger.getLogger(ChangeNotificationAction.class);

    /**
     * Returns "disconnect" when there is no session user; otherwise it forwards to
     * "processEmailNotification" with message, messageType and audit request attributes describing
     * the outcome.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {

        log.info("****************************** ChangeNotificationAction *********************************");

        AuditBuilder builder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_EDIT_NOTIFICATION);
        Map<String, Object> params = new LinkedHashMap<>();
        // Starts as success and is cleared by the first failing check or by any exception; it
        // decides both the database write and the messageType.
        boolean isChangeFormValid = true;
        String message = MessageHelper.getMessage("Powiadomienie_zostalo_zmienione");

        try {
            // getSession(false) creates no new session, so an absent or expired one is caught here
            // instead of being replaced.
            HttpSession session = request.getSession(false);
            if (session == null || session.getAttribute("username") == null) {
                return mapping.findForward("disconnect");
            }

            NotificationForm notificationForm = (NotificationForm) form;
            DBManagement dbManagement = new DBManagement();
            String procTypeId = notificationForm.getProcDefId();
            String notificationId = notificationForm.getId();
            String notificationName = notificationForm.getName();
            String notificationSubject = notificationForm.getSubject();
            String notificationCondition = notificationForm.getCondition();
            String notificationVariable = notificationForm.getVariable();
            String notificationValue = notificationForm.getValue();
            String notificationPath = notificationForm.getPath();
            // Loaded before the update so the audit can record the values being replaced.
            NotificationDefTable oldNotification = dbManagement.getNotificationDefById(notificationId);

            // Checks run in order and only the first failing field is reported; a blank name and a
            // blank subject yield only the name prompt.
            if (StringUtils.isBlank(notificationName)) {
                isChangeFormValid = false;
                message = MessageHelper.getMessage("Prosze_uzupelnic_nastepujace_pole") + " : " + MessageHelper.getMessage("Nazwa");
            } else if (StringUtils.isBlank(notificationSubject)) {
                isChangeFormValid = false;
                message = MessageHelper.getMessage("Prosze_uzupelnic_nastepujace_pole") + " : " + MessageHelper.getMessage("Temat");
            } else if (StringUtils.isBlank(notificationPath)) {
                isChangeFormValid = false;
                message = MessageHelper.getMessage("Prosze_uzupelnic_nastepujace_pole") + " : " + MessageHelper.getMessage("Sciezka_szablonu");
            } else if (!StringUtils.isNumeric(notificationValue) || StringUtils.isBlank(notificationValue)) {
                isChangeFormValid = false;
                message = MessageHelper.getMessage("Prosze_uzupelnic_nastepujace_pole") + " : " + MessageHelper.getMessage("Opoznienie_powiadomienia");
            }

            // Built even when validation failed, so the audit parameters can show the attempted
            // values; it is persisted only further down.
            NotificationDefTable notificationDefTable = new NotificationDefTable(notificationName, notificationSubject, notificationPath,
                    notificationCondition, notificationVariable, notificationValue);
            notificationDefTable.setRecipientPerformer(notificationForm.getRecipientPerformer());
            notificationDefTable.setDontSendOnWeekends(notificationForm.getDontSendOnWeekends());
            notificationDefTable.setDontSendOnHolidaysAndDaysOff(notificationForm.getDontSendOnHolidaysAndDaysOff());
            // A non-numeric id throws NumberFormatException here, and the catch block turns it
            // into an error message.
            notificationDefTable.setId(Long.parseLong(notificationId));

            params.put("procDefId", procTypeId);
            // Text fields are audited as "old > new", so renaming "A" to "B" records "A > B"; the
            // condition and the flags use "old;new" instead.
            params.put("name", oldNotification.getName() + " > " + notificationName);
            params.put("subject", oldNotification.getSubject() + " > " + notificationSubject);
            params.put("path", oldNotification.getTemplatePath() + " > " + notificationPath);
            params.put("condition", oldNotification.getConditionType() + ";" + notificationCondition);
            // A null stored delay becomes empty, so the entry reads " > 5" rather than "null > 5".
            String oldConditionVal = oldNotification.getConditionVal() != null ? oldNotification.getConditionVal() : "";
            params.put("value", oldConditionVal + " > " + notificationValue);
            params.put("recipientPerformer", oldNotification.getRecipientPerformer() + ";" + notificationDefTable.getRecipientPerformer());
            params.put("dontSendOnWeekends", oldNotification.getDontSendOnWeekends() + ";" + notificationDefTable.getDontSendOnWeekends());
            params.put("dontSendOnHolidaysAndDaysOff",
                    oldNotification.getDontSendOnHolidaysAndDaysOff() + ";" + notificationDefTable.getDontSendOnHolidaysAndDaysOff());

            // Invalid input leaves the stored definition unchanged.
            if (isChangeFormValid) {
                dbManagement.changeNotificationDef(notificationDefTable);
            }

            // Rebuilt regardless of validation so the screen can be redrawn with its activity and
            // variable choices; each activity becomes an {id, name} pair.
            WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(procTypeId);
            Activities activities = wp.getActivities();
            ArrayList<String[]> alActi = new ArrayList<String[]>();
            for (int i = 0; i < activities.size(); i++) {
                Activity activity = (Activity) activities.get(i);
                alActi.add(new String[] { activity.getId(), activity.getName() });
            }

            ProcessVariableHelper processVariableHelper = new ProcessVariableHelper();
            ArrayList<ActivityVariable> alVars = processVariableHelper.getVariablesForProcess(procTypeId);
            ArrayList<NotificationInfo> alNotificationInfo = ProcessEmailNotificatonAction.getNotificationInfo(procTypeId, wp);

            request.setAttribute("alNotificationInfo", alNotificationInfo);
            request.setAttribute("procTypeId", procTypeId);
            request.setAttribute("activities", alActi);
            request.setAttribute("variables", alVars);

            builder.params(params);
            // Same old/new parameters either way; only the audit outcome follows the validation
            // result.
            if (isChangeFormValid) {
                request.setAttribute("audit", builder.buildSuccess());
            } else {
                request.setAttribute("audit", builder.buildFailure());
            }

        } catch (Exception e) {
            // Any failure, including one after the database write, reports an error: the message
            // is the exception text, or the class name such as "NullPointerException" when that
            // text is blank.
            log.error(e.getMessage(), e);
            isChangeFormValid = false;
            message = StringUtils.defaultIfBlank(e.getMessage(), e.getClass().getSimpleName());
            request.setAttribute("audit", builder.buildFailure());
        }

        // Set after the try so both the normal and exception paths give the view the same message
        // attributes.
        request.setAttribute("message", message);
        String messageType = isChangeFormValid ? "success" : "error";
        request.setAttribute("messageType", messageType);

        return mapping.findForward("processEmailNotification");
    }
}
