/*
 * Serves the document archive over HTTP under /documents: it lists and counts files attached to
 * processes and activities, uploads new documents or versions, downloads, detaches, deletes and
 * re-indexes files, and runs the check-out/check-in editing cycle. Most handlers take the
 * logged-in user from the session and check a right before they call FileService or
 * DocumentService. That right is either built with RightTreeBuilder and read through
 * Authorization, or checked by AuthorizationHelper. Uploading, detaching and deleting are followed
 * by DocumentClassActionService actions for the matching DocumentEventTypes event, and if those
 * actions fail after an upload, the new document is deleted again. Exceptions that escape a
 * handler are mapped to a 400 RestResult by the handler at the end.
 */
package com.valdador.pwfl.web.controller.api.workflow.archive;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.database.files.DocumentSearch;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.servlet.ShowFileServlet;
import com.talrarex.util.Authorization;
import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.documents.handlers.DocumentHandlerTypes;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.FileAction;
import com.valdador.pwfl.archive.FileFinder;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.WfFileVersion;
import com.valdador.pwfl.archive.exception.FileSizeLimitExceededException;
import com.valdador.pwfl.archive.util.AddDocumentResultMeta;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.audit.AuditWrapper;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.form.util.FormUtils;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.CoreServiceFactory;
import com.valdador.pwfl.util.DtoComparator;
import com.valdador.pwfl.util.Paginator;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.dto.archive.ChangeFileDto;
import com.valdador.pwfl.web.dto.archive.CheckInFileDto;
import com.valdador.pwfl.web.dto.archive.DocumentDto;
import com.valdador.pwfl.web.dto.archive.DocumentFilters;
import com.valdador.pwfl.web.dto.archive.DocumentPreviewDto;
import com.valdador.pwfl.web.dto.archive.FileDto;
import com.valdador.pwfl.web.dto.archive.UploadFileDto;
import com.valdador.pwfl.web.dto.workflow.summary.DocumentClassDto;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.security.exception.NotFullRightsException;
import com.valdador.pwfl.web.support.ajax.EntityRestResult;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.web.support.io.DownloadResource;
import com.valdador.pwfl.web.util.SessionUtils;
import com.valdador.pwfl.workflow.activity.ActivityDocument;
import com.valdador.pwfl.workflow.activity.ActivityDocumentDto;
import com.valdador.pwfl.workflow.activity.ActivityDocumentService;
import com.valdador.pwfl.workflow.support.OpenedFileContext;
import com.valdador.pwfl.workflow.support.ReadFileEventManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.Assert;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping("/documents")
public class DocumentController {
	
	private static final Logger log = LoggerFactory.getLogger(DocumentController.class);
	
	@Autowired
	private FileService fileService;
	
	@Autowired
	private FileFinder fileFinder;
	
	@Autowired
	private DocumentService documentService;
	
	@Autowired
	private DocumentClassActionService documentClassActionService;
	
	/**
	 * Used only by getActivityDocuments; hasRightsToDetach reads the same service through the
	 * activityDocumentService field.
	 */
	@Autowired
	private ActivityDocumentService ads;
	
	@Autowired
	private AuthorizationHelper authorizationHelper;
	
	@Autowired
	private ActivityDocumentService activityDocumentService;

	/**
	 * Runs the detach right check inside a Hibernate transaction; change uses the static
	 * TransactionWrapper.get() instead.
	 */
	@Autowired
	private TransactionWrapper transactionWrapper;
	
	@Autowired
	private MessageHelperBean messageHelper;
	
	/**
	 * Shared parser for the indexesJson form field in upload and uploadDocument, which yields a
	 * map keyed by index id.
	 */
	private final ObjectMapper mapper = new ObjectMapper();
	
	@Deprecated
	@RequestMapping(value="query", method=RequestMethod.GET)
	@ResponseBody
	public List<WfFile> getDocuments(
			@RequestParam String processId, 
			@RequestParam(required=false) String activityId) {
		// At least one id must be non-blank; the IllegalArgumentException thrown here is answered
		// with 400 by handleBadRequest.
		if (StringUtils.isBlank(processId) && StringUtils.isBlank(activityId))
			   throw new IllegalArgumentException("Nie podano processId i activityId");
		List<WfFile> files = null;
		// With an activity id only that activity's files are loaded, otherwise those of the whole
		// process; the string arrays name the associations fetched with each file.
		if(StringUtils.isNotBlank(activityId))
			files = fileFinder.getDocumentsFromActivity(processId, activityId, new String[]{"documentClass"});
		else
			files = fileFinder.getDocumentsFromProcess(processId, new String[]{activityId,"documentClass"});
		// Cuts the links from each file's version back to files, so the JSON body holds the
		// version data without nested file objects.
		clearVersionFromWFfiles(files);
		return files;
	}
	
	@RequestMapping(value = "activity", method=RequestMethod.GET)
	@ResponseBody
	public List<ActivityDocumentDto> getActivityDocuments(
			@RequestParam String processId, 
			@RequestParam(required=false) String activityId) {
		if (StringUtils.isBlank(processId) && StringUtils.isBlank(activityId))
			   throw new IllegalArgumentException("Nie podano processId i activityId");
		// Loads each link together with its file, the file's document class and the user, because
		// buildDocumentDto reads all of them.
		List<ActivityDocument> documents = ads.getActivityDocuments(processId, activityId, "file", "file.documentClass", "user");
		
		List<ActivityDocumentDto> documentsDtos = new ArrayList<>();
		for(ActivityDocument doc : documents){
			documentsDtos.add(buildDocumentDto(doc));
		}
				
		return documentsDtos;
	}
	
