/*
 * Supplies a data source type with fixed rows for the form tests to query. invokeWithResult
 * captures the declared "prefix" parameter and returns an instance whose execute keeps the colours
 * whose name starts with a prefix. A prefix passed in the input map is preferred over the declared
 * one. The data source declares no operations.
 */
package com.valdador.pwfl.datasource;

import com.valdador.pwfl.component.ParameterDefinition;
import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Test data: a data source type as a plugin would add one, found by the
 * program's component scan on the test class path. It gives the colours (columns code, name) whose name starts with
 * its optional "prefix" parameter.
 */
@Component
public class ColoursDataSource implements InvocableDataSource {

	/**
	 * Identifier by which tests select this data source.
	 */
	public static final String ID = "th-colours";

	/**
	 * Each row is {code, name}: execute tests the name (index 1) and puts index 0 in the "code"
	 * column.
	 */
	private static final String[][] COLOURS = { { "R", "Red" }, { "G", "Green" }, { "B", "Blue" } };

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public String getName() {
		return "Test colours";
	}

	@Override
	public String getDescription() {
		return "Colours of the form tests";
	}

	@Override
	public List<ParameterDefinition<?>> getParameters() {
		return Collections.singletonList(new ParameterDefinition<>("prefix", Types.STRING, true, null, false));
	}

	@Override
	public Set<DataSourceOperation> getOperations() {
		return Collections.emptySet();
	}

	@Override
	public DataSourceInstance invokeWithResult(Parameters parameters, DataSourceContext context) {
		// Read once per invocation; the returned instance keeps this value for every later execute
		// call.
		Object declared = parameters.get("prefix");
		return new AbstractDataSourceInstance() {

			@Override
			public List<ParameterDefinition<?>> getInputParameters() {
				return Collections.singletonList(new ParameterDefinition<>("prefix", Types.STRING, true, null, false));
			}

			@Override
			public List<ParameterDefinition<?>> getOutputParameters() {
				return Arrays.asList(new ParameterDefinition<>("code", Types.STRING),
						new ParameterDefinition<>("name", Types.STRING));
			}

			@Override
			public CountedResult<Map<String, Object>> execute(Map<String, String> input, Pagination pagination) {
				// A non-null input "prefix" wins, else the declared value, else "". Every name
				// starts with "", so all three colours match. Input "G" gives only {G, Green}.
				// Input "g" gives none, as startsWith is case-sensitive.
				String prefix = input != null && input.get("prefix") != null ? input.get("prefix")
						: declared == null ? "" : declared.toString();
				List<Map<String, Object>> rows = new ArrayList<>();
				for (String[] colour : COLOURS) {
					if (colour[1].startsWith(prefix)) {
						// LinkedHashMap keeps "code" before "name", the order of the output
						// parameters.
						Map<String, Object> row = new LinkedHashMap<>();
						row.put("code", colour[0]);
						row.put("name", colour[1]);
						rows.add(row);
					}
				}
				// The total is the number of rows returned; pagination is not applied, so every
				// match comes back in one page.
				return new CountedResult<>(rows.size(), rows);
			}
		};
	}
}
