/*
 * Spring MVC controller under /activities that serves the logged-in user's workflow activities:
 * paged listings and their file exports, single-activity lookup, reading and writing activity
 * context, form accept and save, and suspend, resume and abort actions. Each request takes the
 * user name from SessionUtils and hands it to ActivityFinder, ActivityMisc, ActivityService or
 * FormService, whose results are mapped to DTOs. The extended context read runs inside a Shark
 * transaction and wraps each context value in a FieldDto, using the process's XPDL data fields to
 * decide the wrapper. Suspend, resume and abort first pass a rights check, then store a success or
 * failure audit in the request attribute "audit". Two exception handlers turn
 * NotFullRightsException into 403 and ServiceException into 500 responses.
 */
package com.valdador.pwfl.web.controller.api.workflow.activity;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.talrarex.database.workflow.activities.ActivityMisc;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportColumnBuilder;
import com.valdador.pwfl.export.model.ExportModel;
import com.valdador.pwfl.export.service.ExportService;
import com.valdador.pwfl.form.service.FormService;
import com.valdador.pwfl.form.util.object.ActivityAcceptance;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.language.LanguageUtils;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.support.SharkTransactionCallback;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.dto.activity.AcceptActivityDto;
import com.valdador.pwfl.web.dto.activity.ActivityContextDto;
import com.valdador.pwfl.web.dto.activity.ActivityDto;
import com.valdador.pwfl.web.dto.activity.DisplayFieldDto;
import com.valdador.pwfl.web.dto.activity.FieldDto;
import com.valdador.pwfl.web.dto.activity.UserActivitiesDto;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.security.exception.NotFullRightsException;
import com.valdador.pwfl.web.support.ajax.ResponseMessageLevel;
import com.valdador.pwfl.web.support.ajax.RestResponse;
import com.valdador.pwfl.web.util.SessionUtils;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.exception.ActivityAlreadyCompletedException;
import com.valdador.pwfl.workflow.activity.exception.ActivityIsNotSuspendedException;
import com.valdador.pwfl.workflow.activity.exception.ActivityIsSuspendedException;
import com.valdador.pwfl.workflow.activity.exception.UserIsNotAssignedToActivityException;
import com.valdador.pwfl.workflow.activity.sequential.SequentialMode;
import com.valdador.pwfl.workflow.variable.type.ExtAttrUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfservice.ConnectFailed;
import org.enhydra.shark.api.client.wfservice.NotConnected;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping("/activities")
public class ActivityController {
	
	private static final Logger log = LoggerFactory.getLogger(ActivityController.class);
	/**
	 * Shared pattern holder: the shown code never formats with this instance directly. Each export
	 * cell formats with a clone, because SimpleDateFormat keeps mutable state and is not
	 * thread-safe across concurrent requests.
	 */
	private final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	// only plain column names may be put into the ORDER BY clause
	private static final Pattern SORT_COLUMN_PATTERN = Pattern.compile("[A-Za-z0-9_.]+");
	
	@Autowired
	private ActivityService activityService;
	
	@Autowired
	private ActivityFinder activityFinder;
	
	@Autowired
	private FormService formService;
    /**
     * Serves both as the transaction manager behind the TransactionTemplate in getActivityContext
     * and as the source of the Shark UserTransaction used inside that template's callback.
     */
    @Autowired
    private SharkTransactionManager sharkTransactionManager;
    
    @Autowired
	private ExportService exportService;
    
	@Autowired
	private AuthorizationHelper authorizationHelper;
	
	/**
	 * Instance message bean used by the action and error messages; exportUserAssignments uses the
	 * static MessageHelper instead.
	 */
	@Autowired
	private MessageHelperBean messageHelper;
	

    /**
     * A null start or limit is passed through unchanged to the finder. The mobile query gets no
     * extra arguments, while the desktop query gets the names "process" and
     * "process.processDefinition", as getMyExecutedActivities and getActivity do.
     */
    @RequestMapping(value="my")
    @ResponseBody
    public CountedResult<ActivityDto> getMyActivities(
	    		@RequestParam(required = false) Integer start,
	    		@RequestParam(required = false) Integer limit,
	    		@RequestParam(required = false, defaultValue = "false") boolean isMobile) {
    	String userId = SessionUtils.getLoggedUserName();
    	CountedResult<Activity> activities;
    	if(isMobile){
			activities = activityFinder.findMobileActivitiesForUser(userId, start, limit);
		}
		else {
			activities = activityFinder.findActivitiesAssignedToUser(userId, start, limit, "process", "process.processDefinition");
		}
        return ActivityDto.build(activities);
	}
    
