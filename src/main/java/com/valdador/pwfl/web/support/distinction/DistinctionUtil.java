/*
 * This turns stored highlight rows into DTOs or readable condition text, and rewrites result
 * display values into styled HTML spans. readConditions parses the JSON condition list, and
 * matchesAll, matches and compare test a value against it. decorate then builds the markup.
 * COMPARATORS is the shared table of codes and symbols behind getComparators and
 * formatConditionsToDisplay, and matches switches on the same nine codes, so adding a comparator
 * means changing both places.
 */
package com.valdador.pwfl.web.support.distinction;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.database.variableDistinguish.VariableDistinguishDB;
import com.talrarex.database.variableDistinguish.VariableDistinguishTable;
import com.talrarex.util.AdvanceSearchResult;
import com.valdador.pwfl.web.support.distinction.dto.ComparatorDto;
import com.valdador.pwfl.web.support.distinction.dto.ConditionDto;
import com.valdador.pwfl.web.support.distinction.dto.DistinctionDto;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Variable highlights of saved views: a result value that meets all conditions of a highlight of its column is
 * shown in the highlight's colours, format and icon. The conditions are stored as JSON (a list of ConditionDto)
 * in variableValue.
 * Display types: TEXT, ICON, TEXT_AND_ICON; display formats: NORMAL, BOLD, ITALIC, UNDERLINE.
 */
public final class DistinctionUtil {

	private static final Logger log = LoggerFactory.getLogger(DistinctionUtil.class);

	/**
	 * One shared mapper serves every parse. ObjectMapper can be shared across threads once it is
	 * configured, and it is never reconfigured here.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * The LinkedHashMap keeps insertion order, so getComparators lists the nine entries in exactly
	 * this order.
	 */
	private static final Map<String, String> COMPARATORS = new LinkedHashMap<>();
	static {
		COMPARATORS.put("EQUALS", "=");
		COMPARATORS.put("NOT_EQUALS", "!=");
		COMPARATORS.put("GREATER", ">");
		COMPARATORS.put("GREATER_OR_EQUALS", ">=");
		COMPARATORS.put("LESS", "<");
		COMPARATORS.put("LESS_OR_EQUALS", "<=");
		COMPARATORS.put("CONTAINS", "~");
		COMPARATORS.put("EMPTY", "∅");
		COMPARATORS.put("NOT_EMPTY", "!∅");
	}

	private DistinctionUtil() {
	}

	/**
	 * The comparators a condition of a highlight of the view may use.
	 */
	public static List<ComparatorDto> getComparators(String viewId) {
		// This builds a new list on each call, with one ComparatorDto per table entry, as a code
		// paired with its symbol.
		return COMPARATORS.entrySet().stream()
				.map(entry -> new ComparatorDto(entry.getKey(), entry.getValue()))
				.collect(Collectors.toList());
	}

	public static DistinctionDto getDistinction(Long distinctionId) throws IOException {
		VariableDistinguishTable distinction = VariableDistinguishDB.getVariablesDistinguishById(distinctionId);
		// An unknown id gives null rather than an exception.
		if (distinction == null) {
			return null;
		}
		// viewId is converted only when the stored text is all digits. isNumeric is false for null
		// or empty text, so those cases give a null viewId. Malformed condition JSON throws
		// IOException out of this method.
		return DistinctionDto.builder()
				.id(distinction.getId())
				.viewId(StringUtils.isNumeric(distinction.getViewId()) ? Long.valueOf(distinction.getViewId()) : null)
				.variableId(distinction.getVariableId())
				.variableName(distinction.getVariableName())
				.imagePath(distinction.getImagePath())
				.displayType(distinction.getVariableViewType())
				.displayFormat(distinction.getVariableFormat())
				.color(distinction.getColor())
				.backgroundColor(distinction.getBackgroundColor())
				.conditions(readConditions(distinction.getVariableValue()))
				.build();
	}

