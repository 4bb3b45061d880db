/*
 * Shows the metadata page of one archived file to a logged-in user. The Base64 fileId is decoded;
 * a missing document class id is looked up from the file. Access is granted if the user's document
 * search cache already holds the file, or else if Authorization allows it, with the optional
 * process "key". The document's index data is then loaded through a DocumentSearch limited to that
 * file and translated, its versions are read, and the view "showInformations" gets them. Each
 * failure forwards to "showMessage"; no logged-in session forwards to "disconnect".
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.IndexTable;
import com.talrarex.database.files.DocumentSearch;
import com.talrarex.database.files.ExtendedDocumentData;
import com.talrarex.database.files.FileVersions;
import com.talrarex.database.files.FileVersionsAccess;
import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.struts.form.VariableListForm;
import com.talrarex.util.Authorization;
import com.talrarex.util.IndexData;
import com.talrarex.util.Tools;
import com.valdador.pwfl.archive.DocumentSearchCache;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.context.i18n.LocaleContextHolder;

public class ShowDocumentInformationAction extends Action {

    public static Logger log = Logger.getLogger(ShowDocumentInformationAction.class);

    public ActionForward execute(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response) throws Exception {

        log.info("*********************ShowDocumentInformationAction******************");

        I18N oMessage = new I18N(request);

        HttpSession session = request.getSession(false);
        String userName = session != null ? (String) session.getAttribute("username") : null;
        if (session != null && userName != null) {
            String encodedFileId = request.getParameter("fileId");
            String docClassId = request.getParameter("docClassId");
            if (Tools.isNullOrEmpty(encodedFileId)) {
                log.info("Brak parametru fileId");
                request.setAttribute("message", oMessage.getString("Dokument_nie_istnieje") + "!");
                return mapping.findForward("showMessage");
            }
            String fileId = Tools.decodeStringBase64(encodedFileId);
            // A fileId that cannot be decoded is reported in the same way as a missing document.
            if (fileId == null) {
                log.warn("Błąd podczas dekodowania fileId");
                request.setAttribute("message", oMessage.getString("Dokument_nie_istnieje") + "!");
                return mapping.findForward("showMessage");
            }
            if (Tools.isNullOrEmpty(docClassId)) {
                DBManagement dbm = new DBManagement();
                // new Long throws NumberFormatException if the decoded text is not a number, and
                // this exception is not caught here.
                DocClassTable docClass = dbm.getDocClassNameForFileId(new Long(fileId));
                docClassId = docClass.getId().toString();
            }

            String processRightKey = request.getParameter("key");
            // The || short-circuits: a file already cached for this user skips the Authorization
            // check entirely.
            Boolean hasRights = (SpringContext.getBean(DocumentSearchCache.class).containsFileIdForUser(userName,Long.parseLong(fileId))) || checkRightsToFile(userName, Long.parseLong(fileId), processRightKey);
            if (hasRights) {
                ExtendedDocumentData documentData = getExtDocumentDataForFileId(fileId, docClassId, userName);
                if (documentData == null) {
                    log.info("Nie znaleziono dokumentu dla pliku fileId: " + fileId);
                    request.setAttribute("message", oMessage.getString("Dokument_nie_istnieje") + "!");
                    return mapping.findForward("showMessage");
                }
                List<FileVersions> versions = getAllVersions(fileId);

                // A file with only one version gets no "versions" attribute, so the view shows no
                // version list.
                if (versions.size() > 1) {
                    request.setAttribute("versions", versions);
                }
                if (documentData.getAlIndecies().size() > 0) {
                    request.setAttribute("indices", documentData.getAlIndecies());
                }
                // The view builds document links by appending a file name to this prefix.
                String documentLinkTemplate = "ShowFile.do?fileName=";
                request.setAttribute("documentLinkTemplate", documentLinkTemplate);
                request.setAttribute("documentData", documentData);

                return mapping.findForward("showInformations");
            } else {
                log.info("Uzytkownik nie ma praw do podanego dokumentu - " + userName);
                request.setAttribute("message", oMessage.getString("Brak_uprawnien"));
                return mapping.findForward("showMessage");
            }

        } else {
            return mapping.findForward("disconnect");
        }
    }
    /**
     * Delegates to Authorization; processRightKey may be null when the request has no "key"
     * parameter.
     */
    private Boolean checkRightsToFile(String userName, Long fileId, String processRightKey) {
        return Authorization.hasRightsToReadFile(userName, fileId, processRightKey);
    }

    private List<FileVersions> getAllVersions(String fileId) {
        FileVersionsAccess fva = new FileVersionsAccess();
        return fva.getAllVersions(new Long(fileId));
    }

    /**
     * Public and static so that other code can load the same translated document data. The
     * restriction pins the search to a single file row; for fileId "42" it reads "pm_files.id=42".
     */
    public static ExtendedDocumentData getExtDocumentDataForFileId(String fileId, String docClassId, String userName) {
        String restriction =String.format("pm_files.id=%s", fileId);
        DocumentSearch docSearch = new DocumentSearch(userName, -651234L);
        ArrayList<IndexTable> indexes = DBManagement.GetAllIndecies(docClassId);
        // Slot 0 carries the document class id as a pseudo-variable named "DocClassId"; slots 1..n
        // hold one variable per index of the class, each marked "on" to be shown. A class with 3
        // indexes gives an array of length 4.
        VariableListForm[] indexesForm = new VariableListForm[indexes.size() + 1];
        indexesForm[0] = new VariableListForm();
        indexesForm[0].setVarName("DocClassId");
        indexesForm[0].setVarType("String");
        indexesForm[0].setVarValue(docClassId);
        for (int i = 0; i < indexes.size(); i++) {
            IndexTable index = indexes.get(i);
            VariableListForm var = new VariableListForm();
            var.setVarID(index.getId().toString());
            var.setVarName(index.getIndexName());
            var.setVarType(index.getIndexType());
            var.setVarShow("on");
            indexesForm[i + 1] = var;
        }
        docSearch.addIndexes(indexesForm);
        docSearch.addCustomRestriction(restriction);
        List<ExtendedDocumentData> docs = docSearch.list();
        // An empty result gives null, which the caller turns into the "Dokument_nie_istnieje"
        // message.
        if (docs.size() == 0) {
            log.info("Nie znaleziono pliku o podanym id: " + fileId);
            return null;
        }
        ExtendedDocumentData documentData = docs.get(0);
        translateDocumentData(documentData);
        return documentData;
    }

    /**
     * Changes the object in place, replacing the class name, the description and every index name
     * with their translations for the locale held by LocaleContextHolder for the current thread.
     */
    private static void translateDocumentData(ExtendedDocumentData documentData) {
        I18NCustom i18n = new I18NCustom(LocaleContextHolder.getLocale());
        documentData.setLDocClassName(i18n.getStringSilent(documentData.getLDocClassName()));
        documentData.setDescription(i18n.getStringSilent(documentData.getDescription()));
        for (IndexData indexData : documentData.getAlIndecies()) {
            indexData.setName(i18n.getStringSilent(indexData.getName()));
        }
    }
}
