// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.api.common;

public interface ExpressionBuilderManager {

	ActivityIteratorExpressionBuilder getActivityIteratorExpressionBuilder();

	ProcessIteratorExpressionBuilder getProcessIteratorExpressionBuilder();
}
