/*
 * Serves the administration REST endpoints under "organizationalUnits" for searching, deleting,
 * adding, changing and exporting organizational units. Each search or change handler follows the
 * same order: it builds an audit record, checks full administration rights, calls
 * StructureService, and stores a success or failure audit in the request attribute "audit". Search
 * and export bind the same OrganizationalUnitSearchFilters and sort parameters and map entities to
 * StructureOrganizationalUnitDto. Export records no audit. The exception handlers at the end turn
 * domain exceptions into a RestResult with a matching HTTP status.
 */
package com.valdador.pwfl.web.controller.api.administration.organizationalUnit;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.administration.structure.exception.OrganizationalUnitAlreadyExistException;
import com.valdador.pwfl.administration.structure.exception.OrganizationalUnitNotFoundException;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportColumnBuilder;
import com.valdador.pwfl.export.model.ExportModel;
import com.valdador.pwfl.export.service.ExportService;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.util.exception.EmptyPropertyException;
import com.valdador.pwfl.web.dto.administration.structure.organizationalUnit.AddOrganizationalUnitDto;
import com.valdador.pwfl.web.dto.administration.structure.organizationalUnit.StructureOrganizationalUnitDto;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.security.exception.NotFullRightsException;
import com.valdador.pwfl.web.support.ajax.RestResult;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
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
 * A Spring MVC controller whose handlers return JSON bodies, except export, which writes a file to
 * the response.
 */
@Controller
@RequestMapping("organizationalUnits")
public class OrganizationalUnitController {

	@Autowired
	private StructureService structureService;
	@Autowired
	private ExportService exportService;
	@Autowired
	private AuthorizationHelper authorizationHelper;
	@Autowired
	private MessageHelperBean messageHelper;
	
	/**
	 * Lists units matching the filters, one page at a time. start and limit may be null and go
	 * straight to Pagination.create. Sorting defaults to "name" ascending. isSearch defaults to
	 * true and controls only whether a success audit is recorded.
	 */
	@RequestMapping(method = RequestMethod.GET)
	@ResponseBody
	public CountedResult<StructureOrganizationalUnitDto> getOrganizationalUnits(HttpServletRequest request, OrganizationalUnitSearchFilters filters,
			@RequestParam(required = false) Integer start,
			@RequestParam(required = false) Integer limit,
			@RequestParam(required = false, defaultValue = "name") String sortBy,
			@RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection,
			@RequestParam(required = false, defaultValue = "true") boolean isSearch) {
		
		//Audit
		AuditBuilder auditBuilder = AuditBuilder.getInstance()
				.type(AuditTypes.AUDIT_SEARCH_ORG_UNIT);
		// The params are attached before the rights check, so the failure audit built by the
		// callback also carries the filter values.
		auditBuilder.params(createSearchAudit(filters));
		authorizationHelper.assertFullAdministrationRights(() -> auditBuilder.buildFailure(request));
		// Filters whose value is null are passed through unchanged. Their meaning is left to
		// StructureService.
		CountedResult<OrganizationalUnit> organizationalUnits = structureService.getOrganizationalUnits(
				filters.getName(), filters.getSymbol(), filters.getHighOuName(),
				filters.getHighOuSymbol(), filters.getDirectorName(), filters.getDirectorSymbol(),
				Pagination.create(new Sorter(sortBy, sortDirection), start, limit));
		// Only a success audit is stored here. If the service throws, no audit attribute is set on
		// this path.
		if(isSearch)
			request.setAttribute("audit", auditBuilder.buildSuccess());

		List<StructureOrganizationalUnitDto> organizationalUnitsDtos = organizationalUnits.getData().stream()
				.map(StructureOrganizationalUnitDto::from)
				.collect(Collectors.toList());

		// The total comes from the service result, not from the size of the page, so a paging
		// client still sees the full match count.
		return new CountedResult<>(organizationalUnits.getTotal(), organizationalUnitsDtos);
	}

