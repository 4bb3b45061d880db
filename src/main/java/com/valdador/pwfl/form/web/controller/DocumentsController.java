/*
 * Serves the document panel of process forms and the document archive under /form/documents,
 * mostly by reading the session user and handing the work to DocumentsService. It checks planned
 * upload sizes against a document class limit, uploads, checks files in and out, searches the
 * archive, lists document classes and their index mappings, and returns UI definitions as JSON
 * wrapped in result objects. ZIP export takes two requests that must come in order: exportToZip
 * parks the archive stream in a shared static map under a random UUID, and download removes it, so
 * each export can be fetched only once. upload and checkIn leave an audit record on the request
 * under "audit", while uploadJson and checkOut only set an "auditSuccess" flag. The exception
 * handlers turn ProcessNotFoundException, NoFilesToExportException and HttpClientErrorException
 * into 404 and ServiceException into 400, each with a RestResult body holding the exception
 * message.
 */
package com.valdador.pwfl.form.web.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.talrarex.util.Authorization;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.documents.handlers.DocumentHandlerTypes;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassAction;
import com.valdador.pwfl.archive.DocumentClassActionFinder;
import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.DocumentUploadSource;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.audit.AuditWrapper;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.form.dto.documents.ArchiveDocumentDto;
import com.valdador.pwfl.form.dto.documents.DocumentAttachedToProcessDto;
import com.valdador.pwfl.form.dto.documents.DocumentClassDto;
import com.valdador.pwfl.form.dto.documents.DocumentTemplateDto;
import com.valdador.pwfl.form.dto.documents.TableDocumentDto;
import com.valdador.pwfl.form.exception.NoFilesToExportException;
import com.valdador.pwfl.form.exception.UploadDocumentException;
import com.valdador.pwfl.form.language.FormTranslator;
import com.valdador.pwfl.form.service.DocumentsService;
import com.valdador.pwfl.form.service.support.DocumentsUploadSummary;
import com.valdador.pwfl.form.util.FormUtils;
import com.valdador.pwfl.form.util.enumeration.DocumentClassRight;
import com.valdador.pwfl.form.util.object.IndexSync;
import com.valdador.pwfl.form.util.object.PagingInfo;
import com.valdador.pwfl.form.util.object.SortInfo;
import com.valdador.pwfl.form.util.object.builder.IndexesSyncBuilder;
import com.valdador.pwfl.form.web.controller.internal.FileMetaData;
import com.valdador.pwfl.form.web.controller.internal.FilesToCheck;
import com.valdador.pwfl.form.web.form.CheckInDocumentForm;
import com.valdador.pwfl.form.web.form.DocumentsUploadForm;
import com.valdador.pwfl.form.web.form.SearchDocumentsInArchiveForm;
import com.valdador.pwfl.form.web.form.SearchDocumentsInArchiveWindowForm;
import com.valdador.pwfl.form.web.result.DataSubmitResult;
import com.valdador.pwfl.form.web.result.JsonSubmitResult;
import com.valdador.pwfl.form.web.result.RefreshDocumentsViewResult;
import com.valdador.pwfl.form.web.result.SubmitResult;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.web.support.io.DownloadResource;
import com.valdador.pwfl.web.util.SessionUtils;
import com.valdador.pwfl.workflow.form.action.ActionUIFragment;
import com.valdador.pwfl.workflow.process.exception.ProcessNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.client.HttpClientErrorException;

@Controller
@RequestMapping("/form/documents")
public class DocumentsController {

	private static final Logger log = LoggerFactory.getLogger(DocumentsController.class);

    /**
     * Serializes the RestResult and file-list bodies of upload, uploadJson and checkIn, which
     * return their JSON as a String with a text/html content type.
     */
    private final ObjectMapper mapper = new ObjectMapper();

	@Autowired
	private DocumentsService documentsService;
	@Autowired
	private DocumentClassService documentClassService;
	@Autowired
	private FormTranslator formTranslator;
	@Autowired
	private DocumentClassActionFinder documentActionFinder;
	@Autowired
	private IndexesSyncBuilder indexesSyncBuilder;
    @Autowired
    private DocumentService documentService;
    @Autowired
    private DocumentClassActionService documentClassActionService;
    @Autowired
    private Experimental experimental;

