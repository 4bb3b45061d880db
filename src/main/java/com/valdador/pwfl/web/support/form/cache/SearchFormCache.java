/*
 * Keeps a per-session, size-bounded cache of encoded search forms keyed by search id, stored in
 * the session attribute "searchFormCache". Values are Base64 text of UTF-8 JSON for a
 * SearchFormModelDto. Readers decode and parse that JSON with Jackson, then return the model or
 * pass it to AdvanceVariableFormBuilder to build variables or extras. Methods without a session
 * parameter resolve the session through SessionUtils. Every access goes through getCache, which
 * creates the map on first use.
 */
package com.valdador.pwfl.web.support.form.cache;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.search.AdvanceVariableFormBuilder;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.util.SessionUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpSession;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Provides(SearchFormCache.class)
public class SearchFormCache {

    public static final int CACHE_SIZE = 100;

    @Autowired
    private AdvanceVariableFormBuilder advanceVariableFormBuilder;

    /**
     * Synchronized on the service instance, so two concurrent requests in one session cannot each
     * create a map and overwrite one another. The cost is that lookups are serialized across all
     * sessions.
     */
    public synchronized Map<String, String> getCache(HttpSession session) {
        Optional<Object> cacheAttribute = Optional.ofNullable(session.getAttribute("searchFormCache"));
        // The map needs its own synchronization because an access-ordered LinkedHashMap reorders
        // entries even on get, so plain reads would race too.
        Map<String, String> cache = (Map<String, String>) cacheAttribute.orElse(Collections.synchronizedMap(generateCacheMap()));
        // The attribute is written back on every call, even when the map was already present.
        session.setAttribute("searchFormCache", cache);
        return cache;
    }

    // Access-ordered map that evicts the least recently used entry once CACHE_SIZE is exceeded
    private <K, V> Map<K, V> generateCacheMap() {
        // The arguments are initial capacity 100, load factor 1 and access order true.
        // removeEldestEntry runs after each insert, so the 101st distinct key evicts the entry
        // least recently read or written, keeping at most 100.
        return new LinkedHashMap<K, V>(CACHE_SIZE, 1, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> entry){
                return size() > CACHE_SIZE;
            }
        };
    }

    public void cacheSearchForm(HttpSession session, String searchId, String encodedSearchForm) {
        Map<String, String> cache = getCache(session);
        // Putting an existing searchId replaces its value and moves it to most recently used.
        cache.put(searchId, encodedSearchForm);
    }

    public Optional<String> getValueFromCache(HttpSession session, String searchId) {
        Map<String, String> cache = getCache(session);
        // A lookup counts as access, so reading an entry also protects it from eviction.
        return Optional.ofNullable(cache.get(searchId));
    }

    public Optional<String> getValueFromCache(String searchId) {
        HttpSession session = SessionUtils.getCurrentSession();
        Map<String, String> cache = getCache(session);
        return Optional.ofNullable(cache.get(searchId));
    }

    public Optional<AdvanceVariableForm[]> getSearchVariablesFromCache(String searchId) throws IOException {
        HttpSession session = SessionUtils.getCurrentSession();

        Map<String, String> cache = getCache(session);
        Optional<String> encodedCachedForm = Optional.ofNullable(cache.get(searchId));

        if (encodedCachedForm.isPresent()) {
            // Malformed Base64 throws IllegalArgumentException, and malformed JSON throws the
            // declared IOException. Neither is turned into an empty result.
            byte[] decodedBytes = Base64.getDecoder().decode(encodedCachedForm.get().getBytes(StandardCharsets.UTF_8));
            String searchModelForm = new String(decodedBytes , StandardCharsets.UTF_8);

            SearchFormModelDto searchFormModelDto = new ObjectMapper().readValue(searchModelForm, SearchFormModelDto.class);
            // A null result from the builder also yields empty, which callers cannot tell apart
            // from a missing cache entry.
            return Optional.ofNullable(advanceVariableFormBuilder.buildAdvanceFormVariables(searchFormModelDto));
        }
        return Optional.empty();
    }

    public Optional<AdvanceVariableForm[]> getSearchExtrasFromCache(String searchId) throws IOException {
        HttpSession session = SessionUtils.getCurrentSession();

        Map<String, String> cache = getCache(session);
        Optional<String> encodedCachedForm = Optional.ofNullable(cache.get(searchId));

        if (encodedCachedForm.isPresent()) {
            byte[] decodedBytes = Base64.getDecoder().decode(encodedCachedForm.get().getBytes(StandardCharsets.UTF_8));
            String searchModelForm = new String(decodedBytes , StandardCharsets.UTF_8);

            SearchFormModelDto searchFormModelDto = new ObjectMapper().readValue(searchModelForm, SearchFormModelDto.class);
            // Only the extras part of the decoded model reaches the builder.
            return Optional.ofNullable(advanceVariableFormBuilder.buildAdvanceVariableFormExtras(searchFormModelDto.getExtrasSearchModel()));
        }
        return Optional.empty();
    }

    /**
     * SneakyThrows lets the IOException from readValue escape without being declared, unlike in
     * the two methods above.
     */
    @SneakyThrows
    public Optional<SearchFormModelDto> getSearchFormFromCache(String searchId) {
        HttpSession session = SessionUtils.getCurrentSession();
        Map<String, String> cache = getCache(session);
        Optional<String> encodedCachedForm = Optional.ofNullable(cache.get(searchId));

        if (encodedCachedForm.isPresent()) {
            byte[] decodedBytes = Base64.getDecoder().decode(encodedCachedForm.get().getBytes(StandardCharsets.UTF_8));
            String searchModelForm = new String(decodedBytes , StandardCharsets.UTF_8);

            SearchFormModelDto searchFormModelDto = new ObjectMapper().readValue(searchModelForm, SearchFormModelDto.class);
            return Optional.ofNullable(searchFormModelDto);
        }
        return Optional.empty();
    }

}
