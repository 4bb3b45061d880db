/*
 * Reads a properties file in UTF-8 one logical entry at a time, loading each entry into a fresh
 * Properties object, so a key that occurs twice yields two values in file order instead of the
 * last one only.
 */
package com.valdador.pwfl.i18n.xpdl;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.springframework.stereotype.Component;

/**
 * Reads an XPDL translations file (properties format, UTF-8) keeping every occurrence of a key, in
 * file order.
 */
@Component
public class TranslationOverrider {

	public Multimap<String, String> toProperties(File file) throws IOException {
		Multimap<String, String> translations = LinkedListMultimap.create();
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		StringBuilder logical = new StringBuilder();
		for (String line : lines) {
			// Comments and blank lines are skipped only at the start of an entry; inside a
			// continued value such a line is part of the value.
			if (logical.length() == 0) {
				String trimmed = line.trim();
				if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("!")) {
					continue;
				}
			}
			logical.append(line).append('\n');
			if (endsWithContinuation(line)) {
				continue;
			}
			Properties entry = new Properties();
			// Properties does the unescaping and key/value splitting; only one entry at a time is
			// loaded into it.
			entry.load(new StringReader(logical.toString()));
			entry.forEach((key, value) -> translations.put((String) key, (String) value));
			logical.setLength(0);
		}
		// A file whose last line ends with a continuation still yields its pending entry.
		if (logical.length() > 0) {
			Properties entry = new Properties();
			entry.load(new StringReader(logical.toString()));
			entry.forEach((key, value) -> translations.put((String) key, (String) value));
		}
		return translations;
	}

	/**
	 * Counts trailing backslashes: one means a continuation, two ("a\\") is an escaped backslash
	 * and ends the entry.
	 */
	private static boolean endsWithContinuation(String line) {
		int backslashes = 0;
		for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--) {
			backslashes++;
		}
		return backslashes % 2 == 1;
	}
}
