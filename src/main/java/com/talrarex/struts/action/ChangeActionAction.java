/*
 * Saves edits to an existing document class action and then re-renders that class's action list.
 * ActionVerifier checks the submitted AddActionForm against the stored action's current name. On
 * failure, only an error message and a failure audit record are set. On success, the stored action
 * is updated from the form, persisted through DBManagement.changeAction and audited with the
 * changed values. Either way, the list for the docclassId request parameter is reloaded through
 * ActionsAction, its type and source are translated for display, and the showNewAction forward is
 * returned.
 */
package com.talrarex.struts.action;

import com.talrarex.database.ActionTable;
import com.talrarex.database.DBManagement;
import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.AddActionForm;
import com.talrarex.util.ActionVerifier;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ChangeActionAction extends Action {

    public ChangeActionAction() {
    }

    @Override
    public ActionForward execute(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) {

        AuditBuilder builder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_EDIT_DOC_CLASS_ACTION);

        // Insertion order is kept, so the audit parameters are recorded in the order they are put
        // below.
        Map<String, Object> params = new LinkedHashMap<>();
        AddActionForm addActionForm = (AddActionForm) form;
        String documentClassId = request.getParameter("docclassId");
        String actionId = request.getParameter("actionId");
        String sValue = "";
        String actionName = addActionForm.getActionName();
        I18N i18n = new I18N(request);
        DBManagement dbm = new DBManagement();
        // This first load only supplies the current name to the verifier; the action must exist,
        // because getActionName is called on the result.
        ActionTable action = dbm.getAction(actionId);
        ActionVerifier av = new ActionVerifier(addActionForm, i18n, action.getActionName(), false);

        // A failed check adds no audit params and changes nothing, but still falls through to
        // rebuild the list below.
        if (!av.isSuccess()) {
            request.setAttribute("audit", builder.buildFailure());
            request.setAttribute("message", av.getErrorMessage());
            request.setAttribute("messageType", "error");

        } else {

            sValue = addActionForm.getActionProcess();
            params.put("docclassId", addActionForm.getDocclassId());

            // The id is then taken from the form's actionId, not the request parameter; new Long
            // throws NumberFormatException if that text is not numeric.
            ActionTable actionTable = dbm.getAction(actionId);
            actionTable.setId(new Long(addActionForm.getActionId()));

            // Records the rename as old and new name, e.g. "Notify > Send mail", read before the
            // new name is set on the entity.
            params.put("actionName", actionTable.getActionName() + " > " + actionName);
            actionTable.setActionName(actionName);
            params.put("actionSource", addActionForm.getActionSource());
            actionTable.setActionSource(addActionForm.getActionSource());
            params.put("actionType", addActionForm.getActionType());
            actionTable.setActionType(addActionForm.getActionType());
            params.put("actionProcess", sValue);
            actionTable.setActionValue(sValue);
            // actionValue2 and the invoke flag are saved but not added to the audit parameters.
            // Boolean.valueOf gives true only for "true" in any letter case, so null or any other
            // text yields false.
            actionTable.setActionValue2(addActionForm.getValues());
            actionTable.setInvokeForNewVersion(Boolean.valueOf(addActionForm.getInvokeForNewVersion()));

            builder.params(params);

            // The change is written before the success audit is built, so an exception here leaves
            // no audit attribute set.
            dbm.changeAction(actionTable);
            request.setAttribute("audit", builder.buildSuccess());
            request.setAttribute("message", MessageHelper.getMessage("Akcja_zostala_zmieniona"));
            request.setAttribute("messageType", "success");
        }

        String pageForward = "showNewAction";
        ActionsAction actionsAction = new ActionsAction();
        // The list is read after any change so it shows the updated action; documentClassId comes
        // from the request parameter, not the form.
        ArrayList<ActionTable> alActions = actionsAction.GetActions(request, documentClassId);

        // Type and source codes are replaced in place with translated labels, so these objects
        // serve display only.
        for (ActionTable oneAction : alActions) {
            oneAction.setActionType(i18n.getString(oneAction.getActionType()));
            oneAction.setActionSource(i18n.getString(oneAction.getActionSource()));
        }
        request.setAttribute("docclassId", documentClassId);
        request.setAttribute("alActions", alActions);
        return mapping.findForward(pageForward);
    }

}
