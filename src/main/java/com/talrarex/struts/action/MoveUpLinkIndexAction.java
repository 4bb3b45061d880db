/*
 * Moves one index of an archive link one place up in its display order by swapping order values
 * with the index just before it. It then reloads the link's indices with translated names and
 * descriptions and forwards them to the showNewLinkIndecies page. Requests without a session
 * holding a username go to disconnect.
 */
package com.talrarex.struts.action;

import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkIndex;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.SpringContext;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class MoveUpLinkIndexAction extends Action {

	public static Logger log = Logger.getLogger(MoveUpLinkIndexAction.class);

	public ActionForward execute(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) {

		log.info("******************************MoveUpIndexAction********************");

		HttpSession session = request.getSession(false);

		if (session != null && session.getAttribute("username") != null) {
			String linkId = request.getParameter("linkId");
			String indexId = request.getParameter("indexId");

			LinkService linkService = SpringContext.getBean(LinkService.class);

			LinkIndex indexToMoveUp = linkService.getLinkIndex(Long.valueOf(indexId), "link");
			Long orderUp = indexToMoveUp.getOrder();
			Link link = linkService.get(Long.valueOf(linkId));
			// nearest index placed before the one being moved up
			Optional<LinkIndex> indexToMoveDown = linkService.getLinkIndicesForLink(link.getId()).stream()
					.filter(linkIndex -> linkIndex.getOrder() < orderUp)
					.sorted(Comparator.comparing(LinkIndex::getOrder).reversed())
					.findFirst();

			// Example: with orders 1, 3 and 5, moving the index at 5 keeps 1 and 3, sorts them as
			// 3, 1 and picks 3, so the moved index gets 3 and the other gets 5. For the lowest
			// order nothing is found and nothing is saved.
			if (indexToMoveDown.isPresent()) {
				indexToMoveUp.setOrder(indexToMoveDown.get().getOrder());
				indexToMoveDown.get().setOrder(orderUp);

				// The loaded link is attached to the neighbour before saving it, since the
				// neighbour came from the link's index list rather than from getLinkIndex.
				indexToMoveDown.get().setLink(link);
				linkService.updateLinkIndex(indexToMoveDown.get());
				linkService.updateLinkIndex(indexToMoveUp);
			}

			// The indices are read again after the updates, so the forwarded list carries the
			// swapped orders.
			List<LinkIndex> linkIndices = linkService.getLinkIndicesForLink(Long.valueOf(linkId));

			for (LinkIndex linkIndex : linkIndices) {
				linkIndex.setName(linkService.getLinkIndexTranslation(
						linkIndex.getId(), TranslatedFieldType.NAME
				));
				linkIndex.setDescription(linkService.getLinkIndexTranslation(
						linkIndex.getId(), TranslatedFieldType.DESCRIPTION
				));
				linkIndex.setLink(link);
			}

			request.setAttribute("alIndecies", linkIndices);

			return mapping.findForward("showNewLinkIndecies");
		} else {
			return mapping.findForward("disconnect");
		}
	}

}
