package com.valdador.pwfl.workflow.form.datachooser.automapping;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The best row found for a data chooser and its criteria during one auto-mapping, so the same
 * query is not run again for rows of the grid with the same values.
 */
public class BestCandidateCache {

	private final Map<List<Object>, Map<String, String>> candidates = new HashMap<>();

	public Map<String, String> get(String dataChooserId, Map<String, String> criteria, Map<String, String> customKeys) {
		return candidates.get(key(dataChooserId, criteria, customKeys));
	}

	public void put(String dataChooserId, Map<String, String> criteria, Map<String, String> customKeys,
			Map<String, String> candidate) {
		candidates.put(key(dataChooserId, criteria, customKeys), candidate);
	}

	public Map<String, String> get(String dataChooserId, Map<String, String> criteria) {
		return get(dataChooserId, criteria, null);
	}

	public void put(String dataChooserId, Map<String, String> criteria, Map<String, String> candidate) {
		put(dataChooserId, criteria, null, candidate);
	}

	public void invalidateAll() {
		candidates.clear();
	}

	private static List<Object> key(String dataChooserId, Map<String, String> criteria, Map<String, String> customKeys) {
		return Arrays.asList(dataChooserId, new HashMap<>(criteria),
				customKeys == null ? new HashMap<>() : new HashMap<>(customKeys));
	}
}