	/**
	 * Flattens one activity link into a DTO: all file data comes from the linked file, the
	 * description passes through I18NCustom.getStringSilent, and attacher is the link's user,
	 * while uploader stays the value stored on the file.
	 */
	private ActivityDocumentDto buildDocumentDto(ActivityDocument doc){
		I18NCustom custom = new I18NCustom();
		return ActivityDocumentDto.builder()
						.id(doc.getFile().getId())
						.fileName(doc.getFile().getFileName())
						.description(custom.getStringSilent(doc.getFile().getDescription()))
						.fileDate(doc.getFile().getFileDate())
						.size(doc.getFile().getSize())
						.uploader(doc.getFile().getUploader())
						.documentClass(doc.getFile().getDocumentClass())
						.attacher(doc.getUser().getUserName())
						.build();
	}
	
	@RequestMapping(value = "activity/count", method=RequestMethod.GET)
	@ResponseBody
	public Long getActivityDocumentsCount(
			@RequestParam String processId, 
			@RequestParam String activityId) {
		// Unlike the list endpoint, both ids are required here and are passed to the finder
		// without a blank check.
		return fileFinder.getDocumentsFromActivityCount(processId, activityId);
	}
	
	@RequestMapping(value = "query", method=RequestMethod.POST)
	@ResponseBody
	public List<DocumentDto> findDocuments(@RequestBody DocumentFilters filters) throws SQLException {
		// Filtering and mapping to DTOs are done by DocumentFilters.resolve; the count endpoint
		// below sends the same body to resolveCount.
		return filters.resolve();
	}
	
	@RequestMapping(value = "query/count", method=RequestMethod.POST)
	@ResponseBody
	public Long countDocuments(@RequestBody DocumentFilters filters) throws SQLException {
		return filters.resolveCount();
	}
	
	@RequestMapping(value="/view/query", method=RequestMethod.GET)
	@ResponseBody
	public List<FileDto> getDocumentsDto(
			@RequestParam String processId, 
			@RequestParam(required=false) String activityId) {
		// Reuses getDocuments, so its blank-id check and version clearing apply here too; each
		// file is then paired with the actions the logged-in user may run on it.
		List<WfFile> files = getDocuments(processId, activityId);
		List<FileDto> list = new ArrayList<FileDto>();
		for(WfFile wfFile : files) {
			list.add(new FileDto(wfFile, getActions(wfFile)));
		}
		return list;
	}
	
	private List<FileAction> getActions(WfFile wfFile) {
		String userName = SessionUtils.getLoggedUserName();
		// FileService decides the allowed actions per user and file; this method only supplies the
		// session user name.
		return fileService.getFileActions(userName, wfFile);
	}
	
	@RequestMapping(value = "preview", method = RequestMethod.GET)
	@ResponseBody
	public CountedResult<DocumentPreviewDto> getDocumentsForPreview(@RequestParam String processId,
																	@RequestParam(required = false) String activityId,
																	@RequestParam(required = false) Integer start,
						                                            @RequestParam(required = false) Integer limit,
						                                            @RequestParam(required = false, defaultValue = "date") String sortBy,
						                                            @RequestParam(required = false, defaultValue = "DESC") SortDirection sortDirection) {
		List<WfFile> files = StringUtils.isNotBlank(activityId) ?
				fileFinder.getDocumentsFromActivity(processId, activityId, new String[]{"documentClass"}) :
				fileFinder.getDocumentsFromProcess(processId, new String[]{"documentClass"});
		// All files are mapped and sorted in memory before Paginator cuts out the requested
		// window, so the sort order holds across pages. sortBy names a DTO property and is
		// compared ignoring case. The extra key "translatedName" reads the class's translated name
		// and uses "" for a file without a class, so such files sort as empty names.
		List<DocumentPreviewDto> documents = files.stream()
				.map(file -> DocumentPreviewDto.builder()
						.id(file.getId())
						.name(file.getFileName())
						.description(file.getDescription())
						.date(file.getFileDate())
						.documentClass(DocumentClassDto.fromEntity(file.getDocumentClass()))
						.build())
				.sorted(DtoComparator.of(DocumentPreviewDto.class, sortBy, sortDirection).withIgnoreCase(true)
						.withSupport("translatedName",
								dto -> dto.getDocumentClass() != null ? dto.getDocumentClass().getTranslatedName() : ""))
				.collect(Collectors.toList());
		return Paginator.forAll(documents).viewPageByOffset(start, limit);
	}
	
	/**
	 * Chosen when the request carries responseAsHtml=true: it runs the same upload but sends the
	 * resulting JSON as a text/html body.
	 */
	@RequestMapping(value="upload", params = "responseAsHtml=true")
	@ResponseBody
	public HttpEntity<String> uploadIE(
			HttpServletRequest request,
			UploadFileDto file,
			@RequestParam(required = false) boolean indexesAsJson) throws Exception {
		WfFile uploaded = upload(request, file, indexesAsJson);
		ObjectMapper mapper = new ObjectMapper();
		String json = mapper.writeValueAsString(uploaded);
		MultiValueMap<String,String> headers  = new LinkedMultiValueMap<>();
		headers.add("Content-Type", "text/html");
		return new HttpEntity<>(json, headers);
	}
	
