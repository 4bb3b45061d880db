/*
 * Aborts, in one batch, the workflow processes matched by a cached advanced search, then
 * redisplays the search page. execute loads the search form cached under the searchId parameter,
 * builds its filter variables, and runs the search through the Elasticsearch service or through
 * DBManagement to get the matches and their count. Only when that count equals the amount
 * parameter sent by the page does it abort each distinct process id, collecting one audit record
 * per success with the two private helpers and logging them after a group abort in the search
 * index. The outcome goes into the session attributes processaction and message, and every path
 * except the welcome redirect ends by running AdvanceProcessSearchAction.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.AdvanceVariableListComp;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.audit.AuditWrapper;
import com.valdador.pwfl.audit.builder.ManualAuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.elastic.search.ElasticValueSearchModelConverter;
import com.valdador.pwfl.elastic.search.model.ElasticSearchModel;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.AdvanceVariableFormBuilder;
import com.valdador.pwfl.search.elastic.ElasticAdvanceProcessSearchResults;
import com.valdador.pwfl.search.elastic.ElasticAdvanceProcessSearchService;
import com.valdador.pwfl.search.elastic.ElasticResultConverterParameters;
import com.valdador.pwfl.search.elastic.ElasticResultConverterParametersProvider;
import com.valdador.pwfl.search.elastic.ElasticResultToAdvanceSearchResultConverter;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.support.form.cache.SearchFormCache;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbortAdvanceSearchedProcessesAction  extends Action {

	private static final Logger log = LoggerFactory.getLogger(AbortAdvanceSearchedProcessesAction.class);
	/**
	 * The Spring beans are looked up once, when the class is initialised, so the Spring context
	 * must be running before this action class loads; all requests share the same instances.
	 */
	private static final SearchFormCache searchFormCache = SpringContext.getBean(SearchFormCache.class);
	private static final AdvanceVariableFormBuilder advanceVariableFormBuilder = SpringContext
			.getBean(AdvanceVariableFormBuilder.class);
	private static final Experimental experimental = SpringContext.getBean(Experimental.class);
	private static final ElasticAdvanceProcessSearchService elasticAdvanceProcessSearchService = SpringContext
			.getBean(ElasticAdvanceProcessSearchService.class);
	private static final ElasticResultToAdvanceSearchResultConverter elasticResultToAdvanceSearchResultConverter = 
			SpringContext.getBean(ElasticResultToAdvanceSearchResultConverter.class);
	private static final ElasticValueSearchModelConverter elasticValueSearchModelConverter =
			SpringContext.getBean(ElasticValueSearchModelConverter.class);
	private static final ElasticResultConverterParametersProvider elasticResultConverterParametersProvider =
			SpringContext.getBean(ElasticResultConverterParametersProvider.class);
	
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {

		log.info("******************************AbortAdvanceSearchedProcessesAction********************");
		HttpSession session = request.getSession(false);
		I18N oMessage = new I18N(request);
		try {
			// getSession(false) does not create a session, so a visitor with no session or no
			// username goes to the welcome forward before any search runs.
			if (session == null || session.getAttribute("username") == null) {
				return mapping.findForward("welcome");
			}
			String userName = (String) session.getAttribute("username");
			String amount = request.getParameter("amount");
			String searchId = request.getParameter("searchId");
			// A blank searchId skips the abort entirely; the method only falls through to
			// redisplaying the search results.
			if (StringUtils.isNotBlank(searchId)) {
				// The Elastic path needs both the experimental feature and the system parameter;
				// if either is off, the database query is used.
				boolean isElasticFeatureEnabled = experimental.hasFeature(ExperimentalFeature.ELASTIC) &&
	                        SystemProperties.getBoolean(DefinedSystemParameter.ELASTIC_ENABLED);
				Optional<SearchFormModelDto> searchForm = searchFormCache.getSearchFormFromCache(searchId);
				ElasticSearchModel elasticSearchModel = null;
				SearchFormModelDto searchFormModelDto = null;
				ElasticAdvanceProcessSearchResults elasticAdvanceProcessSearchResults = null;
				// A searchId with no cached form throws here, and the outer catch turns that into
				// the general abort error message.
				if(searchForm.isPresent()) {
					searchFormModelDto = searchForm.get();
				} else {
					throw new IllegalArgumentException("Search form is not cached");
				}
				AdvanceVariableForm[] searchVariable = advanceVariableFormBuilder
						.buildAdvanceFormVariables(searchFormModelDto);
				ArrayList<AdvanceVariableForm> alVariableList = new ArrayList<AdvanceVariableForm>();
				AdvanceVariableForm variable;
				// The builder's array may end in null entries; the first null stops the copy, so
				// any entries after it are never added.
				for (int i = 0; i < searchVariable.length; i++) {
					if (searchVariable[i] == null)
						break;
					variable = searchVariable[i];
					alVariableList.add(variable);
					log.info(variable.getName() + ", " + variable.getActive() + ", " + variable.getValue() + ", "
							+ variable.getValue2() + ", " + variable.getSortType() + ", " + variable.getPosition());
				}
				AdvanceVariableListComp oAVC = new AdvanceVariableListComp();
				// Only the Elastic converter below receives this sorted list; the database path
				// uses the original searchVariable array.
				Collections.sort(alVariableList, oAVC);
				
				int iMaxPageSize = 0;
				DBManagement dbm = new DBManagement();
				List<AdvanceSearchResult> alResult;
				Vector vCountQuery = new Vector();
				if (isElasticFeatureEnabled) {
					try {
						// The search uses an empty sort field with ascending order. It counts
						// first, then fetches that many hits from offset 0, so one page holds
						// every match; the count is then replaced by the result set's own count,
						// which is the value compared with amount.
						elasticSearchModel = elasticValueSearchModelConverter.fromSearchModel(searchFormModelDto, "", "ASC");
						iMaxPageSize = (int) elasticAdvanceProcessSearchService.getCount(elasticSearchModel);
						elasticAdvanceProcessSearchResults = elasticAdvanceProcessSearchService.search(elasticSearchModel, 0, iMaxPageSize);
						iMaxPageSize = (int) elasticAdvanceProcessSearchResults.getCount();
						
						// The provider is given only the form, the sorted variables, the searchId
						// and the user; the search results are attached to the builder afterwards,
						// before build is called.
						ElasticResultConverterParameters.ElasticResultConverterParametersBuilder elasticResultConverterParametersBuilder = 
								elasticResultConverterParametersProvider.getParameters(searchFormModelDto,
										null, null, alVariableList, false, null, searchId, null,
										userName);
						elasticResultConverterParametersBuilder.elasticAdvanceProcessSearchResults(elasticAdvanceProcessSearchResults);
						
						alResult = elasticResultToAdvanceSearchResultConverter.convert(elasticResultConverterParametersBuilder.build());
					} catch (Exception e) {
						log.error(e.getMessage(), e);
						// Rethrowing after logging sends the failure to the outer catch, which
						// sets the error message.
						throw e;
					}
				} else {
					// Paging arguments are all zero here. The count query is read from vCountQuery
					// element 0 below, so this call must put it there.
					alResult = dbm.AdavanceProcessSearch(searchVariable, userName, 0,
							0, 0, "", vCountQuery, true, request, null);
				}
				// The database count runs only when results came back; a null result leaves
				// iMaxPageSize at 0, which is reported as nothing aborted.
				if (alResult != null && !isElasticFeatureEnabled) {
					String sCountQuery = (String) vCountQuery.get(0);
					iMaxPageSize = dbm.getSizeAdavanceProcessSearch(searchVariable, userName,
							sCountQuery);
				}
				
				// The abort runs only when the current match count equals the count the page
				// submitted. For example, if the page showed 20 and the search now finds 21,
				// nothing is aborted and an extra message is prepended to the error. A missing or
				// non-numeric amount makes parseInt throw into the outer catch.
				if (iMaxPageSize == 0) {
					session.setAttribute("processaction", "error");
					session.setAttribute("message", oMessage.getString("Zaden_proces_nie_zostal_usuniety"));
				} else if (iMaxPageSize != Integer.parseInt(amount)) {
					session.setAttribute("processaction", "error");
					session.setAttribute("message", oMessage.getString("Wykryto_tryb_wielooknowy") + " "
							+ oMessage.getString("Zaden_proces_nie_zostal_usuniety"));
				} else {
					int iCnt = 0;
					int iCntErr = 0;
					
					List<AuditWrapper> audits = new ArrayList<>();
					// When the remote address is empty, the audit IP falls back to
					// ManualAuditBuilder.UNKNOWN.
					String ip = StringUtils.defaultIfEmpty(request.getRemoteAddr(), ManualAuditBuilder.UNKNOWN);
					String viewId = request.getParameter("viewId");
					String operationSource = "";
					// The optional viewId names the saved search view recorded as the operation
					// source in each audit; it stays empty when viewId is blank or the view is not
					// found.
					if (StringUtils.isNotBlank(viewId)) {
						UserSearchViewTable userSearchViewTable = dbm.getUserSearchView(viewId);
						if (userSearchViewTable != null) {
							operationSource = userSearchViewTable.getViewName();
						}
					}
					
					ProcessService processService = ServiceFactory.getProcessService();
					// Collecting into a Set removes repeated rows for the same process, so each
					// process is aborted once and iCnt counts processes, not result rows.
					Set<String> processesIds = alResult.stream().map(r -> r.getProcessId())
							.collect(Collectors.toSet());
					for (String processId : processesIds) {		
						try {
							// The process is loaded with its processDefinition before aborting
							// because the audit parameters need the definition id. If loading or
							// aborting throws, the id is counted in iCntErr and no audit is added.
							com.valdador.pwfl.workflow.process.Process process = 
									processService.getProcess(processId, new String[] { "processDefinition" });
							log.info("Deleting process:" + processId);
							processService.abort(processId, true);
							iCnt++;
							
							Map<String, Object> params = buildAbortProcessAuditParams(processId, process, operationSource);
							buildAbortProcessAudit(audits, params, ip, userName);
						} catch (Exception e) {
							iCntErr++;
							log.warn("Can't abort processes." + e.getLocalizedMessage());
						}
					}
				
					// Audits are logged only after this call returns, so an exception here goes to
					// the outer catch and none of the collected records are written.
					processService.abortGroupInElastic(new ArrayList<>(processesIds));
					audits.forEach(audit -> audit.log());
					
					// processaction is "success" even when some aborts failed; the message then
					// adds the failure count, for example 5 aborted and 2 not.
					session.setAttribute("processaction", "success");
					if (iCntErr == 0) {
						session.setAttribute("message", MessageHelper.getMessage("Liczba_anulowanych_procesow") + ": " + iCnt);
					} else {
						String msg = MessageHelper.getMessage("Liczba_anulowanych_procesow") + ": " + iCnt + " "
								+ MessageHelper.getMessage("Nie_mozna_anulowac") + ": " + iCntErr;
						session.setAttribute("message", "" + msg);
					}
					request.setAttribute("auditSuccess", true);
				}
			}
		} catch (Exception e) {
			// On any failure the error state is stored in the session, and execution still
			// continues to the search redisplay below.
			log.error("Exception:" + e.getLocalizedMessage());
			session.setAttribute("processaction", "error");
			session.setAttribute("message",
					"" + MessageHelper.getMessage("Wystapil_blad_podczas_anulowania_procesow"));
		}
		
		// The search page is rebuilt by calling AdvanceProcessSearchAction directly with the same
		// mapping, form and request, and its forward is returned.
		AdvanceProcessSearchAction advanceProcessSearchAction = new AdvanceProcessSearchAction();
		return advanceProcessSearchAction.execute(mapping, form, request, response);
	}
	
	/**
	 * Builds one audit's parameters. The package id comes from XpdlPackageManager using the
	 * process definition id, and is_group_operation is always the same fixed string, marking a
	 * batch operation.
	 */
	private Map<String, Object> buildAbortProcessAuditParams(String processId,
			com.valdador.pwfl.workflow.process.Process process, String operationSource) {

		Map<String, Object> params = new HashMap<>();
		String processDefinitionId = process.getProcessDefinition().getProcessDefinitionId();
		String processName = process.getRawName();
		String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefinitionId);

		params.put("ProcessId", processId);
		params.put("package_name", packageId);
		params.put("process_name", processName);
		params.put("processDefId", processDefinitionId);
		params.put("operation_source", operationSource);
		params.put("is_group_operation", "Tak");
		return params;
	}
	
	/**
	 * Builds a successful abort-process audit stamped with the current time, user and IP and only
	 * appends it to the list; the caller logs the whole list later.
	 */
	private void buildAbortProcessAudit(List<AuditWrapper> audits, Map<String, Object> params, String ip, String userName) {
		AuditWrapper auditWrapper = ManualAuditBuilder.getInstance().type(AuditTypes.AUDIT_ABORT_PROCESS).success(true)
				.started(new Date()).username(userName).ipAddress(ip).params(params).build();
		audits.add(auditWrapper);
	}

}
