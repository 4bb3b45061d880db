/*
 * Rebuilds a logged-in user's document search from session state and sends every matching document
 * as one merged PDF download. The criteria come from the submitted form, and a form bean saved in
 * the session replaces them when present. The sort column and order come from two session Integers
 * that default to 0. The resulting file ids go to DocsMerger in list order, and the merge writes
 * straight to the response stream.
 */
package com.talrarex.struts.action;

import com.talrarex.database.files.DocumentSearch;
import com.talrarex.database.files.ExtendedDocumentData;
import com.talrarex.util.DocsMerger.DocsMerger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/**
 * Laczy wyszukane dokumenty w jeden plik PDF i wysyla go jako zalacznik.
 */
public class PrintSearchedDocumentsAction extends Action
{

	public static Logger log = Logger.getLogger(PrintSearchedDocumentsAction.class);

	public ActionForward execute(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
	{
		log.info("******************************PrintSearchedDocumentsAction********************");

		HttpSession session = request.getSession(false);
		// Only logged-in users may export. A missing session or username sends the request to
		// "welcome".
		if (session != null && session.getAttribute("username") != null) {

			String sUserName = (String) session.getAttribute("username");

			DynaActionForm searchVariableForm = (DynaActionForm) form;
			// The saved search bean wins over the submitted form, so the export matches the search
			// last stored in the session. The cast fails if the attribute holds another type.
			DynaActionForm searchVariableForm1 = (DynaActionForm) session.getAttribute("searchBeanDocClass");
			if (searchVariableForm1 != null) {
				searchVariableForm = searchVariableForm1;
			}

			int iSortColumnNr = 0;
			// Each session value must be an Integer when present. A missing value leaves the
			// default 0, and the 0/0 pair triggers the version sort below.
			if (session.getAttribute("searchDocClassSortColumn") != null) {
				iSortColumnNr = ((Integer) session.getAttribute("searchDocClassSortColumn")).intValue();
			}
			int iSortOrderType = 0;
			if (session.getAttribute("searchDocClassSortOrder") != null) {
				iSortOrderType = ((Integer) session.getAttribute("searchDocClassSortOrder")).intValue();
			}

			log.info("iSortOrderType" + iSortOrderType + ", iSortColumnNr" + iSortColumnNr);

			List<String[]> additionalCols = new ArrayList<String[]>();

			DocumentSearch documentSearch = DocumentSearch.buildFromDynaForm(searchVariableForm, sUserName, 0, iSortOrderType, iSortColumnNr, 0, 0, false, additionalCols);

			documentSearch.addOrder(0, String.format("%s.id", documentSearch.getIndexesTableName()));

			documentSearch.addOrder(0, "pm_files.file_date");
			documentSearch.addOrder(0, "pm_file_versions.version");
			List<ExtendedDocumentData> documentList = documentSearch.list();

			// When both sort settings are still 0, the whole list is re-sorted by file version
			// alone. Collections.sort is stable, so documents with equal versions keep the order
			// the query returned.
			if (iSortOrderType == 0 && iSortColumnNr == 0) {
				Collections.sort(documentList, new Comparator<ExtendedDocumentData>() {

					@Override
					public int compare(ExtendedDocumentData o1, ExtendedDocumentData o2) {
						return o1.getFileVersions().getVersion().compareTo(o2.getFileVersions().getVersion());
					}
				});
			}

			// Only file ids reach the merger, so the page order of the PDF follows the order of
			// this list.
			List<Long> filesToConvert = new ArrayList<Long>();
			for (ExtendedDocumentData document : documentList) {
				filesToConvert.add(document.getLFileId());
			}

			try {
			    // Headers are set before the merge writes to the stream. On an IOException an error
			    // status is sent if the response is not yet committed; otherwise part of the PDF may
			    // already have been sent.
			    response.setContentType("application/pdf");
			    response.setHeader("Content-Disposition", "attachment; filename=\"Documents.pdf\"");
			    DocsMerger.merge(filesToConvert,response.getOutputStream());
			} catch(IOException e)
			{
			    log.error("Wystąpił błąd podczas łączenia dokumentów", e);
			    if (!response.isCommitted()) {
			        try {
			            response.reset();
			            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			        } catch(IOException e2) {
			            log.error("Wystąpił błąd podczas wysyłania odpowiedzi", e2);
			        }
			    }
			}



			// Returning null tells Struts that the response has already been written, so no
			// forward is processed.
			return null;
		} else {
			//user nie jest zalogowany, przekieruj na stronę wejściową
			return mapping.findForward("welcome");
		}

	}
}
