// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.standin;

import java.util.ArrayList;
import java.util.List;

import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfActivityIterator;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfAssignmentIterator;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfProcessIterator;
import org.enhydra.shark.api.client.wfmodel.WfProcessMgr;
import org.enhydra.shark.api.client.wfservice.WfProcessMgrIterator;

/**
 * The engine's iterators. Activities and processes are read when first asked for, with the query
 * expression, if one was set, as an extra SQL condition.
 */
final class Iterators {

	private Iterators() {
	}

	/** The SQL condition of a query expression, without the sql comment markers. */
	static String condition(String expression) {
		return expression.replace("/*sql", "").replace("sql*/", "").trim();
	}

	static int limit(int max, int size) {
		return max <= 0 ? size : Math.min(max, size);
	}

	static final class Activities implements WfActivityIterator {

		private final String user;
		private final String where;
		private final Object[] args;
		private String expression = "";
		private List<String[]> rows;
		private int next;

		Activities(String user, String where, Object... args) {
			this.user = user;
			this.where = where;
			this.args = args;
		}

		@Override
		public void set_query_expression(String query) {
			expression = condition(query);
			rows = null;
			next = 0;
		}

		private List<String[]> rows() throws BaseException {
			if (rows == null) {
				String sql = "SELECT processid, id FROM activities WHERE " + where + (expression.isEmpty() ? "" : " AND (" + expression + ")")
						+ " ORDER BY objectid";
				rows = Engine.call(null, tx -> {
					List<String[]> found = new ArrayList<>();
					for (Object[] row : Engine.rows(tx, sql, args)) {
						found.add(new String[] { (String) row[0], (String) row[1] });
					}
					return found;
				});
			}
			return rows;
		}

		@Override
		public int how_many() throws BaseException {
			return rows().size();
		}

		@Override
		public WfActivity get_next_object() throws BaseException {
			if (next >= rows().size()) {
				return null;
			}
			String[] row = rows().get(next++);
			return new ActivityObj(row[0], row[1], user);
		}

		@Override
		public WfActivity[] get_next_n_sequence(int max) throws BaseException {
			WfActivity[] result = new WfActivity[limit(max, rows().size() - next)];
			for (int i = 0; i < result.length; i++) {
				result[i] = get_next_object();
			}
			return result;
		}
	}

	static final class Processes implements WfProcessIterator {

		private final String user;
		private final String where;
		private final Object[] args;
		private String expression = "";
		private List<String> ids;
		private int next;

		Processes(String user, String where, Object... args) {
			this.user = user;
			this.where = where;
			this.args = args;
		}

		@Override
		public void set_query_expression(String query) {
			expression = condition(query);
			ids = null;
			next = 0;
		}

		@Override
		public WfProcess[] get_next_n_sequence(int max) throws BaseException {
			if (ids == null) {
				String sql = "SELECT id FROM processes WHERE " + where + (expression.isEmpty() ? "" : " AND (" + expression + ")")
						+ " ORDER BY objectid";
				ids = Engine.call(null, tx -> Engine.strings(tx, sql, args));
			}
			WfProcess[] result = new WfProcess[limit(max, ids.size() - next)];
			for (int i = 0; i < result.length; i++) {
				result[i] = new ProcessObj(ids.get(next++), user);
			}
			return result;
		}
	}

	static final class Assignments implements WfAssignmentIterator {

		private final List<String> usernames;
		private final String processId;
		private final String activityId;
		private int next;

		Assignments(List<String> usernames, String processId, String activityId) {
			this.usernames = usernames;
			this.processId = processId;
			this.activityId = activityId;
		}

		@Override
		public int how_many() {
			return usernames.size();
		}

		@Override
		public WfAssignment get_next_object() {
			return next < usernames.size() ? new AssignmentObj(processId, activityId, usernames.get(next++)) : null;
		}
	}

	static final class ProcessMgrs implements WfProcessMgrIterator {

		private final List<String> names;
		private final String user;
		private int next;

		ProcessMgrs(List<String> names, String user) {
			this.names = names;
			this.user = user;
		}

		@Override
		public WfProcessMgr[] get_next_n_sequence(int max) {
			WfProcessMgr[] result = new WfProcessMgr[limit(max, names.size() - next)];
			for (int i = 0; i < result.length; i++) {
				result[i] = new ProcessMgrObj(names.get(next++), user);
			}
			return result;
		}
	}
}
