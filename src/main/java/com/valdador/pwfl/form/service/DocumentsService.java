/*
 * Backs the task form's documents panel on top of the archive services. It stores uploaded files
 * as documents and runs their class actions, lists and zips a task's or a process's files, and
 * builds the document view panels. It also offers document classes filtered by the user's rights
 * and the process definition, searches the archive by index values, and checks files in and out.
 * Most form and menu answers are built as LinkedHashMaps and serialised by toJson through the one
 * shared ObjectMapper, so their keys keep insertion order. The zip export, the view panels and the
 * attached-documents list check read rights one file at a time through Authorization.
 */
package com.valdador.pwfl.form.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.database.DocumentTemplateTable;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.database.documentViews.DocumentViewDisplayLocation;
import com.talrarex.database.documentViews.DocumentViewsTable;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.util.Authorization;
import com.talrarex.util.documents.DocumentEventTypes;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.DocumentTemplateService;
import com.valdador.pwfl.archive.DocumentUploadSource;
import com.valdador.pwfl.archive.DocumentViewsService;
import com.valdador.pwfl.archive.FileFinder;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.IndexInfo;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.WfFileVersion;
import com.valdador.pwfl.archive.exception.FileSizeLimitExceededException;
import com.valdador.pwfl.archive.util.AddDocumentResultMeta;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.form.dto.documents.ArchiveDocumentDto;
import com.valdador.pwfl.form.dto.documents.DocumentAttachedToProcessDto;
import com.valdador.pwfl.form.dto.documents.DocumentClassDto;
import com.valdador.pwfl.form.dto.documents.DocumentTemplateDto;
import com.valdador.pwfl.form.dto.documents.TableDocumentDto;
import com.valdador.pwfl.form.exception.NoFilesToExportException;
import com.valdador.pwfl.form.exception.UploadDocumentException;
import com.valdador.pwfl.form.service.support.DocumentsUploadSummary;
import com.valdador.pwfl.form.util.enumeration.DocumentClassRight;
import com.valdador.pwfl.form.util.object.PagingInfo;
import com.valdador.pwfl.form.util.object.SortInfo;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.ActivityDocument;
import com.valdador.pwfl.workflow.activity.ActivityDocumentService;
import com.valdador.pwfl.workflow.form.action.ActionUIFragment;
import com.valdador.pwfl.workflow.process.ProcessDocumentClass;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.ProcessFinder;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.exception.ProcessNotFoundException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * The documents panel of the task form: uploads, the task's documents, exports, archive searches and
 * the JSON descriptions of its menus and forms.
 */
@Service
@Transactional
public class DocumentsService {

	/**
	 * Created once with default settings and shared by every toJson call, which only writes values
	 * with it.
	 */
	private final ObjectMapper mapper = new ObjectMapper();

	@Autowired
	private DocumentService documentService;
	@Autowired
	private DocumentClassService documentClassService;
	@Autowired
	private DocumentClassActionService documentClassActionService;
	@Autowired
	private FileService fileService;
	@Autowired
	private FileFinder fileFinder;
	@Autowired
	@Qualifier("documentFinder")
	private DocumentFinder documentFinder;
	@Autowired
	private ActivityDocumentService activityDocumentService;
	@Autowired
	private DocumentTemplateService documentTemplateService;
	@Autowired
	private DocumentViewsService documentViewsService;
	@Autowired
	private ProcessService processService;
	@Autowired
	private ProcessFinder processFinder;

