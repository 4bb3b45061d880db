/*
 * Serves the JSON endpoints under "view" for saved search views, their sharing protections,
 * highlighted variables and advanced search variables, the current user's operation panel and its
 * parameters, and the views offered to dashboard gadgets. Each mutating endpoint builds an
 * AuditBuilder record and stores its success or failure result in the "audit" request attribute
 * before it returns or rethrows. List endpoints load a full list from a service, sort it with
 * DtoComparator by a named field and hand it to Paginator with start and limit. View exports take
 * two steps: a POST stores the client's list in exportCache under a random UUID and returns a URI
 * carrying that id, and a later GET removes the list from the cache and streams the file; a GET
 * without id rebuilds the list from the service instead. Gadget endpoints serialise a search form
 * model to Base64 JSON and keep it in the HTTP session under a random searchId.
 */
package com.valdador.pwfl.web.controller.api.workflow.view;

import static java.util.Arrays.asList;
import static java.util.stream.Collectors.toList;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.google.common.collect.ImmutableMap;
import com.talrarex.database.AdvanceSearchVariableDto;
import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.UserSearchViewProtectionTable;
import com.talrarex.database.variableDistinguish.VariableDistinguishTable;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.operationPanel.OperationPanelView;
import com.valdador.plugin.dashboard.web.support.DynamicListResult;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportColumnBuilder;
import com.valdador.pwfl.export.model.ExportModel;
import com.valdador.pwfl.export.service.ExportService;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.operationPanel.OperationPanelParameterTableWrapper;
import com.valdador.pwfl.operationPanel.OperationPanelService;
import com.valdador.pwfl.operationPanel.OperationPanelTableWrapper;
import com.valdador.pwfl.operationPanel.UserViewDataDto;
import com.valdador.pwfl.search.AdvanceProcessSearchDBHelper;
import com.valdador.pwfl.search.AdvanceProcessSearchVariablesTypesProvider;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.ViewVariablesToSearchModelMapper;
import com.valdador.pwfl.search.dynamic.DynamicViewService;
import com.valdador.pwfl.search.dynamic.ProcessSearchView;
import com.valdador.pwfl.search.dynamic.ProcessSearchViewService;
import com.valdador.pwfl.search.dynamic.ProcessSearchViewType;
import com.valdador.pwfl.search.dynamic.dto.DynamicViewDto;
import com.valdador.pwfl.util.DtoComparator;
import com.valdador.pwfl.util.Paginator;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.view.ViewFetchType;
import com.valdador.pwfl.view.ViewService;
import com.valdador.pwfl.view.dto.ViewDto;
import com.valdador.pwfl.view.exception.OperationPanelNotFoundException;
import com.valdador.pwfl.view.exception.OperationPanelParameterNotFoundException;
import com.valdador.pwfl.view.exception.SearchProtectionViewDoesNotExist;
import com.valdador.pwfl.view.exception.UserSearchViewTableNotFoundException;
import com.valdador.pwfl.view.exception.UserSearchViewTableProtectionAlreadyExistsException;
import com.valdador.pwfl.view.exception.VariableDistinguishNotFoundException;
import com.valdador.pwfl.view.exception.ViewDoesNotExistException;
import com.valdador.pwfl.view.service.advancedSearchVariables.AdvanceSearchVariableService;
import com.valdador.pwfl.view.service.variableDistinguish.VariableDistinguishService;
import com.valdador.pwfl.view.service.viewProtection.ViewProtectionService;
import com.valdador.pwfl.view.service.viewRights.ViewRightsService;
import com.valdador.pwfl.web.dto.workflow.view.GadgetViewDto;
import com.valdador.pwfl.web.dto.workflow.view.ViewProtectionDto;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.security.exception.NotFullRightsException;
import com.valdador.pwfl.web.support.AdvanceSearchVariableMapper;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.web.support.distinction.DistinctionUtil;
import com.valdador.pwfl.web.support.distinction.dto.ConditionDto;
import com.valdador.pwfl.web.support.form.cache.SearchFormCache;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.ProcessType;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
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

@Controller
@RequestMapping("view")
public class ViewController {
	private static final Logger log = LoggerFactory.getLogger(ViewController.class);
	@Autowired
	private ViewService viewService;
	@Autowired
	private ExportService exportService;
	@Autowired
	private OperationPanelService operationPanelService;
	/**
	 * Holds view lists posted for export, keyed by the UUID handed back to the client. The
	 * controller is a single bean that serves concurrent requests, so the map is concurrent. An
	 * entry is added by getRedirectUri and lives until the first GET that reads it through
	 * getCachedViews.
	 */
	private Map<UUID, List<ViewDto>> exportCache = new ConcurrentHashMap<>();
	@Autowired
	private VariableDistinguishService variableDistinguishService;
	@Autowired
	private ViewProtectionService viewProtectionService;
	@Autowired
	private AdvanceSearchVariableService advanceSearchVariableService;
	@Autowired
	private AdvanceSearchVariableMapper advanceSearchVariableMapper;
	@Autowired
	private SearchFormCache searchFormCache;
	@Autowired
	private AdvanceProcessSearchDBHelper advanceProcessSearchDBHelper;
	@Autowired
	private ViewVariablesToSearchModelMapper viewVariablesToSearchModelMapper;
	@Autowired
	private MessageHelperBean messageHelper;
	@Autowired
	private ViewRightsService viewRightsService;
	@Autowired
	private Experimental experimental;
	@Autowired
	private DynamicViewService dynamicViewService;
	@Autowired
	private ProcessSearchViewService processSearchViewService;
	@Autowired
	private ProcessService processService;
	@Autowired
	private UserService userService;
	@Autowired
	private AdvanceProcessSearchVariablesTypesProvider advanceProcessSearchVariablesTypesProvider;

	@ResponseBody
	@RequestMapping(value = "shouldseeallviews")
	public Boolean getShouldSeeAllViews() {
		return viewService.shouldSeeAllViews();
	}

	@ResponseBody
	@RequestMapping(value = "cansavegroupacceptation")
	public Boolean getCanSaveGroupAcceptation() {
		return viewService.canSaveGroupAcceptation();
	}

	/**
	 * The literal mappings "private", "public", "all", "foruser" and "myViews" win over this
	 * pattern, because Spring prefers literal path segments to variables. This handler therefore
	 * gets only other single-segment paths, and viewId is passed to the service as the raw string.
	 */
	@ResponseBody
	@RequestMapping(value = "{viewId}")
	public ViewDto getView(@PathVariable String viewId) throws ViewDoesNotExistException {
		return viewService.getUserSearchView(viewId);
	}

	@ResponseBody
	@RequestMapping(value = "private")
	public List<ViewDto> getPrivateViews() {
		return viewService.getViews(ViewFetchType.PRIVATE);
	}

	@ResponseBody
	@RequestMapping(value = "public")
	public List<ViewDto> getPublicViews() {
		return viewService.getViews(ViewFetchType.PUBLIC);
	}

	@ResponseBody
	@RequestMapping(value = "all")
	public List<ViewDto> getAllViews() {
		return viewService.getViews(ViewFetchType.ALL);
	}