	/**
	 * Checks the release right, parses the indexes, builds a DocumentDefinition, adds the document
	 * and runs the new-document actions. The finally block always stores an audit record in the
	 * request attribute "audit"; its success flag is true only when the file was returned.
	 */
	@RequestMapping(value="upload", produces = "application/json")
	@ResponseBody
	@Transactional
	public WfFile upload(
			HttpServletRequest request,
			UploadFileDto file,
			@RequestParam(required = false) boolean indexesAsJson) throws Exception {
		boolean success = false;
		try {
		String userName = SessionUtils.getLoggedUserName();
		// Throws NotFullRightsException before the upload stream is opened if the user has neither
		// a FULL nor a PARTIAL release right for the class.
		validateFileReleaseAccess(userName, file);
		try (InputStream is = file.getFile().getInputStream()) {
		// indexesAsJson chooses between a JSON string in indexesJson and the indexes map bound
		// from the request; the keys are index ids.
		Map<Long, Object> indexes = indexesAsJson ?
				mapper.readValue(file.getIndexesJson(), new TypeReference<Map<Long, Object>>() {}) :
				file.getIndexes();
		
		DocumentDefinition fd = new DocumentDefinition();
		fd.setDocumentClassId(file.getDocumentClassId());
		fd.setFileName(file.getFile().getOriginalFilename());
		fd.setDescription(file.getDescription());
		fd.setUserName(userName);
		fd.setInputStream(is);
		fd.setProcessId(file.getProcessId());
		fd.setActivityId(file.getActivityId());
		fd.setIndexes(indexes);
		// When set, DocumentService is asked to store the upload as a new version of an existing
		// document instead of a separate one.
		fd.setSaveAsNewVersion(file.isNewVersion());
		
		AddDocumentResultMeta result = documentService.addDocumentWithMetaResult(fd);
		// If the class actions fail with ServiceException, executeNewDocumentAction deletes the
		// new document and rethrows, so success stays false and the audit records a failure.
		executeNewDocumentAction(result, fd.getProcessId(), fd.getActivityId());
		WfFile wfFile = result.getDocument().getFile();
		// The returned file is sent without its version and document class objects.
		wfFile.setVersion(null);
		wfFile.setDocumentClass(null);
		success = true;
		return wfFile;
		}
		} finally {
			request.setAttribute("audit", buildAudit(success, file));
		}
	}
	 
	/**
	 * Does the same upload as upload but returns every failure as RestResult(false, message)
	 * instead of throwing. It also converts index values to the class's index types through
	 * FileService.convertIndexTypes and writes no audit attribute.
	 */
	@ResponseBody
	@RequestMapping(value = "uploadFile", method = RequestMethod.POST)
	public RestResult uploadDocument(@ModelAttribute UploadFileDto uploadFileDto,
										 @RequestParam(required = false) boolean indexesAsJson) {
		String userId = SessionUtils.getLoggedUserName();
		// A blank processId means a direct archive upload: the right path then ends in "archive"
		// instead of "process", and the process and activity ids are left unset on the definition.
		boolean archiveRelease = StringUtils.isBlank(uploadFileDto.getProcessId());
		try {
			String rightType = archiveRelease ? "archive" : "process";
			String rightLevel = RightTreeBuilder.builder().system().archive().docClasses()
				.custom(uploadFileDto.getDocumentClassId()).release().custom(rightType).build();
			int right = Authorization.checkRight(rightLevel, userId, false, false);
			// Only FULL or PARTIAL allows the upload; the denial message gets the user id and the
			// translated right type.
			if (!(right == Authorization.FULL || right == Authorization.PARTIAL)) {
				return new RestResult(false, messageHelper.getMessage("Brak_uprawnien_do_dodania_dokumentu",
					new Object[]{userId, messageHelper.getMessage(rightType)}));
			}
		} catch (Exception e) {
			// Failures of the right check itself, such as an SQLException, are returned with their
			// message rather than thrown.
			return new RestResult(false, e.getMessage());
		}

		DocumentDefinition documentDefinition = new DocumentDefinition();
		try {
			Map<Long, Object> indexes = indexesAsJson ?
				mapper.readValue(uploadFileDto.getIndexesJson(), new TypeReference<Map<Long, Object>>() {}) :
				uploadFileDto.getIndexes();
			// Raw values are converted per index id against the document class, so a value the
			// class cannot accept fails here and becomes a RestResult with that message.
			documentDefinition.setIndexes(fileService.convertIndexTypes(indexes, uploadFileDto.getDocumentClassId()));
		} catch (Exception e) {
			return new RestResult(false, e.getMessage());
		}
		documentDefinition.setSaveAsNewVersion(uploadFileDto.isNewVersion());
		documentDefinition.setUserName(userId);
		documentDefinition.setDocumentClassId(uploadFileDto.getDocumentClassId());
		documentDefinition.setFileName(uploadFileDto.getFile().getOriginalFilename());
		documentDefinition.setDescription(uploadFileDto.getDescription());
		if (!archiveRelease) {
			documentDefinition.setActivityId(uploadFileDto.getActivityId());
			documentDefinition.setProcessId(uploadFileDto.getProcessId());
		}
		
		// The stream stays open while addDocumentWithMetaResult reads it and is closed by
		// try-with-resources afterwards.
		try (InputStream fileInputStream = uploadFileDto.getFile().getInputStream()) {
			documentDefinition.setInputStream(fileInputStream);

			AddDocumentResultMeta addDocumentResultMeta = documentService.addDocumentWithMetaResult(documentDefinition);
			try {
				if(archiveRelease)
					documentClassActionService.executeArchiveActions(addDocumentResultMeta.getDocument(),
						DocumentEventTypes.NEW_DOCUMENT_IN_ARCHIVE, addDocumentResultMeta.getSavedAsNewVersion());
				else
					documentClassActionService.executeProcessActions(addDocumentResultMeta.getDocument(),
						DocumentEventTypes.NEW_DOCUMENT_IN_PROCESS, documentDefinition.getProcessId(), documentDefinition.getActivityId(),
						addDocumentResultMeta.getSavedAsNewVersion());
			} catch (ServiceException e) {
				// The added document is deleted before the exception is rethrown; the outer catch
				// then turns it into a failed RestResult.
				documentService.deleteDocument(addDocumentResultMeta.getDocument());
				throw e;
			}

		} catch (Exception e) {
			return new RestResult(false, e.getMessage());
		}
		return new RestResult(true);
	}
	
