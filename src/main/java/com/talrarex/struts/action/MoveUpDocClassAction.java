/*
 * Moves one document class up for a logged-in user and then shows the document class list again. A
 * missing session or "username" attribute sends the user to the welcome forward. Otherwise the
 * class named by docClassId is moved through DBManagement. The list is then reloaded with
 * DocClassesAction, and the user's page size is taken from UserSettingsService for the view.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.util.SpringContext;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoveUpDocClassAction extends Action {
	private final static Logger log = LoggerFactory.getLogger(MoveUpDocClassAction.class);
	/**
	 * Looked up from the Spring context once, when the class is initialised, and shared by every
	 * request.
	 */
	private static UserSettingsService userSettingsService = SpringContext.getBean(UserSettingsService.class);

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		log.debug("******************************MoveUpDocClassAction********************");
		HttpSession session = request.getSession(false);

		if (session != null && session.getAttribute("username") != null) {
			
			String sUserName = (String) session.getAttribute("username");

			String docClassId = request.getParameter("docClassId");
			
		    DBManagement dbm = new DBManagement();
		    // A missing or non-numeric docClassId makes the Long constructor throw
		    // NumberFormatException before anything is moved.
		    dbm.moveDocClassUp(new Long(docClassId));
			
			// pobieram aktualna liste dokumentow
			DocClassesAction docClassesAction = new DocClassesAction();
			// Reloaded after the move, so the forwarded list already shows the new order.
			List<DocumentClass> alDocClasses = docClassesAction.GetDocClasses(
					request, sUserName);
			request.setAttribute("alDocClasses", alDocClasses);
			
			request.setAttribute("iPageSize", userSettingsService.getUserPageSize(sUserName));
					
			return mapping.findForward("showNewDocClasses");
		} else {

			return mapping.findForward("welcome");
		}

	}
}