    @RequestMapping(value="my/new")
    @ResponseBody
    public CountedResult<UserActivitiesDto> getMyNewActivities(
    		@RequestParam(required = false) Integer start,
    		@RequestParam(required = false) Integer limit,
    		@RequestParam(required = false, defaultValue = "actstarttime") String sortBy,
    		@RequestParam(required = false, defaultValue = "DESC") SortDirection sortDirection) {
        // Missing paging becomes start 0 and limit Integer.MAX_VALUE, so a call without paging
        // parameters returns every row. With no sort parameters the list is sorted by
        // actstarttime, DESC.
        return getNewActivitiesAssignedToUser(sortBy, sortDirection, start == null ? 0 : start, limit == null ? Integer.MAX_VALUE : limit);
    }
    
    /**
     * Ignores paging and always exports the full list. sortBy has no default here, so when absent
     * it arrives as null and safeSortColumn falls back to actstarttime.
     */
    @ResponseBody
	@RequestMapping(value="my/new/export/{extension}")
	public void exportNewActivities(HttpServletResponse response, @PathVariable String extension,
			@RequestParam(required = false) String sortBy,
			@RequestParam(required = false, defaultValue = "DESC") SortDirection sortDirection)
			throws IOException, BaseException {
    	CountedResult<UserActivitiesDto> assignments = getNewActivitiesAssignedToUser(sortBy, sortDirection, 0, Integer.MAX_VALUE);
    	exportUserAssignments(assignments.getData(), extension, response);
    }
    
    @RequestMapping(value="my/open")
    @ResponseBody
    public CountedResult<UserActivitiesDto> getActivitiesAssignedToUser(
    		@RequestParam(required = false) Integer start,
    		@RequestParam(required = false) Integer limit,
    		@RequestParam(required = false, defaultValue = "actstarttime") String sortBy,
    		@RequestParam(required = false, defaultValue = "DESC") SortDirection sortDirection) {
        // Same defaults and conversions as getMyNewActivities, but over all activities assigned to
        // the user, not only new ones.
        return getAllActivitiesAssignedToUser(sortBy, sortDirection, start == null ? 0 : start, limit == null ? Integer.MAX_VALUE : limit);
    }
    
    @ResponseBody
	@RequestMapping(value="my/open/export/{extension}")
	public void exportProcessingFinishedActivities(HttpServletResponse response, @PathVariable String extension,
			@RequestParam(required = false) String sortBy,
			@RequestParam(required = false, defaultValue = "DESC") SortDirection sortDirection)
			throws IOException, BaseException {
    	// Export counterpart of my/open: always fetches from offset 0 with limit Integer.MAX_VALUE
    	// before writing the file.
    	CountedResult<UserActivitiesDto> assignments = getAllActivitiesAssignedToUser(sortBy, sortDirection, 0, Integer.MAX_VALUE);
    	exportUserAssignments(assignments.getData(), extension, response);
    }
    
    private CountedResult<UserActivitiesDto> getNewActivitiesAssignedToUser(String sortBy, SortDirection sortDirection, int start, int limit) {
    	String userName = SessionUtils.getLoggedUserName();
    	// The total comes from a separate count query, so it is the full number of matching rows
    	// regardless of start and limit.
    	int total = ActivityMisc.countNewActivitiesAssignedToUser(userName);
    	// Only the column name is checked; the direction is an enum and is formatted with its
    	// string form. For example, sortBy "process.name" is inserted verbatim, while "name desc"
    	// is replaced by actstarttime.
    	String orderBy = String.format(" ORDER BY %s %s ", safeSortColumn(sortBy), sortDirection);
		List<UserActivitiesDto> assignments = ActivityMisc
				.getNewActivitiesAssignedToUser(userName, orderBy, start, limit).stream()
				.map(UserActivitiesDto::build).collect(Collectors.toList());
		return new CountedResult<UserActivitiesDto>(total, assignments);
    }
    
