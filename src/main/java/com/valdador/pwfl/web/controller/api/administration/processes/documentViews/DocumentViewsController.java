/*
 * Exposes REST endpoints under a process definition path to create, list, edit, delete and export
 * document views, plus a list of that process's tasks with localized names. Each write endpoint
 * first builds an audit entry and fills its parameters. It then checks admin rights, handing over
 * a callback that records a failure audit, runs the service call, and records success or failure.
 * Listing and export map stored entities to DTOs and sort them by a caller-chosen property and
 * direction, then either paginate them or pass them to the export service. The exception handlers
 * at the end turn not-found, bad-argument and missing-rights exceptions into RestResult bodies
 * with 404, 400 and 403 statuses.
 */
package com.valdador.pwfl.web.controller.api.administration.processes.documentViews;

import static com.valdador.pwfl.audit.util.AuditTypes.AUDIT_ADD_DOCUMENT_VIEW;
import static com.valdador.pwfl.audit.util.AuditTypes.AUDIT_DELETE_DOCUMENT_VIEW;
import static com.valdador.pwfl.audit.util.AuditTypes.AUDIT_EDIT_DOCUMENT_VIEW;
import static java.util.Arrays.asList;
import static org.springframework.web.bind.annotation.RequestMethod.DELETE;
import static org.springframework.web.bind.annotation.RequestMethod.GET;
import static org.springframework.web.bind.annotation.RequestMethod.PATCH;
import static org.springframework.web.bind.annotation.RequestMethod.POST;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.database.documentViews.DocumentViewsTable;
import com.talrarex.database.documentViews.dto.AddDocumentViewsTableDto;
import com.talrarex.database.documentViews.dto.DocumentViewsTaskDto;
import com.talrarex.database.documentViews.dto.ReadDocumentViewsTableDto;
import com.talrarex.database.documentViews.exception.DocumentViewNotFoundException;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.archive.DocumentViewsService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportColumnBuilder;
import com.valdador.pwfl.export.model.ExportModel;
import com.valdador.pwfl.export.service.ExportService;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.DtoComparator;
import com.valdador.pwfl.util.Paginator;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.security.exception.NoRightsException;
import com.valdador.pwfl.web.support.DocumentViewsMapper;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.workflow.activity.ActivityTranslationService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping("/processes/definition/{procDefId}/document/views")
public class DocumentViewsController {

	private static final Logger log = LoggerFactory.getLogger(DocumentViewsController.class);

	@Autowired
	private DocumentViewsService documentViewsService;
	@Autowired
	private ExportService exportService;
	@Autowired
	private ProcessService processService;
	@Autowired
	private ActivityTranslationService activityTranslationService;

	@Autowired
	private DocumentViewsMapper documentViewsMapper;
	@Autowired
	private DocumentViewsAuditHelper auditHelper;
	@Autowired
	private AuthorizationHelper authorizationHelper;
	@Autowired
	private MessageHelperBean messageHelper;

	/**
	 * Right path for system administration, built once per controller instance; every rights check
	 * in this controller asserts full or partial rights on this path.
	 */
	private final String rightsPath = RightTreeBuilder.builder().system().admin().build();

	/**
	 * Shared package manager instance, used only to resolve the package id that the activity
	 * translation lookup needs.
	 */
	private final XpdlPackageManager xpdlPackageManager = XpdlPackageManager.getInstance();

	/**
	 * Creates a view for the process in the URL; the path's procDefId overrides whatever the
	 * mapped entity carried, and the 201 response holds only a success flag, not the new id.
	 */
	@RequestMapping(method = POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseBody
	public RestResult addDocumentView(HttpServletRequest request,
			@RequestBody AddDocumentViewsTableDto addDocumentViewsTableDto, @PathVariable String procDefId) {

		AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AUDIT_ADD_DOCUMENT_VIEW);

		// Audit params are attached before the rights check so that an entry built for a denied
		// request still records what was attempted.
		Map<String, Object> addDocumentViewAuditParams = auditHelper.createAddDocumentViewAuditParams(addDocumentViewsTableDto);
		auditBuilder.params(addDocumentViewAuditParams);

		// The callback handed over here builds a failure audit entry for the case where the caller
		// lacks the rights.
		authorizationHelper.assertFullOrPartRights(rightsPath, () -> auditBuilder.buildFailure(request));

		try {
			DocumentViewsTable viewsTable = documentViewsMapper.toEntity(addDocumentViewsTableDto);
			viewsTable.setProc_def_id(procDefId);
			long documentViewId = documentViewsService.addDocumentView(viewsTable);
			// The generated id is added to the same map and reapplied, so the success entry names
			// the created view.
			addDocumentViewAuditParams.put("documentViewId", StringUtils.defaultString(String.valueOf(documentViewId)));
			auditBuilder.params(addDocumentViewAuditParams);
		} catch (Exception e) {
			auditBuilder.buildFailure(request);
			throw e;
		}

		auditBuilder.buildSuccess(request);

		return new RestResult(true);
	}

