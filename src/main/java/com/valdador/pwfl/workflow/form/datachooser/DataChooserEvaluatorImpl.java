/*
 * Evaluates a data chooser against its data source and writes one page of rows into the result of
 * the thread's DataChooserContext. call resolves the row index, narrows array variables to that
 * row with rowVariables, evaluates each declared input parameter through the inherited
 * getArgument, runs the data source and turns every cell into text. It then filters, sorts and
 * pages the rows. The total set on the result counts the rows after filtering, before paging.
 */
package com.valdador.pwfl.workflow.form.datachooser;

import com.valdador.pwfl.component.Argument;
import com.valdador.pwfl.component.ComponentEvaluator;
import com.valdador.pwfl.component.ParameterDefinition;
import com.valdador.pwfl.core.function.FunctionRegistry;
import com.valdador.pwfl.core.type.ArrayType;
import com.valdador.pwfl.datasource.DataSourceInstance;
import com.valdador.pwfl.datasource.DataSourceService;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.component.ComponentQueryData;
import com.valdador.pwfl.workflow.component.ContextVariables;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeclaration;
import com.valdador.pwfl.workflow.form.datachooser.declaration.DataChooserDeclaration;
import com.valdador.pwfl.workflow.form.datachooser.declaration.MappingDeclaration;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Reads the rows of a data chooser from its data source: the input parameters are evaluated with
 * the task's variables (in a table, the row's values), the rows are narrowed to the typed text and
 * the column filters, sorted and paged as asked.
 */
@Component
public class DataChooserEvaluatorImpl extends ComponentEvaluator implements DataChooserEvaluator {

	@Autowired
	private DataSourceService dataSourceService;

	@Autowired
	public DataChooserEvaluatorImpl(FunctionRegistry functionRegistry) {
		super(functionRegistry);
	}

	@Override
	public void call(DataChooserDeclaration declaration, ActivityContextMap contextMap) {
		// The caller must already have activated the context, as DataChooserCaller does; otherwise
		// current throws.
		DataChooserContext context = DataChooserContext.current();
		DataSourceInstance dataSource = dataSourceService.getDataSource(declaration.getId());
		if (dataSource == null) {
			throw new IllegalArgumentException("Data source [" + declaration.getId() + "] of the data chooser does not exist.");
		}
		// A row index on the declaration wins over the one in the query data; if both are null,
		// variables are used as they are.
		Integer rowIndex = declaration.getRowIndex() != null ? declaration.getRowIndex() : context.getQueryData().getRowIndex();
		Map<String, Variable> variables = rowVariables(contextMap.getVariables(), rowIndex);
		Map<String, String> input = new HashMap<>();
		ContextVariables contextVariables = new ContextVariables(dataSource);
		for (ParameterDefinition<?> parameter : dataSource.getInputParameters()) {
			ParameterDeclaration parameterDeclaration = declaration.getParameter(parameter.getId());
			// Input parameters the declaration leaves out are not put into the input map at all.
			if (parameterDeclaration == null) {
				continue;
			}
			Argument argument = getArgument(declaration, parameter, parameterDeclaration, variables, contextVariables);
			Object value = argument.get();
			// Values are passed as text; a null argument stays null rather than the string "null".
			input.put(parameter.getId(), value == null ? null : String.valueOf(value));
		}
		List<Map<String, String>> rows = dataSource.execute(input, null).getData().stream()
				.map(DataChooserEvaluatorImpl::toStrings)
				.collect(Collectors.toList());
		ComponentQueryData queryData = context.getQueryData();
		rows = filter(rows, queryData, context.getMappings());
		// sort reorders in place the list that filter built, and page then copies the requested
		// slice.
		sort(rows, queryData.getPagination());
		DataChooserResult result = context.getResult();
		result.setTotal(rows.size());
		result.setData(page(rows, queryData.getPagination()));
	}