	/**
	 * Audit parameters depend on where the upload went. Process uploads record processId,
	 * activityId, description and documentClassId; archive uploads record the description and the
	 * class id under the key "docclassId".
	 */
	private static AuditWrapper buildAudit(boolean success, UploadFileDto dto) {
		Map<String, Object> params = new HashMap<>();
		AuditTypes auditType;
		if (StringUtils.isNotBlank(dto.getProcessId())) {
			auditType = AuditTypes.AUDIT_UPLOAD_FILE_FROM_PROCESS;
			params.put("processId", dto.getProcessId());
			params.put("activityId", dto.getActivityId());
			params.put("description", dto.getDescription());
			params.put("documentClassId", dto.getDocumentClassId());
		} else {
			auditType = AuditTypes.AUDIT_UPLOAD_FILE_FROM_ARCHIVE;
			params.put("description", dto.getDescription());
			params.put("docclassId", dto.getDocumentClassId());
		}
		return AuditBuilder.getInstance().params(params).type(auditType).success(success).build();
	}

	/**
	 * Builds the same release right path as uploadDocument through the archive() and process()
	 * builder steps, but signals denial by throwing instead of returning a result.
	 */
	private static void validateFileReleaseAccess(String userName, UploadFileDto file) throws SQLException {
		String rightType;
		if(StringUtils.isBlank(file.getProcessId())) {
			rightType = RightTreeBuilder.builder().system().archive().docClasses()
					.custom(file.getDocumentClassId()).release().archive().build();
		} else {
			rightType = RightTreeBuilder.builder().system().archive().docClasses()
					.custom(file.getDocumentClassId()).release().process().build();
		}
		int right = Authorization.checkRight(rightType, userName, false, false);
		if (!(right == Authorization.FULL || right == Authorization.PARTIAL)){
			throw new NotFullRightsException();
		}
	}
	
	/**
	 * Raises the process event when processId is non-blank and the archive event otherwise; the
	 * archive call here does not pass the saved-as-new-version flag. On ServiceException the
	 * document is deleted through ServiceFactory's DocumentService and the exception is rethrown
	 * to the caller.
	 */
	private void executeNewDocumentAction(AddDocumentResultMeta result, String processId, String activityId) {
		try {
			if(StringUtils.isNotBlank(processId))
				documentClassActionService.executeProcessActions(result.getDocument(),
						DocumentEventTypes.NEW_DOCUMENT_IN_PROCESS, processId, activityId,
						result.getSavedAsNewVersion());
			else
				documentClassActionService.executeArchiveActions(result.getDocument(), 
						DocumentEventTypes.NEW_DOCUMENT_IN_ARCHIVE);
		}
		catch(ServiceException ex) {
			ServiceFactory.getDocumentService().deleteDocument(result.getDocument());
			throw ex;
		}
	}
	
	@RequestMapping(value="download/{fileId}", method=RequestMethod.GET)
	public ResponseEntity<DownloadResource> download(
			@PathVariable Long fileId,
			HttpServletRequest request) throws Exception {
		// Access is checked against the newest file in the version chain of fileId, and the body
		// is then built from fileId itself, only inside ensureFileAccess.
		Long newestFileId = fileService.getVersionForFile(fileId).getNewestFile().getId();
		return authorizationHelper.ensureFileAccess(newestFileId, () -> downloadResource(request, fileId));
	}

	private DownloadResource downloadResource(HttpServletRequest request, Long fileId) throws Exception {
		final WfFile file = fileService.getFile(fileId, new String[]{"documentClass", "version"});
		
		// ReadFileEventManager.execute supplies both the content stream and the extension to
		// serve, so the download name keeps the stored base name with that extension, e.g.
		// "report.docx" with extension "pdf" gives "report.pdf".
		OpenedFileContext fileContext = ReadFileEventManager.execute(request, file);
		
		String filename = FilenameUtils.getBaseName(file.getFileName()) + "." + fileContext.getExtension();
		
		try (InputStream is = fileContext.getInputStream()) {
			// The whole content is read into memory to learn its length; the original stream is
			// closed on return and the response reads from the byte copy.
			byte[] content = IOUtils.toByteArray(is);
			return new DownloadResource(
					filename,
					content.length,
					new ByteArrayInputStream(content));
		}
	}
	
