/*
 * Evaluates a stored user search view for the user bound to the current UserContext and returns
 * its columns and one page of rows. Every public entry point goes through executeViewEvaluation.
 * It checks the active context, loads the view and checks ownership or sharing, then builds a
 * SearchContext from the static form elements plus the view's stored criteria. After that it
 * applies caller overrides, derives the visible columns and runs one of two process searchers. The
 * searcher fills a count query whose size becomes the total, and rows pass through distinction
 * before being mapped against the column map. On request, the page's activities are cached per
 * HTTP session.
 */
package com.valdador.pwfl.workflow.view;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.SearchMode;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.Authorization;
import com.talrarex.util.CoreTools;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.core.type.ArrayType;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.translation.LocalizedString;
import com.valdador.pwfl.translation.Translators;
import com.valdador.pwfl.util.CollatorInstance;
import com.valdador.pwfl.web.support.distinction.DistinctionUtil;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivity;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivityCache;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialViewFilters;
import com.valdador.pwfl.workflow.variable.VariableTypeResolver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * Registered as a Spring bean under the name viewEvaluator and exported to the plugin framework as
 * ViewEvaluator. Its only fields are injected collaborators, so evaluations share no state between
 * calls.
 */
@Service("viewEvaluator")
@Provides({ViewEvaluator.class})
public class ViewEvaluatorImpl implements ViewEvaluator, ExtendedViewEvaluator {

    private static final Logger log = LoggerFactory.getLogger(ViewEvaluatorImpl.class);

    // Used only by hasRights, to load the calling user together with its groups.
    @Autowired
    private UserService userService;
    
    // Used by resolveType to guess the type of a process data field.
    @Autowired
    private VariableTypeResolver variableTypeResolver;

    // Receives the per-session activity lists built in cacheSequential.
    @Autowired
    private SequentialActivityCache sequentialActivityCache;


    // Default overload: sequential caching is on and no criteria are overridden.
    @Transactional
    public ViewResult evaluate(Long viewId, int start, int limit, Sorter sorter) {
        return evaluate(viewId, start, limit, sorter, true);
    }

    // The empty list means every stored criterion is used as saved.
    @Transactional
    public ViewResult evaluate(Long viewId, int start, int limit, Sorter sorter, Boolean cacheSequential) {
        return evaluate(viewId, start, limit, sorter, new LinkedList<>(), cacheSequential);
    }

    // Passes onlyCount as false, so overrides are applied and both columns and rows are built.
    @Override
    @Transactional
    public ViewResult evaluate(Long viewId, int start, int limit, Sorter sorter, List<AdvanceVariableForm> overrideVariables, Boolean cacheSequential) {
        return executeViewEvaluation(viewId, start, limit, sorter, overrideVariables, cacheSequential, false);
    }

    // Returns a failed result instead of throwing, so the caller can show the localized message.
    // The columns are empty, the count is 0, and the message receives the user name and the
    // process definition id as arguments.
    private ViewResult noRightResult(String userName, String processDefId) {
        LocalizedString message = new LocalizedString("brak_uprawnien_do_procesu_w_widoku",
                Translators.get(this.getClass()), new Object[]{userName, processDefId});
        return ViewResult.builder()
                .columns(new ArrayList<>())
                .rows(new CountedResult<>(0L, new ArrayList<>()))
                .failure(true)
                .failureMessage(message)
                .build();
    }

    // Count-only path: start and limit are 0, the sorter is empty, there are no overrides and no
    // caching. The returned columns list is empty, so the result is useful only for its total.
    @Transactional
    public ViewResult evaluateSize(Long viewId) {
        return executeViewEvaluation(viewId, 0, 0, new Sorter(), new ArrayList<>(), false, true);
    }