	/**
	 * Fills the display fields of the highlights: the view type and format, and the conditions as readable text
	 * (e.g. "> 10; = open") in variableValue.
	 */
	public static void formatConditionsToDisplay(List<VariableDistinguishTable> distinctions) {
		// A null list is a no-op.
		if (distinctions == null) {
			return;
		}
		for (VariableDistinguishTable distinction : distinctions) {
			// defaultString turns a null type or format into an empty string, so the view fields
			// are never null.
			distinction.setViewVariableViewType(StringUtils.defaultString(distinction.getVariableViewType()));
			distinction.setViewVariableFormat(StringUtils.defaultString(distinction.getVariableFormat()));
			// A list that was already parsed is reused. This matters because variableValue is
			// overwritten below, so a second call must not try to parse the display text as JSON.
			List<ConditionDto> conditions = distinction.getConditionDtoList();
			if (conditions == null) {
				try {
					conditions = readConditions(distinction.getVariableValue());
					distinction.setConditionDtoList(conditions);
				} catch (IOException e) {
					// On malformed JSON the row is skipped and keeps its raw variableValue, while
					// the other rows are still formatted.
					log.debug("Conditions of highlight {} are no JSON list", distinction.getId());
					continue;
				}
			}
			// Unknown codes fall back to the raw code, and trim drops the trailing space when
			// there is no value. For example, GREATER with 10 and EMPTY with no value become ">
			// 10; ∅".
			distinction.setVariableValue(conditions.stream()
					.map(condition -> (COMPARATORS.getOrDefault(condition.getComparator(), condition.getComparator())
							+ " " + StringUtils.defaultString(condition.getValue())).trim())
					.collect(Collectors.joining("; ")));
		}
	}

	/**
	 * Applies the highlights of the view to the display values of the results.
	 */
	public static void distinguishValues(List<AdvanceSearchResult> results, String viewId) throws IOException {
		// Nothing is queried when there are no results or the view id is blank.
		if (results == null || results.isEmpty() || StringUtils.isBlank(viewId)) {
			return;
		}
		List<VariableDistinguishTable> distinctions = VariableDistinguishDB.getAllVariablesDistinguish(viewId);
		if (distinctions.isEmpty()) {
			return;
		}
		// Every row is parsed once, before any value changes. Bad JSON in one row therefore throws
		// before a single result is decorated, and the LinkedHashMap keeps the rows in database
		// order.
		Map<VariableDistinguishTable, List<ConditionDto>> conditions = new LinkedHashMap<>();
		for (VariableDistinguishTable distinction : distinctions) {
			conditions.put(distinction, readConditions(distinction.getVariableValue()));
		}
		for (AdvanceSearchResult result : results) {
			for (AdvanceSearchResult.AdvanceVariable variable : result.getAlVariables()) {
				for (Map.Entry<VariableDistinguishTable, List<ConditionDto>> entry : conditions.entrySet()) {
					VariableDistinguishTable distinction = entry.getKey();
					// A highlight applies to a variable whose name equals its variableId. A
					// highlight with an empty condition list matches every value of that column,
					// because matchesAll returns true.
					if (StringUtils.equals(distinction.getVariableId(), variable.getName())
							&& matchesAll(variable.getValue(), entry.getValue())) {
						// The existing display value is wrapped if there is one, otherwise the raw
						// value. decorate escapes it, so markup that is already in the display
						// value shows up as text.
						variable.setDisplayValue(decorate(distinction,
								variable.getDisplayValue() != null ? variable.getDisplayValue() : variable.getValue()));
						// The first matching highlight in database order wins, so a variable is
						// never wrapped twice.
						break;
					}
				}
			}
		}
	}

	private static List<ConditionDto> readConditions(String json) throws IOException {
		if (StringUtils.isBlank(json)) {
			// Blank JSON means no conditions, which decorates every value.
			return new ArrayList<>();
		}
		List<ConditionDto> conditions = MAPPER.readValue(json, new TypeReference<List<ConditionDto>>() {
		});
		// The JSON literal null parses to null and becomes an empty list.
		return conditions != null ? conditions : Collections.emptyList();
	}

	/**
	 * All conditions must hold, and an empty list passes.
	 */
	private static boolean matchesAll(String value, List<ConditionDto> conditions) {
		for (ConditionDto condition : conditions) {
			if (!matches(value, condition)) {
				return false;
			}
		}
		return true;
	}

