/*
 * Serves endpoints under /system/parameters that read, bulk-update, create and delete system
 * parameters. Reads go through SystemParameterFinder and writes through SystemParameterService.
 * Hidden parameters are returned to, and updated for, only the session user whose name is exactly
 * "admin". Writes require the FULL right on "system.admin", checked through
 * Authorization.checkRight. Once that check passes, each write stores an audit record as the
 * "audit" request attribute for the outcomes it handles; refused calls store none. Outcomes are
 * reported as JsonMessage success flags and messages rather than HTTP error statuses.
 */
package com.valdador.pwfl.web.controller.api.system;

import com.google.common.collect.ImmutableMap;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.configuration.Category;
import com.valdador.pwfl.administration.configuration.ComboValue;
import com.valdador.pwfl.administration.configuration.ImmutableSystemParameters;
import com.valdador.pwfl.administration.configuration.ParameterType;
import com.valdador.pwfl.administration.configuration.SystemParameter;
import com.valdador.pwfl.administration.configuration.SystemParameterFinder;
import com.valdador.pwfl.administration.configuration.SystemParameterService;
import com.valdador.pwfl.administration.configuration.exception.SystemParameterAlreadyExists;
import com.valdador.pwfl.administration.configuration.exception.SystemParameterNotExists;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.web.dto.administration.CategoryDto;
import com.valdador.pwfl.web.dto.administration.ComboValueDto;
import com.valdador.pwfl.web.dto.administration.SystemParameterDto;
import com.valdador.pwfl.web.util.JsonMessage;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/system/parameters")
public class SystemParameterController {
	
	private static final Logger log = LoggerFactory.getLogger(SystemParameterController.class);
	
	/**
	 * Audit parameter keys shared by create and delete, so both kinds of record use the same
	 * names.
	 */
	private static final String KEY_AUDIT_PARAM = "parameterKey";
	private static final String TYPE_AUDIT_PARAM = "type";
	private static final String VALUE_AUDIT_PARAM = "value";
	
	@Autowired
	private SystemParameterService paramService;
	@Autowired
	private SystemParameterFinder paramFinder;
	
	@ResponseBody
	@RequestMapping(value = "all", method = RequestMethod.GET)
	public List<CategoryDto> getAll(HttpSession session) {
		// The username comes from the session; only the exact name "admin" unlocks hidden
		// parameters.
		String username = (String) session.getAttribute("username");
		boolean showHiddenParameters = username.equals("admin");
		List<Category> categories = paramFinder.getAllCategories("systemParameters");
		
		// Each category becomes a DTO. Its hidden parameters are removed in place from its list
		// when the user is not admin, and the remaining parameters are sorted by their natural
		// order. The categories themselves are then sorted.
		return categories.stream()
				.map(CategoryDto::create)
				.peek(category -> category.getSystemParameters()
						.removeIf(parameter -> (!showHiddenParameters && parameter.isHidden())))
				.peek(category -> Collections.sort(category.getSystemParameters()))
				.sorted()
				.collect(Collectors.toList());
	}
	
	@ResponseBody
	@RequestMapping(value = "category", method = RequestMethod.GET)
	public List<SystemParameterDto> getParameters(String category, HttpSession session) {
		String username = (String) session.getAttribute("username");
		boolean showHiddenParameters = username.equals("admin");
		// The category name is bound from the request parameter of the same name.
		List<SystemParameter> parameters = paramFinder.findByCategory(category);
		
		return parameters.stream()
				.filter(parameter -> showHiddenParameters || !parameter.isHidden())
				.map(parameter -> SystemParameterDto.create(parameter))
				.sorted()
				.collect(Collectors.toList());
	}
	