    private CountedResult<UserActivitiesDto> getAllActivitiesAssignedToUser(String sortBy, SortDirection sortDirection, int start, int limit) {
    	String userName = SessionUtils.getLoggedUserName();
    	// The count and the page query receive the same extra arguments (0L, null, null), so the
    	// total and the listed rows use the same filter.
    	int total = ActivityMisc.countActivitiesAssignedToUser(userName, 0L, null, null);
    	String orderBy = String.format(" ORDER BY %s %s ", safeSortColumn(sortBy), sortDirection);
		List<UserActivitiesDto> assignments = ActivityMisc
				.getActivitiesAssignedToUser(userName, orderBy, start, limit, 0L, null, null).stream()
				.map(UserActivitiesDto::build).collect(Collectors.toList());
		return new CountedResult<UserActivitiesDto>(total, assignments);
    }

    /**
     * Returns sortBy only when the whole string consists of letters, digits, underscores and dots.
     * Null, an empty string (the pattern needs at least one character), or any value with a space,
     * comma, quote or parenthesis yields actstarttime. Example: "a.b_1" passes, while
     * "actstarttime,1" becomes actstarttime.
     */
    private String safeSortColumn(String sortBy) {
    	if (sortBy != null && SORT_COLUMN_PATTERN.matcher(sortBy).matches()) {
    		return sortBy;
    	}
    	return "actstarttime";
    }
    
