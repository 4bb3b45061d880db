/*
 * Holds in memory, per user session, the ordered sequences of activities that sequential
 * navigation walks through, along with how much of each underlying list has been loaded. There are
 * two maps. One is keyed by session and view id and stores the view filters so callers can read
 * more pages themselves. The other is keyed by SequentialCacheKeyId and stores a provider that
 * this class calls to load further ranges. Every public method synchronizes on one lock, and
 * lookups first drop entries not accessed for a day. Each sequence records its lowest cached index
 * and its first-page and last-page flags; pages are appended or prepended with duplicates merged.
 */
package com.valdador.pwfl.workflow.activity.sequential.cache;

import com.talrarex.util.AdvanceSearchResult;
import com.valdador.pwfl.workflow.view.ViewResultAction;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.springframework.stereotype.Service;

@Service
public class SequentialActivityCache {

    /**
     * Single monitor guarding both maps and the items in them; the private helpers are only called
     * while it is held.
     */
    private final Object $lock = new Object[0];

    /**
     * Entries last accessed more than this many days ago are dropped at the next lookup in their
     * map.
     */
    private static final int MAX_EXPIRE_TIME_DAYS = 1;

    /**
     * Session and view sequences; the key object itself carries the last access time that
     * cleanupCache reads.
     */
    private Map<SequentialCacheKey, SequentialCacheItem> cache = new HashMap<>();

    public void cacheViewResults(String sessionId, Long viewId, SequentialViewFilters filters, int start, int limit, List<AdvanceSearchResult> results) {
        synchronized ($lock) {
            // Null results remove the cached sequence instead of caching an empty one.
            if (results != null) {
                // Rows lacking a process id or an activity id are left out of the sequence.
                List<SequentialActivity> toCache =
                    results.stream()
                            .filter(item -> StringUtils.isNotEmpty(item.getProcessId()) && StringUtils.isNotEmpty(item.getActivityId()))
                            .map(item -> {
                                // A row is stored as accepted unless it offers the OpenActivity
                                // action.
                                boolean isOpen = item.getActions().stream()
                                        .anyMatch(viewResultAction -> viewResultAction.getType() == ViewResultAction.ViewResultActionType.OpenActivity);

                                SequentialActivity activity = new SequentialActivity(item.getProcessId(), item.getActivityId());
                                activity.setAccepted(!isOpen);
                                return activity;
                            })
                            .collect(Collectors.toList())
                    ;
                cachePrivate(sessionId, viewId, start, limit, filters, toCache);
            } else {
                cache.remove(SequentialCacheKey.of(sessionId, viewId));
            }
        }
    }

    public Boolean isCached(String sessionId, Long viewId) {
        synchronized ($lock) {
            return hasKey(SequentialCacheKey.of(sessionId, viewId));
        }
    }

    public void cache(String sessionId, Long viewId, int start, int limit, SequentialViewFilters filters, List<SequentialActivity> activities) {
        synchronized ($lock) {
            cachePrivate(sessionId, viewId, start, limit, filters, activities);
        }
    }

    private void cachePrivate(String sessionId, Long viewId, int start, int limit, SequentialViewFilters filters, List<SequentialActivity> activities) {
        // The new item replaces any earlier sequence for the session and view. It counts as the
        // first page only when read from index 0, and as the last page when fewer than limit rows
        // came back, such as 42 rows for limit 100.
        SequentialCacheItem item = new SequentialCacheItem(start, filters, activities);
        if (start == 0) {
            item.setFirstPageLoaded(true);
        }
        if (activities.size() < limit) {
            item.setLastPageLoaded(true);
        }
        // Removing before putting stores the new key object; HashMap.put on an existing key keeps
        // the old key, and with it the old access time.
        cache.remove(SequentialCacheKey.of(sessionId, viewId));
        cache.put(SequentialCacheKey.of(sessionId, viewId), item);
    }

    public List<SequentialActivity> findActivities(String sessionId, Long viewId) {
        synchronized ($lock) {
            SequentialCacheKey key = SequentialCacheKey.of(sessionId, viewId);
            if (hasKey(key)) {
                return get(key).getActivities();
            }
            return new LinkedList<>();
        }
    }