    private ViewResult executeViewEvaluation(Long viewId, int start, int limit, Sorter sorter,
            List<AdvanceVariableForm> overrideVariables, Boolean cacheSequential, boolean onlyCount) {
        ensureUserContext();
        UserSearchViewTable view = ensureViewExists(viewId);
        String userName = UserContext.current().getUser().getUserName();
        // Throws for a user who neither owns the view nor has it shared directly or through a
        // group.
        ensureRights(view, userName);

        SearchContext searchContext = getSearchForm(viewId);
        String processDefId = searchContext.getProcessDefId();
        // The per-process access check applies only when the caller owns the view, matched
        // case-insensitively. Users who reach the view through a share skip it here, and the same
        // flag is handed to the searcher.
        boolean checkProcessesRight = (view == null || userName.equalsIgnoreCase(view.getUserName()));

        if (checkProcessesRight && !Authorization.hasAccessToProcess(userName, processDefId)) {
            return noRightResult(userName, processDefId);
        }

        Map<String, ViewResultColumn> columnsDefinition;
        // In count-only mode, overrides and column building are skipped because only the total is
        // needed; the empty map also gives row mapping no columns.
        if (!onlyCount) {
            overrideVariables(searchContext, overrideVariables);
            columnsDefinition = buildColumnsDefinition(searchContext);
        } else {
            columnsDefinition = new LinkedHashMap<>();
        }
        // Criteria keep the search form order: static elements first, then process variables
        // sorted by their display name.
        CountedResult<ViewResultRow> data = getData(view, searchContext.getCriteria().toArray(new AdvanceVariableForm[]{}),
                userName, start, limit,
                resolveOrderType(sorter), resolveSortProperty(sorter), columnsDefinition, onlyCount, checkProcessesRight);
        // Runs after the data is fetched and reuses the same start, limit and sorter, so the
        // cached entry matches the page just returned.
        if (cacheSequential) {
            cacheSequential(viewId, start, limit, sorter, data);
        }
        return ViewResult.builder()
                .columns(new ArrayList<>(columnsDefinition.values()))
                .rows(data)
                .build();
    }

    // Replaces each stored criterion whose name equals an override's name with the override object
    // itself, keeping its position in the list. Null overrides and overrides with no matching name
    // are ignored. If two overrides share a name, the later one replaces the earlier, because the
    // second lookup finds the first replacement.
    private void overrideVariables(SearchContext searchContext, List<AdvanceVariableForm> variablesToOverride) {
        List<AdvanceVariableForm> criteria = searchContext.criteria;

        variablesToOverride.stream()
                .filter(Objects::nonNull)
                .forEach(variable -> criteria.stream().filter(item -> StringUtils.equals(item.getName(), variable.getName()))
                        .findFirst()
                        .ifPresent(matchingVariable -> {
                            int matchingIndex = criteria.indexOf(matchingVariable);
                            criteria.set(matchingIndex, variable);
                        })
                );
    }

    // Caches only when every row has a process id, an activity id and an activity definition id.
    // One incomplete row aborts caching for the whole page.
    private void cacheSequential(Long viewId, int start, int limit, Sorter sorter, CountedResult<ViewResultRow> data) {
        try {
            List<ViewResultRow> results = data.getData();
            boolean notOnlyActivities = results.stream()
                    .anyMatch(row -> StringUtils.isEmpty(row.getActivityDefId()) || StringUtils.isEmpty(row.getActivityId()) || StringUtils.isEmpty(row.getProcessId()));
            if (notOnlyActivities) {
                return;
            }

            // currentRequestAttributes throws IllegalStateException when no request is bound to
            // the thread. The catch below turns this into a debug log, so evaluation outside a web
            // request still returns its result.
            String sessionId = RequestContextHolder.currentRequestAttributes().getSessionId();
            // The filters carry the sorter with an empty criteria array.
            SequentialViewFilters filters = new SequentialViewFilters(sorter, new AdvanceVariableForm[]{});

            List<SequentialActivity> activities = results.stream()
                    .map(item -> {
                        // A row that still offers an OpenActivity action is cached as not
                        // accepted; a row without that action is cached as accepted.
                        boolean isOpen = item.getActions().stream()
                                .anyMatch(viewResultAction -> viewResultAction.getType() == ViewResultAction.ViewResultActionType.OpenActivity);
                        SequentialActivity activity = new SequentialActivity(item.getProcessId(), item.getActivityId());
                        activity.setAccepted(!isOpen);
                        return activity;
                    }).collect(Collectors.toList());

            sequentialActivityCache.cache(sessionId, viewId, start, limit, filters, activities);
        } catch (IllegalStateException ex) {
            log.debug("No session bound to this thread");
        }
    }

    private void ensureUserContext() {
        if (!UserContext.isActive()) {
            throw new ViewEvaluatorException("Cannot evaluate view without active UserContext. It must be specified which user executes view. Use UserContext#activate to specify the user before evaluates view.");
        }
    }

