/*
 * Handles a document upload form: it checks the user's right for the document class, guards
 * against resubmission with the Struts transaction token, validates the form, stores the file with
 * its index values, and runs the class's archive or process actions. An empty process key means an
 * archive upload, and a present one means an upload to a process activity. This choice sets the
 * right that is checked, the document event, the audit type and the page the user returns to. The
 * outcome is a message and a success flag. They are stored in the session before a redirect to a
 * local "redirect" target, or passed to the archive or process view through the private redirect
 * method.
 */
package com.talrarex.struts.action;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.struts.form.StrutsUploadForm;
import com.talrarex.util.Authorization;
import com.talrarex.util.Tools;
import com.talrarex.util.documents.DocumentEventTypes;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.exception.FileSizeLimitExceededException;
import com.valdador.pwfl.archive.util.AddDocumentResultMeta;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.audit.AuditWrapper;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.CoreServiceFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.exception.ServiceException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

/**
 * Klasa akcji dla wyświetlenia komunikatu na temat sukcesu lub porażki dla
 * dodawania plików.
 * 
 */
public class UploadFileAction extends DispatchAction {

	/**
	 * Shared logger, used by the static helpers as well as execute.
	 */
	public static Logger log = Logger.getLogger(UploadFileAction.class);	

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws IOException {

		HttpSession session = request.getSession(false);
		if (session != null && session.getAttribute("username") != null) {

			String sUserName = (String) session.getAttribute("username");
			// A redirect target that fails the local check is dropped, so the result falls back to
			// a forward instead of a browser redirect.
			String redirect = request.getParameter("redirect");						
			if (!isLocalRedirect(request, redirect)) {
				redirect = null;
			}

			log.info("******************************UploadFileAction********************");
			boolean bArchiveRelease = false;
			StringBuffer ufMessage = new StringBuffer();
			// Stays false unless the document was stored and its class actions finished; every
			// error and validation path leaves it false.
			Boolean success = false;
			String activityId = "";
			String processKey = "";
			String docclassId = "";
			String description = "";
			String values = "";

			try {

				StrutsUploadForm uploadForm = (StrutsUploadForm) form;
				String sValues = uploadForm.getValues(); // String contains
															// URL-encoded indexes
															// in format
															// indexDefID1=indexValue1&indexDefID2=...
				if (sValues != null) {
					// Only the decoded copy is parsed into indexes. The raw form value kept in
					// values goes to the audit record.
					sValues = Tools.decodeUTF8String(sValues);
				}

				log.info("uploadForm = " + uploadForm);
				activityId = uploadForm.getActivityId();
				processKey = uploadForm.getProcessKey();
				description = uploadForm.getDescription();
				values = uploadForm.getValues();
				// An empty activity id becomes null, so the document definition and the process
				// actions get null rather than "".
				if (StringUtils.isEmpty(activityId))
					activityId = null;

				log.info("uploadForm = " + uploadForm);
				log.info("activityId: " + activityId + " processKey:" + processKey);

				// The right type is "archive" for uploads without a process key and "process"
				// otherwise. The same test sets bArchiveRelease, which also picks the document
				// event and the return view.
				String rightType = null;
				if (StringUtils.isEmpty(processKey)) {
					bArchiveRelease = true;
					rightType = "archive";
				} else {
					bArchiveRelease = false;
					rightType = "process";
				}
				log.info("bArchiveRelease:" + bArchiveRelease);

				docclassId = uploadForm.getDocclassId();
				// A missing or non-numeric class id throws NumberFormatException here; the outer
				// catch turns it into the generic upload error. The class is loaded before the
				// inner try so its size limit is available when the size error is handled.
				DocumentClass documentClass = ServiceFactory.getDocumentClassService().get(new Long(docclassId));
				
				try {
					// A denied upload throws IllegalAccessException, which the inner catch
					// (ServiceException only) does not handle, so the user sees the generic upload
					// error.
					if(authorizeUploadDocument(sUserName, new Long(docclassId), rightType)){

						// Passing true resets the session token during the check, so a repeated
						// submission of the same form (for example after a page refresh) fails
						// here. It then ends with success false and no added message.
						if (isTokenValid(request, true)) {
							resetToken(request);

							// validateForm returns an empty string when the form is valid; any
							// other text is the message for the wrongly filled field.
							String message = uploadForm.validateForm(); // Walidacja
																		// formualrza
							if (!message.equals("")) { // Jesli walidacja nie przeszla
														// wypisz blednie wypelnione pole
								ufMessage.append(message);
								// The validation error is returned at once, using the same two
								// response routes as the end of execute, so no file is stored.
								if (StringUtils.isEmpty(redirect)) {
									return redirect(bArchiveRelease, mapping, form, request, response, processKey, activityId, docclassId, description,
											values, success, ufMessage);
								} else {
									session.setAttribute("message", ufMessage.toString());
									session.setAttribute("success", success);
									response.sendRedirect(redirect);
									return null;
								}
							}

							FileService fileService = SpringContext.getBean(FileService.class);
							Map<Long, Object> documentFormIdxs = readIndexes(sValues);
							// The parsed index values are strings; the file service converts them
							// to the types defined for this document class before saving.
							documentFormIdxs = fileService.convertIndexTypes(documentFormIdxs, new Long(docclassId));

							// The new-version checkbox counts only when its value is "on", and
							// attaching to closed activities only when the value is "true"; null
							// counts as unchecked.
							boolean saveAsNewVersionIfPossible = uploadForm.getAsNewVersion() != null && uploadForm.getAsNewVersion().equals("on");
							boolean attachToClosedActivities = uploadForm.getToClosedActivities() != null && uploadForm.getToClosedActivities().equals("true");

							String fileName = uploadForm.getTheFile().getFileName();

							DocumentService documentService = ServiceFactory.getDocumentService();

							DocumentDefinition fileDefinition = new DocumentDefinition();
							fileDefinition.setDocumentClassId(new Long(docclassId));
							fileDefinition.setFileName(fileName);
							fileDefinition.setDescription(uploadForm.getDescription());
							fileDefinition.setUserName(sUserName);
							fileDefinition.setInputStream(uploadForm.getTheFile().getInputStream());
							fileDefinition.setIndexes(documentFormIdxs);
							fileDefinition.setSaveAsNewVersion(saveAsNewVersionIfPossible);
							fileDefinition.setAttachToClosedActivities(attachToClosedActivities);

							DocumentClassActionService documentActionService = CoreServiceFactory.getDocumentClassActionService();
							
							if (bArchiveRelease) {
								// When the archive actions fail, the document just added is
								// deleted before the exception is rethrown, so no document stays
								// behind without its actions having run. The process branch below
								// does the same.
								AddDocumentResultMeta addedDocumentResult = documentService.addDocumentWithMetaResult(fileDefinition);
								WfDocument document = addedDocumentResult.getDocument();
								try {
									documentActionService.executeArchiveActions(document, DocumentEventTypes.NEW_DOCUMENT_IN_ARCHIVE, addedDocumentResult.getSavedAsNewVersion());
								} catch (ServiceException e) {
									ServiceFactory.getDocumentService().deleteDocument(document);
									throw e;
								}
							} else {
								fileDefinition.setProcessId(processKey);
								fileDefinition.setActivityId(activityId);
								AddDocumentResultMeta addedDocumentResult = documentService.addDocumentWithMetaResult(fileDefinition);
								WfDocument document = addedDocumentResult.getDocument();
								try {
									documentActionService.executeProcessActions(document, DocumentEventTypes.NEW_DOCUMENT_IN_PROCESS, processKey, activityId, addedDocumentResult.getSavedAsNewVersion());
								} catch (ServiceException e) {
									ServiceFactory.getDocumentService().deleteDocument(document);
									throw e;
								}
							}

							log.info("Trying commit transaction");

							
							log.info("Commit transaction OK");

							// --Plik <sFilename> pomyślie dodany do klasy
							// dokumentów <sDocClassName> --
							// Pobranie nazwy klasy dokumentów.
							String sDocClassName = documentClass.getName();
							// Success is set only after the document is stored and its actions
							// complete without an exception.
							success = true;
							ufMessage.append(MessageHelper.getMessage("Plik") + ": " + fileName + " " + MessageHelper.getMessage("pomyslnie_dodany_do_klasy_dokumentow") + " " + sDocClassName);
						} else {
							log.info("Blad : Token niepoprawny - prawdopodobnie resubmit formy (refresh )");
							success = false;
						}

					} else {
						throw new IllegalAccessException("User [" + sUserName + "] has not right to upload document from" + rightType + ".");
					}
					
				} catch (ServiceException e) {
					success = false;
					// Only a service failure caused by the file size limit gets its own message.
					// The limit is shown after integer division by 1024, e.g. 5242880 becomes
					// 5120. Every other service failure is rethrown to the outer catch.
					if (e.getCause() instanceof FileSizeLimitExceededException) {
						ufMessage.append(MessageHelper.getMessage("Przekroczono_maksymalny_rozmiar_pliku", 
								new Object[] { documentClass.getMaxFileSize().longValue() / 1024L }));
					} else {
						throw e;
					}
				}

			} catch (Exception e) {
				// Any other failure appends the generic error text after whatever message is
				// already collected, and keeps the exception only in the log.
				ufMessage.append(MessageHelper.getMessage("Blad_przesylania_dokumentu") + ".");
				success = false;
				log.error(e.getLocalizedMessage(), e);
			}

			// With a redirect target, the message and flag go into the session for the next page,
			// and null tells Struts the response is already committed. Without a target, the
			// result is shown through a forward.
			if (StringUtils.isNotEmpty(redirect)) {
				session.setAttribute("message", ufMessage.toString());
				session.setAttribute("success", success);
				response.sendRedirect(redirect);
				return null;
			} else {
				return redirect(bArchiveRelease, mapping, form, request, response, processKey, activityId, docclassId, description, values, success, ufMessage);
			}

		} else {
			return mapping.findForward("disconnect");
		}
	}

