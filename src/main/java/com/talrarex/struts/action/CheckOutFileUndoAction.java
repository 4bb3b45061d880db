/*
 * Cancels the check-out of an archive file and then shows either a document list or the document
 * class search. The session user may cancel when the file is in edit state and they either hold
 * the check-out or have global archive rights; otherwise a message naming the file is set. In both
 * cases the response comes from executing another action directly.
 */
package com.talrarex.struts.action;

import com.talrarex.util.Authorization;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFileVersion;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.SpringContext;

import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class CheckOutFileUndoAction extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
					throws SQLException {
		// getSession(false) does not create a session; a missing session or user name goes
		// straight to welcome.
		HttpSession session = request.getSession(false);
		if (session == null || session.getAttribute("username") == null) {
			return mapping.findForward("welcome");
		}
		String sUserName = (String) session.getAttribute("username");

		String sFileId = request.getParameter("fileId");

		// A missing or non-numeric fileId parameter makes this throw NumberFormatException out of
		// execute.
		Long fileId = new Long(sFileId).longValue();

		FileService fs = SpringContext.getBean(FileService.class);

		WfFileVersion fileVersion = fs.getVersionForFile(fileId);

		// Global archive rights allow cancelling another user's check-out, as long as the file is
		// in edit state.
		boolean hasGlobalArchiveRights = Authorization.hasGlobalArchiveRights(sUserName);
		if (fileVersion.getState().equals(WfFileVersion.State.STATE_EDIT.toString()) &&
				(sUserName.equals(fileVersion.getCheckOutUserName()) || hasGlobalArchiveRights))
		{
			fs.cancelCheckOut(fileId);
			String forward = request.getParameter("forward");
			if (forward != null) {
				if (forward.compareToIgnoreCase("showDocuments") == 0) {
					ShowDocumentsAction showDocumentsAction = new ShowDocumentsAction();
					// resultList is set to "simple" before ShowDocumentsAction runs on the same
					// request.
					request.setAttribute("resultList", "simple");
					return showDocumentsAction.execute(mapping, form, request, response);
				}
			}
		} else {
			// The file name fills the message placeholder; this branch also covers a file that is
			// not in edit state.
			request.setAttribute("message", MessageHelper.getMessage("Plik_jest_w_trakcie_edycji_inny_uzytkownik", new Object[]{fileVersion.getFile().getFileName()}));
		}
		// Reached after a denial, after a cancel with no forward, or with any forward other than
		// showDocuments.
		SearchDocClassesAction searchDocClassesAction = new SearchDocClassesAction();
		searchDocClassesAction.m_bInternalAction = true;
		return searchDocClassesAction.execute(mapping, form, request, response);
	}
}
