package com.valdador.pwfl.xpdl.exception;

import java.util.UUID;

/**
 * A package cached for a form preview is no longer in the cache.
 */
public class PackageCacheExpiredException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public PackageCacheExpiredException(UUID uuid, String processDefId) {
		super("The cached package " + uuid + " of process " + processDefId + " has expired");
	}
}