    // A null id and an unknown id both throw ViewEvaluatorException; the id is passed to the
    // lookup as a string.
    private UserSearchViewTable ensureViewExists(Long viewId) {
        if (viewId == null) {
            throw new ViewEvaluatorException("ViewId is null.");
        }

        UserSearchViewTable userSearchViewTable = CoreTools.getUserSearchView(String.valueOf(viewId));

        if (userSearchViewTable == null) {
            throw new ViewEvaluatorException("View with id [" + viewId + "] does not exist.");
        }

        return userSearchViewTable;
    }

    private void ensureRights(UserSearchViewTable view, String userName) {
        if (!hasRights(view, userName)) {
            throw new ViewEvaluatorException("User [" + userName + "] does not have rights to view with id [" + view.getId() + "]");
        }
    }

    // Grants access to the owner by exact, case-sensitive name, unlike the case-insensitive owner
    // test in executeViewEvaluation. Access also follows from a share made to the user name (flag
    // false) or to any of the user's group names (flag true). Any exception during the check is
    // logged and treated as no rights.
    private boolean hasRights(UserSearchViewTable view, String userName) {
        User user = userService.getUser(userName, "groups");

        try {
            if (user.getUserName().equals(view.getUserName())) {
                return true;
            }

            if (CoreTools.isSearchViewShareExists(String.valueOf(view.getId()), userName, false)) {
                return true;
            }

            for (UserGroup group : user.getGroups()) {
                if (CoreTools.isSearchViewShareExists(String.valueOf(view.getId()), group.getName(), true)) {
                    return true;
                }
            }
        } catch (Exception e) {
            log.error("Could not check user [{}] rights to view [{}]", userName, view.getId(), e);
        }

        return false;
    }

    // Starts with every static element in ViewStaticForm order, each filled from the view's stored
    // entry of the same id. Each consumed entry is removed from viewForm, so only non-static
    // entries remain for the process-variable step.
    private SearchContext getSearchForm(Long viewId) {
        SearchContext searchContext = new SearchContext();

        Map<String, AdvanceVariableForm> searchForm = new LinkedHashMap<>();
        Map<String, AdvanceSearchVariableTable> viewForm = getViewForm(viewId);

        ViewStaticForm.getElements().forEach((id, predefined) ->
                addFormElement(searchForm, id, predefined.getName().get(), viewForm.remove(id), searchContext));

        // procDefId is always one of the static elements, so the lookup finds an entry. Its value
        // is null when the view stored no procDefId, and then the process step is skipped.
        String processDefId = searchForm.get("procDefId").getValue();
        if (StringUtils.isNotBlank(processDefId)) {
            org.enhydra.shark.xpdl.elements.Package pack = XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(processDefId);

            if (pack != null) {
                WorkflowProcess wp = pack.getWorkflowProcess(processDefId);
                searchContext.setProcessDefId(processDefId);
                searchContext.setPack(pack);

                I18Nxpdl translator = new I18Nxpdl(LocaleContextHolder.getLocale());

                Map<String, AdvanceVariableForm> variablesForm = new LinkedHashMap<>();
                viewForm.forEach((id, variable) -> {
                    // Remaining entries flagged extra, or not declared as data fields of this
                    // process, are dropped.
                    if (!variable.isExtra() && wp.getDataField(id) != null) {
                        String variableName = translator.getString(variableNameKey(id, processDefId, pack.getId()));
                        addFormElement(variablesForm, id, variableName, variable, searchContext);
                    }
                });

                // Orders variables by translated label using the collator, for example labels
                // Amount, date and Zone in that order regardless of case. The merge function
                // cannot fire, because the names come from map keys.
                Map<String, AdvanceVariableForm> variables = variablesForm.values().stream()
                        .sorted(Comparator.comparing(AdvanceVariableForm::getViewname, CollatorInstance.get()))
                        .collect(Collectors.toMap(
                                AdvanceVariableForm::getName,
                                Function.identity(),
                                (oldValue, newValue) -> newValue,
                                LinkedHashMap::new
                        ));

                // Added after the static elements. Static ids were already removed from viewForm,
                // so no variable overwrites a static element.
                searchForm.putAll(variables);
            }
        }

        // Without a resolvable package, the criteria list holds only the static elements.
        searchContext.setCriteria(new ArrayList<>(searchForm.values()));

        return searchContext;
    }

