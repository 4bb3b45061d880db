/*
 * Serves the logged-in user's open and finished activities over HTTP. Each endpoint matches the
 * {state} path segment to a state enum, binds the ActivityService method for that state and calls
 * it with the session user's name. List endpoints map rows to DTOs with the request locale, audit
 * the call and replace the session's entry in the sequential activity cache, which a PUT can also
 * overwrite with client data. Exports take two steps: a POST parks client rows in exportCache and
 * returns a URI with their id, and the GET on that URI removes and streams them. Without an id,
 * the GET queries everything afresh.
 */
package com.valdador.pwfl.web.controller.api.workflow.activity.advanced;

import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableMap;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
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
import com.valdador.pwfl.util.Exceptions;
import com.valdador.pwfl.web.dto.archive.ProcessTypeDto;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.web.util.SessionUtils;
import com.valdador.pwfl.workflow.activity.ActivitiesCounter;
import com.valdador.pwfl.workflow.activity.ActivitiesProvider;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.FinishedUserActivity;
import com.valdador.pwfl.workflow.activity.FinishedUserActivityState;
import com.valdador.pwfl.workflow.activity.OpenUserActivityState;
import com.valdador.pwfl.workflow.activity.UserActivity;
import com.valdador.pwfl.workflow.activity.internal.dto.UserActivityDto;
import com.valdador.pwfl.workflow.activity.internal.dto.UserActivityStatus;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivityCache;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivityProvider;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialCacheSourceType;
import com.valdador.pwfl.workflow.activity.sequential.cache.activities.SequentialActivityUserActivitiesMapper;
import com.valdador.pwfl.workflow.activity.sequential.cache.activities.SequentialCacheKeyUserActivities;
import com.valdador.pwfl.workflow.activity.sequential.cache.activities.UserActivitySequentialMeta;
import com.valdador.pwfl.workflow.activity.util.UserActivityMapper;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * REST endpoints for a user's open and finished activities: lists, counts, process-type filters
 * and file exports. List requests also refresh this session's sequential activity cache.
 */
@Controller
@RequestMapping("/activities/advanced")
public class AdvancedActivityController {

    /**
     * Used only by the PUT cache update, to log the failures it catches and turns into a false
     * result.
     */
    private static final Logger log = LoggerFactory.getLogger(AdvancedActivityController.class);

    /**
     * Shared by both export methods but never used to format directly: each row clones it first.
     * SimpleDateFormat keeps mutable state and is not thread-safe, while this singleton controller
     * serves concurrent requests.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Supplies every list, count and process-definition-id query. The switch statements bind its
     * methods as ActivitiesProvider, ActivitiesCounter or the two local provider interfaces.
     */
    @Autowired
    private ActivityService activityService;
    /**
     * Resolves process definition ids to process types for the two process-type endpoints.
     */
    @Autowired
    private ProcessService processService;
    /**
     * Turns UserActivity and FinishedUserActivity rows into UserActivityDto for a given locale,
     * and formats process fields and assignees for export cells.
     */
    @Autowired
    private UserActivityMapper userActivityMapper;
    @Autowired
    private ExportService exportService;
    /**
     * Resolves export column headers, the export title and status labels from message keys.
     */
    @Autowired
    private MessageHelperBean messageHelper;
    /**
     * Holds one USER_ACTIVITIES entry per session id. The list endpoints and the PUT update each
     * replace that entry.
     */
    @Autowired
    private SequentialActivityCache sequentialActivityCache;
    /**
     * Converts UserActivitySequentialMeta lists, or open and finished activity lists loaded later
     * by a provider, into the form the sequential cache stores.
     */
    @Autowired
    private SequentialActivityUserActivitiesMapper sequentialActivityUserActivitiesMapper;

    /**
     * Holds activity lists between the export POST and the follow-up GET, keyed by a random id.
     * Soft values let the garbage collector drop an entry under memory pressure, so a list stored
     * here may already be gone when the GET arrives.
     */
    private Map<UUID, List<UserActivityDto>> exportCache = CacheBuilder.newBuilder()
            .softValues()
            .<UUID, List<UserActivityDto>>build()
            .asMap();

    /**
     * Returns one page of the user's open activities in the named state, as DTOs, together with
     * the provider's total. The path picks a provider, its rows are mapped with the request
     * locale, the outcome is audited unless the call is a gadget call or a bulk load, and the
     * session's sequential cache is replaced. Example: start=0 and limit=50 with a total of 2000
     * returns 50 DTOs and caches them with a provider for other ranges.
     */
    @RequestMapping("my/open/{state}")
    @ResponseBody
    public CountedResult<UserActivityDto> getOpenActivitiesAssignedToUserForState(HttpServletRequest request,
                                                                                  @PathVariable String state,
                                                                                  @RequestParam(required = false, defaultValue = "") List<String> processDefinitionIds,
                                                                                  @RequestParam(required = false) Integer start,
                                                                                  @RequestParam(required = false) Integer limit,
                                                                                  @RequestParam(required = false, defaultValue = "activityDate") String sortBy,
                                                                                  @RequestParam(required = false, defaultValue = "DESC") SortDirection sortDirection,
                                                                                  @RequestParam(required = false) boolean gadget
    ) {
        // Matches the path segment against each state's path, ignoring case. An unknown state
        // throws IllegalArgumentException with no message, which the handler below turns into 400.
        OpenUserActivityState activityState = Arrays.stream(OpenUserActivityState.values())
                .filter(stateEnum -> stateEnum.getPath().equalsIgnoreCase(state))
                .findFirst()
                .orElseThrow(IllegalArgumentException::new);

        // The audit records the resolved state name, not the raw path value.
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_OPEN_USER_ACTIVITIES)
                .params(getOpenActivitiesAuditParams(activityState, processDefinitionIds, sortBy, sortDirection));

