package com.valdador.pwfl.administration.user;

/**
 * Hook called after a user was deactivated (through HookRegistry.invoke), inside the deactivation's transaction.
 */
public interface DeactivationHook {

	default void userDeactivated(Deactivation deactivation) {
	}
}