    // Keys stored variables by name in load order; when a name repeats, the later entry wins.
    private Map<String, AdvanceSearchVariableTable> getViewForm(Long viewId) {
        return CoreTools.getAllAdvanceSearchVariableInView(String.valueOf(viewId)).stream()
                .collect(Collectors.toMap(
                        AdvanceSearchVariableTable::getName,
                        Function.identity(),
                        (oldValue, newValue) -> newValue,
                        LinkedHashMap::new
                ));
    }

    // Always adds an element with an id and a display name. Value, position, active flag, sort
    // type, upper-case flag and search mode are copied only when a stored entry exists. Without
    // one, active stays unset and the element never becomes a column.
    private void addFormElement(Map<String, AdvanceVariableForm> searchForm,
                                String id,
                                String name,
                                AdvanceSearchVariableTable element,
                                SearchContext searchContext) {
        AdvanceVariableForm searchElement = new AdvanceVariableForm();
        searchElement.setName(id);
        searchElement.setViewname(name);

        if (element != null) {
            searchElement.setValue(element.getValue());
            String value2 = element.getValue2();
            searchElement.setValue2(value2);
            searchElement.setPosition(element.getPosition());
            searchElement.setActive(element.getActive());
            searchElement.setSortType(element.getSortType());
            searchElement.setUpperCase(element.getUppercase());

            // Passing true keeps array types whole instead of unwrapping their element type.
            Type<?> type = resolveType(id, searchContext, true);
            SearchMode searchMode = element.getSearchMode();

            // Without a stored mode, INTEGER and FLOAT default to RANGE. Other types get RANGE
            // when value2 is non-blank, otherwise SINGLE. For example, a STRING criterion with
            // only a first value gets SINGLE.
            if (searchMode == null && (type.equals(Types.INTEGER) || type.equals(Types.FLOAT))) {
                searchElement.setSearchMode(SearchMode.RANGE.name());
            } else if (searchMode == null && StringUtils.isNotBlank(value2)) {
                searchElement.setSearchMode(SearchMode.RANGE.name());
            } else if (searchMode == null) {
                searchElement.setSearchMode(SearchMode.SINGLE.name());

            } else {
                searchElement.setSearchMode(searchMode.name());
            }
        }
        searchForm.put(id, searchElement);
    }

    // Builds the translation key from the package id, the process id and the data field id.
    private String variableNameKey(String id, String processDefId, String packageId) {
        return XpdlKey.forPackage(packageId)
                .forProcess(processDefId)
                .forDataField(id)
                .getKey();
    }

    // 0 - no sorting, 1 - descending, 2 - ascending
    private int resolveOrderType(Sorter sorter) {
        // A blank property gives 0 whatever the direction; a null direction counts as ascending.
        if (sorter == null || StringUtils.isBlank(sorter.getProperty())) {
            return 0;
        } else if (sorter.getDirection() == null) {
            return 2;
        }
        // Every direction except DESC maps to ascending.
        switch (sorter.getDirection()) {
            case DESC:
                return 1;
            default:
                return 2;
        }
    }

    // Returns an empty string exactly when resolveOrderType returns 0.
    private String resolveSortProperty(Sorter sorter) {
        if (sorter == null || StringUtils.isBlank(sorter.getProperty())) {
            return "";
        } else {
            return sorter.getProperty();
        }
    }