	private static boolean matches(String value, ConditionDto condition) {
		// Null becomes an empty string, and both sides are trimmed before they are compared.
		String actual = StringUtils.defaultString(value).trim();
		String expected = StringUtils.defaultString(condition.getValue()).trim();
		String comparator = StringUtils.defaultString(condition.getComparator());
		// Switching on a null String would throw NullPointerException, which is why the comparator
		// is defaulted to an empty string above. Unknown codes reach default and fail the
		// condition.
		switch (comparator) {
		case "EMPTY":
			return actual.isEmpty();
		case "NOT_EMPTY":
			return !actual.isEmpty();
		case "CONTAINS":
			// This check ignores case, and an empty expected value matches every actual value.
			return actual.toLowerCase().contains(expected.toLowerCase());
		case "EQUALS":
			// Equality goes through compare, so "10" equals "10.0" numerically and "Open" equals
			// "open" as text.
			return compare(actual, expected) == 0;
		case "NOT_EQUALS":
			return compare(actual, expected) != 0;
		case "GREATER":
			return compare(actual, expected) > 0;
		case "GREATER_OR_EQUALS":
			return compare(actual, expected) >= 0;
		case "LESS":
			return compare(actual, expected) < 0;
		case "LESS_OR_EQUALS":
			return compare(actual, expected) <= 0;
		default:
			return false;
		}
	}

	// numbers compare as numbers, everything else (also dates in ISO form) as text
	private static int compare(String actual, String expected) {
		try {
			// Commas become dots, so "3,5" parses as 3.5. Both sides must parse: "9" against "10"
			// is numeric and negative, while an empty actual value falls back to text comparison.
			return new BigDecimal(actual.replace(',', '.')).compareTo(new BigDecimal(expected.replace(',', '.')));
		} catch (NumberFormatException e) {
			// Text comparison goes character by character, so "9a" against "10" is positive,
			// because '9' sorts after '1'.
			return actual.compareToIgnoreCase(expected);
		}
	}

	private static String decorate(VariableDistinguishTable distinction, String value) {
		StringBuilder style = new StringBuilder();
		if (StringUtils.isNotBlank(distinction.getColor())) {
			// Colours are HTML-escaped, because they are placed inside a double-quoted style
			// attribute.
			style.append("color:").append(StringEscapeUtils.escapeHtml4(distinction.getColor())).append(';');
		}
		if (StringUtils.isNotBlank(distinction.getBackgroundColor())) {
			style.append("background-color:").append(StringEscapeUtils.escapeHtml4(distinction.getBackgroundColor()))
					.append(';');
		}
		// Formats are matched by substring after upper-casing, so a value that contains both BOLD
		// and ITALIC applies both styles.
		String format = StringUtils.defaultString(distinction.getVariableFormat()).toUpperCase();
		if (format.contains("BOLD")) {
			style.append("font-weight:bold;");
		}
		if (format.contains("ITALIC")) {
			style.append("font-style:italic;");
		}
		if (format.contains("UNDERLINE")) {
			style.append("text-decoration:underline;");
		}
		// A blank type defaults to TEXT. The checks below use contains or equals on the
		// upper-cased text.
		String type = StringUtils.defaultIfBlank(distinction.getVariableViewType(), "TEXT").toUpperCase();
		StringBuilder html = new StringBuilder("<span style=\"").append(style).append("\">");
		// The image appears for ICON and TEXT_AND_ICON, but only when an image path is set.
		if (type.contains("ICON") && StringUtils.isNotBlank(distinction.getImagePath())) {
			html.append("<img src=\"").append(StringEscapeUtils.escapeHtml4(distinction.getImagePath()))
					.append("\" alt=\"\"/>");
		}
		// Only the exact type ICON drops the text. ICON with a blank image path therefore gives an
		// empty span.
		if (!"ICON".equals(type)) {
			html.append(StringEscapeUtils.escapeHtml4(StringUtils.defaultString(value)));
		}
		return html.append("</span>").toString();
	}
}
