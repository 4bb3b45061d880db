package com.valdador.pwfl.workflow.activity.sequential.cache;

import java.util.List;

/**
 * Loads a further range of a cached sequence by repeating the query it came from.
 */
@FunctionalInterface
public interface SequentialActivityProvider {

	List<SequentialActivity> provide(Integer start, Integer limit);
}
