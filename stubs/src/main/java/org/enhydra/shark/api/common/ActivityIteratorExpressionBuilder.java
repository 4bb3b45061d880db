// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.api.common;

/**
 * Builds a query expression for WfActivityIterator: an SQL condition over table activities.
 * Every add method returns this builder.
 */
public interface ActivityIteratorExpressionBuilder {

	/** Appends an SQL condition as written. */
	ActivityIteratorExpressionBuilder addExpression(String expression);

	ActivityIteratorExpressionBuilder and();

	ActivityIteratorExpressionBuilder addNameEquals(String name);

	ActivityIteratorExpressionBuilder addStateEquals(String state);

	ActivityIteratorExpressionBuilder addStateStartsWith(String statePrefix);

	ActivityIteratorExpressionBuilder addActivatedTimeAfter(long time);

	ActivityIteratorExpressionBuilder addActivatedTimeBefore(long time);

	ActivityIteratorExpressionBuilder addAcceptedTimeAfter(long time);

	ActivityIteratorExpressionBuilder addAcceptedTimeBefore(long time);

	String toSQL();

	String toScript();
}
