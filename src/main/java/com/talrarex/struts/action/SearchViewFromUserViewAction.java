/*
 * Opens a saved user search view by id. It checks that the viewId parameter is numeric, clears the
 * session state of any earlier advanced search and loads the view's definition. It then puts the
 * view's display flags and translated name and description on the request and runs
 * SearchAdvanceUserViewAction with that view id. Any failure along the way, including an unknown
 * view, ends on "showErrorMessage" with a message that names the view when its definition was
 * loaded.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.i18n.I18N;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.view.ViewService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchViewFromUserViewAction  extends Action{
	
	private static final Logger log = LoggerFactory.getLogger(SearchViewFromUserViewAction.class);
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		
		log.info("******************************SearchViewFromUserViewAction********************");
		
	    I18N oMessage = new I18N(request);	
		String viewId = request.getParameter("viewId");
		UserSearchViewTable userSearchViewTable = null; 
		
		// This is set before the try, so the error page also gets the active tab.
		request.setAttribute("activeTab", "WorkflowViews.do");
		
		try
		{
			// Without an existing session, the first setAttribute below throws and the catch shows
			// the generic error message.
			HttpSession session = request.getSession(false);
			//try parse
			try
			{
				// Parsing only validates; the view id stays a string from here on, so "007" passes
				// and is sent on as written.
				Long.parseLong(viewId);
			}
			catch(NumberFormatException nfe) 
			{
				throw new Exception("viewId is not a number: "+viewId);
			} 
			//Wyczysc stare zmienne z sesji
			session.setAttribute("m_bFilterSearch", null);
			session.setAttribute("filterVariableListForm", null);
			session.setAttribute("iOffset", null);
			session.setAttribute("iSortOrderType", null);
			session.setAttribute("sSortColumnName", null);
			session.setAttribute("advanceSearchBean", null);
			session.setAttribute("viewName", null);		
			
			
			//zapisz w zmiennej view id
			SearchAdvanceUserViewAction searchAdvanceUserViewAction = new SearchAdvanceUserViewAction();
			// The view id reaches the delegated action through its public field on this new
			// instance, before execute is called.
			searchAdvanceUserViewAction.m_sViewId = viewId;
			
			ViewService viewService = ServiceFactory.getViewService();
			DBManagement dbm = new DBManagement();
			
			userSearchViewTable = dbm.getUserSearchView(viewId);
			if(userSearchViewTable==null)
			{
				//blad, nie ma takiego widoku
				throw new Exception("view not found: "+viewId);
			}
			
			//Sprawdz czy form ma byc widoczny na rezultatach
			String sShowForm = userSearchViewTable.getShowFormOnResult();
			// Only "true", in any case, shows the form; null or any other value gives "FALSE". The
			// same rule applies to showSearchResultOnResult below.
			if(sShowForm!=null && sShowForm.compareToIgnoreCase("true")==0)
				request.setAttribute("showForm", "TRUE");
			else
				request.setAttribute("showForm", "FALSE");

			//Sprawdz czy search result ma byc widoczny na rezultatach
			String sShowSearchResultOnResult = userSearchViewTable.getShowSearchResultOnResult();
			if(sShowSearchResultOnResult!=null && sShowSearchResultOnResult.compareToIgnoreCase("true")==0)
				request.setAttribute("showSearchResultOnResult", "TRUE");
			else
				request.setAttribute("showSearchResultOnResult", "FALSE");	

			
			//zapisz id, showFormOnResult,viewName do request
			request.setAttribute("showFormOnResult", userSearchViewTable.getShowFormOnResult());		
			request.setAttribute("viewId", userSearchViewTable.getId().toString());
			String viewName = viewService.getViewTranslation(userSearchViewTable.getId(), TranslatedFieldType.NAME);
			request.setAttribute("viewName", viewName);

			request.setAttribute("operation_source",userSearchViewTable.getViewName());
			request.setAttribute("viewDescription", viewService.getViewTranslation(userSearchViewTable.getId(), TranslatedFieldType.DESCRIPTION));
			request.setAttribute("auditSuccess", true);
						
			// Exceptions thrown by the delegated search are also caught below and turned into the
			// view-definition error.
			return searchAdvanceUserViewAction.execute(mapping, form, request, response);
		}
		catch(Exception e)
		{
			log.info("Exception:" + e.getLocalizedMessage());
			// The message names the view only when its definition was loaded before the failure.
			if(userSearchViewTable!=null)
				request.setAttribute("message", oMessage.getString("Blad_w_definicji_widoku_uzytkownika")+". "+oMessage.getString("Popraw_widok")+
			" "+userSearchViewTable.getViewName()+" "+oMessage.getString("lub_skontaktuj_sie_z_administratorem"));
			else
				request.setAttribute("message", oMessage.getString("Blad_w_definicji_widoku_uzytkownika")+". "+oMessage.getString("Popraw_ten_widok_lub_skontaktuj_sie_z_administratorem"));
	
			return mapping.findForward("showErrorMessage");
		}
	}
	
}
