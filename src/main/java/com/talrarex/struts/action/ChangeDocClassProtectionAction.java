/*
 * Replaces one user's or group's protection on a document class. After checking for a session and
 * admin status, it records the old and new values for the audit. It then deletes the subject's
 * rights under the class's right path and writes the rights from the form. Finally it either
 * stores a protection definition with the chosen condition connection or, when the right level is
 * "none", removes all the subject's protections for the class. Success or failure sets the message
 * and a built audit record. In every case the finally block reloads the class's protection list
 * and the source for the "showNewDocClassProtections" view.
 */
package com.talrarex.struts.action;

import com.talrarex.database.authorization.Right;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.database.authorization.RightsManager;
import com.talrarex.struts.form.ProtectionForm;
import com.talrarex.util.Authorization;
import com.talrarex.util.DocClassProtection;
import com.talrarex.util.DocClassProtectorUtils;
import com.valdador.pwfl.archive.DocumentClassProtection;
import com.valdador.pwfl.archive.DocumentClassProtectionPk;
import com.valdador.pwfl.archive.DocumentDetachProtectionTypes;
import com.valdador.pwfl.archive.DocumentProtectionService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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

public class ChangeDocClassProtectionAction extends Action {
	private static final Logger log = LoggerFactory.getLogger(ChangeDocClassProtectionAction.class);

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {

		log.info("******************************ChangeDocClassProtectionAction********************");
		HttpSession session = request.getSession(false);
		if (session == null || session.getAttribute("username") == null) {
			return mapping.findForward("disconnect");
		}
		// Non-admins go to the welcome page before any form data is read.
		if (!Authorization.checkIsUserAdmin((String) session.getAttribute("username"))) {
			return mapping.findForward("welcome");
		}

		// Typed here so that either buildSuccess or buildFailure can produce the audit record
		// below.
		AuditBuilder builder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_EDIT_DOC_CLASS_PROTECTION);

		ProtectionForm protectionForm = (ProtectionForm) form;

		ArrayList<DocClassProtection> alDocClassProtection = null;
		String docclassId = request.getParameter("docclassId");
		String protectionSource = request.getParameter("protectionSource");
		// A missing or empty source falls back to "standardProtection", and that value is also
		// used by the list reload in finally.
		if (StringUtils.isEmpty(protectionSource)) {
			protectionSource = "standardProtection";
		}

		try {

			// The localized message becomes the user-visible error through the catch below.
			if (StringUtils.isBlank(docclassId))
				throw new IllegalArgumentException(MessageHelper.getMessage("protection.docClassId.error"));

			String userId = protectionForm.getUserName();
			String isGroup = protectionForm.getIsGroup();
			// True only for "true" in any case; null or any other value means a single user rather
			// than a group.
			boolean bGroup = new Boolean(isGroup);
			Long dcId = Long.valueOf(docclassId);

			// Runs before any right is changed, so if it throws, the catch records a failure while
			// the existing rights are still untouched.
			AddDocClassProtectionAction.DocClassProtectionHelper.validate(protectionForm);

			// Must come before deleteRight because it reads the subject's current rights to fill
			// the "old" half of each audit value.
			builder.params(buildDocClassRightsParams(protectionForm, docclassId, userId, bGroup));

			Authorization.deleteRight(RightTreeBuilder.builder().system().archive().docClasses().custom(docclassId).build(), userId,
					bGroup);

			AddDocClassProtectionAction.DocClassProtectionHelper.addRight(protectionForm, docclassId, bGroup);
			// "none" removes the protections instead of defining one; a null right level throws
			// NullPointerException here, which the catch reports as a failure.
			if (!protectionForm.getRightLevel().equals("none"))
				AddDocClassProtectionAction.addDocumentClassProtectionDef(dcId, bGroup, protectionForm.getUserName(),
						protectionForm.getConditionsLogicalConnection());
			else
				AddDocClassProtectionAction.DocClassProtectionHelper.deleteAllDocClassProtections(protectionForm, docclassId, bGroup);

			String message = MessageHelper.getMessage("Pomyslnie_zmieniono_uprawnienia_do_klasy_dokumentow");
			request.setAttribute("messageType", "success");
			request.setAttribute("audit", builder.buildSuccess());
			request.setAttribute("message", message);
		} catch (Exception e) {
			request.setAttribute("audit", builder.buildFailure());
			request.setAttribute("messageType", "error");
			request.setAttribute("message", e.getMessage());
		} finally {
			alDocClassProtection = DocClassProtectorUtils.getUserRightList(request, docclassId, protectionSource);
			request.setAttribute("alDocClassProtection", alDocClassProtection);
			request.setAttribute("protectionSource", protectionSource);
		}

