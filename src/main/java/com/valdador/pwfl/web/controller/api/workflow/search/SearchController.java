/*
 * Serves the advanced-search screen over Spring MVC under the "search" path. Small endpoints
 * report license features and system parameters, and two POST endpoints create or update saved
 * search views, writing an audit record of success or failure around each. The two view-loading
 * GETs share getSearchViewById. It checks that the stored view exists and that the user may see
 * it, maps each stored criterion to a fixed slot of a form array (built-in criteria in slots 0–19,
 * the chosen process's variables from slot 20), and hands the arrays to SearchFormModelBuilder.
 * Any exception escaping a handler is turned by the two exception handlers into a RestResult body
 * with status 400 or 500.
 */
package com.valdador.pwfl.web.controller.api.workflow.search;

import com.google.common.collect.ImmutableMap;
import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.SearchMode;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.ActivityVariable;
import com.talrarex.util.Authorization;
import com.talrarex.util.ProcesType;
import com.talrarex.util.ProcessVariableHelper;
import com.talrarex.util.SearchProcessVariable;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.plugin.framework.PluginFramework;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.configuration.SystemPropertiesBean;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.license.LicenseService;
import com.valdador.pwfl.search.SearchFormModelBuilder;
import com.valdador.pwfl.search.SearchViewService;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.view.ViewAccessLevel;
import com.valdador.pwfl.view.service.viewRights.ViewRightsService;
import com.valdador.pwfl.web.search.model.SaveViewDto;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.search.model.SearchViewDto;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.web.util.SessionUtils;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.DynaActionForm;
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
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping("search")
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class SearchController {

    private static final Logger log = LoggerFactory.getLogger(SearchController.class);

    private final LicenseService licenseService;
    private final SystemPropertiesBean systemPropertiesBean;
    /**
     * Turns the filled slot arrays into the DTOs that the view-loading endpoints return.
     */
    private final SearchFormModelBuilder searchFormBuilder;
    private final PluginFramework pluginFramework;
    private final Experimental experimental;
    private final UserService userService;
    private final SearchViewService searchViewService;
    /**
     * Decides whether the logged-in user may open a view owned by another user; consulted before
     * any stored criteria are read.
     */
    private final ViewRightsService viewRightsService;

    @ResponseBody
    @RequestMapping("feature/preview")
	public Boolean hasPreviewFeature () {
		// True only when the license grants the document-preview feature; the same name is used as
		// an extra-criterion key in getSearchViewById.
		return licenseService.hasFeature("process-search-documents-preview");
	}

    @ResponseBody
    @RequestMapping("feature/attach")
    public Boolean hasAttachFeature () {
        // Either source is enough: the licensed feature or the active attach plugin makes this
        // true.
        return licenseService.hasFeature("process-search-documents-attach") ||
                pluginFramework.isActive("com.valdador.plugin-wizards-attach-documents");
    }

    @ResponseBody
	@RequestMapping("parameter/resultsInOneRow")
	public Boolean getResultsInOneRow() {
		// Both system parameters must be true, so one-row results are reported as off whenever
		// advanced search itself is off.
		return (SystemProperties.getBoolean(DefinedSystemParameter.ADVANCED_SEARCH)
				&& SystemProperties.getBoolean(DefinedSystemParameter.AGGREGATE_ARRAY_VARIABLES_ENABLED));
	}

    @ResponseBody
    @RequestMapping("parameter/elasticEnabled")
    public Boolean getElasticEnabled() {
        return SystemProperties.getBoolean(DefinedSystemParameter.ELASTIC_ENABLED);
    }

    @ResponseBody
    @RequestMapping("parameter/elasticMaxResultWindow")
    public Long getElasticMaxResultWindow() {
        return SystemProperties.getLong(DefinedSystemParameter.ELASTIC_MAX_RESULT_WINDOW);
    }

    @RequestMapping(value = "view/form/save/{id}", method = RequestMethod.POST)
    public ResponseEntity<?> updateView(final HttpServletRequest request, @PathVariable Long id,
                                               @RequestBody SaveViewDto saveViewDto) {
        // The parameters are attached before the update runs, so a failure record carries the same
        // view id, name and flags as a success record.
        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_SAVE_VIEW)
                .params(buildAuditParams(id, saveViewDto));
        try {
            searchViewService.updateSearchView(id, saveViewDto);
        } catch (Exception e) {
            // The exception is logged and audited, then rethrown unchanged so this controller's
            // exception handlers choose the response status.
            log.error("Exception: " + e.getLocalizedMessage(), e);
            auditBuilder.buildFailure(request);
            throw e;
        }
        // Reached only when updateSearchView returned normally, so a request never produces both a
        // failure and a success record.
        auditBuilder.buildSuccess(request);
        return new ResponseEntity<>(HttpStatus.OK);
    }

    @RequestMapping(value = "view/form/save", method = RequestMethod.POST)
    public ResponseEntity<?> addView(final HttpServletRequest request, @RequestBody SaveViewDto saveViewDto) {
        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_SAVE_VIEW);

        // Built with a null id, so "viewId" starts as an empty string until the new id is known.
        Map<String, Object> auditParams = buildAuditParams(null, saveViewDto);
        // The owner is the session's logged-in user; every view created here is stored as PRIVATE.
        User user = userService.getUser(SessionUtils.getLoggedUserName());
        long viewId;
        try {
            viewId = searchViewService.addSearchView(saveViewDto, ViewAccessLevel.PRIVATE, user);
        } catch (Exception e) {
            log.error("Exception: " + e.getLocalizedMessage(), e);
            auditBuilder.params(auditParams).buildFailure(request);
            throw e;
        }
        // Replaces the empty-string placeholder with the generated id, e.g. "" becomes 42, so only
        // the success record carries the real id.
        auditParams.put("viewId", viewId);
        auditBuilder.params(auditParams).buildSuccess(request);

        // The client receives the new id as a JSON object such as {"viewId": 42}.
        return new ResponseEntity<>(ImmutableMap.of("viewId", viewId), HttpStatus.OK);
    }

    @ResponseBody
	@RequestMapping(value = "/view/form/{id}", method = RequestMethod.GET)
	public SearchViewDto getViewById(@PathVariable Long id) {
		// Full view load; unlike the filters variant, it also records the view id in the session.
		return getSearchViewById(id, false);
	}

	@ResponseBody
	@RequestMapping(value = "/view/filters/{id}", method = RequestMethod.GET)
	public SearchViewDto getViewFiltersById(@PathVariable Long id) {
		// Same load as getViewById, but the session's "viewId" attribute is left untouched.
		return getSearchViewById(id, true);
	}

	/**
	 * Builds the form model of a stored view. With no logged-in user it skips all lookups and
	 * returns an empty form with every flag false and a null view type.
	 */
	private SearchViewDto getSearchViewById(Long id, boolean isFilters){
        // Slots are indexed by criterion; the array length comes from STRUTS_FORM_SIZE and every
        // entry starts null until a stored criterion fills it.
        AdvanceVariableForm searchVariable[] = new AdvanceVariableForm[systemPropertiesBean.getLong(DefinedSystemParameter.STRUTS_FORM_SIZE).intValue()];
        // Two fixed extra slots, preallocated because they are filled field by field rather than
        // replaced: index 0 preview, index 1 attach.
        AdvanceVariableForm extraSearchVariable[] = new AdvanceVariableForm[2];
        extraSearchVariable[0] = new AdvanceVariableForm();
        extraSearchVariable[1] = new AdvanceVariableForm();

        // These defaults reach the DTO unchanged when the user name is blank.
        boolean showVariables = false;
        ViewAccessLevel viewAccessLevel = null;

        boolean showSearchResultOnResult = false; //wyswietlenie tabeli z wynikami wyszukiwania, check box
        boolean acceptManyTasks= false;
        boolean acceptFromAllPages= false;
        boolean showFormOnResult = false;

        try {

            //pobranie listy procesow
            int iMax=0;
            // The current request is taken from SessionUtils rather than a parameter, so this
            // method depends on being called inside request handling.
            HttpServletRequest request = SessionUtils.getCurrentRequest();
            HttpSession session = request.getSession(false);
            String userName = SessionUtils.getLoggedUserName();
            // A blank user name skips everything below, leaving searchVariable all null.
            if (StringUtils.isNotBlank(userName)) {
                //przygotowanie listy procesow, ktorych zmienne beda mozna wyszukiwac
                List<ProcesType> alNewProcTypes = new ArrayList<>();
                List<ProcesType> alProcTypes;
                alProcTypes = SearchProcessVariable.SearchProcessesTypes(request);

                //pobranie zmiennych zawartych w wybranym widoku
                DynaActionForm advanceSearchForm = new DynaActionForm();
                // The form only wraps the two arrays; reading them back later returns the same
                // array objects.
                advanceSearchForm.getMap().put("variable", searchVariable);
                advanceSearchForm.getMap().put("extra", extraSearchVariable);

                // Fixed slot numbers for the built-in criteria. A stored criterion whose name is
                // not here, and not a process variable, is dropped unless it is an extra.
                HashMap<String, Integer> hmVariables = new HashMap<String, Integer>();
                hmVariables.put("processType", 0);
                hmVariables.put("procName", 1);
                hmVariables.put("procDescr", 2);
                hmVariables.put("procInitiator", 3);
                hmVariables.put("procStateSelect", 4);
                hmVariables.put("realizationPercent", 5);
                hmVariables.put("procStart", 6);
                hmVariables.put("procFinish", 7);
                hmVariables.put("processDeadline", 8);
                hmVariables.put("taskName", 9);
                hmVariables.put("taskStateSelect", 10);
                hmVariables.put("taskUser", 11);
                hmVariables.put("taskStart", 12);
                hmVariables.put("taskFinish", 13);
                hmVariables.put("taskDeadline", 14);
                hmVariables.put("onlyActiveTask", 15);
                hmVariables.put("onlyLoggedUserTask", 16);
                hmVariables.put("procDefId", 17);
                hmVariables.put("taskDeadlineName", 18);
                hmVariables.put("resultsInOneRow", 19);

                // Extra criteria are keyed by their extra name, which matches the license feature
                // names; the index selects the slot in extraSearchVariable.
                HashMap<String, Integer> extraVariables = new HashMap<String, Integer>();
                extraVariables.put("process-search-documents-preview", 0);
                extraVariables.put("process-search-documents-attach", 1);

                //usuwanie z listy procesow, do których nie mam uprawnien

                int iStartVarNr = 20;
                //sprawdzenie uprawnien do procesow i zapisanie najwiekszej liczby wystepowania zmiennej
                Connection con = null;
                try {
                    // One connection serves every right check in the loop; the finally block
                    // closes it even when a check throws.
                    con = DBManagement.ConnectToDB();
                    for (int i=0; i<alProcTypes.size();i++) {
                        ProcesType procType = alProcTypes.get(i);
                        String rightType = RightTreeBuilder.builder().system().workflow().processes().view().custom(
                                procType.getSProcTypeId()).build();
                        // A process type is kept only when the right check returns FULL; any
                        // lesser level excludes it.
                        if (Authorization.CheckRight(rightType, userName, false, con) == Authorization.FULL) {
                            alNewProcTypes.add(procType);
                            Long variablesSize = XpdlPackageManager.getInstance().getVariablesCount (procType.getSPackageId(),procType.getSProcTypeId());
                            if (variablesSize > iMax) {
                                iMax = (variablesSize.intValue());
                            }
                        }
                    }
                } finally {
                    DBManagement.CloseConnection(con);
                }

                //posortuj procesy wg nazw
                sortProcessesByName(alNewProcTypes);

                //przygotowanie widoku do wyswietlenia
                String sViewId = id.toString();
                //jesli widok jest wybrany

                if ((sViewId != null)&&(sViewId.compareToIgnoreCase("")!=0)) {

                    //nalezy pobrac wartości zmiennych z bazy
                    DBManagement dbm = new DBManagement();
                    //pobranie widoku uzytkownika
                    UserSearchViewTable userSearchViewTable = dbm.getUserSearchView(sViewId);
                    // A missing view and a view the user has no rights to fail the same way. The
                    // IllegalArgumentException passes through the outer catch unchanged and ends
                    // in handleException with status 500 and this message.
                    if (userSearchViewTable == null || !viewRightsService.hasRightsToView(sViewId,
                            userSearchViewTable.getUserName(), userName)) {
                        throw new IllegalArgumentException("Search view not available: " + sViewId);
                    }
                    // Reads back the same arrays placed into the form earlier, so the writes below
                    // fill the arrays that are later passed to the builder.
                    searchVariable = (AdvanceVariableForm[])advanceSearchForm.get("variable");
                    extraSearchVariable = (AdvanceVariableForm[])advanceSearchForm.get("extra");

                    //pobranie zmiennych w widoku
                    ArrayList alAdvVariables = dbm.GetAllAdvanceSearchVariableInView(sViewId);

                    //ustaw dodatkowe pola widoku, które zalezne od wybranego procesu
                    //mapa nazwa_zmiennej->podtyp zmiennej
                    HashMap<String, String> variablesSubTypes = new HashMap<String, String>();
                    //mapa nazwa_zmiennej->Typ zmiennej
                    HashMap<String, String> variablesTypes = new HashMap<String, String>();

                    // The stored "procDefId" criterion chooses which process definition's
                    // variables get slots; only the first match is used.
                    Optional<AdvanceSearchVariableTable> processDefVariable = alAdvVariables
                            .stream().filter(variable -> "procDefId".equals(((AdvanceSearchVariableTable) variable).getName())).findFirst();
                    if (processDefVariable.isPresent()){
                        String procDefId = processDefVariable.get().getValue();
                        // A blank or missing process definition leaves showVariables false and
                        // assigns no process-variable slots.
                        if (StringUtils.isNotBlank(procDefId)){
                            showVariables = true;

                            ProcessVariableHelper processVariableHelper = new ProcessVariableHelper();
                            // Loads the variable definitions of that process definition; their
                            // order fixes their slot numbers.
                            ArrayList alVariables = processVariableHelper.getVariablesForProcess(processDefVariable.get().getValue());
                            for (int iVarSetLength = 0; iVarSetLength < alVariables.size(); iVarSetLength++) {
                                ActivityVariable actVar = (ActivityVariable) alVariables.get(iVarSetLength);
                                if (actVar != null) {
                                    // Each non-null variable takes the next slot from 20:
                                    // variables a, b, c get 20, 21, 22, and a null entry uses no
                                    // slot. STRUTS_FORM_SIZE must exceed the last slot number, or
                                    // the write into searchVariable throws.
                                    hmVariables.put(actVar.getM_sVariableName(), iStartVarNr);
                                    variablesSubTypes.put(actVar.getM_sVariableName(), actVar.getM_sSubType());
                                    // Types are recorded only for process variables, so built-in
                                    // criteria always look up a null type below.
                                    variablesTypes.put(actVar.getM_sVariableName(), actVar.getM_sVariableType());
                                    iStartVarNr++;
                                }
                            }
                        }
                    }

                    //uzupelnienie formularza wartosciami z bazy
                    for (int i=0; i<alAdvVariables.size();i++) {
                        AdvanceSearchVariableTable advSearchVariable = (AdvanceSearchVariableTable) alAdvVariables.get(i);
                        String sName = advSearchVariable.getName();

                        // Criteria with a null or empty name are skipped.
                        if ((sName != null)&&(sName.compareToIgnoreCase("") != 0)) {
                            Integer iIntObj = hmVariables.get(sName);
                            // A name without a slot counts only when flagged as extra; an unknown
                            // extra name is ignored.
                            if (iIntObj == null) {
                                if (advSearchVariable.isExtra()) {
                                    String extraName = advSearchVariable.getExtraName();
                                    Integer index = extraVariables.get(extraName);
                                    if (index != null) {
                                        // Copies into the preallocated extra form, so no new
                                        // instance is created here.
                                        extraSearchVariable[index].setName(extraName);
                                        extraSearchVariable[index].setValue(advSearchVariable.getValue());
                                        extraSearchVariable[index].setValue2(advSearchVariable.getValue2());
                                        extraSearchVariable[index].setPosition(advSearchVariable.getPosition());
                                        extraSearchVariable[index].setActive(advSearchVariable.getActive());

                                        extraSearchVariable[index].setSortType(advSearchVariable.getSortType());
                                        extraSearchVariable[index].setUpperCase(advSearchVariable.getUppercase());
                                    }
                                }
                            } else {
                                // iIntObj is never null on this branch.
                                int iPos = iIntObj.intValue();
                                String value = advSearchVariable.getValue();
                                String value2 = advSearchVariable.getValue2();
                                SearchMode searchMode = advSearchVariable.getSearchMode();
                                // Each slot gets a fresh form; if two stored criteria share a
                                // name, the later one in the list overwrites the earlier one.
                                searchVariable[iPos] = new AdvanceVariableForm();
                                searchVariable[iPos].setName(sName);
                                searchVariable[iPos].setValue(value);
                                searchVariable[iPos].setValue2(value2);
                                searchVariable[iPos].setPosition(advSearchVariable.getPosition());
                                searchVariable[iPos].setActive(advSearchVariable.getActive());
                                // Without the experimental results feature, the active flag
                                // doubles as the show-filter value and disableFilter stays null.
                                String showFilter = experimental.hasFeature(ExperimentalFeature.NEW_ADVANCED_SEARCH_RESULTS) ? advSearchVariable.getShowFilter() :
                                        advSearchVariable.getActive();
                                searchVariable[iPos].setShowFilter(showFilter);
                                String disableFilter = experimental.hasFeature(ExperimentalFeature.NEW_ADVANCED_SEARCH_RESULTS) ? advSearchVariable.getDisableFilter() :
                                        null;
                                searchVariable[iPos].setDisableFilter(disableFilter);
                                searchVariable[iPos].setSortType(advSearchVariable.getSortType());
                                searchVariable[iPos].setUpperCase(advSearchVariable.getUppercase());
                                String variableType = variablesTypes.get(sName);
                                // A stored search mode always wins. Without one, INTEGER or FLOAT
                                // variables get RANGE, any criterion with a non-blank second value
                                // gets RANGE, and all others get SINGLE. For example, no stored
                                // mode with value2 "10" gives RANGE.
                                if(searchMode == null &&("INTEGER".equals(variableType) || "FLOAT".equals(variableType))){
                                    searchVariable[iPos].setSearchMode(SearchMode.RANGE.name());
                                } else if (searchMode == null && StringUtils.isNotBlank(value2)){
                                    searchVariable[iPos].setSearchMode(SearchMode.RANGE.name());
                                } else if (searchMode == null){
                                    searchVariable[iPos].setSearchMode(SearchMode.SINGLE.name());
                                } else {
                                    searchVariable[iPos].setSearchMode(searchMode.name());
                                }
                            }
                        }
                    }

                    //wybranie widoku publicznego/prywatnego i uzupelnienie formularza
                    String owner = userSearchViewTable.getUserName();
                    // The stored level is normalised below to how this user sees the view.
                    viewAccessLevel = userSearchViewTable.getAccessLevel();

                    // Reported as PUBLIC only when it is stored public and owned by someone else.
                    // An owner "X" viewed by user "x" matches case-insensitively, so the user's
                    // own public view comes back as PRIVATE.
                    if(viewAccessLevel.equals(ViewAccessLevel.PUBLIC) && !owner.equalsIgnoreCase(userName)){
                        viewAccessLevel = ViewAccessLevel.PUBLIC;
                    } else {
                        viewAccessLevel = ViewAccessLevel.PRIVATE;
                    }

                    //ustawienie elementow strony wg widoku
                    String sShowSearchResultOnResult = userSearchViewTable.getShowSearchResultOnResult();
                    // Only the text "true", in any case, turns the flag on; null or any other
                    // value means false.
                    showSearchResultOnResult = sShowSearchResultOnResult != null && sShowSearchResultOnResult.compareToIgnoreCase("true") == 0;
                    String sAcceptManyTasks= userSearchViewTable.getAcceptManyTasks();
                    String sAcceptFromAllPages= userSearchViewTable.getAcceptFromAllPages();
                    String showFormOnResultSetting = userSearchViewTable.getShowFormOnResult();
                    showFormOnResult = showFormOnResultSetting != null && showFormOnResultSetting.equalsIgnoreCase("true");
                    // acceptFromAllPages is honoured only when acceptManyTasks is on; otherwise
                    // both are forced off.
                    if ((sAcceptManyTasks!=null) &&
                            (sAcceptManyTasks.compareToIgnoreCase("true")==0)){
                        acceptManyTasks=true;
                        // The session gets "TRUE"/"FALSE" strings that mirror the DTO flags, so
                        // later requests in the same session see the view's settings.
                        session.setAttribute("acceptManyTasks", "TRUE");
                        //jesli mozna kilka zadan z roznych stron - ustaw atrybut strony na True
                        if ((sAcceptFromAllPages!=null) && (sAcceptFromAllPages.equalsIgnoreCase("true")))
                        {
                            acceptFromAllPages=true;
                            session.setAttribute("acceptFromAllPages", "TRUE");
                        }else{
                            acceptFromAllPages =false;
                            session.setAttribute("acceptFromAllPages", "FALSE");
                        }
                    }
                    else{
                        acceptManyTasks=false;
                        session.setAttribute("acceptManyTasks", "FALSE");
                        acceptFromAllPages =false;
                        session.setAttribute("acceptFromAllPages", "FALSE");
                    }

                    // The request always gets the view id; the session copy is written only for
                    // the full-view endpoint.
                    request.setAttribute("viewId", sViewId);
                    if (!isFilters){
                    	session.setAttribute("viewId", sViewId);
                    }
                } else {
                    //ustaw pusty widok
                    searchVariable = (AdvanceVariableForm[])advanceSearchForm.get("variable");
                }

            }

        } catch (Exception e) {
            log.error("Exception: " + e.getLocalizedMessage(), e);
            // Runtime exceptions are rethrown as they are and checked ones are wrapped, so the
            // endpoints declare no checked exceptions.
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }

        // The builder receives every slot, including the ones still null for criteria the view
        // does not store.
        SearchFormModelDto searchFormModelDto = searchFormBuilder.buildSearchFormModel(searchVariable);
        searchFormModelDto.setExtrasSearchModel(searchFormBuilder.buildExtrasSearchModelDto(extraSearchVariable));

        SearchViewDto searchViewDto = new SearchViewDto();
        searchViewDto.setSearchFormModelDto(searchFormModelDto);
        // Stays null only when no user was logged in; otherwise PUBLIC or PRIVATE as normalised
        // above.
        searchViewDto.setViewType(viewAccessLevel);
        searchViewDto.setAcceptFromAllPages(acceptFromAllPages);
        searchViewDto.setAcceptManyTasks(acceptManyTasks);
        searchViewDto.setShowSearchResultOnResult(showSearchResultOnResult);
        searchViewDto.setShowVariables(showVariables);
        searchViewDto.setShowFormOnResult(showFormOnResult);

        return searchViewDto;
    }

    /**
     * Sorts the list in place by process type name, ignoring case. A null entry orders before any
     * non-null one, because a non-null first argument against a null second returns 1.
     */
    private void sortProcessesByName(List<ProcesType> procTypes){
        procTypes.sort((proc1, proc2) -> {
            if (proc1 != null && proc2 != null){
                String procName1 = proc1.getSProcTypeName();
                String procName2 = proc2.getSProcTypeName();
                return procName1.compareToIgnoreCase(procName2);
            } else if (proc1 != null){
                return 1;
            } else if (proc2 != null) {
                return -1;
            }
            return 0;
        });
    }

    private Map<String, Object> buildAuditParams(Long viewId, SaveViewDto saveViewDto){
        Map<String, Object> params = new HashMap<>();
        // A new view has no id yet, so the audit records an empty string until addView overwrites
        // it.
        String viewIdParam = viewId != null ? viewId.toString() : "";
        params.put("viewId", viewIdParam);
        params.put("searchViewName", saveViewDto.getName());
        params.put("searchViewDescr", saveViewDto.getDescription());
        // The four flags are stored as boxed booleans, so audit parameters mix string and boolean
        // values.
        params.put("showFormOnResult", saveViewDto.isShowFormOnResult());
        params.put("showSearchResultOnResult", saveViewDto.isShowSearchResultOnResult());
        params.put("acceptManyTasks", saveViewDto.isAcceptManyTasks());
        params.put("acceptFromAllPages", saveViewDto.isAcceptFromAllPages());
        return params;
    }

    /**
     * Spring picks the most specific matching handler, so ServiceException yields status 400 with
     * its message in a failed RestResult.
     */
    @ExceptionHandler(ServiceException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public @ResponseBody RestResult handleBadRequestException(ServiceException e) {
        return new RestResult(false, e.getMessage());
    }

    @ExceptionHandler(Exception.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    public @ResponseBody RestResult handleException(Exception e) {
        return new RestResult(false, e.getMessage());
    }
}
