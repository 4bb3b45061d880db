/*
 * Lists the connections of an archive link for display. getLinkConnections loads the connections
 * for the numeric linkId and overwrites the names of each connection's document class, document
 * class index and link index with their translated names. execute then loads the link itself and
 * hands its name, the id and the translated list to the showLinkConnections page.
 */
package com.talrarex.struts.action;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkConnection;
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

public class LinkConnectionsAction extends Action {

	public List<LinkConnection> getLinkConnections(HttpServletRequest request, String linkId) {
		DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
		LinkService linkService = ServiceFactory.getLinkService();

		// linkId must parse as a long: Long.valueOf throws NumberFormatException on null or
		// non-numeric text, so the request fails before any lookup.
		List<LinkConnection> linkConnections = linkService.getLinkConnectionsForLink(
				Long.valueOf(linkId),
				"link", "linkIndex",
				"documentClass", "documentClassIndex"
		);

		// Names are overwritten on the loaded objects themselves, so whatever each translation
		// call returns becomes the name the page shows.
		for (LinkConnection linkConnection : linkConnections) {
			DocumentClass documentClass = linkConnection.getDocumentClass();
			documentClass.setName(documentClassService.getDocumentClassTranslation(
					documentClass.getId(), TranslatedFieldType.NAME
			));

			DocumentClassIndex documentClassIndex = linkConnection.getDocumentClassIndex();
			documentClassIndex.setName(documentClassService.getDocumentClassIndexTranslation(
					documentClassIndex.getId(), TranslatedFieldType.NAME
			));

			LinkIndex linkIndex = linkConnection.getLinkIndex();
			linkIndex.setName(linkService.getLinkIndexTranslation(
					linkIndex.getId(), TranslatedFieldType.NAME
			));

			linkConnection.setDocumentClass(documentClass);
			linkConnection.setDocumentClassIndex(documentClassIndex);
			linkConnection.setLinkIndex(linkIndex);
		}

		return linkConnections;
	}

	public ActionForward execute(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) {

		String linkId = request.getParameter("linkId");
		List<LinkConnection> alConnections = getLinkConnections(request, linkId);
		// The link is fetched separately only for its name, after the connection list has been
		// built from the same linkId.
		Link link = ServiceFactory.getLinkService().getLink(Long.valueOf(linkId));

		request.setAttribute("linkName", link.getName());
		request.setAttribute("linkId", linkId);
		request.setAttribute("alConnections", alConnections);

		return mapping.findForward("showLinkConnections");
	}

}
