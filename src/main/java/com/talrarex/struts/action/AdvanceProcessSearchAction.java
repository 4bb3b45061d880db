/*
 * Runs the advanced process and task search behind a Struts action. It either restores a base64
 * JSON search model from a per-session cache by search id, or stores a newly posted model under an
 * id. It then builds lookup tables for the fixed and process-defined search variables, works out
 * paging and sorting from displaytag parameters, and fetches one page of results from Elastic or
 * from the database. A POST is answered with a redirect to a GET carrying the page, source, search
 * id and view id, so the search itself only runs on that GET. Export requests collect every result
 * in packs, and for Excel or CSV they stream a file and return no forward. Results, page figures
 * and flags go to request attributes, while the sort column, order and offset are kept in the
 * session for the next request.
 */
package com.talrarex.struts.action;

import co.elastic.clients.elasticsearch._types.FieldValue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Iterables;
import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.authorization.Right;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.ActionButtons;
import com.talrarex.util.ActivityVariable;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.AdvanceVariableListComp;
import com.talrarex.util.Authorization;
import com.talrarex.util.DisplaytagExportController;
import com.talrarex.util.ProcesType;
import com.talrarex.util.ProcessSearchExtras;
import com.talrarex.util.SearchProcessVariable;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.talrarex.util.UsersManagement;
import com.talrarex.util.workflowData.ActivityData;
import com.valdador.plugin.framework.web.WebFragmentsManager;
import com.valdador.plugin.framework.web.support.MenuItem;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.elastic.search.ElasticValueSearchModelConverter;
import com.valdador.pwfl.elastic.search.model.ElasticSearchModel;
import com.valdador.pwfl.elastic.search.model.ElasticSearchSort;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.AdvanceProcessSearchService;
import com.valdador.pwfl.search.AdvanceVariableFormBuilder;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.search.elastic.ElasticAdvanceProcessSearchResults;
import com.valdador.pwfl.search.elastic.ElasticAdvanceProcessSearchService;
import com.valdador.pwfl.search.elastic.ElasticResultConverterParameters;
import com.valdador.pwfl.search.elastic.ElasticResultToAdvanceSearchResultConverter;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.ShaKey;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.view.ViewService;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.search.model.VariableSearchModelDto;
import com.valdador.pwfl.web.support.distinction.DistinctionUtil;
import com.valdador.pwfl.web.support.form.cache.SearchFormCache;
import com.valdador.pwfl.web.ui.section.SectionHolder;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivityCache;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivityProvider;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialCacheSourceType;
import com.valdador.pwfl.workflow.activity.sequential.cache.view.SequentialActivityViewMapper;
import com.valdador.pwfl.workflow.activity.sequential.cache.view.SequentialCacheKeyViewId;
import com.valdador.pwfl.workflow.search.ActivitySearchQuery;
import com.valdador.pwfl.workflow.search.ProcessSearchQuery;
import com.valdador.pwfl.workflow.search.SearchQuery;
import com.valdador.pwfl.workflow.search.SearchResultActionSection;
import com.valdador.pwfl.workflow.view.ExtendedViewEvaluator;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.QuoteMode;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.displaytag.properties.MediaTypeEnum;
import org.displaytag.util.ParamEncoder;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataType;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.slf4j.LoggerFactory;

/**
 * Keeps no instance state: each request works on locals, request attributes and the session. The
 * static fields hold Spring beans, and the class can only be loaded once the Spring context that
 * SpringContext reads from is available.
 */
public class AdvanceProcessSearchAction extends Action {
	
	/**
	 * Used for the regular debug and error output of the action.
	 */
	private static final org.slf4j.Logger log = LoggerFactory.getLogger(AdvanceProcessSearchAction.class);

	/**
	 * Supplies the result menu that generateMenu filters against the saved search section.
	 */
	private static WebFragmentsManager webFragmentsManager = SpringContext.getBean(WebFragmentsManager.class);

	/**
	 * Turns a decoded SearchFormModelDto into the AdvanceVariableForm arrays that the rest of
	 * execute reads by fixed index.
	 */
	private static AdvanceVariableFormBuilder advanceVariableFormBuilder = SpringContext.getBean(AdvanceVariableFormBuilder.class);

	private static SectionHolder sectionHolder = SpringContext.getBean(SectionHolder.class);

	/**
	 * Receives one pipe-delimited timing line per completed search: user, view name and elapsed
	 * milliseconds.
	 */
	public static Logger performanceLog = Logger.getLogger("PerformanceLog");
	/**
	 * Receives a warning when a user without full system rights asks for a search view that is not
	 * among their own.
	 */
	public static Logger securityLog = Logger.getLogger("Security");

	/**
	 * Holds, per session and view, the page of activities shown, so later sequential navigation
	 * can fetch neighbouring ranges from the view.
	 */
	private static SequentialActivityCache sequentialActivityCache = SpringContext.getBean(SequentialActivityCache.class);
	/**
	 * Maps search ids to base64-encoded search form models within one HTTP session; execute both
	 * writes to it and reads from it.
	 */
	private static final SearchFormCache searchFormCache = SpringContext.getBean(SearchFormCache.class);
	/**
	 * Passed unchanged to the Elastic result converter through the parameters builder.
	 */
	private static ShaKey processKey = SpringContext.getBean(ShaKey.class);
	/**
	 * This and the following final fields have no initializer here; the static block at the end of
	 * the class assigns them when the class is initialised.
	 */
	private static final ElasticAdvanceProcessSearchService elasticAdvanceProcessSearchService;
	private static final ElasticResultToAdvanceSearchResultConverter elasticResultToAdvanceSearchResultConverter;
	private static final Experimental experimental;
	private static final ElasticValueSearchModelConverter elasticValueSearchModelConverter;
	private static final SequentialActivityViewMapper sequentialActivityViewMapper;
	private static final ExtendedViewEvaluator viewEvaluator;

