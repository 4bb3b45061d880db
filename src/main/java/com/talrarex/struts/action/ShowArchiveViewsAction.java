/*
 * Opens the archive page for a user with PARTIAL or FULL archive rights, deciding which tabs to
 * show and which one opens first. Rights on document classes, links and releasing documents into
 * any document class are checked over one shared connection. The search tab depends on whether any
 * document class from DocClassesAction has indexing on. When m_bDefaultTab is set, the public
 * fields override the opening tab and, for release or search, add a message. The final tab also
 * picks the audit type recorded on the request.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.util.ServiceFactory;

import java.sql.Connection;
import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ShowArchiveViewsAction extends Action {
	public static Logger log = Logger.getLogger(ShowArchiveViewsAction.class);
	/**
	 * All four fields start at defaults that cause no override, and execute never sets them
	 * itself.
	 */
	public boolean m_bDefaultTab = false;
	public String m_sMessageType = "";
	public String m_sMessage = "";
	public String m_sDefaultTab = "";

	public ActionForward execute(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) {
		log.info("******************************ShowArchiveViewsAction********************");
		try {
			HttpSession session = request.getSession(false);

			if (session == null || session.getAttribute("username") == null) {
				return mapping.findForward("disconnect");
			}

			String sUserName = (String) session.getAttribute("username");
			String sActRight = RightTreeBuilder.builder()
					.system().archive().build();
			int rights = Authorization.checkRight(sActRight, sUserName, false, false);

			// Any lower right ends on "welcome" without setting any tab attributes.
			if (rights == Authorization.PARTIAL || rights == Authorization.FULL) {
				String sTab = request.getParameter("tab");
				DocumentClassService dcs = ServiceFactory.getDocumentClassService();
				Connection connection = null;
				String defaultTab = null;
				try {
					DBManagement dbm = new DBManagement();
					List<DocumentClass> alDocClasses = dcs.getAll();
					// One connection serves all the right checks below and is closed in finally,
					// even when a check throws.
					connection = dbm.ConnectToDB();
					int iRight = Authorization.CheckRight(RightTreeBuilder.builder()
							.system().archive().docClasses().build(), sUserName, false, connection);
					if (iRight == Authorization.FULL || iRight == Authorization.PARTIAL) {
						request.setAttribute("DocClasses", "true");
						// The first tab granted wins, in this order: docClasses, links, release,
						// search.
						defaultTab = "docClasses";
					}

					iRight = Authorization.CheckRight(RightTreeBuilder.builder()
							.system().archive().links().build(), sUserName, false, connection);
					if (iRight == Authorization.FULL || iRight == Authorization.PARTIAL) {
						request.setAttribute("Links", "true");
						defaultTab = defaultTab == null ? "links" : defaultTab;
					}

					request.setAttribute("Release", "false");
					// Rights on a single document class are enough to show the release tab, so the
					// loop stops at the first match.
					for (DocumentClass dc : alDocClasses) {
						log.info("ChechRight");
						iRight = Authorization.CheckRight(RightTreeBuilder.builder()
								.system().archive().docClasses().custom(dc.getId()).release().archive().build(),
								sUserName, false, connection);
						if (iRight == Authorization.FULL || iRight == Authorization.PARTIAL) {
							log.info("Sa uprawnienia do dodawania dokumentow.");
							request.setAttribute("Release", "true");
							defaultTab = defaultTab == null ? "release" : defaultTab;
							break;
						}
					}

				} finally {
					DBManagement.CloseConnection(connection);
				}

				DocClassesAction docClassesAction = new DocClassesAction();
				List<DocumentClass> all_docClassTable;
				try {
					all_docClassTable = docClassesAction.GetDocClasses(request, sUserName);
					// Search is "true" when any listed class has indexing on and "false" for a
					// null or empty list. It is left unset when classes exist but none indexes,
					// and a failed lookup sets it to "true".
					if (all_docClassTable != null && all_docClassTable.size() > 0) {
						for (int x = 0; x < all_docClassTable.size(); x++) {
							if (all_docClassTable.get(x) != null && all_docClassTable.get(x).isIndexing()) {
								request.setAttribute("Search", "true");
								defaultTab = defaultTab == null ? "search" : defaultTab;
								log.info("Sa uprawnienia do FTS.");
								break;
							}
						}
					} else {
						request.setAttribute("Search", "false");
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
					request.setAttribute("Search", "true");
				}

				request.setAttribute("defaultTab", defaultTab);

				// Overrides apply in order: first a tab parameter of "links", then the public
				// fields, so the fields win over the parameter.
				if (sTab != null && sTab.compareTo("links") == 0) {
					request.setAttribute("defaultTab", "links");
				}
				if (m_bDefaultTab) {
					if (m_sDefaultTab.compareTo("release") == 0) {
						request.setAttribute("defaultTab", "release");
						request.setAttribute("message", m_sMessage);
						request.setAttribute("messageType", m_sMessageType);

					} else if (m_sDefaultTab.compareTo("search") == 0) {
						request.setAttribute("defaultTab", "search");
						request.setAttribute("message", m_sMessage);
						request.setAttribute("messageType", m_sMessageType);
					} else {
						request.setAttribute("defaultTab", m_sDefaultTab);
					}
				}

				log.info("******************************ShowArchiveViewsAction ended********************");

				// The audit type follows the final tab: "links" gives AUDIT_OPEN_LINKS and
				// "docClasses" gives AUDIT_OPEN_DOCUMENT_CLASSES. Release, search or no tab give
				// AUDIT_OPEN_ARCHIVE.
				String finalDefaultTab = Objects.toString(request.getAttribute("defaultTab"), "");
				AuditTypes auditTypes = AuditTypes.AUDIT_OPEN_ARCHIVE;
				if (finalDefaultTab.equals("docClasses")) {
					auditTypes = AuditTypes.AUDIT_OPEN_DOCUMENT_CLASSES;
				} else if (finalDefaultTab.equals("links")) {
					auditTypes = AuditTypes.AUDIT_OPEN_LINKS;
				}
				AuditBuilder auditBuilder = AuditBuilder.getInstance()
						.type(auditTypes);
				request.setAttribute("audit", auditBuilder.buildSuccess());


				request.setAttribute("activeTab", "ShowArchiveViews.do");
				return mapping.findForward("showArchiveViews");
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		// This is reached when the archive rights are missing or any step threw.
		return mapping.findForward("welcome");

	}
}
