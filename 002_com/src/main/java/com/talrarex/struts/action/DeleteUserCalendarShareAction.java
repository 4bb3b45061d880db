package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeleteUserCalendarShareAction extends Action
{
	public ActionForward execute( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response )
	{
		HttpSession session = request.getSession(false);
		if( session!=null && session.getAttribute( "username" )!=null )
		{
	        String sUserName = (String)session.getAttribute("username");
	        String userCalendarShareId = request.getParameter("userCalendarShareId");
	        
	        DBManagement dbm = new DBManagement();
	        
	        dbm.deleteUserCalendarShare(userCalendarShareId);
	        
	        ArrayList alSharedUser = dbm.GetAllUserCalendarShare(sUserName);
	        request.setAttribute("alSharedUser", alSharedUser);
	       	       
	        request.setAttribute("message", MessageHelper.getMessage("Uzytkownik_zostal_usuniety") );
			request.setAttribute("messageType", "success");
	        
			return mapping.findForward("showNewUserCalendarShare");
		}
		else
			return mapping.findForward("disconnect");
	}
}
