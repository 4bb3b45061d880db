package com.valdador.pwfl.workflow.activity.sequential;

import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivity;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Picks one of the candidate cached activities relative to the current one (at currentIndex of activities).
 */
@FunctionalInterface
public interface ActivityFilterChain {

	Optional<SequentialActivity> filter(int currentIndex, List<SequentialActivity> activities,
			Stream<SequentialActivity> candidates);
}