	/**
	 * Returns one page of a process's views; the whole list is loaded, mapped and sorted in memory
	 * before paging, so every page comes from the same ordering. With the defaults (start 0, limit
	 * 20, sortBy documentViewName, ASC), the caller gets the page at offset 0 of the name-sorted
	 * list.
	 */
	@RequestMapping(method = GET)
	@ResponseBody
	public CountedResult<ReadDocumentViewsTableDto> getDocumentViewsByProcessDefId(
			@PathVariable String procDefId,
			@RequestParam(required = false, defaultValue = "0") Integer start,
			@RequestParam(required = false, defaultValue = "20") Integer limit,
			@RequestParam(required = false, defaultValue = "documentViewName") String sortBy,
			@RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) {

		// Empty callback, so no audit entry is built when a read lacks rights.
		authorizationHelper.assertFullOrPartRights(rightsPath, () -> {
		});

		List<ReadDocumentViewsTableDto> documentViews =
				documentViewsService.getDocumentViewsByProcessDefId(procDefId).stream()
						.map(documentViewsMapper::toDto)
						.sorted(DtoComparator.of(ReadDocumentViewsTableDto.class, sortBy, sortDirection))
						.collect(Collectors.toList());

		return Paginator.forAll(documentViews).viewPageByOffset(start, limit);

	}

	/**
	 * Updates view id. The path's procDefId is written into the DTO before mapping, so the stored
	 * view stays tied to the process in the URL.
	 */
	@RequestMapping(method = PATCH, value = "/{id}")
	@ResponseBody
	public RestResult changeDocumentView(HttpServletRequest request, @PathVariable String procDefId,
			@RequestBody AddDocumentViewsTableDto addDocumentViewsTableDto, @PathVariable Long id) {

		AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AUDIT_EDIT_DOCUMENT_VIEW);
		// The stored view is loaded before the rights check because the edit audit params are
		// built from both the incoming DTO and the stored values. An unknown id therefore becomes
		// a 404 through the handler below before any rights check runs.
		DocumentViewsTable documentView = documentViewsService.get(id);

		if(Objects.isNull(documentView)){
			throw new DocumentViewNotFoundException(messageHelper.getMessage("Widok_o_podanym_id_nie_istnieje"));
		}
		auditBuilder.params(auditHelper.createEditDocumentViewAuditParams(addDocumentViewsTableDto, documentView));

		authorizationHelper.assertFullOrPartRights(rightsPath, () -> auditBuilder.buildFailure(request));

		try {
			addDocumentViewsTableDto.setProcDefId(procDefId);
			DocumentViewsTable documentViewsTable = documentViewsMapper.toEntity(addDocumentViewsTableDto);
			// The id comes from the path, not the body, so the service updates the addressed row.
			documentViewsTable.setId(id);
			documentViewsService.changeDocumentView(documentViewsTable);
		} catch (Exception e) {
			auditBuilder.buildFailure(request);
			throw e;
		}

		auditBuilder.buildSuccess(request);

