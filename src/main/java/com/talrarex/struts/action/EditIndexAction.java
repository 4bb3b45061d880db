/*
 * Prepares the index edit page: after a login check, DeleteIndexAction.canBeDeleteOrEdit decides
 * whether editing is allowed. The index is loaded through DocumentClassIndexFinder, mapped to a
 * DTO, serialized to JSON with Jackson and escaped for JavaScript before being placed in the
 * request.
 */
package com.talrarex.struts.action;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.database.DBManagement;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassIndexFinder;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.support.DocumentClassIndexMapper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Edytuje wybrany indeks. <br>
 * 
 */
public class EditIndexAction extends Action {

	public static Logger log = Logger.getLogger(EditIndexAction.class);

	/**
	 * Both static fields are created once when the class loads, so the finder bean must already be
	 * available from SpringContext at that point.
	 */
	private static DocumentClassIndexFinder documentClassIndexFinder = SpringContext.getBean(DocumentClassIndexFinder.class);
	private static ObjectMapper mapper = new ObjectMapper();
	
	@Override
	@SneakyThrows
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		HttpSession session = request.getSession(false);
		if (session == null || session.getAttribute("username") == null) {
			// Unlike the other edit actions, a missing login forwards to welcome.
			return mapping.findForward("welcome");
		}

		/* Pobiernie z requesta id klasy dokumentu */
		String documentClassId = request.getParameter("docclassId");
		/* Pobieranie z requesta id indeksu */
		String indexId = request.getParameter("indexId");
		
		DBManagement dbm = new DBManagement();
		if (!DeleteIndexAction.canBeDeleteOrEdit(DeleteIndexAction.IndexActionType.EDIT, request, documentClassId, indexId, dbm)) {
			// canEdit is set only when editing is refused; when it is allowed the attribute is
			// absent.
			request.setAttribute("canEdit", false);
		}

		// Long.parseLong throws NumberFormatException when indexId is missing or not numeric.
		DocumentClassIndex documentClassIndex = documentClassIndexFinder.get(Long.parseLong(indexId));
		// This local mapper shadows the static ObjectMapper, which is why the next line qualifies
		// it with the class name.
		DocumentClassIndexMapper mapper = SpringContext.getBean(DocumentClassIndexMapper.class);
		
		String indexJsonDto = EditIndexAction.mapper.writeValueAsString(mapper.toDocumentClassIndexDto(documentClassIndex));
		 
		// Escaping lets the JSON be embedded inside a JavaScript string literal on the page.
		request.setAttribute("indexDto", StringEscapeUtils.escapeJavaScript(indexJsonDto));
		request.setAttribute("docclassId", documentClassId);
		return (mapping.findForward("showChangeIndex"));
	}

}
