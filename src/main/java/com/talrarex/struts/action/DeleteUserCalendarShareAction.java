/*
 * Deletes one calendar share of the logged-in user and shows that user's remaining shares. The
 * share id is deleted only if it appears among the shares GetAllUserCalendarShare returns for the
 * session user. The list is then read again, and the message is chosen by that check.
 */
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
	        // The id stays a string: it is compared with each share's id through String.valueOf
	        // and passed to the delete as is, so "7" matches a share with id 7 but " 7" does not.
	        String userCalendarShareId = request.getParameter("userCalendarShareId");
	        
	        DBManagement dbm = new DBManagement();
	        
	        // only a share of the user's own calendar is deleted
	        boolean owned = dbm.GetAllUserCalendarShare(sUserName).stream()
	        		.anyMatch(share -> String.valueOf(share.getId()).equals(userCalendarShareId));
	        if (owned)
	        	dbm.deleteUserCalendarShare(userCalendarShareId);
	        
	        // This second read comes after the possible delete, so a removed share is no longer
	        // listed.
	        ArrayList alSharedUser = dbm.GetAllUserCalendarShare(sUserName);
	        request.setAttribute("alSharedUser", alSharedUser);
	       	       
	        // When the id is not among the user's shares, the message and its type switch to the
	        // error variant.
	        request.setAttribute("message", MessageHelper.getMessage(owned ? "Uzytkownik_zostal_usuniety"
	        		: "Udostepnienie_kalendarza_o_podanym_id_nie_istnieje") );
			request.setAttribute("messageType", owned ? "success" : "error");
	        
			return mapping.findForward("showNewUserCalendarShare");
		}
		else
			return mapping.findForward("disconnect");
	}
}
