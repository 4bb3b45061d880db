/*
 * Serves the advanced process and activity search over HTTP: result pages for a cached search form
 * or for a view, the column and flag setup the result grid needs, file exports, and group
 * operations (abort, delete, suspend, resume, accept) on found items. The page, context,
 * export-download and caching endpoints look up their search form in SearchFormCache by searchId,
 * so a form must already be cached under that id. Result pages pass through an in-memory
 * prefetching cache filled four pages per search. Exports either rerun the search or use rows
 * posted beforehand and parked under a UUID. "All found" group operations act on the ids that
 * cacheFoundProcesses stores in SearchResultMetaCache, and they write audit entries marking
 * success or failure.
 */
package com.valdador.pwfl.web.controller.api.workflow.search;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableMap;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.valdador.plugin.framework.web.WebFragmentsManager;
import com.valdador.plugin.framework.web.support.MenuItem;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.builder.ManualAuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportColumnBuilder;
import com.valdador.pwfl.export.model.ExportModel;
import com.valdador.pwfl.export.service.ExportService;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.search.AdvanceProcessSearchHelper;
import com.valdador.pwfl.search.AdvanceProcessSearchService;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.results.AdvanceProcessSearchResultConverter;
import com.valdador.pwfl.search.results.AdvanceProcessSearchResults;
import com.valdador.pwfl.search.results.AdvanceProcessSearchResultsRow;
import com.valdador.pwfl.util.Exceptions;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.view.ViewService;
import com.valdador.pwfl.view.dto.ViewDto;
import com.valdador.pwfl.view.exception.NoPermissionToProcessException;
import com.valdador.pwfl.view.exception.ViewDoesNotExistException;
import com.valdador.pwfl.web.controller.api.workflow.search.cache.SearchResultMeta;
import com.valdador.pwfl.web.controller.api.workflow.search.cache.SearchResultMetaCache;
import com.valdador.pwfl.web.controller.api.workflow.search.cache.exception.SearchCriteriaNotCachedException;
import com.valdador.pwfl.web.dto.workflow.search.AdvanceSearchResultColumnDto;
import com.valdador.pwfl.web.dto.workflow.search.AdvanceSearchResultContext;
import com.valdador.pwfl.web.dto.workflow.search.ExportDtoToSearchResultsRowMapper;
import com.valdador.pwfl.web.dto.workflow.search.ExtrasSearchModelToExtrasMapper;
import com.valdador.pwfl.web.dto.workflow.search.SearchModelToColumnMapper;
import com.valdador.pwfl.web.dto.workflow.search.SearchResultsRowExportDto;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.support.ajax.ResponseMessageLevel;
import com.valdador.pwfl.web.support.ajax.RestResponse;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.web.support.form.cache.MissingSearchCriteriaException;
import com.valdador.pwfl.web.support.form.cache.SearchFormCache;
import com.valdador.pwfl.web.ui.section.SectionHolder;
import com.valdador.pwfl.web.util.SessionUtils;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivityCache;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivityProvider;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialCacheSourceType;
import com.valdador.pwfl.workflow.activity.sequential.cache.view.SequentialActivityViewMapper;
import com.valdador.pwfl.workflow.activity.sequential.cache.view.SequentialCacheKeyViewId;
import com.valdador.pwfl.workflow.form.exception.AcceptanceException;
import com.valdador.pwfl.workflow.search.ActivitySearchQuery;
import com.valdador.pwfl.workflow.search.ProcessSearchQuery;
import com.valdador.pwfl.workflow.search.SearchQuery;
import com.valdador.pwfl.workflow.search.SearchResultActionSection;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.naming.NoPermissionException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.Value;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.SpreadsheetVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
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
@RequestMapping("search/advance")
public class AdvanceProcessSearchController {

    private static final Logger log = LoggerFactory.getLogger(AdvanceProcessSearchController.class);

    @Autowired
    private SearchFormCache searchFormCache;
    @Autowired
    private SearchModelToColumnMapper searchModelToColumnMapper;
    @Autowired
    private AdvanceProcessSearchService advanceProcessSearchService;
    @Autowired
    private ViewService viewService;
    @Autowired
    private ExportService exportService;
    @Autowired
    private AdvanceProcessSearchHelper advanceProcessSearchHelper;
    @Autowired
    private SequentialActivityCache sequentialActivityCache;
    @Autowired
    private MessageHelperBean messageHelper;
    @Autowired
    private WebFragmentsManager webFragmentsManager;
    @Autowired
    private SectionHolder sectionHolder;
    @Autowired
    private AdvanceProcessSearchResultConverter advanceProcessSearchResultConverter;
    @Autowired
    private SearchResultMetaCache searchResultMetaCache;
    @Autowired
    private AdvanceProcessSearchGroupOperationsHelper advanceProcessSearchGroupOperationsHelper;
    @Autowired
    private ExtrasSearchModelToExtrasMapper extrasSearchModelToExtrasMapper;
    @Autowired
    private ExportDtoToSearchResultsRowMapper exportDtoToSearchResultsRowMapper;
    @Autowired
    private SequentialActivityViewMapper sequentialActivityViewMapper;

    /**
     * Holds rows posted for export until the matching download request reads them. Each entry sits
     * under a random UUID that is handed back in the redirect URI, and getCachedResults removes it
     * on its first read. A ConcurrentHashMap is used because requests arrive on many threads at
     * once.
     */
    private Map<UUID, List<AdvanceProcessSearchResultsRow>> exportCache = new ConcurrentHashMap<>();
    
    /**
     * Holds pages prefetched by getResultsFromCache. With both expiry rules an entry goes 10
     * seconds after its last read or write, and never lives past 5 minutes after it was written.
     * For example, a page written at 0s and read every 5s still expires at 5 minutes. Keys carry
     * the source, page size, page index and sort.
     */
    private final Cache<PrefetchingPageKey, CountedResult<AdvanceSearchResult>> prefetchingCache = CacheBuilder
            .newBuilder()
            .expireAfterWrite(5, TimeUnit.MINUTES)
            .expireAfterAccess(10, TimeUnit.SECONDS)
            .build();

    /**
     * Returns the grid setup for a cached search. It holds the columns mapped from the form, the
     * extras, the activity-search flag, whether the logged user may run admin actions on the
     * results, the captcha flag from system properties and the group acceptance settings. viewId
     * is optional and goes only to the helpers that take it. A missing form raises
     * MissingSearchCriteriaException, which handleBadRequest answers with 400.
     */
    @ResponseBody
    @RequestMapping(value = "{searchId}/context", method = RequestMethod.GET)
    public AdvanceSearchResultContext getAdvanceSearchResultsContext(
            @PathVariable String searchId,
            @RequestParam(required = false) Long viewId
    ) throws MissingSearchCriteriaException {
        final SearchFormModelDto searchForm = searchFormCache.getSearchFormFromCache(searchId)
                .orElseThrow(() -> new MissingSearchCriteriaException(
                        messageHelper.getMessage("Niepoprawne_kryteria_wyszukiwania")));
        String userName = SessionUtils.getLoggedUserName();
        List<AdvanceSearchResultColumnDto> advanceSearchResultColumnDto = searchModelToColumnMapper.map(searchForm);
        return AdvanceSearchResultContext.builder()
                .advanceSearchResultColumns(advanceSearchResultColumnDto)
                .advanceProcessSearchExtras(extrasSearchModelToExtrasMapper.map(searchForm.getExtrasSearchModel()))
                .isActivitySearch(advanceProcessSearchHelper.isActivitySearch(searchForm))
                .isAdminMode(advanceProcessSearchHelper.canExecuteAdminActionsOnResults(searchForm, userName))
                .isCaptchaConfirmation(SystemProperties.getBoolean(DefinedSystemParameter.ADDITIONAL_CAPTCHA_CONFIRMATION))
                .showSearchResultOnResult(advanceProcessSearchHelper.getShowSearchResultOnResult(viewId))
                .groupAcceptanceContext(advanceProcessSearchGroupOperationsHelper
                        .getGroupAcceptanceContextDto(searchForm, viewId))
                .build();
    }

