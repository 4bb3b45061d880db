/*
 * Carries out the advanced search either on Elasticsearch or on the engine tables. Every public
 * overload ends in doSearch, which builds the positional variable form from the model, maps the
 * sort column, decides whether process rights filter the hits and then picks the back end with
 * isElasticEnabled. searchView first loads the view and checks view and process rights, throwing
 * before any search runs, and passes whether the view belongs to the caller as the rights flag.
 * The engine path counts the total in a second call; the Elasticsearch path takes it from its
 * results.
 */
package com.valdador.pwfl.search;

import com.talrarex.database.DBManagement;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.AdvanceVariableListComp;
import com.talrarex.util.Authorization;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.elastic.search.ElasticValueSearchModelConverter;
import com.valdador.pwfl.elastic.search.model.ElasticSearchModel;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.search.elastic.ElasticAdvanceProcessSearchResults;
import com.valdador.pwfl.search.elastic.ElasticAdvanceProcessSearchService;
import com.valdador.pwfl.search.elastic.ElasticResultConverterParametersProvider;
import com.valdador.pwfl.search.elastic.ElasticResultToAdvanceSearchResultConverter;
import com.valdador.pwfl.search.results.HeaderToColumnMapper;
import com.valdador.pwfl.view.ViewService;
import com.valdador.pwfl.view.dto.ViewDto;
import com.valdador.pwfl.view.exception.NoPermissionToProcessException;
import com.valdador.pwfl.view.exception.ViewDoesNotExistException;
import com.valdador.pwfl.view.service.viewRights.ViewRightsService;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.naming.NoPermissionException;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Runs the advanced search on Elasticsearch when the ELASTIC feature and ELASTIC_ENABLED are on, else on the
 * engine tables (DBManagement.AdavanceProcessSearch over the positional form built from the model).
 */
@Service
public class AdvanceProcessSearchServiceImpl implements AdvanceProcessSearchService {

	// the sort order codes of the positional search: 2 ascending, 1 descending
	private static final int ASC = 2;
	private static final int DESC = 1;

	@Autowired
	private AdvanceVariableFormBuilder advanceVariableFormBuilder;
	@Autowired
	private HeaderToColumnMapper headerToColumnMapper;
	@Autowired
	private Experimental experimental;
	@Autowired
	private ElasticValueSearchModelConverter elasticValueSearchModelConverter;
	@Autowired
	private ElasticAdvanceProcessSearchService elasticAdvanceProcessSearchService;
	@Autowired
	private ElasticResultToAdvanceSearchResultConverter elasticResultToAdvanceSearchResultConverter;
	@Autowired
	private ElasticResultConverterParametersProvider elasticResultConverterParametersProvider;
	@Autowired
	private ViewService viewService;
	@Autowired
	private ViewRightsService viewRightsService;
	@Autowired
	private MessageHelperBean messageHelper;

	@Override
	public CountedResult<AdvanceSearchResult> search(SearchFormModelDto searchFormModel, String userName, int start,
			int limit, String sortBy, SortDirection sortDirection, boolean export) {
		return search(searchFormModel, userName, start, limit, sortBy, sortDirection, export, false);
	}

	@Override
	public CountedResult<AdvanceSearchResult> search(SearchFormModelDto searchFormModel, String userName, int start,
			int limit, String sortBy, SortDirection sortDirection, boolean export, boolean arrayResultsInOneRow) {
		// Ad hoc searches pass checkRights true, so rights are skipped here only when both task
		// checkboxes are ticked or the performer is the logged-in user.
		return doSearch(searchFormModel, null, userName, start, limit, sortBy, sortDirection, export, true);
	}

	@Override
	public CountedResult<AdvanceSearchResult> searchView(SearchFormModelDto searchFormModel, Long viewId,
			String userName, int start, int limit, String sortBy, SortDirection sortDirection, boolean export)
			throws NoPermissionToProcessException, NoPermissionException, ViewDoesNotExistException {
		return searchView(searchFormModel, viewId, userName, start, limit, sortBy, sortDirection, export, false);
	}

	/**
	 * The user must be allowed to run the view. The user's process rights filter the hits of an own view, and of
	 * another's view that names no process definition (as the search actions do).
	 */
	@Override
	public CountedResult<AdvanceSearchResult> searchView(SearchFormModelDto searchFormModel, Long viewId,
			String userName, int start, int limit, String sortBy, SortDirection sortDirection, boolean export,
			boolean arrayResultsInOneRow)
			throws NoPermissionToProcessException, NoPermissionException, ViewDoesNotExistException {
		// A null viewId is treated as an unknown view, so getView is never called with null.
		ViewDto view = viewId == null ? null : viewService.getView(viewId);
		if (view == null) {
			throw new ViewDoesNotExistException(messageHelper.getMessage("Widok_nie_istnieje", viewId));
		}
		// View rights are checked against the view's owner and the calling user before anything
		// else about the model is read.
		if (!viewRightsService.hasRightsToView(String.valueOf(viewId), view.getOwnerUsername(), userName)) {
			throw new NoPermissionException(messageHelper.getMessage("Brak_uprawnien_do_widoku"));
		}
		// Only the definition of the process variables part is checked; a model without that part
		// passes null to the process rights check.
		String processDefId = searchFormModel.getProcessVariablesSearchModel() != null
				? searchFormModel.getProcessVariablesSearchModel().getProcessDefinitionId() : null;
		if (!viewRightsService.hasRightsToProcessInView(processDefId, view.getOwnerUsername(), userName)) {
			throw new NoPermissionToProcessException(
					messageHelper.getMessage("brak_uprawnien_do_procesu_w_widoku", userName, processDefId));
		}
		// The owner comparison ignores case, so user "a" running a view owned by "A" counts as an
		// own view and gets the rights filtering of one.
		boolean ownView = StringUtils.equalsIgnoreCase(userName, view.getOwnerUsername());
		return doSearch(searchFormModel, viewId, userName, start, limit, sortBy, sortDirection, export, ownView);
	}

