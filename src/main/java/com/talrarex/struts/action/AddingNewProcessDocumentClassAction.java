/*
 * Builds the page for attaching a document class to a process type. After a session check it loads
 * the PROCESS-source document classes visible to the logged-in user and replaces each name and
 * description with its translation. It then sorts them by translated name and hands them to the
 * view, together with the process type id and any pending message.
 */
package com.talrarex.struts.action;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentUploadSource;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.Comparator;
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

public class AddingNewProcessDocumentClassAction extends Action {
	private static final Logger log = LoggerFactory.getLogger(AddingNewProcessDocumentClassAction.class);

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {

		log.info("******************************AddingNewProcessDocumentClassAction********************");
		// Only an existing session is used, so none is created here; a missing session, or one
		// without a username, goes to the disconnect forward.
		HttpSession session = request.getSession(false);

		if (session == null || session.getAttribute("username") == null) {
			return mapping.findForward("disconnect");
		}
		String procTypeId = request.getParameter("procTypeId");
		String sUserName = (String) session.getAttribute("username");
		
		DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
		
		List<DocumentClass> classes = null;
		classes = documentClassService.getDocumentClassesForUser(sUserName, DocumentUploadSource.PROCESS);
		documentClassService.getDocumentClassesForUser(sUserName);
		for (DocumentClass documentClass : classes) {
			// Names and descriptions are overwritten with translations before sorting, so the
			// order follows the text the user actually sees.
			documentClass.setName(documentClassService.getDocumentClassTranslation(documentClass.getId(), TranslatedFieldType.NAME));
			documentClass.setDescription(documentClassService.getDocumentClassTranslation(documentClass.getId(), TranslatedFieldType.DESCRIPTION));
		}
		// The comparison ignores case, so "archive" sorts before "Billing"; every translated name
		// must be non-null because compareToIgnoreCase is called on it.
		Comparator<DocumentClass> compareByName = (DocumentClass docClass1, DocumentClass docClass2) -> docClass1.getName().compareToIgnoreCase(docClass2.getName());
		classes.sort(compareByName);
		

		// The session attribute acts only as a one-shot flag. The text shown comes from the
		// request's message parameter, and the flag is removed so the next request skips this
		// branch.
		Object showMessage = request.getSession().getAttribute("message");
		if (showMessage != null) {
			request.setAttribute("message", request.getParameter("message"));
			request.getSession().removeAttribute("message");
		}

		request.setAttribute("procTypeId", procTypeId);
		request.setAttribute("messageType", request.getParameter("messageType"));

		request.setAttribute("alDocClasses", classes);

		return mapping.findForward("showAddingNewDocClassToProcess");
	}

}
