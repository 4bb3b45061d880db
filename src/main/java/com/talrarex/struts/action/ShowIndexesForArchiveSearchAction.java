/*
 * Serves the search form for one archive document class. It first requires a session holding a
 * username, then checks the user's read right on that class and stops early with an error forward
 * on denial or a database error. Only after the check does it load the class's index columns and
 * replace their names with translated ones. It then forwards with the class name, the index
 * filters, the class id and whether full-text search is offered.
 */
package com.talrarex.struts.action;

import com.talrarex.database.IndexTable;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.ServiceFactory;

import java.sql.SQLException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class  ShowIndexesForArchiveSearchAction  extends Action
{
	public static Logger log = org.apache.log4j.Logger.getLogger(ShowIndexesForArchiveSearchAction.class);
	public static Logger securityLog = Logger.getLogger("Security");
	/**
	 * Fallback class id, used only when the request has no docclassId parameter; it lives on the
	 * action instance, so every request this instance handles sees the same value.
	 */
	String m_sDocclassId = null;
	
	public ActionForward execute(ActionMapping mapping, ActionForm form,
		HttpServletRequest request, HttpServletResponse response)
	{
		log.info("******************************ShowIndexesForArchiveSearchAction********************");
		// getSession(false) never creates a session, so a visitor without one goes to the welcome
		// forward instead of getting an empty session.
		HttpSession session = request.getSession(false);
		// Set before the login check, so the archive views tab is marked active on every forward
		// this method returns, welcome included.
		request.setAttribute("activeTab","ShowArchiveViews.do");
        
		if ( (session == null) || (session.getAttribute("username") == null) )
		{
			return mapping.findForward("welcome");
		}

		String username = (String)session.getAttribute("username");
		I18N oMessage = new I18N(request);
		I18NCustom oMessageCustom = new I18NCustom(request);
		
        String docclassId = request.getParameter("docclassId");
        if (docclassId == null && m_sDocclassId != null) docclassId = m_sDocclassId;

		try {
            // The right path names read access to this specific class under system, archive and
            // document classes, with the class id as a custom segment.
            String path = RightTreeBuilder.builder()
                    .system()
                    .archive()
                    .docClasses()
                    .custom(docclassId)
                    .read()
                    .build();
            // Only a result of 0 lets the user through; any other value is logged to the security
            // log with user and path, then shown as no rights.
            int result = Authorization.checkRight(path, username, false, false);
            if (result != 0) {
                securityLog.warn("Próba dostępu do chronionej klasy dokumentów: użytkownik: "+username+" prawo: "+path);
                request.setAttribute("message", oMessage.getString("Brak_uprawnien"));
                return mapping.findForward("showErrorMessage");
            }
        } catch (SQLException sqlException) {
            // A database failure during the check is answered like a denial, with the same
            // message, but is logged to the ordinary log with its stack trace.
            log.error(sqlException.getLocalizedMessage(), sqlException);
            request.setAttribute("message", oMessage.getString("Brak_uprawnien"));
            return mapping.findForward("showErrorMessage");
        }

        IndeciesAction indeciesAction = new IndeciesAction();
        ArrayList<IndexTable> alIndecies = indeciesAction.GetIndecies(request, docclassId);

        DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
        
        // Each index name is replaced by its NAME translation, looked up by index id, before the
        // list is stored for the view.
        for (IndexTable itable : alIndecies) {
        	itable.setIndexName(documentClassService.getDocumentClassIndexTranslation(itable.getId(), TranslatedFieldType.NAME));
        }

        // Long.valueOf throws NumberFormatException for a non-numeric id, and this method does not
        // catch it.
        DocumentClass documentClass = documentClassService.get(Long.valueOf(docclassId));
        request.setAttribute("archiveName", documentClassService.getDocumentClassTranslation(Long.valueOf(docclassId), TranslatedFieldType.NAME));
        request.setAttribute("indexFilters",alIndecies);
        request.setAttribute("docclassId",docclassId);
        
        Boolean contentSearchEnabled = SystemProperties.getBoolean(DefinedSystemParameter.ARCHIVE_DOCUMENTCLASS_SEARCH_FULLTEXT_ENABLED);
        // Full-text search is offered only when both the system flag and the class's own indexing
        // are on; flag true with isIndexing false gives false.
        request.setAttribute("contentSearchEnabled", contentSearchEnabled && documentClass.isIndexing());
		return mapping.findForward("showIndeciesForDocClass");
	}
}
