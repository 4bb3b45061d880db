/*
 * Opens an archived document chosen by a search type ("link" or "docclass"), a target object, an
 * index and a value. Object and index names are first turned into ids when the ids are not given;
 * an unknown name forwards to "showFileMessage" with an error. The search then finds the first
 * matching file id, which is Base64-encoded and handed to a new ShowFileAction, whose forward is
 * returned. Errors during the search are turned into messages on "showFileMessage" instead of
 * being thrown.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.IndexTable;
import com.talrarex.util.DocumentData;
import com.talrarex.util.Tools;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkConnection;
import com.valdador.pwfl.archive.LinkIndex;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.SpringContext;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShowDocumentFromArchiveAction extends Action {

    private static final Logger log = LoggerFactory.getLogger(ShowDocumentFromArchiveAction.class);

    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {

        String sSearchType = request.getParameter("type");
        String sSearchObject = request.getParameter("object");
        String sSearchIndexId = request.getParameter("index");
        String sSearchObjectValue = request.getParameter("value");
        LinkService linkService = SpringContext.getBean(LinkService.class);

        // One DBManagement instance serves the name-to-id lookups and is passed on to the search
        // helper.
        DBManagement dbm = new DBManagement();

        // Names are consulted only when the id parameter is absent; the type is compared
        // case-insensitively, so "LINK" and "DocClass" also match. Any other type leaves the
        // object id null.
        if (sSearchObject == null) {
            String sSearchObjectName = request.getParameter("objectName");

            if (!Tools.isNullOrEmpty(sSearchType) && sSearchType.compareToIgnoreCase("link") == 0) {
                Link link = linkService.getByName(sSearchObjectName);
                if (link == null) {
                    log.error("Document set [{}] does not exist. Cannot show document.", sSearchObjectName);
                    request.setAttribute("message", MessageHelper.getMessage("Klasa_dokumentu_nie_istnieje") + "!");
                    request.setAttribute("messageType", "error");
                    return mapping.findForward("showFileMessage");
                }
                sSearchObject = link.getId().toString();
            }
            if (StringUtils.isNotBlank(sSearchType) && sSearchType.compareToIgnoreCase("docclass") == 0) {
                DocClassTable docclass = dbm.getDocClassByName(sSearchObjectName);
                if (docclass == null) {
                    log.error("Document class [{}] does not exist. Cannot show document.", sSearchObjectName);
                    request.setAttribute("message", MessageHelper.getMessage("Klasa_dokumentu_nie_istnieje") + "!");
                    request.setAttribute("messageType", "error");
                    return mapping.findForward("showFileMessage");
                }
                sSearchObject = docclass.getId().toString();
            }
        }

        // This step needs the object id from the step above, because index names are looked up
        // inside that link or document class.
        if (sSearchIndexId == null) {
            String sSearchObjectName = request.getParameter("indexName");
            if (StringUtils.isNotBlank(sSearchType) && sSearchType.compareToIgnoreCase("link") == 0) {
                Optional<LinkIndex> linkIndex = linkService.getLinkIndexByName(Long.valueOf(sSearchObject), sSearchObjectName);

                // An unknown link index name is not reported here; the index id stays null,
                // Long.valueOf(null) in the search below throws NumberFormatException, and the
                // generic handler shows the search-error message.
                if (linkIndex.isPresent()) {
                    sSearchIndexId = linkIndex.get().getId().toString();
                }
            }
            if (!Tools.isNullOrEmpty(sSearchType) && sSearchType.compareToIgnoreCase("docclass") == 0) {
                IndexTable index = dbm.getIndexByNameInDocClass(sSearchObject, sSearchObjectName);
                if (index == null) {
                    log.error("Index [{}] does not exist in document class [{}]. Cannot show document.", sSearchObjectName, sSearchObject);
                    request.setAttribute("message", MessageHelper.getMessage("Blad_podczas_wyszukiwania") + "!");
                    request.setAttribute("messageType", "error");
                    return mapping.findForward("showFileMessage");
                }
                sSearchIndexId = index.getId().toString();
            }
        }

        try {
            String sFileId = "";
            // A link index may connect to several document class indexes. Each connection is
            // searched with the same value, in the order the service returns them, and the loop
            // stops at the first non-empty file id. For example, with connections to classes 5 and
            // 9, a hit in class 5 skips class 9.
            if (StringUtils.isNotBlank(sSearchType) && sSearchType.compareToIgnoreCase("link") == 0) {
                LinkIndex linkIndex = linkService.getLinkIndex(Long.valueOf(sSearchIndexId));
                if (linkIndex != null) {
                    List<LinkConnection> linkConnections = linkService.getLinkConnectionsForLinkIndex(Long.valueOf(sSearchIndexId), "documentClass", "documentClassIndex");
                    for (LinkConnection linkConnection : linkConnections) {
                        Long docClassId = linkConnection.getDocumentClass().getId();
                        Long indexId = linkConnection.getDocumentClassIndex().getId();
                        HashMap<IndexTable, String> hmIndecies = new HashMap<IndexTable, String>();
                        IndexTable index = DBManagement.getIndex(indexId.toString());
                        log.info("sSearchObjectValue :" + sSearchObjectValue);
                        hmIndecies.put(index, sSearchObjectValue);
                        sFileId = this.getFirstDocumentByDocClassAndIndecies(dbm, docClassId.toString(), hmIndecies);
                        if (!Tools.isNullOrEmpty(sFileId)) {
                            break;
                        }
                    }
                }

            }

            if (StringUtils.isNotBlank(sSearchType) && sSearchType.compareToIgnoreCase("docclass") == 0) {
                String sDocClassId = sSearchObject;
                log.info("sSearchObjectValue :" + sSearchObjectValue);
                HashMap<IndexTable, String> hmIndecies = new HashMap<IndexTable, String>();
                IndexTable index = DBManagement.getIndex(sSearchIndexId);
                log.info("sSearchObjectValue :" + sSearchObjectValue);
                hmIndecies.put(index, sSearchObjectValue);
                hmIndecies.put(index, sSearchObjectValue);
                sFileId = this.getFirstDocumentByDocClassAndIndecies(dbm, sDocClassId, hmIndecies);
            }
            // sFileId stays "" when nothing matched or the type was neither link nor docclass; it
            // is still encoded and passed on, so ShowFileAction decides what an empty id shows.
            // The id is set on a fresh instance's field, not on the request.
            ShowFileAction fileAction = new ShowFileAction();
            fileAction.m_sFileId = Tools.encodeStringBase64(sFileId);
            return fileAction.execute(mapping, form, request, response);
        } catch (NullPointerException e) {
            String message = MessageHelper.getMessage("Dokument_o_indeksach_nie_istnieje") + ", '" + sSearchIndexId + "=" + sSearchObjectValue + "'!";
            log.warn(message);
            request.setAttribute("message", message);
            request.setAttribute("messageType", "error");
            return mapping.findForward("showFileMessage");
        } catch (Exception e) {
            log.error("Blad podczas wyszukiwania {}" + e.getMessage());
            request.setAttribute("message", MessageHelper.getMessage("Blad_podczas_wyszukiwania") + "!");
            request.setAttribute("messageType", "error");
            return mapping.findForward("showFileMessage");
        }
    }

    /**
     * Returns the file id of the first document found for the class and index values, or "" when
     * the result is null or empty or its file id is null, so callers can test the result with
     * isNullOrEmpty alone.
     */
    private String getFirstDocumentByDocClassAndIndecies(DBManagement dbm, String docClassId, HashMap<IndexTable, String> hmIndecies) {
        List documents = DBManagement.SearchDocClass(hmIndecies, docClassId, "", "", "", 1 , 0, 0, 0, 0L);
        if(CollectionUtils.isEmpty(documents)) {
            log.info("Brak dokument\u00f3w dla klasy dokument\u00f3w :"+docClassId);
            return "";
        }
        DocumentData documentData = (DocumentData) documents.get(0);
        return Objects.toString(documentData.getLFileId(), "");
    }

}