	/** In a table row, array variables are given as their element of the row. */
	private static Map<String, Variable> rowVariables(Map<String, Variable> variables, Integer rowIndex) {
		if (rowIndex == null) {
			return variables;
		}
		Map<String, Variable> row = new LinkedHashMap<>();
		for (Variable variable : variables.values()) {
			// Only array variables with an array type are narrowed; with rowIndex 1, values
			// {"a","b"} give a variable of the element type holding "b", and an array of length 1
			// gives null.
			if (variable.isArray() && variable.getType() instanceof ArrayType) {
				Object[] values = (Object[]) variable.getValue();
				Object value = values != null && values.length > rowIndex ? values[rowIndex] : null;
				row.put(variable.getId(), new Variable(variable.getId(), ((ArrayType<?>) variable.getType()).getElementType(),
						value, true));
			} else {
				row.put(variable.getId(), variable);
			}
		}
		return row;
	}

	private static Map<String, String> toStrings(Map<String, Object> row) {
		Map<String, String> values = new LinkedHashMap<>();
		// Null cells stay null instead of becoming "null", so filters and sorting treat them as
		// empty.
		row.forEach((key, value) -> values.put(key, value == null ? null : String.valueOf(value)));
		return values;
	}

	private static List<Map<String, String>> filter(List<Map<String, String>> rows, ComponentQueryData queryData,
			Collection<MappingDeclaration> mappings) {
		List<Map<String, String>> found = new ArrayList<>();
		for (Map<String, String> row : rows) {
			// A row must contain the typed text and every non-empty column filter, both ignoring
			// case; a blank query or an empty filter checks nothing.
			if (StringUtils.isNotBlank(queryData.getQuery()) && !matchesQuery(row, queryData.getQuery(), mappings)) {
				continue;
			}
			boolean matches = true;
			for (Map.Entry<String, String> filter : queryData.getFilters().entrySet()) {
				if (StringUtils.isNotEmpty(filter.getValue())
						&& !StringUtils.containsIgnoreCase(row.get(filter.getKey()), filter.getValue())) {
					matches = false;
					break;
				}
			}
			if (matches) {
				found.add(row);
			}
		}
		return found;
	}

	/** The typed text is looked for in the mapped columns (all columns without mappings). */
	private static boolean matchesQuery(Map<String, String> row, String query, Collection<MappingDeclaration> mappings) {
		// With mappings, only the columns named by mapping ids are searched; query "ab" matches a
		// row whose mapped column holds "xABy".
		Collection<String> columns = mappings.isEmpty() ? row.keySet()
				: mappings.stream().map(MappingDeclaration::getId).collect(Collectors.toList());
		return columns.stream().anyMatch(column -> StringUtils.containsIgnoreCase(row.get(column), query));
	}

	private static void sort(List<Map<String, String>> rows, Pagination pagination) {
		Sorter sorter = pagination == null ? null : pagination.getSorter();
		if (sorter == null || StringUtils.isBlank(sorter.getProperty())) {
			return;
		}
		// Nulls come first in ascending order, and reversed puts them last for DESC; text is
		// compared without regard to case.
		Comparator<Map<String, String>> comparator = Comparator.comparing(row -> row.get(sorter.getProperty()),
				Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER));
		rows.sort(sorter.getDirection() == SortDirection.DESC ? comparator.reversed() : comparator);
	}

	private static List<Map<String, String>> page(List<Map<String, String>> rows, Pagination pagination) {
		// A negative start counts as 0, and a missing or non-positive limit takes all rows from
		// start; with 25 rows, start 20 and limit 10 give rows 20 to 24, while start 30 gives an
		// empty page.
		int start = pagination == null || pagination.getStart() == null ? 0 : Math.max(0, pagination.getStart());
		int limit = pagination == null || pagination.getLimit() == null || pagination.getLimit() <= 0 ? rows.size()
				: pagination.getLimit();
		if (start >= rows.size()) {
			return new ArrayList<>();
		}
		return new ArrayList<>(rows.subList(start, Math.min(rows.size(), start + limit)));
	}
}
