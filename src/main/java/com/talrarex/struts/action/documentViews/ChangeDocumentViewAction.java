/*
 * Edits a stored document view in two passes. With source EditDocumentView or
 * EditUserDocumentView, it copies the view found by documentViewId into the form and forwards to
 * the admin or the user edit form. Any other request reads the submitted form, writes each field
 * onto that view, saves it and audits the change with an old-to-new pair per field. After a save
 * attempt, whether it succeeds or not, it reloads the views of the view's process definition. It
 * then shows the admin list or, for source ChangeUserDocumentView, the user's settings page.
 */
package com.talrarex.struts.action.documentViews;

import com.talrarex.database.documentViews.DocumentViewDisplayLocation;
import com.talrarex.database.documentViews.DocumentViewsMethods;
import com.talrarex.database.documentViews.DocumentViewsTable;
import com.talrarex.i18n.I18N;
import com.talrarex.util.Authorization;
import com.talrarex.util.Tools;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class ChangeDocumentViewAction extends Action {

	public static Logger log = Logger.getLogger(ChangeDocumentViewAction.class);
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		log.info("****************************** ChangeDocumentViewAction ********************");
		I18N oMessage = new I18N(request); 
		String sMessage = "";
		List<DocumentViewsTable> alDocumentViews = null;
		DocumentViewsTable documentViewsTable = null;
		String sSource = null;
		
		// The field values are declared before the try block so the catch and the list reload
		// after it can still see them.
		String sDocument_view_name = null;
		String sDocument_view_desc = null;
		String sProc_def_id = null;
		String sTask_def_id = null;
		String sUser_id = null;
		String sDoc_class_id = null;
		String showOnText = null;
		String sIs_descending = null;
		String sAmount = null;
		String sRegex = null;

		// The builder is made before the try so the catch can build a failure audit of the same
		// type. The params reach it only just before saving, so an earlier failure is audited
		// without them.
		AuditBuilder builder = AuditBuilder.getInstance()
				.type(AuditTypes.AUDIT_EDIT_DOCUMENT_VIEW);
		// A LinkedHashMap keeps the audit entries in the order the fields are processed.
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		
		try {
			HttpSession session = request.getSession(false);
			if (session == null || session.getAttribute("username") == null) {
				return mapping.findForward("welcome");
			}
			
			String sDocumentViewId = request.getParameter("documentViewId");
			
			if( !Tools.isNullOrEmpty(sDocumentViewId) ) {
				// A value that is not a number makes Long.parseLong throw, and the catch block
				// turns that into the error message.
				documentViewsTable = DocumentViewsMethods.getDocumentViewById( Long.parseLong(sDocumentViewId) );
			}
			// only the view's owner or an administrator may change it
			String sUserName = (String) session.getAttribute("username");
			if (documentViewsTable != null && !sUserName.equals(documentViewsTable.getUser_id()) && !Authorization.checkIsUserAdmin(sUserName)) {
				return mapping.findForward("welcome");
			}
			
			DynaActionForm dynaActionForm = (DynaActionForm) form;
			
			sSource = request.getParameter("source");
			
			if( sSource!=null && (sSource.compareTo("EditDocumentView")==0 || sSource.compareTo("EditUserDocumentView")==0) ) {
				
				request.setAttribute("source", "ChangeDocumentViewAction");
				
				// Form values are all strings, so ids, flags and numbers are converted with
				// toString or String.valueOf; a view with no document class gives the text "null"
				// here.
				dynaActionForm.set("id", documentViewsTable.getId().toString() );
				dynaActionForm.set("document_view_name", documentViewsTable.getDocument_view_name() );
				dynaActionForm.set("document_view_desc", documentViewsTable.getDocument_view_desc() );
				dynaActionForm.set("proc_def_id", documentViewsTable.getProc_def_id() );
				dynaActionForm.set("task_def_id", documentViewsTable.getTask_def_id() );
				dynaActionForm.set("user_id", documentViewsTable.getUser_id() );
				dynaActionForm.set("doc_class_id", String.valueOf(documentViewsTable.getDoc_class_id()) );
				dynaActionForm.set("showOn", documentViewsTable.getShowOn().name() );
				dynaActionForm.set("is_descending", documentViewsTable.getIs_descending().toString() );
				dynaActionForm.set("amount", String.valueOf(documentViewsTable.getAmount()) );
				dynaActionForm.set("regex", documentViewsTable.getRegex() );
				
				request.setAttribute("dynaActionForm", dynaActionForm);
				
				if( sSource.compareTo("EditUserDocumentView")==0 )
					return mapping.findForward("showUserDocumentViewsForm");
				else
					return mapping.findForward("showDocumentViewsForm");
			}
			
			sDocument_view_name = (String)dynaActionForm.get("document_view_name");
			sDocument_view_desc = (String)dynaActionForm.get("document_view_desc");
			sProc_def_id = (String)dynaActionForm.get("proc_def_id");
			sTask_def_id = (String)dynaActionForm.get("task_def_id");
			sUser_id = (String)dynaActionForm.get("user_id");
			sDoc_class_id = (String)dynaActionForm.get("doc_class_id");
			Long nDoc_class_id = null;
			// Text that is not parseable as Long leaves the class id null instead of failing,
			// unlike the amount below.
			if( Tools.isParseableToType(sDoc_class_id, Long.class) ) {
				nDoc_class_id = Long.parseLong(sDoc_class_id);
			}
			
			showOnText = (String)dynaActionForm.get("showOn");
			
			sIs_descending = (String)dynaActionForm.get("is_descending");
			// The checkbox text counts as descending only when it equals "on" in any letter case;
			// any other text means ascending.
			boolean bIs_descending = (sIs_descending.compareToIgnoreCase("on") == 0);
			sAmount = (String)dynaActionForm.get("amount");
			int nAmount = 1;
			// Example: amount "10" is stored as 10, while "ten" throws with the localized message,
			// which the catch shows as the page message; the initial 1 is always overwritten when
			// parsing succeeds.
			if( !Tools.isParseableToType(sAmount, Integer.class) )
				throw new IllegalArgumentException(oMessage.getString("Wartosc_pola_Ilosc_musi_byc_liczba_calkowita"));
			
			nAmount = Integer.parseInt(sAmount);
			
			sRegex = (String)dynaActionForm.get("regex");
			
			params.put("documentViewId", sDocumentViewId);
			
			// Each old value is read before its setter runs, so the audit entry holds the previous
			// value then the new one; renaming "Orders" to "Open orders" gives "Orders > Open
			// orders". Nullable text fields use an empty string for a missing old value.
			String oldDocClassName = documentViewsTable.getDocument_view_name()!=null ? documentViewsTable.getDocument_view_name() : "";
			params.put("document_view_name", oldDocClassName+" > "+sDocument_view_name);
			documentViewsTable.setDocument_view_name(sDocument_view_name);
			
			String oldDocClassDescription = documentViewsTable.getDocument_view_desc()!=null ? documentViewsTable.getDocument_view_desc() : "";
			params.put("document_view_desc", oldDocClassDescription+" > "+sDocument_view_desc);
			documentViewsTable.setDocument_view_desc(sDocument_view_desc);
			
			params.put("proc_def_id", documentViewsTable.getProc_def_id()+";"+sProc_def_id);
			documentViewsTable.setProc_def_id(sProc_def_id);
			
			String oldTaskDefId = documentViewsTable.getTask_def_id()!=null ? documentViewsTable.getTask_def_id() : ""; 
			params.put("task_def_id", oldTaskDefId+";"+sTask_def_id);
			documentViewsTable.setTask_def_id(sTask_def_id);
			
			params.put("user_id", documentViewsTable.getUser_id()+" > "+sUser_id);
			documentViewsTable.setUser_id(sUser_id);
			
			String oldDocClassId = documentViewsTable.getDoc_class_id()!=null ? documentViewsTable.getDoc_class_id().toString() : ""; 
			params.put("doc_class_id", oldDocClassId+";"+sDoc_class_id);
			documentViewsTable.setDoc_class_id(nDoc_class_id);
			
			// valueOf throws IllegalArgumentException for a name that is not in
			// DocumentViewDisplayLocation, which stops the request before the view is saved.
			params.put("showOn", documentViewsTable.getShowOn()+";"+DocumentViewDisplayLocation.valueOf(showOnText));
			documentViewsTable.setShowOn(DocumentViewDisplayLocation.valueOf(showOnText));
			
			params.put("is_descending", documentViewsTable.getIs_descending()+";"+sIs_descending);
			documentViewsTable.setIs_descending(bIs_descending);
			
			params.put("amount", documentViewsTable.getAmount()+" > "+sAmount);
			documentViewsTable.setAmount(nAmount);
			
			String oldRegex = documentViewsTable.getRegex()!=null ? documentViewsTable.getRegex() : "";  
			params.put("regex", oldRegex+" > "+sRegex);
			documentViewsTable.setRegex(sRegex);
			
			// The params are attached before the save, so they are already on the builder when
			// changeDocumentView throws.
			builder.params(params);
			DocumentViewsMethods.changeDocumentView(documentViewsTable);
			
			sMessage = oMessage.getString("Widok_dokumentow_zostal_pomyslnie_zmieniony");
			request.setAttribute("messageType", "success");
			// The built audit record travels on the request under "audit"; the catch stores a
			// failure record under the same name.
			request.setAttribute("audit", builder.buildSuccess());
		}
		catch(Exception e1) {
			sMessage = e1.getLocalizedMessage();
			request.setAttribute("messageType", "error");
			request.setAttribute("audit", builder.buildFailure());
			
			log.error(e1.getMessage(),e1);
		}
		
		try {
			// The query is by example with only the process definition id set, so it returns every
			// view of that process definition, using the id as it stands after the edit.
			alDocumentViews = DocumentViewsMethods.getDocumentViewsByExample( 
					new DocumentViewsTable(null, null, documentViewsTable.getProc_def_id(), null, null, null, null, null, null, null) );
		}
		catch(Exception e2) {
			// A failure here replaces any earlier message, including a success message.
			sMessage = e2.getLocalizedMessage();
			request.setAttribute("messageType", "error");
			log.error(e2.getMessage(),e2);
		}
		
		request.setAttribute("sProcDefId", documentViewsTable.getProc_def_id());
		request.setAttribute("alDocumentViews", alDocumentViews);
		request.setAttribute("message", sMessage);
			
		// Only this source value selects the user settings page; EditUserDocumentView requests
		// have already returned above.
		if( sSource!=null && sSource.compareTo("ChangeUserDocumentView")==0 )
			return mapping.findForward("showUserViewConf");
		else
			return mapping.findForward("showDocumentViews");
	}
}
