/*
 * Adds a conditional access protection for one user or group on a document class and shows that
 * resource's conditional protections. execute loads the existing protections first, then validates
 * the form and builds the condition through AddDocClassProtectionAction.DocClassProtectionHelper.
 * It stores a new DocumentProtection unless an equal one is already listed, and records the
 * outcome as a message in the request. The finally block turns every listed protection's condition
 * type and condition into display text before the list goes to the
 * "showDocClassConditionalProtectionTable" view.
 */
package com.talrarex.struts.action;

import com.talrarex.struts.form.ProtectionForm;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentProtection;
import com.valdador.pwfl.archive.DocumentProtectionService;
import com.valdador.pwfl.archive.IndexType;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.constant.DocumentAuthorizationConditionType;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddDocClassConditionalProtectionAction extends Action {

    private static final Logger log = LoggerFactory.getLogger(AddDocClassConditionalProtectionAction.class);

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        log.info("******************************AddDocClassConditionalProtectionAction********************");

        ProtectionForm protectionForm = (ProtectionForm) form;

        String docclassId = request.getParameter("docclassId");
        String resourceName = protectionForm.getUserName();
        // new Boolean(String) is true only for "true" ignoring case, so any other value treats the
        // resource as a user.
        boolean isGroup = new Boolean(protectionForm.getIsGroup());

        Long docClassId = StringUtils.isBlank(docclassId) ? null : Long.valueOf(docclassId);

        DocumentProtectionService dps = SpringContext.getBean(DocumentProtectionService.class);
        // The list is loaded before the try so the finally block always has a list to publish;
        // without a class id the list is empty.
        List<DocumentProtection> conditionalProtections = docClassId == null
                ? new ArrayList<DocumentProtection>()
                : dps.getDocumentProtectionForResource(resourceName, isGroup, docClassId);

        try {
            // A blank class id is reported through the same IllegalArgumentException path as other
            // form errors, so its localized text becomes the message.
            if (StringUtils.isBlank(docclassId)) {
                throw new IllegalArgumentException(MessageHelper.getMessage("protection.docClassId.error"));
            }

            String conditionType = protectionForm.getConditionType();
            String indexValues = protectionForm.getIndexValues();
            String indexId = protectionForm.getIndexId();

            if (StringUtils.isBlank(conditionType)) {
                throw new IllegalArgumentException(
                        MessageHelper.getMessage("protection.typeCondition.error")
                );
            }

            // The helper checks the condition type and index settings against each other before
            // the condition string is built from the form.
            DocumentAuthorizationConditionType authorizationType = DocumentAuthorizationConditionType.getType(conditionType);
            IndexType indexType = AddDocClassProtectionAction.DocClassProtectionHelper.getIndexType(indexId);

            AddDocClassProtectionAction.DocClassProtectionHelper.checkRelevantConditionTypeSettings(
                    authorizationType,
                    indexValues,
                    indexId,
                    indexType
            );

            String sCondition = AddDocClassProtectionAction.DocClassProtectionHelper.prepareCondition(protectionForm, authorizationType);

            DocumentProtection dp = new DocumentProtection();
            dp.setDocumentClass(new DocumentClass(docClassId));
            dp.setCondition(sCondition);
            dp.setConditionType(authorizationType.getValue());
            dp.setIsGroup(isGroup);
            dp.setUserId(resourceName);

            // Duplicates are detected with the list's contains, so the result depends on
            // DocumentProtection.equals.
            if (conditionalProtections.contains(dp)) {
                request.setAttribute("messageType", "error");
                request.setAttribute("message", MessageHelper.getMessage("documentclass.protection.conditionDuplicated.text"));
            } else {
                dps.createDocumentProtection(dp);
                // Adding the new entry lets it appear in the shown table without reloading from
                // the service.
                conditionalProtections.add(dp);

                request.setAttribute("messageType", "success");
                request.setAttribute("auditSuccess", true);

                request.setAttribute("message", MessageHelper.getMessage("documentclass.protection.conditionAdded.text"));
            }
        } catch (IllegalArgumentException e) {
            log.error(e.getMessage(), e);

            request.setAttribute("messageType", "error");
            request.setAttribute("message", e.getMessage());
        } catch (Exception e) {
            log.error(e.getMessage(), e);

            request.setAttribute("messageType", "error");
            request.setAttribute("message", MessageHelper.getMessage("documentclass.protection.conditionNotAdded.text"));
        } finally {
            // These setters change the protection objects in place, including one just passed to
            // createDocumentProtection. They replace the condition type with its localized message
            // and the condition with its readable form for the table.
            for (DocumentProtection docClassConditionProtectionTable : conditionalProtections) {
                docClassConditionProtectionTable.setConditionType(
                        MessageHelper.getMessage(docClassConditionProtectionTable.getConditionType())
                );
                docClassConditionProtectionTable.setCondition(
                        AddDocClassProtectionAction.DocClassProtectionHelper.buildCondition(docClassConditionProtectionTable)
                );
            }
            request.setAttribute("lConditionalProtectionTables", conditionalProtections);
        }
        // The raw request and form values are passed back so the view can show the same resource
        // and class again.
        request.setAttribute("docclassId", docclassId);
        request.setAttribute("userName", resourceName);
        request.setAttribute("isGroup", protectionForm.getIsGroup());

        return mapping.findForward("showDocClassConditionalProtectionTable");
    }

}
