/*
 * Translates an ElasticSearchModel into one Elasticsearch bool query of filters plus a sort list,
 * and runs it against the subclass's index through a client shared per server URL. query gathers
 * the filters from the model's flags and criteria; criterion routes each field id to a builder
 * (values, languages, users, dates, numbers, deadlineDays) or to a process variable. A builder
 * returns null when it has nothing to filter, and that criterion is then dropped. sorts ends with
 * unique id keys, so the sort values run copies onto each model can serve as the search_after
 * cursor of the next page.
 */
package com.valdador.pwfl.indexer.workflow.common.repository;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch._types.ElasticsearchException;
import co.elastic.clients.elasticsearch._types.FieldValue;
import co.elastic.clients.elasticsearch._types.Refresh;
import co.elastic.clients.elasticsearch._types.SortOptions;
import co.elastic.clients.elasticsearch._types.SortOrder;
import co.elastic.clients.elasticsearch._types.mapping.DynamicTemplate;
import co.elastic.clients.elasticsearch._types.query_dsl.BoolQuery;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch.core.SearchRequest;
import co.elastic.clients.elasticsearch.core.SearchResponse;
import co.elastic.clients.elasticsearch.core.search.Hit;
import co.elastic.clients.json.JsonData;
import co.elastic.clients.json.jackson.JacksonJsonpMapper;
import co.elastic.clients.transport.rest_client.RestClientTransport;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.elastic.search.model.ElasticSearchCriterion;
import com.valdador.pwfl.elastic.search.model.ElasticSearchModel;
import com.valdador.pwfl.elastic.search.model.ElasticSearchSort;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;

/**
 * Runs an advanced search (ElasticSearchModel) against one index of the Elasticsearch server named by the system
 * parameter ELASTIC_URL. The indexed documents are the JSON of the models (dates as epoch milliseconds). Criteria
 * of the search form become filters: texts match exactly or with "*" as wildcard, dates and numbers by range,
 * deadline days as the deadline falling within that many days from now, other field ids are process variables.
 */
public abstract class AbstractElasticSearchRepository<T> {

