/*
 * Each public entry point checks isEnabled first and then calls index once per process. index
 * wraps write, so a failure in one process is logged and the remaining processes are still
 * indexed. write reads the process row with plain JDBC and the variables through the engine API,
 * splitting the variables into single values and lists. It then loads deadlines and assignees for
 * the whole process, builds every activity, and sends only the requested activities to the
 * activity index. The process document is rewritten on every call, even when a single activity
 * changed.
 */
package com.valdador.pwfl.workflow.activity.indexer;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.indexer.workflow.activity.model.ActivityDetails;
import com.valdador.pwfl.indexer.workflow.activity.model.ActivityModel;
import com.valdador.pwfl.indexer.workflow.activity.repository.ActivitySearchRepository;
import com.valdador.pwfl.indexer.workflow.activitydeadline.model.ActivityDeadline;
import com.valdador.pwfl.indexer.workflow.common.model.StateModel;
import com.valdador.pwfl.indexer.workflow.process.model.ProcessDetails;
import com.valdador.pwfl.indexer.workflow.process.model.ProcessModel;
import com.valdador.pwfl.indexer.workflow.process.repository.ProcessSearchRepository;
import com.valdador.pwfl.indexer.workflow.user.model.UserModel;
import com.valdador.pwfl.indexer.workflow.variable.model.ValueModel;
import com.valdador.pwfl.util.SharkUtils;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Re-indexing happens only while the Elasticsearch search is on (experimental feature ELASTIC and
 * system parameter ELASTIC_ENABLED); otherwise the database is searched and there is nothing to do.
 * A process is written to the index "process", each of its activities (with the process's data and
 * variables) to the index "activity", as the search repositories read them; a process that no longer
 * exists is removed from both.
 */
@Service
public class ActivityIndexingServiceImpl implements ActivityIndexingService {

	private static final Logger log = LoggerFactory.getLogger(ActivityIndexingServiceImpl.class);

	/**
	 * The left join keeps processes with no matching user; initiator is then SQL NULL, which is
	 * why processDetails reads it with getObject rather than getLong.
	 */
	private static final String PROCESS_SQL = "select p.id, pd.processdefinitionid, p.name, p.description, u.objectid as initiator, "
			+ "p.state, ps.keyvalue as statetext, p.started, p.laststatetime, p.limittime from processes p "
			+ "join processdefinitions pd on pd.objectid = p.processdefinition join processstates ps on ps.objectid = p.state "
			+ "left join usertable u on u.userid = p.resourcerequesterid where p.id = ?";
	private static final String ACTIVITIES_SQL = "select a.id, a.activitydefinitionid, a.name, a.state, "
			+ "ast.keyvalue as statetext, a.activated, a.laststatetime from activities a "
			+ "join activitystates ast on ast.objectid = a.state where a.processid = ? order by a.objectid";
	/**
	 * Ordered by time limit, so each activity's deadline list reaches the index with the earliest
	 * deadline first.
	 */
	private static final String DEADLINES_SQL = "select a.id, d.exceptionname, d.timelimit from deadlines d "
			+ "join activities a on a.objectid = d.activity where a.processid = ? order by d.timelimit";
	/**
	 * The inner join with usertable drops assignments whose resourceid has no user row.
	 */
	private static final String ASSIGNEES_SQL = "select s.activityid, u.objectid from assignmentstable s "
			+ "join usertable u on u.userid = s.resourceid where s.activityprocessid = ? order by u.objectid";

	@Autowired
	private Experimental experimental;
	@Autowired
	private DataSource dataSource;
	@Autowired
	private ProcessSearchRepository processSearchRepository;
	@Autowired
	private ActivitySearchRepository activitySearchRepository;

	@Override
	public void indexSync(Map<String, List<String>> activityIdsByProcessId, boolean refresh) {
		// Returns before touching the map, so with search off the argument is never read.
		if (!isEnabled()) {
			return;
		}
		// Processes are handled one after another in the map's iteration order.
		activityIdsByProcessId.forEach((processId, activityIds) -> index(processId, activityIds, refresh));
	}

