/*
 * Handles a Struts request that edits an existing document class. It loads the class with its
 * directory, records old-versus-new field values for the audit, then applies the form through
 * AddDocClassAction's prepareDocumentClass and validation. If validation passes, it saves the
 * class and forwards to the class list; otherwise it puts the directory list back on the request
 * and returns to the edit view. The audit parameters are built before prepareDocumentClass is
 * called, so the "old" side is read before that call can alter dc.
 */
package com.talrarex.struts.action;

import com.talrarex.struts.form.AddDocClassesForm;
import com.talrarex.util.UsersManagement;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ChangeDocClassAction extends Action
{
	public static Logger log = Logger.getLogger(ChangeDocClassAction.class);

	private static final Experimental experimental = SpringContext.getBean(Experimental.class);
	
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
    	// The audit type is fixed here and parameters are attached later; buildSuccess is only
    	// called on the saved path.
    	AuditBuilder builder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_UPDATE_DOCCLASS);
    	
    	AddDocClassesForm addDocClassesForm = (AddDocClassesForm) form;
        HttpSession session = request.getSession(false);
        String sUserName = (String) session.getAttribute("username");
        boolean validate;

        DocumentClassService dcs = ServiceFactory.getDocumentClassService();
        Long dcId = new Long(addDocClassesForm.getDocclassId());
        // Loading the "directory" association matters because buildAuditParameters reads
        // dc.getDirectory().getId().
        DocumentClass dc = dcs.get(dcId, new String[]{"directory"});
        AddDocClassAction adc = new AddDocClassAction();
        builder.params(buildAuditParameters(dc, addDocClassesForm));
        dc = adc.prepareDocumentClass(dc, addDocClassesForm);
        // The validation result alone picks which of the two forwards is returned.
        validate = adc.validation(request, dc, dcs);

        if (validate) {
            dcs.updateDocumentClass(dc);
            request.setAttribute("message", MessageHelper.getMessage("Klasa_dokumentow_zostala_pomyslnie_zmieniona")
                    + ".");
            request.setAttribute("messageType", "success");
            request.setAttribute("audit", builder.buildSuccess());
            // After saving, the list view needs alDocClasses and iPageSize, so both are reloaded
            // for the session's user.
            DocClassesAction docClassesAction = new DocClassesAction();
            List<DocumentClass> alDocClasses = docClassesAction.GetDocClasses(request, sUserName);
            int iPageSize = UsersManagement.getUserDefinedPageSize(sUserName);
            request.setAttribute("iPageSize", iPageSize);
            request.setAttribute("alDocClasses", alDocClasses);
            return mapping.findForward("showNewDocClasses");
        } else {
            // On a failed validation, alDirectories is reloaded before returning to
            // showChangeDocClass so the edit view has it again.
            ArchiveStorageService as = ServiceFactory.getArchiveStorageService();
            List<Directory> dirs = as.getAllDirectories();
            request.setAttribute("alDirectories", dirs);
            return mapping.findForward("showChangeDocClass");
        }
    }

	/**
	 * Builds an insertion-ordered map where each value pairs the stored value with the submitted
	 * one, joined by ";" or " > ", for example "Invoices;Bills" for docclassName.
	 */
	private Map<String, Object> buildAuditParameters(DocumentClass dc, AddDocClassesForm addDocClassesForm) {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("docclassId", dc.getId());
		params.put("docclassName", dc.getName() + ";" + addDocClassesForm.getDocclassName());
		String oldDocClassDescription = dc.getDescription() != null ? dc.getDescription() : "";
		params.put("docclassDescr", oldDocClassDescription + ";" + addDocClassesForm.getDocclassDescr());
		// Sizes are divided by 1024 before display, e.g. a stored 2048000 gives "2000"; a null
		// stored size or a form size of 0 shows as an empty side.
		String oldMaxFileSize = dc.getMaxFileSize() != null ? String.valueOf(dc.getMaxFileSize() / 1024) : "";
		String newMaxFileSize = addDocClassesForm.getMaxFileSize() != 0 ? String.valueOf(addDocClassesForm.getMaxFileSize() / 1024) : "";
		params.put("maxFileSize", oldMaxFileSize + " > " + newMaxFileSize);
		params.put("expireDocumentType", dc.getExpirationType() + ";" + addDocClassesForm.getExpireDocumentType());
		// Only the expiration key matching the submitted type gets "old > new", and the other two
		// are blanked. For "period", docclassExpiretion3 becomes dc.getExpiration() + " > " + the
		// third form value. A type matching none of the three adds none of these keys.
		if (addDocClassesForm.getExpireDocumentType().equalsIgnoreCase("dayCnt")) {
			params.put("docclassExpiretion", dc.getExpiration() + " > " + addDocClassesForm.getDocclassExpiretion());
			params.put("docclassExpiretion2", "");
			params.put("docclassExpiretion3", "");
		} else if (addDocClassesForm.getExpireDocumentType().equalsIgnoreCase("endDay")) {
			params.put("docclassExpiretion", "");
			params.put("docclassExpiretion2", dc.getExpiration() + " > " + addDocClassesForm.getDocclassExpiretion2());
			params.put("docclassExpiretion3", "");
		} else if (addDocClassesForm.getExpireDocumentType().equalsIgnoreCase("period")) {
			params.put("docclassExpiretion", "");
			params.put("docclassExpiretion2", "");
			params.put("docclassExpiretion3", dc.getExpiration() + " > " + addDocClassesForm.getDocclassExpiretion3());
		}
		params.put("directoryName", dc.getDirectory().getId() + " > " + addDocClassesForm.getDirectoryName());
		params.put("docclassEncoding", dc.isEncoding() + ";" + addDocClassesForm.getDocclassEncoding());
		params.put("docclassComperssing", dc.isCompressing() + ";" + addDocClassesForm.getDocclassComperssing());
		// An algorithm is only recorded on a side whose encoding flag is on; the form flag is a
		// string, so Boolean.valueOf treats only "true", in any case, as on.
		String oldCipherAlgorithm = (dc.getCipherAlgorithm() != null && dc.isEncoding()) ? dc.getCipherAlgorithm() : "";
		String newCipherAlgorithm = (addDocClassesForm.getCipherAlgorithm() != null
				&& Boolean.valueOf(addDocClassesForm.getDocclassEncoding())) ? addDocClassesForm.getCipherAlgorithm() : "";
		params.put("cipherAlgorithm", oldCipherAlgorithm + " > " + newCipherAlgorithm);
		// A key length of 0, or a blank or "0" form value, shows as empty, e.g. stored 0 and form
		// "256" give " > 256".
		String oldKeyLength = dc.getKeyLength() != 0 ? String.valueOf(dc.getKeyLength()) : "";
		String keyLength = !StringUtils.isBlank(addDocClassesForm.getKeyLenght()) && !addDocClassesForm.getKeyLenght().equals("0")
				? addDocClassesForm.getKeyLenght() : "";
		params.put("keyLenght", oldKeyLength + " > " + keyLength);
		params.put("logicalConnection", dc.getLogicalConnection() + " > " + addDocClassesForm.getLogicalConnection());
		params.put("docclassIndexing", dc.isIndexing() + ";" + addDocClassesForm.getDocclassIndexing());

		return params;
	}
}