    /**
     * Builds four columns over the same list, each pairing a localized header with an extractor,
     * then a title holding the user's real name, then streams the file. The path value is
     * uppercased before Enum.valueOf, so matching against constant names ignores case. An unknown
     * extension throws IllegalArgumentException before any header is set.
     */
    private void exportUserAssignments(List<UserActivitiesDto> assignments ,String extension, HttpServletResponse response)
			throws IOException, BaseException {
		List<ExportColumn> columns = Arrays.asList(
				ExportColumnBuilder.create().name(MessageHelper.getMessage("Nazwa_procesu")).data(assignments)
						.by(UserActivitiesDto::getProcessName).build(),
				ExportColumnBuilder.create().name(MessageHelper.getMessage("Opis_procesu")).data(assignments)
						.by(UserActivitiesDto::getProcessDescription).build(),
				ExportColumnBuilder.create().name(MessageHelper.getMessage("Nazwa_zadania")).data(assignments)
						.by(UserActivitiesDto::getActivityName).build(),
				ExportColumnBuilder.create().name(MessageHelper.getMessage("Data_przyjscia")).data(assignments)
						.by(userActivity -> ((SimpleDateFormat) dateFormat.clone()).format(userActivity.getActivityStart())).build());
		// The real name is looked up without passing a transaction, unlike buildField, which
		// passes the current UserTransaction.
		String userRealName = Shark.getInstance().getAdminInterface().getUserGroupAdministration()
				.getUserRealName(SessionUtils.getLoggedUserName());
		String title = String.format("%s: %s", MessageHelper.getMessage("Zadania_przypisane_dla_uzytkownika"), userRealName);
		ExportModel model = ExportModel.builder().title(title).columns(columns).build();
		ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());
		// Headers must be set before getOutputStream is written to, because they can no longer
		// change once the response is committed. The download name is "export." followed by the
		// enum's getExtension().
		response.setContentType("application/octet-stream");
		response.setHeader("Content-Disposition",
				String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));
		exportService.export(model, extensionEnum, response.getOutputStream());
	}

    @RequestMapping(value="my/executed")
    @ResponseBody
    public CountedResult<ActivityDto> getMyExecutedActivities(
	    		@RequestParam(required = false) Integer start,
	    		@RequestParam(required = false) Integer limit) {
    	String userId = SessionUtils.getLoggedUserName();
        // start and limit are passed to the finder as received, including null.
        CountedResult<Activity> activities = activityFinder.findActivitiesExecutedByUser(userId, start, limit, "process", "process.processDefinition");
        return ActivityDto.build(activities);
	}

    @RequestMapping(value="{processId}/{activityId}")
    @ResponseBody
    public ActivityDto getActivity(@PathVariable String processId, @PathVariable String activityId, HttpServletResponse response) {
        // A missing activity yields status 404 with a null return value instead of an exception.
        Activity activity = activityService.getActivity(processId, activityId, "process", "process.processDefinition");
        if (activity == null) {
        	response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        	return null;
        }
        return ActivityDto.build(activity);
	}

    @RequestMapping(value = "accept", method = RequestMethod.POST)
	@ResponseBody
	public ActivityAcceptance acceptActivity(HttpSession session, @RequestBody AcceptActivityDto accept) {
		String userName = SessionUtils.getLoggedUserName();
		ActivityAcceptance acceptance = new ActivityAcceptance();
		// The returned object replaces the initial one, so the later calls and the response use
		// whatever accept returned.
		acceptance = formService.accept(acceptance, accept.getProcessId(), accept.getActivityId(), accept.getActionName(),
				userName, null, buildVariables(accept.getContextMap()), true, LocaleContextHolder.getLocale(), "", Sets.newHashSet(),
				session.getId(), SequentialMode.DEFAULT, null);
		formService.skipValidatorCallbacks(acceptance);
		return acceptance;
	}

    @RequestMapping(value="context", method=RequestMethod.GET)
    @ResponseBody
    public Map<String, Object> getActivityContext(@RequestParam final String activityId, @RequestParam final String processId, @RequestParam(required = false) boolean extended)
			throws TransactionException {
		final Map<String, Object> activityContext = activityService.getActivityContext(processId, activityId);
		if (!extended) {
			return activityContext;
		}
		// A new template is built per call. Whatever the callback returns is the value of execute,
		// committed or rolled back by sharkTransactionManager.
		TransactionTemplate tx = new TransactionTemplate(sharkTransactionManager);
		return tx.execute(new SharkTransactionCallback<Map<String, Object>>() {
			@Override
			public Map<String, Object> doInSharkTransaction(SharkTransaction transaction, TransactionStatus status)
					throws Exception {
				UserTransaction userTransaction = sharkTransactionManager.getUserTransaction();
				return getExtendedActivityContext(activityContext, transaction, processId, userTransaction);
			}
		});
	}
    
    /**
     * Modifies the given map in place and returns that same map. The package and the process
     * definition id are resolved once and then reused for every key.
     */
    private Map<String, Object> getExtendedActivityContext(Map<String, Object> activityContext, SharkTransaction transaction, String processId, 
			UserTransaction userTransaction) throws BaseException, ConnectFailed, NotConnected {
		org.enhydra.shark.xpdl.elements.Package processPackage = XpdlPackageManager.getInstance().getPackageByProcessId(transaction, processId);
		String processDefId = SharkFunctions.getProcessDefId(transaction, processId);
		// Each put in extendActivityContext targets a key already present, so only values are
		// replaced and the key set does not grow while it is iterated.
		for (String key : activityContext.keySet()) {
			extendActivityContext(processPackage, processDefId, key, activityContext, userTransaction);
		}
		return activityContext;
	}

	/**
	 * Every value ends up wrapped, so after the loop each map entry holds a FieldDto or a
	 * DisplayFieldDto. Keys with no matching DataField in the process definition still get a plain
	 * FieldDto.
	 */
	private void extendActivityContext(org.enhydra.shark.xpdl.elements.Package processPackage, String processDefId,
			String key, Map<String, Object> activityContext, UserTransaction userTransaction) throws BaseException {
		DataField dataField = processPackage.getWorkflowProcess(processDefId).getDataField(key);
		Object contextValue = activityContext.get(key);
		if (dataField != null) {
			activityContext.put(key, buildField(dataField, contextValue, userTransaction));
		} else {
			activityContext.put(key, new FieldDto(contextValue));
		}
	}

    /**
     * Only fields carrying the extended attribute EXTYPE=USERNAME get a display name. Their value
     * is cast to String, so a non-String value there throws ClassCastException. The real name is
     * read through the caller's UserTransaction.
     */
    private FieldDto buildField(DataField dataField, Object contextValue, UserTransaction userTransaction) throws BaseException {
    	ExtendedAttributes extendedAttributes = dataField.getExtendedAttributes();
		if (ExtAttrUtils.hasExtAttr(extendedAttributes, "EXTYPE", "USERNAME")) {
			String userName = (String) contextValue;
			String realName = Shark.getInstance().getAdminInterface().getUserGroupAdministration()
					.getUserRealName(userTransaction, userName);
			return new DisplayFieldDto(userName, realName);
		} else {
			return new FieldDto(contextValue);
		}
	}
    
    @RequestMapping(value="context", method=RequestMethod.POST)
    @ResponseBody
    public void setActivityContext(@RequestBody ActivityContextDto ctx) {
        // Passes the context map as received, whereas save first converts it through
        // buildVariables.
        activityService.setActivityContext(ctx.getProcessId(), ctx.getActivityId(), ctx.getContextMap());
	}

    @RequestMapping(value = "save", method = RequestMethod.POST)
	@ResponseBody
	public void save(@RequestBody ActivityContextDto ctx) {
		String userName = SessionUtils.getLoggedUserName();
		// Uses the same variable conversion as acceptActivity and the request's current locale
		// from LocaleContextHolder.
		formService.save(ctx.getProcessId(), ctx.getActivityId(), userName, buildVariables(ctx.getContextMap()), LocaleContextHolder.getLocale());
	}

	/**
	 * Turns each context value into a one-element array holding its toString, with null mapped to
	 * "". Example: {amount: 12, note: null} becomes {amount: ["12"], note: [""]}. An empty map
	 * gives an empty map.
	 */
	private Map<String, String[]> buildVariables(Map<String, Object> contextMap) {
		Map<String, String[]> vars = new HashMap<String, String[]>();
		for (String id : contextMap.keySet()) {
			vars.put(id, new String[] { Objects.toString(contextMap.get(id), "") });
		}
		return vars;
	}
    
    @RequestMapping(value="open")
    @ResponseBody
    public void openActivity(@RequestParam String activityId, @RequestParam String processId)
            throws UserIsNotAssignedToActivityException, ActivityAlreadyCompletedException, ActivityIsSuspendedException {
        String userName = SessionUtils.getLoggedUserName();
        // The checked exceptions declared here propagate from the service to Spring unchanged.
        activityService.openActivity(userName, processId, activityId);
    }
    
    @RequestMapping(value = "opened", method=RequestMethod.GET)
    @ResponseBody
    public List<ActivityDto> getOpenedActivities(@RequestParam String processId) {
        // Maps each open activity of the process to a DTO, in the order the service returns them.
        return activityService.getOpenActivitiesForProcess(processId)
        		.stream()
        		.map(ActivityDto::build)
        		.collect(Collectors.toList());
    }
	
    @RequestMapping("autocomplete")
	@ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public String doAutocomplete() {
        return "";
    }

	@RequestMapping(value = "suspend")
	@ResponseBody
	public RestResponse<?> suspendActivity(HttpServletRequest request, @RequestParam String activityId, @RequestParam String processId) {

		// The audit builder is created before the rights check so that the lambda can store a
		// failure audit on the request. The check runs outside the try block, so its outcome never
		// reaches the catch clauses below.
		AuditBuilder auditBuilder = buildAudit(processId, activityId, AuditTypes.AUDIT_SUSPEND_ACTIVITY);
		authorizationHelper.assertFullSystemRights(() -> request.setAttribute("audit", auditBuilder.buildFailure()));
		try {
			activityService.suspendActivity(activityId, processId, false);
			String message = prepareActivityActionSuccessMessage(activityId, processId,
					messageHelper.getMessage("zostalo_zawieszone"), new I18Nxpdl(request));
			request.setAttribute("audit", auditBuilder.buildSuccess());
			return new RestResponse<>(message, ResponseMessageLevel.SUCCESS);
		} catch (ActivityAlreadyCompletedException e) {
			String message = messageHelper.getMessage("activity.suspend.alreadycompleted.message");
			request.setAttribute("audit", auditBuilder.buildSuccess());
			return new RestResponse<>(message, ResponseMessageLevel.INFO);
		} catch (Exception e) {
			request.setAttribute("audit", auditBuilder.buildFailure());
			throw e;
		}
	}

	/**
	 * Mirrors suspendActivity. Here the benign case is ActivityIsNotSuspendedException, which is
	 * answered with an INFO message and a success audit.
	 */
	@RequestMapping(value = "resume")
	@ResponseBody
	public RestResponse<?> resumeActivity(HttpServletRequest request, @RequestParam String activityId, @RequestParam String processId) {
		AuditBuilder auditBuilder = buildAudit(processId, activityId, AuditTypes.AUDIT_RESUME_ACTIVITY);
		authorizationHelper.assertFullSystemRights(() -> request.setAttribute("audit", auditBuilder.buildFailure()));
		try {
			activityService.resumeActivity(activityId, processId, false);
			String message = prepareActivityActionSuccessMessage(activityId, processId,
					messageHelper.getMessage("zostalo_przywrocone"), new I18Nxpdl(request));
			request.setAttribute("audit", auditBuilder.buildSuccess());
			return new RestResponse<>(message, ResponseMessageLevel.SUCCESS);
		} catch (ActivityIsNotSuspendedException e) {
			String message = messageHelper.getMessage("activity.resume.notsuspended.message");
			request.setAttribute("audit", auditBuilder.buildSuccess());
			return new RestResponse<>(message, ResponseMessageLevel.INFO);
		} catch (Exception e) {
			request.setAttribute("audit", auditBuilder.buildFailure());
			throw e;
		}
	}

	/**
	 * Unlike suspend and resume, abort has no benign-exception branch: every failure is audited as
	 * a failure and rethrown. The service call also takes processId first.
	 */
	@RequestMapping(value = "abort")
	@ResponseBody
	public RestResponse<?> abortActivity(HttpServletRequest request, @RequestParam String activityId, @RequestParam String processId) {
		AuditBuilder auditBuilder = buildAudit(processId, activityId, AuditTypes.AUDIT_ABORT_ACTIVITY);
		authorizationHelper.assertFullSystemRights(() -> request.setAttribute("audit", auditBuilder.buildFailure()));
		try {
			activityService.abort(processId, activityId);
			String message = prepareActivityActionSuccessMessage(activityId, processId,
					messageHelper.getMessage("zostalo_anulowane"), new I18Nxpdl(request));
			request.setAttribute("audit", auditBuilder.buildSuccess());
			return new RestResponse<>(message, ResponseMessageLevel.SUCCESS);
		} catch (Exception e) {
			request.setAttribute("audit", auditBuilder.buildFailure());
			throw e;
		}
	}

	/**
	 * Looks up translated process and activity names. If anything in the lookup throws, both names
	 * fall back to the raw ids, even when only the activity part failed. The result is "Zadanie
	 * <activity> z_procesu <process> <suffix>", with each of the two message keys localized and
	 * single spaces between all parts.
	 */
	private String prepareActivityActionSuccessMessage(String activityId, String processId, String suffix,
			I18Nxpdl xpdl) {
		String translatedProcessName;
		String translatedActivityName;
		try {
			// The process name comes from the activity's container, and it is translated together
			// with the process definition id.
			WfActivity wfActivity = SharkUtils.getExecutionAdministration().getActivity(processId, activityId);
			String processName = wfActivity.container().name();
			String processDefinitionId = SharkFunctions.getProcessDefId(processId);
			translatedProcessName = LanguageUtils.getProcessName(xpdl, processName, processDefinitionId);

			String activityDefinitionId = SharkFunctions.getActivityDefId(processId, activityId);
			String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefinitionId);
			// The translation key is built from package id, process definition id and activity
			// definition id, in that order.
			translatedActivityName = xpdl.getString(XpdlKey.forPackage(packageId)
					.forProcess(processDefinitionId)
					.forActivity(activityDefinitionId)
					.getKey());
		} catch (Exception e) {
			translatedActivityName = activityId;
			translatedProcessName = processId;
		}

		StringBuilder messageBuilder = new StringBuilder();
		final String EMPTY_CHAR = " ";
		messageBuilder.append(messageHelper.getMessage("Zadanie"))
				.append(EMPTY_CHAR)
				.append(translatedActivityName)
				.append(EMPTY_CHAR)
				.append(messageHelper.getMessage("z_procesu"))
				.append(EMPTY_CHAR)
				.append(translatedProcessName)
				.append(EMPTY_CHAR)
				.append(suffix);
		return messageBuilder.toString();
	}

	/**
	 * Applies to the handler methods of this controller: the request gets status 403 and a
	 * localized ERROR message.
	 */
	@ExceptionHandler(NotFullRightsException.class)
	@ResponseStatus(HttpStatus.FORBIDDEN)
	@ResponseBody
	public RestResponse<?> handleNotFullRightsException(NotFullRightsException e) {
		return new RestResponse<>(messageHelper.getMessage("activity.action.error.forbidden.message"), ResponseMessageLevel.ERROR);
	}

	/**
	 * Returns the exception's own message with status 500 and level ERROR.
	 */
	@ExceptionHandler(ServiceException.class)
	@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
	@ResponseBody
	public RestResponse<?> handleServiceException(ServiceException e) {
		return new RestResponse<>(e.getMessage(), ResponseMessageLevel.ERROR);
	}

	/**
	 * Tags the audit with its type plus ProcessId and ActivityId parameters. ImmutableMap rejects
	 * null values, so a null id would throw NullPointerException here, before the rights check
	 * runs.
	 */
	private AuditBuilder buildAudit(String processId, String activityId, AuditTypes auditType) {
		AuditBuilder auditBuilder = AuditBuilder.getInstance().type(auditType);
		ImmutableMap<String, Object> params = ImmutableMap.<String, Object>builder()
				.put("ProcessId", processId)
				.put("ActivityId", activityId)
				.build();
		auditBuilder.params(params);
		return auditBuilder;
	}
}