		return mapping.findForward("showNewDocClassProtections");
	}

	/**
	 * Collects audit parameters, most as "old;new" pairs. The old values come from the subject's
	 * current rights hierarchy under the class path and from any stored protection record. The
	 * condition connection is the exception, pairing its values with " > ". All reads run in one
	 * Hibernate transaction.
	 */
	private Map<String, Object> buildDocClassRightsParams(ProtectionForm protectionForm, String docclassId, String userId, boolean isGroup) {
		return TransactionWrapper.get().doInHibernateTransaction((session) -> {
			String level = RightTreeBuilder.builder().system().archive().docClasses().custom(docclassId).build();
			List<String> oldRightsLevels = RightsManager.getRightHierarchy(session, userId, isGroup, level).stream().map(Right::getLevel)
					.collect(Collectors.toList());

			Map<String, Object> params = new LinkedHashMap<String, Object>();
			params.put("docclassId", docclassId);
			params.put("userName", userId);

			// The strongest existing level wins in the order delete, modify, read, and none of
			// them gives an empty old value. For example, holding both ".modify" and ".read" gives
			// "modify;" followed by the new level.
			String oldRightLevel = "";
			if (oldRightsLevels.contains(level + ".delete")) {
				oldRightLevel = "delete";
			} else if (oldRightsLevels.contains(level + ".modify")) {
				oldRightLevel = "modify";
			} else if (oldRightsLevels.contains(level + ".read")) {
				oldRightLevel = "read";
			}
			params.put("rightLevel", oldRightLevel + ";" + protectionForm.getRightLevel());

			String release = level + ".release";
			String releaseArchive = release + ".archive";
			String releaseProcess = release + ".process";
			// Archive counts as allowed with an explicit ".release.archive", or with a plain
			// ".release" when ".release.process" is absent; process is the mirror case. For
			// example, holding only ".release" makes both true, while ".release" plus
			// ".release.process" makes archive false and process true.
			String oldAddDocumentInArchive = String
					.valueOf(oldRightsLevels.contains(releaseArchive) || oldRightsLevels.contains(release) && !oldRightsLevels.contains(releaseProcess));
			params.put("addDocumentInArchive", oldAddDocumentInArchive + ";" + protectionForm.getAddDocumentInArchive());
			String oldAddDocumentInProcess = String
					.valueOf(oldRightsLevels.contains(releaseProcess) || oldRightsLevels.contains(release) && !oldRightsLevels.contains(releaseArchive));
			params.put("addDocumentInProcess", oldAddDocumentInProcess + ";" + protectionForm.getAddDocumentInProcess());

			params.put("isGroup", protectionForm.getIsGroup());

			String oldPrintRight = String.valueOf(oldRightsLevels.contains(level + ".printing"));
			params.put("printingRight", oldPrintRight + ";" + protectionForm.getPrintingRight());

			String oldShowAllDocumentsRight = String.valueOf(oldRightsLevels.contains(level + ".tasks"));
			params.put("showAllDocumentsRight", oldShowAllDocumentsRight + ";" + protectionForm.getShowAllDocumentsRight());

			// Looks up the stored protection for this class and subject. With no record, the old
			// connection is an empty string, giving " > " followed by the new value.
			DocumentClassProtectionPk pk = new DocumentClassProtectionPk(Long.valueOf(docclassId), isGroup, userId);
			DocumentProtectionService documentProtectionService = SpringContext.getBean(DocumentProtectionService.class);
			DocumentClassProtection documentClassProtection = documentProtectionService.getDocumentClassProtection(pk);
			String oldConditionsLogicalConnection = "";
			if (documentClassProtection != null) {
				oldConditionsLogicalConnection = documentClassProtection.getLogicalConnection();
			}
			params.put("conditionsLogicalConnection", oldConditionsLogicalConnection + " > " + protectionForm.getConditionsLogicalConnection());
			
			String documentDetachAddedHere = level + "." + DocumentDetachProtectionTypes.ONLY_ADDED_HERE.getRightSubPath();
			String documentDetachAlways = level + "." + DocumentDetachProtectionTypes.ALWAYS.getRightSubPath();

			// Starts from the default type; the ONLY_ADDED_HERE sub-path is checked before ALWAYS,
			// so it wins when both are present.
			String oldDocumentDetach =  DocumentDetachProtectionTypes.DEFAULT.getType();
			if (oldRightsLevels.contains(documentDetachAddedHere)){
				oldDocumentDetach = DocumentDetachProtectionTypes.ONLY_ADDED_HERE.getType();
			} else if (oldRightsLevels.contains(documentDetachAlways)){
				oldDocumentDetach = DocumentDetachProtectionTypes.ALWAYS.getType();
			}
			params.put("documentDetach", oldDocumentDetach + ";" + protectionForm.getDocumentDetach());

			return params;
		});
	}
}
