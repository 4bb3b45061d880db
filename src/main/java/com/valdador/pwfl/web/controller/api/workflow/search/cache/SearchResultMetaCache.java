/*
 * Stores, per HTTP session, the process and activity id pairs each search found, so later requests
 * can read them back by search id. All methods reach the map through getCache, which creates it on
 * first use. A search id must be cached before it is read. Otherwise the read throws, and a read
 * also counts as a use for eviction.
 */
package com.valdador.pwfl.web.controller.api.workflow.search.cache;

import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.web.controller.api.workflow.search.cache.exception.SearchCriteriaNotCachedException;
import com.valdador.pwfl.web.util.SessionUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Per-session cache of the process and activity ids found by a search, keyed by search id, for the
 * "all found" bulk operations. Held in the "searchResultMetaCache" session attribute.
 */
@Service
public class SearchResultMetaCache {

	/**
	 * Caps how many searches one session keeps, so the 21st distinct search id pushes out one
	 * older entry.
	 */
	public static final int CACHE_SIZE = 20;
	private static final String SESSION_ATTRIBUTE = "searchResultMetaCache";

	@Autowired
	private MessageHelperBean messageHelper;

	public void cache(String searchId, Set<SearchResultMeta> searchResultMetas) {
		// Caching again under an existing search id replaces its earlier set. The wrapper stops
		// callers from changing the cached set through what they get back.
		getCache().put(searchId, Collections.unmodifiableSet(searchResultMetas));
	}

	public Set<SearchResultMeta> getCachedSearchMeta(String searchId) {
		Set<SearchResultMeta> metas = getCache().get(searchId);
		if (metas == null) {
			// Covers ids never cached, removed, or already evicted by newer searches.
			throw new SearchCriteriaNotCachedException(messageHelper.getMessage("Niepoprawne_kryteria_wyszukiwania"));
		}
		return metas;
	}

	// Distinct process ids of the cached rows
	public Set<String> getCachedProcesses(String searchId) {
		// The LinkedHashSet drops repeated process ids but keeps their first-seen order. For
		// example, rows (P1,A1), (P1,A2), (P2,A3) give P1, P2.
		return getCachedSearchMeta(searchId).stream()
				.map(SearchResultMeta::getProcessId)
				.collect(Collectors.toCollection(java.util.LinkedHashSet::new));
	}

	public void removeFromCache(String searchId) {
		getCache().remove(searchId);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Set<SearchResultMeta>> getCache() {
		HttpSession session = SessionUtils.getCurrentSession();
		// Locking the session stops two parallel requests from each creating a map and one
		// overwriting the other's cached searches.
		synchronized (session) {
			Map<String, Set<SearchResultMeta>> cache = (Map<String, Set<SearchResultMeta>>) session.getAttribute(SESSION_ATTRIBUTE);
			if (cache == null) {
				// Evicts the least recently used search once CACHE_SIZE is exceeded
				cache = Collections.synchronizedMap(new LinkedHashMap<String, Set<SearchResultMeta>>(CACHE_SIZE, 1, true) {
					@Override
					protected boolean removeEldestEntry(Map.Entry<String, Set<SearchResultMeta>> eldest) {
						// Checked after each insert: putting a 21st id makes size 21, above 20, so
						// one entry is removed and size is back to 20.
						return size() > CACHE_SIZE;
					}
				});
				session.setAttribute(SESSION_ATTRIBUTE, cache);
			}
			return cache;
		}
	}
}