		return new RestResult(true);
	}

	/**
	 * Deletes by the id query parameter within the path's process; both values go into the audit
	 * params and to the service.
	 */
	@RequestMapping(method = DELETE)
	@ResponseBody
	public RestResult deleteDocumentViewById(HttpServletRequest request, @RequestParam Long id,
			@PathVariable String procDefId) {

		AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AUDIT_DELETE_DOCUMENT_VIEW);
		auditBuilder.params(auditHelper.createDeleteDocumentViewAuditParams(id, procDefId));

		authorizationHelper.assertFullOrPartRights(rightsPath, () -> auditBuilder.buildFailure(request));

		try {
			documentViewsService.deleteDocumentViewById(id, procDefId);
		} catch (Exception e) {
			auditBuilder.buildFailure(request);
			throw e;
		}

		auditBuilder.buildSuccess(request);

		return new RestResult(true);
	}

	/**
	 * Sends all matching views as a file download. When isUserDocumentViews is true, no rights
	 * check runs and the rows are those of the current user. Otherwise the process's views are
	 * exported and admin rights are asserted.
	 */
	@RequestMapping(value = "export/{extension}", method = GET)
	@SuppressWarnings("deprecation")
	public void export(HttpServletResponse response, @PathVariable String procDefId,
					   @PathVariable String extension, @RequestParam Boolean isUserDocumentViews,
					   @RequestParam(required = false, defaultValue = "documentViewName") String sortBy,
					   @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) throws IOException {
		if(!isUserDocumentViews){
			authorizationHelper.assertFullOrPartRights(rightsPath, () -> {
			});
		}

		List<DocumentViewsTable> documentViewsTables = isUserDocumentViews
				? documentViewsService.getDocumentViewsByUsername(UserContext.current().getUser().getUserName())
				: documentViewsService.getDocumentViewsByProcessDefId(procDefId);

		List<ReadDocumentViewsTableDto> readDocumentViewsTableDtos = documentViewsTables.stream()
				.map(documentViewsMapper::toDto)
				.sorted(DtoComparator.of(ReadDocumentViewsTableDto.class, sortBy, sortDirection))
				.collect(Collectors.toList());

        // Each header is a message key that buildExportColumn resolves for the current locale. The
        // show-on and newest columns also pass each row's raw value through messageHelper as a
        // message key.
        List<ExportColumn> columns = asList(
                buildExportColumn("Nazwa", readDocumentViewsTableDtos, ReadDocumentViewsTableDto::getDocumentViewName),
                buildExportColumn("Opis", readDocumentViewsTableDtos, ReadDocumentViewsTableDto::getDocumentViewDesc),
                buildExportColumn("Proces", readDocumentViewsTableDtos, ReadDocumentViewsTableDto::getProcName),
                buildExportColumn("Zadanie", readDocumentViewsTableDtos, ReadDocumentViewsTableDto::getTaskName),
                buildExportColumn("Uzytkownik", readDocumentViewsTableDtos, ReadDocumentViewsTableDto::getUserName),
                buildExportColumn("Klasa_dokumentow", readDocumentViewsTableDtos, ReadDocumentViewsTableDto::getDocClassName),
                buildExportColumn("Wyswietl_Na", readDocumentViewsTableDtos, readDocumentViewsTableDto -> messageHelper.getMessage(readDocumentViewsTableDto.getShowOn())),
                buildExportColumn("Najnowsze", readDocumentViewsTableDtos, readDocumentViewsTableDto -> messageHelper.getMessage(readDocumentViewsTableDto.getIsDescending())),
                buildExportColumn("Ilosc", readDocumentViewsTableDtos, ReadDocumentViewsTableDto::getAmount),
                buildExportColumn("Wyrazenie_regularne", readDocumentViewsTableDtos, ReadDocumentViewsTableDto::getRegex)
        );

		buildExportColumn("Wyswietl_dokumenty_office365", readDocumentViewsTableDtos, readDocumentViewsTableDto -> messageHelper.getMessage(readDocumentViewsTableDto.getDisplayByOffice365()));

		// The export title is a localized message; columns go into the model in the order listed
		// above.
		ExportModel model = ExportModel.builder()
				.title(messageHelper.getMessage("Widoki_dokumentow"))
				.columns(columns)
				.build();

		// The path value is upper-cased before the enum lookup, so abc is looked up as ABC. A name
		// with no matching constant makes valueOf throw IllegalArgumentException, which the
		// handler below answers with 400 before any header is set.
		ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());
		response.setContentType("application/octet-stream");
		// The download filename is always export plus the enum's extension, whatever the title.
		response.setHeader("Content-Disposition", String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));

		exportService.export(model, extensionEnum, response.getOutputStream());
	}

	/**
	 * Wraps one DTO property into a column: the header key is localized, and the extractor is
	 * applied to each element of the shared data list.
	 */
	private ExportColumn buildExportColumn(String name, List<ReadDocumentViewsTableDto> data,
			Function<ReadDocumentViewsTableDto, String> supplier) {
		return ExportColumnBuilder.create()
				.name(messageHelper.getMessage(name))
				.data(data)
				.by(supplier)
				.build();
	}

	/**
	 * Lists the process's activities as id and name pairs. Names come from the translation table
	 * for the current request language, looked up with the package id that owns the process
	 * definition.
	 */
	@RequestMapping(value = "tasks", method = GET)
	@ResponseBody
	public List<DocumentViewsTaskDto> getTasksForProcess(@PathVariable String procDefId) {
		String packId = xpdlPackageManager.getPackageIdByProcessDefinitionId(procDefId);

		// Sorting uses the lower-cased text, so names approve and Archive come out as approve,
		// Archive; a case-sensitive comparison would put Archive first.
		return processService.getActivityTypes(procDefId).stream()
				.map(activity -> new DocumentViewsTaskDto(
						activity.getActivityDefId(), activityTranslationService.getActivityTranslationTableByDefinitionIdAndLocale(packId,
						procDefId, activity.getActivityDefId(), LocaleContextHolder.getLocale().getLanguage()).getName())
				)
				.sorted(Comparator.comparing(activity -> activity.getText().toLowerCase()))
				.collect(Collectors.toList());

	}

	/**
	 * Answers IllegalArgumentException, including one from an unknown export extension, with 400
	 * and the exception's message.
	 */
	@ExceptionHandler(IllegalArgumentException.class)
	@ResponseStatus(value = HttpStatus.BAD_REQUEST)
	@ResponseBody
	public RestResult handleIllegalArgumentException(IllegalArgumentException e) {
		return new RestResult(false, e.getMessage());
	}

	/**
	 * A missing view on edit lands here and is answered with 404 and the message built when the
	 * exception was thrown.
	 */
	@ExceptionHandler(DocumentViewNotFoundException.class)
	@ResponseStatus(value = HttpStatus.NOT_FOUND)
	@ResponseBody
	public RestResult handleNotFoundException(Exception e) {
		return new RestResult(false, e.getMessage());
	}

	@ExceptionHandler(NoRightsException.class)
	@ResponseStatus(value = HttpStatus.FORBIDDEN)
	@ResponseBody
	public RestResult handleNoRightsException(NoRightsException e) {
		// The exception's own message is not returned; the body carries the same localized
		// no-rights message for every such denial.
		return new RestResult(false, messageHelper.getMessage("Brak_uprawnien_do_wykonania_akcji"));
	}

}
