/*
 * Serves the REST endpoints that list, read, add, update, delete, reorder and export the indexes
 * of one document class. Each endpoint first asks AuthorizationHelper for rights: reads need full
 * or partial rights on the class's node in the right tree, and changes and export need full
 * administration rights. Lookups go through DocumentClassIndexFinder, changes go through
 * DocumentClassService, and DocumentClassIndexMapper converts between entities and DTOs. Add,
 * update and delete build an audit entry and store it in the request attribute "audit". The two
 * exception handlers turn argument, service and rights failures into RestResult bodies with HTTP
 * 400 or 403.
 */
package com.valdador.pwfl.web.controller.api.workflow.archive;

import com.google.common.collect.ImmutableMap;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.i18n.I18NCustom;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassIndexFinder;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.IndexPattern;
import com.valdador.pwfl.archive.IndexType;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportColumnBuilder;
import com.valdador.pwfl.export.model.ExportModel;
import com.valdador.pwfl.export.service.ExportService;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.dto.archive.DocumentClassIndexDto;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.security.exception.NoRightsException;
import com.valdador.pwfl.web.security.exception.NotFullRightsException;
import com.valdador.pwfl.web.support.DocumentClassIndexMapper;
import com.valdador.pwfl.web.support.ajax.RestResult;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Kontroler odpowiedzialny za obsluge indeksow klas dokumentow.
 */
@Controller
@RequestMapping("documents")
public class DocumentClassIndexController {

	/**
	 * Used only by the bad-request handler to log the whole exception.
	 */
	private static final Logger log = LoggerFactory.getLogger(DocumentClassIndexController.class);

	/**
	 * Injected collaborators; the controller keeps no other state between requests.
	 */
	@Autowired
	private DocumentClassIndexFinder documentClassIndexFinder;

	@Autowired
	private DocumentClassService documentClassService;

	@Autowired
	private DocumentClassIndexMapper documentClassIndexMapper;

	@Autowired
	private ExportService exportService;

	@Autowired
	private MessageHelperBean messageHelper;

	@Autowired
	private AuthorizationHelper authorizationHelper;

	/**
	 * Answers under two paths with the same list, in finder order. Each element also carries its
	 * name and description translated for the current request locale.
	 */
	@ResponseBody
	@RequestMapping({ "indexes/{documentClassId}", "classes/{documentClassId}/indexes" })
	public List<DocumentClassIndex> getDocumentClassesIndexes(
			@PathVariable Long documentClassId) {
		// Empty callback: a failed rights check on a read records no audit.
		authorizationHelper.assertFullOrPartRights(
				RightTreeBuilder.builder().system().archive().docClasses().custom(documentClassId).build(), () -> {});
		List<DocumentClassIndex> docClassIndexes = this.documentClassIndexFinder.findByDocumentClass(documentClassId);
		// Przetlumaczenie nazw i opisow
		List<DocumentClassIndex> tDocClassIndexes = docClassIndexes.stream().map(dci -> {
			// The subclass keeps every copied entity property and adds the translated fields, so
			// the serialized element carries both the raw and the translated text.
			TranslatedDocumentClassIndex tdci = new TranslatedDocumentClassIndex();
			// Spring's copyProperties copies matching bean properties from the entity into the new
			// object. The translated fields are set only after this step.
			BeanUtils.copyProperties(dci, tdci);
			// A translator is built for each element from the locale of the current request
			// thread.
			I18NCustom customTranslator = new I18NCustom(LocaleContextHolder.getLocale());
			String tName = customTranslator.getString(dci.getName());
			tdci.setNameTranslated(tName);
			String tDesc = customTranslator.getString(dci.getDescription());
			tdci.setDescriptionTranslated(tDesc);
			return tdci;
		}).collect(Collectors.toList());
		return tDocClassIndexes;
	}