	/**
	 * Builds the search audit with nulls turned into "". Each name/symbol pair is joined as "name
	 * - symbol" when a name is present. For example, director name "Boss" with symbol "D1" gives
	 * "Boss - D1", and with symbol null it gives "Boss - ". A missing name with symbol "D1" gives
	 * just "D1".
	 */
	private Map<String, Object> createSearchAudit(OrganizationalUnitSearchFilters filters) {
		Map<String, Object> auditParams = new HashMap<>();

		String orgUnitDirectorValue = StringUtils.defaultString(filters.getDirectorName());
		if (orgUnitDirectorValue.isEmpty())
			orgUnitDirectorValue += StringUtils.defaultString(filters.getDirectorSymbol());
		else
			orgUnitDirectorValue += " - " + StringUtils.defaultString(filters.getDirectorSymbol());

		String orgUnitHigherOrgUnitValue = StringUtils.defaultString(filters.getHighOuName());
		if (orgUnitHigherOrgUnitValue.isEmpty())
			orgUnitHigherOrgUnitValue = StringUtils.defaultString(filters.getHighOuSymbol());
		else
			orgUnitHigherOrgUnitValue += " - " + StringUtils.defaultString(filters.getHighOuSymbol());

		auditParams.put("orgUnitName", StringUtils.defaultString(filters.getName()));
		auditParams.put("orgUnitSymbol", StringUtils.defaultString(filters.getSymbol()));
		auditParams.put("orgUnitHigherOrgUnit", orgUnitHigherOrgUnitValue);
		auditParams.put("orgUnitDirector", orgUnitDirectorValue);

		return auditParams;
	}
	
	/**
	 * Deletes a unit by id. The audit first holds only the id, so a refused rights check is
	 * recorded with it.
	 */
	@RequestMapping(value = "/{id}", method = RequestMethod.DELETE)
	@ResponseBody
	public RestResult deleteOrganizationalUnit(HttpServletRequest request, @PathVariable Long id) throws OrganizationalUnitNotFoundException {
		
		// Audit
		AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_DELETE_ORG_UNIT);
		Map<String, Object> auditParams = new HashMap<>();
		auditParams.put("orgUnitId", id);
		auditBuilder.params(auditParams);
		authorizationHelper.assertFullAdministrationRights(() -> auditBuilder.buildFailure(request));
		
		// A missing unit raises the not-found exception before any audit attribute is set. The
		// handler at the end answers it with 404.
		if(Objects.isNull(structureService.getOrganizationalUnit(id))) {
			throw new OrganizationalUnitNotFoundException(messageHelper.getMessage("Jednostka_organizacyjna_o_podanym_id_nie_istnieje"));
		}
		// The unit is fetched again and converted to the add DTO, so the audit describes the
		// deleted unit's name, symbol, higher unit and director. This happens before the delete,
		// while the unit can still be read.
		auditParams.putAll(createAddAndDeleteOrgUnitAuditParams(AddOrganizationalUnitDto.from(structureService.getOrganizationalUnit(id))));
		auditBuilder.params(auditParams);
		// Any failure of the delete is recorded as a failure audit and then rethrown, so the
		// exception handlers still decide the HTTP response.
		try {
			structureService.deleteOrganizationalUnit(id);
		} catch (Exception e) {
			request.setAttribute("audit", auditBuilder.buildFailure());
			throw e;
		}
		request.setAttribute("audit", auditBuilder.buildSuccess());