	/**
	 * Searches for one request and returns the forward to render. It returns "showResult" on
	 * success and "showErrorMessage" for a missing search model or a denied view. It returns a
	 * redirect for a POST or for a page number past the last page, null after a streamed Excel or
	 * CSV export, and "showSearchForm" when any exception escapes.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		log.debug("******************************AdvanceProcessSearchAction********************");
		// Start time for the performance log line written just before the result forward.
		Date dt = new Date();
		I18N oMessage = new I18N(request);

		// Whether results are shown at all; set by a displaytag or filter source, by a view that
		// asks for it, or whenever no view is given.
		boolean bShowSearchResultOnResult = Boolean.FALSE;
		// Turns true as soon as any task-related criterion has a value or a ticked checkbox, and
		// it then switches the menu query and the page to activity mode.
		boolean bActivitiesSearch = Boolean.FALSE;
		// Elastic is used only when both the experimental feature and the system parameter are on;
		// otherwise every search goes to the database.
		boolean isElasticFeatureEnabled = experimental
				.hasFeature(ExperimentalFeature.ELASTIC)
				&& SystemProperties.getBoolean(DefinedSystemParameter.ELASTIC_ENABLED);
		request.setAttribute("activeTab", "SearchForm.do");

		try {
			boolean bExport = false;
			// The "source" parameter changes behaviour: "displaytag" marks paging or sorting of
			// existing results, and "filter" clears the saved filter and sort state.
			String sSource = request.getParameter("source");
			boolean isSourcePresent = StringUtils.isNotBlank(sSource);
			boolean isFilterSearch = isSourcePresent
					&& sSource.equalsIgnoreCase("filter");

			// Placeholder only; the user's configured page size replaces it before it is used.
			int iPageSize = 20;
			// Total number of hits, which displaytag needs to draw the pager; it comes from
			// Elastic, from the database count query, or is 0 after a failure.
			int iMaxPageSize = 0;
			int iOffset = 0;
			int iPageNr = 0;

			int iSortColumnNr = 0;
			int iSortOrderType = 0;
			String sSortColumnName = "";
			String sView_Name = "";

			// getSession(false) does not create a session, so a request without one fails on the
			// next line and ends in the outer catch, which shows the search form.
			HttpSession oSession = request.getSession(false);
			String sName = (String) oSession.getAttribute("username");

			AdvanceVariableForm[] advanceSearchVariables = null;
			AdvanceVariableForm[] advanceSearchExtras = null;

			// A non-blank "searchFormModel" parameter carries the model from the new front end,
			// encoded in base64, and marks a fresh search.
			String encodedSearchFormModel = request.getParameter("searchFormModel");
			boolean isNewFrontendSearch = StringUtils.isNotBlank(encodedSearchFormModel);
			// A forwarding action can hand over the id as a request attribute, so the attribute is
			// read when the parameter is blank.
			String searchId = request.getParameter("searchId");

			if (StringUtils.isBlank(searchId))
				searchId = (String) request.getAttribute("searchId");

			Map<String, String> sessionCache = searchFormCache.getCache(oSession);
			// A search can only go on if its id is already cached in this session or a new model
			// was posted; anything else is answered with an error page.
			boolean isFormCached = StringUtils.isNotBlank(searchId)
					&& sessionCache.containsKey(searchId);

			if ((!isFormCached) && (!isNewFrontendSearch)) {
				request.setAttribute("message",
						oMessage.getString("Niepoprawne_kryteria_wyszukiwania"));
				return mapping.findForward("showErrorMessage");
			}

			// A re-posted model replaces the cached one under the same id, so a bookmarked or
			// redirected URL keeps its id; a first post gets a random UUID.
			if (isNewFrontendSearch) {
				if (!isFormCached)
					searchId = UUID.randomUUID().toString();

				// Storing the model here is what lets the GET after the redirect find it through
				// the cache.
				sessionCache.put(searchId, encodedSearchFormModel);
			}

			// An empty list asks Elastic for the first pack; each later pack passes the sort
			// values of the previous pack's last hit.
			List<FieldValue> searchAfterSorters = Collections.emptyList();

			boolean isAdvancedSearch = SystemProperties
					.getBoolean(DefinedSystemParameter.ADVANCED_SEARCH);
			// Aggregating table variables into one row needs both the advanced-search parameter
			// and its own parameter.
			boolean isAggregateArrayVariablesEnabled = (isAdvancedSearch)
					&& SystemProperties
							.getBoolean(DefinedSystemParameter.AGGREGATE_ARRAY_VARIABLES_ENABLED);

			// The six maps below describe each searchable variable by name: array position, label,
			// type, subtype, list labels and list keys.
			HashMap<String, Integer> hmVariables = new HashMap();
			HashMap<String, String> hmVariablesViewName = new HashMap();
			HashMap<String, String> hmVariablesTypes = new HashMap();
			HashMap<String, String> hmVariablesSubTypes = new HashMap();
			HashMap<String, String[]> hmVariablesListValues = new HashMap();
			HashMap<String, String[]> hmVariablesListKeys = new HashMap();


			List<String> displayedInOneRowTableVariables = new ArrayList();
			List<String> tableVariables = new ArrayList();

			// Slots 0 to 19 are the fixed criteria in the order of the form array. Process data
			// fields are added later with their own array index, so a position above 19 marks a
			// process variable when active columns are checked.
			hmVariables.put("processType", Integer.valueOf(0));
			hmVariables.put("procName", Integer.valueOf(1));
			hmVariables.put("procDescr", Integer.valueOf(2));
			hmVariables.put("procInitiator", Integer.valueOf(3));
			hmVariables.put("procStateSelect", Integer.valueOf(4));
			hmVariables.put("realizationPercent", Integer.valueOf(5));
			hmVariables.put("procStart", Integer.valueOf(6));
			hmVariables.put("procFinish", Integer.valueOf(7));
			hmVariables.put("processDeadline", Integer.valueOf(8));

			hmVariables.put("taskName", Integer.valueOf(9));
			hmVariables.put("taskStateSelect", Integer.valueOf(10));
			hmVariables.put("taskUser", Integer.valueOf(11));
			hmVariables.put("taskStart", Integer.valueOf(12));
			hmVariables.put("taskFinish", Integer.valueOf(13));
			hmVariables.put("taskDeadline", Integer.valueOf(14));

			hmVariables.put("onlyActiveTask", Integer.valueOf(15));
			hmVariables.put("onlyLoggedUserTask", Integer.valueOf(16));

			hmVariables.put("procDefId", Integer.valueOf(17));
			hmVariables.put("taskDeadlineName", Integer.valueOf(18));
			hmVariables.put("resultsInOneRow", Integer.valueOf(19));

			// Labels are resolved per request from the request's locale through I18N.
			hmVariablesViewName.put("processType", oMessage.getString("Typ_procesu"));
			hmVariablesViewName.put("procName", oMessage.getString("Nazwa_procesu"));
			hmVariablesViewName.put("procDescr", oMessage.getString("Opis_procesu"));
			hmVariablesViewName.put("procInitiator", oMessage.getString("Inicjator"));
			hmVariablesViewName.put("procStateSelect", oMessage.getString("Status_procesu"));
			hmVariablesViewName.put("realizationPercent", oMessage.getString("Procent_realizacji"));

			hmVariablesViewName.put("procStart", oMessage.getString("Data_rozpoczecia"));
			hmVariablesViewName.put("procFinish", oMessage.getString("Data_zakonczenia"));
			hmVariablesViewName.put("processDeadline", oMessage.getString("Przekroczenie_terminu_w_dn"));

			hmVariablesViewName.put("taskName", oMessage.getString("Nazwa_zadania"));
			hmVariablesViewName.put("taskStateSelect", oMessage.getString("Status_zadania"));
			hmVariablesViewName.put("taskUser", oMessage.getString("Wykonawca"));
			hmVariablesViewName.put("taskStart", oMessage.getString("Data_rozpoczecia"));
			hmVariablesViewName.put("taskFinish", oMessage.getString("Data_zakonczenia"));
			hmVariablesViewName.put("taskDeadline", oMessage.getString("Przekroczenie_terminu_zadania_w_dn"));

			hmVariablesViewName.put("onlyActiveTask", oMessage.getString("Tylko_zadania_do_wykonania"));
			hmVariablesViewName.put("onlyLoggedUserTask", oMessage.getString("Tylko_moje_zadania"));
			hmVariablesViewName.put("procDefId", oMessage.getString("n_a"));
			hmVariablesViewName.put("taskDeadlineName", oMessage.getString("Nazwa_terminu_ostatecznego"));
			hmVariablesViewName.put("resultsInOneRow", MessageHelper
					.getMessage("Wyswietl_wyniki_zmiennych__tabelarycznych_w_jednym_wierszu"));

			// The type decides how values are compared and, in exports, how cells are written;
			// three of the fixed fields are dates and two are whole numbers.
			hmVariablesTypes.put("processType", "STRING");
			hmVariablesTypes.put("procName", "STRING");
			hmVariablesTypes.put("procDescr", "STRING");
			hmVariablesTypes.put("procInitiator", "STRING");
			hmVariablesTypes.put("procStateSelect", "STRING");
			hmVariablesTypes.put("realizationPercent", "STRING");

			hmVariablesTypes.put("procStart", "DATE");
			hmVariablesTypes.put("procFinish", "DATE");
			hmVariablesTypes.put("processDeadline", "INTEGER");

			hmVariablesTypes.put("taskName", "STRING");
			hmVariablesTypes.put("taskStateSelect", "STRING");
			hmVariablesTypes.put("taskUser", "STRING");
			hmVariablesTypes.put("taskStart", "DATE");
			hmVariablesTypes.put("taskFinish", "DATE");
			hmVariablesTypes.put("taskDeadline", "INTEGER");
			hmVariablesTypes.put("procDefId", "STRING");
			hmVariablesTypes.put("taskDeadlineName", "STRING");
			hmVariablesTypes.put("resultsInOneRow", "STRING");

			// Only these three fixed fields are list boxes; their label and key arrays are filled
			// below.
			hmVariablesSubTypes.put("procStateSelect", "LISTBOX");
			hmVariablesSubTypes.put("taskStateSelect", "LISTBOX");
			hmVariablesSubTypes.put("processType", "LISTBOX");

			// The label and key arrays are parallel by index: the fourth process-state label is
			// shown for the key "closed.completed".
			hmVariablesListValues.put("procStateSelect", new String[] { oMessage.getString("Uruchomiony"),
					oMessage.getString("Oczekujacy_na_uruchomienie"),
					oMessage.getString("Zawieszony"), oMessage.getString("Zakonczony"), oMessage.getString("Przerwany"),
					oMessage.getString("Anulowany") });

			hmVariablesListValues.put("taskStateSelect", new String[] { oMessage.getString("Uruchomione"),
					oMessage.getString("Oczekujace_na_uruchomienie"),
					oMessage.getString("Zawieszone"), oMessage.getString("Otwarte"), oMessage.getString("Zakonczone"),
					oMessage.getString("Przerwane"), oMessage.getString("Anulowane") });
			hmVariablesListKeys.put("procStateSelect", new String[] { "open.running", "open.not_running.not_started",
					"open.not_running.suspended", "closed.completed", "closed.terminated",
					"closed.aborted" });
			// The task state list has seven entries, one more than the process list, and the extra
			// "open%" key stands for every open task state.
			hmVariablesListKeys.put("taskStateSelect", new String[] { "open.running", "open.not_running.not_started",
					"open.not_running.suspended", "open%", "closed.completed", "closed.terminated",
					"closed.aborted" });

			// Rights are read in one JDBC connection: the user's own resource rights plus one
			// rights map per group the user belongs to, in group order.
			List<ProcesType> alProcTypes = SearchProcessVariable.SearchProcessesTypes(request);
			Map<String, Right> userRights = new HashMap<>();
			List<Map<String, Right>> groupRights = new ArrayList<>();
			final List<String> userGroups = new ArrayList<>();
			TransactionWrapper.get().doInJdbcConnection((TransactionWrapper.JdbcRunnable) (c) -> {
				userGroups.addAll(Authorization.GetGroups(c, sName));
				Map<String, Right> resourceRights = Authorization.getResourceRights(c, sName, false);
				userRights.putAll(resourceRights);
				for (String group : userGroups) {
					groupRights.add(Authorization.getResourceRights(c, group, true));
				}
			});
			// Only process types on which the user has full view right stay; their ids later
			// become the authorised process definitions for Elastic.
			List<ProcesType> alNewProcTypes = filterUnauthorizedProcesses(alProcTypes, sName, userRights, groupRights, userGroups);
			String[] processTypeValues = new String[alNewProcTypes.size()];
			String[] processTypeKeys = new String[alNewProcTypes.size()];
			for (int i = 0; i < processTypeValues.length; i++) {
				processTypeValues[i] = alNewProcTypes.get(i).getSProcTypeName();
				processTypeKeys[i] = alNewProcTypes.get(i).getSProcTypeId();
			}
			hmVariablesListValues.put("processType", processTypeValues);
			hmVariablesListKeys.put("processType", processTypeKeys);

			// Any source other than displaytag starts a new search, so the saved sort column and
			// order are dropped.
			if ((isSourcePresent) && (sSource.compareToIgnoreCase("displaytag") == 0)) {
				bShowSearchResultOnResult = Boolean.TRUE;
			} else {
				oSession.setAttribute("sSortColumnName", null);
				oSession.setAttribute("iSortOrderType", null);
			}

			iPageSize = UsersManagement.getUserDefinedPageSize(sName);
			String requestParamViewId = request.getParameter("viewId");
			// A missing viewId becomes the empty string, and every later view check treats blank
			// as "no view".
			String sViewId = requestParamViewId != null ? requestParamViewId : "";

			UserSearchViewTable userSearchViewTable = null;

			DBManagement dbManagement = new DBManagement();

			// Without a Struts form an empty DynaActionForm is used, so the variable arrays must
			// come from the cached model below.
			DynaActionForm advanceSearchForm = (form != null) ? (DynaActionForm) form : new DynaActionForm();
			SearchFormModelDto searchFormModelDto = null;

			// Only a GET rebuilds the form from the cache, because every POST is redirected before
			// the search runs.
			if (request.getMethod().equals("GET")) {
				searchFormCache.getValueFromCache(oSession, searchId);
				Optional<String> cachedEncodedSearchModel = searchFormCache.getValueFromCache(oSession, searchId);
				
				// Cached value is base64 of UTF-8 JSON; it is decoded back to a SearchFormModelDto
				// and rebuilt into the variable and extra arrays.
				if (cachedEncodedSearchModel.isPresent()) {
					byte[] decodedBytes = Base64.getDecoder()
							.decode(cachedEncodedSearchModel.get().getBytes(StandardCharsets.UTF_8));
					String searchModelForm = new String(decodedBytes, StandardCharsets.UTF_8);
					searchFormModelDto = new ObjectMapper().readValue(searchModelForm, SearchFormModelDto.class);
				
					advanceSearchVariables = advanceVariableFormBuilder.buildAdvanceFormVariables(searchFormModelDto);
					advanceSearchExtras = advanceVariableFormBuilder
							.buildAdvanceVariableFormExtras(searchFormModelDto.getExtrasSearchModel());

					boolean showResultsInOneRow = true;
					// Table variables are the process variables whose value has a non-blank
					// subtype, and the same list is used as the set shown in one row.
					tableVariables = (List)searchFormModelDto.getProcessVariablesSearchModel()
							.getVariables()
							.stream()
							.filter(v -> StringUtils.isNotBlank(v.getValue().getSubType()))
							.map(VariableSearchModelDto::getId).collect(Collectors.toList());
					displayedInOneRowTableVariables = tableVariables;
					// Placing the arrays into the form map is what the later get("variable") and
					// get("extra") calls read.
					advanceSearchForm.getMap().put("variable", advanceSearchVariables);
					advanceSearchForm.getMap().put("extra", advanceSearchExtras);

					// The page re-submits the encoded model and its id, so the next request finds
					// the same cached search.
					request.setAttribute("encodedSearchFormModel", cachedEncodedSearchModel.get());
					request.setAttribute("searchId", searchId);
				}

			}

			// A filter search clears the saved filter form, offset, sort state and search bean,
			// and always shows results.
			if (isFilterSearch) {
				oSession.setAttribute("m_bFilterSearch", null);
				oSession.setAttribute("filterVariableListForm", null);
				oSession.setAttribute("iOffset", null);
				oSession.setAttribute("iSortOrderType", null);
				oSession.setAttribute("sSortColumnName", null);

				oSession.setAttribute("advanceSearchBean", null);

				bShowSearchResultOnResult = Boolean.TRUE;
			}

			// Full right on "System" lets a user open any saved view and turns on admin mode.
			int iAdmRight = Authorization.checkRight("System", sName, false, false);
			// For a view id, a user without full system rights must own a view of source
			// "advanceSearch" with that same id; for example, asking for view 42 when the user's
			// views are 7 and 9 is logged and refused.
			if ((sViewId != null) && (sViewId.compareToIgnoreCase("") != 0)) {
				userSearchViewTable = dbManagement.getUserSearchView(sViewId);

				if (userSearchViewTable != null) {
					if (iAdmRight != Authorization.FULL) {
						ArrayList<UserSearchViewTable> alUserViews = dbManagement
								.GetAllUserSearchViewsForUserSource(sName, "advanceSearch");
						String viewId = sViewId;
						boolean check = alUserViews.stream()
								.anyMatch(userView -> userView.getId().toString().equals(viewId));
						if (!check) {
							securityLog.warn("Próba dostępu do chronionego widoku: użytkownik: " + sName + ", idWidoku: "
									+ sViewId);

							request.setAttribute("message", oMessage.getString("Brak_uprawnien"));
							return mapping.findForward("showErrorMessage");
						}
					}

					// The stored view name is used in the performance log and as the operation
					// source.
					sView_Name = userSearchViewTable.getViewName();
					log.debug("Nazwa widoku " + sView_Name);
					String sShowForm = userSearchViewTable.getShowFormOnResult();
					if ((sShowForm != null) && (sShowForm.compareToIgnoreCase("true") == 0)) {
						request.setAttribute("showForm", "TRUE");
					}
					String sShowSearchResultOnResult = userSearchViewTable.getShowSearchResultOnResult();
					if ((sShowSearchResultOnResult != null)
							&& (sShowSearchResultOnResult.compareToIgnoreCase("true") == 0))
						bShowSearchResultOnResult = Boolean.TRUE;
				}
			} else {
				// Without a view, results are shown right away.
				bShowSearchResultOnResult = Boolean.TRUE;
			}
			// The form is never null here because of the fallback above, so this block runs on
			// every request that reaches it.
			if (advanceSearchForm != null) {
				// Displaytag encodes parameter names from the table id "task": "p" holds the page,
				// "e" the export type, "o" the sort order and "s" the sort column.
				String pageNr = new ParamEncoder("task").encodeParameterName("p");
				log.debug("pageNr:" + pageNr);
				String pageNrValue = request.getParameter(pageNr);

				log.debug("pageNrValue:" + pageNrValue);
				try {
					// A missing page means page 1, and an unparsable one is logged and also
					// becomes page 1.
					iPageNr = pageNrValue != null ? Integer.parseInt(pageNrValue) : 1;
				} catch (Exception e) {
					log.error("Błąd przy określaniu pagingu : ", e);
					iPageNr = 1;
				}
				// Page 3 with 20 rows gives offset 40; page 0 or a negative page gives a negative
				// value, which is clamped to 0.
				iOffset = (iPageNr - 1) * iPageSize;
				if (iOffset < 0) {
					iOffset = 0;
				}

				// Post, redirect, get: the POST only encodes page, source, search id and view id
				// into a GET URL, and the GET does the search with the cached model.
				if (request.getMethod().equals("POST")) {
					StringBuilder redirectUrlBuilder = new StringBuilder();
					redirectUrlBuilder.append("AdvanceProcessSearch.do?");
					redirectUrlBuilder.append(pageNr).append("=").append(iPageNr);

					if (isSourcePresent)
						redirectUrlBuilder.append("&").append("source").append("=").append(sSource);

					if (StringUtils.isNotBlank(searchId))
						redirectUrlBuilder.append("&searchId=").append(searchId);

					if (StringUtils.isNotBlank(sViewId)) {
						// The view id now travels in the URL, so the copy in the session is
						// dropped.
						oSession.removeAttribute("viewId");
						redirectUrlBuilder.append("&viewId=").append(sViewId);
					}

					return new ActionForward(redirectUrlBuilder.toString(),
							true);
				}
				// The mere presence of the export parameter turns on export; its value picks the
				// format further down.
				try {
					String exportType = new ParamEncoder("task").encodeParameterName("e");
					log.debug("exportType:" + exportType);
					String sVal = request.getParameter(exportType);

					log.debug("sVal:" + sVal);

					if (sVal != null)
						bExport = true;
				} catch (Exception e) {
					log.debug("Blad, brak exportu");
				}

				// Collects the variables in array order and stops at the first empty or unnamed
				// entry, except that index 19 is taken even when empty.
				ArrayList<AdvanceVariableForm> alVariableList = new ArrayList();
				AdvanceVariableForm[] searchVariable = (AdvanceVariableForm[]) advanceSearchForm
						.get("variable");
				for (int i = 0; (i < searchVariable.length)
						&& ((i == 19)
								|| ((searchVariable[i] != null) && (searchVariable[i].getName() != null))); i++) {
					alVariableList.add(searchVariable[i]);
				}
				AdvanceVariableListComp avc = new AdvanceVariableListComp();
				// The sorted order is what displaytag column numbers are mapped onto below.
				Collections.sort(alVariableList, avc);

				try {
					String sOrder = new ParamEncoder("task").encodeParameterName("o");
					String sSortColumnNr = new ParamEncoder("task").encodeParameterName("s");

					log.debug("sOrder:" + sOrder);
					String sOrderVal = request.getParameter(sOrder);
					String sSortColumnNrVal = request.getParameter(sSortColumnNr);

					log.debug("sOrderVal:" + sOrderVal);

					// A numeric column parameter is halved to index the sorted list, so column 6
					// gives entry 3 and its name; a non-numeric one is used as the column name
					// itself.
					if (sOrderVal != null) {
						iSortOrderType = Integer.parseInt(sOrderVal);

						try {
							iSortColumnNr = Integer.parseInt(sSortColumnNrVal);
							AdvanceVariableForm var = alVariableList.get(iSortColumnNr / 2);
							sSortColumnName = var.getName();
						} catch (NumberFormatException numberEx) {
							sSortColumnName = sSortColumnNrVal;
						}
					} else {
						// Without a sort order in the request, the previous column from the
						// session is reused, and the direction comes from the first sorted
						// variable: "ASC" gives 2 and anything else gives 1.
						sSortColumnName = (String) oSession.getAttribute("sSortColumnName");
						if (sSortColumnName != null) {

							AdvanceVariableForm sortVariable = alVariableList.get(0);

							Integer ISortOrderType = Integer.valueOf(1);
							if (sortVariable != null) {
								ISortOrderType = (sortVariable.getSortType() != null)
										&& sortVariable.getSortType().equalsIgnoreCase("ASC") ? Integer.valueOf(2)
												: Integer.valueOf(1);
							}
							if (ISortOrderType != null) {
								iSortOrderType = new Integer(ISortOrderType.intValue()).intValue();
							} else {
								sOrder = new ParamEncoder("task").encodeParameterName("o");
								sOrderVal = request.getParameter(sOrder);
								if (sOrderVal != null) {
									iSortOrderType = Integer.parseInt(sOrderVal);
								}
							}
						}
					}
				} catch (Exception e) {
					sSortColumnName = (String) oSession.getAttribute("sSortColumnName");
					if (sSortColumnName != null) {
						Integer ISortOrderType = (Integer) oSession.getAttribute("iSortOrderType");
						if (ISortOrderType != null) {
							iSortOrderType = new Integer(ISortOrderType.intValue()).intValue();
						} else {
							String sOrder = new ParamEncoder("task").encodeParameterName("o");
							String sOrderVal = request.getParameter(sOrder);
							if (sOrderVal != null) {
								iSortOrderType = Integer.parseInt(sOrderVal);
							}
						}
					} else {
						log.debug("Blad, brak sort ");
					}
				}
				// Export fetches everything, so paging is turned off with offset 0 and size 0.
				if (bExport) {
					iOffset = 0;
					iPageSize = 0;
				}
				// A non-numeric view id throws here and ends in the outer catch.
				Long viewId = StringUtils.isNotBlank(sViewId) ? Long.parseLong(sViewId) : null;

				// The database search writes its count SQL into index 0 of this vector, and the
				// total is computed from it later.
				Vector vCountQuery = new Vector();
				HashMap<String, String> hmExTypeVariables = new HashMap();
				WorkflowProcess wp = null;
				int processRights = Authorization.NONE;
				// One pass over all form variables decides activity mode, looks up the chosen
				// process definition and the delete right on it, and reads type metadata for that
				// process's data fields.
				for (int i = 0; i < searchVariable.length; i++) {
					AdvanceVariableForm advSearchVariable = searchVariable[i];
					
					if (advSearchVariable != null) {

						String sVariableName = advSearchVariable.getName();
						String sValue = advSearchVariable.getValue();
						String sValue2 = advSearchVariable.getValue2();
						String sActive = advSearchVariable.getActive();
						String variableViewName = "";
						String variableType = "";
						String variableSubType = "";
						
						// The first unnamed entry ends the pass, just as it ended the column list
						// above.
						if (sVariableName == null)
							break;

						// Activity mode is entered by any task field with a first or second value,
						// or with its checkbox set to "on".
						if (!bActivitiesSearch)
							if ((sVariableName.compareToIgnoreCase("taskName") == 0)
									|| (sVariableName.compareToIgnoreCase("taskStateSelect") == 0)
									|| (sVariableName.compareToIgnoreCase("taskUser") == 0)
									|| (sVariableName.compareToIgnoreCase("taskStart") == 0)
									|| (sVariableName.compareToIgnoreCase("taskFinish") == 0)
									|| (sVariableName.compareToIgnoreCase("taskDeadline") == 0)
									|| (sVariableName.compareToIgnoreCase("onlyActiveTask") == 0)
									|| (sVariableName.compareToIgnoreCase("onlyLoggedUserTask") == 0)
									|| (sVariableName.compareToIgnoreCase("taskDeadlineName") == 0))
								if ((!Tools.isNullOrEmpty(sValue)) || (!Tools.isNullOrEmpty(sValue2))
										|| ((sActive != null) && (sActive.compareToIgnoreCase("on") == 0))) {
									bActivitiesSearch = Boolean.TRUE;
								}
						// Once either process field has given full rights, later checks are
						// skipped; a blank value gives no process, which means no rights.
						if (sVariableName.compareToIgnoreCase("processType") == 0) {
							WorkflowProcess proc = StringUtils.isNotBlank(sValue)?SharkFunctions.getWorkflowProcessByDefId(sValue):null;
							processRights = (processRights == Authorization.FULL) ? processRights
									: checkProcessRights(sName, proc);
						}
						if (sVariableName.compareToIgnoreCase("procDefId") == 0) {
							wp = StringUtils.isNotBlank(sValue) ? SharkFunctions.getWorkflowProcessByDefId(sValue) : null;
							processRights = (processRights == Authorization.FULL) ? processRights
									: checkProcessRights(sName, wp);
						}

						// The process definition is known only after the procDefId slot at index
						// 17 has been read, so only data fields at later indexes get metadata.
						if (wp != null) {
							DataField dataField = wp.getDataField(sVariableName);
							if (dataField != null) {

								// The data field is recorded with its array index, which is above
								// 19 for fields after the fixed slots, and that index marks it as
								// a process variable.
								hmVariables.put(sVariableName, Integer.valueOf(i));

								variableViewName = dataField.getName();
								hmVariablesViewName.put(sVariableName, variableViewName);

								ExtendedAttributes variableExtendedAttributes = dataField.getExtendedAttributes();
								DataType dtType = dataField.getDataType();

								// The basic XPDL type name, such as "STRING" or "INTEGER", decides
								// how filters and export cells treat the variable.
								variableType = dtType.getDataTypes().getBasicType().getType();
								hmVariablesTypes.put(sVariableName, variableType);
								if (variableExtendedAttributes.containsElement("SUBTYPE")) {
									ExtendedAttribute ea = variableExtendedAttributes
											.getFirstExtendedAttributeForName("SUBTYPE");
									variableSubType = ea.getVValue();
								}
								if (variableExtendedAttributes.containsElement("EXTYPE")) {
									ExtendedAttribute ea = variableExtendedAttributes
											.getFirstExtendedAttributeForName("EXTYPE");
									hmExTypeVariables.put(sVariableName, ea.getVValue());
								}
								// VALUES is split on newlines into items that serve as both labels
								// and keys, so "A\nB" gives ["A","B"]; a value that starts with
								// '<' and ends with '>' instead clears the subtype and adds no
								// list.
								if (variableExtendedAttributes.containsElement("VALUES")) {
									ExtendedAttribute ea = variableExtendedAttributes
											.getFirstExtendedAttributeForName("VALUES");
									String sValues = ea.getVValue();
									String[] sVal = sValues.split("\n");
									if ((sValues.indexOf('<') == 0) && (sValues.indexOf('>') == sValues.length() - 1)) {
										variableSubType = "";
									} else {
										hmVariablesListValues.put(sVariableName, sVal);
										hmVariablesListKeys.put(sVariableName, sVal);
									}
								}
								hmVariablesSubTypes.put(sVariableName, variableSubType);
							}
						}
					}
				}
				ArrayList<AdvanceSearchResult> alResult = null;
				ElasticSearchModel elasticSearchModel = null;
				String sortDirection = null;

				// Order 2 means ascending and 1 descending; any other value leaves the direction
				// null.
				if ((iSortOrderType == 2) || (iSortOrderType == 1)) {
					sortDirection = (iSortOrderType == 2) ? "ASC" : "DESC";
				}

				// With Elastic, process rights are checked when there is no view or the view
				// belongs to the current user.
				boolean checkProcessesRight = (isElasticFeatureEnabled)
						&& ((userSearchViewTable == null)
								|| (sName.equalsIgnoreCase(userSearchViewTable.getUserName())));

				boolean emptyProcessDefSearch = AdvanceProcessSearchService.checkEmptyProcessDef(searchFormModelDto);
				boolean openAndMyActivitiesCheckboxes = AdvanceProcessSearchService
						.checkOpenAndMyActivitiesCheckboxes(searchFormModelDto);
				boolean openAndUsernameTagActivities = AdvanceProcessSearchService
						.checkOpenAndUsernameTagActivities(searchFormModelDto);

				log.debug("checkProcessesRight: " + checkProcessesRight + " emptyProcessDefSearch: "
						+ emptyProcessDefSearch + " openAndMyActivitiesCheckboxes: " + openAndMyActivitiesCheckboxes
						+ " openAndUsernameTagActivities: " + openAndUsernameTagActivities);

				// Rights are skipped when they need no check and a process definition is chosen,
				// or when either the open-and-mine checkboxes or the open-and-username-tag
				// criteria are set. Example: Elastic on, no view, empty definition and no such
				// criteria means the authorised type keys are applied.
				boolean doNotCheckRights = ((!checkProcessesRight)
						&& (!emptyProcessDefSearch)) || openAndMyActivitiesCheckboxes
						|| openAndUsernameTagActivities;

				List<String> authorizedProcessDefIds = (doNotCheckRights) ? null
						: Arrays.asList(processTypeKeys);

				ElasticResultConverterParameters.ElasticResultConverterParametersBuilder elasticResultConverterParametersBuilder = ElasticResultConverterParameters
						.builder();

				// If rights must be checked and the user is authorised for no process type, the
				// result is empty and Elastic is not queried.
				if ((isElasticFeatureEnabled) && (!doNotCheckRights)
						&& (CollectionUtils.isEmpty(authorizedProcessDefIds))) {
					alResult = null;
					iMaxPageSize = 0;
				} else if (isElasticFeatureEnabled) {
					try {
						// The converter gets the authorised definition ids only when rights are
						// checked.
						elasticSearchModel = elasticValueSearchModelConverter.fromSearchModel(searchFormModelDto,
								sSortColumnName, sortDirection, !doNotCheckRights, authorizedProcessDefIds);

						// Collectors.toMap throws on a duplicate field id, which lands in the
						// catch below and yields an empty result.
						Map<String, String> sorters = (Map) elasticSearchModel.getSorters().stream()
								.filter(sorter -> sorter.getFieldId() != null).collect(
										Collectors.toMap(ElasticSearchSort::getFieldId, ElasticSearchSort::getSortDirection));

						// The builder collects everything the converter needs apart from the hits;
						// each later search sets its hits and builds a fresh parameter object.
						elasticResultConverterParametersBuilder
								.searchFormModelDto(searchFormModelDto).alVariableList(alVariableList)
								.isExport(bExport).viewId(viewId).searchId(searchId).source(sSource)
								.userRights(userRights).userGroupRights(groupRights).hmSubTypeVariables(hmVariablesSubTypes)
								.hmTypeVariables(hmVariablesTypes).processKey(processKey)
								.tableVariables(tableVariables)
								.displayedInOneRowTableVariables(displayedInOneRowTableVariables)
								.sorters(sorters)
								.hmExTypeVariables(hmExTypeVariables).userName(sName);
					} catch (Exception e) {
						log.error(e.getMessage(), e);
						alResult = null;
						iMaxPageSize = 0;
					}

				}

				// Highest hit position the page needs; page 3 with 20 rows gives 60, and if that
				// is above the Elastic result window the database is queried instead.
				long currentSearchResultCount = iPageNr * iPageSize;
				long EFFECTIVE_ELASTIC_LIMIT = SystemProperties
						.getLong(DefinedSystemParameter.ELASTIC_MAX_RESULT_WINDOW);

				if (bShowSearchResultOnResult == Boolean.TRUE) {
					// Excel and CSV exports are streamed by their own methods when their system
					// parameter is on and the export code matches, and the action returns null
					// because the response has already been written.
					if (bExport) {
						String exportType = (new ParamEncoder("task")).encodeParameterName("e");
						String exportTypeValue = request.getParameter(exportType);

						if ((SystemProperties
								.getBoolean(DefinedSystemParameter.USE_SYSTEM_ADVANCE_SEARCH_EXCEL_EXPORT))
								&& (exportTypeValue.equalsIgnoreCase(String.valueOf(MediaTypeEnum.EXCEL.getCode())))) {
							int resultsCount = doExcelExport(searchVariable, sName, iSortOrderType,
									sSortColumnName, Tools.isNullOrEmpty(sViewId), request, response,
									isElasticFeatureEnabled, elasticResultConverterParametersBuilder,
									elasticSearchModel);

							Map<String, Object> params = new HashMap();

							if (userSearchViewTable != null) {
								params.put("viewId", userSearchViewTable.getId());
								params.put("viewName", userSearchViewTable.getViewName());
							}

							params.put("resultsCount", Integer.valueOf(resultsCount));

							// The audit entry records the view id and name when a view was loaded,
							// and the number of rows written.
							request.setAttribute("audit",
									AuditBuilder.getInstance().type(AuditTypes.AUDIT_SEARCH_EXCEL_EXPORT).params(params)
											.buildSuccess());

							return null;
						}
						if ((SystemProperties.getBoolean(DefinedSystemParameter.USE_SYSTEM_ADVANCE_SEARCH_CSV_EXPORT))
								&& (exportTypeValue.equalsIgnoreCase(String.valueOf(MediaTypeEnum.CSV.getCode())))) {
							doCsvExport(searchVariable, sName, iSortOrderType, 
									sSortColumnName, Tools.isNullOrEmpty(sViewId), request, response, isElasticFeatureEnabled, elasticSearchModel,elasticResultConverterParametersBuilder);
							return null;
						}
					}

					// Other export formats go through displaytag, so every hit is gathered into
					// one list in packs of the configured size.
					if (bExport) {
						int packSize = SystemProperties
								.getLong(DefinedSystemParameter.PACK_SIZE_IN_ADVANCE_SEARCH_EXPORT)
								.intValue();

						int offset = 0;
						int iterations = 0;

						alResult = new ArrayList();
						ArrayList<AdvanceSearchResult> partialResults=null;
						// Elastic pages with search_after: each pack passes the sort values of the
						// previous pack's last hit and so skips nothing.
						if (isElasticFeatureEnabled) {
							try {
								ElasticAdvanceProcessSearchResults elasticAdvanceProcessSearchResults = elasticAdvanceProcessSearchService.search(
										elasticSearchModel, searchAfterSorters, packSize);
								
								searchAfterSorters = resolveSearchAfterSorters(elasticAdvanceProcessSearchResults);
								
								iMaxPageSize = (int)elasticAdvanceProcessSearchResults.getCount();

								elasticResultConverterParametersBuilder
										.elasticAdvanceProcessSearchResults(elasticAdvanceProcessSearchResults);
								partialResults = (ArrayList) elasticResultToAdvanceSearchResultConverter
										.convert(elasticResultConverterParametersBuilder.build());
							} catch (Exception e) {
								log.error(e.getMessage(), e);
								partialResults = null;
								iMaxPageSize = 0;
							}
						} else {
							// The database pages by offset: after the first pack of 500 the loop
							// asks from 500, then from 1000.
							partialResults = dbManagement.AdavanceProcessSearch(searchVariable, sName, packSize, offset,
									iSortOrderType, sSortColumnName, vCountQuery, 
									Tools.isNullOrEmpty(sViewId), true, request,false,false,viewId);
						}
						// A null or empty pack ends the loop; an Elastic failure gives null and so
						// stops it too.
						while (CollectionUtils.isNotEmpty(partialResults)) {
							log.info("Iteracja: " + ++iterations);

							offset = iterations * packSize;
							alResult.addAll(partialResults);

							if (isElasticFeatureEnabled) {
								try {
									ElasticAdvanceProcessSearchResults elasticAdvanceProcessSearchResults = elasticAdvanceProcessSearchService
											.search(elasticSearchModel, searchAfterSorters,
													packSize);
									
									searchAfterSorters = resolveSearchAfterSorters(elasticAdvanceProcessSearchResults);
									
									iMaxPageSize = (int) elasticAdvanceProcessSearchResults.getCount();

									elasticResultConverterParametersBuilder
											.elasticAdvanceProcessSearchResults(elasticAdvanceProcessSearchResults);
									partialResults = (ArrayList) elasticResultToAdvanceSearchResultConverter
											.convert(elasticResultConverterParametersBuilder.build());
								} catch (Exception e) {
									log.error(e.getMessage(), e);
									partialResults = null;
									iMaxPageSize = 0;
								}
							} else {
								partialResults = dbManagement.AdavanceProcessSearch(searchVariable, sName, packSize,
										offset, iSortOrderType, sSortColumnName, vCountQuery,
										Tools.isNullOrEmpty(sViewId), true, request,false,false,viewId);
							}

						}
					} else {
						// A normal page uses Elastic only within the result window and when the
						// search model was built; with Elastic on, the window respected and no
						// model, neither branch runs and the result stays null.
						if ((isElasticFeatureEnabled)
								&& (currentSearchResultCount <= EFFECTIVE_ELASTIC_LIMIT)
								&& (Objects.nonNull(elasticSearchModel))) {
							try {
								ElasticAdvanceProcessSearchResults elasticAdvanceProcessSearchResults = elasticAdvanceProcessSearchService
										.search(elasticSearchModel, iOffset, iPageSize);

								iMaxPageSize = (int) elasticAdvanceProcessSearchResults.getCount();

								elasticResultConverterParametersBuilder
										.elasticAdvanceProcessSearchResults(elasticAdvanceProcessSearchResults);
								alResult = (ArrayList) elasticResultToAdvanceSearchResultConverter
										.convert(elasticResultConverterParametersBuilder.build());
							} catch (Exception e) {
								log.error(e.getMessage(), e);
								alResult = null;
								iMaxPageSize = 0;
							}
						} else if ((!isElasticFeatureEnabled)
								|| ((isElasticFeatureEnabled) && (currentSearchResultCount > EFFECTIVE_ELASTIC_LIMIT))) {
							
							// Without the Elastic rights rule, the database checks rights when no
							// process definition is chosen and neither open-task criterion is set.
							if (!checkProcessesRight) {
								checkProcessesRight = (emptyProcessDefSearch) && (!openAndMyActivitiesCheckboxes)
										&& (!openAndUsernameTagActivities);
							}

							alResult = dbManagement.AdavanceProcessSearch(searchVariable, sName, iPageSize,
									iOffset, iSortOrderType, sSortColumnName, vCountQuery,
									checkProcessesRight, bExport,request,viewId);
						}
					}
				}

				// Database results get their total from the count query kept in the vector; an
				// empty result sets the total to 0 without running it.
				if ((!isElasticFeatureEnabled)
						|| ((isElasticFeatureEnabled) && (currentSearchResultCount > EFFECTIVE_ELASTIC_LIMIT))) {
					if (CollectionUtils.isNotEmpty(alResult)) {
						String sCountQuery = (String) vCountQuery.get(0);

						iMaxPageSize = dbManagement.getSizeAdavanceProcessSearch(searchVariable, sName,
								sCountQuery);
					} else {
						iMaxPageSize = 0;
					}
				}
				boolean messageNotInSession = StringUtils.isEmpty((String) oSession.getAttribute("message"));

				// The window notice is shown only for Elastic, a total above the window, page 1,
				// no export, and no message already waiting in the session.
				boolean showLimitExceededMessage = (isElasticFeatureEnabled)
						&& (iMaxPageSize > EFFECTIVE_ELASTIC_LIMIT) && (iPageNr == 1) && (messageNotInSession)
						&& (!bExport);

				if (showLimitExceededMessage) {
					// With a window of 10000 and 20 rows per page, floorDiv gives 500, so the
					// slower database search starts at page 501.
					long slowerSearchPageNumber = Math.floorDiv(EFFECTIVE_ELASTIC_LIMIT, iPageSize) + 1;

					request.setAttribute("message",
							MessageHelper.getMessage("effective_elastic_limit_exceeded", new Object[] {
									Long.valueOf(EFFECTIVE_ELASTIC_LIMIT), Long.valueOf(slowerSearchPageNumber) }));
					request.setAttribute("messageType", "info");
				}

				if (bExport) {
					// Export shows every row on one displaytag page, so the page size becomes the
					// total.
					iPageSize = iMaxPageSize;
				}

				boolean isAnyProcessVariableActive = false;

				// Walks the sorted columns in order and sets each active variable's label from the
				// lookup tables.
				for (int i = 0; i < alVariableList.size(); i++) {
					AdvanceVariableForm advSearchVariable = alVariableList.get(i);
					String sName_ = advSearchVariable.getName();
					if ((advSearchVariable.getActive() != null)
							&& (advSearchVariable.getActive().compareTo("on") == 0)) {
						String sType = "STRING";
						String sSubType = "";
						String sViewName = "";
						String[] asValueList = null;
						String[] asKeyList = null;
						if (hmVariables.containsKey(sName_)) {
							// Positions above 19 belong to process data fields; the flag only
							// counts variables that came earlier in the sorted order.
							if (hmVariables.get(sName_).intValue() > 19)
								isAnyProcessVariableActive = true;

							sViewName = hmVariablesViewName.get(sName_);
							advSearchVariable.setViewname(sViewName);
							sType = hmVariablesTypes.get(sName_);
							sSubType = hmVariablesSubTypes.get(sName_);
							log.debug("sName:" + sName_);
							asValueList = hmVariablesListValues.get(sName_);
							asKeyList = hmVariablesListKeys.get(sName_);
						}

						ActivityVariable actVar = new ActivityVariable(sName_, sViewName, "");
						actVar.setM_sSubType(sSubType);
						actVar.setM_sVariableType(sType);
						actVar.setM_sValueList(asValueList);
						actVar.setM_sKeyList(asKeyList);
						actVar.setProcDefId(searchVariable[17].getValue());
					}
					// The one-row choice is passed to the page only when aggregation is enabled
					// and an active process variable appears before it in the sorted list.
					if ((isAggregateArrayVariablesEnabled) && (isAnyProcessVariableActive)
							&& ("resultsInOneRow".equals(sName_))) {
						request.setAttribute("resultsInOneRow", advSearchVariable.getValue());
						request.setAttribute("advancedSearch", Boolean.valueOf(true));
					}
				}

				// Admin mode follows either full system rights or the full delete right on the
				// process chosen in the form.
				if ((iAdmRight == Authorization.FULL) || (processRights == Authorization.FULL)) {
					request.setAttribute("adminMode", "TRUE");
				} else {
					request.setAttribute("adminMode", "FALSE");
				}
				request.setAttribute("showForm", "FALSE");

				if (bActivitiesSearch) {
					request.setAttribute("activitiesSearch", "TRUE");
				} else {
					request.setAttribute("activitiesSearch", "FALSE");
				}

				if (bShowSearchResultOnResult) {
					request.setAttribute("showSearchResultOnResult", "TRUE");
				} else {
					request.setAttribute("showSearchResultOnResult", "FALSE");
				}
				
				ViewService viewService = ServiceFactory.getViewService();
				// A blank translation leaves the operation source empty and shows the generic
				// search title as the view name.
				String viewName = StringUtils.isNotBlank(sViewId)
						? viewService.getViewTranslation(Long.valueOf(sViewId), TranslatedFieldType.NAME) : "";

				String operationSource;
				if (StringUtils.isNotBlank(viewName)) {
					operationSource = sView_Name;
					request.setAttribute("viewName", viewName);
				} else {
					operationSource = "";
					request.setAttribute("viewName", MessageHelper.getMessage("Wyszukiwanie"));
				}
				
				request.setAttribute("operation_source", operationSource);

				log.debug("Ilość wyników wyszukiwania:" + iMaxPageSize);

				String sAcceptManyTasks = (String) oSession.getAttribute("acceptManyTasks");
				// Accepting many tasks needs the session flag "true" and a view id; the view then
				// decides whether acceptance covers all pages.
				if ((sAcceptManyTasks == null) || (sAcceptManyTasks.compareToIgnoreCase("true") != 0)
						|| (!StringUtils.isNotBlank(sViewId))) {
					request.setAttribute("acceptManyTasks", "FALSE");
					request.setAttribute("acceptFromAllPages", "FALSE");
				} else {
					request.setAttribute("acceptManyTasks", "TRUE");
					String acceptFromAllPages = userSearchViewTable.getAcceptFromAllPages();
					if ((acceptFromAllPages != null) && (acceptFromAllPages.equalsIgnoreCase("true"))) {
						request.setAttribute("acceptFromAllPages", "TRUE");
					} else {
						request.setAttribute("acceptFromAllPages", "FALSE");
					}
					request.setAttribute("confirmButton", "TRUE");
					ActivityData activityData = new ActivityData();
					// Fixed slots hold the task name at 9, procDefId at 17 and processType at 0.
					String activityNameTMP = searchVariable[9].getValue();
					String processDefIdTMP1 = searchVariable[17].getValue();
					String processDefIdTMP2 = searchVariable[0].getValue();
					String processDefIdTMP = "";
					// The definition is taken from procDefId and processType when both are equal,
					// or from whichever is the only non-empty one; two different non-empty values
					// leave it empty.
					if ((processDefIdTMP1 != null) && (processDefIdTMP2 != null) && (processDefIdTMP1.length() > 0)
							&& (processDefIdTMP2.length() > 0)
							&& (processDefIdTMP1.compareTo(processDefIdTMP2) == 0)) {
						processDefIdTMP = processDefIdTMP.concat(processDefIdTMP1);
					} else if ((processDefIdTMP1 != null) && (processDefIdTMP1.length() > 0)
							&& ((processDefIdTMP2 == null)
									|| ((processDefIdTMP2 != null) && (processDefIdTMP2.length() <= 0)))) {
						processDefIdTMP = processDefIdTMP.concat(processDefIdTMP1);
					} else if ((processDefIdTMP2 != null) && (processDefIdTMP2.length() > 0)
							&& ((processDefIdTMP1 == null)
									|| ((processDefIdTMP1 != null) && (processDefIdTMP1.length() <= 0)))) {
						processDefIdTMP = processDefIdTMP.concat(processDefIdTMP2);
					}

					// Exact-query markers are stripped so the button lookup gets the bare activity
					// name.
					if (DBUtils.isExactQuery(activityNameTMP)) {
						activityNameTMP = DBUtils.getExactQueryValue(activityNameTMP);
					}

					List<ActionButtons> alAdditionalButtons = activityData
							.GetActivityAdditionalButtonsByActivityName(processDefIdTMP, activityNameTMP);
					request.setAttribute("alAdditionalButtons", alAdditionalButtons);
					// A null list disables group acceptance and shows a warning, while a non-empty
					// list replaces the plain confirm button with the extra buttons.
					if (alAdditionalButtons == null) {
						request.setAttribute("confirmButton", "FALSE");
						request.setAttribute("acceptManyTasks", "FALSE");
						request.setAttribute("acceptFromAllPages", "FALSE");
						request.setAttribute("message", MessageHelper.getMessage("acceptManyTasksDisabled"));
						request.setAttribute("messageType", "warning");
					} else if (alAdditionalButtons.size() > 0) {
						request.setAttribute("confirmButton", "FALSE");
					}
				}
				
				// The view is loaded here when the earlier lookup did not run, so the
				// form-on-result flag comes from it.
				if((userSearchViewTable == null) && (!Tools.isNullOrEmpty(sViewId)))
					userSearchViewTable = dbManagement.getUserSearchView(sViewId);

			
				if(userSearchViewTable != null)
					request.setAttribute("showFormOnResult", userSearchViewTable.getShowFormOnResult());


				// The export controller checks the collected list and, when it refuses, passes its
				// error message to the page.
				if (bExport) {
					DisplaytagExportController dec = new DisplaytagExportController(oMessage);
					DisplaytagExportController.DisplaytagExportControlResult decRes = dec.control(alResult);
					if (!decRes.isSuccess()) {
						request.setAttribute("errorMessage", decRes.getErrorMessage());
					}

				}

				// Distinction is applied only to a shown page of a view, and its errors are logged
				// without failing the search.
				if ((CollectionUtils.isNotEmpty(alResult)) && (StringUtils.isNotEmpty(sViewId)) && (!bExport)) {
					try {
						DistinctionUtil.distinguishValues(alResult, sViewId);
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
				}
				
				// Extras are resolved from the cached extras array against this page's results and
				// user; exports skip them.
				if(!bExport) {
					ProcessSearchExtras extras = new ProcessSearchExtras();
					extras.resolve((AdvanceVariableForm[]) advanceSearchForm.get("extra"),alResult,sName);
				}
				
				request.setAttribute("alResult", alResult);
				request.setAttribute("iMaxPageSize", new Integer(iMaxPageSize).toString());
				request.setAttribute("iPageSize", new Integer(iPageSize).toString());

				String requestViewId = request.getParameter("viewId");
				String sessionId = oSession.getId();
				// Direction is DESC only for order 1, so unsorted requests count as ascending
				// here.
				SortDirection direction = (iSortOrderType == 1) ? SortDirection.DESC : SortDirection.ASC;

				// With a view and results, this page is cached for the session and view, and the
				// provider lets the cache later evaluate the view for any begin-to-end range with
				// the same sort and criteria. A filter or a sort column first drops what was
				// cached; without a view or results the cache is cleared.
				if ((StringUtils.isNotBlank(requestViewId)) && (CollectionUtils.isNotEmpty(alResult))) {
					long viewIdParam = Long.parseLong(requestViewId);
					if (isFilterSearch || StringUtils.isNotBlank(sSortColumnName)) {
						sequentialActivityCache.invalidate(request.getSession(false).getId());
					}
					SequentialCacheKeyViewId sequentialCacheKeyViewId = new SequentialCacheKeyViewId(
							request.getSession(false).getId(), viewIdParam);

					// Copied into an effectively final local so the lambda below may capture it.
					String finalSSortColumnName = sSortColumnName;
					SequentialActivityProvider sequentialActivityProvider = (begin, end) -> sequentialActivityViewMapper.map(viewEvaluator.evaluate(
							Long.valueOf(viewIdParam), begin.intValue(), end.intValue(),
							new Sorter(finalSSortColumnName, direction), Arrays.asList(searchVariable), Boolean.valueOf(false)));
					sequentialActivityCache.cacheResults(sequentialCacheKeyViewId, SequentialCacheSourceType.VIEW,
							sequentialActivityProvider, iOffset, iPageSize,
							sequentialActivityViewMapper.map(alResult));
				} else {
					sequentialActivityCache.invalidate(sessionId);
				}

				// With 45 hits and 20 per page the last page is 3, so a request for page 5 is
				// redirected there. With page size 0 the double division gives NaN, which casts to
				// 0 and then becomes 1.
				int lastPageNo = (int) Math.ceil((double) iMaxPageSize / iPageSize);
				lastPageNo = lastPageNo > 0 ? lastPageNo : 1;
				if (iPageNr > lastPageNo && !bExport) {
					StringBuilder redirectUrlBuilder = new StringBuilder();
					redirectUrlBuilder.append("AdvanceProcessSearch.do?");
					redirectUrlBuilder.append(pageNr).append("=").append(lastPageNo);

					if (StringUtils.isNotBlank(searchId))
						redirectUrlBuilder.append("&searchId=").append(searchId);

					if (StringUtils.isNotBlank(sViewId))
						redirectUrlBuilder.append("&viewId=").append(sViewId);

					return new ActionForward(redirectUrlBuilder.toString(),
							true);
				}

				// Builds the result menu and also saves the search section that the menu
				// conditions read.
				request.setAttribute("menu",
						generateMenu(sName, sViewId, searchVariable, iMaxPageSize, bActivitiesSearch, searchId, sSortColumnName, direction));

				// Saved for the next request: the total, the offset, and the sort column and
				// order, which are reused when displaytag sends no order.
				oSession.setAttribute("iAmount", new Integer(iMaxPageSize).toString());
				oSession.setAttribute("iOffset", Integer.valueOf(iOffset));
				oSession.setAttribute("iSortOrderType", Integer.valueOf(iSortOrderType));
				oSession.setAttribute("sSortColumnName", sSortColumnName);
				oSession.setAttribute("advanceSearchBean", advanceSearchForm);
			}
			Date dt_4 = new Date();
			// Pipe-delimited line: user, view name, elapsed milliseconds.
			performanceLog.debug("|AdavanceProcessSearch|" + sName + "|" + sView_Name + "|"
					+ (dt_4.getTime() - dt.getTime()) + "|");
			// A delete action forwarded here can set "auditDeleteSuccess"; only a Boolean false
			// makes the audit fail.
			Object auditDeleteSuccess = request.getAttribute("auditDeleteSuccess");
			if (deleteActionFail(auditDeleteSuccess)) {
				request.setAttribute("auditSuccess", false);
			} else {
				request.setAttribute("auditSuccess", true);
			}
			// The current URL with its query string lets the page return to the same results.
			String redirectUrl = request.getQueryString() == null ? request.getRequestURL().toString()
					: request.getRequestURL() + "?" + request.getQueryString();
			request.setAttribute("redirectUrl", redirectUrl);
			return mapping.findForward("showResult");

		} catch (Exception e) {
			// Any failure is logged and sends the user back to the search form.
			log.error(e.getMessage(), e);
		}

		return mapping.findForward("showSearchForm");
	}

	/**
	 * A null attribute means no delete happened, and it does not count as failure.
	 */
	private boolean deleteActionFail(Object auditDeleteSuccess) {
		return (auditDeleteSuccess != null) && (!(Boolean) auditDeleteSuccess);
	}