	/**
	 * Paged variant returning DTOs. start and limit are optional and are passed to the finder as
	 * given. The default sort is orderId in ascending order.
	 */
	@RequestMapping("classes/{documentClassId}/indices")
	@ResponseBody
	public CountedResult<DocumentClassIndexDto> getDocumentClassIndices(@PathVariable Long documentClassId,
			@RequestParam(required = false) Integer start, @RequestParam(required = false) Integer limit,
			@RequestParam(required = false, defaultValue = "orderId") String sortBy,
			@RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) {
		authorizationHelper.assertFullOrPartRights(
				RightTreeBuilder.builder().system().archive().docClasses().custom(documentClassId).build(), () -> {});
		// The finder returns one page of data plus the total count of matching rows.
		CountedResult<DocumentClassIndex> docClassIndexes = this.documentClassIndexFinder
				.findByDocumentClass(documentClassId, start, limit, sortBy, sortDirection);
		List<DocumentClassIndexDto> result = docClassIndexes.getData().stream()
				.map(documentClassIndexMapper::toDocumentClassIndexDto).collect(Collectors.toList());
		// The total comes from the finder, not from the page size, so a client can page through
		// the whole list.
		return new CountedResult<>(docClassIndexes.getTotal(), result);
	}

	/**
	 * Returns one index as a DTO, but only if it belongs to the class named in the path.
	 */
	@RequestMapping("classes/{documentClassId}/indices/{documentClassIndexId}")
	@ResponseBody
	public DocumentClassIndexDto getDocumentClassIndex(
			@PathVariable Long documentClassId,
			@PathVariable Long documentClassIndexId) {
		authorizationHelper.assertFullOrPartRights(
				RightTreeBuilder.builder().system().archive().docClasses().custom(documentClassId).build(), () -> {});
		// The index is fetched by its own id and must belong to the document class from the path.
		DocumentClassIndex documentClassIndex = this.documentClassIndexFinder.get(documentClassIndexId);
		// Membership is checked by scanning every index of the class for a matching id. A missing
		// index and an index of another class both give the same IllegalArgumentException, which
		// the handler below turns into HTTP 400.
		if (documentClassIndex == null || this.documentClassIndexFinder.findByDocumentClass(documentClassId).stream()
				.noneMatch(dci -> documentClassIndexId.equals(dci.getId()))) {
			throw new IllegalArgumentException(
					this.messageHelper.getMessage("Nie_znaleziono_indeksu_klasy_dokumentow",
							documentClassIndexId));
		}
		return documentClassIndexMapper.toDocumentClassIndexDto(documentClassIndex);
	}

	/**
	 * Answers whether DocumentClassService allows editing this index. A rejection comes back as a
	 * normal result, not as an error status.
	 */
	@RequestMapping("classes/{documentClassId}/indices/{documentClassIndexId}/canBeEdited")
	@ResponseBody
	public RestResult canDocumentClassIndexBeEdited(
			@PathVariable Long documentClassId,
			@PathVariable Long documentClassIndexId) {
		authorizationHelper.assertFullAdministrationRights(() -> {});
		DocumentClassIndex documentClassIndex = this.documentClassIndexFinder.get(documentClassIndexId);
		if (documentClassIndex == null) {
			throw new IllegalArgumentException(
					this.messageHelper.getMessage("Nie_znaleziono_indeksu_klasy_dokumentow",
							documentClassIndexId));
		}
		// The ServiceException is caught here, so the client gets HTTP 200 with success=false and
		// the service's message. The ServiceException handler with 400 is not used on this path.
		try {
			this.documentClassService.validateDocumentClassIndexCanBeEdited(documentClassIndex);
		}
		catch (ServiceException e) {
			return new RestResult(false, e.getMessage());
		}
		return new RestResult(true);
	}

	/**
	 * Lists the names of all IndexType constants in their declared order.
	 */
	@RequestMapping("classes/{documentClassId}/indices/types")
	@ResponseBody
	public List<String> getIndexTypes(@PathVariable Long documentClassId) {
		return Arrays.asList(IndexType.values()).stream().map(IndexType::toString).collect(Collectors.toList());
	}

