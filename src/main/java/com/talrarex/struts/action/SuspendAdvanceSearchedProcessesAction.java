/*
 * Suspends the workflow activities matched by a cached advanced search, then redraws the search
 * page. The action checks the logged-in user and full system rights, loads the search form by its
 * searchId, and runs the search through the Elasticsearch service or through DBManagement, chosen
 * by a feature flag and a system property. It suspends only when the fresh match count equals the
 * amount sent with the request. It then reindexes the matched activities and stores the outcome in
 * the session attributes processaction and message. Apart from the early redirect to welcome,
 * control ends in AdvanceProcessSearchAction.execute with the same mapping, form, request and
 * response.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.AdvanceVariableListComp;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.elastic.search.ElasticValueSearchModelConverter;
import com.valdador.pwfl.elastic.search.model.ElasticSearchModel;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.search.AdvanceVariableFormBuilder;
import com.valdador.pwfl.search.elastic.ElasticAdvanceProcessSearchResults;
import com.valdador.pwfl.search.elastic.ElasticAdvanceProcessSearchService;
import com.valdador.pwfl.search.elastic.ElasticResultConverterParameters;
import com.valdador.pwfl.search.elastic.ElasticResultConverterParametersProvider;
import com.valdador.pwfl.search.elastic.ElasticResultToAdvanceSearchResultConverter;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.support.form.cache.SearchFormCache;
import com.valdador.pwfl.workflow.activity.indexer.ActivityIndexingWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SuspendAdvanceSearchedProcessesAction extends Action {

    private final static Logger log = LoggerFactory.getLogger(SuspendAdvanceSearchedProcessesAction.class);
    /**
     * These Spring beans are looked up once, when the class is loaded, and are shared by all
     * requests, so SpringContext is queried at that point rather than per call.
     */
    private static final SearchFormCache searchFormCache = SpringContext.getBean(SearchFormCache.class);
    private static final AdvanceVariableFormBuilder advanceVariableFormBuilder = 
            SpringContext.getBean(AdvanceVariableFormBuilder.class);
    private static final Experimental experimental = SpringContext.getBean(Experimental.class);
    private static final ElasticAdvanceProcessSearchService elasticAdvanceProcessSearchService = SpringContext.getBean(ElasticAdvanceProcessSearchService.class);
    private static final ElasticResultToAdvanceSearchResultConverter elasticResultToAdvanceSearchResultConverter = SpringContext.getBean(ElasticResultToAdvanceSearchResultConverter.class);
    private static final ElasticValueSearchModelConverter elasticValueSearchModelConverter = SpringContext.getBean(ElasticValueSearchModelConverter.class);
    private static final ElasticResultConverterParametersProvider elasticResultConverterParametersProvider =
            SpringContext.getBean(ElasticResultConverterParametersProvider.class);
    
    @Override
    public ActionForward execute(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) {
        log.info("******************************AbortAdvanceSearchedProcessesAction********************");
        // getSession(false) does not create a session, so a null here means no logged-in user and
        // the request goes to welcome.
        HttpSession session = request.getSession(false);
        I18N oMessage = new I18N(request);

        try {
            if (session == null || session.getAttribute("username") == null) {
                return mapping.findForward("welcome");
            }
            String userName = (String) session.getAttribute("username");
            // Only the FULL right on "system" passes; any lower right returns to welcome without
            // touching any process.
            if (Authorization.checkRight("system", userName, false, false) != Authorization.FULL) {
                return mapping.findForward("welcome");
            }

            // amount is the match count the user was shown and confirmed. If it is missing or not
            // a number, Integer.parseInt throws, and the outer catch reports an error. This only
            // happens when the count is non-zero.
            String amount = request.getParameter("amount");

            String searchId = request.getParameter("searchId");

            // A blank searchId skips all suspension and falls through to redrawing the search
            // page.
            if (StringUtils.isNotBlank(searchId)) {

                // The Elastic path is used only when both the experimental feature and the system
                // parameter are on; otherwise the database search runs.
                boolean isElasticFeatureEnabled = experimental.hasFeature(ExperimentalFeature.ELASTIC) &&
                        SystemProperties.getBoolean(DefinedSystemParameter.ELASTIC_ENABLED);

                Optional<SearchFormModelDto> searchForm = searchFormCache.getSearchFormFromCache(searchId);

                ElasticSearchModel elasticSearchModel = null;
                SearchFormModelDto searchFormModelDto = null;
                ElasticAdvanceProcessSearchResults elasticAdvanceProcessSearchResults = null;

                // A search form missing from the cache raises an exception, which the outer catch
                // turns into the error message in the session.
                if (!searchForm.isPresent()) {
                    throw new IllegalArgumentException("Search form is not cached");
                }

                searchFormModelDto = searchForm.get();

                AdvanceVariableForm[] searchVariable = advanceVariableFormBuilder.buildAdvanceFormVariables(searchFormModelDto);

                //sortowanie;
                ArrayList<AdvanceVariableForm> alVariableList = new ArrayList<>();

                // Copying stops at the first null entry, so entries after it are neither sorted
                // nor passed to the Elastic converter; the database path still receives the whole
                // unsorted array.
                for (int i = 0; i < searchVariable.length; i++) {
                    if (searchVariable[i] == null) {
                        break;
                    } else {
                        alVariableList.add(searchVariable[i]);
                        log.info(searchVariable[i].getName() + ", "
                                + searchVariable[i].getActive() + ", "
                                + searchVariable[i].getValue() + ", "
                                + searchVariable[i].getValue2() + ", "
                                + searchVariable[i].getSortType() + ", "
                                + searchVariable[i].getPosition());
                    }
                }

                AdvanceVariableListComp avc = new AdvanceVariableListComp();
                // The comparator sets the order of the variable list handed to the Elastic result
                // converter.
                Collections.sort(alVariableList, avc);
                /*
                 * sortowanie koniec;
                 */

                int iMaxPageSize = 0;


                DBManagement dbm = new DBManagement();
                List<AdvanceSearchResult> alResult;
                Vector vCountQuery = new Vector();

                if(isElasticFeatureEnabled){
                    try {
                        elasticSearchModel = elasticValueSearchModelConverter.fromSearchModel(searchFormModelDto, "", "ASC");
                        // The count is used as the page size, so a single search from offset 0
                        // returns every match; for example, a count of 37 becomes search(model, 0,
                        // 37).
                        iMaxPageSize = (int) elasticAdvanceProcessSearchService.getCount(elasticSearchModel);
                        elasticAdvanceProcessSearchResults = elasticAdvanceProcessSearchService.search(elasticSearchModel, 0, iMaxPageSize);
                        // The count is read again from the returned results, so the comparison
                        // with amount uses the figure returned together with the hits.
                        iMaxPageSize = (int) elasticAdvanceProcessSearchResults.getCount();

                        ElasticResultConverterParameters.ElasticResultConverterParametersBuilder elasticResultConverterParametersBuilder = elasticResultConverterParametersProvider.getParameters(searchFormModelDto, null, null, alVariableList, false, null, searchId, null, userName);
                        elasticResultConverterParametersBuilder.elasticAdvanceProcessSearchResults(elasticAdvanceProcessSearchResults);

                        alResult = elasticResultToAdvanceSearchResultConverter.convert(elasticResultConverterParametersBuilder.build());
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                        // Rethrowing after logging lets the outer catch set the error message
                        // instead of continuing with no results.
                        throw e;
                    }
                } else {
                    // The database search also stores its count query in vCountQuery at index 0,
                    // which is read just below.
                    alResult =
                            dbm.AdavanceProcessSearch(searchVariable, userName,
                            0, 0, 0, "", vCountQuery, true, request, null);
                }
                // Only the database path needs a separate count query; the Elastic path has
                // already set iMaxPageSize.
                if (alResult != null && !isElasticFeatureEnabled) {
                    String sCountQuery = (String) vCountQuery.get(0);
                    iMaxPageSize = dbm.getSizeAdavanceProcessSearch(searchVariable, userName, sCountQuery);
                }
                // With zero matches, nothing is suspended and amount is never parsed.
                if (iMaxPageSize == 0) {
                    session.setAttribute("processaction", "error");
                    session.setAttribute("message", oMessage.getString("Zaden_proces_nie_zostal_usuniety"));
                } else if (iMaxPageSize != Integer.parseInt(amount)) {
                    session.setAttribute("processaction", "error");
                    session.setAttribute("message", oMessage.getString("Wykryto_tryb_wielooknowy") + " "
                            + oMessage.getString("Zaden_proces_nie_zostal_usuniety"));
                } else {
                    int iCnt = 0;
                    // Each result is handled on its own, so one failed activity does not stop the
                    // others; iCnt counts only activities actually suspended.
                    for (int i = 0; i < alResult.size(); i++) {
                        AdvanceSearchResult result = alResult.get(i);
                        String sProcessId = result.getProcessId();
                        String sActivityId = result.getActivityId();

                        //zawieszanie zadania
                        WfActivity wfActivity;
                        try {
                            //sprawdz czy zadanie jest uruchomione - czy jest co zawiesic
                            wfActivity = SharkUtils.getExecutionAdministration().getActivity(sProcessId, sActivityId);
                            String sProcessName = wfActivity.container().name();
                            String sActivityName = wfActivity.name();
                            log.info("Suspending activity:" + sActivityName + " in process:" + sProcessName);
                            // Only activities whose state string starts with "open" are suspended;
                            // all others are logged and skipped without counting.
                            if (wfActivity.state().startsWith("open")) {

                                log.info("Suspending activity.");
                                wfActivity.suspend();

                                iCnt++;
                            } else {
                                log.info("Nie mo\u017cna zawiesic zadania kt\u00f3ry nie jest uruchommione lub si\u0119 zako\u0144czy\u0142o.");
                            }

                        } catch (Exception e1) {
                            log.warn("Can't suspend activity." +
                                    e1.getLocalizedMessage(), e1);
                        }
                    }
                    // Results are grouped by process id. For example, (P1,A1), (P1,A2), (P2,A3)
                    // becomes {P1:[A1,A2], P2:[A3]}. Every matched activity is reindexed,
                    // including those skipped or failed above.
                    Map<String, List<String>> activitiesToIndex = alResult.stream()
                            .collect(Collectors.groupingBy(AdvanceSearchResult::getProcessId, Collectors.mapping(AdvanceSearchResult::getActivityId, Collectors.toList())));
                    ActivityIndexingWrapper.get().indexSync(activitiesToIndex, true);

                    session.setAttribute("processaction", "success");
                    // The success message reports iCnt, which can be lower than amount when some
                    // activities were not open or failed to suspend.
                    session.setAttribute("message", oMessage.getString("Liczba_zawieszonych_zadan") + ": " + iCnt);
                }
            }
        } catch (Exception e) {
            // Any failure in the steps above ends here, so the user sees an error message instead
            // of an exception page.
            log.error("Exception:" + e.getLocalizedMessage());
            session.setAttribute("processaction", "error");
            session.setAttribute("message", oMessage.getString("Wystapil_blad_podczas_zawieszania_zadan") + ": " + e.getLocalizedMessage());
        }

        // The search page is rebuilt after success, error or a blank searchId, and shows the
        // session message set above.
        AdvanceProcessSearchAction advanceProcessSearchAction = new AdvanceProcessSearchAction();

        return advanceProcessSearchAction.execute(mapping, form, request, response);
    }
}
