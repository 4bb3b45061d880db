package com.valdador.plugin.framework;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;

/**
 * A dotted version such as 1.4.2; parts that are not numbers compare as text. Written to JSON as its text.
 */
@EqualsAndHashCode
public class Version implements Comparable<Version> {

	private final String text;

	private Version(String text) {
		this.text = text;
	}

	/**
	 * @return the version, or null for a blank text
	 */
	public static Version of(String text) {
		return text == null || text.trim().isEmpty() ? null : new Version(text.trim());
	}

	@Override
	public int compareTo(Version other) {
		List<String> mine = parts(text);
		List<String> theirs = parts(other.text);
		for (int i = 0; i < Math.max(mine.size(), theirs.size()); i++) {
			String a = i < mine.size() ? mine.get(i) : "0";
			String b = i < theirs.size() ? theirs.get(i) : "0";
			int result;
			if (a.matches("\\d+") && b.matches("\\d+")) {
				result = Long.compare(Long.parseLong(a), Long.parseLong(b));
			} else {
				result = a.compareTo(b);
			}
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}

	@JsonValue
	@Override
	public String toString() {
		return text;
	}

	private static List<String> parts(String text) {
		List<String> parts = new ArrayList<>();
		for (String part : text.split("[.\\-]")) {
			parts.add(part);
		}
		return parts;
	}
}