	/**
	 * Returns the right level on the path system, workflow, processes, delete, process id, or NONE
	 * when no process was resolved.
	 */
	private int checkProcessRights(String sName, WorkflowProcess proc) throws SQLException {
		if (proc != null) {
			return Authorization.checkRight(RightTreeBuilder.builder()
	                .system()
	                .workflow()
	                .processes()
	                .delete()
	                .custom(proc.getId())
	                .build(), sName, false, false);
		}

		return Authorization.NONE;
	}

	/**
	 * The query object follows the search type, and the section is saved both under the search id
	 * and without it before the menu is filtered against it.
	 */
	private List<MenuItem> generateMenu(String user, String viewId, AdvanceVariableForm[] form, int count, boolean activitiesSearch, String searchId, String externalSortProperty
			, SortDirection externalSortDirection) {
		
		SearchQuery query=activitiesSearch?new ActivitySearchQuery(user, form, externalSortProperty, externalSortDirection):new ProcessSearchQuery(user, form, externalSortProperty, externalSortDirection);
		SearchResultActionSection.SearchType type = activitiesSearch ? SearchResultActionSection.SearchType.ACTIVITY
				: SearchResultActionSection.SearchType.PROCESS;
		SearchResultActionSection section = new SearchResultActionSection(viewId, type, query, count);
		sectionHolder.save(section, searchId);
		sectionHolder.save(section);
		return webFragmentsManager.getMenu("system.search.result.menu").applyConditions(section).getItems();
	}

