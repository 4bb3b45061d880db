/*
 * Reads the user's own resource rights and a separate rights map for each of its groups through
 * one JDBC connection of the current transaction. It then gets the variable type maps for the
 * given variable list and collects the ids of the table variables. It returns an
 * ElasticResultConverterParameters builder holding these values and the caller's arguments,
 * without calling build().
 */
package com.valdador.pwfl.search.elastic;

import com.talrarex.database.authorization.Right;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.search.AdvanceProcessSearchVariablesTypesProvider;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.ShaKey;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.search.model.VariableSearchModelDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Fills the parameters of the Elasticsearch result conversion that follow from the search form and the user:
 * the user's and its groups' rights, the variable types and the table variables.
 */
@Component
public class ElasticResultConverterParametersProvider {

	@Autowired
	private AdvanceProcessSearchVariablesTypesProvider variablesTypesProvider;
	@Autowired
	private ShaKey processKey;

	public ElasticResultConverterParameters.ElasticResultConverterParametersBuilder getParameters(
			SearchFormModelDto searchFormModelDto, ElasticAdvanceProcessSearchResults elasticAdvanceProcessSearchResults,
			Map<String, String> sorters, ArrayList<AdvanceVariableForm> alVariableList, boolean isExport, Long viewId,
			String searchId, String source, String userName) {
		// Both containers are filled inside the lambda, since a local variable captured by a
		// lambda must be effectively final and so cannot be reassigned there.
		Map<String, Right> userRights = new HashMap<>();
		List<Map<String, Right>> groupRights = new ArrayList<>();
		TransactionWrapper.get().doInJdbcConnection((TransactionWrapper.JdbcRunnable) connection -> {
			userRights.putAll(Authorization.getResourceRights(connection, userName, false));
			// Each group adds its own map in the order GetGroups returns the groups; group rights
			// are kept apart from the user's map, not merged into it.
			for (String group : Authorization.GetGroups(connection, userName)) {
				groupRights.add(Authorization.getResourceRights(connection, group, true));
			}
		});
		AdvanceProcessSearchVariablesTypesProvider.VariablesTypes types = variablesTypesProvider
				.getTypesForAdvanceSearchVariables(alVariableList);
		// The table variables are the ids of form variables whose value has a non-blank subType:
		// variables v1 (non-blank subType) and v2 (blank subType) give [v1]. A missing variables
		// model or a null variable list gives an empty list.
		List<String> tableVariables = searchFormModelDto.getProcessVariablesSearchModel() == null
				|| searchFormModelDto.getProcessVariablesSearchModel().getVariables() == null ? new ArrayList<>()
						: searchFormModelDto.getProcessVariablesSearchModel().getVariables().stream()
								.filter(variable -> variable.getValue() != null
										&& StringUtils.isNotBlank(variable.getValue().getSubType()))
								.map(VariableSearchModelDto::getId)
								.collect(Collectors.toList());
		// A null sorters map becomes an empty map. The same tableVariables list instance is set as
		// both tableVariables and displayedInOneRowTableVariables, so a change to one shows in the
		// other.
		return ElasticResultConverterParameters.builder()
				.searchFormModelDto(searchFormModelDto)
				.elasticAdvanceProcessSearchResults(elasticAdvanceProcessSearchResults)
				.sorters(sorters != null ? sorters : Collections.emptyMap())
				.alVariableList(alVariableList)
				.isExport(isExport)
				.viewId(viewId)
				.searchId(searchId)
				.source(source)
				.userName(userName)
				.userRights(userRights)
				.userGroupRights(groupRights)
				.hmTypeVariables(types.getTypeVariables())
				.hmSubTypeVariables(types.getSubTypeVariables())
				.hmExTypeVariables(types.getExtendedTypeVariables())
				.processKey(processKey)
				.tableVariables(tableVariables)
				.displayedInOneRowTableVariables(tableVariables);
	}
}
