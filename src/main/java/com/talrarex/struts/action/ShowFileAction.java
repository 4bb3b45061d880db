/*
 * Serves one archived file to a user, either as a viewer page or as a raw download. The file id
 * comes Base64-encoded in the "fileName" parameter, or from m_sFileId when that parameter is
 * blank. Access needs read rights to this file or to the newest version of its document, and then,
 * if one is configured, a pluggable extra check must also pass. Without the "applet" parameter the
 * action fills attributes for the "showFile" page. With it, the stored bytes go through
 * decompression, decryption, read-event handlers and Word properties and are written straight to
 * the response. Each error ends at the "showFileMessage" forward with a localized message and a
 * message type.
 */
package com.talrarex.struts.action;

import com.talrarex.util.Authorization;
import com.talrarex.util.HttpHeaders;
import com.talrarex.util.MimeTypeResolver;
import com.talrarex.util.Tools;
import com.valdador.pwfl.administration.archive.DocumentClassAssociation;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassAssociationService;
import com.valdador.pwfl.archive.DocumentSearchCache;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.security.XSSContentTypeProvider;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.archiver.ZipArchiverManager;
import com.valdador.pwfl.workflow.cipher.CipherManager;
import com.valdador.pwfl.workflow.support.AdditionalFileRights;
import com.valdador.pwfl.workflow.support.MSWordFileCustomProperties;
import com.valdador.pwfl.workflow.support.OpenedFileContext;
import com.valdador.pwfl.workflow.support.ReadFileEventManager;
import com.valdador.pwfl.workflow.support.exception.ReadFileEventException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ShowFileAction extends Action {

	/* Deklaracja Loggera */
	public static Logger log = Logger.getLogger(ShowFileAction.class);

	/**
	 * Used only when the "fileName" parameter is blank; it must hold a Base64-encoded id, because
	 * it is decoded the same way.
	 */
	public String m_sFileId = null;
	
	/**
	 * Both fields are filled once, when the action instance is created; the list decides below
	 * whether the viewer page is sandboxed.
	 */
	private XSSContentTypeProvider xssContentTypeProvider = SpringContext.getBean(XSSContentTypeProvider.class);
	private List<String> xssProneContentTypes = xssContentTypeProvider.getXSSProneContentTypes();
	
	public ActionForward execute( ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		try {
			log.info("*********************ShowFileAction******************");
			HttpSession session = request.getSession(false);
			String userName = (String) session.getAttribute("username");
			String fileId = null;
			String encodedFileId = request.getParameter("fileName");
			if (StringUtils.isBlank(encodedFileId)) {
				if (!StringUtils.isNotBlank(m_sFileId)) {
					log.info("Brak parametru fileId");
					request.setAttribute("message", MessageHelper.getMessage("Dokument_nie_istnieje") + "!");
					request.setAttribute("messageType", "error");
					return mapping.findForward("showFileMessage");
				}
				log.info("Pobieram zewnętrzne id o pliku:" + m_sFileId);
				fileId = m_sFileId;
				fileId = Tools.decodeStringBase64(fileId);
			} else {
				fileId = Tools.decodeStringBase64(encodedFileId);
			}
			// A null result means the id could not be decoded, which is shown as a missing
			// document.
			if (fileId == null) {
				log.warn("Błąd podczas dekodowania fileId");
				request.setAttribute("message", MessageHelper.getMessage("Dokument_nie_istnieje") + "!");
				request.setAttribute("messageType", "error");
				return mapping.findForward("showFileMessage");
			}
			String processId = request.getParameter("processId");
			String activityId = request.getParameter("activityId");
			FileService fs = ServiceFactory.getFileService();
			// A decoded id that is not a number throws NumberFormatException, and that handler
			// below also reports the document as missing.
			WfFile wfFile = fs.getFile(new Long(fileId), new String[] { "documentClass", "version" });
			DocumentClass docClass = wfFile.getDocumentClass();
			// If the file has no document class, none of the branches runs and the method falls
			// through to the final "showFile" forward without the viewer attributes.
			if (docClass != null)
			{
				String processRightKey = request.getParameter("key");
				// The user may read this version when the per-user search cache already holds its
				// id, or when the authorization check passes using the optional "key" parameter as
				// the process right key.
				boolean hasRights = SpringContext.getBean(DocumentSearchCache.class).containsFileIdForUser(userName, Long.valueOf(fileId)) || Authorization.hasRightsToReadFile( userName, Long.valueOf(fileId), processRightKey);
				Long newestVersionFileId = wfFile.getVersion().getNewestFile().getId();
				boolean hasRightsToNewestVersion = SpringContext.getBean(DocumentSearchCache.class).containsFileIdForUser(userName, newestVersionFileId) || Authorization.hasRightsToReadFile( userName, newestVersionFileId, processRightKey);
				
				// Rights to the newest version of the same document also allow reading an older
				// version.
				if (hasRights || hasRightsToNewestVersion)
				{
					try {
						// Returns true when no extra checker class is configured.
						// InstantiationException and IllegalAccessException are not caught here
						// and reach the generic handler below.
						boolean condition = checkAdditionalRights(userName, fileId, processId);
						if (!condition) {
							request.setAttribute("message", MessageHelper.getMessage("Nie_masz_dostepu_do_tego_pliku")+ ".");
							request.setAttribute("messageType", "warning");
							return mapping.findForward("showFileMessage");
						}
					} catch (IllegalArgumentException e) {
						log.error("Podana klasa w pliku konfiguracyjnym do sprawdzania dodatkowych uprawnień musi implementować interfejs AdditionalFileRights");
						request.setAttribute("message", MessageHelper.getMessage("Wystapil_nieoczekiwany_blad")+ "!");
						request.setAttribute("messageType", "error");
						return mapping.findForward("showFileMessage");
					} catch (ClassNotFoundException e) {
						log.error("Podana klasa w pliku konfiguracyjnym do sprawdzania dodatkowych uprawnień nie istnieje. Najprawdopodobniej podana jest błędna ścieżka lub nazwa klasy.");
						request.setAttribute("message", MessageHelper.getMessage( "Wystapil_nieoczekiwany_blad")+ "!");
						request.setAttribute("messageType", "error");
						return mapping.findForward("showFileMessage");
					}
					String applet = request.getParameter("applet");
					log.info("Pobieram info o pliku o ID:" + fileId);
					if (wfFile != null)
					{
						Long fileSize = wfFile.getSize();
						String fileName = wfFile.getSystemFileName();
						String orgFileName = wfFile.getFileName();
						String mimeType = MimeTypeResolver.resolve(wfFile.getFileName());
						String userAgent = request.getHeader("User-Agent");
						
						String sExtension = "";
						// Takes the text after the last dot: "report.final.PDF" gives "PDF",
						// lowercased for the page. A name without a dot, such as "README", becomes
						// its own extension, and a name made only of dots gives "".
						String[] sExt = orgFileName.split("[.]");
						if (sExt.length > 0) {
							sExtension = sExt[sExt.length - 1];
						}
						log.info("Wczytano plik - id: " + fileId + " fileName: " + fileName
								+ " orgFileName: " + orgFileName + " size: " + fileSize);

						String sPath = wfFile.getPath();
						if (!sPath.endsWith("/")) {
							sPath = sPath + "/";
						}
						String filePath = wfFile.getFullPath();
						if (applet == null) {
							log.info("Wyświetlam plik (applet == null)");
							
							request.setAttribute("fileId", fileId);
							// The name is escaped for JavaScript, slashes and backslashes become
							// underscores, and single quotes get an extra backslash before it goes
							// into the page.
							request.setAttribute("originalFilename", StringEscapeUtils.escapeEcmaScript(orgFileName).replaceAll("/", "_").replaceAll("\\\\", "_").replace("'", "\\'"));
							request.setAttribute("extension", sExtension.toLowerCase());
							boolean isBuildAssociatedDocumentsTab = isBuildAssociatedDocumentsPanel(Long.valueOf(fileId));
							UserSettingsService userSettingsService = ServiceFactory.getUserSettingsService();
							String pageSize = "";
							// Without a user name, the page size falls back to "20" and the
							// associated-documents tab is turned off even if associations exist.
							if(StringUtils.isNotBlank(userName)){
								pageSize = userSettingsService.getSetting(userName, UserSettingsService.UserSetting.PAGE_SIZE);
							}else{
								isBuildAssociatedDocumentsTab = false;
							}
							pageSize = StringUtils.isNotBlank(pageSize) ? pageSize : "20";
							request.setAttribute("pageSize", pageSize);
							request.setAttribute("processId", processId);
							request.setAttribute("activityId", activityId);
							request.setAttribute("processRightKey", processRightKey);
							request.setAttribute("docClassId", docClass.getId().toString());
							request.setAttribute("isBuildAssociatedDocumentsTab", isBuildAssociatedDocumentsTab);

							// The MIME type is resolved from the file name, not from the content;
							// the page is sandboxed only when that type is exactly one of the
							// configured XSS-prone types.
							request.setAttribute("sandboxed",  xssProneContentTypes.stream().anyMatch(type -> type.equals(mimeType)));
							
							return mapping.findForward("showFile");
						} else {
							log.info("Pobieranie do zmiany (applet == true)");
							/* odczyt pliku */
							File file = new File(filePath);
							InputStream rawFileStream = new FileInputStream(file);
							InputStream fileInputStream = rawFileStream;
							// Each stage wraps the stream from the previous one: archive
							// decompression, then decryption, then read-event handlers, which may
							// replace the stream and extension or throw ReadFileEventException,
							// then Word custom properties.
							try {
							fileInputStream = ZipArchiverManager.uncompress(fileInputStream, wfFile);
							fileInputStream = CipherManager.decryptFile(fileInputStream, wfFile);
							String sMimeType = Tools.MIMETYPES_FILE_TYPE_MAP.getContentType(file);
							OpenedFileContext fileContext = ReadFileEventManager.execute(fileInputStream, wfFile, sMimeType, processId, activityId, userName);
							fileInputStream = fileContext.getInputStream();
							fileInputStream = MSWordFileCustomProperties.addProperties(fileInputStream, wfFile);
							// The whole result is buffered so its length is known before the
							// headers are written.
							byte[] content = IOUtils.toByteArray(fileInputStream);
							fileInputStream.close();
							fileInputStream = new ByteArrayInputStream(content);
							OutputStream outputStream = response.getOutputStream();
							// Uses the extension from the read-event context, which may differ
							// from the original file name's.
							setupResponseHeader(response, fileContext.getExtension(), orgFileName, content.length);
							if (userAgent != null && (userAgent.contains("MSIE 8.0") || userAgent
									.contains("MSIE 7.0"))) {
								response.setHeader("Cache-Control", "public");
							}

							/* zapis pliku */
							int j = 0;
							while ((j = fileInputStream.read()) != -1) {
								outputStream.write(j);
							}
							outputStream.flush();
							outputStream.close();
							fileInputStream.close();
							if (fileContext.getInputStream() != null) {
								fileContext.getInputStream().close();
							}
							// A null forward tells Struts the response has already been written.
							return null;
							} finally {
								// Closes the file on disk even when a stage above throws.
								rawFileStream.close();
							}
						}
					}
				} else {
					/* Brak uprawnień */
					log.info("Brak praw do wyświetlenia dokumentu - użytkownik: "
							+ userName);
					request.setAttribute("message", MessageHelper.getMessage("Brak_uprawnien"));
					request.setAttribute("messageType", "warning");
					return mapping.findForward("showFileMessage");
				}
			}
		} catch (ReadFileEventException rfee) {
			log.warn(rfee.getMessage());
			response.setContentType("text/plain");
			request.setAttribute("message", rfee.getMessage());
			request.setAttribute("messageType", "error");
			return mapping.findForward("showFileMessage");
		} catch(NumberFormatException e1) {
			log.info("Przesłany parametr jest niepoprawny!");
			request.setAttribute("message", MessageHelper.getMessage("Dokument_nie_istnieje") + "!");
			request.setAttribute("messageType", "error");
			return mapping.findForward("showFileMessage");
		} catch (Exception e) {
			log.error(e.getLocalizedMessage(), e);
			request.setAttribute("message", MessageHelper.getMessage("Wystapil_nieoczekiwany_blad") + "!");
			request.setAttribute("messageType", "error");
			return mapping.findForward("showFileMessage");
		}

		return mapping.findForward("showFile");
	}

	/**
	 * Chooses the content type from the extension, ignoring case, so "PDF" and "pdf" behave alike;
	 * only PDF also gets an explicit content length. Any unlisted extension is sent as a generic
	 * octet stream with ASCII encoding.
	 */
	private void setupResponseHeader(HttpServletResponse response, String extension, String orgFileName, int fileSize){
		if ( extension.compareToIgnoreCase("pdf") == 0) {
			response.setContentLength(fileSize);
			response.setContentType("application/pdf");
			response.addHeader("Accept-Header", String.valueOf(fileSize));
		}
		else if (extension.compareToIgnoreCase("xml") == 0) {
			response.setContentType("application/xhtml+xml");
		} else if (extension.compareToIgnoreCase("doc") == 0) {
			response.setContentType("application/msword");
		} else if (extension.compareToIgnoreCase("txt") == 0) {
			response.setContentType("text/plain");
		} else if (extension.compareToIgnoreCase("html") == 0) {
			response.setContentType("text/html");
		} else if (extension.compareToIgnoreCase("jpeg") == 0) {
			response.setContentType("image/jpeg");
		} else if (extension.compareToIgnoreCase("jpg") == 0) {
			response.setContentType("image/jpeg");
		} else if (extension.compareToIgnoreCase("xls") == 0) {
			response.setContentType("application/vnd.ms-excel");
		} else if (extension.compareToIgnoreCase("rtf") == 0) {
			response.setContentType("application/rtf");
		}
		else {
			response.setContentType("APPLICATION/OCTET-STREAM");
			response.setCharacterEncoding("ASCII");
		}
		// The download name keeps the original base name but takes the given extension:
		// "scan.tiff" with extension "pdf" is sent as "scan.pdf".
		response.setHeader("Content-Disposition", HttpHeaders.getContentDisposition(FilenameUtils.getBaseName(orgFileName) + "." + extension, false));
	}
	
	/**
	 * Loads the checker class named in the system properties and calls a new instance each time.
	 * It passes "process" when a process id is given and "archive" otherwise. A class that does
	 * not implement AdditionalFileRights causes IllegalArgumentException, and an unknown name
	 * causes ClassNotFoundException; execute turns both into an error message.
	 */
	private boolean checkAdditionalRights(String username, String fileId, String processId) throws ClassNotFoundException, InstantiationException, IllegalAccessException{
		String additionalFileRights = SystemProperties.getString(DefinedSystemParameter.ADDITIONAL_FILE_RIGHTS);
		if(StringUtils.isEmpty(additionalFileRights)) {
			return true;
		}
		String callPlace = "process";
		if(StringUtils.isEmpty(processId)) {
			callPlace = "archive";
		}
		Class<?> cls = Class.forName(additionalFileRights);
		if(!AdditionalFileRights.class.isAssignableFrom(cls)) {
			throw new IllegalArgumentException();
		}
		AdditionalFileRights rightsChecker = (AdditionalFileRights) cls.newInstance();
		return rightsChecker.checkAdditionalRights(username, fileId, callPlace);
	}

	/**
	 * Returns true when the document's class takes part in at least one class association, as
	 * parent or as child. All matching associations are fetched, from 0 to Integer.MAX_VALUE,
	 * inside one Hibernate transaction.
	 */
	private boolean isBuildAssociatedDocumentsPanel(Long documentId) {
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			DocumentClassAssociationService documentClassAssociationService = SpringContext
					.getBean(DocumentClassAssociationService.class);

			Long documentClassId = ServiceFactory.getDocumentService().getDocument(documentId).getDocumentClassId();

			List<DocumentClassAssociation> parentAssociations = documentClassAssociationService
					.findByProperty("parentClass.id", documentClassId, 0, Integer.MAX_VALUE);
			List<DocumentClassAssociation> childAssociations = documentClassAssociationService
					.findByProperty("childClass.id", documentClassId, 0, Integer.MAX_VALUE);

			return !parentAssociations.isEmpty()
					|| !childAssociations.isEmpty();
		});
	}
}