	/**
	 * The check accepts an empty target, a relative reference without scheme or authority such as
	 * "/app/Tasks.do", or an http/https URL whose host equals this request's server name, ignoring
	 * case; the port is not compared. A backslash, an unparsable URI, any other scheme, or a
	 * scheme-relative "//host/path" is rejected.
	 */
	private static boolean isLocalRedirect(HttpServletRequest request, String target) {
		if (StringUtils.isEmpty(target)) {
			return true;
		}
		if (target.indexOf('\\') >= 0) {
			return false;
		}
		try {
			URI uri = new URI(target);
			String scheme = uri.getScheme();
			if (scheme == null && uri.getRawAuthority() == null) {
				return true;
			}
			return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
					&& uri.getHost() != null && uri.getHost().equalsIgnoreCase(request.getServerName());
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/**
	 * The decoded values are split on the URL-encoded separators "%26" and "%3D". For example,
	 * "5%3Dabc%2612%3Dx" gives {5="abc", 12="x"}. Pairs without a value, such as "7%3D", are
	 * skipped. A non-numeric key throws NumberFormatException, which is not caught here and
	 * reaches the outer catch in execute.
	 */
	private Map<Long, Object> readIndexes(String sValues) {
		Map<Long, Object> map = new HashMap<>();
		try {
			if (StringUtils.isNotBlank(sValues)) {
				String sSet[] = null;// Table with sets in format
										// indDefID+=+indValue
				sSet = sValues.split(URLEncoder.encode("&", "UTF-8"));

				for (int i = 0; i < sSet.length; i++) {
					String s[] = sSet[i].split(URLEncoder.encode("=", "UTF-8"));
					if (s.length > 1) {
						map.put(new Long(s[0]), s[1]);
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			log.error(e.getMessage(), e);
		}
		return map;
	}
	
	/**
	 * The userId argument receives the session user name. The right path is built as system,
	 * archive, document class, release and the given type, and both FULL and PARTIAL rights allow
	 * the upload. Any exception counts as a denial, and the connection is closed on every path.
	 */
	private boolean authorizeUploadDocument(String userId, Long documentClassId, String type) {
		Connection connection = null;
		try {
			connection = DBUtils.connectToDB();
			String rightLevel = RightTreeBuilder.builder()
				.system()
				.archive()
				.docClasses().custom(documentClassId)
				.release().custom(type)
				.build();
			int right = Authorization.checkRight(connection, rightLevel, userId, false, false);
			if(right==Authorization.FULL || right==Authorization.PARTIAL){
				return true;
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		} finally {
			DBUtils.closeConnection(connection);
		}
		return false;
	}

	/**
	 * For an archive upload, this shows the archive views on their "release" tab with the message
	 * and a "success" or "error" type. For a process upload, it shows the process activity view
	 * for the process and activity ids. Both paths attach the audit record to the request first.
	 * An exception from the process view is only logged and ends with the "welcome" forward.
	 */
	private static ActionForward redirect(boolean bArchiveRelease, ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response, String processKey, String activityId, String docclassId, String description, String values, boolean success,
			StringBuffer ufMessage) {
		if (bArchiveRelease) {
			ShowArchiveViewsAction showArchiveViewsAction = new ShowArchiveViewsAction();
			showArchiveViewsAction.m_bDefaultTab = true;
			showArchiveViewsAction.m_sDefaultTab = "release";
			showArchiveViewsAction.m_sMessage = ufMessage.toString();
			showArchiveViewsAction.m_sMessageType = success?"success":"error";
			// On this path the session "message" attribute is a Boolean true. The message text
			// itself travels in the archive action's m_sMessage field.
			request.getSession().setAttribute("message", true);

			log.info("message: " + ufMessage.toString());

			request.setAttribute("audit", buildAudit(success, processKey, activityId, description, docclassId, values));
			return showArchiveViewsAction.execute(mapping, form, request, response);
		} else {
			try {
				request.setAttribute("activityId", activityId);
				request.setAttribute("processId", processKey);
				ProcesActivityAction procesActivityAction = new ProcesActivityAction();
				request.setAttribute("audit", buildAudit(success, processKey, activityId, description, docclassId, values));
				return procesActivityAction.execute(mapping, form, request, response);
			} catch (Exception e) {
				log.info("Exception:" + e.getMessage());
			}
		}
		return mapping.findForward("welcome");
	}

	/**
	 * The audit type is the archive upload type unless a process key is present. The parameters
	 * record the raw form values, so a failed upload is audited with whatever was submitted.
	 */
	private static AuditWrapper buildAudit(boolean success, String processKey, String activityId, String description, String docclassId, String values) {
		AuditTypes auditType = AuditTypes.AUDIT_UPLOAD_FILE_FROM_ARCHIVE;
		if (StringUtils.isNotBlank(processKey)) {
			auditType = AuditTypes.AUDIT_UPLOAD_FILE_FROM_PROCESS;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("processKey", processKey);
		params.put("activityId", activityId);
		params.put("description", description);
		params.put("docclassId", docclassId);
		params.put("values", values);
		return AuditBuilder.getInstance().params(params).type(auditType).success(success).build();
	}

}
