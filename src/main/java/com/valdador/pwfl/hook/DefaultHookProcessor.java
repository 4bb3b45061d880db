package com.valdador.pwfl.hook;

/**
 * The processor that HookRegistry keeps for each hook interface: it runs a call on every hook, OneTime hooks last.
 */
class DefaultHookProcessor<T> extends AbstractHookProcessor<T> {

	boolean hasHooks() {
		return !getHooks().isEmpty() || !getOneTimeHooks().isEmpty();
	}

	void invokeAll(HookCallback<T> callback) {
		everyHooks(callback);
	}
}
