/*
 * Deletes every process matched by a cached advanced search, but only when the server-side match
 * count still equals the count the user was shown. The search form cached under searchId is
 * rebuilt into variables and run either against Elastic or through DBManagement, depending on a
 * feature flag and a system property. Each matched process gets an audit entry, all processes are
 * deleted in one service call, and the audits are logged only after that call succeeds. The
 * outcome message is stored in the session, and the request is then handed to
 * AdvanceProcessSearchAction to redraw the results page.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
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
import com.valdador.pwfl.search.elastic.ElasticResultConverterParametersProvider;
import com.valdador.pwfl.search.elastic.ElasticResultToAdvanceSearchResultConverter;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.support.form.cache.SearchFormCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.NotConnected;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteAdvanceSearchedProcessesAction extends Action
{
	private final static Logger log = LoggerFactory.getLogger(DeleteAdvanceSearchedProcessesAction.class);

	/**
	 * These collaborators are looked up from the Spring context once, when the class is
	 * initialised, and are then shared by every request this action handles, so the context must
	 * be ready before the class is first loaded.
	 */
	private static final SearchFormCache searchFormCache = SpringContext.getBean(SearchFormCache.class);

	private static final AdvanceVariableFormBuilder advanceVariableFormBuilder = SpringContext.getBean(AdvanceVariableFormBuilder.class);

	private static final Experimental experimental = SpringContext.getBean(Experimental.class);
	private static final ElasticAdvanceProcessSearchService elasticAdvanceProcessSearchService = SpringContext.getBean(ElasticAdvanceProcessSearchService.class);
	private static final ElasticResultToAdvanceSearchResultConverter elasticResultToAdvanceSearchResultConverter = SpringContext.getBean(ElasticResultToAdvanceSearchResultConverter.class);
	private static final ElasticValueSearchModelConverter elasticValueSearchModelConverter = SpringContext.getBean(ElasticValueSearchModelConverter.class);
	private static final ElasticResultConverterParametersProvider elasticResultConverterParametersProvider = SpringContext.getBean(ElasticResultConverterParametersProvider.class);

	/**
	 * Every path except the missing-session one ends by storing messageType and message in the
	 * session and delegating to AdvanceProcessSearchAction.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	{
		log.info("******************************DeleteAdvanceSearchedProcessesAction********************");
		HttpSession session = request.getSession(false);
		String message = "";
		String messageType = "error";

		try
		{
			// Without a session or a logged-in user, the action forwards to "welcome" and skips
			// both the message handling and the delegation.
			if(session != null && session.getAttribute("username") != null)
			{
				String userName = (String)session.getAttribute("username");
				String amount = request.getParameter("amount");
				String searchId = request.getParameter("searchId");

				// A blank searchId searches and deletes nothing; the message stays empty, the type
				// stays "error", and control still reaches the delegation at the end.
				if (StringUtils.isNotBlank(searchId))
				{
					// Elastic is used only when both the experimental feature and the system
					// property are on; otherwise the database query below runs.
					boolean isElasticFeatureEnabled = experimental.hasFeature(ExperimentalFeature.ELASTIC)
							&& SystemProperties.getBoolean(DefinedSystemParameter.ELASTIC_ENABLED);
					Optional<SearchFormModelDto> searchForm = searchFormCache.getSearchFormFromCache(searchId);
					ElasticSearchModel elasticSearchModel = null;
					SearchFormModelDto searchFormModelDto = null;
					ElasticAdvanceProcessSearchResults elasticAdvanceProcessSearchResults = null;

					// The cached form is the only source of search criteria, so a missing entry
					// throws, and the outer catch turns that into the generic deletion-error
					// message.
					if (!searchForm.isPresent())
					{
						throw new IllegalArgumentException("Search form is not cached");
					}
					else {
						searchFormModelDto = searchForm.get();
					}
						AdvanceVariableForm searchVariable[] = advanceVariableFormBuilder.buildAdvanceFormVariables(searchFormModelDto);
					ArrayList<AdvanceVariableForm> alVariableList = new ArrayList<AdvanceVariableForm>();

					// The loop stops at the first null element, so any variables after a null gap
					// are neither logged nor added to the list.
					for(int i=0;i<searchVariable.length && searchVariable[i]!=null;i++)
					{
						alVariableList.add(searchVariable[i]);
						log.info(searchVariable[i].getName() +", "+ searchVariable[i].getActive() + ", " + searchVariable[i].getValue() + ", " + searchVariable[i].getValue2() + ", " + searchVariable[i].getSortType() + ", " + searchVariable[i].getPosition());
					}
					// sortowanie listy wg prioritetow
					AdvanceVariableListComp avc = new AdvanceVariableListComp();
					// The sorted list is used only by the Elastic converter parameters; the
					// database branch passes the original, unsorted searchVariable array.
					Collections.sort(alVariableList, avc);

					List<AdvanceSearchResult> alResult;
					int iMaxPageSize = 0;
					DBManagement dbm = new DBManagement();
					Vector vCountQuery = new Vector();
					int iCnt = 0;

					if (isElasticFeatureEnabled) {
						try {
								elasticSearchModel = elasticValueSearchModelConverter.fromSearchModel(searchFormModelDto, "", "ASC");
								// The count is fetched first and used as the page size, so the
								// single search starting at offset 0 returns every hit. For
								// example, a count of 40 gives search(model, 0, 40). The count
								// reported by the results then replaces the first figure.
								iMaxPageSize = (int) elasticAdvanceProcessSearchService.getCount(elasticSearchModel);
								elasticAdvanceProcessSearchResults = elasticAdvanceProcessSearchService.search(elasticSearchModel, 0, iMaxPageSize);
								iMaxPageSize = (int) elasticAdvanceProcessSearchResults.getCount();
								com.valdador.pwfl.search.elastic.ElasticResultConverterParameters.ElasticResultConverterParametersBuilder elasticResultConverterParametersBuilder =
										elasticResultConverterParametersProvider.getParameters(searchFormModelDto, null, null, alVariableList, false, null, searchId, null, userName);
								elasticResultConverterParametersBuilder.elasticAdvanceProcessSearchResults(elasticAdvanceProcessSearchResults);
								alResult = elasticResultToAdvanceSearchResultConverter.convert(elasticResultConverterParametersBuilder.build());
						}//try
						catch (Exception e)
						{
							log.error(e.getMessage(),e);
							// Rethrown so that the outer catch sets the error message and the
							// failure attribute.
							throw e;
						}
					}
					else
					{
						// vCountQuery is filled by this call, and its first element is the count
						// query read below.
						alResult = dbm.AdavanceProcessSearch(searchVariable,userName, 0, 0, 0, "", vCountQuery, true, request, null);
					}

					// Database branch only: if alResult is null, iMaxPageSize stays 0 and the
					// "nothing deleted" message is chosen.
					if (alResult != null && !isElasticFeatureEnabled)
					{
						String sCountQuery = (String) vCountQuery.get(0);
						iMaxPageSize = dbm.getSizeAdavanceProcessSearch(searchVariable, userName, sCountQuery);
					}

					if (iMaxPageSize == 0) {
						message = MessageHelper.getMessage("Zaden_proces_nie_zostal_usuniety");
					}
					else if (iMaxPageSize != Integer.parseInt(amount)) {
						message = MessageHelper.getMessage("Wykryto_tryb_wielooknowy")
								+ " " + MessageHelper.getMessage("Zaden_proces_nie_zostal_usuniety");
					}
					else {
						List<String> pIds = new ArrayList<String>();
						List<AuditWrapper> audits = new ArrayList<AuditWrapper>();
						// Falls back to the audit builder's UNKNOWN value when the remote address
						// is empty.
						String ip = StringUtils.defaultIfEmpty(request.getRemoteAddr(), ManualAuditBuilder.UNKNOWN);
						String viewId = request.getParameter("viewId");
						String operationSource = "";
						// viewId is optional, and operationSource stays empty unless a saved view
						// with that id exists.
						if (StringUtils.isNotBlank(viewId)) {
							UserSearchViewTable userSearchViewTable = new DBManagement().getUserSearchView(viewId);
							if (userSearchViewTable != null) {
								operationSource = userSearchViewTable.getViewName();
							}
						}
						// One audit is built per matched process before the deletion, and iCnt
						// ends equal to alResult.size().
						for (int i = 0; i < alResult.size(); i++) {
							AdvanceSearchResult result = alResult.get(i);
							String sProcessId = result.getProcessId();
							pIds.add(sProcessId);
							iCnt++;

							Map<String, Object> params = buildDeleteProcessAuditParams(sProcessId, result.getProcessDefinitionId(), request, operationSource);
							buildDeleteProcessAudit(audits, params, ip, userName);
						}//for

						try {
							// All ids are deleted in a single call. The audits, built with success
							// set to true, are logged only after this call returns, so a failure
							// logs none of them.
							ServiceFactory.getProcessService().deleteProcesses(pIds);
							messageType = "success";
							message = MessageHelper.getMessage("Liczba_usunietych_procesow")
									+ ": " + iCnt;

							request.setAttribute("auditSuccess", true);
							audits.forEach(audit -> audit.log());
						} catch (Exception e1) {
							log.error("Can't delete process." + e1.getLocalizedMessage(), e1);
							message = MessageHelper.getMessage("Wystapil_blad_podczas_usuwania_procesow");
							// On failure this branch sets auditDeleteSuccess, while success sets
							// auditSuccess.
							request.setAttribute("auditDeleteSuccess", false);
						}
					}//else
				}//if
			}//if
			else
			{
				return mapping.findForward("welcome");
			}
		}//try
		catch(Exception e)
		{
			log.error("Exception:"+ e.getLocalizedMessage());
			message = MessageHelper.getMessage("Wystapil_blad_podczas_usuwania_procesow");
			request.setAttribute("auditDeleteSuccess", false);
		}//catch
		// Storing both values in the session keeps them available to the delegated action that
		// rebuilds the page.
		session.setAttribute("processaction", messageType);
		session.setAttribute("message", message);
		AdvanceProcessSearchAction advanceProcessSearchAction = new AdvanceProcessSearchAction();
		return advanceProcessSearchAction.execute(mapping, form, request, response);
	}//execute

	/**
	 * Gathers the process name, the package id and the request context into the parameter map of
	 * one delete audit.
	 */
	private Map<String, Object> buildDeleteProcessAuditParams(String processId, String processDefinitionId, HttpServletRequest request,
			String operationSource) {
		Map<String, Object> params = new HashMap<>();
		try {
			// Parameters are put into the map only after both lookups succeed, so a BaseException
			// or NotConnected returns an empty map and the audit carries no details.
			WfProcess wfProcess = SharkUtils.getExecutionAdministration().getProcess(processId);
			String processName = wfProcess.name();
			String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefinitionId);
			params.put("processId", processId);
			params.put("package_name", packageId);
			params.put("process_name", processName);
			params.put("processDefId", processDefinitionId);
			params.put("operation_source", operationSource);
			params.put("is_group_operation", "Tak");
		} catch (BaseException e) {
			log.error("Błąd podczas pobierania informacji o procesie: " + processId + "  " + e.getLocalizedMessage());
		} catch (NotConnected e) {
			log.error("Brak połączenia " + e.getMessage());
		}
		return params;
	}

	/**
	 * Appends the audit without logging it, and the timestamp is taken when the audit is built
	 * rather than when the deletion happens.
	 */
	private void buildDeleteProcessAudit(List<AuditWrapper> audits, Map<String, Object> params, String ip, final String userName) {
		AuditWrapper auditWrapper = ManualAuditBuilder.getInstance()
				.type(AuditTypes.AUDIT_DELETE_PROCESS)
				.success(true)
				.started(new Date())
				.username(userName)
				.ipAddress(ip)
				.params(params)
				.build();
		audits.add(auditWrapper);
	}
}
