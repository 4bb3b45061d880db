/*
 * Renders a saved advanced-search view on a Struts request. When the view id field is set, it
 * loads the view's stored criteria from the database and places each one in a fixed slot of the
 * form array. It then runs the search through either the Elastic service or a database query and
 * forwards to the result page, with the results, paging counts and a result-action menu set as
 * request attributes. Slots 0 to 19 hold fixed process and task criteria, and data fields of the
 * view's process definition are appended from slot 20 upward. The built form model is stored in
 * the session form cache under a search id, and the menu section is saved under that same id. When
 * the view id is null, or an exception escapes the main block, the request is forwarded to the
 * search form instead.
 */
package com.talrarex.struts.action;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.SearchMode;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.ActionButtons;
import com.talrarex.util.ActivityVariable;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.AdvanceVariableListComp;
import com.talrarex.util.Authorization;
import com.talrarex.util.ProcesType;
import com.talrarex.util.ProcessSearchExtras;
import com.talrarex.util.ProcessVariableHelper;
import com.talrarex.util.SearchProcessVariable;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.talrarex.util.UsersManagement;
import com.talrarex.util.workflowData.ActivityData;
import com.valdador.plugin.framework.web.WebFragmentsManager;
import com.valdador.plugin.framework.web.support.MenuItem;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.configuration.SystemPropertiesBean;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.elastic.search.ElasticValueSearchModelConverter;
import com.valdador.pwfl.elastic.search.model.ElasticSearchModel;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.AdvanceProcessSearchService;
import com.valdador.pwfl.search.SearchFormModelBuilder;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.search.elastic.ElasticAdvanceProcessSearchResults;
import com.valdador.pwfl.search.elastic.ElasticAdvanceProcessSearchService;
import com.valdador.pwfl.search.elastic.ElasticResultConverterParameters;
import com.valdador.pwfl.search.elastic.ElasticResultConverterParametersProvider;
import com.valdador.pwfl.search.elastic.ElasticResultToAdvanceSearchResultConverter;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.view.ViewService;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataType;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.slf4j.LoggerFactory;

/**
 * A Struts action whose only entry point, execute, takes the view to render from the m_sViewId
 * field rather than from a request parameter.
 */
public class SearchAdvanceUserViewAction extends Action {

	private static final org.slf4j.Logger log = LoggerFactory.getLogger(SearchAdvanceUserViewAction.class);

	/**
	 * Id of the saved view to render. execute passes it to Long.parseLong in several places, so
	 * when it is set it must hold a numeric id. While it is null, execute skips all work and
	 * forwards to the search form.
	 */
	public String m_sViewId = null;

	/**
	 * Receives one pipe-separated line per rendered view, ending with the elapsed milliseconds
	 * measured from the Date taken at the start of execute.
	 */
	public static Logger performanceLog = Logger.getLogger("PerformanceLog");
	/**
	 * Receives a warning when a user without full System rights opens a view that is not among
	 * that user's own advanced-search views.
	 */
	public static Logger securityLog = Logger.getLogger("Security");

	/**
	 * These collaborators are fetched from the Spring context once, when the class is initialised,
	 * so the Spring context must be running before this action is first loaded.
	 */
	private static WebFragmentsManager webFragmentsManager = SpringContext.getBean(WebFragmentsManager.class);

	private static SectionHolder sectionHolder = SpringContext.getBean(SectionHolder.class);

	private static SequentialActivityCache sequentialActivityCache = SpringContext.getBean(SequentialActivityCache.class);

	private static SearchFormCache searchFormCache = SpringContext.getBean(SearchFormCache.class);
	
	private static SearchFormModelBuilder searchFormBuilder = SpringContext.getBean(SearchFormModelBuilder.class);
	
	private static SystemPropertiesBean systemPropertiesBean = SpringContext.getBean(SystemPropertiesBean.class);

	/**
	 * Used only when the Elastic feature flag and the Elastic system parameter are both on;
	 * otherwise the search goes through DBManagement.
	 */
	private static final ElasticAdvanceProcessSearchService elasticAdvanceProcessSearchService = SpringContext.getBean(ElasticAdvanceProcessSearchService.class);
	
	private static final ElasticResultToAdvanceSearchResultConverter elasticResultToAdvanceSearchResultConverter = SpringContext.getBean(ElasticResultToAdvanceSearchResultConverter.class);

	private static final Experimental experimental = SpringContext.getBean(Experimental.class);

	private static final ElasticValueSearchModelConverter elasticValueSearchModelConverter = 
			SpringContext.getBean(ElasticValueSearchModelConverter.class);
	
	/**
	 * Supplies a parameter builder that execute completes with the Elastic results before handing
	 * it to the result converter.
	 */
	private static final ElasticResultConverterParametersProvider elasticResultConverterParametersProvider = 
			SpringContext.getBean(ElasticResultConverterParametersProvider.class);
	
	/**
	 * Converts the view evaluator's output and the current result list into the entries kept by
	 * the sequential activity cache.
	 */
	private static final SequentialActivityViewMapper sequentialActivityViewMapper = SpringContext.getBean(SequentialActivityViewMapper.class);
	
