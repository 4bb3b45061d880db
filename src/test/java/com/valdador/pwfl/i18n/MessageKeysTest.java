/*
 * Collects the message keys that the main sources name and the keys built from enum values, then
 * checks each one against messages.properties. Every .java, .jsp and .jspf file under src/main is
 * matched against the KEY_USES patterns. Keys ending in "_" or "." are dropped as prefixes, and
 * run-time keys are added by joining each prefix to each enum value. The failure lists every
 * missing key, sorted, with the file or type that named it.
 */
package com.valdador.pwfl.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import com.talrarex.ldap.LdapErrorCodes;
import com.valdador.plugin.framework.license.LicenseState;
import com.valdador.pwfl.administration.user.security.DefaultPasswordPolicyProfile;
import com.valdador.pwfl.archive.IndexType;
import com.valdador.pwfl.configuration.dto.translations.TranslationType;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.core.type.support.JsonTypeBase;
import com.valdador.pwfl.search.dynamic.ProcessSearchViewType;
import com.valdador.pwfl.translation.TranslatedConfigElementType;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.workflow.activity.FinishedUserActivityState;
import com.valdador.pwfl.workflow.activity.OpenUserActivityState;
import com.valdador.pwfl.workflow.activity.internal.dto.UserActivityStatus;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.ReplacementType;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.UserInfoType;
import com.valdador.pwfl.workflow.constant.DocumentAuthorizationConditionType;

/**
 * Every message key that the code hands to the message helpers, the translators and the Struts tags has a text in
 * the bundle: literal keys found in the sources, and the keys built at run time from a prefix and the values the
 * code builds them from.
 */
class MessageKeysTest {

	/**
	 * Each pattern captures a literal key in group 1 from one calling idiom; a key passed through
	 * a variable or built by concatenation is not matched. The two tag patterns exclude "$" and
	 * "<" so that keys given by expressions are skipped.
	 */
	private static final List<Pattern> KEY_USES = Stream.of(
			"(?:MessageHelper|messageHelper|messageSource)\\s*\\.\\s*(?:getMessage|getOptionalMessage)\\(\\s*\"([^\"]+)\"",
			"\\b(?:oMessage|i18n|messages)\\s*\\.\\s*getString\\(\\s*\"([^\"]+)\"",
			"new\\s+Action(?:Message|Error)\\(\\s*\"([^\"]+)\"",
			"buildExportColumn\\(\\s*\"([^\"]+)\"",
			"setMessage\\(\\s*request\\s*,[^,;]+,[^,;]+,\\s*\"([^\"]+)\"",
			"getMessageKey\\(\\)\\s*\\{\\s*return\\s+\"([^\"]+)\"",
			"setAttribute\\(\\s*\"message\"\\s*,\\s*\"([A-Za-z][A-Za-z0-9]*_[A-Za-z0-9_]*)\"",
			"new\\s+RoleNotFoundException\\(\\s*\"([^\"]+)\"",
			"<bean:message[^>]*\\bkey=\"([^\"$<]+)\"",
			"<fmt:message[^>]*\\bkey=\"([^\"$<]+)\"").map(Pattern::compile).toList();

	@Test
	void everyKeyTheCodeNamesHasAText() throws IOException {
		Properties bundle = new Properties();
		try (InputStream in = getClass().getResourceAsStream("/messages.properties")) {
			// Reads the bundle as UTF-8; if the resource is absent, the stream is null and the
			// test fails here.
			bundle.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
		}
		// A sorted map keeps the failure list in key order; each value records where the key came
		// from.
		TreeMap<String, String> named = new TreeMap<>();
		try (Stream<Path> files = Files.walk(Path.of("src/main"))) {
			// Only paths ending in .java, .jsp or .jspf are read.
			for (Path file : files.filter(f -> f.toString().matches(".*\\.(java|jspf?)$")).toList()) {
				String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
				for (Pattern use : KEY_USES) {
					Matcher m = use.matcher(text);
					while (m.find()) {
						// putIfAbsent keeps the first file found when several name the same key.
						named.putIfAbsent(m.group(1), file.toString());
					}
				}
			}
		}
		// keys built from a prefix: the last characters of a literal such as "IndexType_" + type
		named.keySet().removeIf(key -> key.endsWith("_") || key.endsWith("."));
		// Each listed type contributes the key from translationKey and is recorded as coming from
		// "Types".
		for (JsonTypeBase<?> type : Arrays.asList(Types.STRING, Types.INTEGER, Types.FLOAT, Types.BOOLEAN, Types.DATE,
				Types.DATETIME, Types.VARIABLE, Types.FUNCTION)) {
			named.put(type.translationKey(), "Types");
		}
		built(named, "IndexType_", IndexType.values(), IndexType::toString);
		built(named, "changeuser.replacement.type.", ReplacementType.values(), v -> v.name().toLowerCase());
		built(named, "changeuser.replacement.type.", UserInfoType.values(), v -> v.name().toLowerCase());
		built(named, "UserActivityStatus_", UserActivityStatus.values(), Enum::name);
		built(named, "ActivityState_", OpenUserActivityState.values(), Enum::name);
		built(named, "ActivityState_", FinishedUserActivityState.values(), Enum::name);
		built(named, "ProcessSearchViewType.", ProcessSearchViewType.values(), Enum::name);
		built(named, "TranslatedConfigElementType_", TranslatedConfigElementType.values(), Enum::name);
		built(named, "TranslatedFieldType_", TranslatedFieldType.values(), Enum::name);
		built(named, "password.profile.", DefaultPasswordPolicyProfile.values(), Enum::name);
		built(named, "plugins.view.information.licenseState.", LicenseState.values(), v -> v.name().toLowerCase());
		// With an empty prefix, the enum's getter must yield the whole key.
		built(named, "", LdapErrorCodes.values(), LdapErrorCodes::getErrorMessage);
		built(named, "", DocumentAuthorizationConditionType.values(), DocumentAuthorizationConditionType::getValue);
		built(named, "", TranslationType.values(), TranslationType::getTranslationKey);

		TreeSet<String> missing = new TreeSet<>();
		named.forEach((key, where) -> {
			if (!bundle.containsKey(key)) {
				missing.add(key + " (" + where + ")");
			}
		});
		// Comparing with "" makes a failure print the full list of missing keys, one per line.
		assertEquals("", String.join("\n", missing));
	}

	/**
	 * Puts prefix plus part(value) for each value and records the enum's simple class name as the
	 * source; put overwrites any earlier source for the same key.
	 */
	private static <E> void built(TreeMap<String, String> named, String prefix, E[] values, Function<E, String> part) {
		for (E value : values) {
			named.put(prefix + part.apply(value), value.getClass().getSimpleName());
		}
	}
}
