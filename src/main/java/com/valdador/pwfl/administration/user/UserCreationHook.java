package com.valdador.pwfl.administration.user;

/**
 * Hook called around the creation of a user (through HookRegistry.invoke).
 */
public interface UserCreationHook {

	// Before validation; the hook may still change the user
	default void beforeUserCreation(User user) {
	}

	default void userCreated(User user) {
	}
}