	@Override
	public void indexSync(String processId, String activityId, boolean refresh) {
		// Wraps the single pair into one-entry immutable collections, which is enough because they
		// are only read.
		indexSync(Collections.singletonMap(processId, Collections.singletonList(activityId)), refresh);
	}

	@Override
	public void indexProcessesSync(List<String> processIds, boolean refresh) {
		if (!isEnabled()) {
			return;
		}
		// A null list of activity ids tells write to index every activity of the process.
		processIds.forEach(processId -> index(processId, null, refresh));
	}

	/** The process and its activities are in the engine already; a failed write is logged and leaves them as they are. */
	private void index(String processId, List<String> activityIds, boolean refresh) {
		// Catches RuntimeException only, which covers the IllegalStateException thrown by write
		// and the unchecked DataAccessException of JdbcTemplate.
		try {
			write(processId, activityIds, refresh);
		} catch (RuntimeException e) {
			log.error("Process {} could not be indexed", processId, e);
		}
	}

	/** Writes the process and its activities (all when activityIds is null) into the index. */
	private void write(String processId, List<String> activityIds, boolean refresh) {
		// A new JdbcTemplate per call over the shared DataSource; each query below borrows its
		// connection from it.
		JdbcTemplate jdbc = new JdbcTemplate(dataSource);
		List<ProcessDetails> found = jdbc.query(PROCESS_SQL, (rs, row) -> processDetails(rs), processId);
		// No row means the process is gone from the engine, so its documents are deleted from both
		// indexes instead of written.
		if (found.isEmpty()) {
			processSearchRepository.deleteProcess(processId, refresh);
			activitySearchRepository.deleteProcess(processId, refresh);
			return;
		}
		// p.id is matched by equality, and only the first row is used.
		ProcessDetails details = found.get(0);
		Map<String, ValueModel> headerVariables = new LinkedHashMap<>();
		Map<String, List<ValueModel>> variableSetVariables = new LinkedHashMap<>();
		Map<String, Object> context;
		try {
			// Variables come from the engine API rather than SQL; any failure becomes an
			// IllegalStateException naming the process, which index then logs.
			context = SharkUtils.getExecutionAdministration().getProcess(processId).process_context();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read the variables of process " + processId, e);
		}
		context.forEach((name, value) -> {
			// Arrays of any element type and collections become lists; null counts as a single
			// value and yields an empty ValueModel. E.g. tags = ["a", "b"] and amount = 5 put tags
			// into variableSetVariables with two text values and amount into headerVariables as
			// integer 5.
			if (value != null && (value.getClass().isArray() || value instanceof Collection)) {
				List<ValueModel> values = new ArrayList<>();
				if (value instanceof Collection) {
					((Collection<?>) value).forEach(element -> values.add(valueModel(element)));
				} else {
					// java.lang.reflect.Array also reads primitive arrays by boxing each element,
					// so an int[] gives integer values.
					for (int i = 0; i < Array.getLength(value); i++) {
						values.add(valueModel(Array.get(value, i)));
					}
				}
				variableSetVariables.put(name, values);
			} else {
				headerVariables.put(name, valueModel(value));
			}
		});
		// The process document is written before the activity queries run, so it is updated even
		// if those queries then fail.
		processSearchRepository.index(processId, new ProcessModel(details, headerVariables, variableSetVariables, null), refresh);
		Map<String, List<ActivityDeadline>> deadlines = new HashMap<>();
		// Deadlines are grouped by activity id first, so each activity row below picks up its list
		// with one map lookup.
		jdbc.query(DEADLINES_SQL, rs -> {
			deadlines.computeIfAbsent(rs.getString("id"), id -> new ArrayList<>())
					.add(new ActivityDeadline(rs.getString("exceptionname"), date(rs, "timelimit")));
		}, processId);
		Map<String, List<UserModel>> assignees = new HashMap<>();
		jdbc.query(ASSIGNEES_SQL, rs -> {
			// Only the user's numeric objectid goes into the index, not the login.
			assignees.computeIfAbsent(rs.getString("activityid"), id -> new ArrayList<>()).add(new UserModel(rs.getLong("objectid")));
		}, processId);
		// Every activity of the process is built, even when only some are indexed; an activity
		// without deadlines or assignees gets empty lists.
		List<ActivityDetails> activities = jdbc.query(ACTIVITIES_SQL, (rs, row) -> new ActivityDetails(rs.getString("id"),
				rs.getString("activitydefinitionid"), byLanguage(rs.getString("name")),
				new StateModel(rs.getString("statetext"), rs.getLong("state")), date(rs, "activated"), date(rs, "laststatetime"),
				deadlines.getOrDefault(rs.getString("id"), new ArrayList<>()),
				assignees.getOrDefault(rs.getString("id"), new ArrayList<>())), processId);
		for (ActivityDetails activity : activities) {
			// E.g. activityIds ["A2"] over activities A1, A2 and A3 indexes only A2, while null
			// indexes all three; a requested id that is not in the process is skipped without
			// notice.
			if (activityIds == null || activityIds.contains(activity.getActivityId())) {
				activitySearchRepository.index(activity.getActivityId(),
						new ActivityModel(details, activity, headerVariables, variableSetVariables, null), refresh);
			}
		}
	}

