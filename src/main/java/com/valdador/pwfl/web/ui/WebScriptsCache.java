package com.valdador.pwfl.web.ui;

import org.springframework.stereotype.Component;

import ro.isdc.wro.cache.CacheKey;
import ro.isdc.wro.cache.CacheValue;
import ro.isdc.wro.cache.impl.LruMemoryCacheStrategy;

/**
 * The merged groups that WebScriptsFilter has built, kept in memory (least recently used dropped first).
 */
@Component
public class WebScriptsCache extends LruMemoryCacheStrategy<CacheKey, CacheValue> {
}
