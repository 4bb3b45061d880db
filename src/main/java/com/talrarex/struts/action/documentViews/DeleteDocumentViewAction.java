/*
 * Deletes a document view by its numeric documentViewId when the logged user owns it or is an
 * administrator. It then reloads the views of the process definition given in procDefId and shows
 * the admin table or, for source userSettings, the user's table. The outcome reaches the page as
 * the "messageType" and "message" request attributes, plus "auditSuccess" after a deletion.
 */
package com.talrarex.struts.action.documentViews;

import com.talrarex.database.documentViews.DocumentViewsMethods;
import com.talrarex.database.documentViews.DocumentViewsTable;
import com.talrarex.i18n.I18N;
import com.talrarex.util.Authorization;
import com.talrarex.util.Tools;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeleteDocumentViewAction extends Action {

	public static Logger log = Logger.getLogger(DeleteDocumentViewAction.class);

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		log.info("****************************** DeleteDocumentViewAction ********************");

		I18N oMessage = new I18N(request);
		String sMessage = "";
		
		String sSource = null;
		
		String sProcDefId = null;
		
		List<DocumentViewsTable> alDocumentViews = null;

		try {
			HttpSession session = request.getSession(false);
			if (session == null || session.getAttribute("username") == null) {
				return mapping.findForward("welcome");
			}
			
			String sDocumentViewId = request.getParameter("documentViewId");
			// The process definition comes from the request, not from the deleted view, so the
			// list reload can use it even when the id is bad or the deletion fails.
			sProcDefId = request.getParameter("procDefId");
			sSource = request.getParameter("source");
			
			// A missing or non-numeric id is reported as a view that does not exist;
			// String.valueOf turns a missing id into the text "null" in that message.
			if(Tools.isParseableToType(sDocumentViewId, Long.class)) {
				long nDocumentViewId = Long.parseLong(sDocumentViewId);
				// only the view's owner or an administrator may delete it
				String sUserName = (String) session.getAttribute("username");
				DocumentViewsTable documentView = DocumentViewsMethods.getDocumentViewById(nDocumentViewId);
				if (documentView != null && !sUserName.equals(documentView.getUser_id()) && !Authorization.checkIsUserAdmin(sUserName)) {
					return mapping.findForward("welcome");
				}
				
				// The success attributes are set only after the delete call returns; if it throws,
				// the catch reports its message instead.
				DocumentViewsMethods.deleteDocumentViewById(nDocumentViewId);
				request.setAttribute("messageType", "success");
				request.setAttribute("auditSuccess", true);
				sMessage = oMessage.getString("Widok_dokumentow_o_id").concat(" ")
						.concat(sDocumentViewId).concat(" ")
						.concat(oMessage.getString("zostal_pomyslnie_usuniety"));
			}
			else {
				request.setAttribute("messageType", "error");
				sMessage = oMessage.getString("Widok_dokumentow_o_id").concat(" ")
						.concat(String.valueOf(sDocumentViewId)).concat(" ")
						.concat(oMessage.getString("nie_istnieje"));
			}
		}
		catch (Exception e) {
			sMessage = e.getLocalizedMessage();
			request.setAttribute("messageType", "error");
			log.error(e.getMessage(), e);
		}
		
		try {
			// The reload runs after success and after failure, listing by example every view whose
			// process definition matches sProcDefId.
			alDocumentViews = DocumentViewsMethods.getDocumentViewsByExample( 
					new DocumentViewsTable(null, null, sProcDefId, null, null, null, null, null, null, null) );
		}
		catch (Exception e2) {
			// A reload failure overwrites the earlier message, so a successful deletion can still
			// be shown as an error.
			request.setAttribute("messageType", "error");
			sMessage = e2.getLocalizedMessage();
			log.error(e2.getMessage(), e2);
		}
		
		request.setAttribute("alDocumentViews", alDocumentViews);
		request.setAttribute("message", sMessage);
		
		if( sSource!=null && sSource.compareTo("userSettings")==0 )
			return mapping.findForward("showUserDocumentViewsTable");
		else
			return mapping.findForward("showDocumentViewsTable");
	}
}