	/**
	 * Writes every hit to a streamed XLSX workbook in packs: a header row of "Lp." plus the first
	 * result's column labels, then one row per hit with its running number. It returns the number
	 * of rows written, which execute records in the audit entry.
	 */
	private int doExcelExport(AdvanceVariableForm[] searchVariable, String sName, int iSortOrderType,
			String sSortColumnName, boolean checkRights, HttpServletRequest request,
			HttpServletResponse response, boolean isElasticFeatureEnabled,
			ElasticResultConverterParameters.ElasticResultConverterParametersBuilder elasticResultConverterParametersBuilder,
			ElasticSearchModel elasticSearchModel) throws Exception {
		DBManagement dbm = null;
		ArrayList<AdvanceSearchResult> results = null;
		SXSSFWorkbook wb = null;
		SXSSFSheet sheet = null;
		Row row = null;
		Cell cell = null;
		CellStyle headerStyle = null;
		Font bold = null;
		CellStyle dateCellStyle = null;
		CellStyle leftAlignment = null;
		int iIterations = 0;
		Integer packSize = Integer
				.valueOf(SystemProperties.getLong(DefinedSystemParameter.PACK_SIZE_IN_ADVANCE_SEARCH_EXPORT)
						.intValue());
		int offset = 0;
		int rowNum = 0;
		int colNum = 0;
		boolean checkTextAsNumber = false;
		int noOfColumns = 0;
		int resultsCount = 0;
		ServletOutputStream os=null;
		try {
			try {
				dbm = new DBManagement();
				// SXSSF keeps only 200 rows in memory and writes older ones to compressed
				// temporary files.
				wb = new SXSSFWorkbook(200);
				wb.setCompressTempFiles(true);
				sheet = wb.createSheet("-");
				// SXSSF can only auto-size columns it tracked while rows were still in memory, so
				// tracking must start before rows are written.
				sheet.trackAllColumnsForAutoSizing();
				headerStyle = wb.createCellStyle();
				headerStyle.setFillPattern(FillPatternType.FINE_DOTS);
				headerStyle.setFillBackgroundColor(HSSFColor.HSSFColorPredefined.BLUE_GREY.getIndex());
				bold = wb.createFont();
				bold.setBold(true);
				bold.setColor(HSSFColor.HSSFColorPredefined.WHITE.getIndex());
				headerStyle.setFont(bold);

				// Stays 0 on the database path, so there only an empty pack ends the loop.
				long count = 0L;

				// Filled by the database search but not read in this method.
				Vector<String> vCountQuery = new Vector();
				ElasticAdvanceProcessSearchResults elasticAdvanceProcessSearchResults = null;

				List<FieldValue> searchAfterSorters = Collections.emptyList();

				if (isElasticFeatureEnabled) {
					try {
						elasticAdvanceProcessSearchResults = elasticAdvanceProcessSearchService.search(
								elasticSearchModel, searchAfterSorters, packSize.intValue());

						searchAfterSorters = resolveSearchAfterSorters(elasticAdvanceProcessSearchResults);

						elasticResultConverterParametersBuilder
								.elasticAdvanceProcessSearchResults(elasticAdvanceProcessSearchResults);

						results = (ArrayList) elasticResultToAdvanceSearchResultConverter
								.convert(elasticResultConverterParametersBuilder.build());

						count = elasticAdvanceProcessSearchResults.getCount();
					} catch (Exception e) {
						log.error(e.getMessage(), e);
						results = null;
						count = 0L;
					}
				} else {
					results = dbm.AdavanceProcessSearch(searchVariable, sName, packSize.intValue(), offset,
							iSortOrderType, sSortColumnName, vCountQuery, checkRights, true,
							request,false,false,null);
				}

				row = sheet.createRow(rowNum++);
				cell = row.createCell(colNum++);
				cell.setCellValue(new XSSFRichTextString("Lp."));
				cell.setCellStyle(headerStyle);
				// With no results the header has only the "Lp." cell.
				if (CollectionUtils.isNotEmpty(results))
				for (AdvanceSearchResult.AdvanceVariable var : results.get(0)
						.getAlVariables()) {
					cell = row.createCell(colNum++);
					cell.setCellValue(new XSSFRichTextString(var.getViewname()));
					cell.setCellStyle(headerStyle);
				}

				// getLastCellNum is one past the last cell index, which equals the number of
				// header cells.
				noOfColumns = row.getLastCellNum();

				if (results != null) {

					CreationHelper createHelper = wb.getCreationHelper();
					dateCellStyle = wb.createCellStyle();
					// The same pattern is used to parse date strings in writeCell.
					dateCellStyle.setDataFormat(createHelper.createDataFormat().getFormat("yyyy-MM-dd hh-mm-ss"));

					checkTextAsNumber = SystemProperties
							.getBoolean(DefinedSystemParameter.CHECK_TEXT_AS_NUMBER_IN_ADVANCE_SEARCH_EXPORT);
					leftAlignment = wb.createCellStyle();
					leftAlignment.setAlignment(HorizontalAlignment.LEFT);

					// Keeps fetching while the last pack was non-empty or fewer rows were written
					// than Elastic reported and the last pack still had hits. On the database path
					// count stays 0, so the first empty pack ends the loop.
					while (((results != null) && (results.size() > 0))
							|| ((resultsCount < count) && (CollectionUtils.isNotEmpty(searchAfterSorters)))) {

						// The running total is compared with the Elastic count to decide whether
						// another pack is worth fetching.
						resultsCount += results.size();

						log.info("Iteracja: " + ++iIterations + " - wyniki od lp: " + (1 + offset) + " do lp: "
								+ (offset + results.size()));

						for (AdvanceSearchResult result : results) {

							row = sheet.createRow(rowNum++);
							colNum = 0;

							cell = row.createCell(colNum++);
							// rowNum has already moved past this row, so rowNum - 1 numbers the
							// first data row 1 under the header at row 0.
							cell.setCellValue(rowNum - 1);

							for (AdvanceSearchResult.AdvanceVariable var : result.getAlVariables()) {

								cell = row.createCell(colNum++);

								writeCell(dateCellStyle, checkTextAsNumber, leftAlignment, var.getDisplayValue(),
										var.getType(), cell);

							}
						}

						// Only the database path uses the offset; with packs of 1000 it is 1000
						// after the first pack and 2000 after the second.
						offset = iIterations * packSize.intValue();

						if (isElasticFeatureEnabled) {
							try {
								elasticAdvanceProcessSearchResults = elasticAdvanceProcessSearchService.search(
										elasticSearchModel, searchAfterSorters, packSize.intValue());

								searchAfterSorters = resolveSearchAfterSorters(elasticAdvanceProcessSearchResults);

								elasticResultConverterParametersBuilder
										.elasticAdvanceProcessSearchResults(elasticAdvanceProcessSearchResults);

								results = (ArrayList) elasticResultToAdvanceSearchResultConverter
										.convert(elasticResultConverterParametersBuilder.build());
							} catch (Exception e) {
								log.error(e.getMessage(), e);
								results = null;
								count = 0L;
							}
						} else {
							results = dbm.AdavanceProcessSearch(searchVariable, sName, packSize.intValue(), offset,
									iSortOrderType, sSortColumnName, vCountQuery, checkRights, true,
									request,false,false,null);
						}
					}

				}

				// Resizes every header column and one more.
				for (int i = 0; i <= noOfColumns; i++) {
					sheet.autoSizeColumn(i);
				}

				// XLSX MIME type with an attachment name, so the browser downloads the file.
				response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
				response.addHeader("Content-Disposition", "attachment; filename=\"eksport.xlsx\"");
				response.addHeader("6578706f7274", "true");

				// The workbook is written only after all packs are in, so a failure while fetching
				// sends no partial file.
				os = response.getOutputStream();
				wb.write(os);
				os.flush();
			} catch (Exception e) {
				log.error(e.getMessage(),e);
				throw e;
			}
		} catch (Throwable e) {
			try {
				if (os != null) {
					os.close();
				}
				if (wb != null) {
					wb.close();
				}
			} catch (Exception e1) {
				log.error(e1.getMessage(),e1);
				throw e1;
			}
			throw e;
		} 
		// The normal path closes the output stream and the workbook after the write.
		try {
			if (os != null) {
				os.close();
			}
			if (wb != null) {
				wb.close();
			}
		}catch(Exception e) {
			log.error(e.getMessage(),e);
			throw e;
		}
		
		return resultsCount;
	}

