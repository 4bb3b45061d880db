package com.talrarex.util.dcValidator;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.component.declaration.ConditionDeclaration;
import com.valdador.pwfl.workflow.component.declaration.FunctionDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterValue;
import com.valdador.pwfl.workflow.form.datachooser.declaration.DataChooserDeclaration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Checks a value chosen in a data chooser against the rows the chooser offered in the same task; the offered rows
 * are kept in DataChooserCache.
 */
public final class CacheValidator {

	private CacheValidator() {
	}

	/**
	 * Whether a row offered by the data chooser in the task holds the value in all the given columns (values
	 * compared as trimmed texts).
	 */
	public static boolean isOffered(String activityId, String dataChooserId, Collection<String> columns, String value) {
		String expected = value == null ? "" : value.trim();
		for (Map<String, String> record : DataChooserCache.get().getRecords(activityId, dataChooserId)) {
			boolean matches = !columns.isEmpty();
			for (String column : columns) {
				String offered = record.get(column);
				if (offered == null || !offered.trim().equals(expected)) {
					matches = false;
					break;
				}
			}
			if (matches) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The rows that data choosers gave to the form of a task, by task and chooser, kept for some hours after their
	 * last use; and the criteria variables of the choosers of loaded package versions.
	 */
	public static final class DataChooserCache {

		private static final DataChooserCache INSTANCE = new DataChooserCache();

		/** Rows kept for one chooser of one task; the oldest go first. */
		private static final int MAX_RECORDS = 5000;

		private final Cache<List<String>, Set<Map<String, String>>> records = CacheBuilder.newBuilder()
				.expireAfterAccess(8, TimeUnit.HOURS).maximumSize(20000).build();

		private final Map<List<String>, List<String>> criteria = new ConcurrentHashMap<>();

		private DataChooserCache() {
		}

		public static DataChooserCache get() {
			return INSTANCE;
		}

		/** Rows that a chooser served by a plugin class gave for the task. */
		public void put(String dataChooserId, String activityId, Map<String, String> criteria,
				Map<String, String> customKeys, List<Map<String, String>> data) {
			add(activityId, dataChooserId, data);
		}

		/** Rows that a chooser reading a data source gave for the task of the context. */
		public void put(String dataChooserId, DataChooserDeclaration declaration, ActivityContextMap contextMap,
				List<Map<String, String>> data) {
			add(contextMap.getActivityId(), dataChooserId, data);
		}

		/** The rows offered by the chooser in the task; empty when it offered none (or they expired). */
		public Collection<Map<String, String>> getRecords(String activityId, String dataChooserId) {
			Set<Map<String, String>> offered = records.getIfPresent(key(activityId, dataChooserId));
			if (offered == null) {
				return Collections.emptyList();
			}
			synchronized (offered) {
				return new ArrayList<>(offered);
			}
		}

		/**
		 * The variables whose values a data-source chooser reads (its parameters and condition refer to them), read
		 * once per package version.
		 */
		public List<String> getDataChooserCriteria(String variableId, String packageId, String packageVersion,
				String processDefId, DataChooserDeclaration declaration) {
			List<String> key = Arrays.asList(variableId, packageId, packageVersion, processDefId);
			return criteria.computeIfAbsent(key, k -> readCriteria(declaration));
		}

		private void add(String activityId, String dataChooserId, List<Map<String, String>> data) {
			if (activityId == null || dataChooserId == null || data == null || data.isEmpty()) {
				return;
			}
			Set<Map<String, String>> offered = records.asMap().computeIfAbsent(key(activityId, dataChooserId),
					k -> new LinkedHashSet<>());
			synchronized (offered) {
				for (Map<String, String> record : data) {
					if (record != null) {
						offered.remove(record);
						offered.add(record);
					}
				}
				Iterator<Map<String, String>> oldest = offered.iterator();
				while (offered.size() > MAX_RECORDS && oldest.hasNext()) {
					oldest.next();
					oldest.remove();
				}
			}
		}

		private static List<String> key(String activityId, String dataChooserId) {
			return Arrays.asList(activityId, dataChooserId);
		}

		private static List<String> readCriteria(DataChooserDeclaration declaration) {
			Set<String> variables = new LinkedHashSet<>();
			for (ParameterDeclaration parameter : declaration.getParameters().values()) {
				if (parameter == null) {
					continue;
				}
				if (parameter.isArray()) {
					for (Object value : (List<?>) parameter.getValue()) {
						collectVariables((ParameterValue) value, variables);
					}
				} else {
					collectVariables((ParameterValue) parameter.getValue(), variables);
				}
			}
			ConditionDeclaration condition = declaration.getCondition();
			if (condition != null && condition.getDeclaration() != null) {
				collectVariables(condition.getDeclaration(), variables);
			}
			return Collections.unmodifiableList(new ArrayList<>(variables));
		}

		private static void collectVariables(ParameterValue value, Set<String> variables) {
			if (value == null || value.getValue() == null) {
				return;
			}
			if (value.getType() == Types.VARIABLE) {
				variables.add(Objects.toString(value.getValue()));
			} else if (value.getType() == Types.FUNCTION && value.getValue() instanceof FunctionDeclaration) {
				collectVariables((FunctionDeclaration) value.getValue(), variables);
			}
		}

		private static void collectVariables(FunctionDeclaration function, Set<String> variables) {
			for (ParameterValue argument : function.getArguments()) {
				collectVariables(argument, variables);
			}
		}
	}
}