	/** Stores each file as a document of the class; a refused file leaves a message and the others go on. */
	public DocumentsUploadSummary upload(String processId, String activityId, String userName, List<MultipartFile> files,
			Long documentClassId, String description, Map<Long, String> indexes, boolean saveAsNewVersion) throws UploadDocumentException {
		// Collects the stored documents and one message per refused file, so a file that fails to
		// store does not stop the loop.
		DocumentsUploadSummary summary = new DocumentsUploadSummary();
		for (MultipartFile file : files) {
			// Null and empty uploads are skipped without a message, so a list of only empty files
			// yields an empty summary.
			if (file == null || file.isEmpty()) {
				continue;
			}
			DocumentDefinition definition = new DocumentDefinition();
			definition.setFileName(file.getOriginalFilename());
			definition.setDescription(description);
			definition.setDocumentClassId(documentClassId);
			// Blank index values are dropped before storing; see toIndexValues.
			definition.setIndexes(toIndexValues(indexes));
			definition.setUserName(userName);
			// Blank process or activity ids become null, which makes executeNewDocumentActions run
			// archive actions instead of process actions.
			definition.setProcessId(StringUtils.trimToNull(processId));
			definition.setActivityId(StringUtils.trimToNull(activityId));
			definition.setSaveAsNewVersion(saveAsNewVersion);
			// The stream stays open only while the document is stored and its actions run.
			// Try-with-resources closes it before the next file.
			try (InputStream is = file.getInputStream()) {
				definition.setInputStream(is);
				AddDocumentResultMeta result = documentService.addDocumentWithMetaResult(definition);
				// The actions run after storing because they need the saved document. If they
				// fail, the document is deleted and the ServiceException reaches the catch below
				// as a message.
				executeNewDocumentActions(result, definition.getProcessId(), definition.getActivityId());
				summary.getDocuments().add(result.getDocument());
			} catch (FileSizeLimitExceededException e) {
				// The class's maximum is divided by 1024 for the message, e.g. 5242880 becomes
				// 5120.
				summary.getMessages().add(MessageHelper.getMessage("Plik_jest_za_duzy_maksymalny_rozmiar_to", file.getOriginalFilename(),
						documentClassService.get(documentClassId).getMaxFileSize() / 1024));
			} catch (ServiceException e) {
				// Any other refusal from the archive services, including one raised by the class
				// actions, becomes a message carrying its text.
				summary.getMessages().add(e.getMessage());
			} catch (IOException e) {
				// A file that cannot be read aborts the whole call. UploadDocumentException is
				// checked, and Spring's default rollback rules do not roll back for checked
				// exceptions, so files stored earlier in the loop stay stored.
				throw new UploadDocumentException("Cannot read the file " + file.getOriginalFilename(), e);
			}
		}
		return summary;
	}

	/** As upload, but any refused file fails the whole call. */
	public DocumentsUploadSummary uploadWithResult(String processId, String activityId, String userName, List<MultipartFile> files,
			Long documentClassId, String description, Map<Long, String> indexes, boolean saveAsNewVersion) throws UploadDocumentException {
		// The lenient upload runs first, so the files before a refused one have already been
		// passed to the document service when the exception is thrown.
		DocumentsUploadSummary summary = upload(processId, activityId, userName, files, documentClassId, description, indexes,
				saveAsNewVersion);
		if (summary.hasMessages()) {
			// All messages are joined with single spaces and the cause is null, e.g. messages A
			// and B give the text A B.
			throw new UploadDocumentException(String.join(" ", summary.getMessages()), null);
		}
		return summary;
	}

	private void executeNewDocumentActions(AddDocumentResultMeta result, String processId, String activityId) {
		try {
			// A non-blank process id picks the process event, otherwise the archive event is used.
			// Both pass along whether the file was saved as a new version.
			if (StringUtils.isNotBlank(processId)) {
				documentClassActionService.executeProcessActions(result.getDocument(), DocumentEventTypes.NEW_DOCUMENT_IN_PROCESS,
						processId, activityId, result.getSavedAsNewVersion());
			} else {
				documentClassActionService.executeArchiveActions(result.getDocument(), DocumentEventTypes.NEW_DOCUMENT_IN_ARCHIVE,
						result.getSavedAsNewVersion());
			}
		} catch (ServiceException e) {
			// The stored document is deleted before rethrowing, so the upload does not keep a
			// document whose actions failed.
			documentService.deleteDocument(result.getDocument());
			throw e;
		}
	}