	/**
	 * Static, so every request in the application shares it: exportToZip puts an export stream
	 * here under a fresh random UUID and download takes it out. An entry stays here, with its
	 * stream open, until its id is requested.
	 */
	private static ConcurrentMap<UUID, InputStream> oneTimeFiles = new ConcurrentHashMap<>();

    private final ObjectMapper objectMapper = new ObjectMapper();

	@RequestMapping(value = "/checkSize", method = RequestMethod.POST)
	public @ResponseBody JsonSubmitResult checkFilesSize(@RequestBody FilesToCheck data) {
		JsonSubmitResult result = new JsonSubmitResult();
		// Starts as success, so a class with no limit or an empty file list passes.
		result.setSuccess(true);

		DocumentClass documentClass = documentClassService.get(data.getDocumentClassId());
		Long maxSize = documentClass.getMaxFileSize();
		
		// A null maximum means the class has no size limit, and the file list is not even read.
		if (maxSize == null) {
			return result;
		}
		
		List<FileMetaData> files = data.getFiles();
		
		// Stops at the first file that is too large, so the message names only that file even when
		// several exceed the limit.
		for (FileMetaData file : files) {
			// Strictly greater, so a file exactly at the limit passes.
			if (file.getSize() > maxSize) {
				result.setSuccess(false);
				// The limit is shown divided by 1024 with integer division: a limit of 2097152
				// gives 2048, and 1500 gives 1.
				result.setMessage(MessageHelper.getMessage("Plik_jest_za_duzy_maksymalny_rozmiar_to",
                        file.getName(), (documentClass.getMaxFileSize() / 1024)));
				break;
			}
		}
		
		return result;
	}
	
	@RequestMapping(value = "/upload", method = RequestMethod.POST, produces="text/html;charset=UTF-8")
	public @ResponseBody String upload(HttpServletRequest request, DocumentsUploadForm form) throws JsonProcessingException {
		String userId = FormUtils.getUserIdFromSession(request);
		boolean success = true;
		String message = "";

		try {
			DocumentsUploadSummary summary = documentsService.upload(form.getProcessId(),
					form.getActivityId(), userId, form.getFiles(), form.getDocumentClassId(), form.getDescription(),
					form.getIndexes(), form.isSaveAsNewVersion());

			// Any message from the service turns the result into a failure. Messages are joined
			// with no separator, so "A." and "B." come out as "A.B.".
			if (summary.hasMessages()) {
				success = false;
				for (String msg : summary.getMessages()) {
					message += msg;
				}
			}
		} catch (UploadDocumentException e) {
			// An UploadDocumentException is swapped for one generic localized message. Other
			// exceptions are not caught here and go to the handlers below.
			success = false;
			message = MessageHelper.getMessage("Wystapil_blad_podczas_przesylania_dokumentow");
		}
		// Runs on both the success and the failure path, so the audit record always reflects the
		// final outcome.
		request.setAttribute("audit", buildUploadAudit(success, form));

		return mapper.writeValueAsString(new RestResult(success, message));
	}

    @RequestMapping(value = "/upload/json", method = RequestMethod.POST, produces="text/html;charset=UTF-8")
    public @ResponseBody String uploadJson(HttpServletRequest request, DocumentsUploadForm form)
            throws UploadDocumentException, JsonProcessingException {
        String userId = FormUtils.getUserIdFromSession(request);

        DocumentsUploadSummary summary = documentsService.uploadWithResult(form.getProcessId(),
                form.getActivityId(), userId, form.getFiles(), form.getDocumentClassId(), form.getDescription(),
                form.getIndexes(), form.isSaveAsNewVersion());

        // Reached only when the service returned without throwing.
        request.setAttribute("auditSuccess", true);

        List<WfFile> files = new ArrayList<>();
        for (WfDocument document : summary.getDocuments()) {
            WfFile file = document.getFile();
            // These three associations are cleared on the WfFile objects the service returned
            // before they are serialized, so Jackson writes the file without them. The entities
            // themselves are changed, not copies.
            file.setActivityDocuments(null);
            file.setVersion(null);
            file.setDocumentClass(null);
            files.add(file);
        }

        return mapper.writeValueAsString(files);
    }