        // Each constant is bound to the ActivityService method for that state. The reference is
        // stored once and reused for this page and, through the lambda below, for any later range
        // the sequential cache asks for.
        final ActivitiesProvider provider;
        switch (activityState) {
            case OPEN:
                provider = activityService::getOpenActivitiesAssignedToUser;
                break;
            case NEW:
                provider = activityService::getNewActivitiesAssignedToUser;
                break;
            case RUNNING:
                provider = activityService::getRunningActivitiesAssignedToUser;
                break;
            case WAITING_TO_START:
                provider = activityService::getWaitingToStartActivitiesAssignedToUser;
                break;
            case IN_SUBSTITUTION:
                provider = activityService::getActivitiesInSubstitutionAssignedToUser;
                break;
            case EXCEEDED_DEADLINE:
                provider = activityService::getOpenActivitiesWithExceededDeadlineAssignedToUser;
                break;
            // Reached only if OpenUserActivityState gains a constant that has no provider here.
            // The failure is audited before rejecting.
            default:
                auditBuilder.buildFailure(request);
                throw new IllegalArgumentException("Unsupported enum value " + activityState);
        }

        // All queries are scoped to the logged-in user's name from the session. The same name is
        // captured by the cache provider lambda below.
        String userName = SessionUtils.getLoggedUserName();
        CountedResult<UserActivity> activities;
        List<UserActivityDto> result;

        try {
            // start and limit may be null and are passed to the provider as received, along with
            // the filter list, which defaults to empty.
            activities = provider.getActivities(userName, processDefinitionIds, start, limit, sortBy, sortDirection);
            // The locale is read here, on the request thread, because LocaleContextHolder is
            // thread-bound. The parallel stream's worker threads would not see the request locale.
            // Collecting to a list keeps the provider's sort order despite the parallel mapping.
            Locale locale = LocaleContextHolder.getLocale();
            result = activities.getData().parallelStream()
                    .map(userActivity -> userActivityMapper.toUserActivityDto(userActivity, locale))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            // Gadget calls skip the failure audit. The exception is rethrown unchanged either way.
            if (!gadget) {
                auditBuilder.buildFailure(request);
            }
            // Rethrowing keeps the original exception, so an IllegalArgumentException raised by
            // the provider still reaches the 400 handler.
            throw e;
        }

        // A limit of 1000 or more marks a bulk load, so no success audit entry is written for it.
        // A failure is still audited in the catch above. Gadget requests write no audit entry
        // either way.
        boolean isCacheRequest = limit != null && limit >= 1000;
        // Example: limit=999, or no limit at all, writes a success audit for a non-gadget call,
        // while limit=1000 writes none.
        if (!isCacheRequest) {
            if (!gadget) {
                auditBuilder.buildSuccess(request);
            }
        }

