/*
 * Fills the protection form for one user or group on one document class and forwards to the edit
 * view. Seven per-class rights are read from Authorization: four become boolean flags and
 * delete/modify/read collapse into one level string. The condition logical connection and the
 * conditional protection entries come through AddDocClassProtectionAction.DocClassProtectionHelper
 * and DocumentProtectionService. Each entry is localized and rendered before being exposed as
 * request attributes. An SQLException in the try block sends the user to
 * showNewDocClassProtections with an error message; otherwise the "internal" parameter chooses
 * between two views.
 */
package com.talrarex.struts.action;

import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.ProtectionForm;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.archive.DocumentProtection;
import com.valdador.pwfl.archive.DocumentProtectionService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.SpringContext;

import java.sql.SQLException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action edycji uprawnien do klas dokumentow dla danego uzytkownika.
 */
public class EditDocClassProtectionAction extends Action {

	public static Logger log = Logger.getLogger(EditDocClassProtectionAction.class);

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		log.info("******************************EditDocClassProtectionAction********************");
		
		

		ProtectionForm protectionForm = (ProtectionForm) form;

		/* pobiera z requesta id klasy dokumentu*/
		String docclassId = request.getParameter("docclassId");
		// Long.valueOf throws NumberFormatException when docclassId is missing or not numeric;
		// this runs before the try block and is not caught by the SQLException handler below.
		Long dcId = Long.valueOf(docclassId);
		/*pobiera z requesta dane o uzytkowniku*/
		String userId = request.getParameter("userName");
		String isGroup = request.getParameter("isGroup");
				
		// new Boolean(String) is true only for "true" in any letter case, so a missing or other
		// isGroup value means a single user.
		boolean bGroup = new Boolean(isGroup).booleanValue();

