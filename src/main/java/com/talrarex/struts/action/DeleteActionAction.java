/*
 * Deletes one action by the actionId request parameter. It then reloads the actions of the given
 * document class, translating their type and source labels to the current locale, and shows them
 * on the "showNewActions" view with a success message. Requests without a logged-in session user
 * go to "welcome".
 */
package com.talrarex.struts.action;

import com.talrarex.database.ActionTable;
import com.talrarex.database.DBManagement;
import com.talrarex.i18n.I18N;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.context.i18n.LocaleContextHolder;

public class DeleteActionAction extends Action {
	public static Logger log = Logger.getLogger(DeleteActionAction.class); 
	
	public ActionForward execute(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) {
  
		log.info("******************************DeleteActionAction********************");
		HttpSession session = request.getSession(false);

		if (session == null || session.getAttribute("username") == null) {

			return mapping.findForward("welcome");
		}
		
		// Both parameters are used as received, with no null or format checks.
		String docClassId = request.getParameter("docclassId");
		String actionId = request.getParameter("actionId");
		
		DBManagement dbm = new DBManagement();
		dbm.deleteAction(actionId);
		//wyświetla akcje po ich usunięciu
		ActionsAction actionsAction = new ActionsAction();
		// The list is read after deleteAction, so the removed action is no longer in it.
		ArrayList<ActionTable> alActions = actionsAction.GetActions(request, docClassId);
		I18N i18n = new I18N(LocaleContextHolder.getLocale());
		for (ActionTable action : alActions) {
			// The stored codes are overwritten in place with translated text, so these objects
			// hold display labels from here on.
			action.setActionType(i18n.getString(action.getActionType()));
			action.setActionSource(i18n.getString(action.getActionSource()));
		}

		request.setAttribute("alActions", alActions);
		request.setAttribute("auditSuccess", true);
		request.setAttribute("message", MessageHelper.getMessage("Akcja_zostala_usunieta"));
		request.setAttribute("messageType", "success");
		return mapping.findForward("showNewActions");
	}

}
