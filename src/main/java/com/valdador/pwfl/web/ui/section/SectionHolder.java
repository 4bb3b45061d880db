/*
 * Holds Section objects between requests in a cache limited to 5,000 entries, and each entry is
 * dropped 30 minutes after it is written. Each key joins an owner, either a search id or the
 * logged-in user name, to the section key with #.
 */
package com.valdador.pwfl.web.ui.section;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.plugin.framework.web.support.Section;
import com.valdador.pwfl.web.util.SessionUtils;

import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

@Provides
@Component
public class SectionHolder {

    private Cache<String, Section> sections = CacheBuilder
            .newBuilder()
            .maximumSize(5_000)
            .expireAfterWrite(30, TimeUnit.MINUTES)
            .build();

    public void save(Section section, String searchId) {
        // For example, search id 42 and section key filters are stored under 42#filters.
        String key = searchId + "#" + section.getKey();
        sections.put(key, section);
    }

    public void save(Section section) {
        String key = SessionUtils.getLoggedUserName() + "#" + section.getKey();
        sections.put(key, section);
    }

    /**
     * Reading is one-shot: the entry is removed once read, so a second get returns null. Null also
     * comes back when the entry is absent or has expired. The cast to T is unchecked.
     */
    public <T extends Section> T get(String section, String searchId) {
        String key = searchId + "#" + section;
        T instance = (T) sections.getIfPresent(key);
        sections.invalidate(key);
        return instance;
    }

    public <T extends Section> T get(String section) {
        String key = SessionUtils.getLoggedUserName() + "#" + section;
        T instance = (T) sections.getIfPresent(key);
        sections.invalidate(key);
        return instance;
    }
}