	@RequestMapping(value = "/get", method = RequestMethod.GET)
	public @ResponseBody List<TableDocumentDto> get(@RequestParam(value="processId") String processId,
			@RequestParam(value="activityId") String activityId,
			@RequestParam(value="isHistory") boolean isHistory) {
		return documentsService.getAll(processId, activityId, isHistory);
	}
	
	@RequestMapping(value = "/exportToZip", method = RequestMethod.POST)
	public @ResponseBody String exportToZip(HttpServletRequest request,
			@RequestParam(value="processId") String processId,
			@RequestParam(value="activityId") String activityId,
			@RequestParam(value="processKey") String processKey) {
		String userId = FormUtils.getUserIdFromSession(request);
		InputStream inputStream = documentsService.exportToZip(processId, activityId, userId, processKey);
		UUID id = UUID.randomUUID();
		oneTimeFiles.put(id, inputStream);
		return id.toString();
	}
	
	@RequestMapping(value = "download/{uuid}", method = RequestMethod.GET)
	public @ResponseBody DownloadResource download(@PathVariable String uuid) throws IOException {
		// A malformed id throws IllegalArgumentException here, before the map is looked up.
		UUID id = UUID.fromString(uuid);
		// remove, not get, makes the link single-use: a second request for the same id finds null
		// and gets a 404 through the HttpClientErrorException handler.
		InputStream inputStream = oneTimeFiles.remove(id);
        if (inputStream == null)
            throw new HttpClientErrorException(HttpStatus.NOT_FOUND);
		// The length passed along is the stream's available() count, that is, the bytes it reports
		// as readable without blocking.
		return new DownloadResource("eksport.zip", inputStream.available(), inputStream);
	}

	@RequestMapping(value = "/refreshView", method = RequestMethod.POST)
	public @ResponseBody RefreshDocumentsViewResult refreshView(HttpServletRequest request,
			@RequestParam(value="processDefId") String processDefId,
			@RequestParam(value="activityDefId") String activityDefId,
			@RequestParam(value="activityId") String activityId,
			@RequestParam(value="uiFragment") String uiFragment,
			@RequestParam(value="processRightKey") String processRightKey) {
		String userId = FormUtils.getUserIdFromSession(request);
		// uiFragment must be the exact name of an ActionUIFragment constant, because valueOf
		// throws IllegalArgumentException for any other text.
		List<String> documentViewPanels = documentsService.getViewJsonsForActivity(processDefId, activityDefId, activityId, userId, ActionUIFragment.valueOf(uiFragment), processRightKey);
		RefreshDocumentsViewResult result = new RefreshDocumentsViewResult();
		result.setDocumentViewPanels(documentViewPanels);
		result.setSuccess(true);
		return result;
	}
	
	@RequestMapping(value = "/showDocumentActionsMenu", method = RequestMethod.GET)
	public @ResponseBody JsonSubmitResult showDocumentActionsMenu(HttpServletRequest request,
			@RequestParam(value="fileId") Long fileId,
			@RequestParam(value="activityId") String activityId,
			@RequestParam(value="processId") String processId) {
		Locale locale = LocaleContextHolder.getLocale();
		String userId = FormUtils.getUserIdFromSession(request);
		String json = documentsService.getDocumentsTableActionsMenuJson(fileId, userId, locale, processId, activityId);
		return buildJsonSubmitResult(json);
	}
	
	@RequestMapping(value = "/showSendFromDiscForm", method = RequestMethod.GET)
	public @ResponseBody JsonSubmitResult showSendFromDiscForm(HttpServletRequest request,
			@RequestParam(value="fileId") Long fileId,
			@RequestParam(value="activityId") String activityId,
			@RequestParam(value="processId") String processId) {
		String userId = FormUtils.getUserIdFromSession(request);
		Locale locale = LocaleContextHolder.getLocale();
		String json = documentsService.getSendDocumentsFromDiscFormJson(fileId, processId, activityId, userId, locale);
		return buildJsonSubmitResult(json);
	}