	@RequestMapping(value="{fileId}/{processId}", method=RequestMethod.DELETE)
	@ResponseBody
	@Transactional
	public void detach(
			@PathVariable Long fileId, 
			@PathVariable String processId) throws IOException {
		// Checked with a null activity id, which lets hasRightsToDetach judge the file's links
		// across the whole process.
		if (!hasRightsToDetach(fileId, processId, null)) {
			throw new NotFullRightsException();
		}
		fileService.detachFileFromProcess(fileId, processId);
		// Actions for DELETE_DOCUMENT_FROM_PROCESS run after the detach, with no activity id.
		documentClassActionService
				.executeProcessActions(
						documentService.getDocument(fileId), 
						DocumentEventTypes.DELETE_DOCUMENT_FROM_PROCESS, 
						processId,
						null);
	}

	@RequestMapping(value="/detach/{processId}/{activityId}", method=RequestMethod.POST)
	@ResponseBody
	@Transactional
	public ResponseEntity<?> detach(
			@RequestParam List<Long> fileIds,
			@PathVariable String processId,
			@PathVariable String activityId) {
		// Every right is checked before anything is detached, so the first denied file answers 403
		// with reload false and no file of the batch is touched.
		for (Long fileId : fileIds) {
			if (!hasRightsToDetach(fileId, processId, activityId)) {
				log.error("User has no rights to detach file id: " + fileId);
				return new ResponseEntity<>(ImmutableMap.of("reload", false), HttpStatus.FORBIDDEN);
			}
		}
		// An empty list answers 200 with reload false and changes nothing.
		if (CollectionUtils.isEmpty(fileIds)) {
			return new ResponseEntity<>(ImmutableMap.of("reload", false), HttpStatus.OK);
		}
		// Computed before the detach and sent back as "reload": it is true when any file's
		// document class has a REWRITE_IDX_FROM_DOC_TO_PROCESS action handler.
		Boolean shouldReload = shouldReload(fileIds);
		fileService.detachFilesFromActivity(fileIds, processId, activityId);
		// Runs the process actions once per file, in the order of fileIds, after all of them have
		// been detached.
		fileIds.forEach(fileId ->
				documentClassActionService.executeProcessActions(
						documentService.getDocument(fileId),
						DocumentEventTypes.DELETE_DOCUMENT_FROM_PROCESS,
						processId,
						activityId));
		return new ResponseEntity<>(ImmutableMap.of("reload", shouldReload), HttpStatus.OK);
	}

