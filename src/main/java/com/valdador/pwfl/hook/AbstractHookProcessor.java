/*
 * Keeps two sets of hooks, a system list and hooks grouped by plugin key, and runs a callback over
 * them. everyHooks first runs the callback on every hook without a OneTime annotation. It then
 * runs the annotated ones inside a single Hibernate transaction, where each runs only if its
 * changelog row is absent or says NOT_EXECUTED. After each one-time attempt a changelog row is
 * merged with the outcome, so later calls pass over hooks already EXECUTED or SKIPPED. Both hook
 * sets are read anew on each pass, so plugin hooks added or dropped between calls take effect on
 * the next run.
 */
package com.valdador.pwfl.hook;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.valdador.pwfl.hook.annotation.OneTime;
import com.valdador.pwfl.hook.exception.HookExecutorException;
import com.valdador.pwfl.hook.onetime.ExecutionResult;
import com.valdador.pwfl.hook.onetime.OneTimeActionChangelog;
import com.valdador.pwfl.hook.onetime.OneTimeHookExecutionException;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.AnnotationUtils;

public abstract class AbstractHookProcessor<T> implements HookProcessor<T> {

    private static final Logger log = LoggerFactory.getLogger(AbstractHookProcessor.class);

    /**
     * System hooks; initSystemHooks replaces the whole list, so removeAll acts on whatever list
     * was last passed in.
     */
    private List<T> hooks = new LinkedList<>();

    /**
     * Plugin hooks by plugin key; LinkedListMultimap keeps insertion order across keys, so plugin
     * hooks run in the order they were added.
     */
    private Multimap<String, T> pluginHooks = LinkedListMultimap.create();

    @Override
    public void initSystemHooks(List<T> hooks) {
        this.hooks = hooks;
    }

    @Override
    public void addPluginHook(String pluginKey, Object hook) {
        pluginHooks.put(pluginKey, (T) hook);
    }

    @Override
    public void invalidateForPlugin(String pluginKey) {
        // Drops every hook registered under the key; an unknown key leaves the map unchanged.
        pluginHooks.removeAll(pluginKey);
    }

    public void removeAll(List<T> hooks) {
        this.hooks.removeAll(hooks);
    }

    public List<T> getHooks() {
        // System hooks come before plugin hooks, and one-time hooks are left out because
        // everyOneTimeHooks runs them separately.
        return Stream.concat(hooks.stream(), pluginHooks.values().stream())
            .filter(this::isNotOneTimeHook)
            .collect(Collectors.toList());
    }

    /**
     * Groups one-time hooks by owner: system ones under the fixed key "plusworkflow", plugin ones
     * under their plugin key. Owners with no one-time hooks get no entry, so an empty map means
     * there is nothing to run.
     */
    public Map<String, Collection<T>> getOneTimeHooks() {
        final Multimap<String, T> oneTimeHooks = LinkedListMultimap.create();
        final List<T> plusworkflowOneTimeHooks = hooks.stream()
            .filter(this::isOneTimeHook)
            .collect(Collectors.toList());
        if (!plusworkflowOneTimeHooks.isEmpty()) {
            oneTimeHooks.putAll("plusworkflow", plusworkflowOneTimeHooks);
        }
        for (String pluginKey : pluginHooks.keySet()) {
            final List<T> pluginOneTimeHooks = pluginHooks.get(pluginKey).stream()
                .filter(this::isOneTimeHook)
                .collect(Collectors.toList());
            if (!pluginOneTimeHooks.isEmpty()) {
                oneTimeHooks.putAll(pluginKey, pluginOneTimeHooks);
            }
        }
        return oneTimeHooks.asMap();
    }

    protected void everyHooks(HookCallback<T> hookTask) {
        for (T hook : getHooks()) {
            try {
                log.debug("Executing hook: {}", hook.getClass());
                hookTask.doWithHook(hook);
            } catch (Exception e) {
                throw new HookExecutorException("Error during executing hook: " + hook.getClass(), e);
            }
        }
        // One-time hooks run only after every regular hook has succeeded, since any failure above
        // throws before this line.
        everyOneTimeHooks(hookTask);
    }

    private void everyOneTimeHooks(HookCallback<T> hookTask) {
        final Map<String, Collection<T>> oneTimeHooks = getOneTimeHooks();
        // Returning early avoids opening a transaction when no one-time hook exists.
        if (oneTimeHooks.isEmpty()) {
            return;
        }

        // All one-time hooks and their changelog writes share this one transaction.
        TransactionWrapper.get().doInHibernateTransaction(session -> {
            oneTimeHooks.forEach((project, hooks) -> {
                hooks.forEach(hook -> {
                    // Not null here, because getOneTimeHooks kept only hooks carrying the
                    // annotation; its value becomes the changelog id.
                    final OneTime oneTime = AnnotationUtils.findAnnotation(hook.getClass(), OneTime.class);
                    final String key = oneTime.value();
                    try {
                        if (shouldExecuteOneTimeHook(key)) {
                            hookTask.doWithHook(hook);
                            saveOrUpdateAction(key, project, ExecutionResult.EXECUTED, null);
                            log.info("Hook: " + hook.getClass() + " was marked as EXECUTED.");
                        }
                    } catch (OneTimeHookExecutionException e) {
                        // This exception is recorded and swallowed, so the remaining hooks still
                        // run; SKIPPED blocks future attempts, while NOT_EXECUTED allows a retry
                        // on the next pass.
                        final ExecutionResult result = e.isSkipExecution() ?
                            ExecutionResult.SKIPPED :
                                         ExecutionResult.NOT_EXECUTED;
                        saveOrUpdateAction(key, project, result, null);
                        log.error(e.getMessage(), e);
                        log.info("Hook: " + hook.getClass() + " was marked as " + result + ".");
                    } catch (Exception e) {
                        // Any other failure is recorded as NOT_EXECUTED and then rethrown, which
                        // stops the remaining one-time hooks.
                        saveOrUpdateAction(key, project, ExecutionResult.NOT_EXECUTED, null);
                        log.error("Hook: " + hook.getClass() + " was marked as NOT_EXECUTED.");
                        throw new HookExecutorException("Error during executing hook: " + hook.getClass(), e);
                    }
                });
            });
        });
    }

    private boolean isOneTimeHook(T hook) {
        final OneTime oneTime = AnnotationUtils.findAnnotation(hook.getClass(), OneTime.class);
        return oneTime != null;
    }

    private boolean isNotOneTimeHook(T hook) {
        return !isOneTimeHook(hook);
    }

    /**
     * A missing row means the hook never ran; an existing row allows a run only when its result is
     * NOT_EXECUTED.
     */
    private boolean shouldExecuteOneTimeHook(String key) {
        final OneTimeActionChangelog action = ServiceFactory.getCustomService(
            OneTimeActionChangelog.class,
            String.class
        ).get(key);
        return action == null || action.shouldExecute();
    }

    private void saveOrUpdateAction(String key, String project, ExecutionResult result, String message) {
        // The row id is the annotation value alone, so merge overwrites the previous outcome for
        // that key whichever project it came from.
        final OneTimeActionChangelog action = OneTimeActionChangelog.builder()
            .id(key)
            .executionDate(new Date())
            .executionResult(result)
            .project(project)
            .message(message)
            .build();
        ServiceFactory.getCustomService(
            OneTimeActionChangelog.class,
            String.class
        ).getSession().merge(action);
    }

    /**
     * Work applied to one hook; everyHooks wraps its exceptions in HookExecutorException.
     */
    protected interface HookCallback<T> {

        void doWithHook(T hook);
    }

}