	@RequestMapping(value = "/getDocumentClasses", method = RequestMethod.GET)
	public @ResponseBody List<DocumentClassDto> getDocumentClasses(HttpServletRequest request,
			@RequestParam(value="documentClassRight") String documentClassRightStr,
			@RequestParam(required = false, defaultValue = "ALL") DocumentUploadSource uploadSource,
			@RequestParam(value="processDefId") String processDefId,
			@RequestParam(value = "query", required = false) String query
	) {
		String userId = FormUtils.getUserIdFromSession(request);
		List<DocumentClassDto> documentClasses;
		// The ADD branches do not pass the right string on, because the query methods they call
		// serve only that right.
		if (DocumentClassRight.getByName(documentClassRightStr) == DocumentClassRight.ADD) {
			if (uploadSource == DocumentUploadSource.PROCESS) {
				documentClasses = documentsService.getDocumentClassesForUserAndProcess(userId, processDefId);
			} else {
				documentClasses = documentsService.getDocumentClassesForUser(userId, uploadSource);
			}
		} else {
			if (uploadSource == DocumentUploadSource.PROCESS) {
				documentClasses = documentsService.getDocumentClassesForUserAndProcess(userId, documentClassRightStr, processDefId);
			} else {
				documentClasses = documentsService.getDocumentClassesForUser(userId, documentClassRightStr);
			}
		}
		// An optional filter matching the query as a substring of the class name, ignoring case:
		// query "Inv" keeps "invoice" and "Old invoices". A null or blank query returns the
		// service list unchanged.
		return StringUtils.isNotBlank(query) ? documentClasses.stream()
				.filter(d -> d.getName().toLowerCase().contains(query.toLowerCase()))
				.collect(Collectors.toList())
				: documentClasses;
	}
	
	@ResponseBody
    @RequestMapping(value="/getIndexes", method=RequestMethod.GET)
    public String getIndexes(@RequestParam(value="documentClassId") Long documentClassId) {
        Locale locale = LocaleContextHolder.getLocale();
		Gson gson = new Gson();
        return gson.toJson(documentsService.getDocumentClassIndexes(documentClassId, locale));
    }

	@ResponseBody
	@RequestMapping(value = "/getDocumentClassIndexesForDocumentClassName", method = RequestMethod.GET)
	public String getDocumentClassIndexesForDocumentClassName(@RequestParam(value = "documentClassName") String documentClassName) {
		Long docClassId = documentClassService.getDocumentClass(documentClassName, new String[]{})
				.getId();
		return getIndexes(docClassId);
	}

	/**
	 * Builds a query for the single DocumentClassAction matching the class id, event source and
	 * handler type, with the process definition id stored in its value field. The action's value2
	 * is then parsed into IndexSync rules, and an empty list is returned when no action matches.
	 */
	private List<IndexSync> getIndexSyncs(String processDefId, String source, String type, Long id) {
		DetachedCriteria criteria = DetachedCriteria.forClass(DocumentClassAction.class);
		criteria.add(Restrictions.eq("documentClass.id", id));
		criteria.add(Restrictions.eq("source", source));
		criteria.add(Restrictions.eq("type", type));
		criteria.add(Restrictions.eq("value", processDefId));

		DocumentClassAction action = this.documentActionFinder.findOne(criteria);

		return buildIndexesSync(action);
	}

	@ResponseBody
	@RequestMapping(value = "/indexes", method = RequestMethod.GET)
	public List<IndexSync> getIndexes(
			@RequestParam(value = "processDefId") String processDefId,
			@RequestParam(value = "documentClassId") Long documentClassId,
			@RequestParam(value = "source", required = false, defaultValue = "newDocumentInProcess") String source,
			@RequestParam(value = "type", required = false, defaultValue = "rewriteIdxFromProcessToDoc") String type) {

		return getIndexSyncs(processDefId, source, type, documentClassId);
	}

	@ResponseBody
	@RequestMapping(value = "/indexesForProcessId", method = RequestMethod.GET)
	public List<IndexSync> getIndexesForProcessId(
			@RequestParam(value = "processId") String processId,
			@RequestParam(value = "documentClassId") Long documentClassId,
			@RequestParam(value = "source", required = false, defaultValue = "newDocumentInProcess") String source,
			@RequestParam(value = "type", required = false, defaultValue = "rewriteIdxFromProcessToDoc") String type) {

		// Actions are stored under the process definition id, so the process instance id is
		// converted to it first.
		String processDefId = SharkFunctions.getProcessDefId(processId);

		return getIndexSyncs(processDefId, source, type, documentClassId);
	}

