package com.talrarex.parser.translation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The change of a package's texts against its previous version: keys added or changed (with their
 * new text) and keys removed.
 */
public class TranslationDiff {

	private final Map<String, String> translationsToUpdate = new HashMap<>();
	private final Set<String> translationsToRemove = new HashSet<>();

	public Map<String, String> getTranslationsToUpdate() {
		return translationsToUpdate;
	}

	public Set<String> getTranslationsToRemove() {
		return translationsToRemove;
	}

	public static TranslationDiff resolveTranslationDiff(Map<String, String> current, Map<String, String> previous) {
		TranslationDiff diff = new TranslationDiff();
		current.forEach((key, value) -> {
			if (!previous.containsKey(key) || !Objects.equals(previous.get(key), value)) {
				diff.translationsToUpdate.put(key, value);
			}
		});
		for (String key : previous.keySet()) {
			if (!current.containsKey(key)) {
				diff.translationsToRemove.add(key);
			}
		}
		return diff;
	}
}
