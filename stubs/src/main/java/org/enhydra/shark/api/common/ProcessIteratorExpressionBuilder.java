// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.api.common;

/**
 * Builds a query expression for WfProcessIterator: an SQL condition over table processes. Every
 * add method returns this builder.
 */
public interface ProcessIteratorExpressionBuilder {

	/** Appends an SQL condition as written. */
	ProcessIteratorExpressionBuilder addExpression(String expression);

	ProcessIteratorExpressionBuilder and();

	ProcessIteratorExpressionBuilder addNameEquals(String name);

	ProcessIteratorExpressionBuilder addDescriptionEquals(String description);

	ProcessIteratorExpressionBuilder addRequesterIdEquals(String username);

	ProcessIteratorExpressionBuilder addStateEquals(String state);

	ProcessIteratorExpressionBuilder addStateStartsWith(String statePrefix);

	ProcessIteratorExpressionBuilder addStartTimeAfter(long time);

	ProcessIteratorExpressionBuilder addStartTimeBefore(long time);

	ProcessIteratorExpressionBuilder addLastStateTimeAfter(long time);

	ProcessIteratorExpressionBuilder addLastStateTimeBefore(long time);

	String toExpression();

	String toSQL();

	String toScript();
}
