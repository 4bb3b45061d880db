/*
 * Walks a user forward or backward through a cached sequence of workflow activities to the nearest
 * one the user may open, loading further pages when the cached part runs out. Each walk runs only
 * when the licence feature is present, and always inside one Shark transaction. It asks
 * SequentialActivityCacheService for the neighbouring candidate and checks through the Shark
 * activity service and InternalProcessService whether the user can open it. If not, it marks that
 * activity accepted in SequentialActivityCache and continues from it. Session-and-view sequences
 * read pages through SequentialViewResolver with the filters stored in the cached view, while
 * keyed sequences load them through the cache's own provider.
 */
package com.valdador.pwfl.workflow.activity.sequential;

import com.valdador.pwfl.license.LicenseService;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivity;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivityCache;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialCacheKeyId;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialCacheSourceType;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialViewFilters;
import com.valdador.pwfl.workflow.process.internal.InternalProcessService;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.enhydra.shark.api.SharkTransaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SequentialActivityService {

    private static final Logger log = LoggerFactory.getLogger(SequentialActivityService.class);

    private static final String FEATURE_KEY = "sequential-activity";
    /**
     * Rows asked for per forward page load; a forward page shorter than this marks the last page.
     */
    private static final int CACHE_LIMIT = 100;

    @Autowired
    private LicenseService licenseService;

    @Autowired
    private SequentialViewResolver resolver;

    @Autowired
    private SequentialActivityCacheService cachePagingService;

    @Autowired
    private SequentialActivityCache cache;

    @Autowired
    private InternalProcessService internalProcessService;

    @Autowired
    private TransactionWrapper transactionWrapper;

    public boolean hasFeature() {
        return licenseService.hasFeature(FEATURE_KEY);
    }

    public Optional<SequentialActivity> next(String sessionId, Long viewId, String processId, String activityId, String username) {
        return next(sessionId, viewId, new SequentialActivity(processId, activityId), username);
    }

    public Optional<SequentialActivity> next(String sessionId, Long viewId, SequentialActivity currentActivity, String username) {
        // Without the licence feature the walk is skipped and empty is returned, the same result
        // as when nothing can be opened.
        return proceedIfFeatureExists(
                () -> nextInternal(sessionId, viewId, currentActivity, username)
                , Optional.empty());
    }

    private Optional<SequentialActivity> nextInternal(String sessionId, Long viewId, SequentialActivity currentActivity, String username) {
        // The filters saved with the cached view are needed to read more pages, so with no cached
        // view there is nothing to walk.
        Optional<SequentialViewFilters> optionalView = cache.getViewForSession(sessionId, viewId);
        if(!optionalView.isPresent()) return Optional.empty();

        SequentialViewFilters view = optionalView.get();
        // AtomicReference holders let the transaction lambda update the result and the walk
        // position, because captured locals must be effectively final.
        AtomicReference<Optional<SequentialActivity>> optionalResultActivity = new AtomicReference<>(Optional.empty());
        AtomicReference<SequentialActivity> lastCheckedActivity = new AtomicReference<>(currentActivity);

        transactionWrapper.doInSharkTransaction(transaction -> {
            // Each pass first loads a page when no later candidate is cached, then steps once.
            // Skipped activities become the new position, so the loop ends only on an openable
            // activity, or on a miss once the last page is loaded.
            do {
                if (isLastItem(sessionId, viewId, lastCheckedActivity.get())) {
                    loadNextPage(sessionId, viewId, view);
                }

                Optional<SequentialActivity> optionalNext = cachePagingService.next(sessionId, viewId, lastCheckedActivity.get());
                if (optionalNext.isPresent()) {
                    SequentialActivity next = optionalNext.get();

                    // An activity the user cannot open is marked accepted, with existsInView
                    // false, in every cached sequence, and the walk continues from it instead of
                    // returning it.
                    if (!canOpen(next, username, transaction)) {
                        cache.markActivityAccepted(next.getProcessId(), next.getActivityId());
                        lastCheckedActivity.set(next);
                    } else {
                        optionalResultActivity.set(optionalNext);
                        break;
                    }
                } else if(cache.isLastPageLoaded(sessionId, viewId)) {
                    break;
                }
            } while (true);
        });

        // Empty when the walk ended without finding an openable activity.
        return optionalResultActivity.get();
    }

    public Optional<SequentialActivity> previous(String sessionId, Long viewId, String processId, String activityId, String username) {
        return previous(sessionId, viewId, new SequentialActivity(processId, activityId), username);
    }

    public Optional<SequentialActivity> previous(String sessionId, Long viewId, SequentialActivity currentActivity, String username) {
        return proceedIfFeatureExists(
                () -> previousInternal(sessionId, viewId, currentActivity, username)
                , Optional.empty());
    }

    private Optional<SequentialActivity> previousInternal(String sessionId, Long viewId, SequentialActivity currentActivity, String username) {
        Optional<SequentialViewFilters> optionalView = cache.getViewForSession(sessionId, viewId);
        if(!optionalView.isPresent()) return Optional.empty();

        SequentialViewFilters view = optionalView.get();
        AtomicReference<Optional<SequentialActivity>> optionalResultActivity = new AtomicReference<>(Optional.empty());
        AtomicReference<SequentialActivity> lastCheckedActivity = new AtomicReference<>(currentActivity);


        transactionWrapper.doInSharkTransaction(transaction -> {
            do {
                // Mirror of the forward walk: a page is prepended when no earlier candidate is
                // cached, and a miss ends the loop once the first page is loaded.
                if (isFirstItem(sessionId, viewId, lastCheckedActivity.get())) {
                    loadPreviousPage(sessionId, viewId, view);
                }

                Optional<SequentialActivity> optionalPrevious = cachePagingService.previous(sessionId, viewId, lastCheckedActivity.get());
                if (optionalPrevious.isPresent()) {
                    SequentialActivity previous = optionalPrevious.get();
                    if (!canOpen(previous, username, transaction)) {
                        cache.markActivityAccepted(previous.getProcessId(), previous.getActivityId());
                        lastCheckedActivity.set(previous);
                    } else {
                        optionalResultActivity.set(optionalPrevious);
                        break;
                    }
                } else if(cache.isFirstPageLoaded(sessionId, viewId)) {
                    break;
                }
            } while (true);
        });

        return optionalResultActivity.get();
    }

    private boolean isLastItem(String sessionId, Long viewId, SequentialActivity activity) {
        // True when no later candidate is cached, which also holds when the current activity is
        // not in the cached list at all.
        Optional<SequentialActivity> optionalNext = cachePagingService.next(sessionId, viewId, activity);
        return !optionalNext.isPresent();
    }

    private void loadNextPage(String sessionId, Long viewId, SequentialViewFilters view) {
        // Reads from the start index the cache derives from its rows. A page shorter than
        // CACHE_LIMIT, such as 37 rows, marks the sequence as fully loaded.
        if (!cache.isLastPageLoaded(sessionId, viewId)) {
            Optional<Integer> startIndex = cache.findNextPageStartIndex(sessionId, viewId);
            startIndex.ifPresent(index -> {
                List<SequentialActivity> results = resolver.resolve(viewId, view, index, CACHE_LIMIT);
                cache.cacheNextPage(sessionId, viewId, results, results.size() < CACHE_LIMIT);
            });
        }
    }

    private boolean isFirstItem(String sessionId, Long viewId, SequentialActivity activity) {
        Optional<SequentialActivity> optionalPrevious = cachePagingService.previous(sessionId, viewId, activity);
        return !optionalPrevious.isPresent();
    }

    private void loadPreviousPage(String sessionId, Long viewId, SequentialViewFilters filters) {
        if (!cache.isFirstPageLoaded(sessionId, viewId)) {
            // The cache computes the range before its lowest cached index and calls back with it.
            // A lowest index of 150 gives start 50 and 100 rows; a lowest index of 30 gives start
            // 0 and 30 rows. A range starting at 0 marks the first page loaded.
            cache.findPreviousPageStartIndex(sessionId, viewId, CACHE_LIMIT, (index, limit) -> {
                List<SequentialActivity> results = resolver.resolve(viewId, filters, index, limit);
                cache.cachePreviousPage(sessionId, viewId, results, index == 0);
            });
        }
    }

    private boolean canOpen(SequentialActivity activity, String username, SharkTransaction transaction) {
        ActivityService activityService = ServiceFactory.getSharkActivityService();
        // Openability is decided from the activity's current Shark state, not from the cached
        // accepted flag.
        Activity activityDomain = activityService.getActivity(activity.getProcessId(), activity.getActivityId(), new String[0]);
        ActivityState state = activityDomain.getState();
        // Only activities in an open state are checked further; any other state means false.
        if (ActivityState.isOpen(state)) {
            try {
                // checkIfCanOpen signals refusal by throwing, so any exception counts as cannot
                // open.
                internalProcessService.checkIfCanOpen(transaction, username, activity.getProcessId(), activity.getActivityId());
                return true;
            } catch (Exception ex) {
                return false;
            }
        }
        return false;
    }

    /**
     * The supplier is evaluated only when the feature is present, so without it no transaction or
     * cache lookup happens.
     */
    private <T> T proceedIfFeatureExists(Supplier<T> supplier, T elseResult) {
        if (hasFeature()) {
            return supplier.get();
        } else {
            return elseResult;
        }
    }

    // ---- Sequences keyed by SequentialCacheKeyId (views and the user's task lists).

    /**
     * The next activity of the sequence that the user can open, loading further ranges through the
     * sequence's provider as needed. Empty without the licence feature, a key or a cached sequence.
     */
    public Optional<SequentialActivity> next(SequentialCacheKeyId key, SequentialCacheSourceType sourceType,
            SequentialActivity currentActivity, String username) {
        return proceedIfFeatureExists(() -> walk(key, currentActivity, username, true), Optional.empty());
    }

    public Optional<SequentialActivity> previous(SequentialCacheKeyId key, SequentialCacheSourceType sourceType,
            SequentialActivity currentActivity, String username) {
        return proceedIfFeatureExists(() -> walk(key, currentActivity, username, false), Optional.empty());
    }

    private Optional<SequentialActivity> walk(SequentialCacheKeyId key, SequentialActivity currentActivity,
            String username, boolean forward) {
        // A null key, or one whose sequence expired or was never cached, ends the walk at once.
        if (key == null || !cache.isCached(key, key.getSourceType())) {
            return Optional.empty();
        }
        AtomicReference<Optional<SequentialActivity>> optionalResultActivity = new AtomicReference<>(Optional.empty());
        AtomicReference<SequentialActivity> lastCheckedActivity = new AtomicReference<>(currentActivity);

        transactionWrapper.doInSharkTransaction(transaction -> {
            do {
                // Unlike the session walk, a page is loaded only after a miss and through the
                // cache's provider. The loop therefore alternates between stepping and loading
                // until it finds an openable activity or reaches the loaded end.
                Optional<SequentialActivity> optionalNext = forward
                        ? cachePagingService.next(key, lastCheckedActivity.get())
                        : cachePagingService.previous(key, lastCheckedActivity.get());
                if (optionalNext.isPresent()) {
                    SequentialActivity next = optionalNext.get();
                    if (!canOpen(next, username, transaction)) {
                        cache.markActivityAccepted(next.getProcessId(), next.getActivityId());
                        lastCheckedActivity.set(next);
                    } else {
                        optionalResultActivity.set(optionalNext);
                        break;
                    }
                } else if (forward ? cache.isLastPageLoaded(key) : cache.isFirstPageLoaded(key)) {
                    break;
                } else if (forward) {
                    cache.loadNextPage(key, CACHE_LIMIT);
                } else {
                    cache.loadPreviousPage(key, CACHE_LIMIT);
                }
            } while (true);
        });

        return optionalResultActivity.get();
    }

}
