/*
 * Deletes an archived document's file when the user has delete rights on its document class, then
 * redisplays either full-text search results or the document class search. The fileId parameter is
 * used both to look up the document and as the file to delete. With rights, the entry is first
 * removed from the class's Lucene index, the file is deleted, and then the class's
 * delete-from-archive actions run; failures in those actions are only logged. Without rights, an
 * error message and a false audit flag are set.
 */
package com.talrarex.struts.action;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.struts.form.FullTextSearchForm;
import com.talrarex.util.Authorization;
import com.talrarex.util.FullTextSearch.IndexFiles;
import com.talrarex.util.documents.DocumentEventTypes;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.CoreServiceFactory;
import com.valdador.pwfl.util.ServiceFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeleteDocumentAction extends Action
{
	public static Logger log = Logger.getLogger(DeleteDocumentAction.class);
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		
		log.info("******************************DeleteDocumentAction********************");
		HttpSession session = request.getSession(false);
		
		String sFileId = request.getParameter("fileId");
		// A missing or non-numeric fileId throws NumberFormatException out of execute.
		Long fileId = new Long(sFileId).longValue();
		// Created up front because it serves both the denied path and the non-fts success path.
		SearchDocClassesAction searchDocClassesAction = new SearchDocClassesAction();
		
		// Tworzenie kodu prawa dostępu do archiwum
		DocumentService ds = ServiceFactory.getDocumentService();
		// The document's class id determines the right path checked below.
		WfDocument doc = ds.getDocument(fileId);
		final String docClassId = String.valueOf(doc.getDocumentClassId());
		final String userName = (String) session.getAttribute("username");
		// The right path is system, archive, docClasses, the class id, then delete; only the FULL
		// level allows deletion.
		String rightLevel = RightTreeBuilder.builder().system().archive().docClasses().custom(docClassId).delete().build();
		int rights = Authorization.checkRight(rightLevel, userName, false, false);
		
		if (rights == Authorization.FULL)
		{
			// The index entry, stored under the class's index path and keyed by the fileId string,
			// is removed before the file itself is deleted.
			deleteDocumentFromLuceneIndex(sFileId, doc.getDocumentClassId());
			
			FileService fs = ServiceFactory.getFileService();
			fs.deleteFile(fileId);
			// The archive actions receive the document loaded before the deletion; if they fail,
			// success is still reported.
			try 
			{
				DocumentClassActionService dcActionService = CoreServiceFactory.getDocumentClassActionService();
				dcActionService.executeArchiveActions(doc, DocumentEventTypes.DELETE_DOCUMENT_FROM_ARCHIVE);
			}
			catch(Exception e)
			{
				log.error("Błąd podczas wykonwyania akcji usunięcia dokumentu z archiwum");
				log.error(e.getMessage(),e);
			}
			request.setAttribute("auditSuccess", true);
			request.setAttribute("message", MessageHelper.getMessage("Dokument")+" "+MessageHelper.getMessage("zostal_pomyslnie_usuniety"));
			request.setAttribute("messageType", "success");	
			
			String source = request.getParameter("source");
			// Matches "fts" exactly, including case, and reruns the search stored in the session's
			// fullTextSearchForm.
			if(source != null && source.compareTo("fts")==0)
			{
				FullTextSearchResultAction fullTextSearchResultAction = new FullTextSearchResultAction();
				fullTextSearchResultAction.setSource(source);
				FullTextSearchForm searchForm = (FullTextSearchForm) session.getAttribute("fullTextSearchForm");
				return fullTextSearchResultAction.execute(mapping, searchForm, request, response);
			}
		}
		else
		{
			request.setAttribute("auditSuccess", false);
			request.setAttribute("message", MessageHelper.getMessage("Brak_uprawnien_aby_usunac_dokument"));
			request.setAttribute("messageType", "error");			
			log.info("Nie można usunąć dokumenty z powodu braku uprawnień użytkownika");
		}
		// Reached after a denial, or on success when source is absent or not "fts".
		return searchDocClassesAction.execute(mapping, form, request, response);
	}
	
	/**
	 * Looks up the document class by id to find its index path.
	 */
	private void deleteDocumentFromLuceneIndex(String fileId, long documentClassId) 
    {
    	DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
		DocumentClass documentClass = documentClassService.get(documentClassId);
		IndexFiles.deleteFile(documentClass.getIndexPath(), fileId);
    }
}
