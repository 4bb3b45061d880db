/*
 * Finds, within one cached sequence of activities, the nearest later or earlier entry that still
 * has a not-accepted activity, and returns that not-accepted activity. Sequences are looked up
 * either by session and view id or by a SequentialCacheKeyId. All state lives in
 * SequentialActivityCache; this class keeps none of its own. Each public next or previous overload
 * passes an ActivityFilterChain lambda that picks one direction. The matching
 * proceedCachedActivities then locates the current activity, filters the cached list and maps the
 * pick to its last not-accepted activity. Nothing is loaded here: when the cached list holds no
 * further candidate the result is empty, and callers decide whether to load another page.
 */
package com.valdador.pwfl.workflow.activity.sequential;

import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivity;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivityCache;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialCacheKeyId;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialCacheSourceType;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SequentialActivityCacheService {

    @SuppressWarnings("unused")
    private static final Logger log = LoggerFactory.getLogger(SequentialActivityCacheService.class);

    @Autowired
    private SequentialActivityCache cache;

    public Optional<SequentialActivity> next(String sessionId, Long viewId, String processId, String activityId) {
        return next(sessionId, viewId, new SequentialActivity(processId, activityId));
    }

    public Optional<SequentialActivity> next(String sessionId, Long viewId, SequentialActivity currentActivity) {
        // Keeps candidates whose position in the full cached list is after the current one and
        // takes the smallest position, which is the closest follower. Example: in [A, B, C, D]
        // with current B at index 1 and C lacking a not-accepted activity, the result comes from
        // D. Positions come from indexOf on the same list the stream was built from.
        return proceedCachedActivities(sessionId, viewId, currentActivity,
                (currentIndex, activities, stream) -> stream
                        .filter(item -> activities.indexOf(item) > currentIndex)
                        .min((o1, o2) -> {
                            int o1Index = activities.indexOf(o1);
                            int o2Index = activities.indexOf(o2);
                            // Streamed items all come from the list, so both indexes are at least
                            // 0 and the subtraction cannot overflow.
                            return o1Index - o2Index;
                        })
        );
    }

    public Optional<SequentialActivity> previous(String sessionId, Long viewId, String processId, String activityId) {
        return previous(sessionId, viewId, new SequentialActivity(processId, activityId));
    }

    public Optional<SequentialActivity> previous(String sessionId, Long viewId, SequentialActivity currentActivity) {
        // Mirror of next: only earlier positions qualify, and max picks the closest predecessor.
        // For example, with current D at index 3 and both B and C as candidates, it gives C.
        return proceedCachedActivities(sessionId, viewId, currentActivity,
                (currentIndex, activities, stream) -> stream
                        .filter(item -> activities.indexOf(item) < currentIndex)
                        .max((o1, o2) -> {
                            int o1Index = activities.indexOf(o1);
                            int o2Index = activities.indexOf(o2);
                            return o1Index - o2Index;
                        })
        );
    }

    private Optional<SequentialActivity> proceedCachedActivities(String sessionId, Long viewId, SequentialActivity currentActivity, ActivityFilterChain filterChain) {
        // Empty when the cache has no sequence for the session and view, or when no cached entry
        // matches currentActivity; the lambda below then never runs.
        return cache.findParentActivity(sessionId, viewId, currentActivity)
                .map(parentActivity -> {
                    List<SequentialActivity> activities = cache.findActivities(sessionId, viewId);
                    int currentActivityIndex = activities.indexOf(parentActivity);

                    // Entries without a not-accepted activity are dropped before the direction
                    // filter, so they are stepped over rather than ending the search.
                    Stream<SequentialActivity> streamToFilter = activities
                            .stream()
                            .filter(item -> item.findLastNotAccepted().isPresent());

                    // Returning null inside Optional.map makes the outer result empty, so a found
                    // current entry with no candidate in that direction also gives empty. The get
                    // cannot throw here because the stream kept only entries whose
                    // findLastNotAccepted was present.
                    return filterChain.filter(currentActivityIndex, activities, streamToFilter)
                            .map(activity -> activity.findLastNotAccepted().get())
                            .orElse(null);
                });
    }

    // ---- Sequences keyed by SequentialCacheKeyId.

    /** The nearest later cached activity that is not accepted yet; empty when the current one is not cached. */
    public Optional<SequentialActivity> next(SequentialCacheKeyId key, SequentialActivity currentActivity) {
        return proceedCachedActivities(key, currentActivity,
                (currentIndex, activities, stream) -> stream
                        .filter(item -> activities.indexOf(item) > currentIndex)
                        .min((o1, o2) -> activities.indexOf(o1) - activities.indexOf(o2)));
    }

    /** The nearest earlier cached activity that is not accepted yet. */
    public Optional<SequentialActivity> previous(SequentialCacheKeyId key, SequentialActivity currentActivity) {
        return proceedCachedActivities(key, currentActivity,
                (currentIndex, activities, stream) -> stream
                        .filter(item -> activities.indexOf(item) < currentIndex)
                        .max((o1, o2) -> activities.indexOf(o1) - activities.indexOf(o2)));
    }

    /**
     * After this, lookups with the key find nothing until results are cached again under it.
     */
    public void invalidate(SequentialCacheKeyId key, SequentialCacheSourceType sourceType) {
        cache.invalidate(key, sourceType);
    }

    /**
     * Same steps as the session and view variant, run against the keyed sequence.
     */
    private Optional<SequentialActivity> proceedCachedActivities(SequentialCacheKeyId key, SequentialActivity currentActivity, ActivityFilterChain filterChain) {
        return cache.findParentActivity(key, currentActivity)
                .map(parentActivity -> {
                    List<SequentialActivity> activities = cache.findActivities(key);
                    int currentActivityIndex = activities.indexOf(parentActivity);
                    Stream<SequentialActivity> streamToFilter = activities
                            .stream()
                            .filter(item -> item.findLastNotAccepted().isPresent());
                    return filterChain.filter(currentActivityIndex, activities, streamToFilter)
                            .map(activity -> activity.findLastNotAccepted().get())
                            .orElse(null);
                });
    }

}
