// Stand-in for the outside Elasticsearch server, answering only the requests the program's search repositories send.
package elasticsearch.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The query and sort parts of Elasticsearch's search DSL that the repositories use, run on a JSON document:
 * match_all, bool (must, filter, should with minimum_should_match, must_not), term, terms, range, wildcard,
 * prefix and exists. A field is a dotted path; arrays on the way match when any element does. Numbers compare as
 * numbers, everything else as text.
 */
final class StandInQuery {

	private StandInQuery() {
	}

	static boolean matches(JsonNode query, JsonNode document) {
		Iterator<Map.Entry<String, JsonNode>> clauses = query.fields();
		while (clauses.hasNext()) {
			Map.Entry<String, JsonNode> clause = clauses.next();
			if (!matches(clause.getKey(), clause.getValue(), document)) {
				return false;
			}
		}
		return true;
	}

	private static boolean matches(String type, JsonNode body, JsonNode document) {
		switch (type) {
		case "match_all":
			return true;
		case "bool":
			return bool(body, document);
		case "term":
			return fieldClause(body, document, (values, spec) -> {
				JsonNode value = spec.isObject() ? spec.get("value") : spec;
				boolean ignoreCase = spec.isObject() && spec.path("case_insensitive").asBoolean(false);
				return values.stream().anyMatch(v -> equal(v, value, ignoreCase));
			});
		case "terms":
			return fieldClause(body, document, (values, spec) -> {
				for (JsonNode wanted : spec) {
					if (values.stream().anyMatch(v -> equal(v, wanted, false))) {
						return true;
					}
				}
				return false;
			});
		case "range":
			return fieldClause(body, document, (values, spec) -> values.stream().anyMatch(v -> inRange(v, spec)));
		case "wildcard":
		case "prefix":
			return fieldClause(body, document, (values, spec) -> {
				JsonNode valueNode = spec.isObject() ? (spec.has("value") ? spec.get("value") : spec.get("wildcard"))
						: spec;
				boolean ignoreCase = spec.isObject() && spec.path("case_insensitive").asBoolean(false);
				// Elasticsearch takes a prefix value literally, but in this stub a '*' or '?'
				// inside the prefix also acts as a wildcard, because the value is passed on to
				// wildcard().
				String pattern = "prefix".equals(type) ? valueNode.asText() + "*" : valueNode.asText();
				Pattern regex = wildcard(pattern, ignoreCase);
				return values.stream().anyMatch(v -> !v.isNull() && regex.matcher(v.asText()).matches());
			});
		case "exists":
			return !values(document, body.path("field").asText()).isEmpty();
		default:
			// Elasticsearch rejects an unknown query type with an error response; this stub throws
			// IllegalArgumentException instead.
			throw new IllegalArgumentException("unsupported query [" + type + "]");
		}
	}

	private interface FieldTest {
		boolean test(List<JsonNode> values, JsonNode spec);
	}

	/** A clause of the form {"field": spec} (other keys such as boost are ignored). */
	private static boolean fieldClause(JsonNode body, JsonNode document, FieldTest test) {
		Iterator<Map.Entry<String, JsonNode>> fields = body.fields();
		while (fields.hasNext()) {
			Map.Entry<String, JsonNode> field = fields.next();
			if ("boost".equals(field.getKey()) || "_name".equals(field.getKey())) {
				continue;
			}
			return test.test(values(document, field.getKey()), field.getValue());
		}
		return false;
	}

	private static boolean bool(JsonNode body, JsonNode document) {
		for (String all : new String[] { "must", "filter" }) {
			for (JsonNode clause : list(body.get(all))) {
				if (!matches(clause, document)) {
					return false;
				}
			}
		}
		for (JsonNode clause : list(body.get("must_not"))) {
			if (matches(clause, document)) {
				return false;
			}
		}
		List<JsonNode> should = list(body.get("should"));
		if (should.isEmpty()) {
			return true;
		}
		// Elasticsearch accepts a percentage or a negative count here. In this stub asInt() reads
		// a text such as "75%" as 0, and a negative value as a bare number, so any document passes
		// the should check.
		int minimum = body.has("minimum_should_match") ? body.get("minimum_should_match").asInt()
				: (body.has("must") || body.has("filter") ? 0 : 1);
		int matched = 0;
		for (JsonNode clause : should) {
			if (matches(clause, document)) {
				matched++;
			}
		}
		return matched >= minimum;
	}

	private static List<JsonNode> list(JsonNode node) {
		List<JsonNode> list = new ArrayList<>();
		if (node == null || node.isNull()) {
			return list;
		}
		if (node.isArray()) {
			node.forEach(list::add);
		} else {
			list.add(node);
		}
		return list;
	}

	/** The scalar values at the dotted path, arrays flattened. */
	static List<JsonNode> values(JsonNode document, String path) {
		List<JsonNode> current = new ArrayList<>();
		current.add(document);
		for (String part : path.split("\\.")) {
			List<JsonNode> next = new ArrayList<>();
			for (JsonNode node : current) {
				for (JsonNode element : list(node)) {
					JsonNode child = element.get(part);
					if (child != null && !child.isNull()) {
						next.add(child);
					}
				}
			}
			current = next;
		}
		List<JsonNode> values = new ArrayList<>();
		for (JsonNode node : current) {
			for (JsonNode element : list(node)) {
				if (element.isValueNode()) {
					values.add(element);
				}
			}
		}
		return values;
	}