		return new RestResult(true);
	}

	/**
	 * Creates a unit and answers 201. The audit params are built from the request body before the
	 * rights check, so both the refused case and the failed case are audited with the submitted
	 * values.
	 */
	@RequestMapping(method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseBody
	public RestResult addOrganizationalUnit(HttpServletRequest request, @RequestBody AddOrganizationalUnitDto unit)
			throws OrganizationalUnitAlreadyExistException, EmptyPropertyException {

		// Audit
		AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_ADD_ORG_UNIT);
		Map<String, Object> auditParams = createAddAndDeleteOrgUnitAuditParams(unit);
		auditBuilder.params(auditParams);
		authorizationHelper.assertFullAdministrationRights(() -> auditBuilder.buildFailure(request));
		Long orgUnitId;
		// Trimming happens inside the try, so a null name or symbol fails here and is still
		// recorded as a failure audit. Validation runs before creation, so rejected input never
		// reaches createOrganizationalUnit.
		try {
			OrganizationalUnit organizationalUnit = new OrganizationalUnit(unit.getOrganizationalUnitName().trim(),
					unit.getOrganizationalUnitSymbol().trim());
			addHigherOrganizationalUnitAndDirector(unit, organizationalUnit);
			structureService.validateOrganizationalUnit(organizationalUnit);
			orgUnitId = structureService.createOrganizationalUnit(organizationalUnit);
		} catch (Exception e) {
			request.setAttribute("audit", auditBuilder.buildFailure());
			throw e;
		}
		// The new id is known only after creation, so it is added to the same map and the params
		// are set again before the success audit.
		auditParams.put("orgUnitId", orgUnitId);
		auditBuilder.params(auditParams);
		request.setAttribute("audit", auditBuilder.buildSuccess());

		return new RestResult(true);
	}
	
	/**
	 * Changes an existing unit identified by the path id, using the same body format as add.
	 */
	@RequestMapping(value = "/{id}", method = RequestMethod.PATCH)
	@ResponseBody
	public RestResult changeOrganizationalUnit(HttpServletRequest request, @PathVariable Long id, @RequestBody AddOrganizationalUnitDto unit) throws OrganizationalUnitAlreadyExistException {
				
		// Audit
		AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_UPDATE_ORG_UNIT);
		Map<String, Object> auditParams = new HashMap<>();
		auditParams.put("orgUnitId", id);
		auditBuilder.params(auditParams);
		authorizationHelper.assertFullAdministrationRights(() -> auditBuilder.buildFailure(request));
		// The old state, including its director and higher unit, is loaded before the change.
		// Loading it afterwards would show the new values in the "old > new" audit.
		OrganizationalUnit oldOrgUnit = structureService.getOrganizationalUnit(id, "directorPosition", "higherOrganizationalUnit");
		try {
			OrganizationalUnit ou = new OrganizationalUnit(unit.getOrganizationalUnitName().trim(),
					unit.getOrganizationalUnitSymbol().trim());
			// Setting the path id on a freshly built entity tells changeOrganizationalUnit which
			// unit to replace. Fields not set here are not carried over from the old unit.
			ou.setId(id);
			addHigherOrganizationalUnitAndDirector(unit, ou);
			structureService.changeOrganizationalUnit(ou);
		} catch (Exception e) {
			request.setAttribute("audit", auditBuilder.buildFailure());
			throw e;
		}
		// The old/new comparison is added only after a successful change. A failure audit holds
		// only the id.
		auditParams.putAll(updateOrgUnitAuditParams(unit, oldOrgUnit));
		auditBuilder.params(auditParams);
		request.setAttribute("audit", auditBuilder.buildSuccess());
		
		return new RestResult(true);
	}
	

	/**
	 * Writes all units matching the filters as a downloadable file. It uses the same filters and
	 * sorting as search, but null start and limit. The rights check gets a no-op callback, and no
	 * audit is recorded.
	 */
	@RequestMapping(value = "export/{extension}", method = RequestMethod.GET)
	public void export(HttpServletResponse response, @PathVariable String extension,
			OrganizationalUnitSearchFilters filters,
			@RequestParam(required = false, defaultValue = "name") String sortBy,
			@RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) throws IOException {
		authorizationHelper.assertFullAdministrationRights(() -> {});

		List<StructureOrganizationalUnitDto> organizationalUnitDtos = structureService.getOrganizationalUnits(
				filters.getName(), filters.getSymbol(), filters.getHighOuName(),
				filters.getHighOuSymbol(), filters.getDirectorName(), filters.getDirectorSymbol(),
				Pagination.create(new Sorter(sortBy, sortDirection), null, null)).getData().stream()
				.map(StructureOrganizationalUnitDto::from)
				.collect(Collectors.toList());

		// Column order follows this list. Higher unit and director are shown as "symbol - name",
		// or as "" when absent.
		List<ExportColumn> columns = Arrays.asList(
				buildExportColumn(messageHelper.getMessage("Nazwa"), organizationalUnitDtos, StructureOrganizationalUnitDto::getName),
				buildExportColumn(messageHelper.getMessage("Symbol"), organizationalUnitDtos, StructureOrganizationalUnitDto::getSymbol),
				buildExportColumn(messageHelper.getMessage("Jednostka_nadrzedna"), organizationalUnitDtos, 
						structureOrganizationalUnitDto -> Objects.isNull(structureOrganizationalUnitDto.getHigherOrganizationalUnit())?"":
									structureOrganizationalUnitDto.getHigherOrganizationalUnit().getSymbol() +
									" - " + structureOrganizationalUnitDto.getHigherOrganizationalUnit().getName()),
				buildExportColumn(messageHelper.getMessage("Stanowisko_kierownicze"), organizationalUnitDtos,
						structureOrganizationalUnitDto -> Objects.isNull(structureOrganizationalUnitDto.getDirector())?"":
									structureOrganizationalUnitDto.getDirector().getSymbol() +
									" - " + structureOrganizationalUnitDto.getDirector().getName())
				);
		ExportModel model = ExportModel.builder().title(messageHelper.getMessage("Jednostki_organizacyjne")).columns(columns).build();
		// The path value is upper-cased to match the enum constant name, for example "abc" to ABC.
		// An unknown value makes valueOf throw before any header is written.
		ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());
		// Headers are set before the output stream is written. The file is named "export." plus
		// the extension the enum reports.
		response.setContentType("application/octet-stream");
		response.setHeader("Content-Disposition",
				String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));
		exportService.export(model, extensionEnum, response.getOutputStream());
	}
	/**
	 * Each column holds the whole DTO list plus a getter, so every column produces one cell per
	 * unit, in the same row order.
	 */
	private ExportColumn buildExportColumn(String name, List<StructureOrganizationalUnitDto> data, Function<StructureOrganizationalUnitDto,String> supplier) {
		return ExportColumnBuilder.<StructureOrganizationalUnitDto>create().name(name).data(data).by(supplier).build();
	}
	
	/**
	 * Links the higher unit and the director position only when their ids are present. Whatever
	 * the service returns for an id is set as-is.
	 */
	private void addHigherOrganizationalUnitAndDirector(AddOrganizationalUnitDto unit, OrganizationalUnit ou) {
		if(!Objects.isNull(unit.getHigherOrganizationalUnitId())) {
			ou.setHigherOrganizationalUnit(structureService.getOrganizationalUnit(unit.getHigherOrganizationalUnitId()));
		}
		if(!Objects.isNull(unit.getDirectorPositionId())) {
			ou.setDirectorPosition(structureService.getPosition(unit.getDirectorPositionId()));
		}
	}

	/**
	 * Shared by add and delete. It records name and symbol as given, the ids of the higher unit
	 * and director, and their "symbol - name" labels. An absent link gives "" for both its id and
	 * its label. For example, director P1 named "Head" gives "P1 - Head".
	 */
	private Map<String, Object> createAddAndDeleteOrgUnitAuditParams(AddOrganizationalUnitDto unit) {
		Map<String, Object> auditParams = new HashMap<>();

		OrganizationalUnit higherOu = null;
		Position director = null;

		if (Objects.nonNull(unit.getHigherOrganizationalUnitId())) {
			higherOu = structureService.getOrganizationalUnit(unit.getHigherOrganizationalUnitId());
		}

		if (Objects.nonNull(unit.getDirectorPositionId())) {
			director = structureService.getPosition(unit.getDirectorPositionId());
		}

		String higherOuId = higherOu != null ? String.valueOf(higherOu.getId()) : "";
		String directorId = director != null ? String.valueOf(director.getId()) : "";
		String higherUnitName = higherOu != null ? higherOu.getSymbol() + " - " + higherOu.getName() : "";
		String directorName = director != null ? director.getSymbol() + " - " + director.getName() : "";

		auditParams.put("orgUnitName", unit.getOrganizationalUnitName());
		auditParams.put("orgUnitSymbol", unit.getOrganizationalUnitSymbol());
		auditParams.put("orgUnitHigherOrgUnit", higherOuId);
		auditParams.put("orgUnitHigherOrgUnitName", higherUnitName);
		auditParams.put("orgUnitDirector", directorId);
		auditParams.put("orgUnitDirectorName", directorName);

		return auditParams;
	}

	/**
	 * Builds change params as "old > new" for name and symbol and "old;new" for the higher unit
	 * and director labels. For example, name "A" renamed to "B" gives "A > B", and a director
	 * added where none existed gives ";P1 - Head". New values are taken from the request body
	 * untrimmed.
	 */
	private Map<String, Object> updateOrgUnitAuditParams(AddOrganizationalUnitDto unit, OrganizationalUnit oldUnit) {
		Map<String, Object> auditParams = new HashMap<>();

		OrganizationalUnit higherOrgUnit = null;
		Position director = null;

		if (!Objects.isNull(unit.getHigherOrganizationalUnitId())) {
			higherOrgUnit = structureService.getOrganizationalUnit(unit.getHigherOrganizationalUnitId());
		}

		if (!Objects.isNull(unit.getDirectorPositionId())) {
			director = structureService.getPosition(unit.getDirectorPositionId());
		}

		String oldOrgUnitHigherOrgUnitName = oldUnit.getHigherOrganizationalUnit() != null ?
				oldUnit.getHigherOrganizationalUnit().getSymbol() + " - " + oldUnit.getHigherOrganizationalUnit().getName()
				: "";
		String oldOrgUnitDirectorName = oldUnit.getDirectorPosition() != null ?
				oldUnit.getDirectorPosition().getSymbol() + " - " + oldUnit.getDirectorPosition().getName()
				: "";

		String orgUnitDirectorName = director != null ? director.getSymbol() + " - " + director.getName() : "";
		String orgUnitHigherOuName = higherOrgUnit != null ? higherOrgUnit.getSymbol() + " - " + higherOrgUnit.getName() : "";

		auditParams.put("orgUnitName", oldUnit.getName() + " > " + unit.getOrganizationalUnitName());
		auditParams.put("orgUnitSymbol", oldUnit.getSymbol() + " > " + unit.getOrganizationalUnitSymbol());
		auditParams.put("orgUnitHigherOrgUnit", oldOrgUnitHigherOrgUnitName + ";" + orgUnitHigherOuName);
		auditParams.put("orgUnitDirector", oldOrgUnitDirectorName + ";" + orgUnitDirectorName);

		return auditParams;
	}
	
	/**
	 * An already existing unit gives 400 with the exception's message.
	 */
	@ExceptionHandler({OrganizationalUnitAlreadyExistException.class})
	@ResponseStatus(value = HttpStatus.BAD_REQUEST)
	@ResponseBody
	public RestResult handleOrganizationalUnitAlreadyExistException(OrganizationalUnitAlreadyExistException e) {
		return new RestResult(false, e.getMessage());
	}
	
	/**
	 * A missing property answers with status 206 (PARTIAL_CONTENT) and the exception's message.
	 */
	@ExceptionHandler({EmptyPropertyException.class})
	@ResponseStatus(value = HttpStatus.PARTIAL_CONTENT)
	@ResponseBody
	public RestResult handleEmptyPropertyException(EmptyPropertyException e) {
		return new RestResult(false, e.getMessage());
	}
	
	/**
	 * Raised by delete when the id is unknown; answers 404.
	 */
	@ExceptionHandler({OrganizationalUnitNotFoundException.class})
	@ResponseStatus(value = HttpStatus.NOT_FOUND)
	@ResponseBody
	public RestResult handleOrganizationalUnitNotFoundException(OrganizationalUnitNotFoundException e) {
		return new RestResult(false, e.getMessage());
	}
	
	/**
	 * A refused rights check answers 403 with a localized message rather than the exception's
	 * text.
	 */
	@ExceptionHandler(NotFullRightsException.class)
	@ResponseStatus(HttpStatus.FORBIDDEN)
	@ResponseBody
	public RestResult handleNotFullRightsException(NotFullRightsException e) {
		return new RestResult(false, messageHelper.getMessage("Brak_uprawnien_do_wykonania_akcji"));
	}
}