	@ResponseBody
	@RequestMapping(value = "/indexesForClassName", method = RequestMethod.GET)
	public List<IndexSync> getIndexesForClassName(
			@RequestParam(value = "processDefId") String processDefId,
			@RequestParam(value = "documentClassName") String documentClassName,
			@RequestParam(value = "source", required = false, defaultValue = "newDocumentInProcess") String source,
			@RequestParam(value = "type", required = false, defaultValue = "rewriteIdxFromProcessToDoc") String type) {

		// Same lookup as getIndexes, but the class is resolved from its name with an empty String
		// array as the second argument.
		Long documentClassId = documentClassService.getDocumentClass(documentClassName, new String[]{})
				.getId();

		return getIndexSyncs(processDefId, source, type, documentClassId);
	}
	
	/**
	 * The value2 of the action holds several sync configurations separated by "&", and each one is
	 * built into one IndexSync in order: "a&b" gives two rules. A null action gives a new,
	 * modifiable empty LinkedList.
	 */
	private List<IndexSync> buildIndexesSync(DocumentClassAction documentAction) {
		if (documentAction != null) {
			String[] syncChain = documentAction.getValue2().split("&");
			return Arrays.asList(syncChain).stream()
				.map(syncConfig -> indexesSyncBuilder.build(syncConfig))
				.collect(Collectors.toList());
		}
		return new LinkedList<>();
	}
	
	@RequestMapping(value = "/showSearchInArchiveWindow", method = RequestMethod.POST)
	public @ResponseBody JsonSubmitResult showSearchInArchiveWindow(HttpServletRequest request,
			SearchDocumentsInArchiveWindowForm form) {
		Locale locale = LocaleContextHolder.getLocale();
		String userId = FormUtils.getUserIdFromSession(request);
		String json = documentsService.getSearchDocumentsInArchiveWindowJson(form.getProcessId(),
			form.getActivityId(), form.getDocumentClassId(), form.getIndexes(), userId, locale);
		return buildJsonSubmitResult(json);
	}
	
	@RequestMapping(value = "/searchInArchive", method = RequestMethod.GET)
	public @ResponseBody DataSubmitResult<ArchiveDocumentDto> searchInArchive(SearchDocumentsInArchiveForm form,
			PagingInfo pagingInfo, SortInfo sortInfo) {
		CountedResult<ArchiveDocumentDto> countedResult = documentsService.searchInArchive(
			form.getDocumentClassId(), form.getIndexes(), pagingInfo, sortInfo);
		DataSubmitResult<ArchiveDocumentDto> result = new DataSubmitResult<>();
		result.setData(countedResult.getData());
		result.setTotal(countedResult.getTotal());
		result.setSuccess(true);
		return result;
	}
	
	@RequestMapping(value = "/showArchiveDocumentActionsMenu", method = RequestMethod.GET)
	public @ResponseBody JsonSubmitResult showArchiveDocumentActionsMenu(HttpServletRequest request) {
		Locale locale = LocaleContextHolder.getLocale();
		String json = documentsService.getArchiveDocumentsTableActionsMenuJson(locale);
		return buildJsonSubmitResult(json);
	}
	
	@RequestMapping(value = "/getDocumentTemplates", method = RequestMethod.GET)
	public @ResponseBody List<DocumentTemplateDto> getDocumentTemplates(HttpServletRequest request,
			@RequestParam(value="processDefId") String processDefId) {
		return documentsService.getDocumentTemplatesForProcess(processDefId);
	}
	
	@RequestMapping(value = "/checkOut", method = RequestMethod.GET)
	public @ResponseBody SubmitResult checkOut(HttpServletRequest request,
			@RequestParam(value="fileId") Long fileId) {
		Locale locale = LocaleContextHolder.getLocale();
		String userId = FormUtils.getUserIdFromSession(request);
		documentsService.checkOut(userId, fileId);
		SubmitResult result = new SubmitResult();
		result.setMessage(formTranslator.translateMessage(locale, "Pobrano_dokument_do_zmiany"));
		result.setSuccess(true);
		request.setAttribute("auditSuccess", true);
		return result;
	}
	