    /**
     * Returns one page of a cached search. start is the first row offset and limit the page size,
     * and the page index is start / limit, so start 30 with limit 10 is page 3. A hit in the
     * prefetching cache skips the search. A miss runs one search for four pages' worth and lets
     * getResultsFromCache keep the later pages. With appendWizards set, the response also carries
     * the result menu built by generateMenu.
     */
    @ResponseBody
    @RequestMapping(value = "{searchId}", method = RequestMethod.GET)
    public AdvanceProcessSearchResults getAdvanceSearchResult(HttpServletRequest request,
                                                              @PathVariable String searchId,
                                                              @RequestParam(required = false) Integer start,
                                                              @RequestParam(required = false) Integer limit,
                                                              @RequestParam(required = false) String sortBy,
                                                              @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection,
                                                              @RequestParam(required = false,  defaultValue = "false") boolean appendWizards
    ) throws IOException {
        String userName = SessionUtils.getLoggedUserName();
        SearchFormModelDto searchFormModel = searchFormCache.getSearchFormFromCache(searchId)
                .orElseThrow(() -> new MissingSearchCriteriaException(
                        messageHelper.getMessage("Niepoprawne_kryteria_wyszukiwania")));

        final boolean isActivitySearch = advanceProcessSearchHelper.isActivitySearch(searchFormModel);
        // The key id includes the page size, so the same search read with limit 10 and with limit
        // 25 keeps separate pages. For search "abc" and limit 10 it is "abc/search/10". The
        // "/search/" part keeps these keys apart from view keys, which use "/view/<viewId>/".
        final String prefetchingKeyId = searchId + "/search/" + limit;
        // Drops this id's pages stored under a different sort column or direction. Because the key
        // carries the sort, those pages could no longer be hit by this request, and removing them
        // here frees them now instead of at expiry.
        invalidateOnSortingChange(prefetchingKeyId, sortBy, sortDirection);
        final int page = start / limit;
        PrefetchingPageKey prefetchingPageKey = new PrefetchingPageKey(prefetchingKeyId, page, sortBy, sortDirection);
        CountedResult<AdvanceSearchResult> searchResults = prefetchingCache.getIfPresent(prefetchingPageKey);
        if (searchResults == null) {
            // fetch four pages at once; the following pages go to the prefetching cache
            CountedResult<AdvanceSearchResult> extendedSearchResults = advanceProcessSearchService
                    .search(searchFormModel, userName, start, limit * 4, sortBy, sortDirection, false);
            // The search began at start, so the first slice of the extended result is the
            // requested page. With start 0 and limit 10, rows 0-9 are returned, and rows 10-19,
            // 20-29 and 30-39 are cached as pages 1, 2 and 3.
            searchResults = this.getResultsFromCache(prefetchingKeyId, start, limit, sortBy, sortDirection, extendedSearchResults);
        }

        final AdvanceProcessSearchResults searchResultsDto = advanceProcessSearchResultConverter
                .convert(searchResults);

        // Every plain search page clears the sequential activity entries of the current session,
        // while the view endpoint below fills them. getSession(false) reads the existing session
        // without creating one.
        sequentialActivityCache.invalidate(request.getSession(false).getId());

        // The menu needs the raw search variables as well as the form. They are read from the same
        // searchId, and a missing entry fails with MissingSearchCriteriaException. The long total
        // is cast to int for the menu's result count.
        if(appendWizards) {
            final AdvanceVariableForm[] searchVariables = searchFormCache.getSearchVariablesFromCache(searchId)
                    .orElseThrow(() -> new MissingSearchCriteriaException(
                            messageHelper.getMessage("Niepoprawne_kryteria_wyszukiwania")));
            final int resultCount = (int) searchResults.getTotal();
            final List<MenuItem> menuItems = generateMenu(userName, null, searchVariables, resultCount, isActivitySearch, searchId, sortBy, sortDirection);

            searchResultsDto.setMenuItems(menuItems);
        }

        return searchResultsDto;
    }

    /**
     * Scans every key in the prefetching cache and removes those with the given id whose sort
     * column or direction differs from the current one. ObjectUtils.notEqual treats two nulls as
     * equal, so an unsorted request keeps unsorted pages. For example, after pages cached for
     * sortBy "name" ASC, a request with "name" DESC removes all of them, while another "name" ASC
     * request keeps them.
     */
    private void invalidateOnSortingChange(String searchId, String sortBy, SortDirection sortDirection) {
        List<PrefetchingPageKey> existingKeys = prefetchingCache.asMap()
                .keySet().stream()
                .filter(pageKey -> pageKey.getSearchId().equals(searchId) &&
                        (ObjectUtils.notEqual(pageKey.getSortBy(), sortBy) ||
                        ObjectUtils.notEqual(pageKey.getSortDirection(), sortDirection))
                ).collect(Collectors.toList());
        
        if(!existingKeys.isEmpty()) {
            prefetchingCache.invalidateAll(existingKeys);
        }
    }

