// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.standin;

import org.enhydra.shark.api.common.ActivityIteratorExpressionBuilder;
import org.enhydra.shark.api.common.ExpressionBuilderManager;
import org.enhydra.shark.api.common.ProcessIteratorExpressionBuilder;

/**
 * Builders of query expressions: SQL conditions over table processes or activities. Texts are
 * written as quoted SQL literals.
 */
public class ExpressionBuilders implements ExpressionBuilderManager {

	@Override
	public ActivityIteratorExpressionBuilder getActivityIteratorExpressionBuilder() {
		return new ActivityBuilder();
	}

	@Override
	public ProcessIteratorExpressionBuilder getProcessIteratorExpressionBuilder() {
		return new ProcessBuilder();
	}

	static String literal(String text) {
		return "'" + text.replace("'", "''") + "'";
	}

	/** Condition on a state column: by name, or by name prefix with LIKE. */
	static String state(String stateTable, String name, boolean prefix) {
		return "state IN (SELECT objectid FROM " + stateTable + " WHERE name " + (prefix ? "LIKE " + literal(name.replace("%", "") + "%")
				: "= " + literal(name)) + ")";
	}

	static final class ProcessBuilder implements ProcessIteratorExpressionBuilder {

		private final StringBuilder sql = new StringBuilder();

		private ProcessBuilder add(String condition) {
			sql.append(condition);
			return this;
		}

		@Override
		public ProcessIteratorExpressionBuilder addExpression(String expression) {
			return add(Iterators.condition(expression));
		}

		@Override
		public ProcessIteratorExpressionBuilder and() {
			return add(" AND ");
		}

		@Override
		public ProcessIteratorExpressionBuilder addNameEquals(String name) {
			return add("name = " + literal(name));
		}

		@Override
		public ProcessIteratorExpressionBuilder addDescriptionEquals(String description) {
			return add("description = " + literal(description));
		}

		@Override
		public ProcessIteratorExpressionBuilder addRequesterIdEquals(String username) {
			return add("resourcerequesterid = " + literal(username));
		}

		@Override
		public ProcessIteratorExpressionBuilder addStateEquals(String state) {
			return add(state("processstates", state, false));
		}

		@Override
		public ProcessIteratorExpressionBuilder addStateStartsWith(String statePrefix) {
			return add(state("processstates", statePrefix, true));
		}

		@Override
		public ProcessIteratorExpressionBuilder addStartTimeAfter(long time) {
			return add("started > " + time);
		}

		@Override
		public ProcessIteratorExpressionBuilder addStartTimeBefore(long time) {
			return add("started < " + time);
		}

		@Override
		public ProcessIteratorExpressionBuilder addLastStateTimeAfter(long time) {
			return add("laststatetime > " + time);
		}

		@Override
		public ProcessIteratorExpressionBuilder addLastStateTimeBefore(long time) {
			return add("laststatetime < " + time);
		}

		@Override
		public String toExpression() {
			return sql.toString();
		}

		@Override
		public String toSQL() {
			return sql.toString();
		}

		/**
		 * In this stub, toScript returns the same SQL text as toSQL and toExpression, whereas
		 * Shark's builders produce a separate script-language expression for toScript alongside
		 * the SQL form.
		 */
		@Override
		public String toScript() {
			return sql.toString();
		}
	}

	static final class ActivityBuilder implements ActivityIteratorExpressionBuilder {

		private final StringBuilder sql = new StringBuilder();

		private ActivityBuilder add(String condition) {
			sql.append(condition);
			return this;
		}

		@Override
		public ActivityIteratorExpressionBuilder addExpression(String expression) {
			return add(Iterators.condition(expression));
		}

		@Override
		public ActivityIteratorExpressionBuilder and() {
			return add(" AND ");
		}

		@Override
		public ActivityIteratorExpressionBuilder addNameEquals(String name) {
			return add("name = " + literal(name));
		}

		@Override
		public ActivityIteratorExpressionBuilder addStateEquals(String state) {
			return add(state("activitystates", state, false));
		}

		@Override
		public ActivityIteratorExpressionBuilder addStateStartsWith(String statePrefix) {
			return add(state("activitystates", statePrefix, true));
		}

		@Override
		public ActivityIteratorExpressionBuilder addActivatedTimeAfter(long time) {
			return add("activated > " + time);
		}

		@Override
		public ActivityIteratorExpressionBuilder addActivatedTimeBefore(long time) {
			return add("activated < " + time);
		}

		@Override
		public ActivityIteratorExpressionBuilder addAcceptedTimeAfter(long time) {
			return add("accepted > " + time);
		}

		@Override
		public ActivityIteratorExpressionBuilder addAcceptedTimeBefore(long time) {
			return add("accepted < " + time);
		}

		@Override
		public String toSQL() {
			return sql.toString();
		}

		@Override
		public String toScript() {
			return sql.toString();
		}
	}
}