	@ResponseBody
	@RequestMapping(value = "foruser")
	public List<ViewDto> getViewsForUser() {
		// The views are resolved for the logged-in user's name, which is taken from the current
		// UserContext rather than from the request.
		return viewService.getViewsForUser(UserContext.current().getUser().getUserName());
	}

	@ResponseBody
	@RequestMapping(value = "myViews")
	public List<ViewDto> getUserViews() {
		String loggedUserName = UserContext.current().getUser().getUserName();
		// With the VIEW_EDIT_PERMISSION feature on, the list holds every view the user may edit,
		// including ones shared with edit rights. With the feature off it holds the views the
		// service counts as the user's own.
		if (experimental.hasFeature(ExperimentalFeature.VIEW_EDIT_PERMISSION)) {
			return getEditableViews(loggedUserName);
		}
		return viewService.getMyViewsForUser(loggedUserName);
	}

	@RequestMapping(value = "myViews/{id}", method = RequestMethod.DELETE)
	@ResponseBody
	public RestResult deleteUserView(HttpServletRequest request, @PathVariable Long id)
			throws UserSearchViewTableNotFoundException {
		// The audit record is built before the delete is attempted, so both outcomes carry the
		// viewId. ImmutableMap rejects null values, but a path variable is never null here.
		final AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_DELETE_VIEW)
				.params(new ImmutableMap.Builder<String, Object>().put("viewId", id).build());
		try {
			// Catching Exception and rethrowing it compiles because Java's precise rethrow sees
			// only the declared checked exception and unchecked ones. The rethrown exception then
			// reaches the handlers at the end of the class, so
			// UserSearchViewTableNotFoundException still becomes a 404.
			viewService.deleteView(id);
		} catch (Exception e) {
			request.setAttribute("audit", auditBuilder.buildFailure());
			throw e;
		}
		request.setAttribute("audit", auditBuilder.buildSuccess());
		return new RestResult(true);

	}

	@RequestMapping(value = "myViews/{id}", method = RequestMethod.PATCH)
	@ResponseBody
	public RestResult changeUserView(HttpServletRequest request, @PathVariable Long id, @RequestBody ViewDto viewDto)
			throws UserSearchViewTableNotFoundException {
		final AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_UPDATE_VIEW);
		// Existence is checked before rights. A missing view and a view the user may not edit both
		// record a failure audit with no parameters, because the parameters are filled in only
		// after both checks pass.
		ViewDto view = viewService.getView(id);
		if (view == null) {
			request.setAttribute("audit", auditBuilder.buildFailure());
			throw new UserSearchViewTableNotFoundException(messageHelper.getMessage("Widok_nie_istnieje"));
		}
		if (!viewService.isEditableForUser(String.valueOf(id), UserContext.current().getUser().getUserName())) {
			request.setAttribute("audit", auditBuilder.buildFailure());
			// NotFullRightsException is not among the types handled by this controller's exception
			// handlers, so its status is decided outside this class.
			throw new NotFullRightsException(messageHelper.getMessage("Brak_uprawnien_do_widoku"));
		}
		Map<String, Object> auditParameters = new HashMap<>();
		auditParameters.put("viewId", id);
		// Audit values are stored as "old;new". Renaming a view from "Orders" to "Open orders"
		// records viewName "Orders;Open orders", and a null description on either side appears as
		// the text "null".
		auditParameters.put("viewName", view.getName() + ";" + viewDto.getName());
		auditParameters.put("viewDescription", view.getDescription() + ";" + viewDto.getDescription());
		auditBuilder.params(auditParameters);
		try {
			viewService.changeView(id, viewDto);
		} catch (Exception e) {
			request.setAttribute("audit", auditBuilder.buildFailure());
			throw e;
		}
		request.setAttribute("audit", auditBuilder.buildSuccess());
		return new RestResult(true);
	}

	@RequestMapping(value = "myViews/{id}/protections", method = RequestMethod.GET)
	@ResponseBody
	public CountedResult<ViewProtectionDto> getUserSearchViewProtections(
			@PathVariable Long id,
			@RequestParam Integer start,
			@RequestParam Integer limit,
			@RequestParam(required = false, defaultValue = "isGroup") String sortBy,
			@RequestParam(required = false, defaultValue = "DESC") SortDirection sortDirection
	) {
		// The protections are sorted in memory before paging, so the order stays stable across
		// pages. The default is the isGroup field descending, compared without regard to case.
		List<ViewProtectionDto> viewProtectionForView = viewProtectionService.getViewProtections(id)
				.stream()
				.map(ViewProtectionDto::fromEntity)
				.sorted(DtoComparator.of(ViewProtectionDto.class, sortBy, sortDirection).withIgnoreCase(true))
				.collect(toList());
		return Paginator.forAll(viewProtectionForView).viewPageByOffset(start, limit);
	}

	@RequestMapping(value = "myViews/{id}/protections/canEdit", method = RequestMethod.GET)
	@ResponseBody
	public boolean getUserSearchViewProtection(@PathVariable Long id) {
		// Returns the same editability check that changeUserView applies before a change, so a
		// client can hide edit controls in advance.
		return viewService.isEditableForUser(String.valueOf(id), UserContext.current().getUser().getUserName());
	}

	@RequestMapping(value = "myViews/panel/parameters", method = RequestMethod.GET)
	@ResponseBody
	public CountedResult<OperationPanelParameterTableWrapper> getPanelParameters(
		@RequestParam Integer start,
		@RequestParam Integer limit,
		@RequestParam(required = false, defaultValue = "id") String orderBy,
		@RequestParam(required = false, defaultValue = "ASC") SortDirection orderDirection
	) {
		OperationPanelTableWrapper operationPanel = operationPanelService
				.getOperationPanelForUser(UserContext.current().getUser().getUserName());

		// A user without an operation panel gets an empty page here, while exportPanelParameters
		// throws OperationPanelNotFoundException in the same situation.
		List<OperationPanelParameterTableWrapper> parameters = operationPanel != null
			? operationPanelService.getOperationPanelParameters(operationPanel.getId())
			: new LinkedList<>();

		List<OperationPanelParameterTableWrapper> parametersDto = parameters
				.stream()
				.sorted(DtoComparator.of(
						OperationPanelParameterTableWrapper.class,
						orderBy,
						orderDirection
				).withIgnoreCase(true))
				.collect(toList());

		return Paginator
				.forAll(parametersDto)
				.viewPageByOffset(start, limit);
	}


	@RequestMapping(value = "myViews/panel", method = RequestMethod.GET)
	@ResponseBody
	public OperationPanelTableWrapper getUserPanel() throws OperationPanelParameterNotFoundException {
		OperationPanelTableWrapper operationPanel = operationPanelService
				.getOperationPanelForUser(UserContext.current().getUser().getUserName());

		// The first GET for a user with no panel creates one for that user, so the response never
		// carries a null panel.
		if (operationPanel == null) {
			operationPanel = createOperationPanel();
		}
		return operationPanel;
	}
	
	@RequestMapping(value = "myViews/panel/{id}", method = RequestMethod.PATCH)
	@ResponseBody
	public RestResult updateUserPanel(HttpServletRequest request, @PathVariable Long id,
			@RequestBody OperationPanelTableWrapper panelTableWrapper)
			throws OperationPanelParameterNotFoundException {
		// The audit parameters come from the panel found for the current user, created if absent,
		// while the update itself is keyed by the path id and the request body.
		OperationPanelTableWrapper operationPanel = operationPanelService
				.getOperationPanelForUser(UserContext.current().getUser().getUserName());
		if (operationPanel == null) {
			operationPanel = createOperationPanel();
		}
		Map<String, Object> params = new HashMap<>();
		params.put("panelId", operationPanel.getId());
		// Name and description are recorded in the "old;new" form, with the old value from the
		// stored panel and the new value from the request body.
		params.put("panelName", operationPanel.getName() + ";" + panelTableWrapper.getName());
		params.put("panelDescription", operationPanel.getDescription() + ";" + panelTableWrapper.getDescription());
		AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_UPDATE_PANEL).params(params);
		try {
			operationPanelService.updateOperationPanel(id, panelTableWrapper);
		} catch (Exception e) {
			request.setAttribute("audit", auditBuilder.buildFailure());
			throw e;
		}
		request.setAttribute("audit", auditBuilder.buildSuccess());
		return new RestResult(true);
	}

	/**
	 * The service returns only the new id, so the panel is read back to give the caller the full
	 * wrapper, including name and description used in audits.
	 */
	private OperationPanelTableWrapper createOperationPanel() {
		long id = operationPanelService.createOperationPanel(UserContext.current().getUser().getUserName());
		return operationPanelService.getOperationPanel(id);
	}
	
	@RequestMapping(value = "myViews/panel/elements", method = RequestMethod.GET)
	@ResponseBody
	public List<UserViewDataDto> getPanelElements() {
		return operationPanelService.getUserViewData();
	}

	@RequestMapping(value = "myViews/panel/parameter/{id}", method = RequestMethod.DELETE)
	@ResponseBody
	public RestResult deletePanelParameter(HttpServletRequest request, @PathVariable Long id)
			throws OperationPanelParameterNotFoundException {
		final AuditBuilder auditBuilder = AuditBuilder
				.getInstance()
				.type(AuditTypes.AUDIT_DELETE_PANEL_PARAMETER);
		// The same mutable map is handed to the builder twice. The second call after adding
		// parameterName passes the map again, so the record that is built includes the name.
		HashMap<String, Object> auditParameters = new HashMap<>();
		auditParameters.put("panelParameterId", id);
		auditBuilder.params(auditParameters);
		OperationPanelParameterTableWrapper parameter = operationPanelService
				.getOperationPanelParameter(id);
		// A missing parameter records a failure audit that holds only panelParameterId and ends in
		// OperationPanelParameterNotFoundException, which the handler below maps to 404.
		if (parameter == null) {
			request.setAttribute("audit", auditBuilder.buildFailure());
			throw new OperationPanelParameterNotFoundException(messageHelper.getMessage("Parametr_nie_istnieje"));
		}
		auditParameters.put("parameterName", parameter.getName());
		auditBuilder.params(auditParameters);
		try {
			operationPanelService.deleteParam(id);
		} catch (Exception e) {
			request.setAttribute("audit", auditBuilder.buildFailure());
			throw e;
		}
		request.setAttribute("audit", auditBuilder.buildSuccess());
		return new RestResult(true);
	}

	@RequestMapping(value = "myViews/panel/parameter/{id}", method = RequestMethod.PATCH)
	@ResponseBody
	public RestResult changePanelParameter(
			HttpServletRequest request,
			@PathVariable Long id,
			@RequestBody OperationPanelParameterTableWrapper parameter)
			throws OperationPanelParameterNotFoundException {
		final Map<String, Object> params = new HashMap<>();
		// String.valueOf turns the Long path id into its decimal text, so 42 is recorded as "42".
		params.put("panelParameterId", StringUtils.defaultString(String.valueOf(id)));
		final AuditBuilder auditBuilder = AuditBuilder
				.getInstance()
				.type(AuditTypes.AUDIT_UPDATE_PANEL_PARAMETER)
				.params(params);

		OperationPanelParameterTableWrapper oldParameter = operationPanelService.getOperationPanelParameter(id);
		if (oldParameter == null) {
			request.setAttribute("audit", auditBuilder.buildFailure());
			throw new OperationPanelParameterNotFoundException(messageHelper.getMessage("Parametr_nie_istnieje"));
		}
		params.put("parameterName", oldParameter.getName() + ";" + parameter.getName());
		// Both type ids are turned into their display form by OperationPanelView, so the audit
		// shows readable types for the old and the new value, joined by ";".
		params.put("parameterType",
				OperationPanelView.GetElementTypeViewById(oldParameter.getType())
				+ ";" + OperationPanelView.GetElementTypeViewById(parameter.getType()));
		params.put("parameterParam", oldParameter.getParams() + ";" + parameter.getParams());
		params.put("parameterIsCount", oldParameter.getIsCount() + ";" + parameter.getIsCount());
		auditBuilder.params(params);


		try {
			operationPanelService.changePanelParameter(id, parameter);
		} catch (Exception e) {
			request.setAttribute("audit", auditBuilder.buildFailure());
			throw e;
		}
		request.setAttribute("audit", auditBuilder.buildSuccess());
		return new RestResult(true);
	}


	@RequestMapping(value = "myViews/panel/parameter", method = RequestMethod.POST)
	@ResponseBody
	public RestResult addPanelParameter(
			HttpServletRequest request,
			@RequestBody OperationPanelParameterTableWrapper parameter) throws OperationPanelParameterNotFoundException {
		final Map<String, Object> params = new HashMap<>();
		params.put("parameterName", parameter.getName());
		params.put("parameterType", OperationPanelView.GetElementTypeViewById(parameter.getType()));
		// The add audit records the translated parameter text, while changePanelParameter records
		// the raw params value.
		params.put("parameterParam", parameter.getTranslatedParams());
		params.put("parameterIsCount", parameter.getIsCount());
		final AuditBuilder auditBuilder = AuditBuilder
				.getInstance()
				.type(AuditTypes.AUDIT_ADD_PANEL_PARAMETER)
				.params(params);
		long id;
		try {
			// The new id joins the audit parameters only after the insert succeeds, so a failed
			// insert is recorded without panelParameterId.
			id = operationPanelService.addParameter(parameter);
			params.put("panelParameterId", id);
			auditBuilder.params(params);
		} catch (Exception e) {
			request.setAttribute("audit", auditBuilder.buildFailure());
			throw e;
		}
		request.setAttribute("audit", auditBuilder.buildSuccess());
		return new RestResult(true);
	}

	@RequestMapping(value = "myViews/{id}/protections/{protectionId}", method = RequestMethod.DELETE)
	@ResponseBody
	public RestResult deleteUserSearchViewProtection(HttpServletRequest request, @PathVariable Long id,
			@PathVariable Long protectionId) {
		final AuditBuilder auditBuilder = AuditBuilder
				.getInstance()
				.type(AuditTypes.AUDIT_DELETE_VIEW_PROTECTION)
				.params(ImmutableMap.of("protectionId", protectionId, "viewId", id));

		try {
			viewProtectionService.deleteSearchViewProtection(protectionId);
		} catch (Exception e) {
			request.setAttribute("audit", auditBuilder.buildFailure());
			throw e;
		}
		request.setAttribute("audit", auditBuilder.buildSuccess());
		return new RestResult(true);
	}

	@RequestMapping(value = "myViews/{id}/protections/{protectionId}", method = RequestMethod.PATCH)
	@ResponseBody
	public RestResult editUserSearchViewProtection(
			HttpServletRequest request,
			@PathVariable Long id,
			@PathVariable Long protectionId,
			@RequestBody ViewProtectionDto protectionDto
	) {
		final AuditBuilder auditBuilder = AuditBuilder
				.getInstance()
				.type(AuditTypes.AUDIT_EDIT_VIEW_PROTECTION);

		Map<String, Object> auditParams = new HashMap<>();
		auditParams.put("protectionId", protectionId);
		auditParams.put("viewId", id);
		auditParams.put("permissionLevel", protectionDto.getPermissionLevel());

		try {
			// The old protection is read inside the try, so a failed lookup is still recorded as a
			// failure audit. The edit applies protectionDto.toEntity(), and the path ids feed only
			// the audit.
			UserSearchViewProtectionTable oldViewProtection = viewProtectionService.getViewProtection(protectionId);
			auditParams.put("oldPermissionLevel", oldViewProtection.getPermissionLevel());
			auditBuilder.params(auditParams);
			viewProtectionService.editSearchViewProtection(protectionDto.toEntity());
		} catch (Exception e) {
			// The parameters are passed again on failure, because the first params call sits after
			// the lookup and is skipped when the lookup throws. The failure record still carries
			// protectionId, viewId and permissionLevel.
			auditBuilder.params(auditParams);
			request.setAttribute("audit", auditBuilder.buildFailure());
			throw e;
		}
		request.setAttribute("audit", auditBuilder.buildSuccess());
		return new RestResult(true);
	}

	@RequestMapping(value = "myViews/{id}/protections", method = RequestMethod.POST)
	@ResponseBody
	public RestResult addUserSearchViewProtection(
			HttpServletRequest request, @PathVariable Long id,
			@RequestBody ViewProtectionDto viewProtectionDto) {

		Map<String, Object> params = new HashMap<>();
		params.put("viewId", id);
		// The audit field protectionName holds the share target's user or group id from the DTO.
		params.put("protectionName", viewProtectionDto.getShareUserId());
		params.put("protectionIsGroup", viewProtectionDto.getIsGroup());
		params.put("permissionLevel", viewProtectionDto.getPermissionLevel());
		final AuditBuilder auditBuilder = AuditBuilder
				.getInstance()
				.type(AuditTypes.AUDIT_ADD_VIEW_PROTECTION)
				.params(params);

		try {
			// The entity is built from the DTO alone, and the path id is used only for the audit.
			// The generated protection id is added to the audit after a successful insert.
			Long protectionId = viewProtectionService.addViewProtection(viewProtectionDto.toEntity());
			params.put("protectionId", protectionId);
			auditBuilder.params(params);
		} catch (Exception e) {
			request.setAttribute("audit", auditBuilder.buildFailure());
			throw e;
		}
		request.setAttribute("audit", auditBuilder.buildSuccess());
		return new RestResult(true);
	}

	@RequestMapping(value = "myViews/{id}/protections/export/{extension}", method = RequestMethod.GET)
	@ResponseBody
	public void exportUserSearchViewProtectionForView(
			@PathVariable Long id,
			HttpServletResponse response,
			@RequestParam(required = false, defaultValue = "shareUserId") String sortBy,
			@RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection,
			@PathVariable String extension
	) throws IOException {
		// The protections are sorted by a field of the table entity, here shareUserId by default,
		// because the export works on the entities and not on ViewProtectionDto.
		List<UserSearchViewProtectionTable> protections = viewProtectionService.getViewProtections(id).stream()
				.sorted(DtoComparator.of(UserSearchViewProtectionTable.class, sortBy, sortDirection)
						.withIgnoreCase(true))
				.collect(toList());
		List<ExportColumn> columns = asList(
				ExportColumnBuilder.create()
						.name(messageHelper.getMessage("Grupa"))
						.data(protections)
						.by(userSearchViewProtectionTable -> messageHelper
								.getMessage(userSearchViewProtectionTable.getIsGroup()))
						.build(),
				ExportColumnBuilder.create()
						.name(messageHelper.getMessage("Uzytkownik_grupa"))
						.data(protections)
						.by(UserSearchViewProtectionTable::getShareUserId)
						.build()
		);
		ExportModel model = ExportModel.builder()
				.title(messageHelper.getMessage("Udostepnienia_widoku"))
				.columns(columns)
				.build();
		// The extension is matched to the enum after upper-casing, so "xlsx" selects a constant
		// named XLSX. An unknown extension makes Enum.valueOf throw IllegalArgumentException
		// before any header is set.
		ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());
		// The headers are set before the export writes to the output stream, since a servlet
		// response can no longer change its headers once the body has started to be committed.
		response.setContentType("application/octet-stream");
		response.setHeader("Content-Disposition",
				String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));
		exportService.export(model, extensionEnum, response.getOutputStream());
	}

	@RequestMapping(value = "myViews/{id}/variables", method = RequestMethod.GET)
	@ResponseBody
	public CountedResult<VariableDistinguishTable> getUserSearchViewVariables(
			@PathVariable Long id,
			@RequestParam(defaultValue = "variableName") String sortBy,
			@RequestParam(defaultValue = "ASC") SortDirection sortDirection,
			@RequestParam Integer start,
			@RequestParam Integer limit
	) throws IOException {
		// Each stored variableValue is a JSON array of ConditionDto, parsed here into the list
		// that DistinctionUtil formats for display. Sorting happens before parsing, so it works on
		// the stored fields.
		ObjectMapper mapper = new ObjectMapper();
		List<VariableDistinguishTable> variables = variableDistinguishService
				.getVariableDistinguishTablesForView(id)
				.stream()
				.sorted(DtoComparator.of(VariableDistinguishTable.class, sortBy, sortDirection).withIgnoreCase(true))
				.collect(toList());

		variables.forEach(distinction -> {
			try {
				distinction.setConditionDtoList(mapper.readValue(
						distinction.getVariableValue(),
						TypeFactory.defaultInstance()
								.constructCollectionType(List.class, ConditionDto.class)
				));
			} catch (JsonProcessingException e) {
				// The lambda in forEach cannot throw a checked exception, so a malformed stored
				// value is wrapped in a RuntimeException and ends the whole request.
				throw new RuntimeException(e);
			}
		});
		DistinctionUtil.formatConditionsToDisplay(variables);
		return Paginator
				.forAll(variables)
				.viewPageByOffset(start, limit);
	}

	@RequestMapping(value = "myViews/{id}/export/variables/{extension}")
	public void exportVariableDistinguishTable(
			HttpServletResponse response,
			@PathVariable Long id,
			@RequestParam(required = false, defaultValue = "variableName") String sortBy,
			@RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection,
			@PathVariable String extension
	) throws IOException {

		// Unlike getUserSearchViewVariables, this export does not parse the condition lists
		// itself, and it writes the variableValue text as stored after formatting.
		List<VariableDistinguishTable> variableDistinguishTablesForView = variableDistinguishService
				.getVariableDistinguishTablesForView(id)
				.stream()
				.sorted(DtoComparator.of(VariableDistinguishTable.class, sortBy, sortDirection).withIgnoreCase(true))
				.collect(toList());
		DistinctionUtil.formatConditionsToDisplay(variableDistinguishTablesForView);

		// Seven columns follow in a fixed order. Each one reads the same sorted list through its
		// own getter, so row i of every column belongs to the same variable.
		List<ExportColumn> columns = asList(
				ExportColumnBuilder.create()
						.name(messageHelper.getMessage("Nazwa_zmiennej"))
						.data(variableDistinguishTablesForView)
						.by(VariableDistinguishTable::getVariableName)
						.build(),
				ExportColumnBuilder.create()
						.name(messageHelper.getMessage("Wartosc"))
						.data(variableDistinguishTablesForView)
						.by(VariableDistinguishTable::getVariableValue)
						.build(),
				ExportColumnBuilder.create()
						.name(messageHelper.getMessage("Ikonka"))
						.data(variableDistinguishTablesForView)
						.by(VariableDistinguishTable::getImagePath)
						.build(),
				ExportColumnBuilder.create()
						.name(messageHelper.getMessage("Sposob_wyswietlania"))
						.data(variableDistinguishTablesForView)
						.by(VariableDistinguishTable::getViewVariableViewType)
						.build(),
				ExportColumnBuilder.create()
						.name(messageHelper.getMessage("Format_wyswietlania"))
						.data(variableDistinguishTablesForView)
						.by(VariableDistinguishTable::getViewVariableFormat)
						.build(),
				ExportColumnBuilder.create()
						.name(messageHelper.getMessage("Kolor"))
						.data(variableDistinguishTablesForView)
						.by(VariableDistinguishTable::getColor)
						.build(),
				ExportColumnBuilder.create()
						.name(messageHelper.getMessage("Kolor_tla"))
						.data(variableDistinguishTablesForView)
						.by(VariableDistinguishTable::getBackgroundColor)
						.build()
		);
		ExportModel model = ExportModel.builder()
				.title(messageHelper.getMessage("Wyroznione_zmienne"))
				.columns(columns)
				.build();
		ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());
		response.setContentType("application/octet-stream");
		response.setHeader("Content-Disposition",
				String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));
		exportService.export(model, extensionEnum, response.getOutputStream());
	}

	@RequestMapping(value = "myViews/{id}/variables/{variableId}", method = RequestMethod.DELETE)
	@ResponseBody
	public RestResult deleteVariableDistinguishTable(HttpServletRequest request, @PathVariable Long id,
			@PathVariable Long variableId) {
		final AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_DELETE_VARIABLE_DISTINGUISH);
		HashMap<String, Object> auditParameters = new HashMap<>();
		auditParameters.put("variableDistinguishId", variableId);
		auditParameters.put("viewId", id);
		auditBuilder.params(auditParameters);
		// The variable is read first so its name can join the audit. A missing one is reported
		// with ServiceException, which the CONFLICT handler below maps to 409, not 404.
		VariableDistinguishTable variable = variableDistinguishService.getVariableDistinguish(variableId);

		if (variable == null) {
			request.setAttribute("audit", auditBuilder.buildFailure());
			throw new ServiceException(messageHelper.getMessage("Wyroznienie_zmiennej_nie_istnieje"));
		}
		auditParameters.put("variableName", variable.getVariableName());
		auditBuilder.params(auditParameters);

		try {
			variableDistinguishService.deleteVariableDistinguish(variableId);
		} catch (Exception e) {
			request.setAttribute("audit", auditBuilder.buildFailure());
			throw e;
		}
		request.setAttribute("audit", auditBuilder.buildSuccess());
		return new RestResult(true);
	}

	@RequestMapping(value = "myViews/{id}/advanced/variables", method = RequestMethod.GET)
	@ResponseBody
	public CountedResult<AdvanceSearchVariableDto> getAdvanceSearchVariablesForView(@PathVariable Long id,
		@RequestParam(defaultValue = "name") String orderBy,
			@RequestParam(defaultValue = "ASC") SortDirection sortDirection, @RequestParam(required = false) Integer start,
			@RequestParam(required = false) Integer limit) {

		// The process definition id is looked up once per request and passed to the mapper for
		// every variable of the view.
		String processDefinitionId = advanceSearchVariableService.getProcessDefinitionIdForView(id);
		List<AdvanceSearchVariableDto> advanceSearchVariables = advanceSearchVariableService
				.getAdvanceSearchVariablesForView(id).stream()
				.map(variable -> advanceSearchVariableMapper.fromEntity(variable, processDefinitionId))
				.sorted(DtoComparator.of(AdvanceSearchVariableDto.class, orderBy, sortDirection).withIgnoreCase(true)).collect(toList());

		return Paginator.forAll(advanceSearchVariables).viewPageByOffset(start, limit);
	}

	@RequestMapping(value = "myViews/{id}/advanced/variables/distinguish", method = RequestMethod.GET)
	@ResponseBody
	public CountedResult<AdvanceSearchVariableDto> getAdvanceSearchVariablesForViewDistinguish(@PathVariable Long id,
			@RequestParam(defaultValue = "name") String orderBy,
			@RequestParam(defaultValue = "ASC") SortDirection sortDirection, @RequestParam(required = false) Integer start,
			@RequestParam(required = false) Integer limit) {

		String processDefinitionId = advanceSearchVariableService.getProcessDefinitionIdForView(id);
		List<AdvanceSearchVariableDto> advanceSearchVariables = advanceSearchVariableService
				.getAdvanceSearchVariablesForView(id).stream()
				.map(variable -> advanceSearchVariableMapper.fromEntity(variable, processDefinitionId))
				.sorted(DtoComparator.of(AdvanceSearchVariableDto.class, orderBy, sortDirection).withIgnoreCase(true)).collect(toList());

		// Only the names are copied into AdvanceVariableForm objects, which is the input the types
		// provider takes.
		List<AdvanceVariableForm> viewVariables = advanceSearchVariables.stream().map(variable -> {
			AdvanceVariableForm advanceVariableForm = new AdvanceVariableForm();
			advanceVariableForm.setName(variable.getName());
			return advanceVariableForm;
		}).collect(Collectors.toList());

		// A view whose variables already include procDefId is not given a second one.
		boolean isProcessDefIdPresent = viewVariables.stream().anyMatch(variable -> variable.getName().equals("procDefId"));

		// the process definition is needed to resolve the variable types
		if (!isProcessDefIdPresent && StringUtils.isNotBlank(processDefinitionId)) {
			AdvanceVariableForm processDefIdVariable = new AdvanceVariableForm();
			processDefIdVariable.setName("procDefId");
			processDefIdVariable.setValue(processDefinitionId);
			viewVariables.add(processDefIdVariable);
		}

		Map<String, String> typesForAdvanceSearchVariables = advanceProcessSearchVariablesTypesProvider
				.getTypesForAdvanceSearchVariables(viewVariables).getExtendedTypeVariables();

		// Filtering happens after sorting and before paging, so the page count reflects only the
		// variables that can be highlighted. A name missing from the type map yields a null type,
		// which the check below accepts.
		List<AdvanceSearchVariableDto> variablesToDistinguish = advanceSearchVariables.stream()
				.filter(variable -> isVariableValidForDistinguishing(variable,
						typesForAdvanceSearchVariables.get(variable.getName())))
				.collect(toList());

		return Paginator.forAll(variablesToDistinguish).viewPageByOffset(start, limit);
	}

	/**
	 * Decides by name first and then by extended type. "taskUser" or "procInitiator" gives false
	 * whatever the type; a type of "USERNAME" gives false; a null type gives true; any other type,
	 * such as "DATE", gives true.
	 */
	private boolean isVariableValidForDistinguishing(AdvanceSearchVariableDto advanceSearchVariableDto, String extendedType) {
		if (advanceSearchVariableDto.getName().equals("taskUser")
				|| advanceSearchVariableDto.getName().equals("procInitiator")) {
			return false;
		}
		if (extendedType != null) {
			return !(extendedType.equals("USERNAME"));
		}
		return true;
	}

	@RequestMapping(value = "myViews/export/{extension}")
	public void exportMyViews(HttpServletResponse response,
			@RequestParam(required = false, defaultValue = "") String query,
			@RequestParam(required = false, defaultValue = "translatedName") String sortBy,
			@RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection,
			@PathVariable String extension, @RequestParam(required = false) UUID id) throws IOException {
		List<ViewDto> views;
		// Without an id the list is rebuilt from the user's own views: the query is lowercased and
		// trimmed, and the views are filtered and sorted. With an id, the list posted earlier is
		// taken from exportCache instead.
		if (id == null) {
			query = query.toLowerCase().trim();
			views = filterViews(
					viewService.getMyViewsForUser(UserContext.current().getUser().getUserName()), query
			).stream().sorted(DtoComparator.of(ViewDto.class, sortBy, sortDirection).withIgnoreCase(true))
					.collect(toList());
		} else {
			views = getCachedViews(id);
		}
		exportMyViews(views, sortBy, sortDirection, response, extension);
	}

	@RequestMapping(value = "myViews/export/{extension}", method = RequestMethod.POST)
	@ResponseBody
	public URI exportMyViews(HttpServletRequest request, @RequestBody List<ViewDto> views,
			@PathVariable String extension,
			@RequestParam(required = false, defaultValue = "translatedName") String sortBy,
			@RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) {
		// Only the posted list is kept. The client is expected to GET the returned URI, which
		// leads back to the GET handler of the same path with the id parameter.
		return getRedirectUri(request, views);
	}

	@RequestMapping(value = "myViews/panel/export/{extension}")
	public void exportPanelParameters(
		HttpServletResponse response,
		@RequestParam(required = false, defaultValue = "id") String sortBy,
		@RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection,
		@PathVariable String extension
	) throws IOException {
		OperationPanelTableWrapper operationPanel = operationPanelService
				.getOperationPanelForUser(UserContext.current().getUser().getUserName());
		// Here a missing panel is an error, which the handler maps to 404, rather than a reason to
		// create a panel as getUserPanel does.
		if (operationPanel == null) {
			throw new OperationPanelNotFoundException(messageHelper.getMessage("Panel_nie_istnieje"));
		}

		List<OperationPanelParameterTableWrapper> parameters = operationPanelService
			.getOperationPanelParameters(operationPanel.getId()).stream()
			.sorted(DtoComparator.of(OperationPanelParameterTableWrapper.class, sortBy, sortDirection).withIgnoreCase(true))
			.collect(toList());

		List<ExportColumn> columns = asList(
			ExportColumnBuilder.create()
				.name(messageHelper.getMessage("Nazwa_elementu"))
				.data(parameters)
				.by(OperationPanelParameterTableWrapper::getName)
				.build(),
			ExportColumnBuilder.create()
				.name(messageHelper.getMessage("Typ_parametru"))
				.data(parameters)
				.by(OperationPanelParameterTableWrapper::getTranslatedType)
				.build(),
			ExportColumnBuilder.create()
				.name(messageHelper.getMessage("Element_panelu"))
				.data(parameters)
				.by(OperationPanelParameterTableWrapper::getTranslatedParams)
				.build(),
			ExportColumnBuilder.create()
				.name(messageHelper.getMessage("Czy_liczyc"))
				.data(parameters)
				.by(operationPanelParameterTableWrapper -> messageHelper.getMessage(
						String.valueOf(operationPanelParameterTableWrapper.getIsCount())
				))
				.build(),
			ExportColumnBuilder.create()
				.name(messageHelper.getMessage("Pozycja"))
				.data(parameters)
				.by(operationPanelParameterTableWrapper -> String.valueOf(operationPanelParameterTableWrapper
					.getPosition()
				))
				.build()
		);

		ExportModel model = ExportModel.builder()
			.title(messageHelper.getMessage("Parametry_panelu"))
			.columns(columns)
			.build();

		ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());
		response.setContentType( "application/octet-stream" );
		response.setHeader("Content-Disposition", String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));
		exportService.export(model, extensionEnum, response.getOutputStream());
	}

	@RequestMapping(value = "private/export/{extension}")
	public void exportPrivateViews(
			HttpServletResponse response,
			@RequestParam(value = "query", required = false, defaultValue = "") String rawQuery,
			@RequestParam(required = false, defaultValue = "translatedName") String sortBy,
			@RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection,
			@RequestParam(required = false) UUID id, @PathVariable String extension) throws IOException {
		List<ViewDto> views;
		if (id == null) {
			// The raw query is trimmed and lowercased to match filterViews, which compares
			// lowercased fields. "  Orders " becomes "orders".
			String query = rawQuery.trim().toLowerCase();
			views = filterViews(viewService.getViews(ViewFetchType.PRIVATE), query)
					.stream()
					.sorted(DtoComparator.of(ViewDto.class, sortBy, sortDirection).withIgnoreCase(true))
					.collect(toList());
		} else {
			views = getCachedViews(id);
		}
		exportViews(views, sortBy, sortDirection, response, extension);
	}

	@RequestMapping(value = "private/export/{extension}", method = RequestMethod.POST)
	@ResponseBody
	public URI exportPrivateViews(HttpServletRequest request, @RequestBody List<ViewDto> views,
			@PathVariable String extension) throws URISyntaxException {
		// Like the other POST export endpoints, this one only caches the posted list and returns a
		// URI pointing back to the same path with ?id= appended.
		return getRedirectUri(request, views);
	}

	@RequestMapping(value = "public/export/{extension}")
	public void exportPublicViews(
			HttpServletResponse response,
			@RequestParam(value = "query", required = false, defaultValue = "") String rawQuery,
			@RequestParam(required = false, defaultValue = "translatedName") String sortBy,
			@RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection,
			@RequestParam(required = false) UUID id,
			@PathVariable String extension) throws IOException {
		List<ViewDto> views;
		if (id == null) {
			String query = rawQuery.trim().toLowerCase();
			// The public-view export follows the same two paths as the private one. Only the fetch
			// type passed to the service differs.
			views = filterViews(viewService.getViews(ViewFetchType.PUBLIC), query)
					.stream()
					.sorted(DtoComparator.of(ViewDto.class, sortBy, sortDirection).withIgnoreCase(true))
					.collect(toList());
		} else {
			views = getCachedViews(id);
		}
		exportViews(views, sortBy, sortDirection, response, extension);
	}

	@RequestMapping(value = "public/export/{extension}", method = RequestMethod.POST)
	@ResponseBody
	public URI exportPublicViews(
			HttpServletRequest request,
			@RequestBody List<ViewDto> views,
			@PathVariable String extension,
			@RequestParam(required = false, defaultValue = "translatedName") String sortBy,
			@RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection
	) throws URISyntaxException {
		return getRedirectUri(request, views);
	}

	@RequestMapping(value = "all/export/{extension}")
	public void exportAllViews(
			HttpServletResponse response,
			@RequestParam(value = "query", required = false, defaultValue = "") String rawQuery,
			@RequestParam(required = false, defaultValue = "translatedName") String sortBy,
			@RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection,
			@RequestParam(required = false) UUID id,
			@PathVariable String extension) throws IOException {
		List<ViewDto> views;
		if (id == null) {
			String query = rawQuery.trim().toLowerCase();
			// Same flow with ViewFetchType.ALL, covering every view the service returns for that
			// type.
			views = filterViews(viewService.getViews(ViewFetchType.ALL), query)
					.stream()
					.sorted(DtoComparator.of(ViewDto.class, sortBy, sortDirection).withIgnoreCase(true))
					.collect(toList());
		} else {
			views = getCachedViews(id);
		}
		exportViews(views, sortBy, sortDirection, response, extension);
	}

	@RequestMapping(value = "all/export/{extension}", method = RequestMethod.POST)
	@ResponseBody
	public URI exportAllViews(
			HttpServletRequest request, @RequestBody List<ViewDto> views,
			@PathVariable String extension,
			@RequestParam(required = false, defaultValue = "translatedName") String sortBy,
			@RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection
	) throws URISyntaxException {
		return getRedirectUri(request, views);
	}

	// Caches the posted views under a fresh id and returns the export URI carrying that id
	private URI getRedirectUri(HttpServletRequest request, List<ViewDto> views) {
		// A fresh UUID is drawn until putIfAbsent finds the key free, so an entry already waiting
		// for download is never overwritten by another request.
		UUID id;
		do {
			id = UUID.randomUUID();
		} while (exportCache.putIfAbsent(id, views) != null);
		// The URI is built from the request path. A path that already has a query part gets
		// "&id=", any other gets "?id=", so "/app/view/all/export/xlsx" becomes
		// "/app/view/all/export/xlsx?id=" followed by the UUID.
		URI redirectUri = URI.create(request.getRequestURI());
		if (redirectUri.getQuery() != null) {
			redirectUri = URI.create(request.getRequestURI() + String.format("&id=%s", id));
		} else {
			redirectUri = URI.create(request.getRequestURI() + String.format("?id=%s", id));
		}
		return redirectUri;
	}

	private List<ViewDto> getCachedViews(UUID id) {
		// Removing instead of reading makes each id good for one download: a second GET with the
		// same id gets null from the map.
		return exportCache.remove(id);
	}

	private List<ViewDto> filterViews(List<ViewDto> views, String query) {
		// The match is a substring search on the lowercased name, description and owner, so the
		// caller must pass an already-lowercased query. An empty query matches every view, because
		// contains("") is true.
		return views.stream().filter((view) -> {
			return view.getTranslatedName().toLowerCase().contains(query)
					|| view.getTranslatedDescription().toLowerCase().contains(query)
					|| view.getOwnerUsername().toLowerCase().contains(query);
		}).collect(toList());
	}

	/**
	 * Writes name, description and owner columns in the order the list arrives. The GET handlers
	 * sort it before the call, and cached lists keep the order the client posted.
	 */
	private void exportViews(List<ViewDto> sortedViews, String sortBy, SortDirection sortDirection,
			HttpServletResponse response, String extension) throws IOException {
		List<ExportColumn> columns = asList(
				ExportColumnBuilder.create().name(messageHelper.getMessage("Nazwa")).data(sortedViews)
						.by(ViewDto::getTranslatedName).build(),
				ExportColumnBuilder.create().name(messageHelper.getMessage("Opis")).data(sortedViews)
						.by(ViewDto::getTranslatedDescription).build(),
				ExportColumnBuilder.create().name(messageHelper.getMessage("Wlasciciel")).data(sortedViews)
						.by(ViewDto::getOwnerUsername).build());
		ExportModel model = ExportModel.builder().title(messageHelper.getMessage("Widoki")).columns(columns).build();
		ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());
		response.setContentType("application/octet-stream");
		response.setHeader("Content-Disposition",
				String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));
		exportService.export(model, extensionEnum, response.getOutputStream());
	}

	private void exportMyViews(List<ViewDto> sortedViews, String sortBy, SortDirection sortDirection,
			HttpServletResponse response, String extension) throws IOException {
		// The own-views export swaps the owner column for the search source and the translated
		// access level, giving four columns.
		List<ExportColumn> columns = Arrays.asList(
				ExportColumnBuilder.create().name(messageHelper.getMessage("Nazwa")).data(sortedViews)
						.by(ViewDto::getTranslatedName).build(),
				ExportColumnBuilder.create().name(messageHelper.getMessage("Opis")).data(sortedViews)
						.by(ViewDto::getTranslatedDescription).build(),
				ExportColumnBuilder.create().name(messageHelper.getMessage("Zrodlo_wyszukiwania")).data(sortedViews)
						.by(ViewDto::getSource).build(),
				ExportColumnBuilder.create().name(messageHelper.getMessage("Poziom_dostepu")).data(sortedViews)
				.by(ViewDto::getTranslatedAccessLevel).build());
		ExportModel model = ExportModel.builder().title(messageHelper.getMessage("Widoki")).columns(columns).build();
		ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());
		response.setContentType("application/octet-stream");
		response.setHeader("Content-Disposition",
				String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));
		exportService.export(model, extensionEnum, response.getOutputStream());
	}

	@ResponseBody
	@RequestMapping(value = "/gadget/views", method = RequestMethod.GET)
	public DynamicListResult getUserViewsForGadget() {
		DynamicListResult views = new DynamicListResult();

		UserContext userContext = UserContext.current();
		// Without a user name in the context an empty result is returned, before any view service
		// call is made.
		if (userContext.name() == null) {
			return views;
		}

		// Private views come first and public views are appended to the same list, so the gadget
		// shows them in that order.
		List<ViewDto> userViews = viewService.getViews(ViewFetchType.PRIVATE);
		userViews.addAll(viewService.getViews(ViewFetchType.PUBLIC));
		for (ViewDto view : userViews) {
			// A blank translated name falls back to the stored name, so an entry always has the
			// best label the view offers.
			String translatedName = StringUtils.isNotBlank(view.getTranslatedName())
					? view.getTranslatedName()
					: view.getName();

			views.addEntry(translatedName, view.getId());
		}
		// Dynamic views are added only with the PROCESS_DASHBOARDS feature, after the saved views,
		// sorted by view name.
		if (experimental.hasFeature(ExperimentalFeature.PROCESS_DASHBOARDS)) {
			User user = userService.getUser(userContext.getUser().getUserName());
			List<DynamicViewDto> dynamicViewDtos = dynamicViewService.getDynamicViewsForUser(user);
			dynamicViewDtos.sort(Comparator.comparing(DynamicViewDto::getViewName));
			for (DynamicViewDto dynamicViewDto : dynamicViewDtos) {
				views.addEntry(dynamicViewDto.getViewName(), dynamicViewDto.getViewId());
			}
		}
		return views;
	}

	@ResponseBody
	@RequestMapping(value = "/gadget/{viewId}", method = RequestMethod.GET)
	public ResponseEntity<?> getViewForGadget(@PathVariable Long viewId, HttpServletRequest request) {
		try {
			ViewDto view = viewService.getUserSearchView(viewId.toString());

			String userName = UserContext.current().getUser().getUserName();
			// Two checks run in turn: rights to the view, then rights to its process. Each failure
			// returns 403 with a NoRightsResult whose right field says which check failed, "view"
			// or "process".
			if (!viewRightsService.hasRightsToView(viewId.toString(), view.getOwnerUsername(), userName)) {
				NoRightsResult noRightsResult = NoRightsResult.builder().right("view").build();
				return new ResponseEntity<>(noRightsResult, HttpStatus.FORBIDDEN);
			}

			List<AdvanceSearchVariableTable> searchVariablesForView = advanceProcessSearchDBHelper.getSearchVariablesForView(viewId);
			Optional<AdvanceSearchVariableTable> processDefVariableTable =
					searchVariablesForView.stream()
										  .filter(advanceSearchVariableTable -> advanceSearchVariableTable.getName().equals("procDefId"))
										  .findFirst();

			// The process comes from the view's procDefId search variable. A view without one
			// passes null to the process rights check.
			String processDefId = processDefVariableTable.map(AdvanceSearchVariableTable::getValue).orElse(null);
			if (!viewRightsService.hasRightsToProcessInView(processDefId, view.getOwnerUsername(), userName)) {
				NoRightsResult noRightsResult = NoRightsResult.builder()
						.message(messageHelper.getMessage("brak_uprawnien_do_procesu_w_widoku", userName, processDefId))
						.right("process")
						.build();
				return new ResponseEntity<>(noRightsResult, HttpStatus.FORBIDDEN);
			}

			// A random searchId keys the encoded form model in the session cache, so the gadget
			// can refer to this search later by that id.
			String searchId = UUID.randomUUID().toString();
			GadgetViewDto gadgetViewDto = GadgetViewDto
					.builder()
					.viewId(viewId)
					.translatedName(Jsoup.clean(view.getTranslatedName(), Safelist.basic()))
					.searchId(searchId)
					.encodedSearchFormModel(getEncodedSearchFormModel(request, viewId, searchId, searchVariablesForView))
					.build();
			return new ResponseEntity<>(gadgetViewDto, HttpStatus.OK);
		} catch (ViewDoesNotExistException e) {
			return new ResponseEntity<>(e.getMessage(), HttpStatus.NOT_FOUND);
		} catch (Exception e) {
			return new ResponseEntity<>(e.getMessage(), HttpStatus.BAD_REQUEST);
		}
	}

	@ResponseBody
	@RequestMapping(value = "/gadget/dynamic", method = RequestMethod.GET)
	public ResponseEntity<?> getDynamicViewForGadget(@RequestParam String processDefId, @RequestParam ProcessSearchViewType processSearchViewType, HttpServletRequest request) {
		// Dynamic views are looked up by process definition and view type, and a missing
		// combination gives 404 with an empty body.
		Optional<ProcessSearchView> processSearchView = processSearchViewService.findViewForProcessDefIdAndType(processDefId, processSearchViewType);
		if (!processSearchView.isPresent()) {
			return new ResponseEntity<>(HttpStatus.NOT_FOUND);
		}

		String encodedSearchFormModel = processSearchViewService.encodeSearchFormModel(processSearchView.get());
		// The encoded model goes into the session's map under a fresh searchId. getSession(false)
		// asks only for an existing session and never creates one.
		Map<String, String> sessionCache = searchFormCache.getCache(request.getSession(false));
		String searchId = UUID.randomUUID().toString();
		sessionCache.put(searchId, encodedSearchFormModel);
		// The process type is taken as the first element of the list returned for the single
		// process definition id.
		ProcessType processType = processService.getProcessTypesForProcessDefIds(Collections.singletonList(processDefId)).get(0);
		DynamicViewDto dynamicViewDto = dynamicViewService.getDynamicViewDto(processType, processSearchViewType);
		GadgetViewDto gadgetViewDto = GadgetViewDto
				.builder()
				.translatedName(Jsoup.clean(dynamicViewDto.getViewName(), Safelist.basic()))
				.searchId(searchId)
				.encodedSearchFormModel(encodedSearchFormModel)
				.dynamic(true)
				.build();

		return new ResponseEntity<>(gadgetViewDto, HttpStatus.OK);
	}

	private String getEncodedSearchFormModel(HttpServletRequest request, Long viewId, String searchId, List<AdvanceSearchVariableTable> searchVariablesForView)
			throws ViewDoesNotExistException, JsonProcessingException {
		// The view's search variables are mapped to a search form model, written as JSON, encoded
		// to UTF-8 bytes and then Base64. The JSON "{}" becomes the bytes 0x7B 0x7D and the text
		// "e30=".
		SearchFormModelDto searchFormModel = viewVariablesToSearchModelMapper.map(searchVariablesForView);

		ObjectMapper mapper = new ObjectMapper();
		String encodedSearchFormModel =
				Base64.getEncoder()
					  .encodeToString(mapper.writeValueAsString(searchFormModel).getBytes(StandardCharsets.UTF_8));
		// The same string is cached in the session and returned, so the gadget response and the
		// session copy match.
		searchFormCache.cacheSearchForm(request.getSession(false), searchId, encodedSearchFormModel);
		return encodedSearchFormModel;
	}

	private List<ViewDto> getEditableViews(String loggedUserName) {
		return viewService.getAllEditableViewsForUser(loggedUserName);
	}

	/**
	 * Applies to exceptions thrown by this controller's handlers and answers 404 with a RestResult
	 * whose success flag is false and whose message is the exception's.
	 */
	@ExceptionHandler({ UserSearchViewTableNotFoundException.class, OperationPanelNotFoundException.class,
			OperationPanelParameterNotFoundException.class, VariableDistinguishNotFoundException.class,
			SearchProtectionViewDoesNotExist.class })
	@ResponseStatus(HttpStatus.NOT_FOUND)
	@ResponseBody
	public RestResult handleNotFoundException(Exception e) {
		return new RestResult(false, e.getMessage());
	}

	/**
	 * ServiceException is grouped with the already-exists case, so every ServiceException from
	 * this controller, including a missing highlighted variable, answers 409.
	 */
	@ExceptionHandler({ UserSearchViewTableProtectionAlreadyExistsException.class, ServiceException.class })
	@ResponseStatus(HttpStatus.CONFLICT)
	@ResponseBody
	public RestResult handleAlreadyExistException(Exception e) {
		return new RestResult(false, e.getMessage());
	}

	/**
	 * Body of the 403 responses from getViewForGadget: right names the failed check, and message
	 * is set only for the process check. Lombok's getters let Jackson serialise it.
	 */
	@Builder
	@AllArgsConstructor
	@NoArgsConstructor
	@Getter
	@Setter
	@FieldDefaults(level = AccessLevel.PRIVATE)
	static class NoRightsResult {
		String message;
		String right;
	}
}