	@ResponseBody
	@RequestMapping(value = "update/multiple", method = RequestMethod.POST)
	public JsonMessage updateParameters(@RequestBody List<SystemParameterDto> systemParameters, 
			HttpServletRequest request, HttpSession session) throws Exception {
		AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_SYSTEM_PARAMETER_CHANGED);
		String username = (String) session.getAttribute("username");
		// This check is outside the try block, so an exception from Authorization propagates out
		// of the method. Any result other than FULL is refused.
		int rights = Authorization.checkRight("system.admin", username, false, false);
		if (rights == Authorization.FULL) {
			boolean updateHiddenParameters = username.equals("admin");
			try {
				// Works in two passes. The first pass checks every key against
				// ImmutableSystemParameters, and its collect forces the whole list through before
				// any update. One unchangeable key therefore aborts the batch before anything is
				// written. The second pass skips stored hidden parameters for a non-admin user and
				// keeps only the DTOs that updateParameter reports as changed. For example, a
				// non-admin sending [A changed, B unchanged, H hidden] yields {A}.
				Set<SystemParameterDto> updatedParameters = systemParameters.stream()
					.peek(parameter -> {
						String parameterKey = parameter.getParameterKey();
						if (!ImmutableSystemParameters.canChange(parameterKey)) {
							throw new IllegalArgumentException(
								MessageHelper.getMessage("Parametr_nie_moze_zostac_zmieniony", parameterKey));
						}
					})
					.collect(Collectors.toList()).stream()
					.filter(parameter -> {
						SystemParameter storedParameter = paramService.getParameter(parameter.getParameterKey());
						if (updateHiddenParameters == false && storedParameter != null && storedParameter.isHidden()) {
							return false;
						}
						return updateParameter(parameter);
					}).collect(Collectors.toCollection(HashSet::new));
				request.setAttribute("audit", auditBuilder.params(ImmutableMap.of(
						"changedParameters", formatAuditParameters(updatedParameters)
					)).buildSuccess());
			} catch (Exception ex) {
				// Any exception, including the unchangeable-key IllegalArgumentException, becomes
				// a failure message carrying the exception text and a failure audit record.
				log.error(ex.getMessage(), ex);
				request.setAttribute("audit", auditBuilder.buildFailure());
				return new JsonMessage(false, ex.getMessage());
			}
			return new JsonMessage();
		} else {
			return refusedForRights();
		}
	}

	/**
	 * Writes the value first, then replaces combo values only when the parameter type is COMBOBOX
	 * and the DTO carries a non-empty list. Returns true if either step reported a change.
	 */
	private boolean updateParameter(SystemParameterDto parameterDto) {
		boolean comboUpdated = false;
		SystemParameter systemParameter = paramService.getParameter(parameterDto.getParameterKey());
		boolean valueUpdated = paramService.updateValue(parameterDto.getValue(), systemParameter);
		List<ComboValueDto> comboValuesDto = parameterDto.getComboValues();
		if (CollectionUtils.isNotEmpty(comboValuesDto)
				&& systemParameter.getParameterType().equals(ParameterType.COMBOBOX)) {
			List<ComboValue> comboValues = comboValuesDto.stream()
				.map(comboValueDto -> comboValueDto.convert(systemParameter))
				.collect(Collectors.toList());
			comboUpdated = paramService.updateComboValues(systemParameter, comboValues);
			
			// Copies the stored value back into the DTO so that the audit text shows the value
			// that was saved after the combo update.
			parameterDto.setValue(systemParameter.getValue().toString());
		}
		return valueUpdated || comboUpdated;
	}
	
	@ResponseBody
	@RequestMapping(value = "create", method = RequestMethod.POST)
	public JsonMessage createParameter(@RequestBody SystemParameterDto parameterDto, HttpServletRequest request) {
		if (!hasAdminRight(request)) {
			return refusedForRights();
		}
		// Audit parameters are built before validation so that failure records still carry the
		// submitted key, type and value.
		AuditBuilder auditBuilder = AuditBuilder.getInstance()
				.type(AuditTypes.AUDIT_SYSTEM_PARAMETER_CREATED)
				.params(ImmutableMap.<String, Object>builder()
					.put(KEY_AUDIT_PARAM, parameterDto.getParameterKey())
					.put(TYPE_AUDIT_PARAM, parameterDto.getParameterType())
					.put(VALUE_AUDIT_PARAM, formatAuditParameterValue(parameterDto))
					.build());
		
		try {
			// A validation failure returns its message without calling the service.
			parameterDto.validate();
		} catch (IllegalArgumentException ex) {
			log.error(ex.getMessage(), ex);
			request.setAttribute("audit", auditBuilder.buildFailure());
			return new JsonMessage(false, ex.getMessage());
		}
		try {
			paramService.create(parameterDto.convert());
			request.setAttribute("audit", auditBuilder.buildSuccess());
			return new JsonMessage();
		} catch (SystemParameterAlreadyExists ex) {
			request.setAttribute("audit", auditBuilder.buildFailure());
			return new JsonMessage(false, MessageHelper.getMessage("Parametr_juz_istnieje"));
		}
	}
	
	@ResponseBody
	@Transactional
	@RequestMapping(value = "delete/{parameterKey}", method = RequestMethod.DELETE)
	public JsonMessage deleteParameter(@PathVariable String parameterKey, HttpServletRequest request) throws SystemParameterNotExists {
		if (!hasAdminRight(request)) {
			return refusedForRights();
		}
		AuditBuilder auditBuilder = AuditBuilder.getInstance()
				.type(AuditTypes.AUDIT_SYSTEM_PARAMETER_REMOVED)
				.params(ImmutableMap.of(KEY_AUDIT_PARAM, parameterKey));
		
		// Deletion proceeds only when the parameter exists and is removable; each refusal is
		// audited as a failure.
		SystemParameter param = paramService.getParameter(parameterKey);
		if (param == null) {
			request.setAttribute("audit", auditBuilder.buildFailure());
			return new JsonMessage(false, MessageHelper.getMessage("Parametr_systemowy_nie_istnieje"));
		}
		if (!param.isRemovable()) {
			request.setAttribute("audit", auditBuilder.buildFailure());
			return new JsonMessage(false, MessageHelper.getMessage("Nie_mozna_usunac_parametru"));
		}
		
		paramService.delete(parameterKey);
		request.setAttribute("audit", auditBuilder.buildSuccess());
		return new JsonMessage();
	}
	
	/**
	 * Shared refusal reply: logged only at debug level, and no audit record is written.
	 */
	private JsonMessage refusedForRights() {
		String msg = "Nie można zmienić parametru z powodu braku uprawnień";
		log.debug(msg);
		return new JsonMessage(false, msg);
	}
	
	private boolean hasAdminRight(HttpServletRequest request) {
		// Unlike updateParameters, any exception from the rights check is logged and treated as
		// having no right.
		String username = (String) request.getSession().getAttribute("username");
		try {
			return Authorization.checkRight("system.admin", username, false, false) == Authorization.FULL;
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			return false;
		}
	}
	
	/**
	 * Joins the entries with "</br>", giving for example "a > 1</br>b > 2"; an empty collection
	 * gives an empty string.
	 */
	private String formatAuditParameters(Collection<SystemParameterDto> systemParameters) {
		return systemParameters.stream()
				.map(parameter -> formatAuditParameter(parameter))
				.collect(Collectors.joining("</br>"));
	}
	
	private String formatAuditParameter(SystemParameterDto parameter) {
		String value = formatAuditParameterValue(parameter);
		StringBuilder builder = new StringBuilder();
		builder.append(parameter.getParameterKey()).append(" > ").append(value);
		return builder.toString();
	}

	private String formatAuditParameterValue(SystemParameterDto parameter) {
		// password values are masked in the audit log
		if (ParameterType.valueOf(parameter.getParameterType()) == ParameterType.PASSWORD) {
			// Always produces "********", so the audit text does not reveal the length of the
			// actual value.
			return IntStream.range(0, 8)
					.mapToObj(val -> "*")
					.collect(Collectors.joining());
		}
		String value = parameter.getValue();
		// A missing value is written as the literal text "null".
		if (value == null) {
			value = "null";
		}
		return value;
	}
}