	/** The documents of the task (with those of its whole process); of the whole process when activityId is blank. */
	public List<TableDocumentDto> getAll(String processId, String activityId, boolean isHistory) {
		// A blank activity id lists the whole process. The extra names documentClass and version
		// are the associations that toTableDocument reads.
		List<WfFile> files = StringUtils.isBlank(activityId) ? fileFinder.getDocumentsFromProcess(processId, "documentClass", "version")
				: fileFinder.getDocumentsFromActivity(processId, activityId, "documentClass", "version");
		List<TableDocumentDto> documents = new ArrayList<>();
		for (WfFile file : files) {
			documents.add(toTableDocument(file));
		}
		// Files are listed oldest first, with undated files last, e.g. times 12:00, none, 09:00
		// come out 09:00, 12:00, none.
		documents.sort(Comparator.comparing(TableDocumentDto::getDate, Comparator.nullsLast(Comparator.naturalOrder())));
		return documents;
	}

	private TableDocumentDto toTableDocument(WfFile file) {
		TableDocumentDto dto = new TableDocumentDto();
		dto.setFileId(file.getId());
		// The document is looked up by file id, one call per row. A file with no document gets a
		// null documentId.
		WfDocument document = documentService.getDocument(file.getId());
		dto.setDocumentId(document == null ? null : document.getId());
		DocumentClass documentClass = file.getDocumentClass();
		if (documentClass != null) {
			dto.setDocumentClassId(documentClass.getId());
			dto.setDocumentClassName(new I18NCustom().getStringSilent(documentClass.getName()));
		}
		dto.setFileName(file.getFileName());
		dto.setDescription(new I18NCustom().getStringSilent(file.getDescription()));
		dto.setUploader(file.getUploader());
		dto.setDate(file.getFileDate());
		WfFileVersion version = file.getVersion();
		if (version != null) {
			dto.setVersion(version.getVersion());
			dto.setState(version.getState());
			dto.setCheckoutUser(version.getCheckOutUserName());
			// A file counts as newest when its version records no newest file or names this file.
			// For example, file 7 whose version's newest file is 9 gives false.
			dto.setNewest(version.getNewestFile() == null || file.getId().equals(version.getNewestFile().getId()));
		} else {
			// A file without version data is always shown as newest.
			dto.setNewest(true);
		}
		return dto;
	}