	private ProcessDetails processDetails(ResultSet rs) throws SQLException {
		// getObject keeps a missing initiator as null, where getLong would turn it into 0.
		return new ProcessDetails(rs.getString("id"), rs.getString("processdefinitionid"), byLanguage(rs.getString("name")),
				byLanguage(rs.getString("description")), (Long) rs.getObject("initiator"),
				new StateModel(rs.getString("statetext"), rs.getLong("state")), date(rs, "started"),
				date(rs, "laststatetime"), date(rs, "limittime"));
	}

	/** The engine keeps one text; it stands for every supported language. */
	private static Map<String, String> byLanguage(String text) {
		Map<String, String> texts = new HashMap<>();
		// A blank setting falls back to "pl;en". E.g. " en;;de " yields the keys "en" and "de",
		// both mapped to the same text, with the empty entry skipped.
		for (String language : StringUtils.defaultIfBlank(
				SystemProperties.getString(DefinedSystemParameter.SUPPORTED_LANGUAGES), "pl;en").split(";")) {
			if (StringUtils.isNotBlank(language)) {
				texts.put(language.trim(), text);
			}
		}
		return texts;
	}

	private static Date date(ResultSet rs, String column) throws SQLException {
		// getLong returns 0 for SQL NULL, so wasNull must be checked right after it; without the
		// check a missing time would become the epoch.
		long time = rs.getLong(column);
		return rs.wasNull() ? null : new Date(time);
	}

	/** The value in the field of its type. */
	private static ValueModel valueModel(Object value) {
		ValueModel model = new ValueModel();
		// Order matters: Double, Float and BigDecimal are tested before the general Number case,
		// so 2.5 goes to floatValue and an Integer or Long 7 to integerValue; other Number kinds
		// such as BigInteger are cut to long.
		if (value instanceof Date) {
			model.setDateValue((Date) value);
		} else if (value instanceof Boolean) {
			model.setBooleanValue((Boolean) value);
		} else if (value instanceof Double || value instanceof Float || value instanceof BigDecimal) {
			model.setFloatValue(((Number) value).doubleValue());
		} else if (value instanceof Number) {
			model.setIntegerValue(((Number) value).longValue());
		} else if (value != null) {
			// Anything else, such as a string or an enum, is stored as its toString text; null
			// leaves every field unset.
			model.setTextValue(String.valueOf(value));
		}
		return model;
	}

	private boolean isEnabled() {
		// Both switches must be on; if either is off, every public method returns without doing
		// anything.
		return experimental.hasFeature(ExperimentalFeature.ELASTIC)
				&& SystemProperties.getBoolean(DefinedSystemParameter.ELASTIC_ENABLED);
	}
}