    public Optional<SequentialActivity> findParentActivity(String sessionId, Long viewId, SequentialActivity activity) {
        synchronized ($lock) {
            SequentialCacheKey key = SequentialCacheKey.of(sessionId, viewId);
            if (hasKey(key)) {
                // Uses SequentialActivity.matches, not equals, and returns the first cached entry
                // that matches.
                return get(key)
                        .getActivities().stream()
                        .filter(item -> item.matches(activity))
                        .findFirst();
            }
            return Optional.empty();
        }
    }

    public void cacheNextActivity(String sessionId, Long viewId, SequentialActivity currentActivity, SequentialActivity nextActivity) {
        synchronized ($lock) {
            SequentialCacheKey key = SequentialCacheKey.of(sessionId, viewId);
            // Sets the next activity on every cached entry for which findMatching finds
            // currentActivity.
            if (hasKey(key)) {
                get(key)
                        .getActivities().stream()
                        .map(activity -> activity.findMatching(currentActivity))
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        .forEach(activity -> activity.setNextActivity(nextActivity));
            }
        }
    }

    public void invalidate(String sessionId) {
        synchronized ($lock) {
            // Keys are collected into a list first, because removing from the map while streaming
            // its key set would throw ConcurrentModificationException.
            cache.keySet().stream()
                    .filter(key -> key.getSessionId().equals(sessionId))
                    .collect(Collectors.toList())
                    .forEach(key -> {
                        cache.remove(key);
                    });
            // Keyed sequences of the same session are removed as well; removeIf on the key set
            // removes their entries directly.
            keyedCache.keySet().removeIf(key -> key.getSessionId().equals(sessionId));
        }
    }

    public void markActivityAccepted(String processId, String activityId) {
        synchronized ($lock) {
            SequentialActivity acceptedActivity = new SequentialActivity(processId, activityId);
            // Searches every sequence of every session in both maps, so an activity accepted in
            // one sequence is also accepted in any other sequence that holds it.
            java.util.stream.Stream.concat(cache.values().stream(),
                    keyedCache.values().stream().map(entry -> entry.item))
                    .flatMap(sequentialCacheItem -> sequentialCacheItem.getActivities().stream())
                    .map(activity -> activity.findMatching(acceptedActivity))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .forEach(item -> {
                        item.setAccepted(true);
                        // With existsInView false the row is counted out when
                        // findNextPageStartIndex computes the next start, until a later page load
                        // finds it again and sets the flag back to true.
                        item.setExistsInView(false);
                    });
        }
    }

    public Optional<SequentialViewFilters> getViewForSession(String sessionId, Long viewId) {
        synchronized ($lock) {
            SequentialCacheKey key = SequentialCacheKey.of(sessionId, viewId);
            if (hasKey(key)) {
                return Optional.of(get(key).getFilters());
            }
            return Optional.empty();
        }
    }

    public Optional<Integer> findNextPageStartIndex(String sessionId, Long viewId) {
        synchronized ($lock) {
            SequentialCacheKey key = SequentialCacheKey.of(sessionId, viewId);
            if (hasKey(key)) {
                SequentialCacheItem cachedItem = get(key);
                // Counts rows that have no not-accepted activity and whose last activity is
                // flagged as not in the view.
                long acceptedActivitiesCount = cachedItem.getActivities().stream()
                        .filter(activity -> {
                            if (activity.findLastNotAccepted().isPresent()) {
                                return false;
                            } else {
                                return !activity.findLast().getExistsInView();
                            }
                        })
                        .count();
                int cachedActivitiesCount = cachedItem.getActivities().size();
                // Start = cached rows minus the counted rows plus the lowest cached index. For
                // example, 100 rows cached from index 0 with 3 counted rows gives 97; the same
                // from index 200 gives 297. Math.toIntExact throws if the sum leaves the int
                // range.
                long result = cachedActivitiesCount - acceptedActivitiesCount + cachedItem.getMinCachedIndex();
                return Optional.of(Math.toIntExact(result));
            }
            return Optional.empty();
        }
    }

