/*
 * Handles the upload that checks a new version into a checked-out archive file, then shows either
 * a process task view or the archive view. The action loads the file's version and passes it
 * through three nested gates before calling FileService.checkIn with the uploaded stream: the
 * version must be in edit state, the session user must hold the check-out, and the current user
 * must be allowed to modify the document class. Each failed gate, and each exception during
 * check-in, leaves a message key on the request. An audit record carrying the success flag is then
 * attached, and the next view is produced by calling another action's execute directly with the
 * same mapping, form, request and response.
 */
package com.talrarex.struts.action;

import com.talrarex.struts.form.CheckInFileForm;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFileVersion;
import com.valdador.pwfl.archive.exception.FileSizeLimitExceededException;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.audit.AuditWrapper;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.util.SpringContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

public class CheckInFileSubmitAction extends Action {

	/**
	 * Shared by all instances; it receives both check-in failures and failures to close the upload
	 * stream.
	 */
	private static Logger log = Logger.getLogger(CheckInFileSubmitAction.class);

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		CheckInFileForm checkInForm = (CheckInFileForm) form;

		// The check-out comparison uses the session's "username" attribute, while the rights check
		// below takes the user from UserContext.current().
		String userName = (String) request.getSession().getAttribute("username");
		FileService fs = SpringContext.getBean(FileService.class);

		// The form's fileId selects the file; the returned version's state and check-out owner
		// drive the gates below.
		WfFileVersion fileVersion = fs.getVersionForFile(checkInForm.getFileId());

		// Stays false unless checkIn returns normally; the audit record reports this value.
		boolean success = false;

		// Gate 1: the state string is compared with STATE_EDIT's toString(), so only a file
		// currently checked out for editing can be checked in.
		if (fileVersion.getState().equals(WfFileVersion.State.STATE_EDIT.toString())) {
			// Gate 2: only the user who checked the file out may check it in.
			if (userName.equals(fileVersion.getCheckOutUserName())) {
				// Gate 3: rights are checked against the id of the file's document class.
				if (Authorization.hasRightsToModifyFile(UserContext.current().getUser().getUserName(), fileVersion.getFile().getDocumentClass().getId())) {
					FormFile ff = checkInForm.getTheFile();
					Long parentFileId = checkInForm.getFileId();
					// The newest file's description is carried over to the new version, but only
					// when it is non-empty.
					String prevDescription = fileVersion.getNewestFile().getDescription();

					// Declared outside the try so that the finally block can close it.
					InputStream is = null;

					try {
						is = ff.getInputStream();
						DocumentDefinition fd = new DocumentDefinition();
						fd.setFileName(ff.getFileName());
						fd.setUserName(userName);
						fd.setInputStream(is);
						if (StringUtils.isNotEmpty(prevDescription)) {
							fd.setDescription(prevDescription);
						}
						// The form's fileId is passed as the parent of the new version, and the
						// form comment goes with it.
						fs.checkIn(fd, parentFileId, checkInForm.getComment());
						success = true;
					} catch (Exception e) {
						log.error(e,e);
						// The size limit is recognised through the exception's cause, so a
						// wrapping exception from checkIn still yields the size message; every
						// other exception gets the generic upload error.
						if (e.getCause() instanceof FileSizeLimitExceededException) {
							request.setAttribute("message", "Przekroczono_maksymalny_rozmiar_pliku.");
						} else {
							request.setAttribute("message", "Błąd wysyłania pliku");
						}
					} finally {
						// Closes the upload stream whether checkIn succeeded or failed; a close
						// failure is only logged and does not change success.
						if (is != null) {
							try {
								is.close();
							} catch (IOException e) {
								log.error(e, e);
							}
						}
					}
				} else {
					request.setAttribute("message", "Brak_uprawnien_aby_modyfikowac_plik");
				}
			} else {
				request.setAttribute("message", "Plik_jest_w_trakcie_edycji_inny_uzytkownik");
			}
		} else {
			request.setAttribute("message", "Plik_nie_jest_w_stanie_edycji");
		}

		// Every failed gate reaches this point with success still false, so denials are audited as
		// failures.
		request.setAttribute("audit", buildAudit(success, checkInForm));

		String forward = checkInForm.getForward();
		if (forward != null) {
			// The forward value is matched case-insensitively; processKey and activityId are
			// handed to ProcesActivityAction as request attributes.
			if (forward.compareToIgnoreCase("task") == 0) {
				try {
					ProcesActivityAction procesActivityAction = new ProcesActivityAction();
					request.setAttribute("processKey", checkInForm.getProcessId());
					request.setAttribute("activityId", checkInForm.getActivityId());
					return procesActivityAction.execute(mapping, form, request, response);
				} catch (Exception e) {
					// If the task view fails, the error is logged and control falls through to the
					// archive view.
					log.error(e, e);
				}

			}
		}

		// Used for a null forward, for any value other than "task", and after a failed task view.
		ShowArchiveViewsAction showArchiveViewsAction = new ShowArchiveViewsAction();
		return showArchiveViewsAction.execute(mapping, form, request, response);
	}

	/**
	 * Copies the form fields into the audit parameters, including fields this action does not
	 * read, such as docclassId and documentId, under the check-in-from-archive audit type.
	 */
	private AuditWrapper buildAudit(boolean success, CheckInFileForm form) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("docclassId", form.getDocclassId());
		params.put("documentId", form.getDocumentId());
		params.put("fileId", form.getFileId());
		params.put("processId", form.getProcessId());
		params.put("activityId", form.getActivityId());
		params.put("forward", form.getForward());
		params.put("description", form.getDescription());
		params.put("comment", form.getComment());

		return AuditBuilder.getInstance()
				   .params(params)
				   .type(AuditTypes.AUDIT_CHECK_IN_DOCUMENT_FROM_ARCHIVE)
				   .success(success)
				   .build();
	}
}
