/*
 * Prepares the link edit page. It loads the link named by linkId and copies its name and
 * description into the AddLinkForm. It then puts the user's link list and the linkId into the
 * request before forwarding to the change view.
 */
package com.talrarex.struts.action;

import com.talrarex.struts.form.AddLinkForm;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.util.SpringContext;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class EditLinkAction extends Action {
	
	public ActionForward execute(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
	{		
		HttpSession session=request.getSession( false );
        if(session == null || session.getAttribute("username") == null){
            return mapping.findForward("welcome");
        }
		 String sUserName = (String)session.getAttribute("username");
		
		// The form must be an AddLinkForm; any other type makes this cast throw
		// ClassCastException.
		AddLinkForm addLinkForm= (AddLinkForm)form;
		
		String linkId = request.getParameter("linkId");				
			

		// A missing or non-numeric linkId makes Long.valueOf throw NumberFormatException.
		Link link = SpringContext.getBean(LinkService.class).getLink(Long.valueOf(linkId));
		
		addLinkForm.setLinkName(link.getName());
		addLinkForm.setLinkDescr(link.getDescription());
		 
		
		
		LinksAction linksAction = new LinksAction();
		List<Link> alLinks = linksAction.getLinks(sUserName);
		request.setAttribute("alLinks", alLinks);
		// linkId goes into the request as the unparsed parameter string.
		request.setAttribute("linkId", linkId);
			
		return mapping.findForward("showChangeLink");		
	}
}