    /**
     * Uses the same paging and prefetching as getAdvanceSearchResult, but searches within a view
     * through searchView. The declared view and permission exceptions are answered with 400 and
     * 403 by the handlers below. The mapping sets no HTTP method, so any method reaches it. When
     * the page has rows, the page is also registered in the sequential activity cache for this
     * session and view.
     */
    @ResponseBody
    @RequestMapping("{searchId}/view/{viewId}")
    public AdvanceProcessSearchResults getAdvanceSearchResultFromView(HttpServletRequest request,
                                                                      @PathVariable String searchId,
                                                                      @PathVariable Long viewId,
                                                                      @RequestParam(required = false) Integer start,
                                                                      @RequestParam(required = false) Integer limit,
                                                                      @RequestParam(required = false) String sortBy,
                                                                      @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection,
                                                                      @RequestParam(required = false, defaultValue = "false") boolean appendWizards)
            throws NoPermissionToProcessException, NoPermissionException, ViewDoesNotExistException, IOException {

        String userName = SessionUtils.getLoggedUserName();
        SearchFormModelDto searchFormModel = searchFormCache.getSearchFormFromCache(searchId)
                .orElseThrow(() -> new MissingSearchCriteriaException(
                        messageHelper.getMessage("Niepoprawne_kryteria_wyszukiwania")));
        
        // Example: search "abc", view 5 and limit 10 give "abc/view/5/10", so pages of different
        // views never mix.
        final String prefetchingKeyId = searchId + "/view/" + viewId + "/" + limit;
        invalidateOnSortingChange(prefetchingKeyId, sortBy, sortDirection);
        final int page = start / limit;
        final PrefetchingPageKey prefetchingPageKey = new PrefetchingPageKey(prefetchingKeyId, page, sortBy, sortDirection);
        CountedResult<AdvanceSearchResult> searchResults = prefetchingCache.getIfPresent(prefetchingPageKey);
        // Four pages are fetched at once, as in the plain search. The search and view endpoints
        // share one cache, whose keys also carry the source, the view id and the page size.
        if (searchResults == null) {
            CountedResult<AdvanceSearchResult> extendedSearchResults = advanceProcessSearchService
                    .searchView(searchFormModel, viewId, userName, start, limit * 4, sortBy, sortDirection, false);
            searchResults = this.getResultsFromCache(prefetchingKeyId, start, limit, sortBy, sortDirection, extendedSearchResults);
        }

        AdvanceProcessSearchResults searchResultDto = advanceProcessSearchResultConverter.convert(searchResults);

        // Registers the current page in the sequential activity cache under the session id and
        // view id, together with a provider for other ranges. The provider reruns searchView with
        // the same form, user and sort for the begin and end values it is given. Empty pages skip
        // this. Long.parseLong(viewId.toString()) yields the same number as viewId.
        if(!searchResultDto.getData().isEmpty()) {
            final SequentialCacheKeyViewId sequentialCacheKeyViewId =
                    new SequentialCacheKeyViewId(request.getSession(false).getId(), Long.parseLong(viewId.toString()));
            SequentialActivityProvider sequentialActivityProvider = (begin, end) -> sequentialActivityViewMapper.map(
                    Exceptions.sneakyThrows(() ->
                            advanceProcessSearchService
                                    .searchView(searchFormModel, viewId, userName, begin, end, sortBy, sortDirection, false)
                                    .getData()));
            sequentialActivityCache.cacheResults(
                    sequentialCacheKeyViewId,
                    SequentialCacheSourceType.VIEW,
                    sequentialActivityProvider,
                    start,
                    limit,
                    sequentialActivityViewMapper.map(searchResults.getData())
            );
        }

        // This works as in the plain search, except that the view id is passed to the menu as a
        // string, so the stored section records its source view.
        if(appendWizards) {
            final AdvanceVariableForm[] searchVariables = searchFormCache.getSearchVariablesFromCache(searchId)
                    .orElseThrow(() -> new MissingSearchCriteriaException(
                            messageHelper.getMessage("Niepoprawne_kryteria_wyszukiwania")));
            final int resultCount = (int) searchResults.getTotal();
            final boolean  shouldSearchActivities = advanceProcessSearchHelper.isActivitySearch(searchFormModel);
            final List<MenuItem> menuItems = generateMenu(userName, String.valueOf(viewId), searchVariables, resultCount, shouldSearchActivities, searchId, sortBy, sortDirection);

            searchResultDto.setMenuItems(menuItems);
        }

        return searchResultDto;
    }
    
    /**
     * Splits the extended results into pages; returns the requested page and caches the remaining ones.
     */
    private CountedResult<AdvanceSearchResult> getResultsFromCache(String searchId, 
            Integer start, 
            Integer limit, 
            String sortBy, 
            SortDirection sortDirection,
            CountedResult<AdvanceSearchResult> extendedSearchResults) {
        final List<AdvanceSearchResult> data = extendedSearchResults.getData();
        CountedResult<AdvanceSearchResult> searchResults = null;
        // A total of zero returns an empty page at once and caches nothing.
        if(extendedSearchResults.getTotal() == 0) {
            return new CountedResult<>(0L, new ArrayList<>());
        }
        // resultListStart is the offset into data, while i is the absolute row offset that the
        // page indexes are computed from.
        int resultListStart = 0;
        // Walks data in steps of limit. Trace for start 20, limit 10 and 25 rows returned: i=20
        // keeps rows 0-9 as the requested page, i=30 caches rows 10-19 as page 3, and i=40 caches
        // rows 20-24 as page 4. The last slice is cut at data.size(). The index i / limit matches
        // the start / limit lookup of later requests.
        for(int i = start ; i < start + data.size() ; i+=limit) {
            int sublistEndRange = resultListStart + limit > data.size() ? data.size() : resultListStart + limit;

            if(i==start) {
                searchResults = new CountedResult<>(extendedSearchResults.getTotal(), data.subList(resultListStart, sublistEndRange));
            } else {
                // Every prefetched slice carries the full total, so a page served from the cache
                // reports the same count as a fresh search. Under the List contract, subList gives
                // a view of the fetched list rather than a copy.
                final PrefetchingPageKey pageKey = new PrefetchingPageKey(searchId, i / limit, sortBy, sortDirection);
                prefetchingCache.put(pageKey, new CountedResult<>(extendedSearchResults.getTotal(), data.subList(resultListStart, sublistEndRange)));
            }
            resultListStart +=limit;
        }
        // searchResults stays null only when data is empty but the total is not, for example when
        // start lies past the last row. The caller then gets an empty page that still carries the
        // real total.
        return searchResults != null ? searchResults : new CountedResult<>(extendedSearchResults.getTotal(), new ArrayList<>());
    }

    /**
     * Builds an activity or a process query, chosen by the flag, and a SearchResultActionSection
     * holding the view id (null for plain searches), the search type, the query and the result
     * count. It stores that section in SectionHolder twice, once under searchId and once without a
     * key. It then returns the items of the "system.search.result.menu" menu whose conditions pass
     * for that section.
     */
    private List<MenuItem> generateMenu(final String user, String viewId, AdvanceVariableForm[] form, final int count, final boolean activitiesSearch, final String searchId, final String externalSortProperty, final SortDirection externalSortDirection) {
        final SearchQuery query = activitiesSearch ?
                new ActivitySearchQuery(user, form, externalSortProperty, externalSortDirection) :
                new ProcessSearchQuery(user, form, externalSortProperty, externalSortDirection);
        final SearchResultActionSection.SearchType type = activitiesSearch ? SearchResultActionSection.SearchType.ACTIVITY : SearchResultActionSection.SearchType.PROCESS;
        final SearchResultActionSection section = new SearchResultActionSection(viewId, type, query, count);

        sectionHolder.save(section, searchId);
        sectionHolder.save(section);

        return webFragmentsManager.getMenu("system.search.result.menu").applyConditions(section).getItems();
    }