	@RequestMapping(value = "/undoCheckOut", method = RequestMethod.GET)
	public @ResponseBody SubmitResult undoCheckOut(HttpServletRequest request,
			@RequestParam(value="fileId") Long fileId) {
		Locale locale = LocaleContextHolder.getLocale();
		documentsService.undoCheckOut(fileId);
		SubmitResult result = new SubmitResult();
		result.setMessage(formTranslator.translateMessage(locale, "Anulowano_zmiany"));
		result.setSuccess(true);
		return result;
	}
	
	@RequestMapping(value = "/checkIn", method = RequestMethod.POST, produces="text/html;charset=UTF-8")
	public @ResponseBody String checkIn(HttpServletRequest request, CheckInDocumentForm form) throws JsonProcessingException {
		boolean success = true;
		String message = "";
		
		try {
			String userId = FormUtils.getUserIdFromSession(request);
			DocumentsUploadSummary summary = documentsService.checkIn(userId,
					form.getFile(), form.getParentFileId(), form.getDescription(), form.getComment(), form.getProcessId(),
					form.getActivityId());
			
			// As in upload, any service message means failure, and the messages are joined with no
			// separator.
			if (summary.hasMessages()) {
				success = false;
				for (String msg : summary.getMessages()) {
					message += msg;
				}
			}
		} catch (UploadDocumentException e) {
			success = false;
			message = MessageHelper.getMessage("Wystapil_blad_podczas_przesylania_dokumentow");
		}
		
		// Set after the try block, so both outcomes are audited.
		request.setAttribute("audit", buildCheckInAudit(success, form));
		
		return mapper.writeValueAsString(new RestResult(success, message));
	}
	
	@RequestMapping(value = "/showAddFromDiscForm", method = RequestMethod.GET)
	public @ResponseBody JsonSubmitResult showAddFromDiscForm(HttpServletRequest request,
			@RequestParam(value="processId") String processId,
			@RequestParam(value="activityId") String activityId) {
		Locale locale = LocaleContextHolder.getLocale();
		String userId = FormUtils.getUserIdFromSession(request);
		String json = documentsService.getAddDocumentsFromDiscFormJson(processId, activityId, userId, locale);
		return buildJsonSubmitResult(json);
	}

	@RequestMapping(value = "/showAddFromArchiveForm", method = RequestMethod.GET)
	public @ResponseBody JsonSubmitResult showAddFromArchiveForm(HttpServletRequest request,
			@RequestParam(value="processId") String processId,
			@RequestParam(value="activityId") String activityId) {
		Locale locale = LocaleContextHolder.getLocale();
		String userId = FormUtils.getUserIdFromSession(request);
		String json = documentsService.getAddDocumentsFromArchiveFormJson(processId, activityId, userId, locale);
		return buildJsonSubmitResult(json);
	}

	
	@RequestMapping(value = "/showAddFromTemplateForm", method = RequestMethod.GET)
	public @ResponseBody JsonSubmitResult showAddFromTemplateForm(HttpServletRequest request,
			@RequestParam(value="processId") String processId,
			@RequestParam(value="activityId") String activityId) {
		Locale locale = LocaleContextHolder.getLocale();
		String userId = FormUtils.getUserIdFromSession(request);
		String json = documentsService.getAddDocumentsFromTemplateFormJson(processId, activityId, userId, locale);
		return buildJsonSubmitResult(json);
	}
	
	@ResponseBody
	@RequestMapping(value = "attachFromArchive", method = RequestMethod.POST)
	public ResponseEntity<?> needsReloadAfterAddFromArchive(HttpSession session, @RequestParam(value = "fileId") Long fileId,
                                                            @RequestParam(value = "processId") String processId,
                                                            @RequestParam(value = "activityId") String activityId) {
        String username = (String) session.getAttribute("username");
        boolean hasRights = Authorization.hasRightsToReadFile(username, fileId);
        if (hasRights) {
            WfDocument document = documentService.getDocument(fileId);
            // Worked out from the document class before attaching. It is true when any action of
            // the class uses the REWRITE_IDX_FROM_DOC_TO_PROCESS handler type.
            Boolean shouldReload = shouldReload(document.getDocumentClassId());
            documentService.attachDocumentToProcess(document, username, processId, activityId);
            // Runs after the attach, so the ADD_DOCUMENT_TO_PROCESS actions of the class run with
            // the document already attached to the process.
            documentClassActionService.executeProcessActions(document,
                    DocumentEventTypes.ADD_DOCUMENT_TO_PROCESS, processId, activityId);
            return new ResponseEntity<>(ImmutableMap.of("reload", shouldReload), HttpStatus.OK);
        }
        return new ResponseEntity<>(HttpStatus.UNAUTHORIZED);
    }