	/**
	 * Creates an index from the posted DTO. The class id goes into the audit parameters before the
	 * rights check, so a failed check's audit still names the class.
	 */
	@ResponseBody
	@RequestMapping(value = { "classes/{documentClassId}/indexes/add", "classes/{documentClassId}/indices/add" }, method = RequestMethod.POST)
	public ResponseEntity<RestResult> addDocumentClassIndex(HttpServletRequest request,
			@PathVariable Long documentClassId, @RequestBody DocumentClassIndexDto docClassIndexDto) {		
		// The map is mutable so that the index details can be added to it once the DTO has been
		// mapped.
		Map<String, Object> auditParams = new HashMap<>();
		auditParams.put("docclassId", StringUtils.defaultIfEmpty(documentClassId.toString(), ""));
		AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_ADD_DOC_CLASS_INDEX).params(auditParams);
		// On failure the rights check gets a callback that builds a failure audit from the
		// request. The read endpoints pass an empty callback instead.
		authorizationHelper.assertFullAdministrationRights(() -> auditBuilder.buildFailure(request));
		try {
			DocumentClassIndex documentClassIndex = documentClassIndexMapper.toEntity(docClassIndexDto);
			// Audit details come from the mapped entity, not from the raw DTO.
			auditParams.putAll(createAddIndexAuditParams(documentClassIndex));
			// The builder is given the map again after it has grown, so the stored audit lists the
			// index fields.
			auditBuilder.params(auditParams);
			this.documentClassService.addIndexToDocumentClass(documentClassId, documentClassIndex);
			request.setAttribute("audit", auditBuilder.buildSuccess());
			return new ResponseEntity<RestResult>(new RestResult(true), HttpStatus.OK);
		} catch (Exception ex) {
			// Any failure after the rights check stores a failure audit. The exception is then
			// rethrown so the handlers below pick the status.
			request.setAttribute("audit", auditBuilder.buildFailure());
			throw ex;
		}
	}
	
	/**
	 * Updates an index and returns the saved index as a DTO. The index id is taken from the body,
	 * and the class id from the path.
	 */
	@ResponseBody
	@RequestMapping(value = { "classes/{documentClassId}/indexes/update", "classes/{documentClassId}/indices/update" }, method = RequestMethod.POST)
	public ResponseEntity<?> updateDocumentClassIndex(HttpServletRequest request, @RequestBody DocumentClassIndexDto docClassIndexDto, @PathVariable("documentClassId") Long documentClassId) {
		Map<String, Object> auditParams = new HashMap<>();
		auditParams.put("docclassId", StringUtils.defaultIfEmpty(documentClassId.toString(), ""));
		AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_UPDATE_DOC_CLASS_INDEX).params(auditParams);
		authorizationHelper.assertFullAdministrationRights(() -> auditBuilder.buildFailure(request));
		// This existence check sits outside the try block. When it fails, an
		// IllegalArgumentException reaches the client as HTTP 400, and no failure audit is stored.
		if (this.documentClassIndexFinder.get(docClassIndexDto.getId()) == null) {
			throw new IllegalArgumentException(this.messageHelper.getMessage("Indeks_klasy_dokumentu_nie_istnieje", 
					docClassIndexDto.getId()));
		}
		try {
			DocumentClassIndex documentClassIndex = documentClassIndexMapper.toEntity(docClassIndexDto);
			// Must run before updateIndexInDocumentClass. It reads the stored index to record the
			// old values, and after the update it would read the new ones.
			auditParams.putAll(createUpdateIndexAuditParams(documentClassIndex));
			auditBuilder.params(auditParams);
			DocumentClassIndex updatedIndex = this.documentClassService.updateIndexInDocumentClass(documentClassId,  documentClassIndex);
			request.setAttribute("audit", auditBuilder.buildSuccess());
			return new ResponseEntity<DocumentClassIndexDto>(documentClassIndexMapper.toDocumentClassIndexDto(updatedIndex), HttpStatus.OK);
		} catch (Exception ex) {
			request.setAttribute("audit", auditBuilder.buildFailure());
			throw ex;
		}

	}

	/**
	 * Deletes by index id through the service and returns success. There is no try block, so an
	 * exception from the service leaves no audit attribute on the request.
	 */
	@RequestMapping(value = { "classes/{documentClassId}/indexes/{documentClassIndexId}", "classes/{documentClassId}/indices/{documentClassIndexId}" }, method = RequestMethod.DELETE)
	@ResponseBody
	public RestResult deleteDocumentClassIndex(HttpServletRequest request,
			@PathVariable Long documentClassId, 
			@PathVariable Long documentClassIndexId) {
		// Audit parameters are fixed when the builder is created. The ids are stored as Long
		// values, not as strings.
		AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_DELETE_DOC_CLASS_INDEX)
				.params(ImmutableMap.of(
						"docclassId", documentClassId,
						"indexId", documentClassIndexId));
		authorizationHelper.assertFullAdministrationRights(() -> auditBuilder.buildFailure(request));
		this.documentClassService.deleteDocumentClassIndex(documentClassIndexId);
		request.setAttribute("audit", auditBuilder.buildSuccess());
		return new RestResult(true);
	}

	/**
	 * Moves the index one step up in the class ordering through the service and returns no body.
	 */
	@RequestMapping({ "classes/{documentClassId}/indexes/{documentClassIndexId}/moveUp",
		"classes/{documentClassId}/indices/{documentClassIndexId}/moveUp" })
	@ResponseBody
	public void moveUpDocumentClassIndex(@PathVariable Long documentClassId,
			@PathVariable Long documentClassIndexId) {
		authorizationHelper.assertFullAdministrationRights(() -> {});
		this.documentClassService.moveUpDocumentClassIndex(documentClassIndexId);
	}

	/**
	 * Streams the class's indexes as a file download with three columns: translated name,
	 * translated description and translated type.
	 */
	@RequestMapping("classes/{documentClassId}/indices/export/{extension}")
	@ResponseBody
	public void exportDocumentClassIndices(HttpServletResponse response, @PathVariable Long documentClassId,
			@PathVariable String extension,
			@RequestParam(required = false, defaultValue = "orderId") String sortBy,
			@RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection)
			throws IOException {
		authorizationHelper.assertFullAdministrationRights(() -> {});
		// start and limit are passed as null. The sort follows the request, with the same defaults
		// as the paged list.
		List<DocumentClassIndexDto> docClassIndexes = this.documentClassIndexFinder
				.findByDocumentClass(documentClassId, null, null, sortBy, sortDirection).getData().stream()
				.map(documentClassIndexMapper::toDocumentClassIndexDto) 
				.map(docClassIndex -> {
					// The type is replaced by its message, so a type T is looked up under the key
					// IndexType_T.
					docClassIndex.setType(messageHelper.getMessage("IndexType_" + docClassIndex.getType())); //wyswietlanie typow indeksu w wersji przetlumaczonej
					return docClassIndex; 
					}) 
				.collect(Collectors.toList());
		// Each column gets the same list, and its getter picks the cell value for each row.
		List<ExportColumn> columns = Arrays.asList(ExportColumnBuilder.create()
				.name(this.messageHelper.getMessage("Nazwa_indeksu"))
				.data(docClassIndexes)
				.by(DocumentClassIndexDto::getTranslatedName)
				.build(),
				ExportColumnBuilder.create()
				.name(this.messageHelper.getMessage("Opis_indeksu"))
				.data(docClassIndexes)
				.by(DocumentClassIndexDto::getTranslatedDescription)
				.build(),
				ExportColumnBuilder.create()
				.name(this.messageHelper.getMessage("Typ_indeksu"))
				.data(docClassIndexes)
				.by(DocumentClassIndexDto::getType)
				.build());
		ExportModel model = ExportModel.builder().title(this.messageHelper.getMessage("Indeksy")).columns(columns)
				.build();
		// The path segment is upper-cased and must match an ExportExtension constant. An unknown
		// value makes Enum.valueOf throw IllegalArgumentException, which gives HTTP 400 before any
		// header is set.
		ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());
		response.setContentType("application/octet-stream");
		// The file name is always export plus the enum's own extension string.
		response.setHeader("Content-Disposition",
				String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));
		this.exportService.export(model, extensionEnum, response.getOutputStream());
	}


	/**
	 * Creates an object containing names and values of saved document class index.
	 */
	private Map<String, Object> createAddIndexAuditParams(DocumentClassIndex index) {
		// Empty or null name, description and values are stored as empty strings.
		return ImmutableMap.<String, Object>builder()
				.put("indexName", StringUtils.defaultIfEmpty(index.getName(), ""))
				.put("indexDescription", StringUtils.defaultIfEmpty(index.getDescription(), ""))
				.put("indexType", StringUtils.defaultIfEmpty(index.getType().toString(), ""))
				.put("indexValue", StringUtils.defaultIfEmpty(index.getValues(), ""))
				.put("indexPattern", buildIndexPatternAuditParam(index.getPatterns()))
				.build();
	}

	/**
	 * Joins the patterns as pattern->replacement(regex=flag), separated by "; ". For example,
	 * pattern a with replacement b and regex true, followed by c with d and false, gives
	 * a->b(regex=true); c->d(regex=false). An empty list gives an empty string.
	 */
	private String buildIndexPatternAuditParam(List<IndexPattern> patterns) {
		return patterns.stream()
				.map(pattern -> pattern.getPattern()
						+ "->" 
						+ pattern.getReplacement() 
						+ "(regex="
						+ pattern.getIsRegex()
						+ ")")
				.collect(Collectors.joining("; "));
	}

	/**
	 * Creates an object containing an old and a new names and values of saved document class index.
	 */
	private Map<String, Object> createUpdateIndexAuditParams(DocumentClassIndex index) {
		// The old state is read by the id of the incoming entity.
		DocumentClassIndex oldIndex = documentClassIndexFinder.findById(index.getId());
		// Name, description and type are recorded as old;new, while values and patterns are
		// recorded as old > new.
		return ImmutableMap.<String, Object>builder()
				.put("indexName", buildIndexAuditParam(oldIndex.getName(), index.getName()))
				.put("indexDescription", buildIndexAuditParam(oldIndex.getDescription(), index.getDescription()))
				.put("indexType", oldIndex.getType() +";"
						+ index.getType())
				.put("indexValue", buildIndexAuditParamChange(oldIndex.getValues(), index.getValues()))
				.put("indexPattern", buildIndexAuditParamChange(
						buildIndexPatternAuditParam(oldIndex.getPatterns()), 
						buildIndexPatternAuditParam(index.getPatterns())))
				.build();
	}

	/**
	 * Creates value that stores an old and a new name.
	 */
	private String buildIndexAuditParam(String oldValue, String newValue) {
		// For example, a null old value and a new value of Foo give ;Foo.
		return StringUtils.defaultIfEmpty(oldValue, "") 
				+ ";" 
				+ StringUtils.defaultIfEmpty(newValue, "");
	}

	/**
	 * Creates value that shows a migration from an old value to a new one.
	 */
	private String buildIndexAuditParamChange(String oldValue, String newValue) {
		// For example, old x and new y give x > y, and two empty values give " > ".
		return StringUtils.defaultIfEmpty(oldValue, "") 
				+ " > " 
				+ StringUtils.defaultIfEmpty(newValue, "");
	}


	/*
	 * Klasa pomocnicza do retlumaczenia nazw i opisow indeksow klas dokumentow
	 */
	private class TranslatedDocumentClassIndex extends DocumentClassIndex {

		/**
		 * Filled only by the list endpoint after the bean copy. They hold the locale-specific text
		 * for the inherited name and description.
		 */
		private String nameTranslated;
		private String descriptionTranslated;

		public TranslatedDocumentClassIndex() {
			super();
		}

		public String getNameTranslated() {
			return nameTranslated;
		}

		public String getDescriptionTranslated() {
			return descriptionTranslated;
		}

		public void setNameTranslated(final String nameTranslated) {
			this.nameTranslated = nameTranslated;
		}

		public void setDescriptionTranslated(final String descriptionTranslated) {
			this.descriptionTranslated = descriptionTranslated;
		}
	}
	
	/**
	 * Sends IllegalArgumentException and ServiceException thrown from this controller's handlers
	 * to HTTP 400. The exception's message goes into the RestResult, and the full stack trace is
	 * logged.
	 */
	@ExceptionHandler({ IllegalArgumentException.class, ServiceException.class })
	@ResponseStatus(HttpStatus.BAD_REQUEST)
	@ResponseBody
	public RestResult handleBadRequests(Exception e) {
		log.error("", e);
		return new RestResult(false, e.getMessage());
	}

	/**
	 * Sends either rights exception to HTTP 403. The client gets one fixed localized message
	 * instead of the exception's own text.
	 */
	@ExceptionHandler({ NotFullRightsException.class, NoRightsException.class })
	@ResponseStatus(HttpStatus.FORBIDDEN)
	@ResponseBody
	public RestResult handleNotFullRightsException(Exception e) {
		return new RestResult(false, messageHelper.getMessage("Brak_uprawnien_do_wykonania_akcji"));
	}

}