    // The ADVANCED_SEARCH system property selects the searcher, and both receive the same
    // arguments. The searcher may add a count query; the first one is executed for the total, and
    // if none was added the total stays 0.
    private CountedResult<ViewResultRow> getData(UserSearchViewTable view, AdvanceVariableForm[] searchCriteria, String userId, Integer start, Integer limit,
                                                 int orderType, String orderProperty, Map<String, ViewResultColumn> columnsDefinition, boolean onlyCount, boolean checkProcessesRight) {
        long total = 0;
        Vector<String> countQuery = new Vector<>();
        List<AdvanceSearchResult> result;
        Boolean advancedSearch = SystemProperties.getBoolean(DefinedSystemParameter.ADVANCED_SEARCH);

        if (!advancedSearch) {
            result = AdvanceProcessSearcher.search(searchCriteria,
                    userId, limit, start,
                    orderType, orderProperty,
                    countQuery, checkProcessesRight, false,
                    onlyCount, false, true, view.getId());
        } else {
            result = AdvanceProcessSearcherContractorsFeature.search(searchCriteria,
                    userId, limit, start,
                    orderType, orderProperty,
                    countQuery, checkProcessesRight, false,
                    onlyCount, false, true,
                    view.getId());
        }

        if (!countQuery.isEmpty()) {
            total = CoreTools.getSizeAdavanceProcessSearch(countQuery.get(0));
        }

        // An empty or null result returns the total with no rows and skips distinction.
        if (CollectionUtils.isEmpty(result)) {
            return new CountedResult<>(total, new ArrayList<>());
        }
        // Distinction runs on the raw results before mapping. A failure is only logged, and the
        // rows are returned without it.
        distinguishResult(result, view.getId());

        // Each row is projected through the column map, which is empty in count-only mode.
        List<ViewResultRow> data = result.stream()
                .map(row -> row.toViewResultRow(columnsDefinition))
                .collect(Collectors.toList());

        return new CountedResult<>(total, data);
    }

    private void distinguishResult(List<AdvanceSearchResult> results, Long viewId) {
        try {
            DistinctionUtil.distinguishValues(results, String.valueOf(viewId));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    // Only criteria whose active flag is "on" become columns, ordered by numeric position. Missing
    // or non-numeric positions sort last, and the stable sort keeps form order among ties. For
    // example, positions "2", "0" and null give the order 0, 2, null. Column types come from
    // resolveType with arrays unwrapped.
    private Map<String, ViewResultColumn> buildColumnsDefinition(SearchContext searchContext) {
        return searchContext.getCriteria().stream()
                .filter(criteria -> "on".equals(criteria.getActive()))
                .sorted(Comparator.comparing(criteria -> this.resolvePosition(criteria.getPosition())))
                .collect(Collectors.toMap(
                        AdvanceVariableForm::getName,
                        criteria -> ViewResultColumn.builder()
                                .id(criteria.getName())
                                .name(criteria.getViewname())
                                .type(resolveType(criteria.getName(), searchContext, false))
                                .build(),
                        (oldValue, newValue) -> newValue,
                        LinkedHashMap::new
                ));
    }

    // parseInt throws for null as well as for non-numeric text; both map to Integer.MAX_VALUE.
    private Integer resolvePosition(String position) {
        try {
            return Integer.parseInt(position);
        } catch (Exception e) {
            return Integer.MAX_VALUE;
        }
    }

    // Static ids return their fixed type. For a process search, a data field returns its guessed
    // type, reduced to the element type for arrays unless the call resolves a search mode.
    // Everything else falls back to STRING.
    private Type<?> resolveType(String elementId, SearchContext searchContext, boolean isSearchModeResolveType) {
        ViewFormElement staticElement = ViewStaticForm.getElements().get(elementId);
        if (staticElement != null) {
            return staticElement.getType();
        }

        if (searchContext.isProcessSearch()) {
            WorkflowProcess wp = searchContext.getWorkflowProcess();
            if (wp != null) {
                DataField variable = wp.getDataField(elementId);
                if (variable != null) {
                    Type<?> type = variableTypeResolver.guessType(variable);
                    if (Types.isArray(type) && !isSearchModeResolveType) {
                        type = ((ArrayType) type).getElementType();
                    }
                    return type;
                }
            }
        }

        return Types.STRING;
    }


    // Per-evaluation state. The process id and package are set only when the package is found, and
    // criteria is set at the end of getSearchForm and then edited in place by overrideVariables.
    // Lombok's @Data generates the accessors.
    @Data
    class SearchContext {
        private String processDefId;
        private org.enhydra.shark.xpdl.elements.Package pack;
        private List<AdvanceVariableForm> criteria;

        private boolean isProcessSearch() {
            return StringUtils.isNotBlank(processDefId) && pack != null;
        }

        /**
         * Returns null unless the process id is non-blank and the package is set.
         */
        public WorkflowProcess getWorkflowProcess() {
            if (!isProcessSearch()) {
                return null;
            }
            return pack.getWorkflowProcess(processDefId);
        }


    }
}