	@RequestMapping("/attachedToProcess")
	public @ResponseBody List<DocumentAttachedToProcessDto> getDocumentsAttachedToProcess(@RequestParam String processId) {
		return documentsService.getDocumentsAttachedToProcess(processId, SessionUtils.getLoggedUserName());
	}

	@ExceptionHandler(ProcessNotFoundException.class)
	@ResponseStatus(HttpStatus.NOT_FOUND)
	@ResponseBody
	public RestResult handleProcessNotFoundException(ProcessNotFoundException e) {
		return new RestResult(false, e.getMessage());
	}

	/**
	 * Loads the class and walks its actions inside one Hibernate transaction, so both reads happen
	 * within the same transaction. A class with no actions yields false because anyMatch is false
	 * on an empty stream.
	 */
	private Boolean shouldReload(Long documentClassId) {
        return new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager())
                .execute(status -> documentClassService.get(documentClassId)
                        .getActions()
                        .stream()
                        .anyMatch(action ->
                                action.getHandlerType() ==
                                        DocumentHandlerTypes.REWRITE_IDX_FROM_DOC_TO_PROCESS)
                );
    }
	
	/**
	 * Every caller treats reaching this point as success, so the flag is always true and only the
	 * JSON varies.
	 */
	private JsonSubmitResult buildJsonSubmitResult(String json) {
		JsonSubmitResult result = new JsonSubmitResult();
		result.setJson(json);
		result.setSuccess(true);
		return result;
	}

    /**
     * The audit type is upload-from-archive unless processId holds non-whitespace text: null, ""
     * or "  " stay archive, while "123" gives upload-from-process.
     */
    private static AuditWrapper buildUploadAudit(boolean success, DocumentsUploadForm form) {
        AuditTypes auditType = AuditTypes.AUDIT_UPLOAD_FILE_FROM_ARCHIVE;

        if (StringUtils.isNotBlank(form.getProcessId()))
            auditType = AuditTypes.AUDIT_UPLOAD_FILE_FROM_PROCESS;

        // Values may be null when the form lacks them, and HashMap accepts null values.
        Map<String, Object> params = new HashMap<>();
        params.put("processId", form.getProcessId());
        params.put("activityId", form.getActivityId());
        params.put("description", form.getDescription());
        params.put("documentClassId", form.getDocumentClassId());

        return AuditBuilder.getInstance().
                params(params).
                type(auditType).
                success(success).
                build();
    }

    /**
     * Records the check-in context, including the parent file id and comment, with a fixed
     * check-in audit type.
     */
    private static AuditWrapper buildCheckInAudit(boolean success, CheckInDocumentForm form) {
        Map<String, Object> params = new HashMap<>();
        params.put("processId", form.getProcessId());
        params.put("activityId", form.getActivityId());
        params.put("parentFileId", form.getParentFileId());
        params.put("description", form.getDescription());
        params.put("comment", form.getComment());

        return AuditBuilder.getInstance().
                params(params).
                type(AuditTypes.AUDIT_CHECK_IN_DOCUMENT_FROM_ACTIVITY).
                success(success).
                build();
    }

	@ExceptionHandler(NoFilesToExportException.class)
	@ResponseStatus(HttpStatus.NOT_FOUND)
	@ResponseBody
	public RestResult handleNoFilesToExportException(NoFilesToExportException exc) {
		return new RestResult(false, exc.getMessage());
	}

	@ExceptionHandler(HttpClientErrorException.class)
	@ResponseStatus(HttpStatus.NOT_FOUND)
	@ResponseBody
	public RestResult handleHttpClientErrorException(HttpClientErrorException exc) {
		return new RestResult(false, exc.getMessage());
	}

    @ExceptionHandler(ServiceException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public RestResult handleServiceException(ServiceException e) {
        return new RestResult(false, e.getMessage());
    }

}
