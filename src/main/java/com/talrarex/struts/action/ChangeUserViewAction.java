/*
 * Renames a saved user search view and changes its description, but only for a logged-in user
 * allowed to edit that view. Every outcome except a missing session goes to the "showMessage"
 * forward with a localized message in the request.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.UserViewForm;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.view.ViewService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ChangeUserViewAction extends Action{

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
		I18N oMessage = new I18N(request);
		UserViewForm uvf = (UserViewForm)form;
		// getSession(false) creates no session, so a request lacking one or lacking the "username"
		// attribute is sent to "disconnect" before the form is used.
		HttpSession session=request.getSession(false);
        if (session==null || session.getAttribute("username")==null){
        	return mapping.findForward("disconnect");
        }
        String sUserName=(String) session.getAttribute("username");
		try{
                        String nr_view = uvf.getUserViewId();
                        // only a view that the user may edit (own, or shared with the right to edit) is changed
                        if (!SpringContext.getBean(ViewService.class).isEditableForUser(nr_view, sUserName)) {
                                request.setAttribute("message", oMessage.getString("Brak_uprawnien_do_widoku"));
                                return mapping.findForward("showMessage");
                        }
                        DBManagement dbm = new DBManagement();
                        // Only the name and description are replaced, so the object keeps whatever
                        // else the load filled in when it goes to changeUserSearchView.
                        UserSearchViewTable us = dbm.getUserSearchView(nr_view);
                        us.setViewName(uvf.getUserViewName());
                        us.setViewDescr(uvf.getUserViewDescr());
                        dbm.changeUserSearchView(us);
						request.setAttribute("message", oMessage.getString("Ustawienia_widoku_zostaly_zmienione"));
			}
			catch(Exception e){
				// Any failure inside the try, including the permission check, ends here with the
				// exception's localized message appended to the error text.
				request.setAttribute("message", "" + oMessage.getString("Blad_zmieniony_widoku") + ": " + e.getLocalizedMessage());
			}
		return mapping.findForward("showMessage");
	}
}