	/**
	 * Tried in this order with strict parsing; a text that has no colon counts as a whole day in
	 * dates().
	 */
	private static final String[] DATE_PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
			"dd-MM-yyyy HH:mm", "dd-MM-yyyy", "dd.MM.yyyy HH:mm", "dd.MM.yyyy" };
	/**
	 * Milliseconds per day: 86,400,000.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	/**
	 * One client per server URL, read and filled only inside the synchronized client().
	 */
	private static final Map<String, ElasticsearchClient> CLIENTS = new HashMap<>();

	private final String index;
	private final Class<T> type;
	/**
	 * True for the activity index: it turns on the task fields, filters and sort key.
	 */
	private final boolean activities;

	protected AbstractElasticSearchRepository(String index, Class<T> type, boolean activities) {
		this.index = index;
		this.type = type;
		this.activities = activities;
	}

	/** Sets the sort values of the hit (the search_after cursor) on its model. */
	protected abstract void setSearchAfterSorters(T model, List<FieldValue> sorters);

	/** The number of all hits. */
	public long count(ElasticSearchModel model) {
		try {
			// Uses the same filters as search, without sort or paging; it supplies the total that
			// run does not track.
			return client().count(c -> c.index(index).query(query(model))).count();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** One page of hits, from the from-th on. */
	public List<T> search(ElasticSearchModel model, int from, int size) {
		// Paging by offset; deep pages are bounded by the index's result window, which the
		// searchAfter variant avoids.
		return run(model, builder -> builder.from(from).size(size));
	}

	/** The size hits after the hit with these sort values (all from the first with an empty list). */
	public List<T> search(ElasticSearchModel model, List<FieldValue> searchAfter, int size) {
		return run(model, builder -> {
			builder.size(size);
			// A null or empty cursor starts at the first hit.
			if (searchAfter != null && !searchAfter.isEmpty()) {
				builder.searchAfter(searchAfter);
			}
			return builder;
		});
	}

	/**
	 * Writes the document under the id; a missing index is made first, its texts kept whole (keyword) as the
	 * filters and sorts compare them. With refresh the document is searchable at once.
	 */
	public void index(String id, T document, boolean refresh) {
		try {
			ElasticsearchClient client = client();
			// An index is made only on the first write; searches on a missing index are not
			// handled here.
			if (!client.indices().exists(e -> e.index(index)).value()) {
				try {
					client.indices().create(c -> c.index(index).mappings(m -> m.dynamicTemplates(Collections.singletonMap(
							"texts", DynamicTemplate.of(d -> d.matchMappingType("string").mapping(p -> p.keyword(k -> k)))))));
				} catch (ElasticsearchException e) {
					// made meanwhile by another writer
					if (e.error() == null || !"resource_already_exists_exception".equals(e.error().type())) {
						// Only "already exists" is tolerated; any other creation error is
						// rethrown.
						throw e;
					}
				}
			}
			// Refresh True makes the document visible to the next search, at the cost of a refresh
			// per write.
			client.index(i -> i.index(index).id(id).document(document).refresh(refresh ? Refresh.True : Refresh.False));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Removes the documents of the process. */
	public void deleteProcess(String processId, boolean refresh) {
		try {
			// ignoreUnavailable lets a delete on a missing index pass; the process id must match
			// exactly, case included.
			client().deleteByQuery(d -> d.index(index).ignoreUnavailable(true).refresh(refresh)
					.query(term("processDetails.processId", processId, false)));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private List<T> run(ElasticSearchModel model, Function<SearchRequest.Builder, SearchRequest.Builder> paging) {
		// Total hits are not tracked, so counting runs separately through count().
		SearchRequest.Builder builder = new SearchRequest.Builder().index(index).query(query(model)).sort(sorts(model))
				.trackTotalHits(t -> t.enabled(false));
		// The paging function adds either from/size or size/search_after to the shared query and
		// sort.
		SearchRequest request = paging.apply(builder).build();
		try {
			SearchResponse<T> response = client().search(request, type);
			List<T> models = new ArrayList<>();
			for (Hit<T> hit : response.hits().hits()) {
				T source = hit.source();
				// Hits without a source are skipped.
				if (source != null) {
					// The sort values come in the order of sorts(); passing the last model's list
					// back to search() continues after it.
					setSearchAfterSorters(source, new ArrayList<>(hit.sort()));
					models.add(source);
				}
			}
			return models;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static synchronized ElasticsearchClient client() {
		// A blank parameter means a local server; the URL is trimmed so that spacing does not
		// create a second client.
		String url = StringUtils.defaultIfBlank(SystemProperties.getString(DefinedSystemParameter.ELASTIC_URL),
				"http://localhost:9200").trim();
		return CLIENTS.computeIfAbsent(url, key -> {
			// Unknown JSON properties are ignored, so documents with extra fields still map onto
			// the model.
			ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			RestClient restClient = RestClient.builder(HttpHost.create(key)).build();
			return new ElasticsearchClient(new RestClientTransport(restClient, new JacksonJsonpMapper(mapper)));
		});
	}

	// ---------------------------------------------------------------- query

	private Query query(ElasticSearchModel model) {
		BoolQuery.Builder bool = new BoolQuery.Builder();
		List<Query> filters = new ArrayList<>();
		if (StringUtils.isNotBlank(model.getProcessDefinitionId())) {
			filters.add(term("processDetails.processDefId", model.getProcessDefinitionId(), false));
		}
		// A non-null list restricts hits to those definition ids; with null no rights filter is
		// added.
		if (model.isCheckRights() && model.getAuthorizedProcessDefIds() != null) {
			filters.add(terms("processDetails.processDefId", model.getAuthorizedProcessDefIds()));
		}
		if (activities && model.isOnlyActivitiesToOpen()) {
			// Only activities that can still be opened: running, or not started yet.
			filters.add(terms("activityDetails.state.stateText",
					Arrays.asList("open.running", "open.not_running.not_started")));
		}
		if (activities && model.isOnlyMyActivities()) {
			// The user name is resolved to object ids; if the user is not found, the terms list is
			// empty.
			filters.add(terms("activityDetails.assignments.userId", userIds(model.getUserName())));
		}
		for (ElasticSearchCriterion criterion : model.getCriteria()) {
			Query query = criterion(criterion);
			if (query != null) {
				filters.add(query);
			}
		}
		// With no filter at all, every document matches.
		if (filters.isEmpty()) {
			return Query.of(q -> q.matchAll(m -> m));
		}
		// Filter context: every filter must match and none adds to scoring.
		return Query.of(q -> q.bool(bool.filter(filters).build()));
	}

	private Query criterion(ElasticSearchCriterion criterion) {
		String id = criterion.getFieldId();
		if (id == null) {
			return null;
		}
		// Process fields apply to both indexes.
		switch (id) {
		case "processType":
			return values(criterion, "processDetails.processDefId");
		case "procName":
			return languages(criterion, "processDetails.name");
		case "procDescr":
			return languages(criterion, "processDetails.description");
		case "procInitiator":
			return users(criterion, "processDetails.initiatorId");
		case "procStateSelect":
			return values(criterion, "processDetails.state.stateText");
		case "procStart":
			return dates(criterion, "processDetails.startedDate");
		case "procFinish":
			return dates(criterion, "processDetails.endDate");
		case "processDeadline":
			return deadlineDays(criterion, "processDetails.deadlineDate");
		default:
			break;
		}
		// Task fields are mapped only for the activity index.
		if (activities) {
			switch (id) {
			case "taskName":
				return languages(criterion, "activityDetails.name");
			case "taskStateSelect":
				return values(criterion, "activityDetails.state.stateText");
			case "taskUser":
				return users(criterion, "activityDetails.assignments.userId");
			case "taskStart":
				return dates(criterion, "activityDetails.activatedDate");
			case "taskFinish":
				return dates(criterion, "activityDetails.endDate");
			case "taskDeadline":
				return deadlineDays(criterion, "activityDetails.deadlines.date");
			case "taskDeadlineName":
				return values(criterion, "activityDetails.deadlines.name");
			default:
				break;
			}
		}
		// Any other "task…" id is dropped instead of being taken for a variable named that way.
		if (id.startsWith("task")) {
			return null;
		}
		// a process variable: a single value or one of a variable set
		String field = valueField(criterion.getType());
		// For id "amount" of type INTEGER the paths are headerVariables.amount.integerValue and
		// variableSetVariables.amount.integerValue.
		Query header = variable(criterion, "headerVariables." + id + "." + field);
		Query set = variable(criterion, "variableSetVariables." + id + "." + field);
		// Both paths are built by the same rules from the same criterion, so both are null or
		// neither is.
		if (header == null || set == null) {
			return null;
		}
		// Matches when the variable is either a single value or an entry of a variable set.
		return Query.of(q -> q.bool(b -> b.should(header, set).minimumShouldMatch("1")));
	}

	private Query variable(ElasticSearchCriterion criterion, String field) {
		String type = StringUtils.defaultString(criterion.getType()).toUpperCase();
		// Date types such as DATETIME all start with "DATE".
		if (type.startsWith("DATE")) {
			return dates(criterion, field);
		}
		if (type.equals("INTEGER") || type.equals("FLOAT")) {
			return numbers(criterion, field);
		}
		if (type.equals("BOOLEAN")) {
			// "true" and "on" (any case) become "true", every other value "false": ["on", "x"]
			// gives ["true", "false"].
			List<String> values = criterion.getValues() == null ? Collections.emptyList()
					: Arrays.stream(criterion.getValues()).map(v -> String.valueOf("true".equalsIgnoreCase(v)
							|| "on".equalsIgnoreCase(v))).collect(Collectors.toList());
			return values.isEmpty() ? null : terms(field, values);
		}
		return values(criterion, field);
	}

	/**
	 * Mirrors the type dispatch of variable(), so the filter hits the value field matching its
	 * comparison.
	 */
	private static String valueField(String type) {
		String upper = StringUtils.defaultString(type).toUpperCase();
		if (upper.startsWith("DATE")) {
			return "dateValue";
		}
		switch (upper) {
		case "INTEGER":
			return "integerValue";
		case "FLOAT":
			return "floatValue";
		case "BOOLEAN":
			return "booleanValue";
		default:
			return "textValue";
		}
	}

	/** Any of the values (a range of texts when the criterion is a range). */
	private Query values(ElasticSearchCriterion criterion, String field) {
		// A range over keyword texts compares them as strings.
		if (criterion.isRange()) {
			return range(field, criterion.getFrom(), criterion.getTo());
		}
		if (criterion.getValues() == null || criterion.getValues().length == 0) {
			return null;
		}
		List<Query> any = new ArrayList<>();
		for (String value : criterion.getValues()) {
			if (StringUtils.isNotBlank(value)) {
				// Blank values are skipped and the others trimmed; a blank-only list gives no
				// filter.
				any.add(text(field, value.trim(), criterion.isIgnoreCase()));
			}
		}
		return any(any);
	}

	/** A text of a field kept by language (name.pl, name.en...): any supported language matches. */
	private Query languages(ElasticSearchCriterion criterion, String field) {
		List<Query> any = new ArrayList<>();
		// Without the parameter "pl;en" is used: processDetails.name becomes name.pl or name.en.
		for (String language : StringUtils.defaultIfBlank(
				SystemProperties.getString(DefinedSystemParameter.SUPPORTED_LANGUAGES), "pl;en").split(";")) {
			if (StringUtils.isNotBlank(language)) {
				Query query = values(criterion, field + "." + language.trim());
				if (query != null) {
					any.add(query);
				}
			}
		}
		return any(any);
	}

	/** User names (or user ids) as the object ids of the users. */
	private Query users(ElasticSearchCriterion criterion, String field) {
		if (criterion.getValues() == null) {
			return null;
		}
		List<String> ids = new ArrayList<>();
		for (String value : criterion.getValues()) {
			ids.addAll(userIds(value));
		}
		// When no value resolves to a user, the terms filter gets an empty list.
		return criterion.getValues().length == 0 ? null : terms(field, ids);
	}

	private Query dates(ElasticSearchCriterion criterion, String field) {
		// A single value is both ends of the range; parsing uses the JVM's default time zone, and
		// unparsable text gives null.
		Long from = criterion.isRange() ? parseDate(criterion.getFrom())
				: parseDate(first(criterion.getValues()));
		Long to = criterion.isRange() ? parseDate(criterion.getTo()) : from;
		String toText = criterion.isRange() ? criterion.getTo() : first(criterion.getValues());
		// A date-only end is pushed to the last millisecond of its day (plus 86,399,999), so a
		// single day matches the whole day.
		if (to != null && toText != null && !toText.contains(":")) {
			to += DAY - 1;
		}
		return range(field, from, to);
	}

	private Query numbers(ElasticSearchCriterion criterion, String field) {
		if (criterion.isRange()) {
			return range(field, number(criterion.getFrom()), number(criterion.getTo()));
		}
		if (criterion.getValues() == null) {
			return null;
		}
		List<Query> any = new ArrayList<>();
		for (String value : criterion.getValues()) {
			Double number = number(value);
			if (number != null) {
				// An exact number as the range [n, n], so integer and float fields are compared
				// alike.
				any.add(range(field, number, number));
			}
		}
		return any(any);
	}

	/** A deadline within the given days from now (from/to days, or up to that many days). */
	private Query deadlineDays(ElasticSearchCriterion criterion, String field) {
		Double fromDays = criterion.isRange() ? number(criterion.getFrom()) : null;
		// A single value sets only the upper end: "3" matches every deadline up to three days from
		// now, past ones included.
		Double toDays = criterion.isRange() ? number(criterion.getTo()) : number(first(criterion.getValues()));
		long now = System.currentTimeMillis();
		// Fractional days work: 0.5 is twelve hours; the cast drops any fraction of a millisecond.
		Long from = fromDays == null ? null : now + (long) (fromDays * DAY);
		Long to = toDays == null ? null : now + (long) (toDays * DAY);
		return range(field, from, to);
	}

	private static Query range(String field, Object from, Object to) {
		// No bounds means no filter, and the caller drops the criterion.
		if (from == null && to == null) {
			return null;
		}
		// Bounds go to the server as they are: epoch milliseconds for dates, numbers, or texts.
		return Query.of(q -> q.range(r -> r.untyped(u -> {
			u.field(field);
			if (from != null) {
				u.gte(JsonData.of(from));
			}
			if (to != null) {
				u.lte(JsonData.of(to));
			}
			return u;
		})));
	}

	private static Query text(String field, String value, boolean ignoreCase) {
		// "*" or "?" makes a wildcard query; any other text must equal the whole keyword value.
		if (value.contains("*") || value.contains("?")) {
			return Query.of(q -> q.wildcard(w -> w.field(field).value(value).caseInsensitive(ignoreCase)));
		}
		return term(field, value, ignoreCase);
	}

	private static Query term(String field, String value, boolean ignoreCase) {
		return Query.of(q -> q.term(t -> t.field(field).value(value).caseInsensitive(ignoreCase)));
	}

	private static Query terms(String field, List<String> values) {
		List<FieldValue> fieldValues = values.stream().map(FieldValue::of).collect(Collectors.toList());
		return Query.of(q -> q.terms(t -> t.field(field).terms(v -> v.value(fieldValues))));
	}

	/**
	 * None gives null, one is returned as it is, and several are combined so that at least one
	 * must match.
	 */
	private static Query any(List<Query> queries) {
		if (queries.isEmpty()) {
			return null;
		}
		if (queries.size() == 1) {
			return queries.get(0);
		}
		return Query.of(q -> q.bool(b -> b.should(queries).minimumShouldMatch("1")));
	}

	// ---------------------------------------------------------------- sort

	private List<SortOptions> sorts(ElasticSearchModel model) {
		List<SortOptions> sorts = new ArrayList<>();
		for (ElasticSearchSort sort : model.getSorters()) {
			String field = sortField(sort.getFieldId());
			if (field != null) {
				// Anything but "DESC" (any case), null included, sorts ascending.
				SortOrder order = "DESC".equalsIgnoreCase(sort.getSortDirection()) ? SortOrder.Desc : SortOrder.Asc;
				sorts.add(SortOptions.of(s -> s.field(f -> f.field(field).order(order))));
			}
		}
		// a unique last key keeps pages and the search_after cursor stable
		sorts.add(SortOptions.of(s -> s.field(f -> f.field("processDetails.processId").order(SortOrder.Asc))));
		if (activities) {
			// Activities of one process differ only by activity id, so it is the final
			// tie-breaker.
			sorts.add(SortOptions.of(s -> s.field(f -> f.field("activityDetails.activityId").order(SortOrder.Asc))));
		}
		return sorts;
	}

	private String sortField(String fieldId) {
		if (fieldId == null) {
			// Without a sort field, activities sort by activation date and processes by start
			// date.
			return activities ? "activityDetails.activatedDate" : "processDetails.startedDate";
		}
		// The first supported language: "en;pl" gives "en", and without the parameter "pl".
		String language = StringUtils.substringBefore(StringUtils.defaultIfBlank(
				SystemProperties.getString(DefinedSystemParameter.SUPPORTED_LANGUAGES), "pl"), ";").trim();
		switch (fieldId) {
		case "processType":
			return "processDetails.processDefId";
		case "procName":
			return "processDetails.name." + language;
		case "procDescr":
			return "processDetails.description." + language;
		case "procInitiator":
			return "processDetails.initiatorId";
		case "procStateSelect":
			return "processDetails.state.stateText";
		case "procStart":
			return "processDetails.startedDate";
		case "procFinish":
			return "processDetails.endDate";
		case "processDeadline":
			return "processDetails.deadlineDate";
		case "taskName":
			return activities ? "activityDetails.name." + language : null;
		case "taskStateSelect":
			return activities ? "activityDetails.state.stateText" : null;
		case "taskStart":
			return activities ? "activityDetails.activatedDate" : null;
		case "taskFinish":
			return activities ? "activityDetails.endDate" : null;
		default:
			// Task ids on the process index give null and are skipped; any other id sorts by the
			// header variable's text value.
			return fieldId.startsWith("task") ? null : "headerVariables." + fieldId + ".textValue";
		}
	}

	// ---------------------------------------------------------------- values

	private static String first(String[] values) {
		return values == null || values.length == 0 ? null : values[0];
	}

	private static Double number(String value) {
		if (StringUtils.isBlank(value)) {
			return null;
		}
		// A decimal comma is accepted: "1,5" becomes 1.5; text that is not a number gives null.
		String number = value.trim().replace(",", ".");
		return NumberUtils.isCreatable(number) ? Double.valueOf(number) : null;
	}

	private static Long parseDate(String value) {
		if (StringUtils.isBlank(value)) {
			return null;
		}
		try {
			// Strict parsing rejects out-of-range fields such as a 13th month instead of rolling
			// them over.
			return DateUtils.parseDateStrictly(value.trim(), DATE_PATTERNS).getTime();
		} catch (ParseException e) {
			return null;
		}
	}

	/** The object ids of the user (a user name, or already an id). */
	private static List<String> userIds(String user) {
		if (StringUtils.isBlank(user)) {
			return Collections.emptyList();
		}
		// Digits only are taken as an object id and not looked up.
		if (NumberUtils.isDigits(user.trim())) {
			return Collections.singletonList(user.trim());
		}
		return TransactionWrapper.get().doInJdbcConnection(connection -> {
			List<String> ids = new ArrayList<>();
			try (PreparedStatement statement = connection
					.prepareStatement("select objectid from usertable where lower(userid) = lower(?)")) {
				statement.setString(1, user.trim());
				try (ResultSet rs = statement.executeQuery()) {
					while (rs.next()) {
						ids.add(String.valueOf(rs.getLong(1)));
					}
				}
			}
			return ids;
		});
	}
}
