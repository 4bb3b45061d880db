/*
 * Writes changed index values to a stored document and then re-renders the page the user came
 * from. The form supplies the document and class ids, a source marker and an encoded values
 * string. decodeIndexes turns that string into pairs of index id and value, which go to the file
 * behind the document through services taken from the Spring context. The outcome is stored as
 * message attributes on the request. Control then passes to the full-text search result action
 * when the source is "fts", and to the document-class search action otherwise.
 */
package com.talrarex.struts.action;

import com.talrarex.struts.form.DocumentForm;
import com.talrarex.struts.form.FullTextSearchForm;
import com.talrarex.util.Tools;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.SpringContext;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeDocumentAction extends Action {
	private static final Logger log = LoggerFactory.getLogger(ChangeDocumentAction.class);
	/**
	 * Both services are looked up once, when the class loads, and every instance shares them.
	 */
	private static FileService fileService = SpringContext.getBean(FileService.class);
	private static DocumentService documentService = SpringContext.getBean(DocumentService.class);
	
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		HttpSession session = request.getSession(false);
		DocumentForm documentForm = (DocumentForm)form;
		// These parses are outside the try block, so a missing or non-numeric id throws before any
		// message is set.
		Long documentId = Long.parseLong(documentForm.getDocumentId());
		Long documentClassId = Long.parseLong(documentForm.getDocclassId());
		String source = documentForm.getSource();
		String values = documentForm.getValues();

		boolean success = true;

		try {
			// A null or empty values string skips the update but is still reported as success.
			if (StringUtils.isNotEmpty(values)) {
				Map<Long,Object> indexes = decodeIndexes(values);
				if(indexes.size() > 0){
					long fileId = documentService.getDocument(documentId,documentClassId).getFile().getId();
					fileService.changeFileIndexes(fileId, indexes);
				}
			} 
		} catch (Exception ex) {
			// A failure in decoding, loading or saving is logged and shown as the error message,
			// and the forward below still happens.
			log.error(ex.getMessage(), ex);
			success = false;
		}
		
		// Dodawanie informacji dla uzytkownika na temat stanu akcji
		if (success) {
			request.setAttribute("auditSuccess", true);
			request.setAttribute("message", MessageHelper.getMessage("Dokument_zostal_zmieniony"));
			request.setAttribute("messageType", "success");
		} else {
			request.setAttribute("message", MessageHelper.getMessage("Nie_udalo_sie_zmienic_dokumentu"));
			request.setAttribute("messageType", "error");
		}

		if (source != null && source.compareTo("fts") == 0) {
			FullTextSearchResultAction fullTextSearchResultAction = new FullTextSearchResultAction();
			fullTextSearchResultAction.setSource(source);
			// When there is no session, the result action receives a null form.
			FullTextSearchForm form2 = session != null ? (FullTextSearchForm)session.getAttribute("fullTextSearchForm") : null;
			return fullTextSearchResultAction.execute(mapping, form2, request, response);
		} else {
			SearchDocClassesAction searchDocClassesAction = new SearchDocClassesAction();
			// The reused search action gets the same request, so the message attributes set above
			// reach its page.
			searchDocClassesAction.m_bInternalAction = true;
			searchDocClassesAction.m_bChangeDocumentAction = true;

			return searchDocClassesAction.execute(mapping, form, request, response);
		}
	}
	
	/**
	 * Splits on "%26" and "%3D", the URL-encoded forms of & and =, after Tools.decodeUTF8String.
	 * For example, "5%3Dabc%2612%3D" gives {5="abc", 12=""}. A trailing empty part is dropped by
	 * split, so a key with no value maps to "". For a duplicate id the later value wins. A
	 * non-numeric id throws NumberFormatException.
	 */
	private Map<Long,Object> decodeIndexes(String values) throws UnsupportedEncodingException {
		Map<Long,Object> indexes = new HashMap<Long,Object>();
		values = Tools.decodeUTF8String(values);
		String valueSets[] = values.split(URLEncoder.encode("&", "UTF-8"));
		for (int i=0; i<valueSets.length; i++) {
			String[] splittedValues = valueSets[i].split(URLEncoder.encode("=", "UTF-8"));
			if (splittedValues.length > 1) {
				// Text after a second "%3D" is discarded, so "5%3Da%3Db" stores only "a".
				indexes.put(Long.parseLong(splittedValues[0]), splittedValues[1]);
			}
			else {
				indexes.put(Long.parseLong(splittedValues[0]), "");
			}
		}
		
		return indexes;
	}
}
