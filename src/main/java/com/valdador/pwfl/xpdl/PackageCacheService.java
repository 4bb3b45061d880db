package com.valdador.pwfl.xpdl;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.enhydra.shark.xpdl.elements.Package;
import org.springframework.stereotype.Service;

/**
 * Packages parsed for form previews, by a random key, kept while they are used (an hour after the
 * last use at most).
 */
@Service
public class PackageCacheService {

	private final Cache<UUID, Package> packages = CacheBuilder.newBuilder().expireAfterAccess(1, TimeUnit.HOURS).maximumSize(200).build();

	public void cache(UUID uuid, Package pack) {
		packages.put(uuid, pack);
	}

	/** The package, or null when it was never cached or has expired. */
	public Package get(UUID uuid) {
		return packages.getIfPresent(uuid);
	}
}