		// Right names are built as System.Archive.DocClasses.<id>.<suffix>, e.g. id 12 with delete
		// gives System.Archive.DocClasses.12.delete. The last two arguments are always opposite:
		// (true, false) for a group, (false, true) for a user.
		try {
			//sprawdzanie uprawnien danego uzytkownika do danej klasy dokumentu
			int iUserDeleteRights = Authorization.checkRight("System.Archive.DocClasses."
							+ docclassId + ".delete", userId, bGroup, !bGroup);
			int iUserModifyRights = Authorization.checkRight("System.Archive.DocClasses."
							+ docclassId + ".modify", userId, bGroup, !bGroup);
			int iUserReadRights = Authorization.checkRight("System.Archive.DocClasses."
							+ docclassId + ".read", userId, bGroup, !bGroup);
			
			int iUserReleaseArchiveRights = Authorization.checkRight("System.Archive.DocClasses."
							+ docclassId + ".release.archive", userId, bGroup, !bGroup);
			int iUserReleaseProcessRights = Authorization.checkRight("System.Archive.DocClasses."
							+ docclassId + ".release.process", userId, bGroup, !bGroup);
			int iUserPrintingRights = Authorization.checkRight("System.Archive.DocClasses."
							+ docclassId + ".printing", userId, bGroup, !bGroup);
			int iUserAllDocumentsRight = Authorization.checkRight("System.Archive.DocClasses."
							+ docclassId + ".tasks", userId, bGroup, !bGroup);
			
			/*sprawdzenie prawa do dodawania dokumentu do archiwum*/
			if (iUserReleaseArchiveRights == Authorization.PARTIAL || iUserReleaseArchiveRights == Authorization.FULL) 
			{
				// A right counts as granted when checkRight returns PARTIAL or FULL; any other
				// result leaves the flag false. The same test repeats for the flags below.
				protectionForm.setAddDocumentInArchive(true);
				
			} 
			else 
			{
				protectionForm.setAddDocumentInArchive(false);
			}
			
			/*sprawdzenie prawa do dodawania dokumentu do procesu*/
			if (iUserReleaseProcessRights == Authorization.PARTIAL || iUserReleaseProcessRights == Authorization.FULL) 
			{
				protectionForm.setAddDocumentInProcess(true);
				
			} 
			else 
			{
				protectionForm.setAddDocumentInProcess(false);
			}
			
			/*sprawdzenie prawa do drukowania*/
			if (iUserPrintingRights == Authorization.PARTIAL || iUserPrintingRights == Authorization.FULL) 
			{
				protectionForm.setPrintingRight(true);
				
			} 
			else 
			{
				protectionForm.setPrintingRight(false);
			}
			
			/*sprawdzenie prawa do podgladu wszystkich dokumentow*/
			if (iUserAllDocumentsRight == Authorization.PARTIAL || iUserAllDocumentsRight == Authorization.FULL) 
			{
				protectionForm.setShowAllDocumentsRight(true);
				
			} 
			else 
			{
				protectionForm.setShowAllDocumentsRight(false);
			}
			
			/*sprawdzenie najwyzszego poziomu uprawnien do danej klasy dokumentu*/
			if (iUserDeleteRights == Authorization.PARTIAL || iUserDeleteRights == Authorization.FULL) 
			{
				// Levels are tested from strongest to weakest and the first match wins: a user
				// holding both delete and read gets "delete", and one holding none of the three
				// gets "none".
				protectionForm.setRightLevel("delete");

			} 
			else if (iUserModifyRights == Authorization.PARTIAL || iUserModifyRights == Authorization.FULL) 
			{
				protectionForm.setRightLevel("modify");
			} 
			else if (iUserReadRights == Authorization.PARTIAL || iUserReadRights == Authorization.FULL) 
			{
				protectionForm.setRightLevel("read");
			} 
			else 
			{
				protectionForm.setRightLevel("none");
			}

			/*pobieranie logicznego polaczenia warunkow dla uzytkownika*/
			String conditionsLogicalConn = AddDocClassProtectionAction.DocClassProtectionHelper.getConditionsLogicalConn(dcId, bGroup, userId);

			/*Zapisanie do formatki zmiennych zawierajacych informacje na temat uzytkownika i jego uprawnien*/
			protectionForm.setUserName(userId);
			// The raw parameter string is stored, not the parsed boolean, so an absent isGroup
			// stays null in the form.
			protectionForm.setIsGroup(isGroup);
			protectionForm.setConditionsLogicalConnection(conditionsLogicalConn);
			// docclassId is parsed again here, and only the type of the returned detach right is
			// kept in the form.
			protectionForm.setDocumentDetach(Authorization.getDocumentDetachRight(Long.valueOf(docclassId), userId, bGroup, true).getType());
			
			/*Pobieranie warunkowych uprawnien danego uzytkownika lub grupy*/
			DocumentProtectionService dps = SpringContext.getBean(DocumentProtectionService.class);
			
			// Boolean.valueOf(String) applies the same case-insensitive "true" test, so this
			// equals bGroup.
			boolean bIsGroup = Boolean.valueOf(isGroup);
			List<DocumentProtection> lConditionalProtectionTables = 
					dps.getDocumentProtectionForUser(userId, bIsGroup, dcId) ;
			
			// Each entry is changed in place: its condition type key is replaced by the localized
			// message and its condition text is rebuilt by the shared helper, so the JSP receives
			// display-ready values.
			for (DocumentProtection docClassConditionProtectionTable : lConditionalProtectionTables) {
				docClassConditionProtectionTable.setConditionType(
						MessageHelper.getMessage(
								docClassConditionProtectionTable.getConditionType()));
				docClassConditionProtectionTable.setCondition(
						AddDocClassProtectionAction.DocClassProtectionHelper.buildCondition(
								docClassConditionProtectionTable));
			}
			
			/*przekazywanie potrzebnych wartosci na strony jsp*/
			request.setAttribute("docclassId", docclassId);
			request.setAttribute("userName", userId);
			request.setAttribute("isGroup", isGroup);
			request.setAttribute("lConditionalProtectionTables", lConditionalProtectionTables);
			// Passed through unchanged; it is null when the request does not carry it.
			request.setAttribute("conditionalEditOnly", request.getParameter("conditionalEditOnly"));

			/*jezeli parametr internal ma wartosc true, forward do showDocClassConditionalProtectionTable*/
			if ("true".equals(request.getParameter("internal"))) {
				// Only the exact lowercase string "true" selects the table-only view; any other
				// value, including an absent parameter, falls through to
				// showChangeDocClassProtection.
				return mapping.findForward("showDocClassConditionalProtectionTable");
			}
		} catch (SQLException e) {
			// The SQL error details go only to the log; the user sees a generic localized message
			// marked as an error.
			I18N oMessage = new I18N(request);

			request.setAttribute("message", oMessage
					.getString("Nieznany_blad"));
			request.setAttribute("messageType", "error");
			log.error(e.getLocalizedMessage(), e);

			return (mapping.findForward("showNewDocClassProtections"));
		}

		return (mapping.findForward("showChangeDocClassProtection"));
	}

}