	private Boolean shouldReload(List<Long> fileIds) {
		// Runs in its own TransactionTemplate on the Hibernate transaction manager, so the files
		// and their class actions are read inside a transaction; anyMatch stops at the first
		// match.
		return new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager()).execute(status ->
				fileIds.stream().anyMatch(fileId -> {
					WfFile file = fileService.getFile(fileId, new String[]{"documentClass"});
					DocumentClass documentClass = file.getDocumentClass();
					return documentClass.getActions().stream()
							.anyMatch(action -> action.getHandlerType() == DocumentHandlerTypes.REWRITE_IDX_FROM_DOC_TO_PROCESS);
				}));
	}
	
	@RequestMapping(value="{fileId}", method=RequestMethod.DELETE)
	@ResponseBody
	@Transactional
	public void deleteFile(@PathVariable Long fileId, @RequestParam(defaultValue = "false") boolean deleteAllVersions) {
		WfFile file = fileService.getFile(fileId, new String[]{});
		// A missing file, or a missing delete right below, ends the request with 200 and deletes
		// nothing.
		if (file != null) {
			// The document is loaded before deletion so that the archive actions afterwards still
			// receive it.
			WfDocument document = documentService.getDocument(fileId);

			if (!hasRightToDeleteFile(fileId, document.getDocumentClassId())) {
				return;
			}

			// deleteAllVersions removes the whole version chain through DocumentService; otherwise
			// only this file is removed through FileService.
			if(deleteAllVersions) {
				documentService.deleteAllDocumentVersions(document);
			}
			else {
				fileService.deleteFile(fileId);
			}

			// The archive actions are taken from CoreServiceFactory rather than from the injected
			// field, and they run only after a deletion.
			DocumentClassActionService dcActionService = CoreServiceFactory.getDocumentClassActionService();
			dcActionService.executeArchiveActions(document, DocumentEventTypes.DELETE_DOCUMENT_FROM_ARCHIVE);
		}
	}
	
	@RequestMapping(value="{fileId}/indexes", method=RequestMethod.PUT)
	@ResponseBody
	public void changeIndexes(@PathVariable Long fileId, @RequestBody Map<Long, Object> indexes) {
		WfFile file = fileService.getFile(fileId, new String[]{});
		// Without the file or the modify right the call does nothing and still answers 200.
		if (file != null && hasRightToModifyFile(fileId, file.getDocumentClass().getId())) {
			fileService.changeFileIndexes(fileId, indexes);
		}
	}

	private boolean hasRightToDeleteFile(Long fileId, Long documentClassId) {
		return hasRightToFile(fileId, documentClassId, "delete");
	}

	private boolean hasRightToModifyFile(Long fileId, Long documentClassId) {
		return hasRightToFile(fileId, documentClassId, "modify");
	}

	/**
	 * Checks the right at system/archive/docClasses/<classId>/<rightLevel>. NONE denies outright;
	 * any other level is handed to a DocumentSearch restricted to this class and file id, and the
	 * file counts as allowed only if that search finds it. So a PARTIAL right can still deny when
	 * the search returns 0. Any exception is logged and yields false.
	 */
	private boolean hasRightToFile(Long fileId, Long documentClassId, String rightLevel) {
		try {
			String userName = SessionUtils.getLoggedUserName();
			final int rights = Authorization.checkRight(
					RightTreeBuilder.builder().system().archive().docClasses().custom(documentClassId).custom(rightLevel).build(),
					userName, false, false);
			if(rights == Authorization.NONE) {
				log.info("User [" + userName + "] has no " + rightLevel + " rights to document class: " + documentClassId);
				return false;
			}

			DocumentSearch ds = new DocumentSearch(userName, rights);
			ds.addDocClassRestriction(documentClassId.toString());
			ds.addFileIdInRestriction(new Long[]{fileId});
			return ds.count() > 0;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return false;
	}
	
	@ResponseBody
	@RequestMapping(value = "get/**", method = RequestMethod.GET)
	public ResponseEntity<DownloadResource> getDocument(@RequestParam(required = false) String fileId, HttpServletRequest request, HttpServletResponse response) {
		// with a fileId the archive file is written directly to the response, otherwise the path is read from the files directory
		if (StringUtils.isNotBlank(fileId)) {
			// ShowFileServlet reads the request itself and writes the body to the response, so no
			// DownloadResource is built.
			readDocumentFromArchive(request, response);
			return null;
		}
		return getDocumentFromDisc(request);
	}

	@SneakyThrows
	private void readDocumentFromArchive(HttpServletRequest request, HttpServletResponse response) {
		ShowFileServlet servlet = new ShowFileServlet();
		servlet.doGet(request, response);
	}

	private ResponseEntity<DownloadResource> getDocumentFromDisc(HttpServletRequest request) {
		// The base directory is the files folder under the plusworkflow.home system property.
		String baseFilesPath = FilenameUtils.normalize(System.getProperty("plusworkflow.home") + "/files");
		File baseDirectory = new File(baseFilesPath);
		File file = new File(baseDirectory, getNormalizedFileRelativePath(request));
		// A path that resolves outside the base directory, or a file that does not exist, answers
		// 404.
		if (!isInsideDirectory(baseDirectory, file) || !file.exists())
			return new ResponseEntity<>(HttpStatus.NOT_FOUND);
		return new ResponseEntity<>(new DownloadResource(file), HttpStatus.OK);
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the comparison, and Path.startsWith
	 * compares whole name elements, so ".../files2/x" does not count as inside ".../files". An
	 * IOException counts as outside.
	 */
	private static boolean isInsideDirectory(File directory, File file) {
		try {
			return file.getCanonicalFile().toPath().startsWith(directory.getCanonicalFile().toPath());
		} catch (IOException e) {
			return false;
		}
	}

	@SneakyThrows
	private String getNormalizedFileRelativePath(HttpServletRequest request) {
		// The relative path is the part of the full request URL after "/api/documents/get/",
		// URL-decoded as UTF-8 and normalized, e.g. ".../api/documents/get/forms/a%20b.pdf" gives
		// "forms/a b.pdf". Any split that does not give exactly two parts yields "", which
		// resolves to the base directory itself.
		String requestUrl = request.getRequestURL().toString();
		String[] urlParts = requestUrl.split("/api/documents/get/");
		if (urlParts.length != 2)
			return "";
		return FilenameUtils.normalize(URLDecoder.decode(urlParts[1], "UTF-8"));
	}
	
	@ResponseStatus(HttpStatus.OK)
	@RequestMapping(value="change" , method = RequestMethod.POST)
	public void change(ChangeFileDto changeFileDto) {
		// Runs everything in one Hibernate transaction. The indexes are changed first; then, if a
		// file was sent, it is stored as a new version with the same class, the same indexes and
		// the existing description. Assert.isTrue throws IllegalArgumentException when the modify
		// right is missing or no new version was created, and the generic catch wraps that in a
		// RuntimeException, which handleBadRequest answers with 400.
		TransactionWrapper.get().doInHibernateTransaction(session -> {
			try {
				MultipartFile multipartFile = changeFileDto.getFile();
				Long fileId = changeFileDto.getFileId();
				Map<Long, Object> indexes = changeFileDto.getIndexes();
				WfFile file  = fileService.getFile(fileId, new String[]{});
				Long documentClassId = file.getDocumentClass().getId();
				Assert.isTrue(hasRightToModifyFile(fileId, documentClassId));
				if (indexes != null) {
					fileService.changeFileIndexes(fileId, indexes);
				}
				
				if(multipartFile != null) {
					DocumentDefinition definition = new DocumentDefinition();
					definition.setDocumentClassId(documentClassId);
					definition.setFileName(multipartFile.getOriginalFilename());
					definition.setIndexes(indexes);
					definition.setUserName(SessionUtils.getLoggedUserName());
					definition.setSaveAsNewVersion(true);
					try (InputStream inputStream = multipartFile.getInputStream()) {
						definition.setInputStream(inputStream);
						definition.setDescription(file.getDescription());

						AddDocumentResultMeta result = documentService.addDocumentWithMetaResult(definition);
						Assert.isTrue(result.getSavedAsNewVersion());
					}
				}
			} catch (ServiceException e) {
			    // Rethrown with the cause's message when there is a cause, so the client sees the
			    // inner error text.
			    throw new com.valdador.pwfl.util.exception.ServiceException(
			    		e.getCause() != null ? e.getCause().getMessage() : e.getMessage(), e);
			} catch (Exception ex) {
            	throw new RuntimeException(ex);
			}
		});
	}
	
	@RequestMapping(value="{fileId}/versions", method=RequestMethod.GET)
	@ResponseBody
	public List<WfFile> getFileVersions(HttpServletRequest request, HttpServletResponse response, @PathVariable("fileId") Long fileId) {
		// Returns the file of each version of fileId, with each version's links cleared in the
		// same way as in getDocuments.
		List<WfFileVersion> allVersions = fileFinder.getAllVersionsForFile(fileId);
		return allVersions.stream().map(version -> version.getFile())
				.peek(this::clearVersionFromWFfile)
				.collect(Collectors.toList());
	}
	
	private void clearVersionFromWFfiles(List<WfFile> files) {
		for (WfFile wfFile : files) {
			clearVersionFromWFfile(wfFile);
		}
	}

	private void clearVersionFromWFfile(WfFile wfFile) {
		// Nulls file, newestFile and parentFile on the version object, changing the loaded objects
		// in place.
		wfFile.getVersion().setFile(null);
		wfFile.getVersion().setNewestFile(null);
		wfFile.getVersion().setParentFile(null);
	}
	
	@RequestMapping(value="{fileId}/checkOut", method=RequestMethod.PUT)
	@ResponseBody
	public ResponseEntity<RestResult> checkOut(
			@PathVariable("fileId") Long fileId,
			HttpServletRequest request) {
		String userId = FormUtils.getUserIdFromSession(request);
		// Answers 409 with a message naming the file when another user has it checked out; the
		// same user checking out again passes through to the access check.
		if (isFileEditedByOtherUser(fileId, userId))
			return new ResponseEntity<>(getRestResultForFileEditingByOtherUser(fileId), HttpStatus.CONFLICT);

		return authorizationHelper.ensureFileAccess(fileId, () -> checkOut(fileId, userId));
	}

	private RestResult checkOut(Long fileId, String userId) {
		fileService.checkOut(fileId, userId);
		return new RestResult(true);
	}
	
	@RequestMapping(value="{fileId}/undoCheckOut", method=RequestMethod.PUT)
	@ResponseBody
	public ResponseEntity<RestResult> undoCheckOut(HttpServletRequest request, @PathVariable("fileId") Long fileId) {
		String userId = FormUtils.getUserIdFromSession(request);
        // An edit by a different user blocks the cancel unless the caller has global archive
        // rights; on success the answer is 200 with an empty body.
        if (isFileEditedByOtherUser(fileId, userId) && !Authorization.hasGlobalArchiveRights(userId)) 
            return new ResponseEntity<>(getRestResultForFileEditingByOtherUser(fileId), HttpStatus.CONFLICT);
        
        fileService.cancelCheckOut(fileId);
        return new ResponseEntity<>(HttpStatus.OK);
	}
	
	@RequestMapping(value = "/checkIn", produces = "application/json", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<RestResult> checkIn(HttpServletRequest request, CheckInFileDto file) throws Exception{
        String userId = FormUtils.getUserIdFromSession(request);
        // Check-in requires the file to be in STATE_EDIT and checked out by this user. Another
        // editor gets 409, a file not in edit gets 409 with a different message, and the modify
        // right is enforced by ensureFileModifyAccess.
        if (getFileStatus(file.getParentFileId()).equals(WfFileVersion.State.STATE_EDIT.toString())) {
            if (!userId.equals(getUserEditingFile(file.getParentFileId())))
                return new ResponseEntity<>(getRestResultForFileEditingByOtherUser(file.getParentFileId()), HttpStatus.CONFLICT);

            try {
				return authorizationHelper.ensureFileModifyAccess(file.getParentFileId(), () -> modifyFile(file, userId));
			} catch (FileSizeLimitExceededException e) {
				// The size-limit answer is 412 with the file name and the class maximum divided by
				// 1024, e.g. 10485760 becomes 10240; any other failure answers 500 with
				// exception.toString().
				WfFile parentFile = fileService.getFile(file.getParentFileId(), new String[]{"documentClass"});
				DocumentClass dc = parentFile.getDocumentClass();
				RestResult result = new RestResult(false, messageHelper.getMessage("Plik_jest_za_duzy_maksymalny_rozmiar_to",
						new Object[]{file.getFile().getOriginalFilename(), dc.getMaxFileSize() / 1024}));
				return new ResponseEntity<>(result, HttpStatus.PRECONDITION_FAILED);
            } catch (Exception exception) {
                RestResult result = new RestResult(false, exception.toString());
                return new ResponseEntity<>(result, HttpStatus.INTERNAL_SERVER_ERROR);
            }
        }
        else {
            RestResult result = new RestResult(false,
                    messageHelper.getMessage("Plik_nie_jest_w_stanie_edycji",
                            new Object[]{file.getFile().getOriginalFilename()}));
            return new ResponseEntity<>(result, HttpStatus.CONFLICT);
        }
    }
    
    /**
     * FileService.checkIn stores the upload as a new version under parentFileId with the comment
     * and returns the new file id, which is sent back as the result entity; the stream is closed
     * once checkIn returns.
     */
    private RestResult modifyFile(CheckInFileDto file, String userId) throws Exception{
        DocumentDefinition definition = new DocumentDefinition();
        definition.setFileName(file.getFile().getOriginalFilename());
        definition.setDescription(ensureDescriptionNotBlank(file.getParentFileId(), file.getDescription()));
        definition.setUserName(userId);
        Long fileId;
        try (InputStream inputStream = file.getFile().getInputStream()) {
            definition.setInputStream(inputStream);
            fileId = fileService.checkIn(definition, file.getParentFileId(), file.getComment());
        }
        EntityRestResult<Long> result = new EntityRestResult<Long>(true);
        result.setEntity(fileId);
        return result;
    }

    private String ensureDescriptionNotBlank(Long fileId, String desc) {
		// A blank description falls back to the parent file's description; if the parent is
		// missing, the blank value is kept.
		if (StringUtils.isNotBlank(desc)) {
			return desc;
		}
		WfFile file = fileService.getFile(fileId, new String[]{});
		return file != null ? file.getDescription() : desc;
	}

    @RequestMapping(value="{fileId}/status", method=RequestMethod.GET)
    @ResponseBody
    public String getFileStatus(@PathVariable("fileId") Long fileId, HttpServletRequest request){
        // Returns the raw state string of the version record, the same value that is compared with
        // STATE_EDIT.toString() in the checks below.
        return getFileStatus(fileId);
    }
	
	private String getFileStatus(Long fileId){
        return fileService.getVersionForFile(fileId).getState();
    }
	
	private String getUserEditingFile(Long fileId){
        return fileService.getVersionForFile(fileId).getCheckOutUserName();
    }
	
	private boolean isFileEditedByOtherUser(Long fileId, String userId){
        // True only when the file is in edit state and its check-out user differs from userId; a
        // file not in edit always gives false.
        if (getFileStatus(fileId).equals(WfFileVersion.State.STATE_EDIT.toString()) && !userId.equals(getUserEditingFile(fileId)))
            return true;
        else
            return false;
    }
	
	private RestResult getRestResultForFileEditingByOtherUser(Long fileId) {
    	// The message names the file of the version record, i.e. the file that record points to.
    	String fileName = fileService.getVersionForFile(fileId).getFile().getFileName();
    	String message = messageHelper.getMessage("Plik_jest_w_trakcie_edycji_inny_uzytkownik", new Object[]{fileName});
   
    	return new RestResult(false, message);
    }
	
	@ResponseBody
	@RequestMapping("{fileId}/canRead")
	public Map<String, Boolean> hasRightToRead(@PathVariable Long fileId) {
		String userName = SessionUtils.getLoggedUserName();
		Authorization.hasRightsToReadFile(userName, fileId);

		// Answers with a single-entry map, {"canRead": true} or {"canRead": false}.
		return ImmutableMap.of("canRead", Authorization.hasRightsToReadFile(userName, fileId));
	}

	@ResponseBody
	@RequestMapping("{fileId}/canDetach")
	public boolean canDetach(@PathVariable Long fileId,
							 @RequestParam String processId,
							 @RequestParam String activityId) {
		// Exposes the same check that detach runs before it detaches.
		return hasRightsToDetach(fileId, processId, activityId);
	}

	private Boolean hasRightsToDetach(Long fileId, String processId, String activityId) {
		// Inside a Hibernate transaction it first looks for the file's link to the given activity,
		// then for a document attached to the process only. If neither exists and activityId is
		// null, all of the file's activity links in that process must grant the detach right, and
		// an empty set gives true through allMatch. Otherwise the found link's document class
		// decides, and a denial is logged.
		return transactionWrapper.doInHibernateTransaction((TransactionWrapper.HibernateCallable<Boolean>) session -> {
			String userName = SessionUtils.getLoggedUserName();
			ActivityDocument activityDocument = activityDocumentService.getActivityDocument(fileId, activityId);
			if (activityDocument == null) {
				activityDocument = activityDocumentService.getOnlyProcessDocument(fileId, processId);
			}
			if (activityDocument == null && activityId == null) {
				// detached from the whole process: the file may be attached through its activities only
				return activityDocumentService.getActivityDocuments(fileId).stream()
						.filter(document -> processId.equals(document.getProcess().getProcessId()))
						.allMatch(document -> Authorization.hasRightsToDetachDocument(document, userName,
								document.getFile().getDocumentClass().getId()));
			}
			DocumentClass docClass = activityDocument.getFile().getDocumentClass();

			boolean hasRights = Authorization.hasRightsToDetachDocument(activityDocument, userName, docClass.getId());
			if (!hasRights) {
				log.info("User [" + userName + "] has no detach rights to document class: " + docClass.getName());
				return false;
			}
			return true;
		});
	}
	
	/**
	 * Catches exceptions that escape any handler of this controller, including the wrapped ones
	 * from change, and answers 400 with the exception message.
	 */
	@ExceptionHandler({IllegalArgumentException.class, RuntimeException.class, ServiceException.class})
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public RestResult handleBadRequest(Exception e) {
        return new RestResult(false, e.getMessage());
    }
}
