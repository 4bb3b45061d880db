package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.view.ViewService;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Akcja uzywana do usuwania udostepnienia widoku uzytkownikowi.
 */
public class DeleteUserViewsShareAction extends Action{
	public static Logger log = Logger.getLogger(DeleteUserViewsShareAction.class);	
	
	/**
	 * Akcja uzywana do usuwania udostepnienia widoku uzytkownikowi.
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		log.info("**********DeleteUserViewsShareAction*****************");
		HttpSession session = request.getSession(false);
		if(session!=null && 
		session.getAttribute("username")!=null){
			String sUserName = (String)session.getAttribute("username");
			// Id widoku
			String viewId = request.getParameter("viewId");	
			String userViewsShareId = request.getParameter("userViewsShareId");

			DBManagement dbm = new DBManagement();
			// only a share of a view that the user may edit (own, or shared with the right to edit) is taken back
			if (!SpringContext.getBean(ViewService.class).isEditableForUser(viewId, sUserName)
					|| dbm.getUserSearchViewProtection(viewId).stream().noneMatch(share -> String.valueOf(share.getId()).equals(userViewsShareId))) {
				return mapping.findForward("welcome");
			}
			dbm.deleteUserSearchViewProtection(userViewsShareId);
			
			ArrayList alSharedUser = null;
			alSharedUser = dbm.getUserSearchViewProtection(viewId);
			// jezeli widok nie jest juz nikomu udostepniony, staje sie prywatny (widok nie jest kasowany)
			
			if (alSharedUser.size() == 0) {
				
				UserSearchViewTable userSearchViewTable = dbm.getUserSearchView(viewId);
				
				userSearchViewTable.setAccessLevel("private");
				
				dbm.changeUserSearchView(userSearchViewTable);
				
			}
			
			request.setAttribute("alSharedUser", alSharedUser);
			
			request.setAttribute("message",MessageHelper.getMessage("Uzytkownik_zostal_usuniety"));
	    	request.setAttribute("messageType", "success");

			return mapping.findForward("showNewUserViewsShare");
		}else{
			
			return mapping.findForward("disconnect");
		}
	}

}
