/*
 * Prepares the search form for a link, whose connections point to document classes. It loads the
 * link with its connections and builds one checkbox per distinct connected class, disabled where
 * the user holds no right on that class. It then translates the link's indices and converts them
 * to DTOs. The checkbox list goes into the session, the rest into the request. Search is blocked
 * when no checkbox is enabled.
 */
package com.talrarex.struts.action;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkIndex;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.web.dto.archive.LinkIndexDto;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ShowIndexesForLinkSearchAction extends Action {
	public static Logger log = Logger.getLogger(ShowIndexesForLinkSearchAction.class);
	/**
	 * Public fallback id, used only when the request carries no linkId parameter.
	 */
	public String m_sLinkId = null;
	
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		log.info("******************************ShowIndexesForLinkSearchAction********************");
		HttpSession session = request.getSession(false);
		// getSession(false) creates no session; without one the user goes to the disconnect
		// forward.
		if (session == null) {
			return mapping.findForward("disconnect");
		}
		request.setAttribute("activeTab", "ShowArchiveViews.do");
		String username = (String) session.getAttribute("username");

		LinkService linkService = ServiceFactory.getLinkService();
		String linkId = request.getParameter("linkId");
		if (linkId == null && m_sLinkId != null) {
			linkId = m_sLinkId;
        }
		// The service is given the association paths connections and connections.documentClass,
		// which the next line walks on the returned link.
		Link link = linkService.getLink(Long.valueOf(linkId), "connections", "connections.documentClass");
		// Collecting into a Set drops duplicates, so two connections to the same class yield one
		// checkbox; the set has no defined order, so checkbox order is not fixed.
		Set<Long> documentClassIds = link.getConnections().stream().map(linkConnection -> linkConnection.getDocumentClass().getId()).collect(Collectors.toSet());
		List<DocClassCheckbox> checkboxes = getDocumentClasseCheckboxes(documentClassIds, username);

		// Counts usable checkboxes: three classes with rights on one gives 1, so search is
		// allowed; no connections or no rights gives 0 and sets preventSearch.
		int enabledCheckboxes = 0;
		for (DocClassCheckbox checkbox : checkboxes) {
			if (!checkbox.isDisabled()) {
				enabledCheckboxes++;
			}
		}

		List<LinkIndex> linkIndices = linkService.getLinkIndicesForLink(Long.valueOf(linkId));
		// Translations and the back-reference to the loaded link are set before the DTO mapping
		// below, so LinkIndexDto.from sees the translated name and description.
		for (LinkIndex linkIndex : linkIndices) {
			linkIndex.setName(linkService.getLinkIndexTranslation(linkIndex.getId(), TranslatedFieldType.NAME));
			linkIndex.setDescription(linkService.getLinkIndexTranslation(linkIndex.getId(), TranslatedFieldType.DESCRIPTION));
			linkIndex.setLink(link);
		}
		List<LinkIndexDto> linkIndexDtos = linkIndices.stream().map(LinkIndexDto::from).collect(Collectors.toList());

		request.setAttribute("preventSearch", enabledCheckboxes == 0);
		// Stored in the session rather than the request, so alDocClasses outlives this request and
		// is overwritten on each call.
		session.setAttribute("alDocClasses", checkboxes);
		request.setAttribute("indexFilters",linkIndexDtos);
		request.setAttribute("linkName",linkService.getLinkTranslation(link.getId(), TranslatedFieldType.NAME));
		request.setAttribute("linkId",linkId);

		return mapping.findForward("showIndexesForLinkSearch");
	}

	/**
	 * Opens one database connection that every right check in the loop shares, and closes it in
	 * finally whether the loop finishes or throws. Each class also gets its translated name set on
	 * the loaded object.
	 */
	private List<DocClassCheckbox> getDocumentClasseCheckboxes(Set<Long> documentClassIds, String username) {
		DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
		Connection connection = DBUtils.connectToDB();

		try {
			List<DocClassCheckbox> checkboxes = new ArrayList<>();
			for (Long id : documentClassIds) {
				DocumentClass docClass = documentClassService.get(id);
				docClass.setName(
						documentClassService.getDocumentClassTranslation(docClass.getId(), TranslatedFieldType.NAME));

				String path;
				try {
					// This path stops at the class itself, without a read segment.
					path = RightTreeBuilder.builder()
							.system()
							.archive()
							.docClasses()
							.custom(docClass.getId())
							.build();

					// A class counts as allowed for any result other than Authorization.NONE; the
					// checkbox stores the opposite as its disabled flag.
					boolean hasRights = Authorization.checkRight(connection, path, username, false, false) != Authorization.NONE;
					checkboxes.add(new DocClassCheckbox(docClass, !hasRights));
				} catch (SQLException e) {
					// One failed check aborts the whole list as an unchecked exception; the
					// finally block still closes the connection.
					throw new RuntimeException(e);
				}
			}
			return checkboxes;
		}
		finally {
			try {
				connection.close();
			}
			catch (SQLException e) {
				// A close failure is only logged, so it neither replaces the returned list nor
				// hides an exception already in flight.
				log.error("Cannot close database connection", e);
			}
		}

	}

	/**
	 * Pairs a document class with whether its checkbox is shown disabled; both values are fixed at
	 * construction.
	 */
	public static class DocClassCheckbox {
		private DocumentClass documentClass;
		private boolean disabled;

		public DocClassCheckbox(DocumentClass documentClass, boolean disabled) {
			this.documentClass = documentClass;
			this.disabled = disabled;
		}

		public DocumentClass getDocumentClass() {
			return documentClass;
		}

		public boolean isDisabled() {
			return disabled;
		}
	}
}
