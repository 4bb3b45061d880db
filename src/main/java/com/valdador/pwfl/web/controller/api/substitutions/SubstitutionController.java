/*
 * Exposes substitutions as REST endpoints: a paged listing and search, creation, deletion, and
 * export to a file. The current user comes from UserContext, and the same user's admin right
 * decides what they may do. Listing and export choose the display type the same way and pass it to
 * the service. Adding and deleting are refused with NoRightsException unless the user is an admin
 * or is the substituted user. That exception, SubstitutionException and ServiceException are all
 * turned into HTTP 400 responses carrying a RestResult with the message.
 */
package com.valdador.pwfl.web.controller.api.substitutions;

import com.google.common.collect.ImmutableMap;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemPropertiesBean;
import com.valdador.pwfl.administration.substitution.Substitution;
import com.valdador.pwfl.administration.substitution.SubstitutionAddingType;
import com.valdador.pwfl.administration.substitution.SubstitutionDto;
import com.valdador.pwfl.administration.substitution.SubstitutionFormDto;
import com.valdador.pwfl.administration.substitution.SubstitutionService;
import com.valdador.pwfl.administration.substitution.SubstitutionType;
import com.valdador.pwfl.administration.substitution.exception.SubstitutionException;
import com.valdador.pwfl.administration.substitution.internal.SubstitutionCriteria;
import com.valdador.pwfl.administration.user.UserContext;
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
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.security.exception.NoRightsException;
import com.valdador.pwfl.web.support.ajax.RestResult;

import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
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

@Controller
@RequestMapping("substitutions")
public class SubstitutionController {
	
	@Autowired
	private SubstitutionService substitutionService;
	
	@Autowired
	private SystemPropertiesBean systemProperties;
	
	@Autowired
	private ExportService exportService;
	
	@Autowired
	private MessageHelperBean messageHelper;
	
	@Autowired
	private SubstitutionMapper substitutionMapper;

	/**
	 * Returns one page of substitutions. Unless isSearch is false, the search filters are first
	 * written to the audit log.
	 */
	@RequestMapping(method = RequestMethod.GET)
	@ResponseBody
	public CountedResult<SubstitutionDto> getSubstitutions(HttpServletRequest request, SubstitutionFormDto substitutionFormDto, 
			@RequestParam Integer start, 
			@RequestParam Integer limit, 
			@RequestParam(required = false, defaultValue = "lStartDate") String sortBy, 
			@RequestParam(required = false, defaultValue = "DESC") SortDirection sortDirection,
			@RequestParam(required = false, defaultValue = "true") boolean isSearch) {
		String username = UserContext.current().getUser().getUserName();
		if(isSearch) {
	        AuditBuilder auditBuilder = AuditBuilder.getInstance()
	        		.type(AuditTypes.AUDIT_SEARCH_SUBSTITUTIONS);
	        // Guava's ImmutableMap rejects null values, so every value is defaulted. defaultString
	        // replaces only null: a null processDefId becomes "*", but an empty one stays "".
	        // defaultIfEmpty also replaces "", so an empty startDate becomes "*". The username
	        // fields default to "".
	        ImmutableMap<String, Object> params = new ImmutableMap.Builder<String, Object>()
	                .put("processName", StringUtils.defaultString(substitutionFormDto.getProcessDefId(), "*"))
	                .put("participantName", StringUtils.defaultString(substitutionFormDto.getRoleId(), "*"))
	                .put("usernameId", StringUtils.defaultString(substitutionFormDto.getSubstitutedUsername()))
	                .put("delegatedUserName", StringUtils.defaultString(substitutionFormDto.getSubstituteUsername()))
	                .put("startDate", StringUtils.defaultIfEmpty(substitutionFormDto.getStartDate(), "*"))
	                .put("finishDate", StringUtils.defaultIfEmpty(substitutionFormDto.getFinishDate(), "*"))
	                .build();
	        auditBuilder.params(params).buildSuccess(request);
		}
		// With filters the search also honours the form's onlyActive flag; without them the
		// service's plain finder is used.
		if(substitutionFormDto != null) {
			return substitutionService.findSubstitutionsByFilters(username, getDisplayType(username), 
					substitutionFormDto, start, limit, sortBy, sortDirection, substitutionFormDto.getOnlyActive());
		}
		return substitutionService.findSubstitutions(UserContext.current().getUser().getUserName(), getDisplayType(username), 
				start, limit, sortBy, sortDirection);
	}
	
	/**
	 * Admins, and every user when the DELEGATION_TYPE parameter is unset, get
	 * SubstitutionType.ALL; otherwise the configured value is passed through unchanged.
	 */
	private String getDisplayType(String username) {
		String displayType = systemProperties.getString(DefinedSystemParameter.DELEGATION_TYPE);
		if(displayType == null || Authorization.checkIsUserAdmin(username)) {
			displayType = SubstitutionType.ALL.toString();
		}
		return displayType;
	}

