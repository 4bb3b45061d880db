/*
 * Creates a document view from a submitted form. It checks the session, reads and converts the
 * form fields, stores the view with DocumentViewsMethods.addDocumentView, and puts a success or
 * error message into the request. Whatever the outcome, it then reloads the views for the
 * submitted proc_def_id. It forwards to the user-settings table or the general table depending on
 * the source parameter. Results and audit data reach the page only as request attributes.
 */
package com.talrarex.struts.action.documentViews;

import com.talrarex.database.documentViews.DocumentViewDisplayLocation;
import com.talrarex.database.documentViews.DocumentViewsMethods;
import com.talrarex.database.documentViews.DocumentViewsTable;
import com.talrarex.i18n.I18N;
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
import org.apache.struts.action.DynaActionForm;

public class AddDocumentViewAction extends Action {

	public static Logger log = Logger.getLogger(AddDocumentViewAction.class);
	I18N oMessage;

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		
		oMessage = new I18N(request);
		
		log.info("****************************** AddDocumentViewAction ********************");
		
		I18N oMessage = new I18N(request); 
		
		String sMessage = "";
		
		String sSource = null;
		List<DocumentViewsTable> alDocumentViews = null;
		
		String sDocument_view_name = null;
		String sDocument_view_desc = null;
		String sProc_def_id = null;
		String sTask_def_id = null;
		String sUser_id = null;
		String sDoc_class_id = null;
		String sIs_descending = null;
		String sAmount = null;
		String sRegex = null;
		String showOnText = null;
		
		try {
			// getSession(false) never creates a session, so a visitor with no session, or with no
			// username attribute, goes to the welcome forward before any field is read or any list
			// is loaded.
			HttpSession session = request.getSession(false);
			if (session == null || session.getAttribute("username") == null) {
				return mapping.findForward("welcome");
			}
			
			DynaActionForm dynaActionForm = (DynaActionForm) form;
			
			sSource = request.getParameter("source");
			
			sDocument_view_name = (String)dynaActionForm.get("document_view_name");
			
			// Validation failures throw IllegalArgumentException carrying text that is already
			// localized, and the first catch shows that text as the error without logging it.
			if( sDocument_view_name.equals("") )
				throw new IllegalArgumentException(oMessage.getString("Nazwa_nie_moze_byc_pusta") );
			
			sDocument_view_desc = (String)dynaActionForm.get("document_view_desc");
			sProc_def_id = (String)dynaActionForm.get("proc_def_id");
			sTask_def_id = (String)dynaActionForm.get("task_def_id");
			sUser_id = (String)dynaActionForm.get("user_id");
			sDoc_class_id = (String)dynaActionForm.get("doc_class_id");
			
			// The class id stays null when the field is not a parseable Long, so the view is
			// stored without a document class.
			Long nDoc_class_id = null;
			if( Tools.isParseableToType(sDoc_class_id, Long.class) )
				nDoc_class_id = Long.parseLong(sDoc_class_id);
			
			sIs_descending = (String)dynaActionForm.get("is_descending");
			// Checkbox handling: "on" in any letter case gives true, and any other text gives
			// false.
			boolean bIs_descending = (sIs_descending.compareToIgnoreCase("on") == 0);
			
			showOnText = (String)dynaActionForm.get("showOn");
			// Enum.valueOf throws IllegalArgumentException for a name that matches no constant, so
			// that case reaches the validation catch with the enum's own message rather than a
			// localized one.
			DocumentViewDisplayLocation showOn = DocumentViewDisplayLocation.valueOf(showOnText);
			
			sAmount = (String)dynaActionForm.get("amount");
			int nAmount = 1;
			// The starting value of 1 is always replaced, because a non-integer amount throws here
			// and parseInt runs only after this check passes.
			if( !Tools.isParseableToType(sAmount, Integer.class) )
				throw new IllegalArgumentException(oMessage.getString("Wartosc_pola_Ilosc_musi_byc_liczba_calkowita"));
			
			nAmount = Integer.parseInt(sAmount);
			
			sRegex = (String)dynaActionForm.get("regex");
			
			long documentViewId = DocumentViewsMethods.addDocumentView(	sDocument_view_name, 
															sDocument_view_desc, 
															sProc_def_id, 
															sTask_def_id, 
															sUser_id, 
															nDoc_class_id, 
															bIs_descending, 
															nAmount,
															sRegex,
															showOn);
			
			sMessage = oMessage.getString("Widok_dokumentow_zostal_pomyslnie_dodany");
			request.setAttribute("messageType", "success");
			// The new id goes into the audit parameter only on success, and auditSuccess is set
			// only on this path.
			request.setAttribute("auditExtraParam", "documentViewId=" + documentViewId);
			request.setAttribute("auditSuccess", true);
		}
		catch(IllegalArgumentException iae) {
			sMessage = iae.getLocalizedMessage();
			request.setAttribute("messageType", "error");
		}
		catch(Exception e1) {
			sMessage = e1.getLocalizedMessage();
			request.setAttribute("messageType", "error");
			log.error(e1.getMessage(),e1);
		}
		
		try {
			// The lookup runs even after a failure so the table can be redrawn. The example object
			// filters only by proc_def_id, which is still null if reading the form failed before
			// that field. A failure here replaces any earlier message.
			alDocumentViews = DocumentViewsMethods.getDocumentViewsByExample( new DocumentViewsTable(null, null, sProc_def_id, null, null, null, null, null, null,null) );
		}
		catch(Exception e2) {
			sMessage = e2.getLocalizedMessage();
			request.setAttribute("messageType", "error");
			log.error(e2.getMessage(),e2);
		}
		
		// The list is null when the lookup above failed.
		request.setAttribute("alDocumentViews", alDocumentViews);
		request.setAttribute("message", sMessage);
		request.setAttribute("sProcDefId", sProc_def_id);
		
		// The source comparison is exact and case-sensitive, so only "userSettings" selects the
		// user table.
		if( sSource!=null && sSource.compareTo("userSettings")==0 )
			return mapping.findForward("showUserDocumentViewsTable");
		else
			return mapping.findForward("showDocumentViewsTable");
	}
}
