package com.valdador.pwfl.administration.configuration;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Parameters that the parameter screens and the import may not change. The admin password changes
 * only with the admin's own password (UserService.changeUserPassword), which also updates the
 * workflow engine.
 */
public final class ImmutableSystemParameters {

	private static final Set<String> KEYS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
			DefinedSystemParameter.ADMIN_PASSWORD.getKey())));

	private ImmutableSystemParameters() {
	}

	public static boolean canChange(String key) {
		return !KEYS.contains(key);
	}
}
