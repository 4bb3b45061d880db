/*
 * Reads one document class association by its numeric id, serializes it to JSON as an upsert DTO
 * and forwards to the change-association page. The lookup, the mapping and the access to the
 * parent class all run inside one Hibernate transaction callback. Results leave that callback only
 * as request attributes. The finder, the DTO mapper and the JSON mapper are static and shared by
 * all requests.
 */
package com.talrarex.struts.action;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.administration.archive.DocumentClassAssociation;
import com.valdador.pwfl.administration.archive.DocumentClassAssociationFinder;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.support.DocumentClassAssociationMapper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Action responsible for redirecting to page that allows to edit class association.
 *
 */
public class EditClassAssociationAction extends Action {

    private static final Logger log = LoggerFactory.getLogger(EditClassAssociationAction.class);
    private static DocumentClassAssociationFinder documentClassAssociationFinder = FinderFactory.getDocumentClassesAssociationFinder();
    private static DocumentClassAssociationMapper documentClassAssociationMapper = SpringContext.getBean(DocumentClassAssociationMapper.class);
    private static ObjectMapper mapper = new ObjectMapper();

    @Override
    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response) {
        try {
            // A missing or non-numeric id makes Long.parseLong throw NumberFormatException inside
            // the transaction, and that exception propagates out of execute.
            String classAssociationId = request.getParameter("classAssociationId");
            TransactionWrapper.get().doInHibernateTransaction(session -> {
                DocumentClassAssociation documentClassAssociation = documentClassAssociationFinder.get(Long.parseLong(classAssociationId));
                String documentClassAssociationDto = "";
                // A serialization failure is logged and leaves the DTO as an empty string, so the
                // page still opens.
                try {
                    documentClassAssociationDto = mapper.writeValueAsString(documentClassAssociationMapper.toUpsertDocumentClassAssociationDto(documentClassAssociation));
                } catch (JsonProcessingException e) {
                    log.error("Wystąpił błąd podczas parsowania powiązania", e);
                }
                // escapeJavaScript backslash-escapes quotes and control characters, so the JSON
                // can be placed inside a JavaScript string literal.
                request.setAttribute("documentClassAssociationDto", StringEscapeUtils.escapeJavaScript(documentClassAssociationDto));
                // docclassId is the id of the association's parent class.
                request.setAttribute("docclassId", documentClassAssociation.getParentClass().getId());
            });
            return mapping.findForward("showChangeClassAssociation");
        } catch (Throwable ex) {
            throw ex;
        }
    }

}