	/**
	 * Integers and floats become numeric cells, dates become styled date cells, and other text
	 * becomes left-aligned text, or a number when text-as-number is on. Any value that cannot be
	 * converted is written as escaped text.
	 */
	private void writeCell(CellStyle dateCellStyle, boolean checkTextAsNumber, CellStyle leftAlignment, String value,
			String type, Cell cell) {
		if ((type.equalsIgnoreCase("float")) || (type.equalsIgnoreCase("integer"))) {

			try {
				// "1 234,5" becomes "1234.5" and is written as 1234.5. A value that stays a String
				// makes the Number cast throw, and the catch writes it as text.
				value = value.replace(",", ".").replace(" ", "");
				Number num = (Number) getNumberClassObject(value);
				cell.setCellValue(num.doubleValue());
			} catch (Exception e) {
				cell.setCellValue(new XSSFRichTextString(escapeExcelColumnValue(value)));
			}

		} else if ((type.equalsIgnoreCase("date")) && (StringUtils.isNotBlank(value))) {
			try {
				cell.setCellValue(new SimpleDateFormat("yyyy-MM-dd hh-mm-ss").parse(value));
				cell.setCellStyle(dateCellStyle);
			} catch (Exception e) {
				cell.setCellValue(new XSSFRichTextString(escapeExcelColumnValue(value)));
			}

		} else {
			
			// "12,50" becomes "12.50", matches the digit-and-dot pattern, and is written as 12.5.
			// "1e5" fails the pattern and stays text, and so does any original value longer than
			// 16 characters.
			if (checkTextAsNumber) {
				String replacedValue = value.replace(",", ".").replace(" ", "");

				if ((NumberUtils.isNumber(replacedValue)) && (replacedValue.matches("^-?[0-9.]+")) && (value.length() <= 16)) {
					Number num = (Number) getNumberClassObject(replacedValue);
					cell.setCellValue(num.doubleValue());
				} else {
					cell.setCellValue(new XSSFRichTextString(escapeExcelColumnValue(value)));
				}
			} else {
				cell.setCellValue(new XSSFRichTextString(escapeExcelColumnValue(value)));
			}

			cell.setCellStyle(leftAlignment);
		}
	}