    /**
     * Replaces the form cached under searchId with the posted body. Only an existing entry may be
     * replaced, so an unknown id throws before anything is written. The session's sequential
     * activity cache is then cleared, and the stored form is read back to record in the audit
     * whether it is an activity search. Any exception writes a failed audit entry and is rethrown
     * unchanged.
     */
    @ResponseBody
    @RequestMapping(value = "{searchId}", method = RequestMethod.PUT)
    public RestResult updateSearchCriteria(HttpServletRequest request,
            @PathVariable String searchId, @RequestBody String searchForm, @RequestParam(required = false) String viewId
    ) throws MissingSearchCriteriaException {

        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_SEARCH_PROCESSES_OR_ACTIVITIES);
        try {
            searchFormCache.getValueFromCache(searchId).orElseThrow(() -> new MissingSearchCriteriaException(
                    messageHelper.getMessage("Niepoprawne_kryteria_wyszukiwania")));
            searchFormCache.cacheSearchForm(request.getSession(false), searchId, searchForm);
            sequentialActivityCache.invalidate(request.getSession(false).getId());
            final SearchFormModelDto searchFormModel =
                    searchFormCache.getSearchFormFromCache(searchId).get();
            Map<String, Object> params = new HashMap<>();
            boolean isActivitySearch = advanceProcessSearchHelper.isActivitySearch(searchFormModel);
            params.put("isActivitySearch", isActivitySearch);
            if (viewId != null) {
                params.put("viewId", viewId);
            }
            auditBuilder.params(params);
            auditBuilder.buildSuccess(request);
            return new RestResult(true);
        } catch (Exception e) {
            auditBuilder.buildFailure(request);
            throw e;
        }
    }

    /**
     * First step of exporting chosen rows. The posted rows are parked in exportCache, and the
     * reply is a URI to this same path with an id parameter, which the download handler below
     * reads. searchId and extension are not used here; they stay in the URI path.
     */
    @RequestMapping(value = "{searchId}/export/{extension}", method = RequestMethod.POST)
    @ResponseBody
    public URI export(HttpServletRequest request,
                      @RequestBody List<SearchResultsRowExportDto> searchResults,
                      @PathVariable String searchId,
                      @PathVariable String extension) {
        return getRedirectUri(request, searchResults);
    }

    /**
     * Writes the export file. Without id it exports the whole search, capped one row below the
     * EXCEL2007 sheet limit of 1,048,576 rows. With id it exports the rows parked by the POST.
     * Unless arrayResultsInOneRow is set, it also reruns the full search and keeps the rows whose
     * process and activity ids match a parked row. The mapping has no method, so a POST to this
     * path goes to the POST handler and other methods come here.
     */
    @RequestMapping("{searchId}/export/{extension}")
    @ResponseBody
    public void export(HttpServletResponse response,
            @PathVariable String searchId,
            @PathVariable String extension,
                       @RequestParam(required = false) boolean arrayResultsInOneRow,
                       @RequestParam(required = false) String sortBy,
                       @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection,
                       @RequestParam(required = false) UUID id
            ) throws IOException {
        String userName = SessionUtils.getLoggedUserName();
        SearchFormModelDto searchFormModel = searchFormCache.getSearchFormFromCache(searchId)
                .orElseThrow(() -> new MissingSearchCriteriaException(
                        messageHelper.getMessage("Niepoprawne_kryteria_wyszukiwania")));

        List<AdvanceSearchResultColumnDto> searchResultsColumns = searchModelToColumnMapper.map(searchFormModel);
        List<AdvanceProcessSearchResultsRow> searchResultsDto;

        if (id == null) {
            CountedResult<AdvanceSearchResult> searchResults = advanceProcessSearchService.search(searchFormModel,
                    userName, 0, SpreadsheetVersion.EXCEL2007.getMaxRows() - 1, sortBy, sortDirection, true, arrayResultsInOneRow);
            searchResultsDto = advanceProcessSearchResultConverter.convert(searchResults).getData();
        } else {
            // The parked entry is removed as it is read, so one id serves a single download.
            List<AdvanceProcessSearchResultsRow> cachedResults = getCachedResults(null, id, searchResultsColumns);

            searchResultsDto = cachedResults;
            if (!arrayResultsInOneRow) {
                CountedResult<AdvanceSearchResult> searchResults = advanceProcessSearchService
                        .search(searchFormModel, userName, 0, SpreadsheetVersion.EXCEL2007.getMaxRows() - 1, sortBy, sortDirection, true, arrayResultsInOneRow);
                List<AdvanceProcessSearchResultsRow> allSearchResults = advanceProcessSearchResultConverter
                        .convert(searchResults).getData();

                // Rows are taken from allSearchResults and only tested against the parked list, so
                // the file keeps the search's order and row layout rather than the posted one.
                searchResultsDto = allSearchResults.stream()
                        .filter(searchResult -> cachedResults.stream()
                                .anyMatch(cachedResult -> isSearchResultInCachedResults(cachedResult, searchResult)))
                        .collect(Collectors.toList());
            }
        }
        doExport(response, extension, searchResultsColumns, searchResultsDto, messageHelper.getMessage("Wyniki_wyszukiwania"));
    }
    
    @RequestMapping(value = "{searchId}/view/{viewId}/export/{extension}", method = RequestMethod.POST)
    @ResponseBody
    public URI exportFromView(HttpServletRequest request,
                              @RequestBody List<SearchResultsRowExportDto> searchResults,
                              @PathVariable String searchId,
                              @PathVariable Long viewId,
                              @PathVariable String extension) {
        return getRedirectUri(request, searchResults);
    }

    /**
     * Offers the same two modes as export, run on a view through searchView. Rows also pass
     * through getExportResultsWithSanitizedVariables with the view id. In the rerun branch the
     * search is called with arrayResultsInOneRow fixed to false, since that branch runs only when
     * the flag is false.
     */
    @RequestMapping("{searchId}/view/{viewId}/export/{extension}")
    @ResponseBody
    public void exportFromView(HttpServletResponse response,
            @PathVariable String searchId,
            @PathVariable Long viewId,
            @PathVariable String extension,
                               @RequestParam(required = false) boolean arrayResultsInOneRow,
                               @RequestParam(required = false) String sortBy,
                               @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection,
                               @RequestParam(required = false) UUID id
            ) throws IOException, NoPermissionToProcessException, NoPermissionException, ViewDoesNotExistException {
        String userName = SessionUtils.getLoggedUserName();
        SearchFormModelDto searchFormModel = searchFormCache.getSearchFormFromCache(searchId)
                .orElseThrow(() -> new MissingSearchCriteriaException(
                        messageHelper.getMessage("Niepoprawne_kryteria_wyszukiwania")));
        List<AdvanceSearchResultColumnDto> searchResultsColumns = searchModelToColumnMapper.map(searchFormModel);
        List<AdvanceProcessSearchResultsRow> searchResultsDto;

        if(id == null) {
            CountedResult<AdvanceSearchResult> searchResults = advanceProcessSearchService.searchView(searchFormModel,
                    viewId, userName, 0, SpreadsheetVersion.EXCEL2007.getMaxRows() - 1, sortBy, sortDirection, true, arrayResultsInOneRow);
            searchResultsDto = exportDtoToSearchResultsRowMapper
                    .getExportResultsWithSanitizedVariables(
                            viewId,
                            advanceProcessSearchResultConverter.convert(searchResults).getData(), searchResultsColumns);
        } else {
            List<AdvanceProcessSearchResultsRow> cachedResults = getCachedResults(viewId, id, searchResultsColumns);

            searchResultsDto = cachedResults;
            if (!arrayResultsInOneRow) {
                CountedResult<AdvanceSearchResult> searchResults = advanceProcessSearchService.searchView(searchFormModel,
                        viewId, userName, 0, SpreadsheetVersion.EXCEL2007.getMaxRows() - 1, sortBy, sortDirection, true, false);
                List<AdvanceProcessSearchResultsRow> allSearchResults = exportDtoToSearchResultsRowMapper.getExportResultsWithSanitizedVariables(viewId,
                        advanceProcessSearchResultConverter.convert(searchResults).getData(), searchResultsColumns);

                searchResultsDto = allSearchResults.stream()
                        .filter(searchResult -> cachedResults.stream()
                                .anyMatch(cachedResult -> isSearchResultInCachedResults(cachedResult, searchResult)))
                        .collect(Collectors.toList());
            }
        }

        ViewDto view = viewService.getView(viewId);
        // The title joins a message text and the view's translated name, so a view named "Orders"
        // gives "<label>: Orders".
        String exportTitle = String.format("%s: %s", messageHelper.getMessage("Nazwa_widoku"), view.getTranslatedName());
        doExport(response, extension, searchResultsColumns, searchResultsDto, exportTitle);
    }

    /**
     * Builds one export column per result column, except the one with id "documentExtraColumn".
     * Each column reads, from every row, the first value whose column id matches, and a row
     * without such a value makes get() throw NoSuchElementException. The extension is upper-cased
     * before ExportExtension.valueOf, so lower- and upper-case spellings pick the same constant,
     * and a name with no constant throws IllegalArgumentException before any header is set.
     */
    private void doExport(HttpServletResponse response, String extension, List<AdvanceSearchResultColumnDto> searchResultsColumns,
            List<AdvanceProcessSearchResultsRow> searchResults, String exportTitle) throws IOException {
        List<ExportColumn> columns = new ArrayList<>();
        searchResultsColumns.stream()
                .filter(column -> !column.getId().equals("documentExtraColumn"))
                .forEach(column -> {
                    ExportColumn exportColumn = ExportColumnBuilder.create()
                            .name(column.getColumnHeader())
                            .data(searchResults)
                            .by(row ->
                                    row.getValues().stream().filter(value -> value.getColumnId().equals(column.getId())).findFirst().get().getValue())
                            .build();
                    columns.add(exportColumn);
                });
        ExportModel model = ExportModel.builder().title(exportTitle).columns(columns).build();

        ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());

        response.setContentType("application/octet-stream");
        // The file name comes from the enum's extension value, not from the raw path text.
        response.setHeader("Content-Disposition", String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));

        exportService.export(model, extensionEnum, response.getOutputStream());
    }

    /**
     * Draws random UUIDs until one is not already a key, maps each posted row to a result row, and
     * stores the list under that id. The URI keeps the request path and query and adds id.
     * "/a/export/xls?sortBy=x" becomes "/a/export/xls?sortBy=x&id=<uuid>", and a request without a
     * query string gets "?id=<uuid>".
     */
    private URI getRedirectUri(HttpServletRequest request, List<SearchResultsRowExportDto> searchResultsExportDto) {
        UUID id;
        do {
            id = UUID.randomUUID();
        } while (exportCache.containsKey(id));

        List<AdvanceProcessSearchResultsRow> searchResults = searchResultsExportDto.stream()
                .map(searchResult -> exportDtoToSearchResultsRowMapper.map(searchResult))
                .collect(Collectors.toList());
        exportCache.put(id, searchResults);

        String fullRequestUri = request.getQueryString() != null
                ? String.format("%s?%s&id=%s", request.getRequestURI(), request.getQueryString(), id)
                : String.format("%s?id=%s", request.getRequestURI(), id);
        return URI.create(fullRequestUri);
    }

    /**
     * Takes and removes the parked rows for id, then sanitizes their variables for the given
     * columns. viewId is null for plain searches.
     */
    private List<AdvanceProcessSearchResultsRow> getCachedResults(Long viewId, UUID id, List<AdvanceSearchResultColumnDto> columns) {
        List<AdvanceProcessSearchResultsRow> resultsToExport = exportCache.get(id);
        exportCache.remove(id);
        return exportDtoToSearchResultsRowMapper.getExportResultsWithSanitizedVariables(viewId, resultsToExport, columns);
    }

    /**
     * Prepares the "all found" group operations. It runs the search for up to
     * ELASTIC_MAX_RESULT_WINDOW rows, sorted by processId ascending, and stores the set of
     * (processId, activityId) pairs under searchId. The returned count is the search total, which
     * exceeds the number of pairs stored when more rows match than the limit allows.
     */
    @RequestMapping(value = "/cache/{searchId}", method = RequestMethod.POST)
    @ResponseBody
    public long cacheFoundProcesses(@PathVariable String searchId) {
        final SearchFormModelDto searchFormModel = searchFormCache.getSearchFormFromCache(searchId)
                .orElseThrow(() -> new MissingSearchCriteriaException(
                        messageHelper.getMessage("Niepoprawne_kryteria_wyszukiwania")));
        final String userName = SessionUtils.getLoggedUserName();

        final int limit = SystemProperties.getLong(DefinedSystemParameter.ELASTIC_MAX_RESULT_WINDOW).intValue();
        final CountedResult<AdvanceSearchResult> searchResults =
                advanceProcessSearchService.search(searchFormModel, userName, 0, limit, "processId", SortDirection.ASC, false);

        long count = searchResults.getTotal();

        final AdvanceProcessSearchResults searchResultsDto = advanceProcessSearchResultConverter.convert(searchResults);
        searchResultMetaCache.cache(searchId, searchResultsDto.getData().stream().map(row ->
                new SearchResultMeta(row.getProcessId(), row.getActivityId())).collect(Collectors.toSet()));
        return count;
    }

    /**
     * Aborts the processes stored by cacheFoundProcesses for searchId and clears that entry once
     * the audit entry is written. The audit entry is marked successful whenever abortProcesses
     * returns, and the count appears only in the message. A ServiceException logs a failure,
     * leaves the cache entry in place and is rethrown to handleServiceException. operationSource
     * is the view name, or empty when there is no view.
     */
    @RequestMapping(value = "processes/abort/{searchId}", method = RequestMethod.PATCH)
    @ResponseBody
    public RestResponse<?> abortAllFoundProcesses(@PathVariable String searchId, @RequestParam(required = false) Long viewId) {
        String userName = SessionUtils.getLoggedUserName();
        ManualAuditBuilder auditBuilder = ManualAuditBuilder.getInstance().type(AuditTypes.AUDIT_ABORT_PROCESSES).started(new Date()).username(userName);
        String operationSource = viewId != null ? viewService.getView(viewId).getName() : StringUtils.EMPTY;
        Map<String, Object> auditParams = buildProcessesOperationAuditParams(viewId, null, operationSource);

        try {
            Set<String> cachedProcesses = searchResultMetaCache.getCachedProcesses(searchId);
            auditParams.put("amount", cachedProcesses.size());
            long abortedProcessesCount = advanceProcessSearchGroupOperationsHelper.abortProcesses(cachedProcesses, userName, operationSource);
            String message = buildBulkOperationMessage(cachedProcesses.size(), abortedProcessesCount, "Liczba_anulowanych_procesow",
                    "Nie_mozna_anulowac");

            auditBuilder.params(auditParams).success(true).build().log();
            searchResultMetaCache.removeFromCache(searchId);

            return new RestResponse<>(message, ResponseMessageLevel.SUCCESS);
        } catch (ServiceException e) {
            auditBuilder.params(auditParams).success(false).build().log();
            throw e;
        }
    }

    /**
     * Aborts the ids in the body. The list goes through a HashSet, so a repeated id reaches the
     * helper once. The audit amount is the list size, set before the call.
     */
    @RequestMapping(value = "processes/abort/selected", method = RequestMethod.PATCH)
    @ResponseBody
    public RestResponse<?> abortSelectedProcesses(@RequestParam(required = false) Long viewId, @RequestBody List<String> processes) {
        String userName = SessionUtils.getLoggedUserName();
        ManualAuditBuilder auditBuilder = ManualAuditBuilder.getInstance().type(AuditTypes.AUDIT_ABORT_PROCESSES).started(new Date()).username(userName);
        String operationSource = viewId != null ? viewService.getView(viewId).getName() : StringUtils.EMPTY;
        auditBuilder.params(buildProcessesOperationAuditParams(viewId, (long) processes.size(), operationSource));

        try {
            long abortedProcessesCount = advanceProcessSearchGroupOperationsHelper.abortProcesses(new HashSet<>(processes), userName, operationSource);
            String message = buildBulkOperationMessage(processes.size(), abortedProcessesCount, "Liczba_anulowanych_procesow",
                    "Nie_mozna_anulowac");

            auditBuilder.success(true).build().log();

            return new RestResponse<>(message, ResponseMessageLevel.SUCCESS);
        } catch (ServiceException e) {
            auditBuilder.success(false).build().log();
            throw e;
        }
    }

    /**
     * Works like the abort of all found processes, but the audit entry is marked failed when the
     * deleted count differs from the number cached. For example, 8 deleted of 10 logs a failure
     * while still answering with a SUCCESS-level message that reports 8 and 2.
     */
    @RequestMapping(value = "processes/delete/{searchId}", method = RequestMethod.PATCH)
    @ResponseBody
    public RestResponse<?> deleteAllFoundProcesses(@PathVariable String searchId, @RequestParam(required = false) Long viewId) {
        String userName = SessionUtils.getLoggedUserName();
        ManualAuditBuilder auditBuilder = ManualAuditBuilder.getInstance().type(AuditTypes.AUDIT_DELETE_PROCESSES).started(new Date()).username(userName);
        String operationSource = viewId != null ? viewService.getView(viewId).getName() : StringUtils.EMPTY;
        Map<String, Object> auditParams = buildProcessesOperationAuditParams(viewId, null, operationSource);

        try {
            Set<String> cachedProcesses = searchResultMetaCache.getCachedProcesses(searchId);
            auditParams.put("amount", cachedProcesses.size());
            long deletedProcessesCount = advanceProcessSearchGroupOperationsHelper.deleteProcesses(cachedProcesses, userName, operationSource);
            String message = buildBulkOperationMessage(cachedProcesses.size(), deletedProcessesCount, "Liczba_usunietych_procesow",
                    "Nie_mozna_usunac");

            if(deletedProcessesCount != cachedProcesses.size()) {
                auditBuilder.success(false).params(auditParams).build().log();
            } else {
                auditBuilder.success(true).params(auditParams).build().log();
            }
            searchResultMetaCache.removeFromCache(searchId);

            return new RestResponse<>(message, ResponseMessageLevel.SUCCESS);
        } catch (ServiceException e) {
            auditBuilder.params(auditParams).success(false).build().log();
            throw e;
        }
    }

    /**
     * Deletes the ids in the body. Audit success requires the deleted count to equal the list
     * size.
     */
    @RequestMapping(value = "processes/delete/selected", method = RequestMethod.PATCH)
    @ResponseBody
    public RestResponse<?> deleteSelectedProcesses(@RequestParam(required = false) Long viewId, @RequestBody List<String> processes) {
        String userName = SessionUtils.getLoggedUserName();
        ManualAuditBuilder auditBuilder = ManualAuditBuilder.getInstance().type(AuditTypes.AUDIT_DELETE_PROCESSES).started(new Date()).username(userName);
        String operationSource = viewId != null ? viewService.getView(viewId).getName() : StringUtils.EMPTY;
        auditBuilder.params(buildProcessesOperationAuditParams(viewId, (long) processes.size(), operationSource));

        try {
            long deletedProcessesCount = advanceProcessSearchGroupOperationsHelper.deleteProcesses(new HashSet<>(processes), userName, operationSource);
            String message = buildBulkOperationMessage(processes.size(), deletedProcessesCount, "Liczba_usunietych_procesow",
                    "Nie_mozna_usunac");

            if(deletedProcessesCount != processes.size()) {
                auditBuilder.success(false).build().log();
            } else {
                auditBuilder.success(true).build().log();
            }

            return new RestResponse<>(message, ResponseMessageLevel.SUCCESS);
        } catch (ServiceException e) {
            auditBuilder.success(false).build().log();
            throw e;
        }
    }

    /**
     * Works on the cached (processId, activityId) pairs rather than on process ids alone, so each
     * found activity is suspended. Audit success requires every pair to succeed, and the cache
     * entry is cleared after logging.
     */
    @RequestMapping(value = "activities/suspend/{searchId}", method = RequestMethod.PATCH)
    @ResponseBody
    public RestResponse<?> suspendAllFoundActivities(@PathVariable String searchId, @RequestParam(required = false) Long viewId) {
        String userName = SessionUtils.getLoggedUserName();
        ManualAuditBuilder auditBuilder = ManualAuditBuilder.getInstance().type(AuditTypes.AUDIT_SUSPEND_ACTIVITIES).started(new Date()).username(userName);
        String operationSource = viewId != null ? viewService.getView(viewId).getName() : StringUtils.EMPTY;
        Map<String, Object> auditParams = buildProcessesOperationAuditParams(viewId, null, operationSource);

        try {
            Set<SearchResultMeta> cachedSearchMetas = searchResultMetaCache.getCachedSearchMeta(searchId);
            auditParams.put("amount", cachedSearchMetas.size());
            long suspendedActivitiesCount = advanceProcessSearchGroupOperationsHelper.suspendActivities(cachedSearchMetas, userName, operationSource);
            String message = buildBulkOperationMessage(cachedSearchMetas.size(), suspendedActivitiesCount, "Liczba_zawieszonych_zadan",
                    "Nie_mozna_zawiesic");

            if(suspendedActivitiesCount != cachedSearchMetas.size()) {
                auditBuilder.success(false).params(auditParams).build().log();
            } else {
                auditBuilder.success(true).params(auditParams).build().log();
            }
            searchResultMetaCache.removeFromCache(searchId);

            return new RestResponse<>(message, ResponseMessageLevel.SUCCESS);
        } catch (ServiceException e) {
            auditBuilder.success(false).params(auditParams).build().log();
            throw e;
        }
    }

    /**
     * Suspends the pairs in the body after removing duplicates through a HashSet. Success is
     * judged against the list size.
     */
    @RequestMapping(value = "activities/suspend/selected", method = RequestMethod.PATCH)
    @ResponseBody
    public RestResponse<?> suspendSelectedActivities(@RequestParam(required = false) Long viewId, @RequestBody List<SearchResultMeta> searchResultMetas) {
        String userName = SessionUtils.getLoggedUserName();
        ManualAuditBuilder auditBuilder = ManualAuditBuilder.getInstance().type(AuditTypes.AUDIT_SUSPEND_ACTIVITIES).started(new Date()).username(userName);
        String operationSource = viewId != null ? viewService.getView(viewId).getName() : StringUtils.EMPTY;
        auditBuilder.params(buildProcessesOperationAuditParams(viewId, (long) searchResultMetas.size(), operationSource));

        try {
            long suspendedActivitiesCount = advanceProcessSearchGroupOperationsHelper.suspendActivities(new HashSet<>(searchResultMetas), userName, operationSource);
            String message = buildBulkOperationMessage(searchResultMetas.size(), suspendedActivitiesCount, "Liczba_zawieszonych_zadan",
                    "Nie_mozna_zawiesic");

            if(suspendedActivitiesCount != searchResultMetas.size()) {
                auditBuilder.success(false).build().log();
            } else {
                auditBuilder.success(true).build().log();
            }

            return new RestResponse<>(message, ResponseMessageLevel.SUCCESS);
        } catch (ServiceException e) {
            auditBuilder.success(false).build().log();
            throw e;
        }
    }

    /**
     * Works like the suspend of all found activities, except that the cache entry is cleared
     * before the audit entry is written. Both steps happen only when resumeActivities returns
     * without a ServiceException.
     */
    @RequestMapping(value = "activities/resume/{searchId}", method = RequestMethod.PATCH)
    @ResponseBody
    public RestResponse<?> resumeAllFoundActivities(@PathVariable String searchId, @RequestParam(required = false) Long viewId) {
        String userName = SessionUtils.getLoggedUserName();
        ManualAuditBuilder auditBuilder = ManualAuditBuilder.getInstance().type(AuditTypes.AUDIT_RESUME_ACTIVITIES).started(new Date()).username(userName);
        String operationSource = viewId != null ? viewService.getView(viewId).getName() : StringUtils.EMPTY;
        Map<String, Object> auditParams = buildProcessesOperationAuditParams(viewId, null, operationSource);

        try {
            Set<SearchResultMeta> cachedSearchMetas = searchResultMetaCache.getCachedSearchMeta(searchId);
            auditParams.put("amount", cachedSearchMetas.size());
            long resumedActivitiesCount = advanceProcessSearchGroupOperationsHelper.resumeActivities(cachedSearchMetas, userName, operationSource);
            String message = buildBulkOperationMessage(cachedSearchMetas.size(), resumedActivitiesCount, "Liczba_przywroconych_zadan",
                    "Nie_mozna_przywrocic");
            searchResultMetaCache.removeFromCache(searchId);

            if(resumedActivitiesCount != cachedSearchMetas.size()) {
                auditBuilder.success(false).params(auditParams).build().log();
            } else {
                auditBuilder.success(true).params(auditParams).build().log();
            }
            return new RestResponse<>(message, ResponseMessageLevel.SUCCESS);
        } catch (ServiceException e) {
            auditBuilder.success(false).params(auditParams).build().log();
            throw e;
        }
    }

    /**
     * Resumes the pairs in the body after removing duplicates through a HashSet. Success is judged
     * against the list size.
     */
    @RequestMapping(value = "activities/resume/selected", method = RequestMethod.PATCH)
    @ResponseBody
    public RestResponse<?> resumeSelectedActivities(@RequestParam(required = false) Long viewId, @RequestBody List<SearchResultMeta> searchResultMetas) {
        String userName = SessionUtils.getLoggedUserName();
        ManualAuditBuilder auditBuilder = ManualAuditBuilder.getInstance().type(AuditTypes.AUDIT_RESUME_ACTIVITIES).started(new Date()).username(userName);
        String operationSource = viewId != null ? viewService.getView(viewId).getName() : StringUtils.EMPTY;
        auditBuilder.params(buildProcessesOperationAuditParams(viewId, (long) searchResultMetas.size(), operationSource));

        try {
            long resumedActivitiesCount = advanceProcessSearchGroupOperationsHelper.resumeActivities(new HashSet<>(searchResultMetas), userName, operationSource);
            String message = buildBulkOperationMessage(searchResultMetas.size(), resumedActivitiesCount, "Liczba_przywroconych_zadan",
                    "Nie_mozna_przywrocic");

            if(resumedActivitiesCount != searchResultMetas.size()) {
                auditBuilder.success(false).build().log();
            } else {
                auditBuilder.success(true).build().log();
            }

            return new RestResponse<>(message, ResponseMessageLevel.SUCCESS);
        } catch (ServiceException e) {
            auditBuilder.success(false).build().log();
            throw e;
        }
    }

    /**
     * Accepts every cached pair with the optional action name. Only the first pair goes into the
     * audit, written as "processId;activityId", for example "P1;A7". Any exception logs a failed
     * audit and becomes an AcceptanceException, whose message comes from a message key with the
     * original exception as argument. handleAcceptanceExceptionException answers it with 500. An
     * empty cached set makes get(0) throw, which is handled the same way.
     */
    @RequestMapping(value = "activities/accept/{searchId}", method = RequestMethod.PATCH)
    @ResponseBody
    public RestResponse<?> acceptAllFoundActivities(
            @PathVariable String searchId,
            @RequestParam(required = false) String actionName) throws AcceptanceException {
        final String userName = SessionUtils.getLoggedUserName();
        final ManualAuditBuilder auditBuilder = ManualAuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_ACCEPT_MANY_ACTIVITIES).started(new Date()).username(userName);
        Map<String, Object> auditParams = new HashMap<>();
        auditParams.put("acceptButtonActionName", actionName);
        auditParams.put("acceptFromAllPages", "TRUE");

        try {
            // The set is copied to a list so its first pair can be read by index, and the helper
            // receives a further copy.
            final List<SearchResultMeta> cachedSearchMetas = new ArrayList<>(searchResultMetaCache.getCachedSearchMeta(searchId));
            final SearchResultMeta firstRow = cachedSearchMetas.get(0);
            final String processActivityId = firstRow.getProcessId() + ";" + firstRow.getActivityId();
            auditParams.put("processActivityIds", processActivityId);
            final long acceptedActivitiesCount = advanceProcessSearchGroupOperationsHelper
                    .acceptActivities(new ArrayList<>(cachedSearchMetas), userName, actionName, true);
            auditParams.put("numberOfAcceptedTasks", acceptedActivitiesCount);
            final String message = buildBulkOperationMessage(cachedSearchMetas.size(), acceptedActivitiesCount, "Liczba_zaakceptowanych_zadan",
                    "Nie_mozna_zaakceptowac");

            auditBuilder.params(auditParams).success(true).build().log();
            searchResultMetaCache.removeFromCache(searchId);

            return new RestResponse<>(message, ResponseMessageLevel.SUCCESS);
        } catch (Exception e) {
            auditBuilder.params(auditParams).success(false).build().log();
            throw new AcceptanceException(messageHelper.getMessage("Wystapil_blad_podczas_grupowej_akceptacji_zadan", new Object[]{e}));
        }
    }

    /**
     * Accepts the pairs in the body the same way and audits acceptFromAllPages as "FALSE". There
     * is no cache entry to clear afterwards.
     */
    @RequestMapping(value = "activities/accept/selected", method = RequestMethod.PATCH)
    @ResponseBody
    public RestResponse<?> acceptSelectedFoundActivities(
            @RequestParam(required = false) String actionName,
            @RequestBody List<SearchResultMeta> searchResultMetas) throws AcceptanceException  {
        final String userName = SessionUtils.getLoggedUserName();
        final ManualAuditBuilder auditBuilder = ManualAuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_ACCEPT_MANY_ACTIVITIES).started(new Date()).username(userName);
        Map<String, Object> auditParams = new HashMap<>();
        auditParams.put("acceptButtonActionName", actionName);
        auditParams.put("acceptFromAllPages", "FALSE");

        try {
            final SearchResultMeta firstRow = searchResultMetas.get(0);
            final String processActivityId = firstRow.getProcessId() + ";" + firstRow.getActivityId();
            auditParams.put("processActivityIds", processActivityId);
            final long acceptedActivitiesCount = advanceProcessSearchGroupOperationsHelper
                    .acceptActivities(new ArrayList<>(searchResultMetas), userName, actionName, true);
            auditParams.put("numberOfAcceptedTasks", acceptedActivitiesCount);
            String message = buildBulkOperationMessage(searchResultMetas.size(), acceptedActivitiesCount, "Liczba_zaakceptowanych_zadan",
                    "Nie_mozna_zaakceptowac");

            auditBuilder.params(auditParams).success(true).build().log();

            return new RestResponse<>(message, ResponseMessageLevel.SUCCESS);
        } catch (Exception e) {
            auditBuilder.params(auditParams).success(false).build().log();
            throw new AcceptanceException(messageHelper.getMessage("Wystapil_blad_podczas_grupowej_akceptacji_zadan", new Object[]{e}));
        }
    }

    /**
     * Logs an audit entry reported by the caller, with the given start time and result. startDate
     * must match the pattern, which includes milliseconds and a zone offset. A non-blank viewId
     * makes it a view-run entry. Otherwise it is a search entry, and on success the cached form is
     * read to record whether it was an activity search. When gadget is true, nothing is logged.
     */
    @RequestMapping(value = "/audit", method = RequestMethod.POST)
    @ResponseBody
    private void audit(@RequestParam(required = false) String searchId,
            @RequestParam(required = false) String viewId,
            @RequestParam Boolean success,
            @RequestParam @DateTimeFormat(pattern = "yyyy-MM-dd\'T\'HH:mm:ss.SSSZ") Date startDate,
            @RequestParam(required = false) boolean gadget){
        ManualAuditBuilder manualAuditBuilder =  ManualAuditBuilder.getInstance()
                .username(SessionUtils.getLoggedUserNameOrUnknown()).success(success).started(startDate);
        if (StringUtils.isNotBlank(viewId)) {
            manualAuditBuilder.type(AuditTypes.AUDIT_RUN_VIEW);
            manualAuditBuilder.params(ImmutableMap.of("viewId", viewId));
        } else {
            manualAuditBuilder.type(AuditTypes.AUDIT_SEARCH_PROCESSES_OR_ACTIVITIES);
            if(success){
               SearchFormModelDto searchFormModelDto =  searchFormCache.getSearchFormFromCache(searchId).get();
               boolean isActivitySearch = advanceProcessSearchHelper.isActivitySearch(searchFormModelDto);
                manualAuditBuilder.params(ImmutableMap.of("isActivitySearch", isActivitySearch));
            }
        }
            if(!gadget) manualAuditBuilder.build().log();
    }

    /**
     * Two rows match when their process ids are equal and their activity ids are equal or both
     * null, so process-only rows match each other.
     */
    private boolean isSearchResultInCachedResults(AdvanceProcessSearchResultsRow cachedResult, AdvanceProcessSearchResultsRow searchResult) {
        return cachedResult.getProcessId().equals(searchResult.getProcessId())
                && Objects.equals(cachedResult.getActivityId(), searchResult.getActivityId());
    }

    /**
     * Builds the audit parameters shared by group operations. A null viewId is stored as an empty
     * string. amount may be null here, and the "all found" variants then overwrite it with the
     * cached count.
     */
    private Map<String, Object> buildProcessesOperationAuditParams(Long viewId, Long amount, String operationSource) {
        Map<String, Object> auditParams = new HashMap<>();
        auditParams.put("operation_source", operationSource);
        auditParams.put("is_group_operation", "Tak");
        auditParams.put("viewId", ObjectUtils.defaultIfNull(viewId, ""));
        auditParams.put("amount", amount);
        return auditParams;
    }

    /**
     * Example: total 10 with 7 successful gives "<success text>: 7 <failure text>: 3", while total
     * 7 with 7 successful gives only the first part. The failure part appears only for a positive
     * difference.
     */
    private String buildBulkOperationMessage(int total, long successful, String successPartKey, String failurePartKey) {
        long unsuccessfulCount = total - successful;
        String message = messageHelper.getMessage(successPartKey) + ": " + successful;
        if(unsuccessfulCount > 0) {
            message += " " + messageHelper.getMessage(failurePartKey) + ": " + unsuccessfulCount;
        }
        return message;
    }

    /**
     * Answers a missing search form or a missing view with 400 and the exception message.
     */
    @ExceptionHandler({MissingSearchCriteriaException.class, ViewDoesNotExistException.class})
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public RestResult handleBadRequest(Throwable t) {
        return new RestResult(false, t.getMessage());
    }

    /**
     * Answers either permission exception with 403 and its message.
     */
    @ExceptionHandler({NoPermissionToProcessException.class, NoPermissionException.class})
    @ResponseStatus(HttpStatus.FORBIDDEN)
    @ResponseBody
    public RestResult handleNoPermissionToProcessException(Throwable t) {
        return new RestResult(false, t.getMessage());
    }

    /**
     * Answers SearchCriteriaNotCachedException with 400 and an INFO-level message rather than an
     * error.
     */
    @ExceptionHandler(SearchCriteriaNotCachedException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public RestResponse<?> handleSearchCriteriaNotCachedException(SearchCriteriaNotCachedException e) {
        return new RestResponse<>(e.getMessage(), ResponseMessageLevel.INFO);
    }

    /**
     * A ServiceException rethrown by the group operations ends here as 500 with an ERROR-level
     * message.
     */
    @ExceptionHandler(ServiceException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    public RestResponse<?> handleServiceException(ServiceException e) {
        return new RestResponse<>(e.getMessage(), ResponseMessageLevel.ERROR);
    }

    /**
     * An AcceptanceException from the accept endpoints ends here as 500 with an ERROR-level
     * message.
     */
    @ExceptionHandler(AcceptanceException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    public RestResponse<?> handleAcceptanceExceptionException(AcceptanceException e) {
        return new RestResponse<>(e.getMessage(), ResponseMessageLevel.ERROR);
    }

    @Value
    private static class PrefetchingPageKey {
        String searchId;
        int page;
        String sortBy;
        SortDirection sortDirection;
    }
}
