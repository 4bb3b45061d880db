/*
 * Creates a new document class from an admin form. execute checks that the session user holds full
 * rights on the system admin node and builds a DocumentClass from the form through
 * prepareDocumentClass. It places the class after the highest existing order index and stores it
 * only when validation passes; validation writes its error message into the request. Whether the
 * class is saved or not, the document class list and the user's page size are reloaded, so the
 * same "showNewDocClasses" view shows the outcome. Users without full rights are sent to
 * "welcome".
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.struts.form.AddDocClassesForm;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;

import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.Cipher;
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

public class AddDocClassAction extends Action {

    private static final Logger log = LoggerFactory.getLogger(AddDocClassAction.class);

    private static UserSettingsService userSettingsService = SpringContext.getBean(UserSettingsService.class);

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        HttpSession session = request.getSession(false); //false - jesli nie istnieje, to ma si ei nie tworzyc
        String userName = (String) session.getAttribute("username");

        // Only Authorization.FULL lets the class be created; any lower right level falls through
        // to the log line and the "welcome" forward.
        int rights = Authorization.checkRight(RightTreeBuilder.builder().system().admin().build(), userName, false, false);

        if (rights == Authorization.FULL) {

            AddDocClassesForm addDocClassesForm = (AddDocClassesForm) form;

            DocumentClassService dcs = ServiceFactory.getDocumentClassService();
            DocumentClass dc = new DocumentClass();

            prepareDocumentClass(dc, addDocClassesForm);

            DBManagement dbm = new DBManagement();

            Long lMaxIdx = dbm.getMaxOrderDocClass();
            // With no classes yet the maximum is null, so -1 is used and the first class gets
            // order 0. With a maximum of 4, the new class gets 5.
            if (lMaxIdx == null) {
                lMaxIdx = new Long(-1);
            }
            dc.setOrderId(lMaxIdx + 1);

            // validation runs after the order id is set, so a failed check leaves nothing stored.
            boolean validate = validation(request, dc, dcs);

            if (validate) {
                dcs.createDocumentClass(dc);
                request.setAttribute("message", MessageHelper.getMessage("Klasa_dokumentow_zostala_pomyslnie_dodana") + ".");
                request.setAttribute("messageType", "success");
                request.setAttribute("auditSuccess", true);
                // The id is read after createDocumentClass, so the audit entry refers to the class
                // just stored.
                request.setAttribute("auditExtraParam", "docClassId=" + dc.getId());
                request.setAttribute("continueAdd", request.getParameter("continueAdd"));
            }

            // This runs for both outcomes, so a validation error message is shown together with
            // the current list.
            DocClassesAction docClassesAction = new DocClassesAction();
            List<DocumentClass> alDocClasses = docClassesAction.GetDocClasses(request, userName);
            request.setAttribute("alDocClasses", alDocClasses);
            request.setAttribute("iPageSize", userSettingsService.getUserPageSize(userName));
            return mapping.findForward("showNewDocClasses");
        }
        log.info("Nie można dodać klasy dokumentu z powodu braku uprawnień");
        return mapping.findForward("welcome");
    }

    /**
     * Copies the form into dc and returns the same object. The expiration type picks which of
     * three form fields holds the expiration: "dayCnt" takes the first, "endDay" the second and
     * "period" the third, compared ignoring case. Any other type leaves the expiration empty.
     */
    public DocumentClass prepareDocumentClass(DocumentClass dc, AddDocClassesForm addDocClassesForm) {
        String sExpiretionDate = "";

        if (addDocClassesForm.getExpireDocumentType().compareToIgnoreCase("dayCnt") == 0) {
            sExpiretionDate = addDocClassesForm.getDocclassExpiretion();
        }
        if (addDocClassesForm.getExpireDocumentType().compareToIgnoreCase("endDay") == 0) {
            sExpiretionDate = addDocClassesForm.getDocclassExpiretion2();
        }
        if (addDocClassesForm.getExpireDocumentType().compareToIgnoreCase("period") == 0) {
            sExpiretionDate = addDocClassesForm.getDocclassExpiretion3();
        }

        ArchiveStorageService as = ServiceFactory.getArchiveStorageService();
        String dirName = addDocClassesForm.getDirectoryName();

        // A blank directory name leaves the directory unset, which validation later rejects.
        // Otherwise the value is parsed as a numeric directory id and looked up.
        if (StringUtils.isNotBlank(dirName)) {
            Long dirId = new Long(dirName);
            Directory dir = as.getDirectory(dirId);

            dc.setDirectory(dir);
        }
        dc.setName(addDocClassesForm.getDocclassName());
        dc.setDescription(addDocClassesForm.getDocclassDescr());
        // A positive size is multiplied by 1024, so 10 becomes 10240. Zero or a negative value
        // stores null.
        if (addDocClassesForm.getMaxFileSize() > 0) {
            dc.setMaxFileSize(addDocClassesForm.getMaxFileSize() * 1024);
        } else {
            dc.setMaxFileSize(null);
        }
        dc.setExpiration(sExpiretionDate);
        dc.setExpirationType(addDocClassesForm.getExpireDocumentType());
        // Boolean.valueOf is true only for "true" ignoring case, so any other value, including
        // null, turns the flag off.
        boolean encoding = Boolean.valueOf(addDocClassesForm.getDocclassEncoding());
        dc.setEncoding(encoding);
        boolean compressing = Boolean.valueOf(addDocClassesForm.getDocclassComperssing());
        dc.setCompressing(compressing);
        // Cipher settings are kept only when encoding is on. Otherwise the algorithm is blank and
        // the key length is 0, and validation skips the key check.
        if (encoding) {
            dc.setCipherAlgorithm(addDocClassesForm.getCipherAlgorithm());
            dc.setKeyLength(new Long(addDocClassesForm.getKeyLenght()));
        } else {
            dc.setCipherAlgorithm("");
            dc.setKeyLength(new Long("0"));
        }
        // Indexing is set only for the exact string "true", unlike the case-insensitive encoding
        // and compression flags above.
        dc.setIndexing("true".equals(addDocClassesForm.getDocclassIndexing()));

        String logicalConnection = addDocClassesForm.getLogicalConnection();
        // An empty value (null or "") falls back to the class default; a whitespace-only value is
        // kept as is.
        if (StringUtils.isEmpty(logicalConnection)) {
            logicalConnection = DocumentClass.DEFAULT_LOGICAL_CONNECTION;
        }
        dc.setLogicalConnection(logicalConnection);

        return dc;
    }

    /**
     * Checks the name, the directory, the key length and name uniqueness in that order, stopping
     * at the first failure. Each failure puts a localized message and the "error" type into the
     * request and returns false; true means dc can be stored.
     */
    public boolean validation(HttpServletRequest request, DocumentClass dc, DocumentClassService dcs) {
        // walidacja nazwy
        if (StringUtils.isBlank(dc.getName())) {
            request.setAttribute("message", MessageHelper.getMessage("Prosze_podac_nazwe_dla_klasy_dokumentow") + ".");
            request.setAttribute("messageType", "error");
            return false;
        }

        // walidacja katalogu klasy dokumentow
        if (dc.getDirectory() == null) {
            request.setAttribute("message", MessageHelper.getMessage("Prosze_wybrac_katalog_dla_klasy_dokumentow") + ".");
            request.setAttribute("messageType", "error");
            return false;
        }

        // walidacja dlugosci klucza
        if (dc.isEncoding()) {
            try {
                // Cipher.getMaxAllowedKeyLength gives the largest key length the installed JCE
                // policy allows for the algorithm; a longer key is refused with that limit in the
                // message.
                Long maxKeySize = new Long(Cipher.getMaxAllowedKeyLength(dc.getCipherAlgorithm()));
                if (dc.getKeyLength() > maxKeySize) {
                    log.error("Polityka prywatności zezwala na klucz o maksymalnej wartości " + maxKeySize + "bit dla algorytmu "
                            + dc.getCipherAlgorithm());
                    request.setAttribute("message", MessageHelper.getMessage("Polityka_prywatnosci_zezwala_na_klucz_o_maksymalnej_wartosci")
                            + " " + maxKeySize + " bit. " + MessageHelper.getMessage(
                            "Skontaktuj_sie_z_producentem_systemu_w_celu_uzyskania_szczegolowych_informacji") + ".");
                    request.setAttribute("messageType", "error");
                    return false;
                }
            } catch (NoSuchAlgorithmException e) {
                request.setAttribute("message", MessageHelper.getMessage("Wybrany_algorytm_jest_nieprawidlowy") + ".");
                request.setAttribute("messageType", "error");
                log.error(e.getMessage(), e);
                return false;
            }
        }

        // walidacja czy klasa dokumentow o podanej nazwie nie istnieje
        DocumentClass existing = dcs.getDocumentClass(dc.getName());
        // Another class with the same name and a different id counts as a duplicate; the same id
        // means dc itself was found.
        if (existing != null && !existing.getId().equals(dc.getId())) {
            request.setAttribute("message", MessageHelper.getMessage("Klasa_dokumentow_o_podanej_nazwie_juz_istnieje") + ".");
            request.setAttribute("messageType", "error");
            return false;
        }

        return true;
    }
}