	private static boolean equal(JsonNode value, JsonNode wanted, boolean ignoreCase) {
		if (wanted == null || wanted.isNull()) {
			return false;
		}
		Double valueNumber = number(value);
		Double wantedNumber = number(wanted);
		if (valueNumber != null && wantedNumber != null) {
			return valueNumber.doubleValue() == wantedNumber.doubleValue();
		}
		return ignoreCase ? value.asText().equalsIgnoreCase(wanted.asText()) : value.asText().equals(wanted.asText());
	}

	/**
	 * Elasticsearch resolves date math such as "now-1d" and applies a range's format and
	 * time_zone. This stub compares the bounds as plain numbers or text only.
	 */
	private static boolean inRange(JsonNode value, JsonNode spec) {
		return bound(value, spec.get("gte"), 0, true) && bound(value, spec.get("gt"), 0, false)
				&& bound(value, spec.get("lte"), 1, true) && bound(value, spec.get("lt"), 1, false);
	}

	/** side 0: value above the bound, side 1: below it. */
	private static boolean bound(JsonNode value, JsonNode bound, int side, boolean inclusive) {
		if (bound == null || bound.isNull()) {
			return true;
		}
		int compared = compareValues(value, bound);
		if (compared == 0) {
			return inclusive;
		}
		return side == 0 ? compared > 0 : compared < 0;
	}

	static int compareValues(JsonNode first, JsonNode second) {
		Double firstNumber = number(first);
		Double secondNumber = number(second);
		if (firstNumber != null && secondNumber != null) {
			return Double.compare(firstNumber, secondNumber);
		}
		return first.asText().compareTo(second.asText());
	}

	private static Double number(JsonNode node) {
		if (node.isNumber()) {
			return node.doubleValue();
		}
		if (node.isTextual()) {
			try {
				return Double.valueOf(node.asText());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	private static Pattern wildcard(String pattern, boolean ignoreCase) {
		StringBuilder regex = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			if (c == '*') {
				regex.append(".*");
			} else if (c == '?') {
				regex.append('.');
			} else {
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return Pattern.compile(regex.toString(), (ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0)
				| Pattern.DOTALL);
	}

	// ---------------------------------------------------------------- sort

	static final class SortKey {
		final String field;
		final boolean descending;

		SortKey(String field, boolean descending) {
			this.field = field;
			this.descending = descending;
		}
	}

	/** The sort of a request: ["f", {"f": "desc"}, {"f": {"order": "desc"}}]. */
	static List<SortKey> sortKeys(JsonNode sort) {
		List<SortKey> keys = new ArrayList<>();
		for (JsonNode element : list(sort)) {
			if (element.isTextual()) {
				keys.add(new SortKey(element.asText(), false));
				continue;
			}
			Iterator<Map.Entry<String, JsonNode>> fields = element.fields();
			while (fields.hasNext()) {
				Map.Entry<String, JsonNode> field = fields.next();
				JsonNode spec = field.getValue();
				String order = spec.isTextual() ? spec.asText() : spec.path("order").asText("asc");
				keys.add(new SortKey(field.getKey(), "desc".equalsIgnoreCase(order)));
			}
		}
		return keys;
	}

	/** The sort value of a document: the least value ascending, the greatest descending; null when missing. */
	private static JsonNode sortValue(SortKey key, JsonNode document) {
		JsonNode chosen = null;
		for (JsonNode value : values(document, key.field)) {
			if (chosen == null || (key.descending ? compareValues(value, chosen) > 0 : compareValues(value, chosen) < 0)) {
				chosen = value;
			}
		}
		return chosen;
	}

	static ArrayNode sortValues(List<SortKey> keys, JsonNode document) {
		ArrayNode values = JsonNodeFactory.instance.arrayNode();
		for (SortKey key : keys) {
			JsonNode value = sortValue(key, document);
			if (value == null) {
				values.addNull();
			} else {
				values.add(value);
			}
		}
		return values;
	}

	static int compare(List<SortKey> keys, JsonNode first, JsonNode second) {
		return compareToValues(keys, first, sortValues(keys, second));
	}

	/** The document against sort values (search_after): missing values come last. */
	static int compareToValues(List<SortKey> keys, JsonNode document, JsonNode values) {
		for (int i = 0; i < keys.size(); i++) {
			SortKey key = keys.get(i);
			JsonNode mine = sortValue(key, document);
			JsonNode other = i < values.size() ? values.get(i) : null;
			boolean mineMissing = mine == null;
			boolean otherMissing = other == null || other.isNull();
			int compared;
			if (mineMissing || otherMissing) {
				compared = mineMissing == otherMissing ? 0 : (mineMissing ? 1 : -1);
			} else {
				compared = compareValues(mine, other);
				if (key.descending) {
					compared = -compared;
				}
			}
			if (compared != 0) {
				return compared;
			}
		}
		return 0;
	}
}