	private static final ExtendedViewEvaluator viewEvaluator = SpringContext.getBean(ExtendedViewEvaluator.class);

	
	/**
	 * Fills the request with everything the result page needs and returns showResult. It returns
	 * showErrorMessage when a non-admin user lacks access to the view, and showSearchForm when the
	 * view id is null or an exception escapes. The search runs before the view-access check, so
	 * the access check only decides which page is forwarded to.
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws JsonProcessingException {
		log.info("******************************SearchAdvanceUserViewAction********************");
		// Start time for the performance log line written just before the showResult forward.
		Date dt = new Date();
		I18N oMessage = new I18N(request);
		I18Nxpdl xpdl = new I18Nxpdl(request);
		DynaActionForm advanceSearchForm = null;
		// Becomes true once any task-level criterion has a value, a second value or an active flag
		// of "on". It then selects an activity query instead of a process query when the result
		// menu is built.
		boolean bActivitiesSearch = Boolean.FALSE;
		// Stays true unless the view is owned by the current user, Elastic is enabled and the
		// process access check at the procDefId step fails.
		boolean hasPermissionToProcessBasedView = true;
		if (form instanceof DynaActionForm) {
			advanceSearchForm = (DynaActionForm) form;
		}
		try {
			// The session must already exist. With no session, the getAttribute call below throws
			// a NullPointerException, and the outer catch forwards to the search form.
			HttpSession session = request.getSession(false);
			String userName = (String) session.getAttribute("username");
			
			// Fixed paging and sorting inputs: offset 0, sort order 0 and an empty sort column, so
			// this action always shows the first page. Sort order 0 maps to ascending when the
			// sequential cache provider is built near the end.
			int iMaxPageSize = 0;
			int iOffset = 0;
			int iSortOrderType = 0;
			String sSortColumnName = "";
			boolean isProcessSearch = false;
			DBManagement dbm = new DBManagement();
			// Page size is per user. It is used both as the query limit and as the size of the
			// cached page.
			int iPageSize = UsersManagement.getUserDefinedPageSize(userName);

			boolean isAdvancedSearch = SystemProperties.getBoolean(DefinedSystemParameter.ADVANCED_SEARCH);

			// Aggregation of array variables is honoured only when advanced search itself is
			// enabled.
			boolean isAggregateArrayVariablesEnabled = isAdvancedSearch && SystemProperties.getBoolean(DefinedSystemParameter.AGGREGATE_ARRAY_VARIABLES_ENABLED);

			// Clears session attributes left by other search entry points, so they do not affect
			// this view.
			session.setAttribute("m_bExternalSearch", null);
			session.setAttribute("hmUserSearchVariables", null);
			boolean isElasticFeatureEnabled = experimental.hasFeature(ExperimentalFeature.ELASTIC) && SystemProperties.getBoolean(DefinedSystemParameter.ELASTIC_ENABLED);

			// Parallel lookup tables keyed by criterion name. hmVariables gives the slot index in
			// the form array, and the other maps give the display label, type, subtype and list
			// labels and keys used to build result columns.
			HashMap<String, Integer> hmVariables = new HashMap<String, Integer>();
			HashMap<String, String> hmVariablesViewName = new HashMap<String, String>();
			HashMap<String, String> hmVariablesTypes = new HashMap<String, String>();
			HashMap<String, String> hmVariablesSubTypes = new HashMap<String, String>();
			HashMap<String, String[]> hmVariablesListValues = new HashMap<String, String[]>();
			HashMap<String, String[]> hmVariablesListKeys = new HashMap<String, String[]>();
		
			// Slots 0 to 8 are process criteria, 9 to 18 are task criteria and 19 is the
			// results-in-one-row flag. Later code reads slots 0, 9 and 17 directly by index, and
			// treats any index above 19 as a process data field.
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

			// Labels come from the request's message bundle, so they follow the user's locale.
			// procDefId is given the same label that unfilled slots later receive as their name.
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
			hmVariablesViewName.put("resultsInOneRow", MessageHelper.getMessage("Wyswietl_wyniki_zmiennych__tabelarycznych_w_jednym_wierszu"));

			
			// onlyActiveTask and onlyLoggedUserTask have no entry here. When either is active, the
			// type lookup in the column-building loop returns null for it instead of a type.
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


			// Only these three standard criteria render as list boxes. Each one needs matching
			// arrays in both the list-values map and the list-keys map.
			hmVariablesSubTypes.put("procStateSelect", "LISTBOX");
			hmVariablesSubTypes.put("taskStateSelect", "LISTBOX");
			hmVariablesSubTypes.put("processType", "LISTBOX");

			// Labels are matched to the keys below by position. Label i of procStateSelect belongs
			// to key i of procStateSelect, so both arrays must keep the same length and order: 6
			// entries for process states and 7 for task states.
			hmVariablesListValues.put("procStateSelect",new String[] {
					oMessage.getString("Uruchomiony"),
					oMessage.getString("Oczekujacy_na_uruchomienie"),
					oMessage.getString("Zawieszony"),
					oMessage.getString("Zakonczony"),
					oMessage.getString("Przerwany"),
					oMessage.getString("Anulowany") });

			hmVariablesListValues.put("taskStateSelect",new String[] {
					oMessage.getString("Uruchomione"),
					oMessage.getString("Oczekujace_na_uruchomienie"),
					oMessage.getString("Zawieszone"),
					oMessage.getString("Otwarte"),
					oMessage.getString("Zakonczone"),
					oMessage.getString("Przerwane"),
					oMessage.getString("Anulowane") });

			hmVariablesListKeys.put("procStateSelect", new String[] {
					"open.running",
					"open.not_running.not_started",
					"open.not_running.suspended",
					"closed.completed", 
					"closed.terminated",
					"closed.aborted" });

			hmVariablesListKeys.put("taskStateSelect", new String[] {
					"open.running",
					"open.not_running.not_started", 
					"open.not_running.suspended",
					"open%", 
					"closed.completed", 
					"closed.terminated",
					"closed.aborted" });
		
			// Keeps only the process types whose view right the user holds. The surviving ids also
			// become the authorized-process list when the search must check rights.
			List<ProcesType> alNewProcTypes = new ArrayList<ProcesType>();
			List<ProcesType> alProcTypes = SearchProcessVariable
					.SearchProcessesTypes(request);
			for (int i = 0; i < alProcTypes.size(); i++) {
				ProcesType procType = alProcTypes.get(i);

				// The right path is system, workflow, processes, view, followed by the process
				// type id. Each type is checked separately.
				String rightLevel = RightTreeBuilder.builder()
						.system()
						.workflow()
						.processes()
						.view()
						.custom(procType.getSProcTypeId())
						.build();

				// A return value of 0 is the only result that keeps the type. Any other value
				// drops it from the list box and from the authorized ids.
				int iRet = Authorization.checkRight(rightLevel, userName, false, false);

				if (iRet == 0)
				{
					alNewProcTypes.add(procType);
				}
			}
			// Builds parallel label and key arrays in the order of the filtered list. If no type
			// passes the check, both arrays are empty, which later blocks the Elastic search when
			// rights must be checked.
			String[] processTypeValues = new String[alNewProcTypes.size()];
			String[] processTypeKeys = new String[alNewProcTypes.size()];
			for (int i = 0; i < processTypeValues.length; i++) {
				processTypeValues[i] = alNewProcTypes.get(i)
						.getSProcTypeName();
				processTypeKeys[i] = alNewProcTypes.get(i)
						.getSProcTypeId();
			}
			hmVariablesListValues.put("processType", processTypeValues);
			hmVariablesListKeys.put("processType", processTypeKeys);

			// iStartVarNr is the next free slot and grows by one for each process data field.
			// iLicznik counts the stored view rows placed into slots.
			int iStartVarNr = 20;
			int iLicznik = 0;
			if (m_sViewId != null) {
				String sViewId = m_sViewId;
				UserSearchViewTable userSearchViewTable = dbm.getUserSearchView(sViewId);
				log.info("Nazwa widoku " + userSearchViewTable.getViewName());
				// Per-process rights are enforced only on the Elastic path and only when the
				// current user owns the view. The owner is compared with the user name ignoring
				// case.
				boolean checkProcessesRight = isElasticFeatureEnabled && userName.equalsIgnoreCase(userSearchViewTable.getUserName());
				ArrayList<AdvanceVariableForm> alSortedSearchVariableForm = new ArrayList<AdvanceVariableForm>();
				AdvanceVariableForm[] searchVariable;
				// Reuses the array Struts bound to the form when one exists. Otherwise it creates
				// an array of STRUTS_FORM_SIZE slots, which must exceed 20 plus the number of
				// process data fields, or the slot writes will throw.
				if(advanceSearchForm != null ) {
					searchVariable = (AdvanceVariableForm[]) advanceSearchForm.get("variable");
				} else {
					advanceSearchForm = new DynaActionForm();
					searchVariable = new AdvanceVariableForm[systemPropertiesBean.getLong(DefinedSystemParameter.STRUTS_FORM_SIZE).intValue()];
					advanceSearchForm.getMap().put("variable", searchVariable);
				}
				// Extras are copied in read order into a 50-slot array, so a view with more than
				// 50 extra rows would throw on the fifty-first.
				AdvanceVariableForm[] searchExtras = new AdvanceVariableForm[50];
				advanceSearchForm.getMap().put("extra", searchExtras);

				// Rows come back as a raw list of AdvanceSearchVariableTable, which is why every
				// access below casts.
				ArrayList alAdvVariables = dbm.GetAllAdvanceSearchVariableInView(sViewId);
				request.setAttribute("showVariables", "FALSE");

				boolean showVariables=false;
				String sProcDefId = "";
				WorkflowProcess wp = null;
				org.enhydra.shark.xpdl.elements.Package pack = null;
				
				int extrasCounter = 0;
				// Only the first row named procDefId decides which process definition the view
				// searches. A blank value means the view has no process data fields.
				Optional<AdvanceSearchVariableTable> processDefVariable = alAdvVariables.stream().filter(
						variable -> "procDefId".equals(((AdvanceSearchVariableTable) variable).getName())).findFirst();

				if (processDefVariable.isPresent()) {
					String procDefId = processDefVariable.get().getValue();
					if(StringUtils.isNotBlank(procDefId)) {
						String sValue = processDefVariable.get().getValue();
						sProcDefId = sValue;
						if(checkProcessesRight) {
							// This access check is skipped unless checkProcessesRight was set
							// above. A failed check is acted on only when results are requested.
							hasPermissionToProcessBasedView = Authorization.hasAccessToProcess(userName, sProcDefId);
						}
						// Loads the package and process definition. These supply the translated
						// labels, types, subtypes and value lists for the process data fields
						// below.
						if (!Tools.isNullOrEmpty(sProcDefId)) {
							pack = SharkFunctions.getPackageManager().getPackageByProcessDefinitionId(sProcDefId);
							wp = pack.getWorkflowProcess(sProcDefId);
						}
						// Assigns each non-null process variable the next slot from 20. For
						// example, three variables take slots 20, 21 and 22 and leave iStartVarNr
						// at 23; a null entry takes no slot.
						if (sValue!=null && sValue.compareToIgnoreCase("")!=0) {
							isProcessSearch = true;
							request.setAttribute("showVariables", "TRUE");
							showVariables=true;
							ProcessVariableHelper processVariableHelper = new ProcessVariableHelper();
							ArrayList alVariables = processVariableHelper.getVariablesForProcess(sValue);
							for (int p = 0; p < alVariables.size(); p++) {
								ActivityVariable actVar = (ActivityVariable) alVariables.get(p);
								if (actVar != null) {
									hmVariables.put(actVar.getM_sVariableName(), iStartVarNr);
									actVar.setXpdl(xpdl);
									iStartVarNr++;
								}
							}							
							int iVarSetLength = alVariables.size();
							// These attributes are replaced later by the sorted list of active
							// columns, so only that later value reaches the page.
							request.setAttribute("variableList", alVariables);
							request.setAttribute("VariableCount",iVarSetLength);
						}
					}
				}
				
				// Extra rows go into searchExtras. Every other row is copied into the slot that
				// hmVariables gives for its name. Rows whose name is blank or has no slot are
				// skipped.
				for (int i = 0; i < alAdvVariables.size(); i++) {

					AdvanceSearchVariableTable advSearchVariable = (AdvanceSearchVariableTable) alAdvVariables.get(i);
					log.debug("Readed from DB:" + advSearchVariable.getName()+", "+ advSearchVariable.getActive()+", "+ advSearchVariable.getValue()+", "+ advSearchVariable.getValue2()+", "+ advSearchVariable.getSortType()+", "+ advSearchVariable.getPosition()+","+
							advSearchVariable.getUppercase()+","+advSearchVariable.getSearchMode());
					if (advSearchVariable.isExtra()) {
						AdvanceVariableForm extra = new AdvanceVariableForm();
				       extra.setActive(advSearchVariable.getActive());
				       // Strips the marker so that, for example, a stored name of "extra-owner"
				       // becomes "owner" in the extras form.
				       extra.setName(advSearchVariable.getName().replace("extra-", ""));
				       extra.setPosition(advSearchVariable.getPosition());
				       searchExtras[extrasCounter] = extra;
				       extrasCounter++;
				    } else {
						String sName = advSearchVariable.getName();
						if (sName != null && sName.compareToIgnoreCase("") != 0) {
							String variableViewName = "";
							String variableType = "";
							String variableSubType = "";

							// A name missing from hmVariables, such as a data field of another
							// process definition, yields null here, and the row is ignored.
							Integer iIntObj = hmVariables.get(sName);
							if (iIntObj != null) {
								int iPos = iIntObj.intValue();

								{
										// A slot already bound by Struts is kept and overwritten
										// field by field. Only empty slots get a new form object.
										if (searchVariable[iPos] == null) {
											searchVariable[iPos] = new AdvanceVariableForm();
										}
										iLicznik++;
										
										String sVariableName = advSearchVariable.getName();
										// Only names that are data fields of the loaded process
										// get a derived label and type. Standard criteria keep the
										// static entries from the maps above.
										if (wp != null) {
											DataField dataField = wp.getDataField(sVariableName);
											if (dataField != null) {
												// The label is looked up in the XPDL translations
												// under a key built from the package id, the process
												// definition id and the data field name.
												variableViewName = xpdl.getString(
														XpdlKey.forPackage(pack.getId())
																.forProcess(sProcDefId)
																.forDataField(sVariableName)
																.getKey());
												ExtendedAttributes variableExtendedAttributes = dataField.getExtendedAttributes();
												DataType dtType = dataField.getDataType();
												variableType = dtType.getDataTypes().getBasicType().getType().toString();

												// The SUBTYPE extended attribute, when present, sets
												// how the field is rendered.
												if (variableExtendedAttributes.containsElement("SUBTYPE")) {
													ExtendedAttribute ea = variableExtendedAttributes.getFirstExtendedAttributeForName("SUBTYPE");
													variableSubType = ea.getVValue();
												}												

												// VALUES is split on newlines, and each line serves
												// as both the label and the key of a list entry. For
												// example, "A\nB" gives ["A", "B"] in both maps.
												if (variableExtendedAttributes.containsElement("VALUES")) {
													ExtendedAttribute ea = variableExtendedAttributes.getFirstExtendedAttributeForName("VALUES");
													String sValues = ea.getVValue();
													String[] sVal = sValues.split("\n");
													
													// values wrapped in <...> are not used as a fixed list
													if (sValues.indexOf('<') == 0 && sValues.indexOf('>') == sValues.length() - 1) {
														variableSubType = "";
													} else {
														hmVariablesListValues.put(sVariableName, sVal);
														hmVariablesListKeys.put(sVariableName, sVal);
													}
												}
												// The subtype is stored even when empty, which
												// replaces any earlier subtype for that name.
												hmVariablesSubTypes.put(sVariableName, variableSubType);
											}
										}
										// Types and labels are overwritten only when a non-empty
										// value was derived from the data field. Otherwise the
										// existing map entry stands.
										if (variableType.compareToIgnoreCase("") != 0) {
											hmVariablesTypes.put(sVariableName, variableType);
										}
										if (variableViewName.compareToIgnoreCase("") != 0) {
											hmVariablesViewName.put(sVariableName, variableViewName);
										} else {
											// Falls back to the static label. This gives the
											// bundle label for standard criteria, and null for a
											// data field that is missing from the process
											// definition.
											variableViewName = hmVariablesViewName.get(sVariableName);
										}
									
									String value = advSearchVariable.getValue();
									String value2 = advSearchVariable.getValue2();
									SearchMode searchMode = advSearchVariable.getSearchMode();
									
									searchVariable[iPos].setName(sVariableName);
									searchVariable[iPos].setViewname(variableViewName);
									searchVariable[iPos].setValue(value);
									searchVariable[iPos].setValue2(value2);
									searchVariable[iPos].setPosition(advSearchVariable.getPosition());
									searchVariable[iPos].setActive(advSearchVariable.getActive());
									searchVariable[iPos].setSortType(advSearchVariable.getSortType());
									searchVariable[iPos].setUpperCase(advSearchVariable.getUppercase());
									// A stored search mode always wins. Without one, RANGE is
									// chosen for INTEGER or FLOAT data fields, then for any row
									// with a non-blank second value, and SINGLE otherwise.
									// variableType is only set for process data fields, so a
									// standard INTEGER criterion such as processDeadline reaches
									// RANGE only through a non-blank second value.
									if(searchMode == null && ("INTEGER".equals(variableType) || "FLOAT".equals(variableType))) {
										searchVariable[iPos].setSearchMode(SearchMode.RANGE.name());
									} else if(searchMode == null && StringUtils.isNotBlank(value2)) {
										searchVariable[iPos].setSearchMode(SearchMode.RANGE.name());
									} else if(searchMode == null) {
										searchVariable[iPos].setSearchMode(SearchMode.SINGLE.name());
									} else {
										searchVariable[iPos].setSearchMode(searchMode.name());
									}
									// The sorted list holds the same objects as the array slots,
									// so changes made through either one are visible in both.
									alSortedSearchVariableForm.add(searchVariable[iPos]);
								}
							}
						}
					}
				}

				// fill the form slots that were not set from the view
				if (iLicznik != iStartVarNr) {
					// Gives every still-empty slot below iStartVarNr an object. Slot 19 keeps its
					// real name, resultsInOneRow, so that its lookups and the one-row check still
					// work, while the others are named with the bundle's n_a label.
					String sVariableName = "";
					for (int t = 0; t < iStartVarNr; t++) {
						if (searchVariable[t] == null) {
							searchVariable[t] = new AdvanceVariableForm();
							if (t == 19) {
								sVariableName = "resultsInOneRow";
							} else {
								sVariableName = oMessage.getString("n_a");
							}
							searchVariable[t].setName(sVariableName);
						}
					}
				}

				// Orders the populated criteria with AdvanceVariableListComp. This order becomes
				// the order of the result columns and of the searchVariable attribute.
				AdvanceVariableListComp avc = new AdvanceVariableListComp();
				Collections.sort(alSortedSearchVariableForm, avc);

				ArrayList<ActivityVariable> alSortedVariableList = new ArrayList<ActivityVariable>();
				String resultInOneRowValue = null;
				boolean isAnyProcessVariableActive = false; 
				// For each criterion this loop decides whether the search is task-level, turns
				// active criteria into result columns and picks up the resultsInOneRow value.
				for (int i = 0; i < alSortedSearchVariableForm.size(); i++) {
					AdvanceVariableForm advSearchVariable = alSortedSearchVariableForm.get(i);
					String sName = advSearchVariable.getName();
					String sValue = advSearchVariable.getValue();
					String sValue2 = advSearchVariable.getValue2();
					String sActive = advSearchVariable.getActive();
					if (bActivitiesSearch == Boolean.FALSE) {
						// Any of these task criteria with a value, a second value or an active
						// flag of "on" makes this an activity search. The active test here ignores
						// case.
						if (sName.compareToIgnoreCase("taskName") == 0
								|| sName.compareToIgnoreCase("taskStateSelect") == 0
								|| sName.compareToIgnoreCase("taskUser") == 0
								|| sName.compareToIgnoreCase("taskStart") == 0
								|| sName.compareToIgnoreCase("taskFinish") == 0
								|| sName.compareToIgnoreCase("taskDeadline") == 0
								|| sName.compareToIgnoreCase("onlyActiveTask") == 0
								|| sName.compareToIgnoreCase("onlyLoggedUserTask") == 0	
								|| sName.compareToIgnoreCase("taskDeadlineName") == 0) {
							if (!StringUtils.isEmpty(sValue) || !StringUtils.isEmpty(sValue2) 
									|| (sActive != null && sActive.compareToIgnoreCase("on") == 0)) {
								bActivitiesSearch = Boolean.TRUE;
							}
						}
					}

					// Only an active flag of exactly "on" makes a result column, and this test is
					// case sensitive.
					if (sActive != null && sActive.compareTo("on") == 0) {
						String sType = "STRING";
						String sSubType = "";
						String sViewName = "";
						String[] asValueList = null;
						String[] asKeyList = null;
						if (hmVariables.containsKey(sName) == true) {
							// A slot above 19 belongs to a process data field. The aggregation
							// attributes below are set only when at least one such column is
							// active.
							if(hmVariables.get(sName)>19) {
								isAnyProcessVariableActive = true;
							}
							sViewName = hmVariablesViewName.get(sName);
							// The looked-up type may be null for names that have no type entry,
							// such as the two task checkboxes.
							sType = hmVariablesTypes.get(sName);
							sSubType = hmVariablesSubTypes.get(sName);
							log.debug("sName:" + sName);
							asValueList = hmVariablesListValues
									.get(sName);
							asKeyList = hmVariablesListKeys.get(sName);
						}
						ActivityVariable actVar = new ActivityVariable(sName,
								sViewName, "");
						actVar.setM_sSubType(sSubType);
						actVar.setM_sVariableType(sType);
						actVar.setM_sValueList(asValueList);
						actVar.setM_sKeyList(asKeyList);
						// Every column carries the procDefId value from slot 17, which is the
						// process definition id taken from the view.
						actVar.setProcDefId(searchVariable[17].getValue());
						alSortedVariableList.add(actVar);
					}
					if("resultsInOneRow".equals(sName)) {
						resultInOneRowValue = sValue;
					}
				}
				// Aggregated array display needs the system switch, a process-based view and at
				// least one active process data column.
				if(isAggregateArrayVariablesEnabled && isProcessSearch && isAnyProcessVariableActive ) {
					request.setAttribute("advancedSearch", true);
					request.setAttribute("resultsInOneRow", resultInOneRowValue);
				}
				int iVarSetLength = alSortedVariableList.size();
				request.setAttribute("variableList", alSortedVariableList);
				request.setAttribute("VariableCount", iVarSetLength);

				// The view's flag for running the search immediately is true only for the string
				// "true", in any case.
				String sShowSearchResultOnResult = userSearchViewTable.getShowSearchResultOnResult();
				boolean bShowSearchResultOnResult = Boolean.FALSE;
				if (sShowSearchResultOnResult != null
						&& sShowSearchResultOnResult.compareToIgnoreCase("true") == 0) {
					bShowSearchResultOnResult = Boolean.TRUE;
				}
				
				Vector vCountQuery = new Vector();
				ArrayList<AdvanceSearchResult> alResult = null;
				SearchFormModelDto searchFormModelDto = null;
				// A searchId supplied in the request is reused as is. Only without one is a new
				// form model built, serialised to JSON, encoded as UTF-8 Base64 and cached under a
				// fresh random id. When a searchId is supplied, searchFormModelDto stays null, and
				// that null is what the result checks and converters below receive.
				String searchId = request.getParameter("searchId");
				if(StringUtils.isBlank(searchId)) {
					searchFormModelDto = searchFormBuilder.buildSearchFormModel(searchVariable);
					searchFormModelDto.setExtrasSearchModel(searchFormBuilder.buildExtrasSearchModelDto(searchExtras));
					ObjectMapper mapper = new ObjectMapper();
					String encodedSearchFormModel = Base64.getEncoder().encodeToString(mapper.writeValueAsString(searchFormModelDto)
							.getBytes(StandardCharsets.UTF_8));
					searchId = UUID.randomUUID().toString();
					searchFormCache.cacheSearchForm(session, searchId, encodedSearchFormModel);
				}
				request.setAttribute("searchId", searchId);
				ElasticSearchModel elasticSearchModel = null;

				// No sort direction is passed to the Elastic model converter; it receives null
				// here along with the empty sort column.
				String sortDirection = null;
				if (bShowSearchResultOnResult == Boolean.TRUE.booleanValue()) {
					
					// Without access to the view's process, the search is not run. The page gets
					// an empty list, an error message naming the user and the process definition
					// id, and a no-permission flag.
					if(hasPermissionToProcessBasedView) {
						boolean emptyProcessDefSearch = AdvanceProcessSearchService.checkEmptyProcessDef(searchFormModelDto);

						boolean openAndMyActivitiesCheckboxes = AdvanceProcessSearchService.checkOpenAndMyActivitiesCheckboxes(searchFormModelDto);

						boolean openAndUsernameTagActivities = AdvanceProcessSearchService.checkOpenAndUsernameTagActivities(searchFormModelDto);

						log.debug("checkProcessesRight: " + checkProcessesRight + " emptyProcessDefSearch: " + emptyProcessDefSearch + " openAndMyActivitiesCheckboxes: "
								+ openAndMyActivitiesCheckboxes + " openAndUsernameTagActivities: " + openAndUsernameTagActivities);

						// Rights filtering is skipped when the view is not owner-checked and names
						// a process definition, or when either activity checkbox case applies. For
						// example, an owned view with neither checkbox case gives false, so the
						// search is limited to the permitted process type ids.
						boolean doNotCheckRights = ((!checkProcessesRight) && (!emptyProcessDefSearch)) || openAndMyActivitiesCheckboxes || openAndUsernameTagActivities;
						
						List<String> authorizedProcessDefIds =  doNotCheckRights ? null : Arrays.asList(hmVariablesListKeys.get("processType"));
						
						// When rights must be checked but no process type is permitted, the
						// Elastic query is not sent and the result is null with a count of 0.
						if(isElasticFeatureEnabled && !doNotCheckRights && CollectionUtils.isEmpty(authorizedProcessDefIds)) {
							alResult = null;	
							iMaxPageSize = 0;
						} else if (isElasticFeatureEnabled) {
							try {
								elasticSearchModel = 
										elasticValueSearchModelConverter.fromSearchModel(searchFormModelDto, sSortColumnName, sortDirection, !doNotCheckRights, authorizedProcessDefIds);
								ElasticAdvanceProcessSearchResults elasticAdvanceProcessSearchResults = 
										elasticAdvanceProcessSearchService.search(elasticSearchModel, iOffset, iPageSize);
								// The total hit count reported by Elastic becomes the pager's
								// maximum.
								iMaxPageSize = (int) elasticAdvanceProcessSearchResults.getCount();
								// The converter parameters carry the form model, the sorted
								// criteria, the numeric view id, the search id and the user name.
								// The search results are then added to them before conversion.
								ElasticResultConverterParameters.ElasticResultConverterParametersBuilder 
								elasticResultConverterParametersBuilder = elasticResultConverterParametersProvider.getParameters(
										searchFormModelDto, 
										null, 
										null, 
										alSortedSearchVariableForm, 
										false, 
										Long.parseLong(sViewId),
										searchId,
										null,
										userName);
								elasticResultConverterParametersBuilder.elasticAdvanceProcessSearchResults(elasticAdvanceProcessSearchResults);
								alResult = (ArrayList<AdvanceSearchResult>) elasticResultToAdvanceSearchResultConverter.convert(elasticResultConverterParametersBuilder.build());
							} catch (Exception e) {
								log.error(e.getMessage(), e);
								alResult = null;	
								iMaxPageSize = 0;	
							}			
						} else 	{	
							// On the database path, rights are also checked when the process
							// definition is empty and neither activity checkbox case applies.
							if(!checkProcessesRight) {
								checkProcessesRight = (emptyProcessDefSearch && !(openAndMyActivitiesCheckboxes || openAndUsernameTagActivities));
							}
							// vCountQuery is an output parameter. Its first element is the count
							// query that the paging step below runs.
							alResult = dbm.AdavanceProcessSearch(searchVariable, userName,
									iPageSize, iOffset, iSortOrderType,
									sSortColumnName, vCountQuery, checkProcessesRight, request, Long.valueOf(Long.parseLong(sViewId)));
						}
					} else {
						alResult = new ArrayList<AdvanceSearchResult>();	
						request.setAttribute("errorMessage", MessageHelper.getMessage("brak_uprawnien_do_procesu_w_widoku", new Object[] {userName, sProcDefId}));
						request.setAttribute("noPermissionEmptyResult", true);
					}
					request.setAttribute("showSearchResultOnResult", "TRUE");
				} else {
					request.setAttribute("showSearchResultOnResult", "FALSE");
				}
				
				// Elastic already supplied the count. On the database path, a separate count query
				// runs only when rows were found; otherwise the count is 0.
				if(! isElasticFeatureEnabled) {
					if (CollectionUtils.isNotEmpty(alResult)) {
						String sCountQuery = (String) vCountQuery.get(0);
						iMaxPageSize = dbm.getSizeAdavanceProcessSearch(searchVariable, userName,
								sCountQuery);
					} else { 
						iMaxPageSize = 0;
					}
				}

				// The form is shown above the results only when the view's flag is "true", in any
				// case.
				String sShowForm = userSearchViewTable.getShowFormOnResult();
				boolean isShowFormOnResult = sShowForm != null
						&& sShowForm.equalsIgnoreCase("true");
				if (isShowFormOnResult) {
					request.setAttribute("showForm", "TRUE");
					request.setAttribute("showFormOnResult", sShowForm);
				} else {
					request.setAttribute("showForm", "FALSE");
				}

				// Bulk acceptance of tasks needs the view flag "true". Acceptance across all pages
				// depends on a second flag and is also stored in the session.
				String sAcceptManyTasks = userSearchViewTable.getAcceptManyTasks();
				boolean isAcceptManyTask = sAcceptManyTasks != null
						&& sAcceptManyTasks.equalsIgnoreCase("true");
				
				String acceptFromAllPages = userSearchViewTable.getAcceptFromAllPages();
				boolean isAcceptFromAllPages = acceptFromAllPages != null
						&& acceptFromAllPages.equalsIgnoreCase("true");
			
				if (isAcceptManyTask) {
					request.setAttribute("acceptManyTasks", "TRUE");
					session.setAttribute("acceptManyTasks", "TRUE");
					request.setAttribute("confirmButton", "TRUE");
					if (isAcceptFromAllPages) {
						request.setAttribute("acceptFromAllPages", "TRUE");
						session.setAttribute("acceptFromAllPages", "TRUE");
					} else {
						request.setAttribute("acceptFromAllPages", "FALSE");
						session.setAttribute("acceptFromAllPages", "FALSE");
					}
					ActivityData activityData = new ActivityData();

					// Slot 9 is the task name, slot 17 the process definition id and slot 0 the
					// process type. These are used to look up extra action buttons for that
					// activity.
					String activityNameTMP = searchVariable[9].getValue();
					String processDefIdTMP1 = searchVariable[17].getValue();
					String processDefIdTMP2 = searchVariable[0].getValue();
					String processDefIdTMP = "";

					// If both ids are non-empty and equal, or only one is non-empty, that id is
					// used. If both are non-empty and differ, for example "A" and "B", the id
					// stays empty.
					if (processDefIdTMP1 != null && processDefIdTMP2 != null
							&& processDefIdTMP1.length() > 0
							&& processDefIdTMP2.length() > 0
							&& processDefIdTMP1.compareTo(processDefIdTMP2) == 0) {
						processDefIdTMP = processDefIdTMP.concat(processDefIdTMP1);
					} else if (processDefIdTMP1 != null
							&& processDefIdTMP1.length() > 0
							&& (processDefIdTMP2 == null || (processDefIdTMP2 != null && processDefIdTMP2
									.length() <= 0))) {
						processDefIdTMP = processDefIdTMP.concat(processDefIdTMP1);
					} else if (processDefIdTMP2 != null
							&& processDefIdTMP2.length() > 0
							&& (processDefIdTMP1 == null || (processDefIdTMP1 != null && processDefIdTMP1
									.length() <= 0))) {
						processDefIdTMP = processDefIdTMP.concat(processDefIdTMP2);
					}
					// An exact-match task name is reduced to its bare value by DBUtils before the
					// button lookup.
					if(DBUtils.isExactQuery(activityNameTMP))
						activityNameTMP = DBUtils.getExactQueryValue(activityNameTMP);
					List<ActionButtons> alAdditionalButtons = activityData
							.GetActivityAdditionalButtonsByActivityName(processDefIdTMP,activityNameTMP);
					// Each button is tagged with the chosen process definition id.
					if(alAdditionalButtons!= null && alAdditionalButtons.size()>0){
						for (ActionButtons actionButtons : alAdditionalButtons) {
							actionButtons.setProcessDefId(processDefIdTMP);
						}
					}
					request.setAttribute("alAdditionalButtons", alAdditionalButtons);
					// A null button list disables bulk acceptance and adds a warning. A non-empty
					// list hides only the confirm button. An empty list leaves the confirm button
					// shown.
					if (alAdditionalButtons == null) {
						request.setAttribute("confirmButton", "FALSE");
						request.setAttribute("acceptManyTasks", "FALSE");
						request.setAttribute("acceptFromAllPages", "FALSE");
						request.setAttribute("message", MessageHelper.getMessage("acceptManyTasksDisabled"));
						request.setAttribute("messageType", "warning");
					} else {
						if (alAdditionalButtons.size() > 0) {
							request.setAttribute("confirmButton", "FALSE");
						}
					}
				} else {
					request.setAttribute("acceptManyTasks", "FALSE");
					session.setAttribute("acceptManyTasks", "FALSE");
					request.setAttribute("acceptFromAllPages", "FALSE");
					session.setAttribute("acceptFromAllPages", "FALSE");
				}
				// Users with full System rights are treated as admins and may open any view.
				int iAdmRight = Authorization.checkRight("System", userName,
						false, false);
				

				// Other users may open only views whose id, as a string, equals m_sViewId among
				// their own advanced-search views. Otherwise a warning is logged and the error
				// page is shown.
				if (iAdmRight != Authorization.FULL) {
					ArrayList<UserSearchViewTable> alUserViews = dbm.GetAllUserSearchViewsForUserSource(userName, "advanceSearch");
					boolean check = false;
					for (UserSearchViewTable object : alUserViews) {
						if (object.getId().toString().equals(m_sViewId)) {
							check = true;
							break;
						}
					}
					if (check == false) {
						securityLog.warn("Pr\u00f3ba dost\u0119pu do chronionego widoku: u\u017cytkownik: "
								+ userName + ", idWidoku: " + m_sViewId);
						request.setAttribute("message", oMessage.getString("Brak_uprawnien"));
						return mapping.findForward("showErrorMessage");
					}
				}
				request.setAttribute("requestSource", "SearchAdvanceUserViewAction");
				if (iAdmRight == Authorization.FULL) {
					request.setAttribute("adminMode", "TRUE");
				} else {
					request.setAttribute("adminMode", "FALSE");
				}
				// Runs only for a non-empty result. A failure here is logged and the results are
				// shown unchanged.
				if (CollectionUtils.isNotEmpty(alResult) && StringUtils.isNotEmpty(sViewId)) {
					try {
						DistinctionUtil.distinguishValues(alResult, sViewId);
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
				}
				// Resolves the extra columns for the result rows, using the extras array attached
				// to the form earlier.
				ProcessSearchExtras extras = new ProcessSearchExtras();
				extras.resolve((AdvanceVariableForm[]) advanceSearchForm.get("extra"), alResult, userName);
				
				ViewService viewService = ServiceFactory.getViewService();
				// The view's name and description are translated by the view service, not taken
				// straight from the view row.
				request.setAttribute("viewName", viewService.getViewTranslation(userSearchViewTable.getId(), TranslatedFieldType.NAME));
				request.setAttribute("viewDescription", viewService.getViewTranslation(userSearchViewTable.getId(), TranslatedFieldType.DESCRIPTION));
				request.setAttribute("searchVariable", alSortedSearchVariableForm);
				request.setAttribute("viewId", sViewId);
				request.setAttribute("alResult", alResult);
				// Counts are passed as strings. The total is also kept in the session as iAmount.
				request.setAttribute("iMaxPageSize", new Integer(iMaxPageSize).toString());
				request.setAttribute("iPageSize", new Integer(iPageSize).toString());
				session.setAttribute("iAmount", new Integer(iMaxPageSize).toString());
				// Drops any form model left in the session; this search's model is in the form
				// cache under searchId.
				session.removeAttribute("encodedSearchFormModel");
				if (CollectionUtils.isNotEmpty(alResult)) {
					// Sort order 1 means descending and any other value means ascending, so the
					// fixed 0 above gives ascending.
					SortDirection direction = iSortOrderType == 1 ? SortDirection.DESC : SortDirection.ASC;
					// Results are cached per session id and view id. The provider lambda
					// re-evaluates the view for any begin and end range with the same sort, and
					// the cache is seeded with the current page of results.
					SequentialCacheKeyViewId sequentialCacheKeyViewId = new SequentialCacheKeyViewId(request.getSession(false).getId(), Long.parseLong(sViewId));
					SequentialActivityProvider sequentialActivityProvider =
							(begin, end) -> sequentialActivityViewMapper.map(
									viewEvaluator.evaluate(Long.valueOf(Long.parseLong(sViewId)), begin.intValue(), end.intValue(), new Sorter(sSortColumnName, direction), new ArrayList<>(), false));
					sequentialActivityCache.cacheResults(sequentialCacheKeyViewId, SequentialCacheSourceType.VIEW, sequentialActivityProvider, iOffset, iPageSize, sequentialActivityViewMapper.map(alResult));
				}
				// The menu section is built from the full form array, the total count and the
				// activity-or-process decision made above.
				request.setAttribute("menu", generateMenu(userName, sViewId, searchVariable, iMaxPageSize, bActivitiesSearch, searchId));
				Date dt4 = new Date();
				performanceLog.info("|SearchAdvanceUserView|" + userName + "|"
						+ sViewId + "|" + userSearchViewTable.getViewName() + "|"
						+ (dt4.getTime() - dt.getTime()));
				
				// The current URL, with its query string when there is one, is passed on so the
				// page can reload this same view.
				String redirectUrl = request.getQueryString() == null ? request.getRequestURL().toString()
						: request.getRequestURL() + "?" + request.getQueryString();
				request.setAttribute("redirectUrl", redirectUrl);
				return mapping.findForward("showResult");
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return mapping.findForward("showSearchForm");
		}
		// Reached only when m_sViewId is null.
		return mapping.findForward("showSearchForm");
	}

	/**
	 * Returns the request's searchId when it is not blank. Otherwise it serialises the form model
	 * and its extras to JSON, encodes them as UTF-8 Base64, caches the result in the session form
	 * cache under a new random id and returns that id.
	 */
	private String cacheSearchViewModel(HttpServletRequest request, HttpSession session, 
			AdvanceVariableForm[] searchVariable, AdvanceVariableForm[] searchExtras) throws JsonProcessingException {
		
		String searchId = request.getParameter("searchId");
		
		if(StringUtils.isBlank(searchId)) {
			SearchFormModelDto searchFormModelDto = searchFormBuilder.buildSearchFormModel(searchVariable);
			searchFormModelDto.setExtrasSearchModel(searchFormBuilder.buildExtrasSearchModelDto(searchExtras));
			ObjectMapper mapper = new ObjectMapper();
			String encodedSearchFormModel = Base64.getEncoder().encodeToString(mapper.writeValueAsString(searchFormModelDto)
					.getBytes(StandardCharsets.UTF_8));
			searchId = UUID.randomUUID().toString();
			searchFormCache.cacheSearchForm(session, searchId, encodedSearchFormModel);
		}
		return searchId;
	}
	
	/**
	 * Wraps an activity or process query for the user and form in a result-action section with the
	 * view id and count. It saves the section both under searchId and without a key, then returns
	 * the items of the search-result menu whose conditions pass for that section.
	 */
	private List<MenuItem> generateMenu(String user, String viewId, AdvanceVariableForm[] form, 
			int count, boolean activitiesSearch, String searchId) {
		Object o = activitiesSearch ? new ActivitySearchQuery(user, form) : new ProcessSearchQuery(user, form);
		SearchResultActionSection.SearchType type = activitiesSearch ? SearchResultActionSection.SearchType.ACTIVITY
				: SearchResultActionSection.SearchType.PROCESS;
		SearchResultActionSection section = new SearchResultActionSection(viewId, type, (SearchQuery) o, count);
		sectionHolder.save(section, searchId);
		sectionHolder.save(section);
		return webFragmentsManager.getMenu("system.search.result.menu")
				.applyConditions(section).getItems();
	}
}
