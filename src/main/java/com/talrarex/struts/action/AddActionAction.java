/*
 * Adds an action to a document class from a submitted form, then shows that class's refreshed list
 * of actions. The input is first checked by ActionVerifier. If it passes, the action is built and
 * saved inside a Hibernate transaction, and success or failure is reported through request
 * attributes. Every outcome ends in redirect, which reloads the list for the request's docclassId
 * parameter and translates each action's type and source labels.
 */
package com.talrarex.struts.action;

import com.talrarex.database.ActionTable;
import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.AddActionForm;
import com.talrarex.util.ActionVerifier;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassAction;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

public class AddActionAction extends Action {

    private static final Logger log = LoggerFactory.getLogger(AddActionAction.class);

    private static DocumentClassService documentClassService;

    static {
        // The service is looked up from the Spring context once, when the class is loaded, and is
        // shared by all instances and requests.
        documentClassService = SpringContext.getBean(DocumentClassService.class);
    }

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, final HttpServletRequest request,
            HttpServletResponse response) {

        final I18N i18n = new I18N(request);
        final AddActionForm addActionForm = (AddActionForm) form;

        ActionVerifier verifier = new ActionVerifier(addActionForm, i18n, "", true);
        // A failed check skips the transaction entirely and sets no auditSuccess attribute.
        if (!verifier.isSuccess()) {
            // Tutaj podajemy sobie komunikat o niepowodzeniu
            request.setAttribute("message", verifier.getErrorMessage());
            request.setAttribute("messageType", "error");
            return redirect(mapping, request, i18n);
        }

        try {
            // A runtime exception thrown inside the callback makes the template roll the
            // transaction back and rethrow, so it reaches the catch below with nothing committed.
            TransactionTemplate template = new TransactionTemplate(
                    TransactionManagerFactory.getHibernateTransactionManager());
            template.execute(new TransactionCallbackWithoutResult() {
                @Override
                protected void doInTransactionWithoutResult(TransactionStatus status) {
                    addAction(addActionForm);
                }
            });

            // These attributes are set only after the transaction has committed without an
            // exception.
            request.setAttribute("message", MessageHelper.getMessage("Akcja_zostala_dodana"));
            request.setAttribute("messageType", "success");
            request.setAttribute("auditSuccess", true);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            request.setAttribute("message", MessageHelper.getMessage("Wystapil_nieoczekiwany_blad"));
            request.setAttribute("messageType", "error");
            request.setAttribute("auditSuccess", false);
        }
        return redirect(mapping, request, i18n);
    }

    /**
     * The document class id is parsed with Long.parseLong, so an empty or non-numeric id throws
     * NumberFormatException. That rolls the transaction back and is reported as the generic error.
     */
    private void addAction(AddActionForm addActionForm) {
        DocumentClass documentClass = documentClassService
                .get(Long.parseLong(addActionForm.getDocclassId()));
        // Boolean.valueOf gives true only for "true" in any letter case; any other text, or null,
        // gives false.
        DocumentClassAction action = DocumentClassAction.builder()
                .documentClass(documentClass)
                .name(addActionForm.getActionName())
                .source(addActionForm.getActionSource())
                .invokeForNewVersion(Boolean.valueOf(addActionForm.getInvokeForNewVersion()))
                .type(addActionForm.getActionType())
                .value(addActionForm.getActionProcess())
                .value2(addActionForm.getValues())
                .build();
        documentClassService.addActionToDocumentClass(documentClass.getId(), action);
    }

    private ActionForward redirect(ActionMapping mapping, HttpServletRequest request, I18N i18n) {
        // The list is reloaded from the request parameter, not from the form, so it works even
        // when verification failed.
        String docclassId = request.getParameter("docclassId");
        ActionsAction actionsAction = new ActionsAction();
        ArrayList<ActionTable> alActions = actionsAction.GetActions(request, docclassId);
        // Type and source are stored as message keys and are replaced here by their translations
        // before display.
        for (ActionTable action : alActions) {
            action.setActionType(i18n.getString(action.getActionType()));
            action.setActionSource(i18n.getString(action.getActionSource()));
        }
        request.setAttribute("alActions", alActions);
        return mapping.findForward("showNewActions");
    }

}