	private CountedResult<AdvanceSearchResult> doSearch(SearchFormModelDto searchFormModel, Long viewId,
			String userName, int start, int limit, String sortBy, SortDirection sortDirection, boolean export,
			boolean checkRights) {
		AdvanceVariableForm[] variables = advanceVariableFormBuilder.buildAdvanceFormVariables(searchFormModel);
		// A blank sortBy or "processId" leaves sortColumn null, giving the back end's default
		// order; any other id is mapped through headerToColumnMapper.
		String sortColumn = StringUtils.isBlank(sortBy) || "processId".equals(sortBy) ? null
				: headerToColumnMapper.fromColumnToHeader(sortBy);
		// rights are skipped, as in the search actions, for a set process definition the caller need not check and
		// for the user's own open tasks
		boolean doNotCheckRights = (!checkRights && !AdvanceProcessSearchService.checkEmptyProcessDef(searchFormModel))
				|| AdvanceProcessSearchService.checkOpenAndMyActivitiesCheckboxes(searchFormModel)
				|| AdvanceProcessSearchService.checkOpenAndUsernameTagActivities(searchFormModel);
		// Worked cases of doNotCheckRights: another user's view (checkRights false) with a process
		// definition set gives true; an own view with no task boxes ticked and another performer
		// gives false, so rights are applied on whichever back end runs.
		if (isElasticEnabled()) {
			return elasticSearch(searchFormModel, variables, viewId, userName, start, limit, sortColumn, sortDirection,
					export, doNotCheckRights);
		}
		DBManagement dbManagement = new DBManagement();
		// countQuery goes to the search and its first entry, if there is one, to the count call,
		// so the search has to run before the total is taken.
		Vector<String> countQuery = new Vector<>();
		// DESC maps to 1; ASC and a null direction both map to 2.
		int sortOrderType = sortDirection == SortDirection.DESC ? DESC : ASC;
		// Rights are checked exactly when doNotCheckRights is false; note that limit comes before
		// start in this call's arguments.
		ArrayList<AdvanceSearchResult> results = dbManagement.AdavanceProcessSearch(variables, userName, limit, start,
				sortOrderType, sortColumn, countQuery, !doNotCheckRights, export, null, false, false, viewId);
		long total = dbManagement.getSizeAdavanceProcessSearch(variables, userName,
				countQuery.isEmpty() ? null : countQuery.get(0));
		// A null result list becomes an empty page, while the total is kept as counted.
		return new CountedResult<>(total, results == null ? new ArrayList<>() : results);
	}

	private CountedResult<AdvanceSearchResult> elasticSearch(SearchFormModelDto searchFormModel,
			AdvanceVariableForm[] variables, Long viewId, String userName, int start, int limit, String sortColumn,
			SortDirection sortDirection, boolean export, boolean doNotCheckRights) {
		// The list stays null when rights are skipped and is read only when they are checked.
		List<String> authorizedProcessDefIds = doNotCheckRights ? null : viewableProcessDefIds(userName);
		// With rights checked and no viewable definition the search answers total 0 at once,
		// without querying Elasticsearch.
		if (!doNotCheckRights && authorizedProcessDefIds.isEmpty()) {
			return new CountedResult<>(0L, new ArrayList<>());
		}
		// The direction goes to the converter as its constant name, or null when none was given.
		ElasticSearchModel model = elasticValueSearchModelConverter.fromSearchModel(searchFormModel, sortColumn,
				sortDirection == null ? null : sortDirection.name(), !doNotCheckRights, authorizedProcessDefIds);
		ElasticAdvanceProcessSearchResults results = elasticAdvanceProcessSearchService.search(model, start, limit);
		// Null entries and unnamed variables are dropped and the rest sorted with
		// AdvanceVariableListComp before the result converter receives them.
		ArrayList<AdvanceVariableForm> variableList = Arrays.stream(variables)
				.filter(Objects::nonNull)
				.filter(variable -> variable.getName() != null)
				.collect(Collectors.toCollection(ArrayList::new));
		variableList.sort(new AdvanceVariableListComp());
		List<AdvanceSearchResult> converted = elasticResultToAdvanceSearchResultConverter.convert(
				elasticResultConverterParametersProvider.getParameters(searchFormModel, results, null, variableList,
						export, viewId, null, null, userName).build());
		// The total is the count Elasticsearch reported, not the size of the converted page; a
		// null conversion becomes an empty page.
		return new CountedResult<>(results.getCount(), converted == null ? new ArrayList<>() : converted);
	}

	/** The process definitions whose processes the user may view. */
	private List<String> viewableProcessDefIds(String userName) {
		// Takes every workflow process XpdlPackageManager knows and keeps the ids
		// Authorization.hasAccessToProcess allows for the user; the list is built anew on each
		// search.
		return XpdlPackageManager.getInstance().getAllWorkflowProcesses().stream()
				.map(WorkflowProcess::getId)
				.filter(id -> Authorization.hasAccessToProcess(userName, id))
				.collect(Collectors.toList());
	}

	private boolean isElasticEnabled() {
		// Both the ELASTIC experimental feature and the ELASTIC_ENABLED system parameter must be
		// on; either one off sends the search to the engine tables.
		return experimental.hasFeature(ExperimentalFeature.ELASTIC)
				&& SystemProperties.getBoolean(DefinedSystemParameter.ELASTIC_ENABLED);
	}
}