	/**
	 * Tabs become four spaces and carriage returns a single space, with trimming at each step; the
	 * Java escape and unescape then run in turn before the string is returned.
	 */
	private String escapeExcelColumnValue(Object rawValue) {
		if (rawValue == null) {
			return null;
		}

		String returnString = ObjectUtils.toString(rawValue);
		returnString = StringUtils.replace(StringUtils.trimToEmpty(returnString), "\t", "    ");
		returnString = StringUtils.replace(StringUtils.trim(returnString), "\r", " ");
		returnString = StringEscapeUtils.escapeJava(StringUtils.trim(returnString));
		returnString = StringEscapeUtils.unescapeJava(returnString);

		return returnString;
	}

	/**
	 * Tries Integer, Long, Double and Float in that order and returns the input unchanged if none
	 * parses. "42" gives an Integer, "3000000000" is too large for int and gives a Long, and "2.5"
	 * gives a Double.
	 */
	private Object getNumberClassObject(String sTest) {
		try {
			Integer.parseInt(sTest);
			return new Integer(sTest);
		} catch (NumberFormatException nfe1) {
			try {
				Long.parseLong(sTest);
				return new Long(sTest);
			} catch (NumberFormatException nfe2) {
				try {
					Double.parseDouble(sTest);
					return new Double(sTest);
				} catch (NumberFormatException nfe3) {
					try {
						Float.parseFloat(sTest);
						return new Float(sTest);
					} catch (NumberFormatException nfe4) {
						return sTest;
					}
				}
			}
		}
	}