    public void cacheNextPage(String sessionId, Long viewId, List<SequentialActivity> activities, Boolean lastPageLoaded) {
        synchronized ($lock) {
            SequentialCacheKey key = SequentialCacheKey.of(sessionId, viewId);
            if (hasKey(key)) {
                SequentialCacheItem cachedItem = get(key);
                List<SequentialActivity> cachedActivities = cachedItem.getActivities();
                activities.forEach(activity -> {
                    // An incoming row that is already cached stays in place and is flagged as in
                    // the view again; only new rows are appended, so the list holds no two
                    // matching rows from this step.
                    Optional<SequentialActivity> matchingActivity = cachedActivities.stream()
                            .filter(cachedActivity -> cachedActivity.matches(activity))
                            .findFirst();

                    matchingActivity.ifPresent(sequentialActivity -> sequentialActivity.setExistsInView(true));

                    if (!matchingActivity.isPresent()) {
                        cachedActivities.add(activity);
                    }
                });
                // The caller derives the flag from the page size.
                cachedItem.setLastPageLoaded(lastPageLoaded);
            }
        }
    }

    public void findPreviousPageStartIndex(String sessionId, Long viewId, Integer limit, BiConsumer<Integer, Integer> consumer) {
        synchronized ($lock) {
            SequentialCacheKey key = SequentialCacheKey.of(sessionId, viewId);
            if (hasKey(key)) {
                SequentialCacheItem cachedItem = get(key);
                // Asks for the limit rows before the lowest cached index, or only the rows from 0
                // up to it when fewer remain: a lowest index of 30 with limit 100 gives (0, 30).
                // The consumer runs while the lock is held, and is not called when the sequence is
                // absent.
                int index = cachedItem.getMinCachedIndex() - limit;
                if (index < 0) {
                    consumer.accept(0, cachedItem.getMinCachedIndex());
                } else {
                    consumer.accept(index, limit);
                }
            }
        }
    }

    public void cachePreviousPage(String sessionId, Long viewId, List<SequentialActivity> activities, Boolean firstPageLoaded) {
        synchronized ($lock) {
            SequentialCacheKey key = SequentialCacheKey.of(sessionId, viewId);
            if (hasKey(key)) {
                SequentialCacheItem cachedItem = get(key);
                List<SequentialActivity> cachedActivities = cachedItem.getActivities();

                // Only rows not yet cached are kept, and they go in page order ahead of the
                // existing list.
                List<SequentialActivity> previousPageActivities = activities.stream()
                        .sequential()
                        .filter(activity -> cachedActivities.stream()
                                .noneMatch(cachedActivity -> cachedActivity.matches(activity))
                        )
                        .collect(Collectors.toList());

                List<SequentialActivity> newActivitiesCache = new LinkedList<>();
                newActivitiesCache.addAll(previousPageActivities);
                newActivitiesCache.addAll(cachedActivities);

                cachedItem.setActivities(newActivitiesCache);

                // The lowest index moves back by the number of added rows and never below 0; for
                // example, 150 minus 100 added rows gives 50.
                int minCachedIndex = cachedItem.getMinCachedIndex();
                minCachedIndex -= previousPageActivities.size();
                if (minCachedIndex < 0) {
                    minCachedIndex = 0;
                }

                cachedItem.setMinCachedIndex(minCachedIndex);
                cachedItem.setFirstPageLoaded(firstPageLoaded);
            }
        }
    }

    public Boolean isLastPageLoaded(String sessionId, Long viewId) {
        synchronized ($lock) {
            SequentialCacheKey key = SequentialCacheKey.of(sessionId, viewId);
            if (hasKey(key)) {
                return get(key).getLastPageLoaded();
            }
            // With no cached sequence, both end flags read true, so walks stop instead of trying
            // to load pages.
            return true;
        }
    }

    public Boolean isFirstPageLoaded(String sessionId, Long viewId) {
        synchronized ($lock) {
            SequentialCacheKey key = SequentialCacheKey.of(sessionId, viewId);
            if (hasKey(key)) {
                return get(key).getFirstPageLoaded();
            }
            return true;
        }
    }

    private SequentialCacheItem get(SequentialCacheKey key) {
        // Removes and re-inserts under the caller's key object, so the stored key, whose last
        // access time cleanupCache reads, becomes the one just used. Callers check hasKey first,
        // so the item is present.
        SequentialCacheItem item = cache.remove(key);
        cache.put(key, item);
        return item;
    }

    private boolean hasKey(SequentialCacheKey key) {
        // Every lookup first drops expired entries, so an item can be gone at a later call once a
        // day passes without access.
        cleanupCache();
        return cache.containsKey(key);
    }