        // The total comes from the provider's result, not from the size of this page.
        // cacheSequentialActivities compares that total against 1000.
        CountedResult<UserActivityDto> results = new CountedResult(activities.getTotal(), result);
        // Later loads of other ranges from the sequential cache repeat the same query: same user,
        // process filter, sort field and direction. Only begin and end change, so those ranges
        // line up with the page returned now.
        SequentialActivityProvider sequentialActivityProvider = (begin, end) -> sequentialActivityUserActivitiesMapper
                .mapOpenActivities(Exceptions.sneakyThrows(() -> provider.getActivities(userName,
                        processDefinitionIds,
                        begin,
                        end,
                        sortBy,
                        sortDirection).getData()));
        // The session is looked up with create=false, so this call depends on a session already
        // existing.
        cacheSequentialActivities(results, start, limit, request.getSession(false).getId(),
                sequentialActivityProvider, true);
        // Any exception from the cache update above propagates, so this response is returned only
        // after the session's cache entry has been replaced.
        return results;
    }

    /**
     * Returns how many of the user's open activities are in the named state, narrowed by the
     * process definition ids given. An empty list is passed on as received.
     */
    @RequestMapping("my/open/{state}/count")
    @ResponseBody
    public Long countOpenActivitiesAssignedToUserForState(@PathVariable String state,
                                                          @RequestParam(required = false, defaultValue = "") List<String> processDefinitionIds) {
        // Same case-insensitive state lookup as the list endpoint. An unknown state throws before
        // any count runs.
        OpenUserActivityState activityState = Arrays.stream(OpenUserActivityState.values())
                .filter(stateEnum -> stateEnum.getPath().equalsIgnoreCase(state))
                .findFirst()
                .orElseThrow(IllegalArgumentException::new);

        // Each counter pairs with the provider that the list endpoint binds for the same state.
        final ActivitiesCounter counter;
        switch (activityState) {
            case OPEN:
                counter = activityService::countOpenActivitiesAssignedToUser;
                break;
            case NEW:
                counter = activityService::countNewActivitiesAssignedToUser;
                break;
            case RUNNING:
                counter = activityService::countRunningActivitiesAssignedToUser;
                break;
            case WAITING_TO_START:
                counter = activityService::countWaitingToStartActivitiesAssignedToUser;
                break;
            case IN_SUBSTITUTION:
                counter = activityService::countActivitiesInSubstitutionAssignedToUser;
                break;
            case EXCEEDED_DEADLINE:
                counter = activityService::countOpenActivitiesWithExceededDeadlineAssignedToUser;
                break;
            default:
                throw new IllegalArgumentException("Unsupported enum value " + activityState);
        }

        // Counts, like lists, are scoped to the session's user.
        String userName = SessionUtils.getLoggedUserName();

        try {
            // The count uses the same state lookup as the list endpoint. Unlike the list endpoint,
            // it writes no audit entry.
            return counter.countActivities(userName, processDefinitionIds);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Finished counterpart of the open list: state lookup, query, locale mapping, audit and cache
     * replacement in the same order. There is no gadget flag, and rows are cached as not open.
     */
    @RequestMapping("my/finished/{state}")
    @ResponseBody
    public CountedResult<UserActivityDto> getFinishedActivitiesForUserAndState(HttpServletRequest request,
                                                                               @PathVariable String state,
                                                                               @RequestParam(required = false, defaultValue = "") List<String> processDefinitionIds,
                                                                               @RequestParam(required = false) Integer start,
                                                                               @RequestParam(required = false) Integer limit,
                                                                               @RequestParam(required = false, defaultValue = "activityDate") String sortBy,
                                                                               @RequestParam(required = false, defaultValue = "DESC") SortDirection sortDirection
    ) {
        FinishedUserActivityState finishedActivityState = Arrays.stream(FinishedUserActivityState.values())
                .filter(stateEnum -> stateEnum.getPath().equalsIgnoreCase(state))
                .findFirst()
                .orElseThrow(IllegalArgumentException::new);

        // Finished lists have their own audit type but the same four parameters as open lists.
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_OPEN_USER_FINISHED_ACTIVITIES)
                .params(getFinishedActivitiesAuditParams(finishedActivityState, processDefinitionIds, sortBy, sortDirection));

        // Each of the four finished states maps to its own ActivityService query. The result here
        // is read as FinishedUserActivity rows.
        final ActivitiesProvider provider;
        switch (finishedActivityState) {
            case FINISHED:
                provider = activityService::getAllFinishedActivitiesForUser;
                break;
            case FAILED:
                provider = activityService::getFailedFinishedActivitiesForUser;
                break;
            case SUCCESSFUL:
                provider = activityService::getSuccessfulFinishedActivitiesForUser;
                break;
            case PROCESSING:
                provider = activityService::getProcessingFinishedActivitiesForUser;
                break;
            default:
                auditBuilder.buildFailure(request);
                throw new IllegalArgumentException("Unsupported enum value " + finishedActivityState);
        }

        String userName = SessionUtils.getLoggedUserName();
        CountedResult<FinishedUserActivity> activities;
        List<UserActivityDto> result;

        try {
            // The same start, limit, sort field and direction reach the provider as for open
            // lists. Null start or limit are passed through unchanged.
            activities = provider.getActivities(userName, processDefinitionIds, start, limit, sortBy, sortDirection);
            Locale locale = LocaleContextHolder.getLocale();
            result = activities.getData().parallelStream()
                    .map(userActivity -> userActivityMapper.toUserActivityDto(userActivity, locale))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            auditBuilder.buildFailure(request);
            throw e;
        }

        // Same bulk-load rule as for open activities. Finished lists have no gadget flag, so their
        // audits are always written.
        boolean isCacheRequest = limit != null && limit >= 1000;
        if (!isCacheRequest) {
            auditBuilder.buildSuccess(request);
        }

        // As in the open list, the provider's total is kept and later compared against the cache
        // threshold.
        CountedResult<UserActivityDto> results = new CountedResult(activities.getTotal(), result);
        // Later ranges for finished lists are converted through mapFinishedActivities rather than
        // mapOpenActivities.
        SequentialActivityProvider sequentialActivityProvider = (begin, end) -> sequentialActivityUserActivitiesMapper
                .mapFinishedActivities(Exceptions.sneakyThrows(() -> provider.getActivities(userName,
                        processDefinitionIds,
                        begin,
                        end,
                        sortBy,
                        sortDirection).getData()));
        // The final false marks every cached row as not open.
        cacheSequentialActivities(results, start, limit, request.getSession(false).getId(),
                sequentialActivityProvider, false);
        return results;
    }

    /**
     * Finished counterpart of the open count: same kind of state lookup, no audit, and the result
     * comes from the counter bound for that state.
     */
    @RequestMapping("my/finished/{state}/count")
    @ResponseBody
    public Long countFinishedActivitiesForUserAndState(@PathVariable String state,
                                                       @RequestParam(required = false, defaultValue = "") List<String> processDefinitionIds) {
        FinishedUserActivityState finishedActivityState = Arrays.stream(FinishedUserActivityState.values())
                .filter(stateEnum -> stateEnum.getPath().equalsIgnoreCase(state))
                .findFirst()
                .orElseThrow(IllegalArgumentException::new);

        final ActivitiesCounter counter;
        switch (finishedActivityState) {
            case FINISHED:
                counter = activityService::countAllFinishedActivitiesForUser;
                break;
            case FAILED:
                counter = activityService::countFailedFinishedActivitiesForUser;
                break;
            case SUCCESSFUL:
                counter = activityService::countSuccessfulFinishedActivitiesForUser;
                break;
            case PROCESSING:
                counter = activityService::countProcessingFinishedActivitiesForUser;
                break;
            default:
                throw new IllegalArgumentException("Unsupported enum value " + finishedActivityState);
        }

        String userName = SessionUtils.getLoggedUserName();
        try {
            return counter.countActivities(userName, processDefinitionIds);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Lists the process types for which the user has open activities in the named state. Each
     * comes with its name and description translated for the request, and the list is sorted by
     * translated name, ignoring case.
     */
    @RequestMapping(value = "my/open/{state}/processTypes", method = RequestMethod.GET)
    @ResponseBody
    public List<ProcessTypeDto> getProcessTypesForActivities(HttpServletRequest request, @PathVariable String state) {
        OpenUserActivityState activityState = Arrays.stream(OpenUserActivityState.values())
                .filter(stateEnum -> stateEnum.getPath().equalsIgnoreCase(state))
                .findFirst()
                .orElseThrow(IllegalArgumentException::new);

        // This local interface takes only the user name, so the list of process types is not
        // narrowed by any filter.
        ActivitiesProcessDefIdsProvider provider;
        switch (activityState) {
            case OPEN:
                provider = activityService::getProcessDefIdsForOpenActivitiesAssignedToUser;
                break;
            case NEW:
                provider = activityService::getProcessDefIdsForNewActivitiesAssignedToUser;
                break;
            case RUNNING:
                provider = activityService::getProcessDefIdsForRunningActivitiesAssignedToUser;
                break;
            case WAITING_TO_START:
                provider = activityService::getProcessDefIdsForWaitingToStartActivitiesAssignedToUser;
                break;
            case IN_SUBSTITUTION:
                provider = activityService::getProcessDefIdsForActivitiesInSubstitutionAssignedToUser;
                break;
            case EXCEEDED_DEADLINE:
                provider = activityService::getProcessDefIdsForActivitiesWithExceededDeadlineAssignedToUser;
                break;
            default:
                throw new IllegalArgumentException("Unsupported enum value " + activityState);
        }

        String userName = SessionUtils.getLoggedUserName();

        // Only process types that have activities in the chosen state for this user are returned.
        List<String> processDefIds = provider.getProcessDefIds(userName);
        // One translator, built from the current request, serves every process type in the
        // response.
        I18Nxpdl xpdlTranslator = new I18Nxpdl(request);

        // Each process type yields one DTO that carries both its raw and its translated name and
        // description. Sorting happens after mapping because the sort key, the translated name,
        // exists only on the DTO.
        return processService
                .getProcessTypesForProcessDefIds(processDefIds)
                .stream()
                .map(processType -> {
                    // Translation keys are built from the package and process definition ids, so
                    // both must be present on each process type.
                    String translatedName = xpdlTranslator.getString(XpdlKey.forPackage(processType.getPackageId())
                            .forProcess(processType.getProcessDefId())
                            .getKey());
                    // The description key uses the same package and process path as the name key.
                    // Only the last step differs: getKeyDesc instead of getKey.
                    String translatedDescription = xpdlTranslator.getString(XpdlKey.forPackage(processType.getPackageId())
                            .forProcess(processType.getProcessDefId())
                            .getKeyDesc());
                    // abbreviation and color are copied from the process type's translated
                    // abbreviation and icon color, with no further translation here.
                    return ProcessTypeDto.builder()
                            .name(processType.getName())
                            .translatedName(translatedName)
                            .description(processType.getDescription())
                            .translatedDescription(translatedDescription)
                            .packageId(processType.getPackageId())
                            .processDefId(processType.getProcessDefId())
                            .abbreviation(processType.getTranslatedAbbreviation())
                            .color(processType.getIconColor())
                            .build();
                })
                .sorted((proc1, proc2) -> proc1.getTranslatedName().compareToIgnoreCase(proc2.getTranslatedName()))
                .collect(Collectors.toList());
    }


    /**
     * Finished counterpart of the process-type lookup: the same translation, DTO building and
     * case-insensitive sort, driven by the finished-state queries.
     */
    @RequestMapping(value = "my/finished/{state}/processTypes", method = RequestMethod.GET)
    @ResponseBody
    public List<ProcessTypeDto> getProcessTypesForFinishedActivities(HttpServletRequest request,
                                                                     @PathVariable String state) {
        FinishedUserActivityState finishedActivityState = Arrays.stream(FinishedUserActivityState.values())
                .filter(stateEnum -> stateEnum.getPath().equalsIgnoreCase(state))
                .findFirst()
                .orElseThrow(IllegalArgumentException::new);

        FinishedActivitiesProcessDefIdsProvider provider;
        switch (finishedActivityState) {
            case FINISHED:
                provider = activityService::getProcessDefIdsForAllFinishedActivities;
                break;
            case FAILED:
                provider = activityService::getProcessDefIdsForFailedFinishedActivities;
                break;
            case SUCCESSFUL:
                provider = activityService::getProcessDefIdsForSuccessfulFinishedActivities;
                break;
            case PROCESSING:
                provider = activityService::getProcessDefIdsForProcessingFinishedActivities;
                break;
            default:
                throw new IllegalArgumentException("Unsupported enum value " + finishedActivityState);
        }

        String userName = SessionUtils.getLoggedUserName();

        // Only the user name is passed, so the list reflects all of the user's finished activities
        // in that state.
        List<String> processDefIds = provider.getProcessDefIds(userName);
        I18Nxpdl xpdlTranslator = new I18Nxpdl(request);

        return processService
                .getProcessTypesForProcessDefIds(processDefIds)
                .stream()
                .map(processType -> {
                    String translatedName = xpdlTranslator.getString(XpdlKey.forPackage(processType.getPackageId())
                            .forProcess(processType.getProcessDefId())
                            .getKey());
                    String translatedDescription = xpdlTranslator.getString(XpdlKey.forPackage(processType.getPackageId())
                            .forProcess(processType.getProcessDefId())
                            .getKeyDesc());
                    return ProcessTypeDto.builder()
                            .name(processType.getName())
                            .translatedName(translatedName)
                            .description(processType.getDescription())
                            .translatedDescription(translatedDescription)
                            .packageId(processType.getPackageId())
                            .processDefId(processType.getProcessDefId())
                            .abbreviation(processType.getTranslatedAbbreviation())
                            .color(processType.getIconColor())
                            .build();
                })
                .sorted((proc1, proc2) -> proc1.getTranslatedName().compareToIgnoreCase(proc2.getTranslatedName()))
                .collect(Collectors.toList());
    }

    /**
     * POST takes the rows the client already holds, stores them, and answers with the URI to
     * download them from. POSTs land here because the method condition makes this mapping more
     * specific than the unrestricted export mappings on the same paths.
     */
    @RequestMapping(value = {"my/open/{state}/export/{extension}",
            "my/finished/{state}/export/{extension}"}, method = RequestMethod.POST)
    @ResponseBody
    public URI exportOpenActivities(HttpServletRequest request,
                                    @RequestBody List<UserActivityDto> activities,
                                    @PathVariable String state,
                                    @PathVariable String extension) {
        // The stored rows are exactly what the client sent. State and extension take effect only
        // when the client follows the returned URI with a GET.
        return getRedirectUri(request, activities);
    }

    /**
     * Streams the user's open activities in the named state as a download, in the format the
     * extension names. Rows come from a fresh query for the whole list or, with an id from the
     * POST step, from exportCache. Columns are then built over those rows and written by
     * ExportService.
     */
    @RequestMapping("my/open/{state}/export/{extension}")
    @ResponseBody
    public void exportOpenActivitiesAssignedToUser(HttpServletResponse response,
                                                   @PathVariable String state,
                                                   @PathVariable String extension,
                                                   @RequestParam(required = false, defaultValue = "") List<String> processDefinitionIds,
                                                   @RequestParam(required = false, defaultValue = "activityDate") String sortBy,
                                                   @RequestParam(required = false, defaultValue = "DESC") SortDirection sortDirection,
                                                   @RequestParam(required = false) UUID id
    ) throws IOException {
        OpenUserActivityState activityState = Arrays.stream(OpenUserActivityState.values())
                .filter(stateEnum -> stateEnum.getPath().equalsIgnoreCase(state))
                .findFirst()
                .orElseThrow(IllegalArgumentException::new);

        // The provider is resolved even when an id is given, so an unknown state is rejected with
        // 400 before the cached rows are taken out.
        final ActivitiesProvider provider;
        switch (activityState) {
            case OPEN:
                provider = activityService::getOpenActivitiesAssignedToUser;
                break;
            case NEW:
                provider = activityService::getNewActivitiesAssignedToUser;
                break;
            case RUNNING:
                provider = activityService::getRunningActivitiesAssignedToUser;
                break;
            case WAITING_TO_START:
                provider = activityService::getWaitingToStartActivitiesAssignedToUser;
                break;
            case IN_SUBSTITUTION:
                provider = activityService::getActivitiesInSubstitutionAssignedToUser;
                break;
            case EXCEEDED_DEADLINE:
                provider = activityService::getOpenActivitiesWithExceededDeadlineAssignedToUser;
                break;
            default:
                throw new IllegalArgumentException("Unsupported enum value " + activityState);
        }

        List<UserActivityDto> activities;

        // Without an id, every matching activity is loaded: start and limit are null. With an id,
        // the rows stored by the preceding POST are used instead, and the filter and sort
        // parameters are ignored.
        if (id == null) {
            String userName = SessionUtils.getLoggedUserName();

            // Read on the request thread, before the parallel mapping, for the same reason as in
            // the list endpoint.
            Locale locale = LocaleContextHolder.getLocale();
            // Null start and limit ask the provider for every row. This path writes no audit entry
            // and leaves the sequential cache alone.
            CountedResult<UserActivity> countedResult = provider.getActivities(userName, processDefinitionIds, null,
                    null, sortBy, sortDirection
            );
            activities = countedResult.getData().parallelStream()
                    .map(userActivity -> userActivityMapper.toUserActivityDto(userActivity, locale))
                    .collect(Collectors.toList());
        } else {
            // The cached rows are the DTOs the client sent to the POST step, so they are exported
            // as received, without any mapping or fresh query.
            activities = getCachedActivities(id);
        }

        // Each column pairs a header from a message key with the same row list and an extractor,
        // so every column has one cell per row, in the same order. Process fields are formatted
        // with the raw extension from the path, before that extension is checked against
        // ExportExtension.
        List<ExportColumn> columns = Arrays.asList(
                ExportColumnBuilder.create()
                        .name(messageHelper.getMessage("Nazwa_procesu"))
                        .data(activities)
                        .by(UserActivityDto::getProcessName)
                        .build(),
                ExportColumnBuilder.create()
                        .name(messageHelper.getMessage("Opis_procesu"))
                        .data(activities)
                        .by(UserActivityDto::getProcessDescription)
                        .build(),
                ExportColumnBuilder.create()
                        .name(messageHelper.getMessage("Zadanie"))
                        .data(activities)
                        .by(UserActivityDto::getActivityName)
                        .build(),
                ExportColumnBuilder.create()
                        .name(messageHelper.getMessage("Pola_procesu"))
                        .data(activities)
                        .by(activity -> userActivityMapper.formatProcessFields(activity.getProcessFields(), extension))
                        .build(),
                ExportColumnBuilder.create()
                        .name(messageHelper.getMessage("Data_przyjscia"))
                        .data(activities)
                        .by(activity -> ((SimpleDateFormat) dateFormat.clone()).format(activity.getActivityDate()))
                        .build(),
                ExportColumnBuilder.create()
                        .name(messageHelper.getMessage("Wykonawca"))
                        .data(activities)
                        .by(activity -> userActivityMapper.formatAssignees(activity.getAssignees()))
                        .build()
        );

        // The title is another message key. The columns keep the order of the list above.
        ExportModel model = ExportModel.builder()
                .title(messageHelper.getMessage("Twoje_zadania"))
                .columns(columns)
                .build();

        // An extension that is not an ExportExtension constant fails here with 400. The activities
        // have already been loaded or taken out of the cache by this point. The file name uses the
        // enum's own extension, not the raw path value.
        ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());

        // Headers are set before the output stream is written, because they cannot be changed once
        // the body starts.
        response.setContentType("application/octet-stream");
        // Example: an ExportExtension whose getExtension returns "csv" gives the header
        // attachment; filename="export.csv".
        response.setHeader("Content-Disposition",
                String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));

        // The file is written straight to the response body. An IOException from the stream
        // propagates, as the method declares.
        exportService.export(model, extensionEnum, response.getOutputStream());
    }

    /**
     * Streams the user's finished activities in the named state as a download. Rows are chosen as
     * in the open export: a fresh full query, or the rows parked by the POST step.
     */
    @RequestMapping("my/finished/{state}/export/{extension}")
    @ResponseBody
    public void exportFinishedActivitiesAssignedToUser(HttpServletResponse response,
                                                       @PathVariable String state,
                                                       @PathVariable String extension,
                                                       @RequestParam(required = false, defaultValue = "") List<String> processDefinitionIds,
                                                       @RequestParam(required = false, defaultValue = "activityDate") String sortBy,
                                                       @RequestParam(required = false, defaultValue = "DESC") SortDirection sortDirection,
                                                       @RequestParam(required = false) UUID id
    ) throws IOException {
        FinishedUserActivityState finishedActivityState = Arrays.stream(FinishedUserActivityState.values())
                .filter(stateEnum -> stateEnum.getPath().equalsIgnoreCase(state))
                .findFirst()
                .orElseThrow(IllegalArgumentException::new);

        // As in the open export, the state is resolved before the cache is touched, so an invalid
        // state leaves the stored rows in place.
        final ActivitiesProvider provider;
        switch (finishedActivityState) {
            case FINISHED:
                provider = activityService::getAllFinishedActivitiesForUser;
                break;
            case FAILED:
                provider = activityService::getFailedFinishedActivitiesForUser;
                break;
            case SUCCESSFUL:
                provider = activityService::getSuccessfulFinishedActivitiesForUser;
                break;
            case PROCESSING:
                provider = activityService::getProcessingFinishedActivitiesForUser;
                break;
            default:
                throw new IllegalArgumentException("Unsupported enum value " + finishedActivityState);
        }

        List<UserActivityDto> activities;

        if (id == null) {
            String userName = SessionUtils.getLoggedUserName();

            Locale locale = LocaleContextHolder.getLocale();
            // Start and limit are null here too, which asks for the full finished list.
            CountedResult<FinishedUserActivity> countedResult = provider.getActivities(userName,
                    processDefinitionIds, null,
                    null, sortBy,
                    sortDirection
            );
            activities = countedResult.getData().parallelStream()
                    .map(userActivity -> userActivityMapper.toUserActivityDto(userActivity, locale))
                    .collect(Collectors.toList());
        } else {
            activities = getCachedActivities(id);
        }

        // Finished exports add a status column and label the date column differently. There is no
        // assignee column.
        List<ExportColumn> columns = Arrays.asList(
                ExportColumnBuilder.create()
                        .name(messageHelper.getMessage("Nazwa_procesu"))
                        .data(activities)
                        .by(UserActivityDto::getProcessName)
                        .build(),
                ExportColumnBuilder.create()
                        .name(messageHelper.getMessage("Opis_procesu"))
                        .data(activities)
                        .by(UserActivityDto::getProcessDescription)
                        .build(),
                ExportColumnBuilder.create()
                        .name(messageHelper.getMessage("Zadanie"))
                        .data(activities)
                        .by(UserActivityDto::getActivityName)
                        .build(),
                ExportColumnBuilder.create()
                        .name(messageHelper.getMessage("Status_zadania"))
                        .data(activities)
                        .by(activity -> messageHelper.getMessage("UserActivityStatus_" + activity.getStatus().name()))
                        .build(),
                ExportColumnBuilder.create()
                        .name(messageHelper.getMessage("Pola_procesu"))
                        .data(activities)
                        .by(activity -> userActivityMapper.formatProcessFields(activity.getProcessFields(), extension))
                        .build(),
                ExportColumnBuilder.create()
                        .name(messageHelper.getMessage("Data"))
                        .data(activities)
                        .by(activity -> ((SimpleDateFormat) dateFormat.clone()).format(activity.getActivityDate()))
                        .build()
        );

        // The status cells use a message key built from the status name. For example, status
        // OPEN_RUNNING looks up "UserActivityStatus_OPEN_RUNNING".
        ExportModel model = ExportModel.builder()
                .title(messageHelper.getMessage("Twoje_zadania"))
                .columns(columns)
                .build();

        // Uppercasing lets the path use any case. For example, "xlsx" is looked up by the name
        // XLSX.
        ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());

        // Same generic content type and file name pattern as the open export.
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition",
                String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));

        exportService.export(model, extensionEnum, response.getOutputStream());
    }


    /**
     * Replaces this session's sequential cache with the list sent by the client. The list starts
     * at 0 and its size is the limit. No provider is passed, so only the given rows are known to
     * the cache. An empty list just clears the entry.
     */
    @ResponseBody
    @RequestMapping(value = "next/update", method = RequestMethod.PUT)
    public RestResult updatePlusNextCache(HttpServletRequest request, @RequestBody List<ActivityMetaDto> activities) {
        // Any failure in the steps below is caught and reported as a RestResult with false instead
        // of an error status. That includes an activity state string that is not a
        // UserActivityStatus name and a request without a session.
        try {
            // The key uses only the session id, so this endpoint shares its entry with the list
            // endpoints of the same session.
            SequentialCacheKeyUserActivities sequentialCacheKeyId = new SequentialCacheKeyUserActivities(request.getSession(false).getId());

            // An existing entry is invalidated first, whether or not new rows follow.
            if (sequentialActivityCache.isCached(sequentialCacheKeyId,
                    SequentialCacheSourceType.USER_ACTIVITIES)) {
                sequentialActivityCache.invalidate(sequentialCacheKeyId, SequentialCacheSourceType.USER_ACTIVITIES);
            }

            if (!activities.isEmpty()) {
                // With a null provider, the cache can serve only the sent rows. For example, 30
                // rows are cached with start 0 and limit 30.
                sequentialActivityCache.cacheResults(sequentialCacheKeyId,
                        SequentialCacheSourceType.USER_ACTIVITIES,
                        null,
                        0,
                        activities.size(),
                        sequentialActivityUserActivitiesMapper.map(
                                activities
                                        .stream()
                                        .map(activity -> new UserActivitySequentialMeta(activity.getProcessId(),
                                                activity.getActivityId(),
                                                isActivityOpen(activity.getActivityState())))
                                        .collect(Collectors.toList())));
            }

            return new RestResult(true);
        } catch (Exception e) {
            // The exception is passed to the logger so that its stack trace is recorded alongside
            // the fixed message.
            log.error("Wystapił błąd podczas wczytawania danych dla wtyczki PlusNext", e);
            return new RestResult(false);
        }
    }

    /**
     * Stores the POSTed rows under a fresh UUID and returns the request path with that id appended
     * as a query parameter. The client then fetches that URI with GET.
     */
    private URI getRedirectUri(HttpServletRequest request, List<UserActivityDto> activities) {
        UUID id;

        // Draws ids until putIfAbsent finds a free slot, so an existing entry is never
        // overwritten. putIfAbsent returns non-null only when the id is already taken.
        do {
            // Collisions between random UUIDs are practically never seen, so the loop normally
            // runs once.
            id = UUID.randomUUID();
        } while (exportCache.putIfAbsent(id, activities) != null);

        // The redirect is the same path with the cache id added, for example
        // ".../my/open/new/export/xlsx?id=<uuid>". The GET mapping for that path reads the id and
        // exports the stored list instead of querying again.
        URI redirectUri = URI.create(request.getRequestURI());
        // getRequestURI gives the path without its query string. This check decides between
        // starting a query with ? and extending one with &.
        if (redirectUri.getQuery() != null) {
            redirectUri = URI.create(request.getRequestURI() + String.format("&id=%s", id));
        } else {
            redirectUri = URI.create(request.getRequestURI() + String.format("?id=%s", id));
        }
        return redirectUri;
    }

    /**
     * Removing rather than reading makes each cached export usable once. A second GET with the
     * same id, or a GET after the soft value was collected, finds no entry.
     */
    private List<UserActivityDto> getCachedActivities(UUID id) {
        // Map.remove returns null when the id was never stored, was already used, or its soft
        // value was collected.
        return exportCache.remove(id);
    }

    /**
     * Only OPEN_NOT_STARTED and OPEN_RUNNING count as open. valueOf throws
     * IllegalArgumentException for a name that is not a UserActivityStatus constant.
     */
    private boolean isActivityOpen(String status) {
        // The status string must match a constant name exactly, including case, for example
        // "OPEN_RUNNING". Anything else throws, and the PUT endpoint then reports failure.
        UserActivityStatus userActivityStatus = UserActivityStatus.valueOf(status);
        return userActivityStatus == UserActivityStatus.OPEN_NOT_STARTED ||
                userActivityStatus == UserActivityStatus.OPEN_RUNNING;
    }

    /**
     * Keeps one sequential cache entry per session. Any earlier entry for the session is dropped
     * first, so switching lists never leaves stale data behind. A new entry is stored only when
     * the full result has more than 1000 rows. For example, a total of 1500 caches the current
     * page together with the provider for loading more. A total of 1000 caches nothing, but the
     * old entry is still removed.
     */
    private void cacheSequentialActivities(CountedResult<UserActivityDto> results, Integer start, Integer limit,
                                           String sessionId, SequentialActivityProvider provider, boolean isOpen) {
        // The key is just the session id, the same key the PUT update builds.
        SequentialCacheKeyUserActivities sequentialCacheKeyId = new SequentialCacheKeyUserActivities(sessionId);

        if (sequentialActivityCache.isCached(sequentialCacheKeyId,
                SequentialCacheSourceType.USER_ACTIVITIES)) {
            sequentialActivityCache.invalidate(sequentialCacheKeyId, SequentialCacheSourceType.USER_ACTIVITIES);
        }

        // The check is strictly greater than 1000 and uses the total, not the page size, so a
        // small page of a large list is still cached.
        if (results.getTotal() > 1000) {
            // The cache receives the page's start and limit alongside the provider and the mapped
            // rows. Each row carries its process id, activity id and the shared open flag.
            sequentialActivityCache.cacheResults(sequentialCacheKeyId,
                    SequentialCacheSourceType.USER_ACTIVITIES,
                    provider,
                    start,
                    limit,
                    sequentialActivityUserActivitiesMapper.map(
                            results.getData()
                                    .stream()
                                    .map(activity -> new UserActivitySequentialMeta(activity.getProcessId(),
                                            activity.getActivityId(),
                                            isOpen))
                                    .collect(Collectors.toList())));
        }
    }

    /**
     * Builds the audit parameters for open lists: state name, filter ids, sort field and sort
     * direction.
     */
    private ImmutableMap<String, Object> getOpenActivitiesAuditParams(
            OpenUserActivityState activityState,
            List<String> processDefinitionIds,
            String sortBy,
            SortDirection sortDirection
    ) {
        // ImmutableMap.of rejects null values. The request defaults ensure processDefinitionIds is
        // at least an empty list and that sortBy and sortDirection are set.
        return ImmutableMap.of(
                "state", activityState.name(),
                "processDefinitionIds", processDefinitionIds,
                "sortBy", sortBy,
                "sortDirection", sortDirection
        );
    }

    /**
     * Same four parameters for finished lists. The method is declared as returning Map but builds
     * an ImmutableMap, so callers cannot change the result.
     */
    private Map<String, Object> getFinishedActivitiesAuditParams(
            FinishedUserActivityState finishedActivityState,
            List<String> processDefinitionIds,
            String sortBy,
            SortDirection sortDirection

    ) {
        return ImmutableMap.of(
                "state", finishedActivityState.name(),
                "processDefinitionIds", processDefinitionIds,
                "sortBy", sortBy,
                "sortDirection", sortDirection
        );
    }

    /**
     * Turns every IllegalArgumentException from this controller into 400 with a RestResult
     * carrying the exception message. This covers unknown states and extensions, and the message
     * may be null.
     */
    @ExceptionHandler(IllegalArgumentException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public RestResult handleIllegalArgumentException(Exception e) {
        // A failing state lookup gives a null message here, while the switch defaults give a
        // message that names the enum value.
        return new RestResult(false, e.getMessage());
    }


    /**
     * The open and finished process-type lookups share this signature but use separate types, one
     * per switch.
     */
    @FunctionalInterface
    interface ActivitiesProcessDefIdsProvider {
        /**
         * Bound to the open-state process-definition-id queries in getProcessTypesForActivities.
         */
        List<String> getProcessDefIds(String userName);
    }

    /**
     * Bound to the finished-state process-definition-id queries in
     * getProcessTypesForFinishedActivities.
     */
    @FunctionalInterface
    interface FinishedActivitiesProcessDefIdsProvider {
        List<String> getProcessDefIds(String userName);
    }

}