	/**
	 * Builds the whole CSV in memory and then writes it after a UTF-8 byte order mark. Rows are
	 * separated by the platform line separator and every value is quoted through
	 * escapeCsvColumnValue. Paging follows the same Elastic search_after or database offset scheme
	 * as the Excel export.
	 */
	private void doCsvExport(AdvanceVariableForm[] searchVariable, String sName, int iSortOrderType,
			String sSortColumnName, boolean checkRights, HttpServletRequest request,
			HttpServletResponse response, boolean isElasticFeatureEnabled, ElasticSearchModel elasticSearchModel,ElasticResultConverterParameters.ElasticResultConverterParametersBuilder elasticResultConverterParametersBuilder

	) throws Exception {
		DBManagement dbm = null;
		ArrayList<AdvanceSearchResult> results = null;
		int iSize = 0;
		int iIterations = 0;
		int offset = 0;
		int iPackSize = SystemProperties.getLong(DefinedSystemParameter.PACK_SIZE_IN_ADVANCE_SEARCH_EXPORT)
				.intValue();
		int rowNum = 0;
		StringBuffer stringBuffer = new StringBuffer();
		ServletOutputStream os=null;
		String coma = ",";
		// Separator of the machine running the server, so Windows hosts write CRLF and others
		// write LF.
		String enter = System.getProperty("line.separator");
		
		List<String> line = new ArrayList();
		try {
			try {
				dbm = new DBManagement();
				Vector<String> vCountQuery = new Vector();
				
				long count=0L;
				
				ElasticAdvanceProcessSearchResults elasticAdvanceProcessSearchResults=null;
				List<FieldValue> searchAfterSorters = Collections.emptyList();
				
				if (isElasticFeatureEnabled) {
					try {
						elasticAdvanceProcessSearchResults = elasticAdvanceProcessSearchService.search(elasticSearchModel, searchAfterSorters, iPackSize);

						searchAfterSorters = resolveSearchAfterSorters(elasticAdvanceProcessSearchResults);
						
						elasticResultConverterParametersBuilder.elasticAdvanceProcessSearchResults(elasticAdvanceProcessSearchResults);

						results = (ArrayList) elasticResultToAdvanceSearchResultConverter
								.convert(elasticResultConverterParametersBuilder.build());

						count=elasticAdvanceProcessSearchResults.getCount();
					} catch (Exception e) {
						log.error(e.getMessage(), e);
						results = null;
						count = 0L;
					}
				} else {
					results = dbm.AdavanceProcessSearch(searchVariable, sName, iPackSize, offset, iSortOrderType,
							sSortColumnName, vCountQuery, checkRights,true, request,false,false,null);
				}
				// Only used for the log line that follows.
				iSize = (results != null) ? results.size() : 0;

				log.info("Ilosc wynikow: " + iSize);
				
				// If the first fetch failed and returned null, no header or rows are written and
				// the file holds only the byte order mark.
				if (results != null) {
					line.add(escapeCsvColumnValue("Lp."));
					if (CollectionUtils.isNotEmpty(results))
					for (AdvanceSearchResult.AdvanceVariable var : results.get(0)
							.getAlVariables()) {
						line.add(escapeCsvColumnValue(var.getViewname()));
					}
					stringBuffer.append(StringUtils.join(line.toArray(new String[0]), coma));

					// Counts rows written so far, for comparison with the Elastic count in the
					// loop condition.
					long resultsCount=0;
					while (((results != null) && (results.size() > 0))
							|| ((resultsCount < count) && (CollectionUtils.isNotEmpty(searchAfterSorters)))){

						resultsCount+=results.size();
						
						log.info("Iteracja: " + ++iIterations + " - wyniki od lp: " + (1 + offset) + " do lp: "
								+ (offset + results.size()));
						for (AdvanceSearchResult result : results) {

							stringBuffer.append(enter);
							line = new ArrayList();
							rowNum++;
							
							// Rows are numbered from 1 across all packs.
							line.add(escapeCsvColumnValue(String.valueOf(rowNum)));
							
							for (AdvanceSearchResult.AdvanceVariable var : result.getAlVariables()) {

								line.add(escapeCsvColumnValue(var.getDisplayValue()));

							}
							stringBuffer.append(StringUtils.join(line.toArray(new String[0]), coma));
						}
						// Next database offset; the Elastic path ignores it and uses the
						// search_after values set below.
						offset = iIterations * iPackSize;
						
						if (isElasticFeatureEnabled) {
							try {
								elasticAdvanceProcessSearchResults = elasticAdvanceProcessSearchService.search(elasticSearchModel, searchAfterSorters, iPackSize);

								searchAfterSorters = resolveSearchAfterSorters(elasticAdvanceProcessSearchResults);
								
								elasticResultConverterParametersBuilder.elasticAdvanceProcessSearchResults(elasticAdvanceProcessSearchResults);

								results = (ArrayList) elasticResultToAdvanceSearchResultConverter
										.convert(elasticResultConverterParametersBuilder.build());
							} catch (Exception e) {
								log.error(e.getMessage(), e);
								results = null;
								count = 0L;
							}
						} else {
							results = dbm.AdavanceProcessSearch(searchVariable, sName, iPackSize, offset, iSortOrderType,
									sSortColumnName, vCountQuery, checkRights,true, request,false,false,null);
						}
					}
				}


				// The charset in the content type matches the UTF-8 bytes written below.
				response.setContentType("text/csv; charset=UTF-8");
				response.addHeader("Content-Disposition", "attachment; filename=\"eksport.csv\"");
				response.addHeader("6578706f7274", "true");
				
				os = response.getOutputStream();
				// UTF-8 byte order mark
				os.write(0xEF);
				os.write(0xBB);
				os.write(0xBF);
				IOUtils.write(stringBuffer.toString().getBytes("UTF-8"), os);
				os.flush();
			} catch (Exception e) {
				throw e;
			}
		} catch (Throwable e) {
			try {
				if (os != null) {
					os.close();
				}
			} catch (Exception e1) {
				throw e1;
			}
			throw e;
		} 
		try {
			if (os != null) {
				os.close();
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * A null value becomes an empty quoted field, so the column count stays the same in every row.
	 */
	private String escapeCsvColumnValue(String value) {

		if (value == null) {
			return "\"\"";
		}
		
		// CR characters are removed and LF becomes a space, so each hit stays on one CSV line.
		value = value.replaceAll("\r", "");
		value = value.replaceAll("\n", " ");
		value = StringUtils.trim(value);

		// Every value is wrapped in double quotes and a double quote in it is doubled, as CSV
		// readers expect: a,"b" becomes "a,""b""" and stays in one column.
		return CSVFormat.DEFAULT.builder().setQuoteMode(QuoteMode.ALL).build().format(value);
	}

	/**
	 * Keeps the process types on which the preloaded user and group rights give full view right on
	 * the path system, workflow, processes, view, type id. The connection is closed in finally on
	 * every path.
	 */
	private List<ProcesType> filterUnauthorizedProcesses(List<ProcesType> processes, String username,
			Map<String, Right> userRights, List<Map<String, Right>> groupRights, List<String> userGroups)
			throws SQLException {
		Connection connection = null;
		try {
			connection = DBUtils.connectToDB();
			List<ProcesType> authorized = new ArrayList<>();
			for (ProcesType process : processes) {
				String level = RightTreeBuilder.builder()
						.system()
						.workflow()
						.processes()
						.view()
						.custom(process.getSProcTypeId())
						.build();
				if (Authorization.checkRight(level, userRights, groupRights) == Authorization.FULL) {
					authorized.add(process);
				}
			}
			return authorized;
		} finally {
			DBUtils.closeConnection(connection);
		}
	}
	
	/**
	 * Returns the sort values of the last hit in the pack, from activity or process hits by search
	 * type; an empty pack gives an empty list, which together with a null result ends the export
	 * loops.
	 */
	private List<FieldValue> resolveSearchAfterSorters(
			ElasticAdvanceProcessSearchResults elasticAdvanceProcessSearchResults) {
		if ((CollectionUtils.isEmpty(elasticAdvanceProcessSearchResults.getProcessDetails()))
				&& (CollectionUtils.isEmpty(elasticAdvanceProcessSearchResults.getActivityDetails()))) {
			return Collections.emptyList();
		}
		return elasticAdvanceProcessSearchResults.isActivitySearch()
				? Iterables.getLast(elasticAdvanceProcessSearchResults.getActivityDetails())
						.getSearchAfterSorters()
				: Iterables.getLast(elasticAdvanceProcessSearchResults.getProcessDetails())
						.getSearchAfterSorters();
	}

	static {
		// Runs after the field initializers above, so every Spring bean lookup happens once when
		// the class is initialised.
		elasticAdvanceProcessSearchService = SpringContext.getBean(ElasticAdvanceProcessSearchService.class);
		elasticResultToAdvanceSearchResultConverter = SpringContext
				.getBean(ElasticResultToAdvanceSearchResultConverter.class);
		experimental = SpringContext.getBean(Experimental.class);
		elasticValueSearchModelConverter = SpringContext.getBean(ElasticValueSearchModelConverter.class);
		sequentialActivityViewMapper = SpringContext.getBean(SequentialActivityViewMapper.class);
		viewEvaluator = SpringContext.getBean(ExtendedViewEvaluator.class);
	}
}
