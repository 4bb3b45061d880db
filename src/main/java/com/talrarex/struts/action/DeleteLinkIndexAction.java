/*
 * Deletes one index of a link and rebuilds that link's index list for display. After removing the
 * index named by indexId, it loads the remaining indices of the link named by linkId. It replaces
 * each index's name and description with translated values and attaches the link loaded
 * beforehand. It then forwards with a success message.
 */
package com.talrarex.struts.action;

import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkIndex;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.SpringContext;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeleteLinkIndexAction extends Action {
		
	public static Logger log = Logger.getLogger(DeleteLinkIndexAction.class);

	public ActionForward execute(
			 ActionMapping mapping,
			 ActionForm form,
			 HttpServletRequest request,
			 HttpServletResponse response)
	{		
		log.info("******************************DeleteLinkIndexAction********************");
		
		HttpSession session=request.getSession( false );
        if(session == null || session.getAttribute("username") == null){
            return mapping.findForward("welcome");
        }
		
		String linkId = request.getParameter("linkId");	
		
		String indexId = request.getParameter("indexId");	
		
		LinkService linkService = SpringContext.getBean(LinkService.class);
		
		// The link is fetched once, up front, so the same object can be set on every remaining
		// index in the loop.
		Link link = linkService.getLink(Long.valueOf(linkId));
		
		// The deletion runs before the list is read, so the removed index is absent from the list.
		linkService.deleteLinkIndex(Long.valueOf(indexId));
		
		 List<LinkIndex> linkIndices = linkService.getLinkIndicesForLink(Long.valueOf(linkId));
		 
		 for(LinkIndex linkIndex : linkIndices){
			 
			 // Name and description are overwritten with values looked up by index id and field
			 // type, which makes two lookups per index.
			 linkIndex.setName(linkService.getLinkIndexTranslation(linkIndex.getId(), TranslatedFieldType.NAME));
			 linkIndex.setDescription(linkService.getLinkIndexTranslation(linkIndex.getId(), TranslatedFieldType.DESCRIPTION));
			 linkIndex.setLink(link);
		 }				
		
		request.setAttribute("alIndecies", linkIndices);
		
		request.setAttribute("auditSuccess", true);
		request.setAttribute("message", MessageHelper.getMessage("Indeks_zostal_usuniety") );
		request.setAttribute("messageType", "success");		
		
		return mapping.findForward("showNewLinkIndecies");		
	}
}