	/** A zip of the task's documents that the user may read. */
	public InputStream exportToZip(String processId, String activityId, String userName, String processKey) {
		// No association names are passed here, because only ids and file names are read.
		List<WfFile> files = StringUtils.isBlank(activityId) ? fileFinder.getDocumentsFromProcess(processId)
				: fileFinder.getDocumentsFromActivity(processId, activityId);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Holds the entry names already used in this zip, kept by uniqueName.
		Set<String> names = new HashSet<>();
		int count = 0;
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (WfFile file : files) {
				// Files the user may not read are left out and do not add to count.
				if (!Authorization.hasRightsToReadFile(userName, file.getId(), processKey)) {
					continue;
				}
				// Each entry is opened, filled from the stored file and closed in turn, because
				// ZipOutputStream takes one open entry at a time.
				zip.putNextEntry(new ZipEntry(uniqueName(file, names)));
				try (InputStream is = fileService.getFileInputStream(file.getId())) {
					IOUtils.copy(is, zip);
				}
				zip.closeEntry();
				count++;
			}
		} catch (IOException e) {
			// Read and zip errors are rethrown as the unchecked ServiceException.
			throw new ServiceException(e);
		}
		// Checked after the zip is closed. An empty result, whether there were no files or none
		// were readable, fails instead of returning an empty archive.
		if (count == 0) {
			throw new NoFilesToExportException("No documents to export");
		}
		// The whole archive is built in memory and handed back as a byte stream.
		return new ByteArrayInputStream(bytes.toByteArray());
	}

	private static String uniqueName(WfFile file, Set<String> names) {
		// A blank file name falls back to the file id. A name already taken gets the id as a
		// prefix, e.g. two files a.pdf with ids 3 and 8 give a.pdf and 8_a.pdf.
		String name = StringUtils.defaultIfBlank(file.getFileName(), String.valueOf(file.getId()));
		if (!names.add(name)) {
			name = file.getId() + "_" + name;
			// The prefixed name is recorded too, but it is not checked again before use.
			names.add(name);
		}
		return name;
	}

	/**
	 * The document views of the task shown on its form, each as JSON: the view and the newest documents
	 * of its process that it selects (class, file name pattern, order, amount).
	 */
	public List<String> getViewJsonsForActivity(String processDefId, String activityDefId, String activityId, String userName,
			ActionUIFragment uiFragment, String processRightKey) {
		// The process is found from the activity instance id, and an unknown activity gives no
		// panels.
		String processId = processFinder.findProcessIdByActivityId(activityId);
		List<String> panels = new ArrayList<>();
		if (processId == null) {
			return panels;
		}
		// The process's files are loaded once, and each view filters them with its own stream.
		List<WfFile> files = fileFinder.getDocumentsFromProcess(processId, "documentClass");
		for (DocumentViewsTable view : documentViewsService.getDocumentViewsByProcessDefId(processDefId)) {
			if (!isViewOfForm(view, activityDefId, userName)) {
				continue;
			}
			// The regex has to match the whole file name because Matcher.matches is used. A blank
			// regex keeps every name, and an invalid one throws PatternSyntaxException out of this
			// method.
			Pattern pattern = StringUtils.isBlank(view.getRegex()) ? null : Pattern.compile(view.getRegex());
			// Files are sorted ascending by file date with undated files last. The order is
			// reversed for descending views, which puts undated files first.
			Comparator<WfFile> order = Comparator.comparing(WfFile::getFileDate, Comparator.nullsLast(Comparator.naturalOrder()));
			// A view without a class takes files of every class, while a view with a class skips
			// files that have none. A null or non-positive amount means no limit; amount 3 keeps
			// the first three files after sorting.
			List<Map<String, Object>> documents = files.stream()
					.filter(file -> view.getDoc_class_id() == null
							|| (file.getDocumentClass() != null && view.getDoc_class_id().equals(file.getDocumentClass().getId())))
					.filter(file -> pattern == null || (file.getFileName() != null && pattern.matcher(file.getFileName()).matches()))
					.filter(file -> Authorization.hasRightsToReadFile(userName, file.getId(), processRightKey))
					.sorted(Boolean.TRUE.equals(view.getIs_descending()) ? order.reversed() : order)
					.limit(view.getAmount() == null || view.getAmount() <= 0 ? Long.MAX_VALUE : view.getAmount())
					.map(this::toViewDocument).collect(Collectors.toList());
			// Keys are written in this order. The view name is translated, but the description is
			// not.
			Map<String, Object> panel = new LinkedHashMap<>();
			panel.put("id", view.getId());
			panel.put("name", new I18NCustom().getStringSilent(view.getDocument_view_name()));
			panel.put("description", view.getDocument_view_desc());
			// uiFragment is sent by its enum name, or as null.
			panel.put("uiFragment", uiFragment == null ? null : uiFragment.name());
			panel.put("displayByOffice365", Boolean.TRUE.equals(view.getDisplayByOffice365()));
			panel.put("documents", documents);
			panels.add(toJson(panel));
		}
		return panels;
	}

	private static boolean isViewOfForm(DocumentViewsTable view, String activityDefId, String userName) {
		// A view with no location set counts as a form view. A blank task or user id matches every
		// task or user; otherwise the ids must be equal.
		return (view.getShowOn() == null || view.getShowOn() == DocumentViewDisplayLocation.FORM)
				&& (StringUtils.isBlank(view.getTask_def_id()) || view.getTask_def_id().equals(activityDefId))
				&& (StringUtils.isBlank(view.getUser_id()) || view.getUser_id().equals(userName));
	}

	private Map<String, Object> toViewDocument(WfFile file) {
		// The file description goes out untranslated, unlike in the documents table.
		Map<String, Object> document = new LinkedHashMap<>();
		document.put("fileId", file.getId());
		document.put("fileName", file.getFileName());
		document.put("description", file.getDescription());
		document.put("date", file.getFileDate());
		return document;
	}

	/** The actions the user may take on a document of the task. */
	public String getDocumentsTableActionsMenuJson(Long fileId, String userName, Locale locale, String processId, String activityId) {
		WfFile file = fileService.getFile(fileId);
		Map<String, Object> menu = new LinkedHashMap<>();
		menu.put("fileId", fileId);
		menu.put("processId", processId);
		menu.put("activityId", activityId);
		// A file id that is not found gives an empty action list instead of an error.
		menu.put("actions", file == null ? new ArrayList<>() : fileService.getFileActions(userName, file));
		return toJson(menu);
	}

	/** The form that sends a new version of the document from disc. */
	public String getSendDocumentsFromDiscFormJson(Long fileId, String processId, String activityId, String userName, Locale locale) {
		// The file is loaded with its class so that the class id can be sent. An unknown file id
		// sends nulls for the name and the class.
		WfFile file = fileService.getFile(fileId, "documentClass");
		Map<String, Object> form = new LinkedHashMap<>();
		form.put("parentFileId", fileId);
		form.put("processId", processId);
		form.put("activityId", activityId);
		form.put("fileName", file == null ? null : file.getFileName());
		form.put("documentClassId", file == null || file.getDocumentClass() == null ? null : file.getDocumentClass().getId());
		return toJson(form);
	}

	/** The classes the user may add documents to that the process definition allows (all of them when it names none). */
	public List<DocumentClassDto> getDocumentClassesForUserAndProcess(String userName, String processDefId) {
		// Starts from the classes the user may use for process uploads, then keeps those that the
		// process definition allows.
		return filterByProcess(documentClassService.getDocumentClassesForUser(userName, DocumentUploadSource.PROCESS), processDefId);
	}

	public List<DocumentClassDto> getDocumentClassesForUserAndProcess(String userName, String documentClassRight, String processDefId) {
		return filterByProcess(getDocumentClasses(userName, documentClassRight), processDefId);
	}

	public List<DocumentClassDto> getDocumentClassesForUser(String userName, DocumentUploadSource uploadSource) {
		return toDocumentClassDtos(documentClassService.getDocumentClassesForUser(userName, uploadSource));
	}

	public List<DocumentClassDto> getDocumentClassesForUser(String userName, String documentClassRight) {
		return toDocumentClassDtos(getDocumentClasses(userName, documentClassRight));
	}

	private List<DocumentClass> getDocumentClasses(String userName, String documentClassRight) {
		// The right arrives as a name. ADD asks the class service with true, and every other right
		// asks with false.
		DocumentClassRight right = DocumentClassRight.getByName(documentClassRight);
		if (right == DocumentClassRight.ADD) {
			return documentClassService.getDocumentClassesForUser(userName, true);
		}
		List<DocumentClass> readable = documentClassService.getDocumentClassesForUser(userName, false);
		// Any right other than MODIFY and DELETE, null included, returns the list unfiltered.
		if (right != DocumentClassRight.MODIFY && right != DocumentClassRight.DELETE) {
			return readable;
		}
		return readable.stream().filter(dc -> {
			// Builds this class's path in the archive rights tree. The class is kept when the user
			// holds the modify or delete right on it fully or partly.
			RightTreeBuilder node = RightTreeBuilder.builder().system().archive().docClasses().custom(dc.getId());
			String path = right == DocumentClassRight.MODIFY ? node.modify().build() : node.delete().build();
			return Authorization.hasFullOrPartialRight(path, userName);
		}).collect(Collectors.toList());
	}

	private List<DocumentClassDto> filterByProcess(List<DocumentClass> classes, String processDefId) {
		List<ProcessDocumentClass> allowed = processService.getProcessDefDocumentClasses(processDefId);
		// A process definition that names no classes restricts nothing.
		if (allowed.isEmpty()) {
			return toDocumentClassDtos(classes);
		}
		// Keeps the classes whose id the definition names, in the order of the incoming list, e.g.
		// classes 1, 2, 3 with allowed 3 and 1 give 1, 3.
		Set<Long> allowedIds = allowed.stream().map(p -> p.getDocclass().getId()).collect(Collectors.toSet());
		return toDocumentClassDtos(classes.stream().filter(dc -> allowedIds.contains(dc.getId())).collect(Collectors.toList()));
	}

	private static List<DocumentClassDto> toDocumentClassDtos(List<DocumentClass> classes) {
		I18NCustom custom = new I18NCustom();
		List<DocumentClassDto> dtos = new ArrayList<>();
		for (DocumentClass dc : classes) {
			DocumentClassDto dto = new DocumentClassDto();
			dto.setId(dc.getId());
			dto.setName(custom.getStringSilent(dc.getName()));
			dto.setDescription(custom.getStringSilent(dc.getDescription()));
			dtos.add(dto);
		}
		return dtos;
	}

	/** The indexes of the class (id, translated name, type, allowed values), in their order. */
	public List<Map<String, Object>> getDocumentClassIndexes(Long documentClassId, Locale locale) {
		// The class is loaded with its indexes, which are then sorted by orderId with unordered
		// indexes last.
		DocumentClass documentClass = documentClassService.get(documentClassId, "indexes");
		I18NCustom custom = new I18NCustom(locale);
		return documentClass.getIndexes().stream()
				.sorted(Comparator.comparing(DocumentClassIndex::getOrderId, Comparator.nullsLast(Comparator.naturalOrder())))
				.map(index -> {
					Map<String, Object> dto = new LinkedHashMap<>();
					dto.put("id", index.getId());
					dto.put("name", custom.getStringSilent(index.getName()));
					// The type is sent by its enum name, and the values are passed through as the
					// index holds them.
					dto.put("type", index.getType() == null ? null : index.getType().name());
					dto.put("values", index.getValues());
					return dto;
				}).collect(Collectors.toList());
	}

	/** The archive search window, opened with the class and index values given. */
	public String getSearchDocumentsInArchiveWindowJson(String processId, String activityId, Long documentClassId,
			Map<Long, String> indexes, String userName, Locale locale) {
		Map<String, Object> form = new LinkedHashMap<>();
		form.put("processId", processId);
		form.put("activityId", activityId);
		form.put("documentClassId", documentClassId);
		form.put("indexes", indexes);
		// Offers the classes the class service returns for false, without the process filter used
		// for uploads.
		form.put("documentClasses", toDocumentClassDtos(documentClassService.getDocumentClassesForUser(userName, false)));
		// Without a class there are no index definitions to send.
		form.put("indexDefinitions", documentClassId == null ? new ArrayList<>() : getDocumentClassIndexes(documentClassId, locale));
		return toJson(form);
	}

	/** The documents of the class whose indexes equal the non-blank values given, one page of them. */
	public CountedResult<ArchiveDocumentDto> searchInArchive(Long documentClassId, Map<Long, String> indexes, PagingInfo pagingInfo,
			SortInfo sortInfo) {
		List<Sorter> sorters = new ArrayList<>();
		// There is at most one sorter: the field from sortInfo, descending only when dir is DESC
		// in any case, e.g. desc gives DESC and anything else gives ASC.
		if (sortInfo != null && StringUtils.isNotBlank(sortInfo.getSort())) {
			sorters.add(new Sorter(sortInfo.getSort(), "DESC".equalsIgnoreCase(sortInfo.getDir()) ? SortDirection.DESC : SortDirection.ASC));
		}
		// Missing paging passes a null start and limit to the finder. Blank index values are
		// dropped, so they do not constrain the search. file names the association that the loop
		// below reads.
		CountedResult<WfDocument> found = documentFinder.findByIndexes(documentClassId, toIndexValues(indexes), sorters,
				pagingInfo == null ? null : pagingInfo.getStart(), pagingInfo == null ? null : pagingInfo.getLimit(), "file");
		List<ArchiveDocumentDto> dtos = new ArrayList<>();
		for (WfDocument document : found.getData()) {
			ArchiveDocumentDto dto = new ArchiveDocumentDto();
			dto.setDocumentId(document.getId());
			dto.setDocumentClassId(document.getDocumentClassId());
			WfFile file = document.getFile();
			if (file != null) {
				dto.setFileId(file.getId());
				dto.setFileName(file.getFileName());
				dto.setDescription(file.getDescription());
				dto.setUploader(file.getUploader());
				dto.setDate(file.getFileDate());
			}
			// Index values are keyed by index id in the document's index order; a repeated id
			// keeps its last value.
			Map<Long, Object> values = new LinkedHashMap<>();
			for (IndexInfo index : document.getIndexes()) {
				values.put(index.getId(), index.getValue());
			}
			dto.setIndexes(values);
			dtos.add(dto);
		}
		// The finder's total is kept as it is, while dtos holds only the documents of this page.
		return new CountedResult<>(found.getTotal(), dtos);
	}

	private Map<Long, Object> toIndexValues(Map<Long, String> indexes) {
		// A null map gives an empty map, and blank values are dropped, e.g. {1: abc, 2: a space}
		// gives {1: abc}. The HashMap keeps no order.
		Map<Long, Object> values = new HashMap<>();
		if (indexes != null) {
			indexes.forEach((id, value) -> {
				if (StringUtils.isNotBlank(value)) {
					values.put(id, value);
				}
			});
		}
		return values;
	}

	/** The actions on a document found in the archive. */
	public String getArchiveDocumentsTableActionsMenuJson(Locale locale) {
		Map<String, Object> menu = new LinkedHashMap<>();
		// The archive actions are fixed and do not depend on the user or the locale.
		menu.put("actions", new String[] { "ATTACH", "DOWNLOAD" });
		return toJson(menu);
	}

	public List<DocumentTemplateDto> getDocumentTemplatesForProcess(String processDefId) {
		List<DocumentTemplateDto> dtos = new ArrayList<>();
		// Only the process definition id filters the templates; the other four filters are passed
		// as null.
		for (DocumentTemplateTable template : documentTemplateService.getDocumentTemplatesForProcess(processDefId, null, null, null, null)) {
			DocumentTemplateDto dto = new DocumentTemplateDto();
			dto.setId(template.getId());
			dto.setName(template.getTemplateName());
			dto.setProcessId(template.getProcessId());
			dtos.add(dto);
		}
		return dtos;
	}

	public void checkOut(String userName, Long fileId) {
		fileService.checkOut(fileId, userName);
	}

	public void undoCheckOut(Long fileId) {
		fileService.cancelCheckOut(fileId);
	}

	/** Stores the file as the new version of the checked-out document. */
	public DocumentsUploadSummary checkIn(String userName, MultipartFile file, Long parentFileId, String description, String comment,
			String processId, String activityId) throws UploadDocumentException {
		// Returns the same summary type as upload, holding either the new document or a message.
		DocumentsUploadSummary summary = new DocumentsUploadSummary();
		DocumentDefinition definition = new DocumentDefinition();
		definition.setFileName(file.getOriginalFilename());
		definition.setDescription(description);
		definition.setUserName(userName);
		definition.setProcessId(StringUtils.trimToNull(processId));
		definition.setActivityId(StringUtils.trimToNull(activityId));
		try (InputStream is = file.getInputStream()) {
			definition.setInputStream(is);
			// Stores the file against the parent file id and gets back the new file's id, whose
			// document goes into the summary.
			Long fileId = fileService.checkIn(definition, parentFileId, comment);
			summary.getDocuments().add(documentService.getDocument(fileId));
		} catch (FileSizeLimitExceededException | ServiceException e) {
			summary.getMessages().add(e.getMessage());
		} catch (Exception e) {
			throw new UploadDocumentException("Cannot check in the file " + file.getOriginalFilename(), e);
		}
		return summary;
	}

	/** The form that adds documents from disc: the classes the user may add to in this process. */
	public String getAddDocumentsFromDiscFormJson(String processId, String activityId, String userName, Locale locale) {
		Map<String, Object> form = new LinkedHashMap<>();
		form.put("processId", processId);
		form.put("activityId", activityId);
		// The process definition is resolved from the process id, so an unknown process throws
		// ProcessNotFoundException. The classes are then offered as in
		// getDocumentClassesForUserAndProcess.
		form.put("documentClasses", getDocumentClassesForUserAndProcess(userName, getProcessDefId(processId)));
		return toJson(form);
	}

	/** The form that attaches documents from the archive: the classes the user may read. */
	public String getAddDocumentsFromArchiveFormJson(String processId, String activityId, String userName, Locale locale) {
		Map<String, Object> form = new LinkedHashMap<>();
		form.put("processId", processId);
		form.put("activityId", activityId);
		form.put("documentClasses", toDocumentClassDtos(documentClassService.getDocumentClassesForUser(userName, false)));
		return toJson(form);
	}

	/** The form that makes documents from the templates of the process. */
	public String getAddDocumentsFromTemplateFormJson(String processId, String activityId, String userName, Locale locale) {
		Map<String, Object> form = new LinkedHashMap<>();
		form.put("processId", processId);
		form.put("activityId", activityId);
		// Lists the templates of the process's definition; a missing process throws
		// ProcessNotFoundException.
		form.put("templates", getDocumentTemplatesForProcess(getProcessDefId(processId)));
		return toJson(form);
	}

	/** The documents attached to the process (in any of its activities) that the user may read. */
	public List<DocumentAttachedToProcessDto> getDocumentsAttachedToProcess(String processId, String userName) {
		// Called only so that an unknown process fails with ProcessNotFoundException; its result
		// is not used.
		getProcess(processId);
		List<DocumentAttachedToProcessDto> dtos = new ArrayList<>();
		// A null activity id lists attachments from every activity of the process, with the file,
		// its class and the activity loaded.
		for (ActivityDocument attachment : activityDocumentService.getActivityDocuments(processId, null, "file", "file.documentClass",
				"activity")) {
			WfFile file = attachment.getFile();
			// The two-argument rights check is used here, without a process key.
			if (!Authorization.hasRightsToReadFile(userName, file.getId())) {
				continue;
			}
			DocumentAttachedToProcessDto dto = new DocumentAttachedToProcessDto();
			dto.setFileId(file.getId());
			dto.setFileName(file.getFileName());
			if (file.getDocumentClass() != null) {
				dto.setDocumentClassId(file.getDocumentClass().getId());
				dto.setDocumentClassName(new I18NCustom().getStringSilent(file.getDocumentClass().getName()));
			}
			// An attachment without an activity gets a null activity id.
			dto.setActivityId(attachment.getActivity() == null ? null : attachment.getActivity().getActivityId());
			dto.setDate(attachment.getDate());
			dtos.add(dto);
		}
		return dtos;
	}

	private Process getProcess(String processId) {
		Process process = processService.getProcess(processId);
		if (process == null) {
			throw new ProcessNotFoundException("Process [" + processId + "] can not be found.");
		}
		return process;
	}

	private String getProcessDefId(String processId) {
		Process process = getProcess(processId);
		// A process without a definition yields null, which is then passed on to the class and
		// template lookups.
		return process.getProcessDefinition() == null ? null : process.getProcessDefinition().getProcessDefinitionId();
	}

	private String toJson(Object value) {
		try {
			return mapper.writeValueAsString(value);
		} catch (JsonProcessingException e) {
			// JSON errors leave as the unchecked ServiceException, so the JSON builders declare no
			// checked exception.
			throw new ServiceException(e);
		}
	}
}
