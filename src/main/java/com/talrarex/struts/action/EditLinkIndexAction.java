/*
 * Loads one link index by indexId and copies its id, owning link id, name, description, type and
 * values into the IndexForm for the index edit view. When no index is found the form is left
 * unchanged and the same view is still shown.
 */
package com.talrarex.struts.action;

import com.talrarex.struts.form.IndexForm;
import com.valdador.pwfl.archive.LinkIndex;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.util.SpringContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class EditLinkIndexAction extends Action {
	
	public ActionForward execute(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
	{		
		// The form is cast before the session check, so a wrong form type fails even for a request
		// without a session.
		IndexForm IndexForm = (IndexForm)form;		

		HttpSession session=request.getSession( false );
	    if(session == null || session.getAttribute("username") == null){
	        return mapping.findForward("disconnect");
	    }
				
		String indexId = request.getParameter("indexId");		
		LinkIndex index = SpringContext.getBean(LinkService.class).getLinkIndex(Long.valueOf(indexId));
		if(index != null){
			IndexForm.setIndexId(indexId);
			// The link id is read through the index's link object and stored as a string.
			IndexForm.setLinkId(index.getLink().getId().toString());
			IndexForm.setIndexName(index.getName());
			IndexForm.setIndexDescription(index.getDescription());
			IndexForm.setIndexType(index.getType());
			IndexForm.setIndexValue(index.getValues());
		}
				
		return mapping.findForward("showChangeLinkIndex");		
	}
}
