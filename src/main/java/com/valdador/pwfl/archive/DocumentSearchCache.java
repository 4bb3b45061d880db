package com.valdador.pwfl.archive;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Ids of the files that searches showed to each user: a file found by a user's search (which
 * applied the user's rights) may be opened by that user. Cleared when rights are taken away.
 */
@Component
public class DocumentSearchCache {

	private final Map<String, Set<Long>> filesByUser = new ConcurrentHashMap<>();

	/** Adds the found files to those the user has seen. */
	public void put(String userName, Set<Long> fileIds) {
		if (userName == null || fileIds == null) {
			return;
		}
		filesByUser.computeIfAbsent(userName, k -> Collections.newSetFromMap(new ConcurrentHashMap<>())).addAll(fileIds);
	}

	public boolean containsFileIdForUser(String userName, Long fileId) {
		if (userName == null || fileId == null) {
			return false;
		}
		Set<Long> fileIds = filesByUser.get(userName);
		return fileIds != null && fileIds.contains(fileId);
	}

	public void invalidateAll() {
		filesByUser.clear();
	}
}