    // Remove all cache items not accessed for MAX_EXPIRE_TIME_DAYS
    private void cleanupCache() {
        DateTime now = DateTime.now();
        DateTime maxTime = now.minusDays(MAX_EXPIRE_TIME_DAYS);
        // Keys are collected before removal so the map is not changed while its key set is being
        // streamed.
        cache.keySet().stream()
                .filter(key -> maxTime.isAfter(key.getLastAccessTime().getTime()))
                .collect(Collectors.toList())
                .forEach(key -> {
                    cache.remove(key);
                });
    }

    // ---- Sequences keyed by SequentialCacheKeyId (a view or the user's task list), with a provider
    // ---- that loads further ranges.

    /** One keyed sequence with the provider of further ranges (null: only the cached rows exist). */
    private static final class KeyedEntry {
        private final SequentialCacheItem item;
        private final SequentialActivityProvider provider;
        /**
         * Renewed by findEntry on each lookup and compared there against the expiry limit.
         */
        private Date lastAccessTime = new Date();

        private KeyedEntry(SequentialCacheItem item, SequentialActivityProvider provider) {
            this.item = item;
            this.provider = provider;
        }
    }

    /**
     * Keyed sequences; unlike the session map, the access time lives in the entry rather than in
     * the key.
     */
    private final Map<SequentialCacheKeyId, KeyedEntry> keyedCache = new HashMap<>();

    /**
     * Replaces the sequence of the key with the page of activities read at start (null: 0) with limit
     * rows asked for; a short page is the last one.
     */
    public void cacheResults(SequentialCacheKeyId key, SequentialCacheSourceType sourceType,
            SequentialActivityProvider provider, Integer start, Integer limit, List<SequentialActivity> activities) {
        synchronized ($lock) {
            // A null start is read as 0, which then also counts as the first page.
            int first = start == null ? 0 : start;
            // The filters are empty because keyed sequences load further rows through the provider
            // instead of a view. The rows are copied into a new LinkedList, so later appends and
            // prepends leave the caller's list unchanged.
            SequentialCacheItem item = new SequentialCacheItem(first,
                    new SequentialViewFilters(null, null), new LinkedList<>(activities));
            item.setFirstPageLoaded(first == 0);
            // Without a provider or a limit, the page is treated as the last one; otherwise a
            // short page ends the sequence, such as 60 rows for limit 100.
            item.setLastPageLoaded(provider == null || limit == null || activities.size() < limit);
            // put replaces any previous entry for the key, including its access time.
            keyedCache.put(key, new KeyedEntry(item, provider));
        }
    }

    public Boolean isCached(SequentialCacheKeyId key, SequentialCacheSourceType sourceType) {
        synchronized ($lock) {
            // True only for a key whose entry has not expired; the lookup also renews its access
            // time.
            return findEntry(key) != null;
        }
    }

    public void invalidate(SequentialCacheKeyId key, SequentialCacheSourceType sourceType) {
        synchronized ($lock) {
            if (key != null) {
                keyedCache.remove(key);
            }
        }
    }

    public List<SequentialActivity> findActivities(SequentialCacheKeyId key) {
        synchronized ($lock) {
            KeyedEntry entry = findEntry(key);
            return entry == null ? new LinkedList<>() : entry.item.getActivities();
        }
    }

    public Optional<SequentialActivity> findParentActivity(SequentialCacheKeyId key, SequentialActivity activity) {
        synchronized ($lock) {
            KeyedEntry entry = findEntry(key);
            if (entry == null) {
                return Optional.empty();
            }
            // Uses matches, not equals, and returns the first cached entry that matches.
            return entry.item.getActivities().stream().filter(item -> item.matches(activity)).findFirst();
        }
    }

    /** The start of the next range to load, counted as in findNextPageStartIndex. */
    public Optional<Integer> findNextPageStartIndex(SequentialCacheKeyId key) {
        synchronized ($lock) {
            KeyedEntry entry = findEntry(key);
            if (entry == null) {
                return Optional.empty();
            }
            // Same count as the session variant: rows fully accepted and flagged as not in the
            // view.
            long acceptedActivitiesCount = entry.item.getActivities().stream()
                    .filter(activity -> !activity.findLastNotAccepted().isPresent()
                            && !activity.findLast().getExistsInView())
                    .count();
            long result = entry.item.getActivities().size() - acceptedActivitiesCount + entry.item.getMinCachedIndex();
            return Optional.of(Math.toIntExact(result));
        }
    }

