/*
 * Shows the indices of one archive link. It loads the link and its indices by the numeric linkId,
 * replaces each index's name and description with their translations, attaches the loaded link to
 * every index, and forwards the list, the link name and the id to the showLinkIndecies page.
 */
package com.talrarex.struts.action;

import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkIndex;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class LinkIndeciesAction extends Action {

	public ActionForward execute(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) {

		LinkService linkService = ServiceFactory.getLinkService();
		String linkId = request.getParameter("linkId");
		Link link = linkService.getLink(Long.valueOf(linkId));
		List<LinkIndex> linkIndices = linkService.getLinkIndicesForLink(Long.valueOf(linkId));

		for (LinkIndex linkIndex : linkIndices) {
			linkIndex.setName(linkService.getLinkIndexTranslation(
					linkIndex.getId(), TranslatedFieldType.NAME
			));
			linkIndex.setDescription(linkService.getLinkIndexTranslation(
					linkIndex.getId(), TranslatedFieldType.DESCRIPTION
			));
			// Every index gets the same Link instance loaded above, so all rows refer to the one
			// link read for this request.
			linkIndex.setLink(link);
		}

		request.setAttribute("linkName", link.getName());
		request.setAttribute("linkId", linkId);
		request.setAttribute("alIndecies", linkIndices);

		return mapping.findForward("showLinkIndecies");
	}

}
