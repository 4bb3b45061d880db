// Stand-in for the outside Elasticsearch server, answering only the requests the program's search repositories send.
package elasticsearch.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * A small HTTP server in place of Elasticsearch 8: documents are indexed into memory (PUT/POST
 * /{index}/_doc/{id}), and /{index}/_search, /{index}/_count and /{index}/_delete_by_query run the
 * query on them (see {@link StandInQuery}). Also answers GET / (server info), HEAD/PUT/DELETE /{index} and POST
 * /{index}/_refresh. Start it with {@link #start(int)}; port 0 picks a free port.
 */
public class ElasticsearchStandIn {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final Map<String, Map<String, JsonNode>> indices = new LinkedHashMap<>();
	private HttpServer server;

	public static void main(String[] args) throws IOException {
		ElasticsearchStandIn standIn = new ElasticsearchStandIn();
		standIn.start(args.length > 0 ? Integer.parseInt(args[0]) : 9200);
		System.out.println("Elasticsearch stand-in on " + standIn.getUrl());
	}

	public synchronized void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The URL to put into the ELASTIC_URL system parameter. */
	public String getUrl() {
		return "http://localhost:" + getPort();
	}

	/** Indexes the document (JSON) under the id, replacing one with that id. */
	public synchronized void index(String index, String id, String json) throws IOException {
		index(index, id, MAPPER.readTree(json));
	}

	/** Indexes the object as Jackson writes it (dates as epoch milliseconds). */
	public synchronized void index(String index, String id, Object document) {
		JsonNode node = document instanceof JsonNode ? (JsonNode) document : MAPPER.valueToTree(document);
		indices.computeIfAbsent(index, key -> new LinkedHashMap<>()).put(id, node);
	}

	/** Removes every index. */
	public synchronized void clear() {
		indices.clear();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String method = exchange.getRequestMethod();
			String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
			JsonNode body = readBody(exchange.getRequestBody());
			if (path.length == 1 && path[0].isEmpty()) {
				ObjectNode info = MAPPER.createObjectNode();
				info.put("name", "standin");
				info.put("cluster_name", "standin");
				info.putObject("version").put("number", "8.15.0").put("build_flavor", "default");
				info.put("tagline", "You Know, for Search");
				send(exchange, 200, info);
			} else if (path.length == 1) {
				indexRequest(exchange, method, path[0]);
			} else if (path.length == 2 && "_search".equals(path[1])) {
				send(exchange, 200, search(path[0], body));
			} else if (path.length == 2 && "_count".equals(path[1])) {
				ObjectNode count = MAPPER.createObjectNode();
				count.put("count", matching(path[0], body == null ? null : body.get("query")).size());
				count.set("_shards", shards());
				send(exchange, 200, count);
			} else if (path.length == 2 && "_delete_by_query".equals(path[1])) {
				send(exchange, 200, deleteByQuery(path[0], body == null ? null : body.get("query")));
			} else if (path.length == 2 && "_refresh".equals(path[1])) {
				// Refreshing an index that does not exist still answers 200 here, unlike
				// Elasticsearch, which answers 404.
				ObjectNode refresh = MAPPER.createObjectNode();
				refresh.set("_shards", shards());
				send(exchange, 200, refresh);
			} else if (path.length == 3 && "_doc".equals(path[1])) {
				documentRequest(exchange, method, path[0], path[2], body);
			} else {
				send(exchange, 400, error("unsupported request " + method + " " + exchange.getRequestURI()));
			}
		} catch (RuntimeException e) {
			send(exchange, 400, error(String.valueOf(e.getMessage())));
		} finally {
			exchange.close();
		}
	}

	private void indexRequest(HttpExchange exchange, String method, String index) throws IOException {
		synchronized (this) {
			if ("DELETE".equals(method)) {
				indices.remove(index);
			} else if ("PUT".equals(method)) {
				indices.computeIfAbsent(index, key -> new LinkedHashMap<>());
			} else if (!indices.containsKey(index)) {
				send(exchange, 404, error("no such index [" + index + "]"));
				return;
			}
		}
		ObjectNode ack = MAPPER.createObjectNode();
		ack.put("acknowledged", true);
		if ("PUT".equals(method)) {
			ack.put("shards_acknowledged", true);
			ack.put("index", index);
		}
		send(exchange, 200, ack);
	}

	private void documentRequest(HttpExchange exchange, String method, String index, String id, JsonNode body)
			throws IOException {
		ObjectNode result = MAPPER.createObjectNode();
		result.put("_index", index);
		result.put("_id", id);
		synchronized (this) {
			Map<String, JsonNode> documents = indices.get(index);
			if ("GET".equals(method)) {
				JsonNode document = documents == null ? null : documents.get(id);
				result.put("found", document != null);
				if (document != null) {
					result.set("_source", document);
				}
				send(exchange, document != null ? 200 : 404, result);
				return;
			}
			if ("DELETE".equals(method)) {
				boolean found = documents != null && documents.remove(id) != null;
				result.put("result", found ? "deleted" : "not_found");
				send(exchange, found ? 200 : 404, result);
				return;
			}
			boolean created = documents == null || !documents.containsKey(id);
			index(index, id, body == null ? MAPPER.createObjectNode() : body);
			result.put("result", created ? "created" : "updated");
			// The version stays 1 on every write, unlike Elasticsearch, which raises it each time
			// the document is updated.
			result.put("_version", 1);
			result.set("_shards", shards());
			send(exchange, created ? 201 : 200, result);
		}
	}

	/** Removes the documents the query matches (none when there is no such index). */
	private synchronized ObjectNode deleteByQuery(String index, JsonNode query) {
		int deleted = 0;
		// A missing index gives zero deletions and status 200 here, unlike Elasticsearch, which
		// answers 404.
		if (indices.containsKey(index)) {
			for (Map.Entry<String, JsonNode> hit : matching(index, query)) {
				indices.get(index).remove(hit.getKey());
				deleted++;
			}
		}
		ObjectNode result = MAPPER.createObjectNode();
		result.put("took", 1);
		result.put("timed_out", false);
		result.put("total", deleted);
		result.put("deleted", deleted);
		result.putArray("failures");
		return result;
	}

	private ObjectNode search(String index, JsonNode body) {
		JsonNode query = body == null ? null : body.get("query");
		List<Map.Entry<String, JsonNode>> hits = matching(index, query);
		List<StandInQuery.SortKey> sort = StandInQuery.sortKeys(body == null ? null : body.get("sort"));
		// With no sort, hits keep their indexing order because the comparison gives 0 and no
		// scores are computed, unlike Elasticsearch, which would order them by relevance score.
		hits.sort((first, second) -> StandInQuery.compare(sort, first.getValue(), second.getValue()));
		JsonNode searchAfter = body == null ? null : body.get("search_after");
		if (searchAfter != null && searchAfter.isArray() && searchAfter.size() > 0) {
			List<Map.Entry<String, JsonNode>> after = new ArrayList<>();
			for (Map.Entry<String, JsonNode> hit : hits) {
				if (StandInQuery.compareToValues(sort, hit.getValue(), searchAfter) > 0) {
					after.add(hit);
				}
			}
			hits = after;
		}
		int total = hits.size();
		int from = body != null && body.has("from") ? body.get("from").asInt() : 0;
		int size = body != null && body.has("size") ? body.get("size").asInt() : 10;
		ObjectNode response = MAPPER.createObjectNode();
		response.put("took", 1);
		response.put("timed_out", false);
		response.set("_shards", shards());
		ObjectNode hitsNode = response.putObject("hits");
		// The total is always exact with relation eq, unlike Elasticsearch, which by default stops
		// counting at 10,000 and then reports gte.
		hitsNode.putObject("total").put("value", total).put("relation", "eq");
		hitsNode.putNull("max_score");
		ArrayNode list = hitsNode.putArray("hits");
		for (int i = Math.max(from, 0); i < Math.min(total, Math.max(from, 0) + Math.max(size, 0)); i++) {
			Map.Entry<String, JsonNode> hit = hits.get(i);
			ObjectNode hitNode = list.addObject();
			hitNode.put("_index", index);
			hitNode.put("_id", hit.getKey());
			hitNode.putNull("_score");
			hitNode.set("_source", hit.getValue());
			hitNode.set("sort", StandInQuery.sortValues(sort, hit.getValue()));
		}
		return response;
	}

	private synchronized List<Map.Entry<String, JsonNode>> matching(String index, JsonNode query) {
		Map<String, JsonNode> documents = indices.get(index);
		if (documents == null) {
			// A missing index throws here and so comes back from handle as 400 with
			// illegal_argument_exception, unlike Elasticsearch, which answers a search or count on
			// it with 404 and index_not_found_exception.
			throw new IllegalArgumentException("no such index [" + index + "]");
		}
		List<Map.Entry<String, JsonNode>> hits = new ArrayList<>();
		for (Map.Entry<String, JsonNode> document : documents.entrySet()) {
			if (query == null || StandInQuery.matches(query, document.getValue())) {
				hits.add(new java.util.AbstractMap.SimpleEntry<>(document.getKey(), document.getValue()));
			}
		}
		return hits;
	}

	private static ObjectNode shards() {
		ObjectNode shards = MAPPER.createObjectNode();
		shards.put("total", 1).put("successful", 1).put("skipped", 0).put("failed", 0);
		return shards;
	}

	private static ObjectNode error(String reason) {
		ObjectNode error = MAPPER.createObjectNode();
		ObjectNode cause = error.putObject("error");
		cause.put("type", "illegal_argument_exception");
		cause.put("reason", reason);
		cause.putArray("root_cause").addObject().put("type", "illegal_argument_exception").put("reason", reason);
		// The body always says status 400 and illegal_argument_exception, even when it is sent
		// with 404, unlike Elasticsearch, whose error bodies match their status and cause.
		error.put("status", 400);
		return error;
	}

	private static JsonNode readBody(InputStream in) throws IOException {
		byte[] bytes = in.readAllBytes();
		if (bytes.length == 0) {
			return null;
		}
		return MAPPER.readTree(new String(bytes, StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
		byte[] bytes = MAPPER.writeValueAsBytes(body);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.getResponseHeaders().set("X-Elastic-Product", "Elasticsearch");
		if ("HEAD".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(status, -1);
			return;
		}
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
