package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.view.ViewAccessLevel;
import com.valdador.pwfl.view.ViewService;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class PublicUserViewsAction extends Action {
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {

		HttpSession session = null;
		String sUserName = null; //nazwa uzytkownika z sesji
		String sViewId;

		session = request.getSession(false);

		if (session != null && session.getAttribute("username") != null) {
			sUserName = (String)session.getAttribute("username");
		}
		else {
			return mapping.findForward("disconnect");
		}		
		
		//id widoku, ktorego dostepnosc chcemy przelaczyc
		sViewId = request.getParameter("viewId");
		
		//wyciagamy widok z bazy
		DBManagement dbm = new DBManagement();
		UserSearchViewTable userSearchViewTable = (sViewId != null) ? dbm.getUserSearchView(sViewId) : null;
		// only a view that the user may edit (own, or shared with the right to edit) is switched
		if (userSearchViewTable != null && SpringContext.getBean(ViewService.class).isEditableForUser(sViewId, sUserName)) {
		
		//sprawdzamy jakiego typu jest widok:
		ViewAccessLevel accessLevel = userSearchViewTable.getAccessLevel();
		
		//zmieniamy typ widoku na PrivateView
		if (accessLevel.equals(ViewAccessLevel.PUBLIC)) {
			userSearchViewTable.setAccessLevel(ViewAccessLevel.PRIVATE);
		}
		
		//zmieniamy typ widoku na PublicView
		if (accessLevel.equals(ViewAccessLevel.PRIVATE)) {
			userSearchViewTable.setAccessLevel(ViewAccessLevel.PUBLIC);
		}
		
		//wprowadzamy zmiane w PrivateView (czy PulicView)
		dbm.changeUserSearchView(userSearchViewTable);
		}
		
		//pobranie listy widokow:

		ArrayList alUserViews = dbm.GetAllUserSearchViewsForUserWithType(sUserName, "all");
		request.setAttribute("alUserViews", alUserViews);

			
		return mapping.findForward("showUserViews");
	}
}
