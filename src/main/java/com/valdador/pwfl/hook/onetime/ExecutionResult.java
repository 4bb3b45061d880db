package com.valdador.pwfl.hook.onetime;

/**
 * Outcome of a OneTime hook as stored in ota_changelog; only NOT_EXECUTED hooks run again.
 */
public enum ExecutionResult {
	EXECUTED,
	SKIPPED,
	NOT_EXECUTED
}