	@RequestMapping(method = RequestMethod.POST)
	@ResponseBody
	public RestResult addSubstitution(@RequestBody SubstitutionFormDto substitutionFormDto) throws ParseException {
		String username = UserContext.current().getUser().getUserName();
		// A user may add a substitution only for themselves unless they have full admin rights.
		// Because of short-circuiting, the admin check runs only when the substituted user is
		// someone else.
		if (!substitutionFormDto.getSubstitutedUsername().equals(username) && !loggedUserHasAdminRights()) {
			throw new NoRightsException(messageHelper.getMessage("Brak_uprawnien_do_dodania_zastepstwa_dla_innego_uzytkownika"));
		}
		// The mapper resolves and validates the process, role, users and dates, and throws
		// ServiceException on any failure, which this controller reports as HTTP 400.
		Substitution substitution = substitutionMapper.toEntity(substitutionFormDto);
		SubstitutionAddingType substitutionAddingType = substitutionService.addSubstitution(substitution);
		// The adding type is returned as the message text of the successful result.
		return new RestResult(true, String.valueOf(substitutionAddingType));
	}

	@RequestMapping(value = "{id}", method = RequestMethod.DELETE)
	@ResponseBody
	public RestResult deleteSubstitution(@PathVariable Long id) {
		String username = UserContext.current().getUser().getUserName();
		// A non-admin may delete only when a counted search for this id with the current user as
		// substituted has a non-zero total; only the total is looked at.
		if (!loggedUserHasAdminRights() && FinderFactory.getSubstitutionFinder()
				.getCountedResult(SubstitutionCriteria.substitutedIn(id, username), Pagination.create(null, 0, 1)).getTotal() == 0) {
			throw new NoRightsException(messageHelper.getMessage("Brak_uprawnien"));
		}
		substitutionService.deleteSubstitution(id);
		return new RestResult(true);
	}
	
	/**
	 * Writes every matching substitution as a downloadable file. Its default sort, by substitute
	 * ascending, differs from the listing's default.
	 */
	@RequestMapping(value="export/{extension}", method = RequestMethod.GET)
	public void exportSubstitutions(HttpServletResponse response,
			SubstitutionFormDto substitutionFormDto,
			@PathVariable String extension, 
			@RequestParam(required = false, defaultValue = "substitute") String sortBy, 
			@RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) throws IOException {
		String username = UserContext.current().getUser().getUserName();
		List<SubstitutionDto> substitutions;
		if(substitutionFormDto != null) {
			// A start of 0 with a limit of Integer.MAX_VALUE fetches every matching row instead of
			// one page.
			substitutions = substitutionService.findSubstitutionsByFilters(username, getDisplayType(username), 
					substitutionFormDto, 0, Integer.MAX_VALUE, sortBy, sortDirection, substitutionFormDto.getOnlyActive()).getData();
		} else {
			substitutions = substitutionService.findSubstitutions(UserContext.current().getUser().getUserName(), getDisplayType(username), 
					0, Integer.MAX_VALUE, sortBy, sortDirection).getData();
		}
		// Each column takes its localized header and reads one String property of each DTO, so
		// there are six columns in this order.
		List<ExportColumn> columns = Arrays.asList(
				buildExportColumn(messageHelper.getMessage("Proces"), substitutions, SubstitutionDto::getProcessDefName),
				buildExportColumn(messageHelper.getMessage("Uczestnik"), substitutions, SubstitutionDto::getRoleName),
				buildExportColumn(messageHelper.getMessage("Uzytkownik"), substitutions, SubstitutionDto::getSubstitutedFullName),
				buildExportColumn(messageHelper.getMessage("Zastepca"), substitutions, SubstitutionDto::getSubstituteFullName),
				buildExportColumn(messageHelper.getMessage("Od"), substitutions, SubstitutionDto::getStartDate),
				buildExportColumn(messageHelper.getMessage("Do"), substitutions, SubstitutionDto::getFinishDate)
				);
		ExportModel model = ExportModel.builder().title(messageHelper.getMessage("Zastepstwa")).columns(columns).build();
		// The extension path segment is upper-cased to match the enum name. An unknown value makes
		// valueOf throw IllegalArgumentException, which is not one of the exceptions mapped by the
		// handler below.
		ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase()); 
		response.setContentType("application/octet-stream");
		// Headers are set before the output stream is written, since they can no longer be changed
		// once the response is committed.
		response.setHeader("Content-Disposition", String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));
		exportService.export(model, extensionEnum, response.getOutputStream());
	}
	
	private ExportColumn buildExportColumn(String name, List<SubstitutionDto> data, Function<SubstitutionDto,String> supplier) {
		return ExportColumnBuilder.create().name(name).data(data).by(supplier).build();

	}
	
	/**
	 * True only when the user's right on the system admin node is exactly FULL. An SQLException
	 * becomes a ServiceException, which the handler turns into HTTP 400.
	 */
	private boolean loggedUserHasAdminRights() {
		String username = UserContext.current().getUser().getUserName();
		try {
			return Authorization.checkRight(RightTreeBuilder.builder().system().admin().build(),username, false, false) == Authorization.FULL;
		} catch (SQLException e) {
			throw new ServiceException(messageHelper.getMessage("Blad_przy_sprawdzaniu_uprawnien_dla_uzytkownika", new Object[]{username}), e);
		}
	}
	
	/**
	 * Turns these three exception types from any endpoint here into HTTP 400 with a failed
	 * RestResult carrying the exception message.
	 */
	@ExceptionHandler({SubstitutionException.class, ServiceException.class, NoRightsException.class})
	@ResponseStatus(HttpStatus.BAD_REQUEST)
	@ResponseBody
	public RestResult handleBadRequest(Exception e) {
		return new RestResult(false, e.getMessage());
	}

}