    /** Loads the next range through the provider; without one the sequence ends here. */
    public void loadNextPage(SequentialCacheKeyId key, int limit) {
        synchronized ($lock) {
            KeyedEntry entry = findEntry(key);
            // Nothing to do when the sequence is unknown or already complete.
            if (entry == null || entry.item.getLastPageLoaded()) {
                return;
            }
            // Without a provider the cached rows are all there is, so the sequence is closed and
            // later walks end instead of asking again.
            if (entry.provider == null) {
                entry.item.setLastPageLoaded(true);
                return;
            }
            // The nested call takes the same lock again, which Java monitors allow; orElse(0)
            // applies only if the entry is gone by then.
            int start = findNextPageStartIndex(key).orElse(0);
            List<SequentialActivity> activities = entry.provider.provide(start, limit);
            List<SequentialActivity> cachedActivities = entry.item.getActivities();
            // Rows already cached are flagged as in the view again rather than duplicated; new
            // ones are appended in the provider's order.
            for (SequentialActivity activity : activities) {
                Optional<SequentialActivity> matching = cachedActivities.stream()
                        .filter(cachedActivity -> cachedActivity.matches(activity)).findFirst();
                if (matching.isPresent()) {
                    matching.get().setExistsInView(true);
                } else {
                    cachedActivities.add(activity);
                }
            }
            // A page shorter than limit closes the sequence.
            entry.item.setLastPageLoaded(activities.size() < limit);
        }
    }

    /** Loads the range before the lowest cached index through the provider. */
    public void loadPreviousPage(SequentialCacheKeyId key, int limit) {
        synchronized ($lock) {
            KeyedEntry entry = findEntry(key);
            if (entry == null || entry.item.getFirstPageLoaded()) {
                return;
            }
            if (entry.provider == null) {
                entry.item.setFirstPageLoaded(true);
                return;
            }
            int minCachedIndex = entry.item.getMinCachedIndex();
            // Reads at most limit rows ending just before the lowest cached index. A lowest index
            // of 250 with limit 100 reads 100 rows from 150; a lowest index of 30 reads 30 rows
            // from 0.
            int start = Math.max(0, minCachedIndex - limit);
            List<SequentialActivity> activities = entry.provider.provide(start, minCachedIndex - start);
            List<SequentialActivity> cachedActivities = entry.item.getActivities();
            List<SequentialActivity> previous = activities.stream()
                    .filter(activity -> cachedActivities.stream().noneMatch(cached -> cached.matches(activity)))
                    .collect(Collectors.toList());
            List<SequentialActivity> newActivitiesCache = new LinkedList<>(previous);
            newActivitiesCache.addAll(cachedActivities);
            entry.item.setActivities(newActivitiesCache);
            // The lowest index moves back by the rows actually added, never below 0, and a read
            // that started at index 0 marks the first page loaded.
            entry.item.setMinCachedIndex(Math.max(0, minCachedIndex - previous.size()));
            entry.item.setFirstPageLoaded(start == 0);
        }
    }

    public Boolean isLastPageLoaded(SequentialCacheKeyId key) {
        synchronized ($lock) {
            KeyedEntry entry = findEntry(key);
            // A missing or expired entry counts as fully loaded, so walks end.
            return entry == null || entry.item.getLastPageLoaded();
        }
    }

    public Boolean isFirstPageLoaded(SequentialCacheKeyId key) {
        synchronized ($lock) {
            KeyedEntry entry = findEntry(key);
            return entry == null || entry.item.getFirstPageLoaded();
        }
    }

    /** The entry of the key (its access time renewed), after expired entries are dropped; or null. */
    private KeyedEntry findEntry(SequentialCacheKeyId key) {
        // Callers hold the lock already. A null key finds nothing and skips the sweep; any other
        // lookup first sweeps the whole keyed map for entries idle longer than the expiry.
        if (key == null) {
            return null;
        }
        Date maxTime = DateTime.now().minusDays(MAX_EXPIRE_TIME_DAYS).toDate();
        keyedCache.values().removeIf(entry -> entry.lastAccessTime.before(maxTime));
        KeyedEntry entry = keyedCache.get(key);
        if (entry != null) {
            entry.lastAccessTime = new Date();
        }
        return entry;
    }

}
